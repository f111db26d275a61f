/*
 * Shows a DatePickerDialog that starts on today's date unless the setters change it, with optional
 * minimum and maximum bounds. onCreateDialog reads the fields once, so the setters must be called
 * before the dialog is created. The fields are not stored in the fragment's arguments, so a
 * fragment recreated by the system falls back to today and a null listener.
 */
package com.obvalin.fragment.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    private int year;
    /**
     * Zero-based like Calendar.MONTH, e.g. 0 means January, which is the form DatePickerDialog
     * expects.
     */
    private int month;
    private int day;
    private long minDate;
    private long maxDate;
    private DatePickerDialog.OnDateSetListener listener;

    public DatePickerFragment() {
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
        DatePicker datePicker = dialog.getDatePicker();
        // Bounds are epoch milliseconds, and the default 0 (or any value not above 0) means no
        // bound is applied.
        if (minDate > 0) {
            datePicker.setMinDate(minDate);
        }
        if (maxDate > 0) {
            datePicker.setMaxDate(maxDate);
        }
        return dialog;
    }
}
