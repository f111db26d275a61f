/*
 * Keeps the device's latest real position in static LATITUDE/LONGITUDE and mirrors it into
 * preferences, plus a separate "good" position under its own keys. Doubles are stored as their raw
 * long bits because the preference store is used through getLong/save with longs. init reloads the
 * static cache from preferences, saveLocation updates both, and the readers rebuild Location or
 * LatLng objects from the stored bits. It also decides whether a fix counts as mock and whether
 * GPS or network providers are enabled.
 */
package com.obvalin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.utility.Prefs;

public class LocationUtils {
    /**
     * Holds the values that saveLocation last accepted or init loaded; both start at 0.0.
     */
    public static double LATITUDE = 0.0;
    public static double LONGITUDE = 0.0;
    public static double LAST_FILTERED_LAT;
    public static double LAST_FILTERED_LONG;

    /**
     * The cached latitude is exposed only in foreground location mode; in any other mode this
     * returns an empty string. getLONGITUDE follows the same rule.
     */
    public static String getLATITUDE(Context context) {
        if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
            return Double.toString(LATITUDE);
        } else {
            return "";
        }
    }

    public static String getLONGITUDE(Context context) {
        if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
            return Double.toString(LONGITUDE);
        } else {
            return "";
        }
    }

    /**
     * A missing key reads as 0 bits, which decodes to 0.0. If reading throws, both keys are
     * removed and init runs again, so the retry reads the defaults.
     */
    public static void init(Context context) {
        try {
            long lat1 = Prefs.with(context).getLong("obvalin_latitude", 0);
            long lon1 = Prefs.with(context).getLong("obvalin_longitude", 0);
            LATITUDE = Double.longBitsToDouble(lat1);
            LONGITUDE = Double.longBitsToDouble(lon1);
        } catch (Exception e) {
            Prefs.with(context).remove("obvalin_latitude");
            Prefs.with(context).remove("obvalin_longitude");
            LocationUtils.init(context);
        }

    }

    /**
     * Null and mock fixes return early, so the cache and preferences keep the last real fix.
     * doubleToRawLongBits and longBitsToDouble round-trip exactly, so the stored value equals the
     * received one.
     */
    public static void saveLocation(Context context, Location location) {
        if (location == null) return;
        if (isMockLocation(context, location)) return;
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();
        Prefs.with(context).save("obvalin_latitude", Double.doubleToRawLongBits(LATITUDE));
        Prefs.with(context).save("obvalin_longitude", Double.doubleToRawLongBits(LONGITUDE));
    }

    /**
     * Uses its own keys, so it never overwrites the position written by saveLocation.
     */
    public static void saveGoodLocation(Context context, Location location) {
        if (location != null) {
            Prefs.with(context).save("good_latitude", Double.doubleToRawLongBits(location.getLatitude()));
            Prefs.with(context).save("good_longitude", Double.doubleToRawLongBits(location.getLongitude()));
        }
    }

    /**
     * Never returns null: with no saved good position it yields 0.0, 0.0 under the provider name
     * "LAST_LOCATION".
     */
    public static Location getLastGoodLocation(Context context) {
        long lat1 = Prefs.with(context).getLong("good_latitude", 0);
        long lon1 = Prefs.with(context).getLong("good_longitude", 0);
        double resultLat = Double.longBitsToDouble(lat1);
        double resultLong = Double.longBitsToDouble(lon1);

        Location lastLocation = new Location("LAST_LOCATION");
        lastLocation.setLatitude(resultLat);
        lastLocation.setLongitude(resultLong);
        return lastLocation;
    }

    public static LatLng getLastGoodLatLng(Context context) {
        Location location = getLastGoodLocation(context);
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Outside release builds this always returns false. On Android M and later, with a non-null
     * fix, the per-fix mock flag decides. Otherwise the global mock-location setting decides, and
     * any value other than "0" counts as mock. Any exception is printed and gives false.
     */
    public static boolean isMockLocation(Context context, Location location) {
        if (Config.isRelease()) {
            try {
                if (location != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return location.isFromMockProvider();
                } else {
                    String mockLocation = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                    return !mockLocation.equals("0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A provider query that throws counts as disabled.
     */
    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isEnabled;
        try {
            isEnabled = locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            isEnabled = false;
        }
        return isEnabled;
    }

    public static boolean isGPSEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Reads the keys written by saveLocation, not the static fields, so it reflects the last
     * persisted fix even before init runs.
     */
    public static Location getLastLocation(Context context) {
        long lat1 = Prefs.with(context).getLong("obvalin_latitude", 0);
        long lon1 = Prefs.with(context).getLong("obvalin_longitude", 0);
        double resultLat = Double.longBitsToDouble(lat1);
        double resultLong = Double.longBitsToDouble(lon1);

        Location lastLocation = new Location("LAST_LOCATION");
        lastLocation.setLatitude(resultLat);
        lastLocation.setLongitude(resultLong);
        return lastLocation;
    }

    public static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private static Location toLocation(double latitude, double longitude) {
        Location mLocation = new Location("Location");
        mLocation.setLatitude(latitude);
        mLocation.setLongitude(longitude);
        return mLocation;
    }

    public static Location toLocation(LatLng latLng) {
        // A null LatLng maps to a Location at 0.0, 0.0 rather than null.
        if (latLng == null) return toLocation(0.0, 0.0);
        return toLocation(latLng.latitude, latLng.longitude);
    }

    /**
     * Same stored source and 0.0 default as getLastLocation, returned as a LatLng.
     */
    public static LatLng getLastLatLng(Context context) {
        long lat1 = Prefs.with(context).getLong("obvalin_latitude", 0);
        long lon1 = Prefs.with(context).getLong("obvalin_longitude", 0);

        double resultLat = Double.longBitsToDouble(lat1);
        double resultLong = Double.longBitsToDouble(lon1);

        return new LatLng(resultLat, resultLong);
    }

    public static Location getLocationFromLatLng(LatLng latLng) {
        // The resulting Location reports the GPS provider name whatever the LatLng's source was.
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }
}
