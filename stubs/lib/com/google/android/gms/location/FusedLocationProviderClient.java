// Stand-in for play-services-location (Google Play services / Firebase can't run here): fixes come from Android's LocationManager (GPS and network providers) and are sent to the caller's PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final int DEVELOPER_ERROR = 10;
    private static final Map<PendingIntent, Registration> REGISTRATIONS = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        if (callbackIntent == null) {
            throw new NullPointerException("PendingIntent must be specified.");
        }
        removeRegistration(callbackIntent);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return Tasks.forException(new ApiException(DEVELOPER_ERROR, "no LocationManager"));
        }
        Registration registration = new Registration(context, locationManager, callbackIntent, request.getFastestInterval());
        try {
            // Only the platform network and GPS providers are used, with GPS added just for
            // high-accuracy requests or when no network provider exists; the library instead fuses
            // its sources inside Google Play services.
            for (String provider : providersFor(locationManager, request)) {
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, registration, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            locationManager.removeUpdates(registration);
            return Tasks.forException(new ApiException(DEVELOPER_ERROR, e.getMessage()));
        }
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(callbackIntent, registration);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        removeRegistration(callbackIntent);
        return Tasks.forResult(null);
    }

    private static void removeRegistration(PendingIntent callbackIntent) {
        Registration registration;
        synchronized (REGISTRATIONS) {
            registration = REGISTRATIONS.remove(callbackIntent);
        }
        if (registration != null) {
            registration.locationManager.removeUpdates(registration);
        }
    }

    private static List<String> providersFor(LocationManager locationManager, LocationRequest request) {
        List<String> all = locationManager.getAllProviders();
        List<String> providers = new ArrayList<>();
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (all.contains(LocationManager.GPS_PROVIDER) && (request.isHighAccuracy() || providers.isEmpty())) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }

    private static final class Registration implements LocationListener {
        final LocationManager locationManager;
        private final Context context;
        private final PendingIntent callbackIntent;
        private final long fastestIntervalMillis;
        private long lastDeliveryMillis = -1;

        Registration(Context context, LocationManager locationManager, PendingIntent callbackIntent, long fastestIntervalMillis) {
            this.context = context;
            this.locationManager = locationManager;
            this.callbackIntent = callbackIntent;
            this.fastestIntervalMillis = fastestIntervalMillis;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            // The fastest interval is enforced only by dropping fixes that arrive too soon, so a
            // dropped fix is lost rather than batched for later delivery.
            if (lastDeliveryMillis >= 0 && now - lastDeliveryMillis < fastestIntervalMillis) {
                return;
            }
            lastDeliveryMillis = now;
            Intent fillIn = new Intent();
            LocationResult.create(Collections.singletonList(location)).putInto(fillIn);
            new LocationAvailability(true).putInto(fillIn);
            send(fillIn);
        }

        @Override
        public void onProviderEnabled(String provider) {
            sendAvailability();
        }

        @Override
        public void onProviderDisabled(String provider) {
            sendAvailability();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        private void sendAvailability() {
            boolean available = false;
            for (String provider : locationManager.getAllProviders()) {
                if ((LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider))
                        && locationManager.isProviderEnabled(provider)) {
                    available = true;
                }
            }
            Intent fillIn = new Intent();
            new LocationAvailability(available).putInto(fillIn);
            send(fillIn);
        }

        private void send(Intent fillIn) {
            try {
                callbackIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                removeRegistration(callbackIntent);
            }
        }
    }
}
