package com.obvalin.plugin;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.metering.utils.MapUtils;

import java.util.List;

public class PolylineOperations {

    private PolylineOperations() {
    }

    /**
     * The points of an encoded polyline, or null when the text is null or malformed.
     */
    public static List<LatLng> decode(String encodedPath) {
        if (encodedPath == null) {
            return null;
        }
        try {
            return MapUtils.decodeDirectionsPolyline(encodedPath);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
