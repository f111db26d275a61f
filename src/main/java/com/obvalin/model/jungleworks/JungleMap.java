/*
 * Settings held in MapConfig for the Jungle map: an android_fm_key string and an integer
 * skip_cache. They are parcelled as the string, then the int.
 */
package com.obvalin.model.jungleworks;

import android.os.Parcel;
import android.os.Parcelable;

public class JungleMap implements Parcelable {
    public static final Creator<JungleMap> CREATOR = new Creator<JungleMap>() {
        @Override
        public JungleMap createFromParcel(Parcel in) {
            return new JungleMap(in);
        }

        @Override
        public JungleMap[] newArray(int size) {
            return new JungleMap[size];
        }
    };
    /**
     * android_fm_key : YOUR_FM_KEY
     * skip_cache : 1
     */

    private String android_fm_key;
    /**
     * skip_cache stays an int rather than a boolean. The doc comment above shows 1 as a sample
     * value, and callers get the raw number through getSkip_cache.
     */
    private int skip_cache;

    protected JungleMap(Parcel in) {
        android_fm_key = in.readString();
        skip_cache = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(android_fm_key);
        dest.writeInt(skip_cache);
    }

    public String getAndroid_fm_key() {
        return android_fm_key;
    }

    public int getSkip_cache() {
        return skip_cache;
    }

}
