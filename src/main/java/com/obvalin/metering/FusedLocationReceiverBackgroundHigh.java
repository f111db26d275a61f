/*
 * Handles location broadcasts sent through FusedLocationFetcherBackgroundHigh's PendingIntent. For
 * a location result it takes the newest location of the batch, saves it through LocationUtils and
 * passes it to GpsDistanceCalculator's listener when one is set.
 */
package com.obvalin.metering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.obvalin.location.LocationUtils;

import java.util.List;

public class FusedLocationReceiverBackgroundHigh extends BroadcastReceiver {

    private static final String TAG = FusedLocationReceiverBackgroundHigh.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if ("com.obvalin.location_fused".equals(intent.getAction())) {
            if (LocationResult.hasResult(intent)) {
                LocationResult locationResult = LocationResult.extractResult(intent);
                if (locationResult != null) {
                    List<Location> locationList = locationResult.getLocations();
                    // A batch can hold several locations, ordered oldest first; only the last one
                    // is used.
                    Location location = locationList.get(locationList.size() - 1);
                    LocationUtils.saveLocation(context, location);
                    if(GpsDistanceCalculator.gpsLocationUpdate != null){
                        GpsDistanceCalculator.gpsLocationUpdate.onGPSLocationChanged(location);
                    }
                    return;
                }
            }
            // Reached only when the broadcast carried no location result, for example an
            // availability-only update.
            if (LocationAvailability.hasLocationAvailability(intent)) {
                LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
                locationAvailability.isLocationAvailable();
            }
        }
    }

}
