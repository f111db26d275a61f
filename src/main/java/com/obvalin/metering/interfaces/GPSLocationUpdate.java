/*
 * Receives GPS location changes and a request to refresh location fetchers.
 */
package com.obvalin.metering.interfaces;

import android.content.Context;
import android.location.Location;

public interface GPSLocationUpdate {

    void onGPSLocationChanged(Location location);

    void refreshLocationFetchers(Context context);
}
