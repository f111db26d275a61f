/*
 * Handles a task details screen: moving a task to the started status, drawing a route on the map,
 * tracking field uploads still in flight, and saving a location fix. changeTaskStatus either
 * queues the change locally as a pending action or sends it to the server. Every path except a
 * non-cached server failure goes through afterTaskStatusChanged, which sets the new status, stores
 * the task, replaces it in parentTasksList by job id and then calls checkNextOption.
 * increaseHitCount and decreaseHitCount keep two maps of running uploads, which
 * showHitsProgressError reads to block a status change and list the pending fields.
 */
package com.obvalin.activities;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import androidx.appcompat.widget.PopupMenu;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;
import com.obvalin.utility.apis.ApiCallBack;
import com.obvalin.utility.apis.GAPIDirections;
import java.util.ArrayList;
import java.util.HashMap;

public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
        LocationFetcher.OnLocationChangedListener {

    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    private GoogleMap googleMap;

    /**
     * afterTaskStatusChanged replaces the entry with a matching job id, so this list must be
     * non-null and its entries must have non-null job ids.
     */
    private ArrayList<Task> parentTasksList;
    /**
     * These three positions are only written together, by setConditionalItemPosition.
     */
    private int parentItemPosition;
    private int childItemPosition;
    private int customFieldImageViewPosition;
    Snackbar disableSnackbar;

    /**
     * showHitsProgressError sets this back to false when running uploads block a status change.
     */
    private boolean isStatusChangeInProgress;

    /**
     * Keyed by field unique id with the hit name as value, so reporting the same field twice
     * leaves one entry, not a count of two; both maps must exist before the first hit is recorded.
     */
    private HashMap<String, String> apiHitAppOptionalField;
    private HashMap<String, String> apiHitCustomField;

    private LocationFetcher locationFetcher;

    private void changeTaskStatus(final Task mNextTask) {

        // The target status is always STARTED, whatever status the task has now.
        final int jobStatus = Constants.TaskStatus.STARTED.value;

        // When caching applies, no request is sent; the task is saved, a pending action is queued,
        // and the screen moves on as if the server had accepted the change.
        if (isTaskCachingRequired(jobStatus, mNextTask)) {
            Log.e(TAG, "Cache Required:: true");
            afterTaskStatusChanged(jobStatus, mNextTask);
            return;
        }

        // reason and custom_fields go out empty; lat and lng come from the location LocationUtils
        // last saved.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", jobStatus)
                .add("job_id", mNextTask.getJob_id())
                .add("reason", "")
                .add("custom_fields", "")
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true) {
            @Override
            public void success(CommonResponse executeTaskResponse) {
                afterTaskStatusChanged(jobStatus, mNextTask);
            }

            @Override
            public void failure(APIError error) {
                // The caching check runs again here. If it now returns true, the change is queued
                // and applied locally. Otherwise the task is saved with its old status and
                // checkNextOption runs against that old status.
                if (isTaskCachingRequired(jobStatus, mNextTask)) {
                    afterTaskStatusChanged(jobStatus, mNextTask);
                } else {
                    RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, mNextTask);
                    checkNextOption(mNextTask);
                }
            }
        });
    }

    private void afterTaskStatusChanged(int jobStatus, Task mNextTask) {
        // Status is stored as a string, for example 2 becomes "2" if STARTED has that value.
        mNextTask.setJob_status(String.valueOf(jobStatus));
        RealmOperations.updateTaskIfExist(this, mNextTask);
        // A linear scan that replaces only the first match; if no job id matches, the list is
        // unchanged but the task is still saved and checkNextOption still runs.
        for (int i = 0; i < parentTasksList.size(); i++) {
            if (parentTasksList.get(i).getJob_id().equals(mNextTask.getJob_id())) {
                parentTasksList.set(i, mNextTask);
                break;
            }
        }
        Log.e(TAG, "Task Status :: " + mNextTask.getTaskStatus());
        checkNextOption(mNextTask);
    }

    /**
     * This is not a pure check: returning true has already written the task and inserted a pending
     * action. In changeTaskStatus a true result can come from only one of its two calls, so one
     * action is queued per status change.
     */
    private boolean isTaskCachingRequired(final int jobStatus, final Task mNextTask) {

        if (getAppManager().isCachingRequiredForTask(this)) {
            RealmOperations.updateRealmDatabase(this, mNextTask);
            RealmOperations.insertPendingAction(this, mNextTask.getJob_id(), jobStatus, "");
            return true;
        }

        return false;
    }

    private void showDisableSnackbar() {
        // The Handler is bound to the calling thread's looper; the snackbar is shown 100 ms later
        // on the UI thread, and nothing happens if it is null.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            runOnUiThread(() -> {
                if (disableSnackbar != null) {
                    disableSnackbar.show();
                }
            });
        }, 100L);
    }

    private void dismissSnackbar() {
        if (disableSnackbar != null) {
            disableSnackbar.dismiss();
        }
    }

    private void setRouteTask(LatLng source, LatLng destination) {
        // On success the polyline is drawn and the camera moved. On failure, an online device only
        // logs an analytics event, while an offline device shows the message to the user.
        GAPIDirections.getInstance().getPolyLineOptionsFromDirection(TaskDetailsActivity.this, source, destination, new ApiCallBack<PolylineOptions>() {
            @Override
            public void onDataObtained(PolylineOptions polylineOptions) {
                googleMap.addPolyline(polylineOptions);
                moveMapCameraPosition(true);
            }

            @Override
            public void onFailure(String message) {
                if (NetworkUtils.isDeviceOnline(TaskDetailsActivity.this)) {
                    AppManager.getInstance().logFirebaseEvent(TaskDetailsActivity.this, "api_fail_junglemaps_directions");
                } else {
                    Utils.snackBar(TaskDetailsActivity.this, message);
                }
            }
        });
    }

    /**
     * Fetches the JSON at url off the main thread. A non-null response is passed to
     * handleDirectionsResponse, and the camera is moved whether or not a response came back.
     */
    private class GetRouteTask extends AsyncTask<Void, Void, String> {

        LatLng source;
        LatLng destination;
        String url;

        GetRouteTask(LatLng source, LatLng destination) {
            this.source = source;
            this.destination = destination;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... v) {
            HttpRequester mapAPI = new HttpRequester();
            return mapAPI.getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                Log.e(TAG, "Directions url:" + url);
                // Handle directions response
                Log.e(TAG, "Directions url:" + url);
                handleDirectionsResponse(s);
            }
            moveMapCameraPosition(true);
        }
    }

    @Override
    public void setConditionalItemPosition(int parentItemPosition, int childItemPosition, int customFieldImageViewPosition) {
        this.parentItemPosition = parentItemPosition;
        this.childItemPosition = childItemPosition;
        this.customFieldImageViewPosition = customFieldImageViewPosition;
    }

    @Override
    public void onSigned() {

    }

    @Override
    public void onClear() {

    }

    /**
     * Returns true as soon as one custom field is flagged before-start; a task with no custom
     * fields gives false.
     */
    private boolean isBeforeStartEnable(Task currentTask) {
        boolean isBeforeStartEnable = false;
        if (currentTask.hasCustomFields()) {
            for (int i = 0; i < currentTask.getFields().getCustom_field().size(); i++) {
                if (currentTask.getFields().getCustom_field().get(i).isBeforeStart()) {
                    isBeforeStartEnable = true;
                    break;
                }
            }
        }
        return isBeforeStartEnable;
    }

    private void openObvalinTok(boolean forPreTask) {
    }

    @Override
    public void increaseHitCount(String hitName, String fieldUniqueId, int fieldType) {
        // field type 1 is an app optional field, anything else a custom field
        if (fieldType == 1) {
            apiHitAppOptionalField.put(fieldUniqueId, hitName);
        } else {
            apiHitCustomField.put(fieldUniqueId, hitName);
        }
        Log.e(TAG, "Optional Field Hit Start " + apiHitAppOptionalField.size());
        Log.e(TAG, "Custom Filed Hit Start " + apiHitCustomField.size());
    }

    @Override
    public void decreaseHitCount(String fieldUniqueId) {
        // Only the id is given, so it is removed from both maps; an unknown id changes nothing.
        apiHitAppOptionalField.remove(fieldUniqueId);
        apiHitCustomField.remove(fieldUniqueId);
        Log.e(TAG, "Hit End");
    }

    private boolean isHitsAreInProgress() {

        Log.e(TAG, "Total Hits in Progress " + (apiHitAppOptionalField.size() + apiHitCustomField.size()));
        // For example, one optional field and two custom fields uploading gives a logged total of
        // 3 and a result of true.
        if (apiHitAppOptionalField.isEmpty() && apiHitCustomField.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true at once, while the dialog is built later on the UI thread, so callers must stop
     * the status change on true. The dialog hides loading, resets the sliders and lists the hit
     * names in one group for each non-empty map.
     */
    private boolean showHitsProgressError() {
        Log.e(TAG, "Is hit in progress : " + isHitsAreInProgress());
        if (isHitsAreInProgress()) {
            runOnUiThread(() -> {
                showLoading(false);
                resetSliders();
                isStatusChangeInProgress = false;
                TaskMandatoryFieldsDialog.Builder builderInit = new TaskMandatoryFieldsDialog.Builder(this);

                builderInit.message(Restring.getString(this, R.string.fields_uploading_text));

                if (!apiHitAppOptionalField.isEmpty()) {
                    builderInit.add(Restring.getString(this, R.string.app_optional_fields),
                            apiHitAppOptionalField.values().toArray(new String[0]));
                }

                if (!apiHitCustomField.isEmpty()) {
                    builderInit.add(Restring.getString(this, R.string.custom_field_text),
                            apiHitCustomField.values().toArray(new String[0]));
                }

                builderInit.itemBullet('*').subItemBullet('-').build().show();
                Log.e(TAG, "Show Hit Progress Error");
            });
            return true;
        }

        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onLocationChanged(Location location, int locationServiceId) {
        Log.e(TAG, "onLocationChanged" + LocationUtils.isMockLocation(this, location));
        // Rejects null and only the exact point (0,0); a fix with latitude 0 and a non-zero
        // longitude is still saved.
        if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
            LocationUtils.saveLocation(this, location);

            // The fetcher is destroyed after the first accepted fix.
            if (locationFetcher != null) {
                locationFetcher.destroy();
            }

        }
    }

}
