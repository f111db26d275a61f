// Stand-in for play-services-maps (Google Play services / Firebase can't run here): a camera move, worked out on a Web Mercator world of 256dp at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    /**
     * These limits are fixed for every map, whereas the library's minimum and maximum zoom depend
     * on map type and place (GoogleMap.getMinZoomLevel and getMaxZoomLevel).
     */
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    private static final double MAX_LATITUDE = 85.05112878;

    interface Move {
        CameraPosition apply(CameraPosition current, Viewport viewport);
    }

    static final class Viewport {
        final int widthPx;
        final int heightPx;
        final float density;

        Viewport(int widthPx, int heightPx, float density) {
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.density = density;
        }

        double worldSizePx(float zoom) {
            return 256.0 * density * Math.pow(2.0, zoom);
        }
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition applyTo(CameraPosition current, Viewport viewport) {
        CameraPosition next = move.apply(current, viewport);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        if (zoom == next.zoom) {
            return next;
        }
        return new CameraPosition(next.target, zoom, next.tilt, next.bearing);
    }

    static double toX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double toY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static LatLng fromXY(double x, double y) {
        double clampedY = Math.max(0.0, Math.min(1.0, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * clampedY))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }
}
