/*
 * Switches metering on or off for a ride. Both start and stop clear the cache and the stored
 * current path and stop the GPS distance calculator. One branch of startMeteringService then
 * either marks the state "on" and launches MeteringService in the foreground, or marks it "off"
 * and stops that service. The state is kept in two places, DatabaseMM and the "meteringstate"
 * preference. The "meter_start" preference tells a delayed stop whether a start has happened since
 * it was scheduled.
 */
package com.obvalin.metering;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.metering.datastructure.GpsState;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

public class Meter {

    private static final String TAG = Meter.class.getSimpleName();
    /**
     * Held for the Meter's lifetime and used for every database, preference, toast and service
     * call.
     */
    private Context context;

    public Meter(Context context) {
        this.context = context;
    }

    public void start() {
        // The value 1 selects the start branch in startMeteringService; any other value takes the
        // stop branch.
        initializeStartRideVariables(1);
    }

    public void stop() {
        displayFinalTotalDistance();
    }

    /**
     * Runs for both start and stop, so each transition begins with an empty current path and a
     * stopped calculator. MeteringService.onStart starts the calculator again once the service
     * receives a start request.
     */
    private void initializeStartRideVariables(int meterAction) {

        Utils.deleteCache(context);
        DatabaseMM.getInstance(context).deleteAllCurrentPathItems();

        MeteringService.gpsInstance(context).stop();
        startMeteringService(meterAction);
    }

    private void startMeteringService(int meterAction) {
        Log.e(TAG, "startMeteringService: " + meterAction);
        if (meterAction == 1) {
            String metringState = DatabaseMM.getInstance(context).getMetringState();
            String meteringState_sp = Prefs.with(context).getString("meteringstate", "off");
            // The saved tracking value is reset to 0 only when both stored states are off, so a
            // start while either still reads "on" keeps the tracked total.
            if (!"on".equalsIgnoreCase(metringState) && !"on".equalsIgnoreCase(meteringState_sp)) {
                GpsDistanceCalculator.saveTrackingToSP(context, 0);
            }
            int updatedRows = DatabaseMM.getInstance(context).updateMetringState("on");
            Prefs.with(context).save("meteringstate", "on");

            // The preference was saved before this check, so it reads "on" even when the database
            // update changed no rows and only a toast is shown.
            if (updatedRows > 0) {
                Intent intent = new Intent(context, MeteringService.class);
                ContextCompat.startForegroundService(context, intent);
                // Setting "meter_start" to 1 makes any delayed stop still pending from an earlier
                // stop call skip stopService.
                Prefs.with(context).save("meter_start", 1);
            } else {
                Toast.makeText(context, Restring.getString(context, R.string.some_error_occurred), Toast.LENGTH_SHORT).show();
            }
        } else {
            int updatedRows = DatabaseMM.getInstance(context).updateMetringState("off");
            Prefs.with(context).save("meteringstate", "off");

            if (updatedRows > 0) {
                Prefs.with(context).save("meter_start", 0);
                // On Android O and later the stop waits 5000 ms and stops the service only if
                // "meter_start" is still 0, so a start within those five seconds keeps the service
                // running. The Handler is built without a Looper argument, so the calling thread
                // must have one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Log.e(TAG, "on stopService() called Handler Started");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int flagMeterStart = Prefs.with(context).getInt("meter_start", 0);
                                if (flagMeterStart == 0) {
                                    Log.e(TAG, "on stopService() handler called After 5 Seconds");
                                    context.stopService(new Intent(context, MeteringService.class));
                                }
                            }
                        }, 5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "on stopService() called");
                    context.stopService(new Intent(context, MeteringService.class));
                }
            } else {
                Toast.makeText(context, Restring.getString(context, R.string.some_error_occurred), Toast.LENGTH_SHORT).show();
            }
            // Resets "gps_state" to ZERO_TWO, the value MeteringAlarmReceiver writes when the last
            // good location is recent.
            Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.getOrdinal());
        }
    }

    private void displayFinalTotalDistance() {
        initializeStartRideVariables(0);
    }

}
