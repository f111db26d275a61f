/*
 * Shows a dialog where the user picks which of the seven days after a starting date should repeat,
 * and whether the repeat runs once within the next seven days or every week. Builder gathers the
 * host, listener, purpose code, a pass-through bundle and the starting date, then build runs init,
 * which inflates the layout and wires the day views, radio group and buttons. Each day view keeps
 * its selected state as an Integer tag. Clicks and radio changes flip these tags and rebuild the
 * summary text. Done hands the summary, the weekly flag and the chosen dates to the listener along
 * with the purpose code.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the click listener for all seven day views and as the radio group's change listener,
 * so all selection state lives in this object's fields and the views' tags.
 */
public class RepeatAvailabilityDialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
    private static final String TAG = RepeatAvailabilityDialog.class.getSimpleName();
    private Activity activity;

    private Listener listener;
    private int purposeCode;
    private String title, message, positiveButton, negativeButton;
    private Dialog optionsDialog;
    private Bundle backpack;
    /**
     * Tag values stored on each day view. Every reader compares a tag against selected, so any
     * other value counts as unselected. Tags are unboxed with an (int) cast, which needs
     * setDaysText to have tagged every view first.
     */
    private final int selected = 1, unSelected = 0;
    /**
     * vDay1 to vDay7 stand for the starting date plus one through plus seven days. Each helper
     * that takes them as varargs relies on getting them in that order.
     */
    private View vDay1, vDay2, vDay3, vDay4, vDay5, vDay6, vDay7;
    /**
     * Set only by Builder.setCalendar. It must be non-null before build, because init reads it
     * through setDaysText.
     */
    private Date startingDate;
    private TextView tvRepeatDays;
    private AppCompatRadioButton rb7Days, rbForever;
    private LinearLayout llRepeatDays;
    private RadioGroup radioGroup;

    public RepeatAvailabilityDialog()
    {
    }

    private RepeatAvailabilityDialog init()
    {
        try
        {
            optionsDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            optionsDialog.setContentView(R.layout.dialog_repeat_availablity);

            // Dims the screen behind the dialog by 0.6 and applies the custom window animation.
            Window window = optionsDialog.getWindow();
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Back or an outside touch dismisses the dialog like the close button does. The
            // listener is not called and no event is logged.
            optionsDialog.setCancelable(true);
            optionsDialog.setCanceledOnTouchOutside(true);

            TextView tvTitle = (TextView) optionsDialog.findViewById(com.supervisorapp.agent.R.id.tvTitle);
            tvTitle.setText(Restring.getString(activity, R.string.repeat_on_text));

            Button btnDone = (Button) optionsDialog.findViewById(R.id.btnDone);
            LinearLayout llClose = (LinearLayout) optionsDialog.findViewById(R.id.llClose);
            btnDone.setText(Restring.getString(activity, R.string.done_text));

            // Binds and labels the day views and sets every tag to unSelected before any click or
            // radio handler can read a tag.
            setDaysLayout();
            ((TextView) optionsDialog.findViewById(R.id.tvFrequency)).setText(Restring.getString(activity, R.string.frequency));

            radioGroup = ((RadioGroup) optionsDialog.findViewById(R.id.radioGroup));
            radioGroup.setOnCheckedChangeListener(this);
            rb7Days = (AppCompatRadioButton) optionsDialog.findViewById(R.id.rb7Days);
            rbForever = (AppCompatRadioButton) optionsDialog.findViewById(R.id.rbForever);

            tvRepeatDays = (TextView) optionsDialog.findViewById(R.id.tvDays);
            llRepeatDays = (LinearLayout) optionsDialog.findViewById(R.id.llRepeatDays);

            rb7Days.setText(Restring.getString(activity, R.string.within_next_7_days));
            rbForever.setText(Restring.getString(activity, R.string.forever));

            btnDone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    optionsDialog.dismiss();
                    AppManager.getInstance().logFirebaseEvent("sched_repeat_on_done");
                    // Copies the caller's backpack, so the keys added below never change the
                    // bundle given to Builder.backpack.
                    Bundle bundle = backpack != null ? new Bundle(backpack) : new Bundle();
                    bundle.putString("repeat_availability_text", tvRepeatDays.getText().toString());
                    // Gives 1 only when Forever is checked. "Within next 7 days" or no choice both
                    // give 0.
                    bundle.putInt("every_week_status", rbForever.isChecked() ? 1 : 0);
                    bundle.putStringArrayList("repeat_json", getSelectedDays(vDay1, vDay2, vDay3, vDay4, vDay5, vDay6, vDay7));
                    // With no listener the dialog still closes and logs the event, but the result
                    // bundle is dropped.
                    if(listener != null)
                        listener.performPositiveAction(purposeCode, bundle);
                }
            });

            llClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closes without a callback, so any day selection is discarded.
                    AppManager.getInstance().logFirebaseEvent("sched_repeat_on_cross");
                    optionsDialog.dismiss();
                }
            });
        }
        catch(Exception e)
        {
            // Any failure during setup is logged and init still returns this. show may then
            // display a partly wired dialog, or nothing if the Dialog was never created.
            e.printStackTrace();
            Log.e(TAG, "OPTIONS DIALOG: " + e.getMessage());
        }
        return this;
    }

    /**
     * Turns each selected view's position into the starting date plus that many days. For example,
     * if only vDay2 and vDay5 are selected, the result holds start+2 and start+5, formatted in
     * that order.
     */
    private ArrayList<String> getSelectedDays(View... views)
    {
        ArrayList<String> dates = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(startingDate);

        // Locale.ENGLISH keeps the stored strings the same on any device. The time of day is
        // copied from startingDate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        int day = 1;
        for(View view : views)
        {
            if(((int) view.getTag()) == selected)
            {
                // Resets before each add so that offsets don't pile up between selected days.
                cal.setTime(startingDate);
                cal.add(Calendar.DATE, day);
                dates.add(format.format(cal.getTime()));
            }
            day++;
        }
        return dates;
    }

    private void setDaysLayout()
    {
        this.vDay1 = optionsDialog.findViewById(R.id.vDay1);
        this.vDay2 = optionsDialog.findViewById(R.id.vDay2);
        this.vDay3 = optionsDialog.findViewById(R.id.vDay3);
        this.vDay4 = optionsDialog.findViewById(R.id.vDay4);
        this.vDay5 = optionsDialog.findViewById(R.id.vDay5);
        this.vDay7 = optionsDialog.findViewById(R.id.vDay7);
        this.vDay6 = optionsDialog.findViewById(R.id.vDay6);
        Utils.setOnClickListener(this, vDay1, vDay2, vDay3, vDay4, vDay5, vDay6, vDay7);
        setDaysText(vDay1, vDay2, vDay3, vDay4, vDay5, vDay6, vDay7);
    }

    /**
     * Unlike the other helpers, this one lets the calendar advance by one day on each pass. If the
     * start is a Monday, vDay1 shows TUE and vDay7 shows MON.
     */
    private void setDaysText(View... views)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startingDate);

        // These formats use the device's default locale, so day and month names follow the device
        // language.
        SimpleDateFormat day = new SimpleDateFormat("EEE");
        SimpleDateFormat date = new SimpleDateFormat("MMM dd");

        for(View view : views)
        {
            TextView tvName = (TextView) view.findViewById(R.id.tvDay);
            TextView tvDate = (TextView) view.findViewById(com.supervisorapp.agent.R.id.tvDate);

            calendar.add(Calendar.DATE, 1);
            tvName.setText(day.format(calendar.getTime()).toUpperCase());
            tvDate.setText(date.format(calendar.getTime()));
            view.setTag(unSelected);
        }
    }

    /**
     * Does nothing if the host activity is null or init failed before creating the Dialog.
     */
    public void show()
    {
        try
        {
            if(activity != null)
            {
                if(optionsDialog != null)
                    optionsDialog.show();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Colours and background are chosen from the tag before it flips. An unselected view (tag 0)
     * gets accent text and the selected oval, and its tag becomes 1. Clicking it again reverses
     * this.
     */
    @Override
    public void onClick(View v)
    {
        TextView tvName = (TextView) v.findViewById(R.id.tvDay);
        TextView tvDate = (TextView) v.findViewById(com.supervisorapp.agent.R.id.tvDate);
        RelativeLayout rlDay = (RelativeLayout) v.findViewById(R.id.rlDay);

        tvName.setTextColor(ContextCompat.getColor(activity, (int) v.getTag() == selected ? R.color.repeat_day_stroke_color : R.color.accent));
        tvDate.setTextColor(ContextCompat.getColor(activity, (int) v.getTag() == selected ? R.color.repeat_day_stroke_color : R.color.accent));

        rlDay.setBackgroundResource((int) v.getTag() == selected ? R.drawable.repeat_day_oval : R.drawable.repeat_day_oval_selected);
        v.setTag((int) v.getTag() == selected ? unSelected : selected);
        setRepeatDayText(vDay1, vDay2, vDay3, vDay4, vDay5, vDay6, vDay7);
        AppManager.getInstance().logFirebaseEvent("sched_repeat_on_day_click");
    }

    /**
     * Builds the prefix, then each selected day's short name followed by ", ", then a suffix from
     * the radio choice. With vDay2 and vDay4 selected from a Monday start and Forever checked, the
     * text reads as the prefix, "Wed, Fri, ", and then the every-week string.
     */
    private void setRepeatDayText(View... views)
    {
        int day = 1;
        boolean isSelected = false;

        StringBuilder repeatBuilder = new StringBuilder();
        repeatBuilder.append(Restring.getString(activity, R.string.repeat_this_day_on)).append(" ");

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat day2 = new SimpleDateFormat("EEE");
        SimpleDateFormat date = new SimpleDateFormat("MMM dd");

        for(View view : views)
        {
            if((int) view.getTag() == selected)
            {
                isSelected = true;
                calendar.setTime(startingDate);
                calendar.add(Calendar.DATE, day);
                repeatBuilder.append(day2.format(calendar.getTime())).append(", ");
            }
            day++;
        }

        // The "till" date is always start+7, which is vDay7's date, whatever days are selected.
        // With no radio button checked, the switch adds no suffix.
        calendar.setTime(startingDate);
        switch(radioGroup.getCheckedRadioButtonId())
        {
            case R.id.rbForever:
                repeatBuilder.append(Restring.getString(activity, R.string.every_week));
                break;

            case R.id.rb7Days:
                calendar.add(Calendar.DATE, 7);
                repeatBuilder.append(Restring.getString(activity, R.string.till)).append(" ").append(date.format(calendar.getTime()));
                break;

            default:
        }
        // Hides the frequency section and disables both options while no day is selected.
        llRepeatDays.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        enableRadioButtons(isSelected);
        tvRepeatDays.setText(repeatBuilder.toString());
    }

    private void enableRadioButtons(boolean isEnable)
    {
        rb7Days.setEnabled(isEnable);
        rbForever.setEnabled(isEnable);
    }

    /**
     * Dates under the day names show only for the seven-day option. Any other checked id is logged
     * as forever.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        setRepeatDayText(vDay1, vDay2, vDay3, vDay4, vDay5, vDay6, vDay7);
        setDateVisibility(checkedId == R.id.rb7Days, vDay1, vDay2, vDay3, vDay4, vDay5, vDay6, vDay7);
        AppManager.getInstance().logFirebaseEvent(checkedId == R.id.rb7Days ? "sched_repeat_on_once" : "sched_repeat_on_forever");
    }

    private void setDateVisibility(boolean isVisible, View... views)
    {
        for(View view : views)
        {
            TextView tvDate = (TextView) view.findViewById(com.supervisorapp.agent.R.id.tvDate);
            tvDate.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receives the builder's purpose code and a copy of the backpack carrying the
     * repeat_availability_text, every_week_status and repeat_json keys.
     */
    public interface Listener
    {
        void performPositiveAction(int purpose, Bundle backpack);
    }

    /**
     * Expected use is a constructor, optional setters, setCalendar, build, then show on the
     * returned dialog.
     */
    public static class Builder
    {
        private RepeatAvailabilityDialog optionsDialog;

        public Builder(Activity activity)
        {
            optionsDialog = new RepeatAvailabilityDialog();
            optionsDialog.activity = activity;
            // The host becomes the listener only if it implements Listener. A later listener()
            // call replaces it.
            if(activity instanceof Listener)
                optionsDialog.listener = (Listener) activity;
        }

        public Builder(Fragment fragment)
        {
            optionsDialog = new RepeatAvailabilityDialog();
            // getActivity returns null for a fragment that is not attached, and show then does
            // nothing.
            optionsDialog.activity = fragment.getActivity();
            if(fragment instanceof Listener)
                optionsDialog.listener = (Listener) fragment;
        }

        public Builder purpose(int purpose)
        {
            optionsDialog.purposeCode = purpose;
            return this;
        }

        private String getString(int id)
        {
            return Restring.getString(optionsDialog.activity, id);
        }

        public Builder listener(Listener listener)
        {
            optionsDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack)
        {
            optionsDialog.backpack = backpack;
            return this;
        }

        public Builder title(int id)
        {
            return title(Restring.getString(optionsDialog.activity, id));
        }

        Builder title(String title_)
        {
            optionsDialog.title = title_;
            return this;
        }

        public Builder message(int id)
        {
            return message(Restring.getString(optionsDialog.activity, id));
        }

        Builder message(String message_)
        {
            optionsDialog.message = message_;
            return this;
        }

        public Builder positiveButton(int id)
        {
            return positiveButton(Restring.getString(optionsDialog.activity, id));
        }

        Builder positiveButton(String positiveButton_)
        {
            optionsDialog.positiveButton = positiveButton_;
            return this;
        }

        public Builder negativeButton(int id)
        {
            return negativeButton(Restring.getString(optionsDialog.activity, id));
        }

        Builder negativeButton(String negativeButton_)
        {
            optionsDialog.negativeButton = negativeButton_;
            return this;
        }

        /**
         * Fills in default strings for any text the caller left unset, then init builds the views.
         * This requires setCalendar to have already set a date.
         */
        public RepeatAvailabilityDialog build()
        {
            optionsDialog.title = Utils.assign(optionsDialog.title, Restring.getString(optionsDialog.activity, R.string.empty));
            optionsDialog.message = Utils.assign(optionsDialog.message, Restring.getString(optionsDialog.activity, R.string.are_you_sure_text));
            optionsDialog.positiveButton = Utils.assign(optionsDialog.positiveButton, Restring.getString(optionsDialog.activity, R.string.yes_text));
            optionsDialog.negativeButton = Utils.assign(optionsDialog.negativeButton, Restring.getString(optionsDialog.activity, R.string.no_text));
            return optionsDialog.init();
        }

        /**
         * The string must match the literal 'T' and 'Z' pattern. On a ParseException the stack
         * trace is printed and startingDate keeps its earlier value, which is null if it was never
         * set.
         */
        public Builder setCalendar(String startDate)
        {
            try
            {
                optionsDialog.startingDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(startDate);
            }
            catch(ParseException e)
            {
                e.printStackTrace();
            }
            return this;
        }
    }
}
