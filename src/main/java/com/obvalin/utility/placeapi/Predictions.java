package com.obvalin.utility.placeapi;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.model.subtask.Location;

/**
 * One place from the maps host: a /search suggestion, or the /search_reverse result.
 * A suggestion carries either coordinates or a place id to resolve them with /geocode.
 */
public class Predictions {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName(value = "place_id", alternate = {"placeId"})
    private String placeID;

    @Expose
    @SerializedName(value = "lat", alternate = {"latitude"})
    private String lat;

    @Expose
    @SerializedName(value = "lng", alternate = {"longitude"})
    private String lng;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPlaceID() {
        return placeID;
    }

    public void setLatLng(LatLng latLng) {
        if (latLng != null) {
            this.lat = String.valueOf(latLng.latitude);
            this.lng = String.valueOf(latLng.longitude);
        }
    }

    /**
     * The address and coordinates; the Location's LatLng is null when no coordinates are known.
     */
    public Location getLocation() {
        LatLng latLng;
        try {
            latLng = new LatLng(Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()));
        } catch (Exception e) {
            latLng = null;
        }
        return new Location(address, latLng);
    }
}
