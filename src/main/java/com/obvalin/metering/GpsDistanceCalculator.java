/*
 * Turns a stream of location fixes into a running travel distance and a stored path while metering
 * is active. Each fix that arrives through the GPSLocationUpdate callback is saved and optionally
 * sent by UDP. It is then checked against mode, mock, clock and age rules, and filtered by speed,
 * acceleration and displacement before drawLocationChanged accepts it. Accepted fixes become
 * segments: short ones are added to the total at once, and long ones are stored as incomplete rows
 * until a plausible directions path replaces them. The single instance keeps the filter state in
 * memory, while the total, last point, last time and tracking flag are mirrored to preferences and
 * the database; start must run before fixes flow, and stop resets the persisted state.
 */
package com.obvalin.metering;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.datastructure.LatLngPair;
import com.obvalin.metering.datastructure.VectorData;
import com.obvalin.metering.interfaces.GPSLocationUpdate;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import com.obvalin.utility.apis.ApiCallBack;
import com.obvalin.utility.apis.DirectionData;
import com.obvalin.utility.apis.GAPIDirections;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Single shared instance, reached only through getInstance, which reloads the context, the total
 * distance and the last good time from storage on every call.
 */
public class GpsDistanceCalculator {
    private static final String TAG = GpsDistanceCalculator.class.getSimpleName();
    private Context context;
    private static GpsDistanceCalculator instance;
    /**
     * Running total in metres; start and stop write -1 as the reset value, and no more segments
     * are added once it reaches 200001.
     */
    private double totalDistance;
    private Location lastSavedLocation;
    /**
     * Static and shared; every getInstance call overwrites it from preferences, and it moves
     * forward whenever a fix is accepted or distance is added.
     */
    static long lastGoodLocationTime;
    /**
     * Set when a fix fails with extreme speed or acceleration; while it is set, the next fix is
     * accepted only if it lies beyond the geofence radius from lastBadLocation.
     */
    private boolean isLastLocationBad;
    private Location lastBadLocation;
    /**
     * Used twice: segments at or above this length go to the directions lookup, and an
     * acceleration above this value marks a fix as bad.
     */
    private static final double MAX_DISPLACEMENT_THRESHOLD = 200.0; // meters
    private static final int BAD_LOCATION_GEOFENCE_RADIUS = 20; // meters
    /**
     * Time the instance was created; checkLocationAge accepts stale fixes once 30 seconds have
     * passed since this moment.
     */
    private long timeOfFirstCacheCheck;
    /**
     * A fix closer than this to the last saved location is not counted, which keeps jitter while
     * standing still from adding distance.
     */
    private static final int MIN_DISPLACEMENT = 40; // meters

    private GpsDistanceCalculator(Context context) {
        this.context = context;
        // Restores the last accepted point from preferences; when none was saved the point is 0,0,
        // which drawLocationChanged treats as no previous point.
        lastSavedLocation = LocationUtils.getLocationFromLatLng(getSavedLatLngFromSP(context));
        lastBadLocation = null;
        lastLocationTime = 0;
        lastGoodLocationTime = 0;
        deltaLatLngPairs = new ArrayList<>();
        timeOfFirstCacheCheck = System.currentTimeMillis();
        disconnectGPSListener();
        gpsForegroundLocationFetcher = null;
        initializeGPSForegroundLocationFetcher(context);
    }

    public static GpsDistanceCalculator getInstance(Context context) {
        if (instance == null) {
            instance = new GpsDistanceCalculator(context);
        }
        // Replaces the stored context on each call, so the instance always runs with the context
        // passed most recently.
        instance.context = context;
        instance.totalDistance = getTotalDistanceFromSP(context);
        lastGoodLocationTime = getLastLocationTimeFromSP(context);
        return instance;
    }

    //SHARED PREFERENCES
    private synchronized static void saveLatLngToSP(Context context, double lat, double lng) {
        // Coordinates are stored as strings and read back with Double.parseDouble, so the save and
        // read methods must keep the same keys and format.
        Prefs.with(context).save("location_lat", lat + "");
        Prefs.with(context).save("location_lng", lng + "");
    }

    private synchronized static LatLng getSavedLatLngFromSP(Context context) {
        double lat = Double.parseDouble(Prefs.with(context).getString("location_lat", "0"));
        double lng = Double.parseDouble(Prefs.with(context).getString("location_lng", "0"));
        return new LatLng(lat, lng);
    }

    private synchronized static void saveTotalDistanceToSP(Context context, double totalDistance) {
        Prefs.with(context).save("total_distance", totalDistance + "");
        DatabaseMM.getInstance(context).updateTotalDistance(totalDistance);
    }

    private synchronized static double getTotalDistanceFromSP(Context context) {
        // A missing key gives -1, so an empty store defers to the database value; the larger of
        // the two wins, for example -1 in preferences and 350.5 in the database gives 350.5.
        double distanceSP = Double.parseDouble(Prefs.with(context).getString("total_distance", "-1"));
        double distanceDB = DatabaseMM.getInstance(context).getTotalDistance();
        double distanceFinal;
        if (distanceSP >= distanceDB) {
            distanceFinal = distanceSP;
        } else {
            distanceFinal = distanceDB;
        }
        return distanceFinal;
    }

    synchronized static void saveLastLocationTimeToSP(Context context, long locationTime) {
        Prefs.with(context).save("location_time", locationTime + "");
    }

    private synchronized static long getLastLocationTimeFromSP(Context context) {
        // With no saved time the current time is returned, so a fresh install looks as if a fix
        // was just accepted.
        return Long.parseLong(Prefs.with(context).getString("location_time", System.currentTimeMillis() + ""));
    }

    synchronized static void saveTrackingToSP(Context context, int status) {
        Prefs.with(context).save("tracking", status);
    }

    private synchronized static int getTrackingFromSP(Context context) {
        try {
            // If reading the key as an int fails, the flag is reset to 0 and metering is reported
            // inactive.
            return Prefs.with(context).getInt("tracking",0);
        } catch (Exception e) {
            e.printStackTrace();
            saveTrackingToSP(context,0);
            return 0;
        }
    }

    /**
     * Returns true when the tracking flag is 1. Only when the key is absent does it fall back to
     * the database metering state or the meteringstate preference, and an "on" there is written
     * back as tracking 1. A present key with any value other than 1 gives false without checking
     * the fallbacks.
     */
    private synchronized static boolean isMeteringStateActive(Context context) {
        if (1 == getTrackingFromSP(context)) {
            return true;
        }
        if (!Prefs.with(context).contains("tracking")) {
            String status = DatabaseMM.getInstance(context).getMetringState();
            String meteringstate = Prefs.with(context).getString("meteringstate", "off");
            if ("on".equalsIgnoreCase(status) || "on".equalsIgnoreCase(meteringstate)) {
                saveTrackingToSP(context,1);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void start() {
        if (!isMeteringStateActive(context)) {
            saveTrackingToSP(context, 1);
            // The persisted distance and counter are reset only when metering was not already
            // active, so calling start during an active session keeps the running total.
            saveTotalDistanceToSP(context, -1);
            Prefs.with(context).save("GpsGsmDistanceCount", 0);
        }
        // Connects in both cases; connectGPSListener disconnects first, so repeated start calls do
        // not stack listeners.
        connectGPSListener(context);
    }

    void saveState() {
        saveData(context, lastSavedLocation, lastGoodLocationTime);
    }

    public void stop() {
        disconnectGPSListener();
        // Writing 0,0 makes the next accepted fix a starting point with no previous segment,
        // because drawLocationChanged skips zero coordinates.
        saveLatLngToSP(context, 0, 0);
        instance.lastSavedLocation = null;
        saveTotalDistanceToSP(context, -1);
        // lastGoodLocationTime is stored before tracking is cleared, so the last time carries into
        // the next session.
        saveLastLocationTimeToSP(context, lastGoodLocationTime);
        saveTrackingToSP(context, 0);
        instance.totalDistance = -1;
    }

    //FUSED LOCATION API
    private VectorData velocityVector1;
    /**
     * Velocity of the latest fix pair; velocityVector1 holds the previous one, and their
     * difference divided by the elapsed seconds gives the acceleration the filter uses.
     */
    private VectorData velocityVector2;

    private FusedLocationFetcherBackgroundHigh gpsForegroundLocationFetcher;

    // LOCATION LISTENER
    private Location lastRawLocation;
    /**
     * Wall-clock time when lastRawLocation was taken; velocity time steps are measured against it
     * in whole seconds.
     */
    private long lastLocationTime;
    /**
     * Segments already added to the total, used by updateTotalDistance to refuse the same segment
     * twice; it grows for the life of the instance.
     */
    private ArrayList<LatLngPair> deltaLatLngPairs;
    /**
     * Static callback, created once and reused by every later instance lookup; it reads the fields
     * of the instance that created it.
     */
    static GPSLocationUpdate gpsLocationUpdate;

    private void initializeGPSForegroundLocationFetcher(final Context context) {
        if (gpsForegroundLocationFetcher == null) {
            gpsForegroundLocationFetcher = new FusedLocationFetcherBackgroundHigh(context);
        }
        initializeGpsLocationUpdate();
    }

    /**
     * Checks run in order and the first failure ends the call. Foreground mode also stops metering
     * entirely, and the mock check shows or hides its dialog as a side effect. Automatic time and
     * fix age are then required.
     */
    private boolean checkConstraints(Location location) {
        if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
            stop();
            return false;
        }
        if (!checkMock(location)) {
            return false;
        }
        if (!AppManager.getInstance().isTimeAutomatic(context)) {
            return false;
        }
        boolean canUpdate = checkLocationAge(location);
        if (!canUpdate) {
            return false;
        }
        return true;
    }

    private boolean checkMock(Location location) {
        if (LocationUtils.isMockLocation(context, location)) {
            AppManager.getInstance().showMockLocationDialog();
            return false;
        }
        else
        {
            AppManager.getInstance().dismissMockLocationDialog();
        }
        return true;
    }

    private long locationAge(Location location) {
        long ageMillis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Both times come from the elapsed-realtime clock, so wall-clock changes do not affect
            // the age; a fix stamped at 1000000 ms against a clock of 1045000 ms is 45000 ms old.
            long fixTime = location.getElapsedRealtimeNanos() / 1000000;
            long currentTime = SystemClock.elapsedRealtimeNanos() / 1000000;
            ageMillis = currentTime - fixTime;
        } else {
            // On older platforms every fix counts as fresh, so the age check always passes there.
            ageMillis = 0; // Assuming the location was delivered just now
        }
        return ageMillis;
    }


    private boolean checkLocationAge(Location location) {
        // A fix older than 30 seconds is rejected only during the first 30 seconds after the
        // instance was created, which filters cached fixes at startup; after that any age is
        // accepted.
        return (locationAge(location) <= 30000 || (System.currentTimeMillis() - timeOfFirstCacheCheck) >= 30000);
    }

    private void initializeGpsLocationUpdate() {
        if (gpsLocationUpdate == null) {
            gpsLocationUpdate = new GPSLocationUpdate() {
                @Override
                public void onGPSLocationChanged(Location location) {
                    // Every fix is saved and sent before any filtering, so rejected fixes still
                    // reach storage and the UDP channel.
                    LocationUtils.saveLocation(context, location);
                    sendLocationViaUDP(location);
                    try {
                        if (!checkConstraints(location)) {
                            return;
                        }
                        MeteringAlarmReceiver.cancelNotification(context);
                        // The first fix becomes the reference point only when its accuracy is
                        // under 100 m; until then every fix is dropped without setting a velocity.
                        if (lastRawLocation == null) {
                            // the first raw location is only taken as reference when it is accurate enough
                            if (location.getAccuracy() < 100) {
                                lastRawLocation = location;
                                lastLocationTime = System.currentTimeMillis();
                            }
                        } else {
                            // The bearing is turned into an angle counterclockwise from east, so
                            // cos and sin give the east and north parts of the velocity.
                            float convertedBearing = convertTo360Form(lastRawLocation.bearingTo(location));
                            float distance = lastRawLocation.distanceTo(location);
                            // Integer division gives whole seconds, so two fixes less than one
                            // second apart give 0 and skip the velocity step, while the reference
                            // point still moves to the new fix.
                            long deltaTime = (System.currentTimeMillis() - lastLocationTime) / 1000;
                            if (deltaTime > 0 && distance > 0) {
                                // For example, 30 m in 2 s at a converted angle of 60 degrees
                                // gives vx 7.5 and vy about 13 m/s, a speed of 15 m/s.
                                double vx = (distance * Math.cos(Math.toRadians(convertedBearing))) / deltaTime;
                                double vy = (distance * Math.sin(Math.toRadians(convertedBearing))) / deltaTime;
                                velocityVector2 = new VectorData(vx, vy);

                                // draw polyline logging
                                if (velocityVector2.getMagnitude() < maxVelocity(location)) {

                                    // Without a previous velocity or a saved point there is no
                                    // acceleration to judge, so the fix is accepted directly; this
                                    // is also how a cleared velocityVector1 lets a fix through.
                                    if (velocityVector1 == null || lastSavedLocation == null) {
                                        //polyline logging
                                        drawLocationChanged(location);
                                        isLastLocationBad = false;
                                    } else {
                                        // For example, a change from 15 m/s to 25 m/s over 2 s
                                        // gives 5 m/s², which is under the limit of 9.
                                        VectorData acceleration = velocityVector2.sub(velocityVector1).devideBy(deltaTime);
                                        if (acceleration.getMagnitude() < maxAcceleration(location)) {
                                            // Displacement is measured from the last accepted fix,
                                            // not the last raw fix, so slow movement still builds
                                            // up until it passes 40 m.
                                            if (lastSavedLocation.distanceTo(location) > MIN_DISPLACEMENT) {
                                                if (isLastLocationBad) {
                                                    // After a bad fix, a new fix within 20 m of it is
                                                    // treated as the same bad reading and ignored.
                                                    if (lastBadLocation != null && lastBadLocation.distanceTo(location) >
                                                            BAD_LOCATION_GEOFENCE_RADIUS) {
                                                        //polyline logging
                                                        drawLocationChanged(location);
                                                        isLastLocationBad = false;
                                                    }
                                                } else {
                                                    //polyline logging
                                                    drawLocationChanged(location);
                                                    isLastLocationBad = false;
                                                }
                                            }
                                        } else {
                                            // Acceleration between 9 and 200 only drops the fix;
                                            // above 200 the fix is also recorded as bad, so the
                                            // geofence test applies to the next fix.
                                            if (acceleration.getMagnitude() > MAX_DISPLACEMENT_THRESHOLD) {
                                                // if acceleration is bad we are saving it in a different variable to make sure
                                                // it did not have wrong accuracy stamp
                                                //real bad location
                                                isLastLocationBad = true;
                                                lastBadLocation = location;
                                            }
                                        }
                                    }
                                } else {
                                    // bad location
                                    if (velocityVector2.getMagnitude() > 300) {
                                        // real bad location
                                        isLastLocationBad = true;
                                        // Speed between the limit and 300 m/s only drops the fix,
                                        // while above 300 the fix is recorded as bad.
                                        lastBadLocation = location;
                                    }
                                }
                            }
                            // velocity vector 2 is updated above using which is
                            // calculation acceleration so it has to be updated using
                            // bad, good both types of location
                            lastRawLocation = location;
                            // The raw reference and the previous velocity move forward for
                            // rejected fixes too, so acceleration is always measured between
                            // consecutive raw fixes.
                            lastLocationTime = System.currentTimeMillis();
                            velocityVector1 = velocityVector2;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // after 3 seconds of bad location a good location(good accuracy) will
                    // reset the velocity vector
                    if (isLastLocationBad && (System.currentTimeMillis() - getLastLocationTimeFromSP(context) > 3000)
                            && LocationUtils.isGPSEnabled(context) && LocationUtils.isNetworkEnabled(context) &&
                            !Dependencies.getActivityStillStatus(context)) {
                        // After a bad fix, once more than 3 seconds have passed since the stored
                        // location time, with both providers on and the device not still, a fix
                        // accurate to 10 m clears the previous velocity so the next fix skips the
                        // acceleration test.
                        if (location.hasAccuracy() && location.getAccuracy() <= 10) {
                            velocityVector1 = null;
                        }
                    }

                    logLocationReceive(location);
                }

                @Override
                public void refreshLocationFetchers(Context context) {
                    // Reconnects after a 3 second delay through reconnectGPSHandler.
                    reconnectGPSHandler();
                }
            };
        }
    }

    private static float maxVelocity(Location location) {
        if (location.getAccuracy() < 40) {
            return 50;
        } else {
            return 40;
        }
    }

    /**
     * Returns 9 m/s² for every accuracy value.
     */
    private static float maxAcceleration(Location location) {
        if (location.getAccuracy() < 23) {
            return 9;
        } else if (location.getAccuracy() == 23) {
            return 9;
        } else {
            return 9;
        }
    }

    /**
     * Runs only when UDP sending is enabled, and each fix starts its own thread so the network
     * send never blocks the location callback.
     */
    private void sendLocationViaUDP(Location location) {
        if(!AppManager.getInstance().isUdpEnable(context))
            return;
        new Thread() {
            public void run() {
                DatagramSocket datagramSocket = null;
                try {
                    // The fix and device state go into a nested data object, which is wrapped with
                    // the device type, the fleet id and a flag of 0.
                    JSONObject data = new JSONObject();
                    data.put("lat", location.getLatitude());
                    data.put("lng", location.getLongitude());
                    data.put("tm_stmp", System.currentTimeMillis());
                    data.put("acc", location.getAccuracy());
                    data.put("alt", location.getAltitude());
                    data.put("spd", location.getSpeed());
                    data.put("mock", LocationUtils.isMockLocation(context, location));
                    data.put("gps", LocationUtils.isGPSEnabled(context));
                    data.put("net", LocationUtils.isNetworkEnabled(context));
                    data.put("bat_lvl", Utils.getBatteryLevel(context));
                    data.put("d_acc", 1);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("device_type", Dependencies.getDeviceType(context));
                    jsonObject.put("fleet_id", Dependencies.getFleetId(context));
                    jsonObject.put("flag", 0);
                    jsonObject.put("data",data);

                    String str = jsonObject.toString();
                    datagramSocket = new DatagramSocket();
                    InetAddress byName = InetAddress.getByName("udp.tracking.example");
                    int length = str.length();
                    byte[] bytes = str.getBytes();
                    DatagramPacket datagramPacket = new DatagramPacket(bytes, length, byName, 8015);
                    // A single datagram goes to a fixed host and port, with no reply expected;
                    // failures are printed and dropped, and the finally block closes the socket
                    // either way.
                    datagramSocket.send(datagramPacket);
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                }
            }
        }.start();
    }

    // GPS CONNECTION
    private void connectGPSListener(Context context) {
        // Disconnecting first keeps only one connection active; a fetcher destroyed earlier is
        // reused, because the field is not cleared.
        disconnectGPSListener();
        try {
            initializeGPSForegroundLocationFetcher(context);
            gpsForegroundLocationFetcher.connect();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void disconnectGPSListener() {
        try {
            if (gpsForegroundLocationFetcher != null) {
                gpsForegroundLocationFetcher.destroy();

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Accepts a fix: it takes the previous point from memory or preferences and adds the segment
     * between them unless the previous point has a zero coordinate. It then makes this fix the
     * last saved location and persists it. It is synchronized with the distance methods so segment
     * additions do not interleave.
     */
    private synchronized void drawLocationChanged(Location location) {
        Log.e(TAG, "drawLocationChanged");
        try {
            LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
            LatLng previous;

            // in case last location was not null
            if (lastSavedLocation != null) {
                previous = new LatLng(lastSavedLocation.getLatitude(), lastSavedLocation.getLongitude());
            } else {
                previous = getSavedLatLngFromSP(context);
            }
            LocationUtils.saveGoodLocation(context, location);
            // A zero latitude or longitude means there is no previous point, as after stop or on
            // first use, so only the reference is set.
            if (Utils.compareDouble(previous.latitude, 0.0) != 0 && Utils.compareDouble(previous.longitude, 0.0) != 0) {
                // calculating distance change
                LocationUtils.LAST_FILTERED_LAT = location.getLatitude();
                LocationUtils.LAST_FILTERED_LONG = location.getLongitude();
                addLatLngPathToDistance(previous, current, location);
            }
            // The saved location moves even when no segment was added, so the next segment starts
            // here.
            lastSavedLocation = location;
            lastGoodLocationTime = System.currentTimeMillis();
            saveData(context, lastSavedLocation, lastGoodLocationTime);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void logLocationReceive(Location locationCallback) {
    }

    private void logLocationInsert() {
    }

    private void logFilteredLatLng(double latitude, double longitude) {
    }


    private void reconnectGPSHandler() {
        disconnectGPSListener();
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one.
        new Handler().postDelayed(() -> connectGPSListener(context), 3000);
    }

    private synchronized void addLatLngPathToDistance(LatLng previous, LatLng current, Location location) {
        try {
            // Segments under 200 m are counted at once; longer ones are stored as incomplete until
            // a directions path has been checked.
            double displacementToCompare = MapUtils.distanceInMeters(previous, current);
            AppManager.getInstance().updateTaskStatus(current);
            boolean isMockLocation = LocationUtils.isMockLocation(context, location);
            boolean isOnline = NetworkUtils.isDeviceOnline(context);
            boolean isGpsOn = LocationUtils.isGPSEnabled(context);
            int battery = Utils.getBatteryLevel(context);
            if (Utils.compareDouble(displacementToCompare, MAX_DISPLACEMENT_THRESHOLD) == -1) {
                // The row is written and an upload requested only when updateTotalDistance counted
                // the segment, so duplicates and out-of-range deltas leave no row.
                if (updateTotalDistance(previous, current, displacementToCompare)) {
                    // updating distance to local database for uploading on server
                    DatabaseMM.getInstance(context).insertCurrentPathItem(-1,
                            previous.latitude, previous.longitude, current.latitude, current.longitude,
                            displacementToCompare, 0, 0, System.currentTimeMillis(), isMockLocation ? 1 : 0,
                            lastSavedLocation != null && lastSavedLocation.hasAccuracy() ?
                                    lastSavedLocation.getAccuracy() : -1, isGpsOn ? 1 : 0, 0,
                            lastSavedLocation != null && lastSavedLocation.hasAltitude() ?
                                    lastSavedLocation.getAltitude() : -1, isOnline ? 1 : 0, battery,
                            lastSavedLocation != null && lastSavedLocation.hasBearing() ?
                                    lastSavedLocation.getBearing() : 0);
                    PathUploadReceiver.retrievePaths(context, false, null);
                    logLocationInsert();
                    logFilteredLatLng(previous.latitude, previous.longitude);
                }
            } else {
                // displacement too large: stored as incomplete section until the directions path is known
                long ID = DatabaseMM.getInstance(context).insertCurrentPathItem(-1,
                        previous.latitude, previous.longitude, current.latitude, current.longitude,
                        displacementToCompare, 1, 1, System.currentTimeMillis(), isMockLocation ? 1 : 0,
                        lastSavedLocation.hasAccuracy() ? lastSavedLocation.getAccuracy() : -1, isGpsOn ? 1 : 0, 0,
                        lastSavedLocation.hasAltitude() ? lastSavedLocation.getAltitude() : -1, isOnline ? 1 : 0, battery, lastSavedLocation != null && lastSavedLocation.hasBearing() ?
                                +lastSavedLocation.getBearing() : 0);

                // API call for directions
                if (NetworkUtils.isDeviceOnline(context)) {
                    // The returned row id is passed on so the directions result can attach its
                    // points to this row and later mark it complete; when the device is offline
                    // the row stays incomplete.
                    setDirectionTask(previous, current, displacementToCompare, ID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This method takes previous and current latlng and use the directions api to get
     * the estimated distance covered in between the two points.
     *
     * @param previous                LatLng of previous location point saved.
     * @param current                 LatLng of current location point saved
     * @param displacementToCompare   GPS displacement between the two points
     * @param currentPathLocationItem row id of the current path item in the local database
     */
    private void setDirectionTask(final LatLng previous, final LatLng current, final double displacementToCompare,
                                  final long currentPathLocationItem) {
        // Any zero coordinate skips the request, so the stored row stays incomplete.
        if (previous.latitude != 0 && previous.longitude != 0 && current.latitude != 0 && current.longitude != 0) {
            GAPIDirections.getInstance().getPathFromDirection(context, previous, current, new ApiCallBack<DirectionData.Path>() {
                @Override
                public void onDataObtained(DirectionData.Path data) {
                    // With no path or no points an upload is still triggered, leaving the
                    // incomplete row for the upload side.
                    if (data == null || !Utils.hasData(data.getPoints())) {
                        PathUploadReceiver.retrievePaths(context, false, null);
                    } else {
                        updateGAPIDistance(data, displacementToCompare, previous, current, currentPathLocationItem);
                    }
                }

                @Override
                public void onFailure(String error) {
                    AppManager.getInstance().logFirebaseEvent(context, "api_fail_junglemaps_directions");
                    PathUploadReceiver.retrievePaths(context, false, null);
                }
            });
        }
    }

    /**
     * Adds delta to the total only when it lies strictly between 0 and 20001 m, the segment is not
     * already in deltaLatLngPairs and the total is below 200001. On success it persists and
     * returns true; otherwise it returns false and changes nothing. The duplicate test uses
     * contains, so it depends on LatLngPair's equality.
     */
    private synchronized boolean updateTotalDistance(LatLng start, LatLng end, double delta) {
        if (delta > 0 && delta < 20001) {
            LatLngPair currentPair = new LatLngPair(start, end, delta);
            if(deltaLatLngPairs == null) {
                deltaLatLngPairs = new ArrayList<>();
            }
            if (!deltaLatLngPairs.contains(currentPair) && totalDistance < 200001) {
                totalDistance += delta;
                deltaLatLngPairs.add(currentPair);
                lastGoodLocationTime = System.currentTimeMillis();
                saveData(context, lastSavedLocation, lastGoodLocationTime);
                return true;
            }
        }
        return false;
    }

    /**
     * This method checks whether the received path distance is not more than 1.5 times the GPS distance between
     * start and end point, if so it is used for updating the total distance.
     * else we add the GPS distance as it is in updating the total distance and reject the directions calculated one.
     *
     * @param googlePath              directions API path with its calculated distance.
     * @param displacementToCompare   GPS displacement between current and previous point.
     * @param start                   LatLng of previous location point saved.
     * @param end                     LatLng of current location point saved.
     * @param currentPathLocationItem current valued index in the local database
     */
    private synchronized void updateGAPIDistance(DirectionData.Path googlePath, final double displacementToCompare, LatLng start, LatLng end,
                                                 long currentPathLocationItem) {
        try {
            double distanceOfPath;
            // A reported distance of 0 becomes Double.MAX_VALUE, so it always fails the comparison
            // and the GPS distance is used.
            if (googlePath.getDistance() == 0) {
                // disabling directions api distance if reported distance is 0
                distanceOfPath = Double.MAX_VALUE;
            } else {
                distanceOfPath = googlePath.getDistance();
            }
            com.obvalin.utility.Log.e(TAG, "distanceOfPath:" + distanceOfPath);
            com.obvalin.utility.Log.e(TAG, "displacementToCompare:" + displacementToCompare);
            com.obvalin.utility.Log.e(TAG, "comaprisoin:" + Utils.compareDouble(distanceOfPath, 1.5 * displacementToCompare));
            // The path is accepted up to 1.5 times the straight-line displacement. For a 300 m
            // displacement the limit is 450 m, so a 420 m path is used, while a 500 m path falls
            // back to 300 m.
            if (Utils.compareDouble(distanceOfPath, 1.5 * displacementToCompare) > 0) {
                // falls back to the GPS distance below
                throw new Exception();
            } else {
                // adding directions api calculated distance
                if (!updateTotalDistance(start, end, distanceOfPath)) {
                    // If the total refuses the path distance, the row stays incomplete and no
                    // points are stored.
                    return;
                }
                // storing every segment of the decoded path
                List<LatLng> points = MapUtils.decodeDirectionsPolyline(googlePath.getPoints());
                PolylineOptions options = new PolylineOptions();
                // Each consecutive pair of decoded points becomes a child row of the original row,
                // with fixed accuracy and altitude values and the bearing of the last saved fix; n
                // points give n minus 1 rows.
                for (int i = 0; i < points.size() - 1; i++) {
                    LatLng one = points.get(i);
                    LatLng two = points.get(i + 1);
                    options.add(new LatLng(one.latitude, one.longitude), new LatLng(two.latitude, two.longitude));
                    double segmentDistance = MapUtils.distanceInMeters(one, two);
                    DatabaseMM.getInstance(context).insertCurrentPathItem(currentPathLocationItem,
                            one.latitude, one.longitude, two.latitude, two.longitude,
                            segmentDistance, 0, 0, System.currentTimeMillis(), 0,
                            10d, LocationUtils.isGPSEnabled(context) ? 1 : 0, 14d, 10d, NetworkUtils.isDeviceOnline(context) ? 1 : 0,
                            Utils.getBatteryLevel(context), lastSavedLocation != null && lastSavedLocation.hasBearing() ?
                                    lastSavedLocation.getBearing() : 0);
                    logFilteredLatLng(one.latitude, one.longitude);
                }
                // The parent row is marked complete only after all points are stored; an exception
                // before this point ends in the catch below, which tries the GPS distance instead.
                DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncomplete(currentPathLocationItem, 0);
                PathUploadReceiver.retrievePaths(context, false, null);
                logLocationInsert();
            }
        } catch (Exception e) {
            // Reached both by the deliberate throw and by any other failure. The GPS displacement
            // is counted instead, and the row flags are cleared and an upload requested only when
            // that count succeeds.
            e.printStackTrace();
            // adding gps calculated distance
            if (updateTotalDistance(start, end, displacementToCompare)) {
                DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(currentPathLocationItem, 0, 0);
                PathUploadReceiver.retrievePaths(context, false, null);
            }
        }
    }

    /**
     * Does nothing for a null location. Otherwise it stores the point and time and reconciles the
     * total with storage by keeping the larger value: it adopts the stored value when memory is
     * behind and writes the memory value otherwise.
     */
    private void saveData(Context context, Location location, long currentTime) {
        if (location != null) {
            saveLatLngToSP(context, location.getLatitude(), location.getLongitude());
            double totalDistanceSP = getTotalDistanceFromSP(context);
            if(totalDistance < totalDistanceSP) {
                totalDistance = totalDistanceSP;
            } else {
                saveTotalDistanceToSP(context, totalDistance);
            }
            saveLastLocationTimeToSP(context, currentTime);
        }
    }


    /**
     * Maps a bearing from -180 to 180 degrees clockwise from north to 0 to 360 degrees
     * counterclockwise from east: 30 gives 60, 120 gives 330, and -30 gives 120.
     */
    private float convertTo360Form(float deg) {
        float converted = 0;
        // A bearing of exactly 0 returns 0 without going through the formula.
        if (deg == 0) {
            return converted;
        }
        if (deg > 0) {
            if (deg < 90) {
                converted = (90 - deg);
            } else {
                converted = (450 - deg);
            }
        } else {
            converted = 90 + (-1 * deg);
        }
        return converted;
    }


}
