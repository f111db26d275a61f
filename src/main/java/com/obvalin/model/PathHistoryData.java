/*
 * Gson maps the path history response into these fields, and the getters turn raw seconds and
 * metres into hours and kilometres or miles. The unit string drives both getDistance's factor and
 * getDistanceUnit's label, keeping number and label consistent.
 */
package com.obvalin.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.R;
import com.obvalin.appdata.Restring;

import java.util.ArrayList;
import java.util.List;

/**
 * This model class holds path history with completed tasks, distance and time.
 */

public class PathHistoryData {
    /**
     * Starts as an empty list, so getPathHistory returns a list when the key is absent.
     */
    @SerializedName("path_history")
    @Expose
    private List<PathHistory> pathHistory = new ArrayList<>();
    @SerializedName("completed_tasks")
    @Expose
    private Integer completedTasks;
    @SerializedName("distance_in_metres")
    @Expose
    private String distanceInMetres;
    @SerializedName("time_in_sec")
    @Expose
    private Integer timeInSec;

    @SerializedName("distance_in")
    @Expose
    private String distanceUnit;

    public float getTimeInHour() {
        // 0.000277778 approximates 1/3600, so 7200 seconds gives about 2.0 hours; a missing value
        // gives 0.
        return timeInSec == null ? 0f : timeInSec * 0.000277778f;
    }

    public float getDistance() {
        // Any unit other than KM (ignoring case) converts to miles, and a null unit keeps
        // kilometres; 5000 metres gives 5.0 km or about 3.107 miles.
        double multiplier = 0.001;
        if (distanceUnit != null && !distanceUnit.equalsIgnoreCase("KM")) {
            multiplier = 0.000621371;
        }
        double value = 0.0;
        // An unparsable or null distance leaves value at 0.
        try {
            value = Double.parseDouble(distanceInMetres);
        } catch (Exception e) {

        }
        return Float.parseFloat(String.valueOf(value * multiplier));
    }

    public Integer getCompletedTasks() {
        return completedTasks == null ? 0 : completedTasks;
    }

    public List<PathHistory> getPathHistory() {
        return pathHistory;
    }

    public String getDistanceUnit(Context context) {
        if (distanceUnit != null && !distanceUnit.equalsIgnoreCase("KM")) {
            return Restring.getString(context, R.string.miles_covered_text);
        } else {
            return Restring.getString(context, R.string.km_covered_text);
        }
    }
}
