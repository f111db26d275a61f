/*
 * Builds one signup form row for a CustomField and keeps the field's stored value in step with the
 * row's text. The constructor inflates the row, and render configures it from the field's label,
 * mandatory flag, data type and read-only flag. Typed text reaches the CustomField through the
 * TextWatcher callbacks. Date types open a DatePickerFragment, and date-time types then open a
 * TimePickerFragment whose choice is checked against the current time before it is shown. Barcode
 * rows pass taps to the hosting VerificationActivity's scan popup, and scanned codes reach the
 * model through the same watcher.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.fragment.picker.TimePickerFragment;
import com.obvalin.model.CustomField;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.Calendar;
import java.util.Locale;

public class SignupTemplateTextView implements TextWatcher,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        View.OnClickListener, View.OnFocusChangeListener,
        CustomField.Listener {
    private final String TAG = getClass().getSimpleName();
    private VerificationActivity activity;
    private CustomField customField;
    private MaterialEditText etCustomFieldValue;
    private ImageView vCustomFieldIcon;
    private View view;
    /**
     * Text of the last accepted date-time. It stays null until onTimeSet accepts one, and
     * showTimePicker uses that null to decide whether to preset the clock.
     */
    private String currentDate;
    /**
     * Last picked date and time parts, where zero means nothing has been picked yet. month uses
     * DatePicker's zero-based months.
     */
    private int year = 0, month = 0, day = 0, hour = 0, minute = 0;
    private String dataType;
    private Locale mLocale;


    public SignupTemplateTextView(Activity activity) {
        // The cast requires the host to be a VerificationActivity, because the pickers and barcode
        // scanning both call methods on it.
        this.activity = (VerificationActivity) activity;
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.signup_template_text_item, null);
        etCustomFieldValue = (MaterialEditText) view.findViewById(R.id.etCustomFieldValue);
        vCustomFieldIcon = (ImageView) view.findViewById(R.id.vCustomFieldsIcon);
        mLocale = Dependencies.getLocale(activity);
    }

    @Override
    public View render(CustomField customField) {

        this.customField = customField;
        this.customField.setListener(this);
        // dataType selects the branch of the switch below. Any value not listed there falls to
        // default and keeps the layout's plain input.
        dataType = Utils.assign(this.customField.getData_type(), "", "text");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(customField.getLabelName(activity));
        if (this.customField.isMandatory()) {
            // Only the appended asterisk is coloured red, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text
            // added at either edge from taking the colour. The same builder is used for both the
            // hint and the floating label.
            int start = builder.length();
            builder.append("*");
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        etCustomFieldValue.setHint(builder);
        etCustomFieldValue.setFloatingLabelText(builder);
        Utils.adjustCursor(etCustomFieldValue);
        Utils.bindFocusChangeListener(etCustomFieldValue);

        // This setText runs before the watcher is added, so showing the stored value does not mark
        // the field as changed.
        etCustomFieldValue.setText(Utils.assign(Utils.assign(this.customField.getFleet_data(),
                this.customField.getData()),
                this.customField.getUpdatedValue()));


        switch (dataType) {

            case "Number":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_display_number);
                break;

            case "Email":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_email_icon);
                break;

            case "Telephone":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_PHONE);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_call_icon);
                break;

            case "URL":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_url_icon);
                break;
            // Date types block focus and typing, so a tap goes to the click listener that opens
            // the picker. The text is set only from the picker callbacks.
            case "Date":
            case "Date-Today":
            case "Date-Past":
            case "Date-Future":
            case "Date-Time":
            case "Datetime-Past":
            case "Datetime-Future":
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_date_time);
                etCustomFieldValue.setFocusable(false);
                etCustomFieldValue.setFocusableInTouchMode(false);
                etCustomFieldValue.setClickable(true);
                etCustomFieldValue.setOnClickListener(getListener());
                break;

            // Barcode rows turn off touch focus so a tap reaches onClick and opens the scanner.
            // addBarcodeManually turns typing back on, and onFocusChange turns it off again.
            case "Barcode":
                vCustomFieldIcon.setBackgroundResource(R.drawable.scanner);
                etCustomFieldValue.setFocusableInTouchMode(false);
                etCustomFieldValue.setOnFocusChangeListener(this);
                etCustomFieldValue.setOnClickListener(this);
                break;

            default:
                break;

        }

        etCustomFieldValue.addTextChangedListener(this);
        // Read-only rows drop the click listener set above and show a lock icon. They stay
        // untypable because onFocusChange keeps touch focus off.
        if (this.customField.isReadOnly()) {
            etCustomFieldValue.setFocusableInTouchMode(false);
            etCustomFieldValue.setOnFocusChangeListener(this);
            etCustomFieldValue.setOnClickListener(null);
            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_lock_field);

            // The watcher is detached around this setText, so showing the stored value again is
            // not written back as a user change.
            etCustomFieldValue.removeTextChangedListener(this);
            etCustomFieldValue.setText(Utils.assign(Utils.assign(this.customField.getFleet_data(),
                    this.customField.getData()),
                    this.customField.getUpdatedValue()));
            etCustomFieldValue.addTextChangedListener(this);

        }
        return view;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return null;
    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public View getItemView() {
        return view;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        // Text that is blank after trimming is stored as "", and any other text is stored
        // untrimmed. For example, "   " becomes "", while " ab " stays " ab ". Every change also
        // sets needsUpdate.
        String val = s.toString().trim();
        String value = val.equalsIgnoreCase("") ? "" : s.toString();
        customField.setNeedsUpdate(true);
        customField.setFleet_data(value);
        customField.setUpdatedValue(value);
        Log.e(TAG, "Custom Field: " + customField.getLabel() + ": " + value);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stamps the field with the time of its latest edit.
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    public void reflect(CustomField customField) {
        // Only swaps the model reference. The row's text and settings from render stay as they
        // were.
        this.customField = customField;
    }


    public void addBarcode(String code) {
        // Setting the text fires the watcher, so a scanned code is recorded on the CustomField
        // just like typed input.
        etCustomFieldValue.setText(code);
    }

    public void addBarcodeManually() {
        // Touch focus stays on until focus leaves the field, and then onFocusChange turns it off.
        etCustomFieldValue.setFocusableInTouchMode(true);
        etCustomFieldValue.requestFocus();
        etCustomFieldValue.setSelected(true);

    }

    private View.OnClickListener getListener() {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity, etCustomFieldValue);
                // The listener is removed for 1000 ms and then reinstalled from a fresh
                // getListener call, so taps within that second do not open a second picker.
                etCustomFieldValue.setOnClickListener(null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        etCustomFieldValue.setOnClickListener(getListener());
                    }
                }, 1000);
                DatePickerFragment date = new DatePickerFragment();
                date.setListener(SignupTemplateTextView.this);
                long current = System.currentTimeMillis();
                String data_type = SignupTemplateTextView.this.customField.getData_type();
                // Bounds are in epoch milliseconds. Past types allow up to one minute ahead (1000
                // * 60), and future types start at now. Date-Today pins both ends to now, and Date
                // and Date-Time get no bounds.
                switch (data_type) {
                    case "Date-Past":
                        date.setMaxDate(current + (1000 * 60));
                        break;
                    case "Date-Future":
                        date.setMinDate(current);
                        break;
                    case "Date-Today":
                        date.setMinDate(current);
                        date.setMaxDate(current);
                        break;
                    case "Datetime-Future":
                        date.setMinDate(System.currentTimeMillis());
                        break;
                    case "Datetime-Past":
                        date.setMaxDate(current + (1000 * 60));
                        break;
                }

                // These fields stay zero until onDateSet runs, so the picker reopens on the
                // previous choice only after one was made. The month test is >= 0 because months
                // are zero-based.
                if (year > 0 && month >= 0 && day > 0) {
                    date.setDay(day);
                    date.setMonth(month);
                    date.setYear(year);
                }

                date.show(activity.getSupportFragmentManager(), TAG);
            }
        };
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        Calendar calender = Calendar.getInstance();
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        etCustomFieldValue.setEnabled(true);

        String data_type = customField.getData_type();
        // Date-time types leave the text alone here and open the time picker. onTimeSet then
        // combines the stored year, month and day with the chosen time, but only while the picker
        // view is still shown.
        if (data_type.equals("Date-Time") || data_type.equals("Datetime-Past")
                || data_type.equals("Datetime-Future")) {
            if (view.isShown()) {
                showTimePicker();
            }
        } else {
            // Calendar.set takes the zero-based month as given, so a monthOfYear of 0 is January.
            calender.set(year, this.month, this.day);
            etCustomFieldValue.setText(DateUtils.getInstance().getFormattedDate(calender.getTime(),
                    "yyyy/MM/dd", mLocale));

        }

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;

        Log.i("Hour", "==" + hourOfDay);
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        Log.i("Data type", "==" + customField.getData_type());

        boolean isInvalid = false;
        switch (customField.getData_type()) {

            case "Datetime-Future":
                // First, the choice is marked invalid when its year, month, day and hour are each
                // at or below now. If the hour equals the current hour, the minute settles it. Say
                // now is minute 30 and every other part equals now: minute 45 passes, while minute
                // 10 stays invalid.
                if (year <= Calendar.getInstance().get(Calendar.YEAR) && month <= Calendar.getInstance().get(Calendar.MONTH)
                        && day <= Calendar.getInstance().get(Calendar.DATE) && this.hour <= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    isInvalid = true;
                } else
                    isInvalid = false;

                if (this.hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    if (!isInvalid || minute >= Calendar.getInstance().get(Calendar.MINUTE)) {
                        isInvalid = false;
                    } else
                        isInvalid = true;
                }

                // A rejected choice restores the last accepted text, shows a message and returns
                // before currentDate is replaced.
                if (isInvalid) {
                    etCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_future_date_time), etCustomFieldValue, 0);
                    return;
                }
                break;

            case "Datetime-Past":
                // This mirrors the check above with the comparisons reversed. Parts at or above
                // now mark the choice invalid, and at the current hour a minute at or below the
                // current minute clears it.
                if (year >= Calendar.getInstance().get(Calendar.YEAR) && month >= Calendar.getInstance().get(Calendar.MONTH)
                        && day >= Calendar.getInstance().get(Calendar.DATE) && this.hour >= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    isInvalid = true;
                } else
                    isInvalid = false;

                if (this.hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    if (!isInvalid || minute <= Calendar.getInstance().get(Calendar.MINUTE)) {
                        isInvalid = false;
                    } else
                        isInvalid = true;
                }

                if (isInvalid) {
                    etCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_past_date_time), etCustomFieldValue, 0);
                    return;
                }
                break;
        }


        Calendar calender = Calendar.getInstance();
        calender.set(year, month, day, hourOfDay, minute);
        // The pattern hh:mm aa gives a 12-hour clock with an AM/PM marker in mLocale. This text
        // becomes both currentDate and the field value.
        currentDate = DateUtils.getInstance().getFormattedDate(calender.getTime(), "yyyy/MM/dd hh:mm aa", mLocale);
        String displayDate = DateUtils.getInstance().getFormattedDate(calender.getTime(), "yyyy/MM/dd");
        etCustomFieldValue.setText(currentDate);

    }

    private void showTimePicker() {
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.setIs24Format(Dependencies.is24HourFormat(activity));
        newFragment.setListener(this);
        // Hour and minute are preset only after a previous time was accepted, since currentDate is
        // null until then.
        if (currentDate != null) {
            newFragment.setHour(hour);
            newFragment.setMinute(minute);
        }
        newFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.etCustomFieldValue:
                // The request code and this field are handed to the activity before the scan popup
                // opens.
                activity.setBarcodeRequestCode(525);
                activity.setCustomFieldPosition(customField);
                activity.scanBarcodePopup(Restring.getString(activity, R.string.add_barcode));
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean isFocus) {
        // Losing focus turns touch focus off again, so the next tap on a barcode or read-only row
        // goes to the click listener instead of the keyboard.
        if (!isFocus)
            etCustomFieldValue.setFocusableInTouchMode(false);
    }
}
