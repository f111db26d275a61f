/*
 * Requests high-accuracy fused location updates delivered as broadcasts to
 * FusedLocationReceiverBackgroundHigh. connect first calls destroy to remove any updates this
 * instance registered. Then, when a GPS or network provider is enabled and fine location is
 * granted, it builds a request from the app's current location mode and registers it with a
 * PendingIntent. destroy removes updates only after connect has created a client in this instance.
 */
package com.obvalin.metering;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.Log;

public class FusedLocationFetcherBackgroundHigh {

    private Context context;
    private static final String TAG = FusedLocationFetcherBackgroundHigh.class.getSimpleName();
    private LocationRequest locationrequest;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Fixed request code; together with the same target and action, it makes getPendingIntent
     * return an equal PendingIntent each time, so removeLocationUpdates matches the one that was
     * registered.
     */
    private static final int LOCATION_PI_ID = 6981;
    FusedLocationFetcherBackgroundHigh(Context context) {
        this.context = context;
    }

    /**
     * True when either the GPS or the network provider is enabled in the secure settings; false
     * when both are off or the lookup throws.
     */
    private boolean isLocationEnabled(Context context) {
        Log.e(TAG,"isLocationEnabled");
        boolean locationEnabled = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            boolean gpsProviderStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
            boolean networkProviderStatus = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.NETWORK_PROVIDER);

            if (gpsProviderStatus || networkProviderStatus) {
                locationEnabled = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return locationEnabled;
    }

    /**
     * FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent instead of creating another,
     * updating its extras.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, FusedLocationReceiverBackgroundHigh.class);
        intent.setAction("com.obvalin.location_fused");
        return PendingIntent.getBroadcast(context, LOCATION_PI_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void connect() {
        Log.e(TAG,"connect");
        destroy();
        if (isLocationEnabled(context) && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            createLocationRequest();
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            // Also requires coarse location; if it is missing, no request is made and nothing is
            // reported.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationProviderClient.requestLocationUpdates(locationrequest, getPendingIntent()).addOnFailureListener(e -> Log.w(TAG, String.valueOf(((ApiException) e).getStatusCode())));
            }
        }

    }

    void destroy() {
        Log.e(TAG, "destroy");
        try {
            if (fusedLocationProviderClient != null) {
                fusedLocationProviderClient.removeLocationUpdates(getPendingIntent());
            }
        } catch (Exception e) {
            Log.e("e", "=" + e.toString());
        }
    }

    /**
     * Both intervals are read from the current location mode on each connect, so a mode change
     * takes effect on the next connect.
     */
    private void createLocationRequest() {
        Log.e(TAG,"createLocationRequest");
        locationrequest = LocationRequest.create();
        locationrequest.setInterval(AppManager.getInstance().getLocationMode(context).getLocationRefreshFrequency());
        locationrequest.setFastestInterval(AppManager.getInstance().getLocationMode(context).getMinRefreshRate());
        locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
}
