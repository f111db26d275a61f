/*
 * Credentials for the HERE map service, an app id and an app code. They are kept for MapConfig and
 * parcelled as two strings.
 */
package com.obvalin.model.jungleworks;

import android.os.Parcel;
import android.os.Parcelable;

public class HereMap implements Parcelable {
    public static final Creator<HereMap> CREATOR = new Creator<HereMap>() {
        @Override
        public HereMap createFromParcel(Parcel in) {
            return new HereMap(in);
        }

        @Override
        public HereMap[] newArray(int size) {
            return new HereMap[size];
        }
    };
    private String app_id;
    private String app_code;

    protected HereMap(Parcel in) {
        // Reads app_id and then app_code, matching writeToParcel. Swapping either side would
        // silently exchange the two values, because both are strings.
        app_id = in.readString();
        app_code = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(app_id);
        dest.writeString(app_code);
    }

    public String getAppId() {
        return app_id;
    }

    public String getAppCode() {
        return app_code;
    }
}
