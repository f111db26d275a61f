package com.obvalin.mapfiles;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Follows a map's touch and camera state. Touches come from the fragment's
 * {@link TouchableWrapper}; camera movement is found by sampling the camera target while the
 * activity lives. The map is settled once it is not touched and its target has stayed put for
 * {@link #SETTLE_TIME_MS}, and unsettled as soon as it is touched or the target moves again. It
 * starts settled on the camera position the map has when the listener is made.
 */
public abstract class MapStateListener {

    private static final long SAMPLE_INTERVAL_MS = 200;
    private static final long SETTLE_TIME_MS = 500;

    private final GoogleMap map;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean mapTouched;
    private boolean mapSettled = true;
    private LatLng lastTarget;
    private long lastMoveAt;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            if (isActivityGone()) return;
            sampleCamera();
            handler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    };

    public MapStateListener(GoogleMap map, TouchableMapFragment touchableMapFragment, Activity activity) {
        this.map = map;
        this.activity = activity;
        this.lastTarget = currentTarget();
        this.lastMoveAt = now();

        touchableMapFragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                touchMap();
            }

            @Override
            public void onRelease() {
                releaseMap();
            }
        });
        handler.postDelayed(sampler, SAMPLE_INTERVAL_MS);
    }

    private void touchMap() {
        if (!mapTouched) {
            mapTouched = true;
            onMapTouched();
        }
        unsettleMap();
    }

    private void releaseMap() {
        if (mapTouched) {
            mapTouched = false;
            lastMoveAt = now();
            onMapReleased();
        }
    }

    private void sampleCamera() {
        LatLng target = currentTarget();
        boolean moved = target != null ? !target.equals(lastTarget) : lastTarget != null;
        lastTarget = target;
        if (moved) {
            lastMoveAt = now();
            unsettleMap();
        } else if (!mapTouched && !mapSettled && now() - lastMoveAt >= SETTLE_TIME_MS) {
            mapSettled = true;
            onMapSettled();
        }
    }

    private void unsettleMap() {
        if (mapSettled) {
            mapSettled = false;
            onMapUnsettled();
        }
    }

    private LatLng currentTarget() {
        CameraPosition position = map == null ? null : map.getCameraPosition();
        return position == null ? null : position.target;
    }

    private boolean isActivityGone() {
        if (activity == null || activity.isFinishing()) return true;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    private static long now() {
        return android.os.SystemClock.uptimeMillis();
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}
