/*
 * Registers this listener for GPS and network updates on the main looper as soon as it is
 * constructed. It also posts the freshest cached fix, so the caller gets a location before any new
 * update arrives. The connected flag ties the methods together: it makes connect() idempotent, and
 * it gates delivery so nothing reaches the listener after destroy(). destroy() removes both the
 * provider registration and any pending posted fix, and a later connect() registers again.
 */
package com.obvalin.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.utility.Log;

/**
 * Fetches the device's location for a screen: starts on creation, delivers every fix to its listener
 * (with the priority it was asked for) until {@link #destroy()}; {@link #connect()} starts it again.
 */
public class LocationFetcher implements LocationListener {

    private static final String TAG = LocationFetcher.class.getSimpleName();

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location, int priority);
    }

    private final Context context;
    private final long interval;
    private final int priority;
    private final OnLocationChangedListener listener;
    /**
     * Main-looper handler used only to post the cached fix. That fix therefore arrives after the
     * constructor returns, and destroy() can still cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once at least one provider is registered. It makes connect() return early and drops
     * fixes that arrive after destroy().
     */
    private boolean connected;

    public LocationFetcher(Context context, long interval, int priority, OnLocationChangedListener listener) {
        // The application context is used so the fetcher does not hold on to the screen's
        // Activity.
        this.context = context.getApplicationContext();
        this.interval = interval;
        this.priority = priority;
        this.listener = listener;
        connect();
    }

    @SuppressLint("MissingPermission")
    public void connect() {
        if (connected) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = null;
            // GPS is checked before network. Each provider the manager knows, enabled or not, is
            // registered with the given interval in milliseconds and a zero minimum distance.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
                    connected = true;
                    Location known = manager.getLastKnownLocation(provider);
                    // Keeps the newest cached fix by time. For example, GPS at t=1000 and network
                    // at t=1500 gives the network fix; on equal times the GPS fix stays.
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
            if (last != null) {
                final Location lastKnown = last;
                // Posted rather than delivered directly, so the listener is not called inside the
                // constructor. It goes through onLocationChanged, so the connected check still
                // applies.
                handler.post(() -> onLocationChanged(lastKnown));
            }
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission: " + e.getMessage());
        }
    }

    public void destroy() {
        // Drops a cached fix that is still waiting in the queue.
        handler.removeCallbacksAndMessages(null);
        if (connected) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            connected = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Provider callbacks or posted fixes that arrive after destroy() are ignored here.
        if (connected) {
            listener.onLocationChanged(location, priority);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
