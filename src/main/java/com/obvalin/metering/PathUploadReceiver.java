/*
 * Uploads stored path points to the fleet location endpoint. MeteringService's upload alarm
 * reaches onReceive, which calls retrievePaths; screens may also call retrievePaths directly with
 * a retry flag and an eta. On a new thread it reads the items waiting for upload from DatabaseMM
 * and turns each non-Google item into a JSON location object. It posts them with Retrofit and,
 * when the response status is 200, marks every item it read as acknowledged. The "hit_in_progress"
 * preference stops a new upload from starting while one is marked in progress. changeTaskStatus
 * reports the outcome to TaskDetailsActivity or TaxiActivity when the context is one of them.
 */
package com.obvalin.metering;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.metering.datastructure.CurrentPathItem;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PathUploadReceiver extends BroadcastReceiver {

    private static final String TAG = PathUploadReceiver.class.getSimpleName();

    /**
     * isRetryCall and eta are not used for the upload; they only pass through to changeTaskStatus.
     */
    public static void retrievePaths(final Context context, final boolean isRetryCall, final String eta) {
        try {
            // With caching enabled and no network, nothing is sent and the caller is told the call
            // did not fail; the items stay in the database for a later upload.
            if (AppManager.getInstance().isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context)) {
                changeTaskStatus(context, isRetryCall, eta, false);
                return;
            }

            // When the flag is set and the last upload stamp is more than 80 s old, the flag is
            // cleared, but this call still returns without uploading. For example, with the stamp
            // at t, a call at t+90 s clears the flag and the next call uploads.
            if (Prefs.with(context).getBoolean("hit_in_progress", false)) {
                final long lastUpdatedLocationTimestamp = getLastLocationUpdated(context);
                final long currentTimeStamp = System.currentTimeMillis();
                if (currentTimeStamp - lastUpdatedLocationTimestamp > 80 * 1000) {
                    Prefs.with(context).save("hit_in_progress", false);
                }
                return;
            }
            new Thread(() -> {
                try {
                    // The flag is set on the worker thread, and each exit below (response,
                    // failure, empty list, exception) clears it again.
                    Prefs.with(context).save("hit_in_progress", true);
                    final ArrayList<CurrentPathItem> currentPathItems = new ArrayList<>();
                    // A separate list of exactly the items read now, so the callback acknowledges
                    // those ids even if more items are stored meanwhile.
                    currentPathItems.addAll(DatabaseMM.getInstance(context).getCurrentPathItemsToUpload());

                    final JSONArray jsonArray = new JSONArray();
                    Log.e(TAG, "Locations" + currentPathItems.size());
                    // When there are no items, or isAccessTokenEnabled returns true, no request is
                    // made and the else branch reports no failure.
                    if (currentPathItems.size() > 0 && !Dependencies.isAccessTokenEnabled(context)) {
                        LatLng previousLatLng = null;
                        for (int i = 0; i < currentPathItems.size(); i++) {
                            final CurrentPathItem currentPathItem = currentPathItems.get(i);

                            // Items that came from a Google path are not uploaded
                            if (1 != currentPathItem.googlePath) {
                                try {
                                    LatLng currentLatLng = null;
                                    // previousLatLng is null only before the first item is
                                    // processed. That item seeds it with its own start, and only
                                    // then is currentLatLng non-null.
                                    if (previousLatLng == null) {
                                        previousLatLng = currentPathItem.sLatLng;
                                        currentLatLng = currentPathItem.sLatLng;
                                    }

                                    // nextLatLng becomes previousLatLng for the next item; it
                                    // never changes the point this item sends, which is always
                                    // sLatLng. For example, take a first item from A to B whose
                                    // end lies within 2 m of the next start, with B 30 m from A:
                                    // nextLatLng is currentLatLng (A), so the reference point
                                    // stays at A.
                                    LatLng nextLatLng;
                                    if (i < currentPathItems.size() - 1) {
                                        if (MapUtils.distanceInMeters(currentPathItem.dLatLng, currentPathItems.get(i + 1).sLatLng) < 2.0) {
                                            if (MapUtils.distanceInMeters(previousLatLng, currentPathItem.dLatLng) < 50.0) {
                                                nextLatLng = currentLatLng;
                                            } else {
                                                nextLatLng = currentPathItem.dLatLng;
                                            }
                                        } else {
                                            // The path breaks by 2 m or more between this item's
                                            // end and the next item's start, so the next start
                                            // becomes the reference point.
                                            nextLatLng = currentPathItems.get(i + 1).sLatLng;
                                        }
                                    } else {
                                        // The last item has no successor, so its own end is used.
                                        nextLatLng = currentPathItem.dLatLng;
                                    }

                                    final JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("lat", currentPathItem.sLatLng.latitude);
                                    jsonObject.put("lng", currentPathItem.sLatLng.longitude);
                                    jsonObject.put("tm_stmp", currentPathItem.colTimestamp);
                                    jsonObject.put("acc", currentPathItem.colAccuracy);
                                    jsonObject.put("alt", currentPathItem.colAltitude);
                                    jsonObject.put("spd", currentPathItem.colSpeed);
                                    jsonObject.put("mock", currentPathItem.colIsMock);
                                    jsonObject.put("gps", currentPathItem.colIsHighAccuracy);
                                    jsonObject.put("net", currentPathItem.colInternetAvailable);
                                    jsonObject.put("bat_lvl", currentPathItem.colBatteryLevels);
                                    // d_acc is the constant 1 for every point.
                                    jsonObject.put("d_acc", 1);
                                    jsonObject.put("bearing", currentPathItem.colBearings);
                                    jsonArray.put(jsonObject);
                                    // Reached only if every put succeeded. An item that throws is
                                    // left out of the array, and previousLatLng stays unchanged
                                    // for the next one.
                                    previousLatLng = nextLatLng;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Log.e(TAG, "Locations" + jsonArray);
                        // Stamped before the request is sent; this is the time the 80 s stale
                        // check in retrievePaths compares against.
                        setLastLocationUpdated(context, System.currentTimeMillis());
                        final CommonParams commonParams = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("location", jsonArray)
                                .add("fleet_id", Dependencies.getFleetId(context))
                                .build();
                        // enqueue returns at once, and "hit_in_progress" stays true until one of
                        // the callbacks clears it.
                        RestClient.getApiInterfaceForLocationUpdate(context).updateFleetLocation(commonParams.getMap())
                                .enqueue(new Callback<CommonResponse>() {
                                    @Override
                                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                                        try {
                                            // The status comes from the response body, not the
                                            // HTTP code. A null body throws into the catch below,
                                            // which reports no failure and clears the flag.
                                            int flag = response.body().getStatus();
                                            if (flag == HttpURLConnection.HTTP_OK) {
                                                ArrayList<Long> idsList = new ArrayList<>();
                                                // Every item read is acknowledged with value 1,
                                                // including Google-path items that were left out of
                                                // the JSON array.
                                                for (CurrentPathItem item : currentPathItems) {
                                                    idsList.add(item.id);
                                                }
                                                DatabaseMM.getInstance(context).updateCurrentPathItemAcknowledgedForArray(idsList, 1);
                                                changeTaskStatus(context, isRetryCall, eta, false);
                                            } else if (flag == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {
                                                final AppManager appManager = AppManager.getInstance();
                                                if (appManager != null) {
                                                    final Activity activity = appManager.getActivity();
                                                    if (activity != null)
                                                        appManager.invalidateSession(activity, true);
                                                }
                                            } else {
                                                // Any other status is only passed to
                                                // logLocationAPIFail; the items stay unacknowledged
                                                // and are read again on the next upload.
                                                logLocationAPIFail("status:" + flag);
                                            }
                                            Prefs.with(context).save("hit_in_progress", false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            logLocationAPIFail("status:" + e.getMessage());
                                            changeTaskStatus(context, isRetryCall, eta, false);
                                            Prefs.with(context).save("hit_in_progress", false);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                                        // Only a transport failure, or an exception on the worker
                                        // thread, reports isFailed as true.
                                        changeTaskStatus(context, isRetryCall, eta, true);
                                        logLocationAPIFail(t.toString());
                                        Prefs.with(context).save("hit_in_progress", false);
                                    }
                                });
                        // Runs right after enqueue, before any response arrives.
                        logLocationSend(jsonArray);
                    } else {
                        changeTaskStatus(context, isRetryCall, eta, false);
                        Prefs.with(context).save("hit_in_progress", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    changeTaskStatus(context, isRetryCall, eta, true);
                    Prefs.with(context).save("hit_in_progress", false);
                }

            }).start();

        } catch (Exception e) {
            Prefs.with(context).save("hit_in_progress", false);
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Prefs.with(context).save("hit_in_progress", false);
            e.fillInStackTrace();
        }
    }

    private static void logLocationSend(JSONArray jsonArray) {
    }

    private static void logLocationAPIFail(String failureError) {
    }

    /**
     * Only the two activity types get a result, posted to their UI thread because callers may be
     * on the worker thread. With any other context, such as a receiver's, nothing happens.
     */
    private static void changeTaskStatus(final Context context, final boolean isRetryCall, final String eta, final boolean isFailed) {
        if (context instanceof TaskDetailsActivity) {
            final TaskDetailsActivity taskDetailsActivity = (TaskDetailsActivity) context;
            taskDetailsActivity.runOnUiThread(() -> taskDetailsActivity.performChangeTaskStatus(isRetryCall, eta, isFailed));
        } else if (context instanceof TaxiActivity) {
            final TaxiActivity taxiActivity = (TaxiActivity) context;
            taxiActivity.runOnUiThread(() -> taxiActivity.performChangeTaskStatus(isRetryCall, eta, isFailed));
        }

    }

    private static void setLastLocationUpdated(Context context, long lastLocationUpdated) {
        Prefs.with(context).save("last_location_update_timestamp", lastLocationUpdated);
    }

    /**
     * Returns 0 when no upload has been stamped, so the first stale check sees a huge gap and
     * clears the flag.
     */
    public static long getLastLocationUpdated(Context context) {
        return Prefs.with(context).getLong("last_location_update_timestamp", 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // logBattery runs for every broadcast, before the action filter.
        logBattery(context);
        if (!MeteringService.UPLOAD_PATH.equals(intent.getAction())) {
            return;
        }

        // Alarm-driven uploads are never retries and carry no eta. The receiver's context is not
        // one of the two activities, so changeTaskStatus does nothing here.
        retrievePaths(context, false, null);
    }

    private void logBattery(Context context) {
    }
}
