/*
 * Shows a time-picker dialog whose starting time, 12/24-hour display and result callback are set
 * on the fragment before it is shown. The stored values are read only when the dialog is built.
 */
package com.obvalin.fragment.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    private int hour;
    private int minute;
    private boolean is24Format;

    /**
     * Defaults the starting time to the device's current hour of day (0 to 23) and minute, so a
     * caller that never calls setHour or setMinute opens at "now".
     */
    public TimePickerFragment() {
        final Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    private TimePickerDialog.OnTimeSetListener listener;

    public void setIs24Format(boolean is24Format) {
        this.is24Format = is24Format;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the fields once, at creation time, so setters called after the dialog is built do
        // not change it; hour is in 24-hour form even when is24Format is false.
        return new TimePickerDialog(getActivity(), listener, hour, minute, is24Format);
    }
}
