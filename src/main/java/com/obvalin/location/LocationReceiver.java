/*
 * Handles location broadcasts by taking the fix from the intent extra, or falling back to the last
 * stored coordinates. It then records the fix twice. LocationUtils updates the shared
 * latest-position cache and its preferences unless the fix is mock. A LocationOperations row
 * stores the fix with mock, GPS, connectivity and battery flags.
 */
package com.obvalin.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.obvalin.database.LocationOperations;
import com.obvalin.model.AppLocation;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

public class LocationReceiver extends BroadcastReceiver {

    private final String TAG = "LocationReceiver";
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is kept in a field because resolveAction and getLastTimeStamp read it
        // instead of taking it as a parameter.
        this.context = context;
        Location location = (Location) intent.getExtras().get("com.google.android.location.LOCATION");
        Log.e(TAG, "Received a Location BroadCast: " + location);
        if (location == null) {
            // getLastLocation always returns a Location, at 0.0, 0.0 when nothing is stored, so
            // resolveAction never receives null from here.
            location = LocationUtils.getLastLocation(context);
        }
        resolveAction(location);
    }

    private void resolveAction(Location location) {
        // A mock fix is ignored by saveLocation, but it is still written below as an AppLocation
        // with isMock set, so the database keeps it, flagged.
        LocationUtils.saveLocation(context, location);
        AppLocation appLocation = new AppLocation(location);
        boolean isMockLocation = LocationUtils.isMockLocation(context, location);
        appLocation.setIsMock(isMockLocation);
        appLocation.setIsHighAccuracy(LocationUtils.isGPSEnabled(context));
        appLocation.setIsInternetAvailable(NetworkUtils.isDeviceOnline(context));
        appLocation.setBatteryLevel(Utils.getBatteryLevel(context));
        new LocationOperations(context).saveLocation(appLocation);
        long currentTimeInMillis = System.currentTimeMillis();
        long lastTimeInMillis = getLastTimeStamp();
        long diff = (currentTimeInMillis - lastTimeInMillis) / 1000;

    }

    /**
     * Yields 0 when no timestamp has been stored.
     */
    private long getLastTimeStamp() {
        return Prefs.with(context).getLong("last_location_update_timestamp", 0);
    }
}
