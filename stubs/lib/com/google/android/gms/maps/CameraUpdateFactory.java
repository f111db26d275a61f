// Stand-in for play-services-maps (Google Play services / Firebase can't run here): builds camera moves; needs no map initialisation.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("cameraPosition must not be null");
        }
        return new CameraUpdate((current, viewport) -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate((current, viewport) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate((current, viewport) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return new CameraUpdate((current, viewport) -> {
            double west = CameraUpdate.toX(bounds.southwest.longitude);
            double east = CameraUpdate.toX(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double north = CameraUpdate.toY(bounds.northeast.latitude);
            double south = CameraUpdate.toY(bounds.southwest.latitude);
            double centerX = (west + east) / 2.0;
            LatLng center = CameraUpdate.fromXY(centerX >= 1.0 ? centerX - 1.0 : centerX, (north + south) / 2.0);

            double availableWidth = Math.max(1, viewport.widthPx - 2 * padding);
            double availableHeight = Math.max(1, viewport.heightPx - 2 * padding);
            double tileSize = 256.0 * viewport.density;
            double zoomX = east - west > 0 ? log2(availableWidth / ((east - west) * tileSize)) : CameraUpdate.MAX_ZOOM;
            double zoomY = south - north > 0 ? log2(availableHeight / ((south - north) * tileSize)) : CameraUpdate.MAX_ZOOM;
            return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0.0f, 0.0f);
        });
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate((current, viewport) -> {
            double worldSize = viewport.worldSizePx(current.zoom);
            // The pixel offsets move the target along map east and south only, ignoring bearing
            // and tilt, whereas the library scrolls along the screen axes as the map is rotated
            // and tilted.
            double x = CameraUpdate.toX(current.target.longitude) + xPixel / worldSize;
            double y = CameraUpdate.toY(current.target.latitude) + yPixel / worldSize;
            x = x - Math.floor(x);
            return new CameraPosition(CameraUpdate.fromXY(x, y), current.zoom, current.tilt, current.bearing);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
