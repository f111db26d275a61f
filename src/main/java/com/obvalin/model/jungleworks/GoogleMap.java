/*
 * Google Maps credentials (API key, client id and signature) kept in a Parcel and nested inside
 * MapConfig.
 */
package com.obvalin.model.jungleworks;

import android.os.Parcel;
import android.os.Parcelable;

public class GoogleMap implements Parcelable {
    public static final Creator<GoogleMap> CREATOR = new Creator<GoogleMap>() {
        @Override
        public GoogleMap createFromParcel(Parcel in) {
            return new GoogleMap(in);
        }

        @Override
        public GoogleMap[] newArray(int size) {
            return new GoogleMap[size];
        }
    };
    private String api_key;
    private String client_id;
    private String signature;

    /**
     * The Parcel order is api_key, signature, client_id, which differs from the declaration order.
     * writeToParcel uses the same order, so both methods must change together.
     */
    protected GoogleMap(Parcel in) {
        api_key = in.readString();
        signature = in.readString();
        client_id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(api_key);
        dest.writeString(signature);
        dest.writeString(client_id);
    }

    public String getClientId() {
        return client_id;
    }

    public String getSignature() {
        return signature;
    }

    public String getApiKey() {
        return api_key;
    }
}
