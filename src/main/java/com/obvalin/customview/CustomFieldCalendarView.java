/*
 * Shows one date or date-time custom field of a task as a tappable row and saves the value the
 * user picks. render parses the stored value into the year, month, day, hour and minute fields and
 * shows it in the user's format. A tap opens a date picker bounded by the field's data type;
 * onDateSet either saves a plain date or chains to a time picker, whose onTimeSet checks past or
 * future limits before saving. performSaveAction writes the value into the field, the local
 * database or the server, and records the outcome in event for getStatus.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.fragment.picker.TimePickerFragment;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the field's renderer and as the listener for both picker dialogs, so picker results come
 * back to the same instance that holds the parsed date state.
 */
public class CustomFieldCalendarView implements CustomField.Listener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Also used as the fragment tag for both the date and the time picker.
     */
    private final String TAG = CustomFieldCalendarView.class.getSimpleName();
    private Activity activity;
    private View view;
    private TextView tvCustomFieldLabel, tvCustomFieldValue, tvRequired;
    private ProgressBar vProgress;
    /**
     * Stays null until a save starts; set to UPDATING, SUCCESSFUL or FAILED by the save paths.
     */
    private Constants.ActionEvent event;
    private TaskDetailsActivity taskDetailsActivity;
    private EditTaskActivity editTaskActivity;
    private CustomField customField;
    /**
     * Text currently shown for the field, in the user's locale format. New picks are compared
     * against it to skip unchanged saves, and it is put back on screen when a save or a bounds
     * check fails.
     */
    private String currentDate = "";
    private RelativeLayout rootCustomFieldCalendar;
    private ImageView imgLock;
    private CustomViewListener customViewListener;
    /**
     * Picker state shared by render, the pickers and the save code; month is zero-based as in
     * Calendar, and year 0 means no value was parsed.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int minute = 0;
    private boolean isEditTask = false;
    private Task task;
    private Locale mLocale;

    /**
     * The listener must itself be an Activity, because it is cast directly; a null listener
     * returns early and leaves view and every widget field null.
     */
    public CustomFieldCalendarView(CustomViewListener customViewListener) {
        this.activity = (Activity) customViewListener;
        if (this.activity == null) {
            return;
        }
        if (customViewListener instanceof TaskDetailsActivity) {
            this.taskDetailsActivity = (TaskDetailsActivity) customViewListener;
        }
        if (customViewListener instanceof EditTaskActivity) {
            this.editTaskActivity = (EditTaskActivity) customViewListener;
        }
        this.customViewListener = customViewListener;
        // isEditTask is true only on the edit screen, which decides both the save path and the
        // required-marker rules.
        if (customViewListener instanceof EditTaskActivity) {
            isEditTask = true;
        }
        this.task = customViewListener.getCurrentTask();
        // Inflated without a parent; the host attaches it through getItemView or render.
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_custom_field_calendar, null);
        imgLock = view.findViewById(R.id.imgLock);
        vProgress = view.findViewById(R.id.vProgress);
        rootCustomFieldCalendar = view.findViewById(R.id.rootCustomFieldCalendar);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvCustomFieldValue = view.findViewById(R.id.tvCustomFieldValue);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
        tvCustomFieldValue.setHint(Restring.getString(activity, R.string.tap_to_insert_date_text));
        this.mLocale = Dependencies.getLocale(activity);
    }

    @Override
    public View getItemView() {
        return view;
    }

    /**
     * Builds a new click listener on each call; it is reinstalled after each debounce and after
     * each save finishes.
     */
    private View.OnClickListener getListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                // Removes the listener for one second so a double tap cannot open two pickers,
                // then the posted runnable puts a fresh one back.
                rootCustomFieldCalendar.setOnClickListener(null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootCustomFieldCalendar.setOnClickListener(getListener());
                    }
                }, 1000);
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setListener(CustomFieldCalendarView.this);
                // The task's date is the reference point for the date-only bounds below.
                Date date = customViewListener.getCurrentTask().getOnlyDateOfTask(activity);
                long minDate = date.getTime();
                //Date-Past,Date-Today,Date-Future,Datetime-Past,Datetime-Future
                switch (customField.getData_type()) {
                    case "Date-Past":
                        // Max is the task date plus 86,340,000 ms (24 hours minus one minute), so
                        // a task date at midnight allows any day up to that same day.
                        datePickerFragment.setMaxDate(minDate + 24 * 3600 * 1000 - 60 * 1000);
                        break;

                    case "Date-Today":
                        datePickerFragment.setMinDate(minDate);
                        datePickerFragment.setMaxDate(minDate);
                        break;

                    case "Date-Future":
                        datePickerFragment.setMinDate(minDate);
                        break;

                    case "Datetime-Future":
                        datePickerFragment.setMinDate(System.currentTimeMillis());
                        break;

                    case "Datetime-Past":
                        // One minute of slack past now keeps the current day selectable.
                        datePickerFragment.setMaxDate(System.currentTimeMillis() + 60 * 1000);
                        break;

                    default:
                        break;
                }

                // Prefills the picker only after a value was parsed; month is checked with >= 0
                // because January is 0.
                if (year > 0 && month >= 0 && day > 0) {
                    datePickerFragment.setDay(day);
                    datePickerFragment.setMonth(month);
                    datePickerFragment.setYear(year);
                }
                // The picker is shown through whichever host activity owns this view.
                if (customViewListener instanceof TaskDetailsActivity) {
                    datePickerFragment.show(taskDetailsActivity.getSupportFragmentManager(), TAG);
                }
                if (isEditTask) {
                    datePickerFragment.show(editTaskActivity.getSupportFragmentManager(), TAG);
                }
            }
        };
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        Calendar currentTime = Calendar.getInstance();
        // Only these three types carry a time part; every other type is parsed as a date alone.
        boolean isDateTime = this.customField.getData_type().equals("Date-Time")
                || this.customField.getData_type().equals("Datetime-Future")
                || this.customField.getData_type().equals("Datetime-Past");

        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        String data = this.customField.getData();
        String fleetData = Utils.assign(this.customField.getFleet_data(), data);

        tvRequired.setVisibility(task.isShowRequired(this.customField, isEditTask) ? View.VISIBLE : View.GONE);

        // A null, empty or "Invalid date" value is shown as empty.
        if (fleetData == null || fleetData.isEmpty() || fleetData.equalsIgnoreCase("Invalid date")) {
            currentDate = "";
        } else {
            currentDate = fleetData;
        }

        if (!currentDate.isEmpty()) {
            // Any parse failure, such as too few parts or a failed 24-hour conversion, lands in
            // the catch and clears the text and every date field.
            try {
                String dataParts[];
                String dateSeparator = "-";
                if (isDateTime) {
                    if (currentDate.contains("/")) {
                        dateSeparator = "/";
                    }
                    dataParts = currentDate.split(" ");
                    String time[] = dataParts[1].split(":");
                    // The minute is taken from the raw 12-hour text, while the hour comes from the
                    // 24-hour conversion, so the hour reflects AM/PM.
                    String twentyFourHourFormat = DateUtils.getInstance().parseDateAs(dataParts[1] + " " + dataParts[2], "hh:mm aa", "HH:mm");
                    String pickerTime[] = twentyFourHourFormat.split(":");

                    String date[] = dataParts[0].split(dateSeparator);
                    year = Utils.toInt(date[0]);
                    month = Utils.toInt(date[1]) - 1;
                    day = Utils.toInt(date[2]);
                    hour = Utils.toInt(pickerTime[0]);
                    minute = Utils.toInt(time[1]);
                    // Only year to minute are set; the seconds left over from now do not matter
                    // because the result is used only for display.
                    currentTime.set(year, month, day, Utils.toInt(pickerTime[0]), Utils.toInt(pickerTime[1]));
                    currentDate = DateUtils.getInstance().getFormattedDate(currentTime.getTime(), Dependencies.getDateAndTimeFormat(activity),mLocale);
                } else {
                    if (currentDate.contains("/")) {
                        dateSeparator = "/";
                    }
                    dataParts = currentDate.split(dateSeparator);
                    year = Utils.toInt(dataParts[0]);
                    month = Utils.toInt(dataParts[1]) - 1;
                    day = Utils.toInt(dataParts[2]);
                    currentTime.set(year, month, day);
                    currentDate = DateUtils.getInstance().getFormattedDate(currentTime.getTime(), Dependencies.getDateFormat(activity),mLocale);
                }

            } catch (Exception e) {
                currentDate = "";
                year = 0;
                month = 0;
                day = 0;
                hour = 0;
                minute = 0;
            }
        }
        setEditableStatus();
        tvCustomFieldValue.setText(currentDate);

        return view;
    }

    /**
     * enable or disable views on the basis of custom field editable status
     */
     private void setEditableStatus() {
        // Editable fields hide the lock and get the click listener; locked fields show the lock
        // and no listener is installed here.
        if (task.isEditable(customField,activity instanceof EditTaskActivity)) {
            imgLock.setVisibility(View.GONE);
            rootCustomFieldCalendar.setEnabled(true);
            rootCustomFieldCalendar.setOnClickListener(getListener());
        } else {
            if (Utils.assign(customField.getFleet_data(), customField.getData()).trim().isEmpty()) {
                tvCustomFieldValue.setText("-");
            }
            imgLock.setVisibility(View.VISIBLE);
            rootCustomFieldCalendar.setEnabled(false);
        }
    }
    
    /**
     * Three paths: on the edit screen the value is only stored in the field; with caching required
     * it is stored locally; otherwise it is sent to the server. The caller has already put
     * dateInLocale on screen, while currentDate still holds the old text until a path succeeds.
     */
    private void performSaveAction(final String dateInEnglish, final String dateInLocale) {
        if (isEditTask) {
            // No request and no event change here, so getStatus keeps its previous value on the
            // edit screen.
            this.customField.setFleet_data(dateInEnglish);
            this.customField.setNeedsUpdate(false);
            vProgress.setVisibility(View.INVISIBLE);
            currentDate = dateInLocale;
            rootCustomFieldCalendar.setOnClickListener(getListener());
            return;
        }
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCfAndDb(dateInEnglish);
            currentDate = dateInLocale;
        } else {
            vProgress.setVisibility(View.VISIBLE);
            event = Constants.ActionEvent.UPDATING;
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()))
                    .add("data", dateInEnglish)
                    .add("job_id", task.getJob_id())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .add("child_label", customField.getChildLabel())
                    .add("item_label", customField.getLabel())
                    .build();
            // The callback restores the click listener on both outcomes, because the caller
            // removed it before saving.
            RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    customField.setFleet_data(dateInEnglish);
                    customField.setNeedsUpdate(false);
                    vProgress.setVisibility(View.INVISIBLE);
                    rootCustomFieldCalendar.setOnClickListener(getListener());
                    // The task is written to the local database only if it already exists there.
                    RealmOperations.updateTaskIfExist(activity, task);
                    currentDate = dateInLocale;
                    tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
                }

                @Override
                public void failure(APIError error) {
                    event = Constants.ActionEvent.FAILED;
                    // Errors for which caching applies are treated as offline success, so the
                    // value is stored locally and the event reads SUCCESSFUL.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                        event = Constants.ActionEvent.SUCCESSFUL;
                        updateCfAndDb(dateInEnglish);
                        currentDate = dateInLocale;
                    } else {
                        // Reverts the screen to the old text, because currentDate has not been
                        // updated on this path.
                        tvCustomFieldValue.setText(currentDate);
                    }
                    rootCustomFieldCalendar.setOnClickListener(getListener());
                    vProgress.setVisibility(View.INVISIBLE);
                    UniversalPojo pojo = (UniversalPojo) error.toResponseModel(UniversalPojo.class);
                    // A response marked as a removed job tells the host the task is gone.
                    if (pojo != null && activity != null && pojo.isJobRemoved()) {
                        customViewListener.onTaskDeleted(error.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Stores the value locally and flags it with needsSync and an update timestamp, then writes
     * the whole task to the database.
     */
    private void updateCfAndDb(String dateInEnglish) {
        customField.setFleet_data(dateInEnglish);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        rootCustomFieldCalendar.setOnClickListener(getListener());
        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        RealmOperations.updateRealmDatabase(activity, task);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        day = dayOfMonth;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, this.month, this.day);
        rootCustomFieldCalendar.setEnabled(true);
        switch (customField.getData_type()) {
            case "Date-Time":
            case "Datetime-Past":
            case "Datetime-Future":
                if (view.isShown()) {
                    showTimePicker();
                }
                return;
            default:
                break;
        }

        // The stored value uses a fixed "yyyy/MM/dd" form, separate from the locale text shown to
        // the user.
        String dateInEnglish = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd");
        String dateInLocale = DateUtils.getInstance().getFormattedDate(calendar.getTime(), Dependencies.getDateFormat(activity),mLocale);
        // On API 21 and 22 the locale text is replaced by a manual check that may revert it to
        // currentDate; the equality check below then skips the save.
        if (Config.DEVICE_API_LEVEL == 21 || Config.DEVICE_API_LEVEL == 22) {
            dateInLocale = getSelectedDateInLollipopDevices();
        }
        tvCustomFieldValue.setText(dateInLocale);
        // Picking the same date as shown does nothing, so no request is sent.
        if (dateInLocale.equals(currentDate)) {
            return;
        }
        // Blocks taps until performSaveAction restores the listener.
        rootCustomFieldCalendar.setOnClickListener(null);
        performSaveAction(dateInEnglish, dateInLocale);
    }

    /**
     * Checks the pick against the task date and returns M/d/yyyy text, or currentDate with a
     * snackbar when out of range.
     */
    private String getSelectedDateInLollipopDevices() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(customViewListener.getCurrentTask().getOnlyDateOfTask(activity));
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.set(year, month, day);
        String dateInLocale = (month + 1) + "/" + day + "/" + year;

        switch (customField.getData_type()) {
            case "Date-Past":
                // Compares dates as one integer key, year*10000 + month*100 + day; with month 0-11
                // and day at most 31 the key keeps date order (month 11, day 31 gives 1131, below
                // the next year's +10000).
                if (year * 10000 + month * 100 + day
                        > calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100
                        + calendar.get(Calendar.DAY_OF_MONTH)) {
                    dateInLocale = currentDate;
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_past_date),
                            tvCustomFieldLabel, 0);
                }
                break;
            case "Date-Future":
                if (year * 10000 + month * 100 + day
                        < calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100
                        + calendar.get(Calendar.DAY_OF_MONTH)) {
                    dateInLocale = currentDate;
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_future_date),
                            tvCustomFieldLabel, 0);
                }
                break;
            case "Date-Today":
                if (year != calendar.get(Calendar.YEAR)
                        || month != calendar.get(Calendar.MONTH)
                        || day != calendar.get(Calendar.DAY_OF_MONTH)) {
                    dateInLocale = currentDate;
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_today_date),
                            tvCustomFieldLabel, 0);
                }
                break;
            default:
                break;
        }
        return dateInLocale;
    }

    /**
     * Packs a date-time into one comparable number, with the zero-based month kept as is; for
     * example month 0, day 1, 09:05 ends in ...000010905. It starts as a long because year * 10^8
     * passes the int limit for any year above 21.
     */
    private static long getDateTimeNumber(int year, int month, int day, int hour, int minute) {
        return (((year * 100L + month) * 100 + day) * 100 + hour) * 100 + minute;
    }

    private static long getDateTimeNumber(Calendar calendar) {
        return getDateTimeNumber(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;
        Log.i("Hour", "==" + hour);
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        Log.i("Data type", "==" + customField.getData_type());

        switch (customField.getData_type()) {
            case "Datetime-Future":
                boolean isBreakRequired = getDateTimeNumber(year, month, day, hour, minute)
                        < getDateTimeNumber(Calendar.getInstance());

                if (isBreakRequired) {
                    tvCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_future_date_time),
                            tvCustomFieldLabel, 0);
                    return;
                }
                break;
            case "Datetime-Past":
                isBreakRequired = getDateTimeNumber(year, month, day, hour, minute)
                        > getDateTimeNumber(Calendar.getInstance());

                if (isBreakRequired) {
                    tvCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_past_date_time),
                            tvCustomFieldLabel, 0);
                    return;
                }
                break;
            default:
                break;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hourOfDay, minute);
        // Saved in the slash-separated, 12-hour form that render parses back.
        String dateInEnglish = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd hh:mm aa");
        String dateInLocale = DateUtils.getInstance().getFormattedDate(calendar.getTime(), Dependencies.getDateAndTimeFormat(activity),mLocale);
        tvCustomFieldValue.setText(dateInLocale);
        if (dateInLocale.equals(currentDate)) {
            return;
        }
        rootCustomFieldCalendar.setOnClickListener(null);
        performSaveAction(dateInEnglish, dateInLocale);
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    /**
     * Prefills hour and minute only when a value is shown, and uses 24-hour mode from the user's
     * setting.
     */
    private void showTimePicker() {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setIs24Format(Dependencies.is24HourFormat(activity));
        timePickerFragment.setListener(CustomFieldCalendarView.this);
        if (!currentDate.isEmpty()) {
            timePickerFragment.setHour(hour);
            timePickerFragment.setMinute(minute);
        }
        if (customViewListener instanceof TaskDetailsActivity) {
            timePickerFragment.show(taskDetailsActivity.getSupportFragmentManager(), TAG);
        }
        if (customViewListener instanceof EditTaskActivity) {
            timePickerFragment.show(editTaskActivity.getSupportFragmentManager(), TAG);
        }
    }

    @Override
    public Object getView() {
        return this;
    }
}
