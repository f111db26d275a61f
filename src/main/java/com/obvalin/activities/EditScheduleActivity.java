/*
 * Edits one day's availability slots and sends them to the server through setDayAvailability. The
 * Day comes from the launching intent and is also stored in Prefs under "current_day_slots". That
 * stored copy is what Reset and a failed full-day request restore the adapter from. Two scroll
 * views mirror each other so the hour labels stay aligned with the slot list. The availability
 * switch drives the overlay, the Reset/Save bar and the repeat row through onCheckedChanged; Save,
 * or switching a blocked day on, sends a request. performBackAction returns the updated Day to the
 * caller only after a request succeeded.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.supervisorapp.agent.R;
import com.obvalin.adapter.EditAvailabilityAdapter;
import com.obvalin.adapter.HourViewAdapterForEdit;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.ScrollViewForCalander;
import com.obvalin.customview.ScrollViewForHoursView;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.RepeatAvailabilityDialog;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.availability.Day;
import com.obvalin.model.availability.Slot;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for clicks on Save, Reset, Back and the repeat row, and for changes of the full-day
 * availability switch.
 */
public class EditScheduleActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Back button id, kept as a field so onClick can use it as a case label.
     */
    private final int iBack = R.id.llBack;
    //Widgets
    private TextView tvTitle;
    private RecyclerView recyclerView;
    private SwitchCompat switchAvailability;
    private RelativeLayout rlOverlay;
    private Button btnSave, btnReset;
    private TextView tvFullDayAvailability;
    private LinearLayout llResetSave;
    private TextView tvRepeat;
    private RelativeLayout rlRepeat;
    /**
     * Built on the first tap of the repeat row and reused, so its selection survives reopening;
     * Reset clears it so the next tap starts fresh.
     */
    private RepeatAvailabilityDialog repeatDialog;
    //Variables
    private int everyWeekStatus;
    /**
     * Dates to copy this day's availability to, as objects with a local_date_time key; null until
     * chosen, and cleared by Reset and by saving an unavailable day.
     */
    private JSONArray jsonArrayRepeat;
    private Day day;
    private EditAvailabilityAdapter editAvailabilityAdapter;
    /**
     * isAvailabilityChanged decides whether performBackAction sets a result; reloadAvailability is
     * passed back and is set only when a save succeeded with repeat dates attached.
     */
    private boolean isAvailabilityChanged, reloadAvailability;
    private ImageView imgPointingArrow;
    private TextView tvConfirmUnAvailable;
    private TextView tvMarkAvailable;

    @Override
    protected void init(int layoutId) {
        // The passed layoutId is ignored; the edit-schedule layout is always used.
        super.init(com.obvalin.R.layout.activity_edit_schedule);
        tvTitle = findViewById(R.id.tvTitle);
        switchAvailability = findViewById(com.obvalin.R.id.switchAvailablity);
        rlOverlay = findViewById(com.obvalin.R.id.rlOverlay);
        rlOverlay.setOnClickListener(this);
        tvFullDayAvailability = findViewById(com.obvalin.R.id.tvFullDayAvailability);
        tvConfirmUnAvailable = findViewById(com.obvalin.R.id.tvConfirmUnAvailable);
        tvMarkAvailable = findViewById(com.obvalin.R.id.tvMarkAvailable);
        imgPointingArrow = findViewById(com.obvalin.R.id.imgPointingArrow);
        final float scale = getResources().getDisplayMetrics().density;
        recyclerView = findViewById(com.obvalin.R.id.availability_recycler_view);
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // Fixes the slot list at 4320 dp converted to pixels with rounding, e.g. density 2.0 gives
        // 4320*2+0.5 = 8640.5, cast to 8640 px, so the outer scroll view does the scrolling.
        layoutParams.height = (int) (4320 * scale + 0.5f);
        recyclerView.setHasFixedSize(true);
        // Nested scrolling is off so the enclosing scroll view handles all vertical movement.
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView hourRecyclerView = findViewById(com.obvalin.R.id.hour_recycler_view);
        ViewGroup.LayoutParams hourRecyclerViewLayoutParams = hourRecyclerView.getLayoutParams();
        // The hour column gets the same pixel height so each hour row lines up with the slot rows
        // beside it.
        hourRecyclerViewLayoutParams.height = layoutParams.height;
        hourRecyclerView.setHasFixedSize(true);
        hourRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        hourRecyclerView.setLayoutManager(linearLayoutManager);

        RecyclerView.Adapter adapter = new HourViewAdapterForEdit(this);
        hourRecyclerView.setAdapter(adapter);
        llResetSave = findViewById(com.obvalin.R.id.llSaveReset);
        rlRepeat = findViewById(com.obvalin.R.id.rlRepeat);
        tvRepeat = findViewById(com.obvalin.R.id.tvRepeat);
        btnReset = findViewById(com.obvalin.R.id.btnReset);
        btnSave = findViewById(com.obvalin.R.id.btnSave);
        Utils.setOnClickListener(this, btnSave, btnReset, findViewById(iBack), rlRepeat);
        // All views above are looked up before setData, which fills them from the Day in the
        // intent.
        setData();
        setupScrollingSystem();
        setStrings();
    }

    /**
     * Sets the text of the static labels and both buttons through Restring instead of leaving the
     * layout's own text.
     */
    private void setStrings() {
        ((TextView) findViewById(com.obvalin.R.id.tvMessage)).setText(Restring.getString(this, com.obvalin.R.string.tap_to_edit_availability));
        ((TextView) findViewById(com.obvalin.R.id.tvAvailableLabel)).setText(Restring.getString(this, com.obvalin.R.string.available));
        ((TextView) findViewById(com.obvalin.R.id.tvUnavailableLabel)).setText(Restring.getString(this, com.obvalin.R.string.unavailable));
        ((TextView) findViewById(com.obvalin.R.id.tvBusyLabel)).setText(Restring.getString(this, com.obvalin.R.string.busy));
        ((TextView) findViewById(com.obvalin.R.id.tvRepeat)).setText(Restring.getString(this, com.obvalin.R.string.repeat_this_day_on));
        ((TextView) findViewById(com.obvalin.R.id.tvMarkAvailable)).setText(Restring.getString(this, com.obvalin.R.string.mark_available_to_change));
        ((TextView) findViewById(com.obvalin.R.id.tvConfirmUnAvailable)).setText(Restring.getString(this, com.obvalin.R.string.confirm_unavailable));
        btnReset.setText(Restring.getString(this, com.obvalin.R.string.reset_text));
        btnSave.setText(Restring.getString(this, com.obvalin.R.string.save));
    }

    private void setData() {
        // Requires the launching intent to carry a Day serialized under the Day class name.
        day = (Day) getIntent().getSerializableExtra(Day.class.getName());
        // Stores the Day as it arrived, before any edit, so Reset and a failed full-day request
        // can read it back.
        Prefs.with(this).save("current_day_slots", day);
        // The server date-time pattern is reformatted with the user's date format and locale for
        // the title.
        tvTitle.setText(Utils.assign(DateUtils.getInstance().parseDateAs
                (day.getDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Dependencies.getDateFormat(this), Dependencies.getLocale(this))));
        editAvailabilityAdapter = new EditAvailabilityAdapter(this, day.getSlots());
        recyclerView.setAdapter(editAvailabilityAdapter);
        // A blocked day opens with the overlay up, the switch off with a grey track, a hint
        // telling the user to mark the day available, and no repeat row.
        if (day.getIsDayBlocked()) {
            tvMarkAvailable.setVisibility(View.VISIBLE);
            imgPointingArrow.setVisibility(View.VISIBLE);
            tvConfirmUnAvailable.setVisibility(View.GONE);
            tvFullDayAvailability.setText(Restring.getString(this, com.obvalin.R.string.unavailable));
            rlOverlay.setVisibility(View.VISIBLE);
            // Unchecking happens before the listener is attached at the end of this method, so it
            // does not run onCheckedChanged.
            switchAvailability.setChecked(false);
            switchAvailability.getTrackDrawable().
                    setColorFilter(ContextCompat.getColor(this, com.obvalin.R.color.separator), PorterDuff.Mode.SRC_IN);
            rlRepeat.setVisibility(View.GONE);
        } else {
            tvFullDayAvailability.setText(Restring.getString(this, com.obvalin.R.string.available));
        }
        switchAvailability.setOnCheckedChangeListener(this);
    }

    /**
     * Each scroll view pushes its offset to the other, keeping the slot grid and the hour column
     * in step.
     */
    private void setupScrollingSystem() {
        scrollViewForCalander = findViewById(com.obvalin.R.id.scrollViewForCalander);
        scrollViewForCalander.setOnScrollChangedListener(scrollViewForCalanderListener);
        hoursScrollView = findViewById(com.obvalin.R.id.hoursScrollView);
        hoursScrollView.setOnScrollChangedListener(hoursScrollViewListener);
    }

    private ScrollViewForCalander.OnScrollChangedListener scrollViewForCalanderListener = new ScrollViewForCalander.OnScrollChangedListener() {

        @Override
        public void onScrollChanged(ScrollViewForCalander myHorizontalScrollView, int x,
                                    int y, int oldx, int oldy) {
            // scrollTo on the partner fires its listener, which scrolls this view to the offset it
            // already has; View.scrollTo does nothing when the position is unchanged, so the echo
            // stops there.
            hoursScrollView.scrollTo(x, y);
        }
    };

    @Override
    protected void render(Bundle savedInstanceState) {

    }


    /**
     * Assigned in setupScrollingSystem; the two listeners dereference them, so they must be set
     * before any scroll happens.
     */
    private ScrollViewForCalander scrollViewForCalander;
    private ScrollViewForHoursView hoursScrollView;
    private ScrollViewForHoursView.OnScrollChangedListener hoursScrollViewListener = new ScrollViewForHoursView.OnScrollChangedListener() {

        @Override
        public void onScrollChanged(ScrollView hoursScrollView, int x,
                                    int y, int oldx, int oldy) {
            scrollViewForCalander.scrollTo(x, y);

        }
    };

    /**
     * View ids used as case labels in onClick.
     */
    private final int iReset = com.obvalin.R.id.btnReset;
    private final int iSave = com.obvalin.R.id.btnSave;
    private final int iSetRepeat = com.obvalin.R.id.rlRepeat;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case iReset:
                // Reads back the Day stored under "current_day_slots" (from setData, or replaced
                // after a successful full-day request) and shows its slots again.
                Day day1 = Prefs.with(this).getObject("current_day_slots", Day.class);
                editAvailabilityAdapter.reset(day1.getSlots());
                setResetSaveVisibility(false);
                // Turning the switch on runs onCheckedChanged, which hides the overlay and shows
                // the repeat row; for a blocked day it also calls makeAvailableForFullDay and so
                // sends a request.
                if (!switchAvailability.isChecked()) {
                    switchAvailability.setChecked(true);
                }
                // Dropping the repeat selection and the dialog means the next Save sends no copy
                // dates and the next tap on the row builds a new dialog.
                jsonArrayRepeat = null;
                repeatDialog = null;
                tvRepeat.setText(Restring.getString(this, com.obvalin.R.string.repeat_this_day_on));
                AppManager.getInstance().logFirebaseEvent("sched_available_reset");
                break;

            case iSave:
                AppManager.getInstance().logFirebaseEvent("sched_available_save");
                performSaveAction();
                break;

            case iBack:
                performBackAction();
                break;

            case iSetRepeat:
                // The dialog is created once for the day's date and reused on later taps.
                if (repeatDialog == null) {
                    repeatDialog = new RepeatAvailabilityDialog.Builder(this).
                            setCalendar(day.getDateTime()).
                            listener(new RepeatAvailabilityDialog.Listener() {
                                @Override
                                public void performPositiveAction(int requestCode, Bundle data) {
                                    everyWeekStatus = data.getInt("every_week_status");
                                    // The dialog returns the chosen dates as a string list,
                                    // converted here into the JSON form sent as copy_to_date_json.
                                    jsonArrayRepeat = getRepeatJsonArray((ArrayList<String>) data.getStringArrayList("repeat_json"));
                                    int length = jsonArrayRepeat.length();
                                    // With no dates chosen the row falls back to its default
                                    // label, and the Save bar is shown only when at least one date
                                    // was picked.
                                    tvRepeat.setText(length > 0 ? data.getString("repeat_availability_text") : Restring.getString(EditScheduleActivity.this, com.obvalin.R.string.repeat_this_day_on));
                                    if (length > 0){
                                        setResetSaveVisibility(true);
                                    }
                                }
                            }).build();
                }
                repeatDialog.show();
                AppManager.getInstance().logFirebaseEvent("sched_repeat_on");
                break;
        }
    }


    /**
     * Wraps each string in its own object, e.g. ["a", "b"] becomes [{"local_date_time":"a"},
     * {"local_date_time":"b"}]; an empty list gives an empty array.
     */
    private JSONArray getRepeatJsonArray(ArrayList<String> list) {
        JSONArray array = new JSONArray();
        for (String str : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("local_date_time", str);
                array.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Builds the request from the slots of the field day and updates their statuses in place, so
     * the Day handed back reflects the saved state.
     */
    private void performSaveAction() {
        JSONArray availabilityList = new JSONArray();
        // Switch off means the whole day is being marked unavailable.
        boolean dayUnavailable = !switchAvailability.isChecked();
        for (Slot slot : day.getSlots()) {
            int statusCode = slot.getAvailableStatus();
            // Busy slots are left out of the request entirely and keep their status.
            if (!(statusCode == Constants.AvailableStatus.BUSY.status)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Pending selections become final statuses: a selected available slot is saved
                    // as UNAVAILABLE and a selected unavailable slot as AVAILABLE; other statuses
                    // pass through unchanged.
                    switch (Constants.AvailableStatus.getStatusByCode(statusCode)) {
                        case AVAILABLE_SELECTED:
                            slot.setAvailableStatus(Constants.AvailableStatus.UNAVAILABLE.status);
                            break;
                        case UNAVAILABLE_SELECTED:
                            slot.setAvailableStatus(Constants.AvailableStatus.AVAILABLE.status);
                            break;
                        default:
                            break;
                    }
                    jsonObject.put("slot_timming",slot.getSlotTimming());
                    // For an unavailable day every sent slot carries 1 regardless of its own
                    // status, the same value written into the slots after a successful save.
                    jsonObject.put("available_status", dayUnavailable ? 1 : slot.getAvailableStatus());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                availabilityList.put(jsonObject);
            }
        }
        // Repeat dates are not sent when the whole day is unavailable.
        if (dayUnavailable) {
            jsonArrayRepeat = null;
        }
        CommonParams.Builder builder = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", day.getDateTime())
                .add("calendar_information_json", availabilityList)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus);
        RestClient.getApiInterface(this).setDayAvailability(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // This status code means the server answered with a message and new edit and view
                // flags; the user sees the message and the screen closes once the alert is
                // dismissed.
                if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                    isAvailabilityChanged = true;
                    try {
                        UniversalPojo responseModel = commonResponse.toResponseModel(UniversalPojo.class);
                        day.setAvailableStatusChanged(true);
                        day.setEdit(responseModel.getFleet_calendar__edit_status() == 1);
                        day.setView(responseModel.getFleet_calendar__view_status() == 1);
                        new AlertDialog.Builder(EditScheduleActivity.this).message(commonResponse.getMessage()).
                                listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int requestCode, Bundle data) {
                                        performBackAction();
                                    }
                                }).build().show();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    isAvailabilityChanged = true;
                    // When repeat dates were sent, other days may have changed too, so instead of
                    // patching the local Day the caller is told to reload.
                    if (jsonArrayRepeat != null && jsonArrayRepeat.length() > 0) {
                        reloadAvailability = true;
                    } else {
                        if (dayUnavailable) {
                            // Mirrors the request locally: every non-busy slot gets 1, and the day
                            // counts as blocked only if no slot was busy, using the value cached
                            // in onCheckedChanged.
                            for (Slot slot : day.getSlots()) {
                                if (slot.getAvailableStatus() != Constants.AvailableStatus.getStatus(Constants.AvailableStatus.BUSY)){
                                    slot.setAvailableStatus(1);
                                }
                            }
                            day.setIsDayBlocked(isBusyOnThatDay ? 0 : 1);
                            AppManager.getInstance().logFirebaseEvent("sched_unavailable");
                        } else {
                            // An available day is marked unblocked; its slot statuses were already
                            // updated by the loop above.
                            day.setIsDayBlocked(0);
                        }
                    }
                    performBackAction();
                }
            }

            @Override
            public void failure(APIError error) {
                // Turning the switch back on runs onCheckedChanged, restoring the available-day
                // layout and, for a day still marked blocked, sending a full-day request.
                switchAvailability.setChecked(true);
            }
        });
    }


    /**
     * Without a successful save no result is set, so the caller gets the activity's default
     * result; otherwise it receives the updated Day and the reload flag.
     */
    private void performBackAction() {
        if (isAvailabilityChanged) {
            Intent i = new Intent();
            Bundle data = new Bundle();
            data.putSerializable(Day.class.getName(), day);
            data.putBoolean("reload_availability", reloadAvailability);
            i.putExtras(data);
            setResult(RESULT_OK, i);
        }
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    public void setResetSaveVisibility(Boolean flag) {
        llResetSave.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Whether any slot is BUSY; null until the switch first changes, then computed once and
     * reused.
     */
    private Boolean isBusyOnThatDay = null;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean returnTrueFalseValues) {
        if (returnTrueFalseValues) {
            switchAvailability.getTrackDrawable().
                    setColorFilter(ContextCompat.getColor(this, com.obvalin.R.color.green), PorterDuff.Mode.SRC_IN);
        } else {
            switchAvailability.getTrackDrawable().
                    setColorFilter(ContextCompat.getColor(this, com.obvalin.R.color.separator), PorterDuff.Mode.SRC_IN);
        }
        // The loop resets the flag to false on each slot and stops at the first BUSY one, so it
        // ends true if any slot is busy and false otherwise.
        if (isBusyOnThatDay == null) {
            for (Slot slot : day.getSlots()) {
                isBusyOnThatDay = false;
                if (slot.getAvailableStatus() == Constants.AvailableStatus.getStatus(Constants.AvailableStatus.BUSY)) {
                    isBusyOnThatDay = true;
                    break;
                }
            }
        }
        tvFullDayAvailability.setText(Restring.getString(this, returnTrueFalseValues ? com.obvalin.R.string.available : com.obvalin.R.string.unavailable));

        // Switching off a day with busy slots leaves the overlay and buttons as they were; the
        // user must confirm in the dialog, which either saves or turns the switch back on.
        if (!returnTrueFalseValues && isBusyOnThatDay) {
            showMessage();
            return;
        }
        rlOverlay.setVisibility(returnTrueFalseValues ? View.GONE : View.VISIBLE);
        tvConfirmUnAvailable.setVisibility(View.VISIBLE);
        tvMarkAvailable.setVisibility(View.GONE);
        imgPointingArrow.setVisibility(View.GONE);
        // The Save bar appears when the day is switched off, since that change only takes effect
        // on Save; switching on hides it and shows the repeat row instead.
        setResetSaveVisibility(!returnTrueFalseValues);
        rlRepeat.setVisibility(returnTrueFalseValues ? View.VISIBLE : View.GONE);
        // A blocked day switched on is made available at once by a request, without waiting for
        // Save.
        if (day.getIsDayBlocked() && returnTrueFalseValues) {
            makeAvailableForFullDay();
        }
    }

    private void showMessage() {
        String dialogMsg;
        // In English the message is assembled from several strings plus the app's task word; other
        // languages use one prepared string.
        if (getAppManager().isEnglishLanguage(this)) {
            dialogMsg = Restring.getString(this, com.obvalin.R.string.unavailable_text) + " " + Restring.getString(this, com.obvalin.R.string.but_you_do_have_few_accepted) + " " +
                    getAppManager().callTaskas(this) + Restring.getString(this, com.obvalin.R.string.s_word) + " " +
                    Restring.getString(this, com.obvalin.R.string.pending_tasks).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this)))
                    + "!";
        } else {
            dialogMsg = Restring.getString(this, com.obvalin.R.string.busy_error_message);
        }
        new OptionsDialog.Builder(this)
                .message(dialogMsg)
                .positiveButton(com.obvalin.R.string.ok_text)
                .negativeButton(com.obvalin.R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle data) {
                        // The switch is still off here, so performSaveAction sends the day as
                        // unavailable.
                        performSaveAction();
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle data) {
                        // Cancel restores the switch, which runs onCheckedChanged again with true.
                        switchAvailability.setChecked(true);
                    }
                }).build().show();
    }

    /**
     * Sets every slot, busy ones included, to 0 and sends them at once; the adapter shows the
     * change before the server answers.
     */
    private void makeAvailableForFullDay() {
        JSONArray availabilityList = new JSONArray();
        for (Slot slot : day.getSlots()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("slot_timming",slot.getSlotTimming());
                slot.setAvailableStatus(0);
                jsonObject.put("available_status", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            availabilityList.put(jsonObject);
        }
        editAvailabilityAdapter.reset(day.getSlots());
        CommonParams.Builder builder = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", day.getDateTime())
                .add("calendar_information_json", availabilityList)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus);
        RestClient.getApiInterface(this).setDayAvailability(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                    isAvailabilityChanged = true;
                    try {
                        UniversalPojo responseModel = commonResponse.toResponseModel(UniversalPojo.class);
                        day.setAvailableStatusChanged(true);
                        day.setEdit(responseModel.getFleet_calendar__edit_status() == 1);
                        day.setView(responseModel.getFleet_calendar__view_status() == 1);
                        new AlertDialog.Builder(EditScheduleActivity.this).message(commonResponse.getMessage()).
                                listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int requestCode, Bundle data) {
                                        performBackAction();
                                    }
                                }).build().show();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    isAvailabilityChanged = true;
                    day.setIsDayBlocked(0);
                    // Replaces the stored copy with the now-available day, so a later Reset
                    // returns to this state instead of the blocked one.
                    Prefs.with(EditScheduleActivity.this).save("current_day_slots", day);
                    editAvailabilityAdapter.updateDay();
                }
            }

            @Override
            public void failure(APIError error) {
                // Restores the adapter from the stored copy, i.e. the slots as they were before
                // this request.
                Day day = Prefs.with(EditScheduleActivity.this).getObject("current_day_slots", Day.class);
                editAvailabilityAdapter.reset(day.getSlots());
                // Unchecking runs onCheckedChanged; the lines after it then bring back the
                // blocked-day hint and hide the Save bar over what that listener showed.
                switchAvailability.setChecked(false);
                tvMarkAvailable.setVisibility(View.VISIBLE);
                imgPointingArrow.setVisibility(View.VISIBLE);
                tvConfirmUnAvailable.setVisibility(View.GONE);
                setResetSaveVisibility(false);
            }
        });
    }
}
