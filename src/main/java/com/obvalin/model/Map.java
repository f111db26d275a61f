/*
 * Holds map configuration: an int plan type and three strings for the map key, client id and
 * signature key. They pass through a Parcel in that order in both the constructor and
 * writeToParcel. Inside this package the simple name Map resolves to this class unless
 * java.util.Map is imported by name.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Map implements Parcelable {
    private int plan_type;
    private String map_key;
    private String client_id;
    private String signature_key;

    protected Map(Parcel in) {
        // Order must match writeToParcel: plan type, map key, client id, signature key.
        plan_type = in.readInt();
        map_key = in.readString();
        client_id = in.readString();
        signature_key = in.readString();
    }

    public static final Creator<Map> CREATOR = new Creator<Map>() {
        @Override
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }

        @Override
        public Map[] newArray(int size) {
            return new Map[size];
        }
    };

    public int getPlanType() {
        return plan_type;
    }

    /**
     * Returns the map_key field; the getter name differs from the field name.
     */
    public String getGoogleKey() {
        return map_key;
    }

    public String getClientId() {
        return client_id;
    }

    public String getSignatureKey() {
        return signature_key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(plan_type);
        dest.writeString(map_key);
        dest.writeString(client_id);
        dest.writeString(signature_key);
    }
}
