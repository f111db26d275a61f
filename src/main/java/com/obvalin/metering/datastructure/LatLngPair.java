/*
 * Value type for a path section. equals and hashCode cover both endpoints and the distance, so
 * equal pairs collapse in hash-based collections. Coordinates and distance are compared with
 * Double.compare, and that agrees with Double.hashCode, keeping equal objects on equal hashes.
 */
package com.obvalin.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * A counted path section (start, end, distance); equal pairs are the same section, so it is
 * added to the total distance only once.
 */
public class LatLngPair {

    public final LatLng source;
    public final LatLng destination;
    public final double deltaDistance;

    public LatLngPair(LatLng source, LatLng destination, double deltaDistance) {
        this.source = source;
        this.destination = destination;
        this.deltaDistance = deltaDistance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLngPair)) {
            return false;
        }
        LatLngPair other = (LatLngPair) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which is the
        // same rule the hashes follow.
        return sameLatLng(source, other.source)
                && sameLatLng(destination, other.destination)
                && Double.compare(deltaDistance, other.deltaDistance) == 0;
    }

    @Override
    public int hashCode() {
        int result = hashLatLng(source);
        result = 31 * result + hashLatLng(destination);
        // Combines the source, destination and distance hashes in field order with the usual 31
        // multiplier.
        result = 31 * result + Double.valueOf(deltaDistance).hashCode();
        return result;
    }

    private static boolean sameLatLng(LatLng a, LatLng b) {
        // Two null points count as equal, while a null point and a non-null one never do.
        if (a == null || b == null) {
            return a == b;
        }
        return Double.compare(a.latitude, b.latitude) == 0 && Double.compare(a.longitude, b.longitude) == 0;
    }

    private static int hashLatLng(LatLng latLng) {
        if (latLng == null) {
            return 0;
        }
        return 31 * Double.valueOf(latLng.latitude).hashCode() + Double.valueOf(latLng.longitude).hashCode();
    }
}
