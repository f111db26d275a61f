/*
 * Builds a collapsible checklist block for one custom field on the verification screen. The
 * constructor inflates the layout and wires the header row's click; render then binds the field,
 * shows its label and fills the RecyclerView from a parsed JSON list. Items are read from fleet
 * data when it is non-empty, otherwise from the field's data, and the parsed list is written
 * straight back as fleet data. Tapping the header slides the list in or out and flips the arrow
 * icon by 180 degrees.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.adapter.SignupTemplateChecklistAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SignupTemplateChecklist implements View.OnClickListener, CustomField.Listener {

    private VerificationActivity activity;
    private View view;

    private RelativeLayout rlCheckList;
    private TextView tvCustomFieldLabel;
    private ImageView ivCheckList;

    private RecyclerView rvCheckList;
    private RotateAnimation rotateAnimation;

    private Animation animationUp, animationDown;

    private CustomField customField;
    /**
     * Parsed in setAdapter and handed to the adapter; stays null when parsing yields nothing, for
     * example when the source JSON string is null or empty, since Gson returns null for those.
     */
    private ArrayList<CustomFieldCheckListItem> checkListItems;

    /**
     * The context must be a VerificationActivity, or the cast throws ClassCastException before
     * anything is inflated.
     */
    public SignupTemplateChecklist(Activity context) {
        this.activity = (VerificationActivity) context;
        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout params take effect only once the caller
        // attaches the returned view.
        view = inflater.inflate(R.layout.layout_signup_template_checklist, null);
        rlCheckList = view.findViewById(R.id.rlCheckList);
        ivCheckList = view.findViewById(R.id.ivChecklist);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        rvCheckList = view.findViewById(R.id.rvCheckList);
        setAnimations();
        Utils.setOnClickListener(this, rlCheckList);
    }

    private void setAnimations() {
        animationUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
        animationDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
        // The list is set to GONE only when slide-up ends; hiding it at the start would cut the
        // collapse animation off.
        animationUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rvCheckList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Turns 0 to 180 degrees about the icon's centre over 250 ms, on top of the view's own
        // rotation. The animated transform is not kept after it ends, so the end listener toggles
        // the static rotation. Example: first tap goes 0 to 180 on screen and rotation becomes
        // 180; the next tap shows 180 to 360, and rotation resets to 0, matching where the icon
        // ended up.
        rotateAnimation = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(250);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (ivCheckList.getRotation() == 180) {
                    ivCheckList.setRotation(0);
                } else {
                    ivCheckList.setRotation(180);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public View render(CustomField customField) {
        // Registering this view as the field's listener lets the field reach the view later
        // through getView or getItemView.
        this.customField = customField;

        customField.setListener(this);

        // A mandatory field labelled "Tools" shows "Tools*", with only the asterisk coloured red.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(customField.getLabelName(activity));
        if (this.customField.isMandatory()) {
            int start = builder.length();
            builder.append("*");
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start,
                    end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvCustomFieldLabel.setText(builder);
        // The layout manager is set before setAdapter so the adapter can lay out rows when it is
        // attached.
        rvCheckList.setLayoutManager(new LinearLayoutManager(activity));
        setAdapter();
        return view;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return null;
    }

    @Override
    public View getItemView() {
        return view;
    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public void reflect(CustomField customField) {

    }

    /**
     * Any parse failure is caught here: the stack trace is printed and a snackbar shows the
     * parse_problem string, leaving the list without an adapter.
     */
    private void setAdapter() {
        try {
            checkListItems = getChecklist(customField);
            if (null != checkListItems) {
                // Runs before the adapter is built, so fleet data holds the parsed items even when
                // they came from the field's data, and later renders read fleet data.
                performSaveAction();
                SignupTemplateChecklistAdapter checklistAdapter = new SignupTemplateChecklistAdapter(activity, checkListItems, customField);
                rvCheckList.setAdapter(checklistAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(activity, Restring.getString(activity, R.string.parse_problem), rlCheckList, 0);
        }
    }

    private void performSaveAction() {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType();
        String data = gson.toJson(checkListItems, type);
        customField.setFleet_data(data);
    }

    private ArrayList<CustomFieldCheckListItem> getChecklist(CustomField customField) throws Exception {
        Log.e("ContentValues", "CustomField: "+customField.toString());
        Log.e("ContentValues", "CustomField Data: "+customField.getData());
        ArrayList<CustomFieldCheckListItem> items;
        // A null or empty fleet data string falls back to the field's data; any other value,
        // including "[]", is parsed as the fleet data list.
        if (customField.getFleet_data() == null) {
            items = new Gson().
                    fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                    }.getType());
        } else if (customField.getFleet_data().equalsIgnoreCase("")) {
            items = new Gson().
                    fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                    }.getType());
        } else {
            items = new Gson().
                    fromJson(customField.getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                    }.getType());
        }
        return items;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlCheckList) {
            if (!Utils.isClickable()) {
                return;
            }

            // isShown is false when the list or any ancestor is not visible, so a hidden parent
            // makes the tap expand instead of collapse.
            if (rvCheckList.isShown()) {
                rvCheckList.startAnimation(animationUp);
            } else {
                // Made visible before slide-down starts, since an animation on a GONE view is not
                // drawn.
                rvCheckList.setVisibility(View.VISIBLE);
                rvCheckList.startAnimation(animationDown);
            }
            // The arrow rotates on every accepted tap, whether expanding or collapsing.
            ivCheckList.startAnimation(rotateAnimation);
        }
    }
}
