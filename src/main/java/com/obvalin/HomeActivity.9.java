package com.obvalin;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.database.NotificationOperations;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Template;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {


    private AppManager appManager;

    private LinearLayout llIndicators;

    private FleetInfo fleetInfo;

    private Button  btnApplyFilter, btnTutorialNewOrder;

    private LinearLayout llTemplateParent, llTemplateBar ,llTutorialSlide;
    private RelativeLayout rlClearTemplate, rlClearStatus, rlClearSorting, rlTask, rlTutorialParent, rlBottomTutorial;
    private TextView tvSortingDistance, tvSortingTime, tvNoTaskMessage, tvTutorialsNext, tvDateTutorials;
    private TextView tvTutorialSwipe;
    private ImageView imgSortingTime, imgFilterIcon, imgSunFace;
    private TextView tvFilterAssigned, tvFilterStarted, tvFilterArrived, tvFilterSuccessful, tvFilterFailed, tvFilterCancelled, tvNotificationsCount, tvAllClear, tvFilterAccepted;
    private TextView tvAssignedCount, tvStartedCount, tvArrivedCount, tvSuccessfulCount, tvFailedCount, tvCancelledCount,
            tvTutorialMenu, tvTutorialFilter, tvTutorialCalender, tvTutorialTaskDetail, tvTutorialNewTask, tvAcceptedCount;
    private ImageView imgTickDistance, imgTickAssign, imgTickStarted, imgTickArrived, imgTickSuccessful, imgTickFailed, imgTickCancelled, imgTickAccepted;
    private EditText etSearch;
    private String currentDate;
    private Filters filters;
    private boolean isFilterEnabled;

    private ArrayList<Template> templateList;
    private int tutorialSwitch;

    private Boolean isHistoryScreen;

    private ImageView imgTutorialMenu, imgTutorialCalenderArrow, imgTutorialTaskArrow, imgTutorialSlideArrow, imgTutorialFilter,imgTutorialFilterArrow, imgTutorialMenuArrow, imgTutorialNewTaskArrow;


    private void setStatusUI() {
        if (filters != null) {
            etSearch.setText(filters.getKeyword());
            etSearch.setSelection(etSearch.getText().length());
            if (isHistoryScreen) {
                if (filters.getHistoryTaskStatusList().isEmpty()) {
                    setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                    setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);
                    setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                    setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);
                    setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);
                    setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                    setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                    rlClearStatus.setVisibility(View.GONE);
                } else {
                    isFilterEnabled = true;
                    for (String status : filters.getHistoryTaskStatusList()) {
                        switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(status))) {

                            case SUCCESSFUL:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                                break;
                            case FAILED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickFailed, tvFilterFailed, tvFailedCount);
                                break;
                            case CANCELED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                                break;
                        }
                    }
                }
            } else {
                if (filters.getHomeTaskStatusList().isEmpty()) {
                    setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                    setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);
                    setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                    setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);
                    setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);
                    setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                    setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                    rlClearStatus.setVisibility(View.GONE);
                } else {
                    isFilterEnabled = true;
                    for (String status : filters.getHomeTaskStatusList()) {
                        switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(status))) {

                            case ASSIGNED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                                break;
                            case STARTED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickStarted, tvFilterStarted, tvStartedCount);
                                break;
                            case ARRIVED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickArrived, tvFilterArrived, tvArrivedCount);
                                break;
                            case ACCEPTED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                                break;

                        }
                    }
                }
            }
        }
    }

    private void setSortingUI() {
        if (filters != null)
            switch (Constants.TaskSortingFilter.getTaskFilterByCode(filters.getTaskSorting())) {
                case DEFAULT:
                    setFilterUI(false, imgTickDistance, tvSortingDistance, null);
                    setFilterUI(false, imgSortingTime, tvSortingTime, null);
                    rlClearSorting.setVisibility(View.GONE);
                    break;
                case TIME:
                    isFilterEnabled = true;
                    setFilterUI(false, imgTickDistance, tvSortingDistance, null);
                    setFilterUI(true, imgSortingTime, tvSortingTime, null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;
                case DISTANCE:
                    isFilterEnabled = true;
                    setFilterUI(true, imgTickDistance, tvSortingDistance, null);
                    setFilterUI(false, imgSortingTime, tvSortingTime, null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;
            }
        else {
            setFilterUI(false, imgTickDistance, tvSortingDistance, null);
            setFilterUI(false, imgSortingTime, tvSortingTime, null);
            rlClearSorting.setVisibility(View.GONE);
        }
    }

    private void setUI() {
        llTemplateParent.removeAllViews();
        if (templateList != null && !templateList.isEmpty()) {
            for (final Template template : templateList) {

                View templateView = getLayoutInflater().inflate(R.layout.template_item, null);
                TextView tvTemplate = (TextView) templateView.findViewById(R.id.tvTemplate);
                tvTemplate.setText(template.getTemplateName());
                ImageView imgTick = (ImageView) templateView.findViewById(R.id.imgTick);

                imgTick.setVisibility((template.getIsSelected() == 0) ? View.INVISIBLE : View.VISIBLE);
                templateView.setTag(template.getTemplateName());
                tvTemplate.setTextAppearance(this, (template.getIsSelected() == 0) ? R.style.CustomTextAppearance_Light : R.style.CustomTextAppearance_SemiBold);
                templateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (Template template1 : templateList) {
                            if (template1.getTemplateName().equalsIgnoreCase(v.getTag().toString())) {
                                ImageView img = (ImageView) v.findViewById(R.id.imgTick);
                                template1.setIsSelected((img.getVisibility() == View.VISIBLE) ? 0 : 1);
                                img.setVisibility((template1.getIsSelected() == 0) ? View.INVISIBLE : View.VISIBLE);
                                ((TextView) v.findViewById(R.id.tvTemplate)).setTextAppearance(HomeActivity.this, (template1.getIsSelected() == 0) ? R.style.CustomTextAppearance_Light : R.style.CustomTextAppearance_SemiBold);
                                checkForClearTemplateVisibility();
                                btnApplyFilter.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                });
                llTemplateParent.addView(templateView);
                checkForClearTemplateVisibility();
            }
        } else {
            llTemplateBar.setVisibility(View.GONE);
            if (filters != null)
                filters.setTemplateList(templateList);
        }
    }

    private void checkForClearTemplateVisibility() {
        rlClearTemplate.setVisibility(View.GONE);
        for (Template template : templateList) {
            if (template.getIsSelected() == 1) {
                rlClearTemplate.setVisibility(View.VISIBLE);
                break;
            }
        }
    }


    private void toggleFilter(boolean isApplied) {
        if (appManager.getMapStyleApp(this) == 0)
            imgFilterIcon.setImageResource((isApplied) ? R.drawable.filter_applied_black : R.drawable.ic_combined_shape_black);
        else
            imgFilterIcon.setImageResource((isApplied) ? R.drawable.filter_applied_white : R.drawable.ic_combined_shape);
        imgSunFace.setBackgroundResource((isApplied) ? R.drawable.ic_sad_face : R.drawable.ic_sun);
        tvAllClear.setText(Restring.getString(this, (isApplied ? R.string.no_result_found : R.string.all_clear)));

        String noTaskMsg = Restring.getString(this, R.string.no_task_message);
        if (isApplied) {
            if (appManager.isEnglishLanguage(this)) {
                noTaskMsg = Restring.getString(this, R.string.looks_like_there_are_no) + " "
                        + getAppManager().callTaskas(this).toLowerCase()
                        + Restring.getString(this, R.string.s_word).toLowerCase() + " "
                        + Restring.getString(this, R.string.for_the_filters_applied);
            } else {
                noTaskMsg = Restring.getString(this, R.string.no_task_after_filter);
            }
        } else {
            if (appManager.isEnglishLanguage(this)) {
                noTaskMsg = Restring.getString(this, R.string.looks_like_you_have_no) + " "
                        + getAppManager().callTaskas(this).toLowerCase()
                        + Restring.getString(this, R.string.s_word).toLowerCase() + " "
                        + Restring.getString(this, R.string.for_this_day);
            }
        }
        tvNoTaskMessage.setText(noTaskMsg);

    }

    public void manageNotificationBadge() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int notificationCount = new NotificationOperations(HomeActivity.this).getAllNotifications().size();
                    if (notificationCount > 0) {
                        tvNotificationsCount.setText(String.format(Locale.getDefault(), "%d", notificationCount));
                        tvNotificationsCount.setVisibility(View.VISIBLE);
                    } else {
                        tvNotificationsCount.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("current_date", currentDate);
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }


    private void swipeRightTutorials() {
        if (tutorialSwitch == 0) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu, imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, tutorialSwitch);
        } else if (tutorialSwitch == 1) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, rlTask, imgTutorialTaskArrow, tvTutorialTaskDetail, tutorialSwitch);
        } else if (tutorialSwitch == 2) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialTaskArrow, rlTask, tvTutorialTaskDetail, imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, tutorialSwitch);
        } else if (tutorialSwitch == 3) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, tutorialSwitch);
        } else if (tutorialSwitch == 4) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomTutorial.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, Utils.dpToPx(this, 60.0F));
            rlBottomTutorial.setLayoutParams(layoutParams);
            slideInLeftAnim(imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, imgTutorialNewTaskArrow, btnTutorialNewOrder, tvTutorialNewTask, tutorialSwitch);
            tvTutorialsNext.setText(Restring.getString(this, R.string.done_text));
        }

    }

    private void swipeLeftTutorials() {
        if (tutorialSwitch == 5) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomTutorial.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            tvTutorialsNext.setText(Restring.getString(this, R.string.next_text));
            slideInRightAnim(imgTutorialNewTaskArrow, btnTutorialNewOrder, tvTutorialNewTask, imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, tutorialSwitch);
            rlBottomTutorial.setLayoutParams(layoutParams);
        } else if (tutorialSwitch == 4) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, tutorialSwitch);
        } else if (tutorialSwitch == 3) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, rlTask, imgTutorialTaskArrow, tvTutorialTaskDetail, tutorialSwitch);
        } else if (tutorialSwitch == 2) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialTaskArrow, rlTask, tvTutorialTaskDetail, imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, tutorialSwitch);
        } else if (tutorialSwitch == 1) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu, tutorialSwitch);
        }

    }

    private void startTutorial() {
        setTutorialTask();
        fadeOutAnim(imgTutorialFilterArrow, 0);
        fadeOutAnim(imgTutorialNewTaskArrow, 1);
        Utils.setVisibility(View.GONE,
                imgTutorialSlideArrow, imgTutorialCalenderArrow, imgTutorialTaskArrow,
                imgTutorialFilter, rlTask, llTutorialSlide, tvDateTutorials, tvTutorialFilter, tvTutorialCalender, tvTutorialSwipe,
                tvTutorialTaskDetail, imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu,
                btnTutorialNewOrder, tvTutorialNewTask, imgTutorialNewTaskArrow, imgTutorialFilterArrow);
        tutorialSwitch = 1;
        setTutorialImageAnimation();
        stopTutorialTouchListener();
        slideInRightAnim(imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu, tutorialSwitch);
    }

    private void skipTutorial() {
        clearTutorialImageAnimation();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomTutorial.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        fadeOutAnim(imgTutorialFilterArrow, 0);
        fadeOutAnim(imgTutorialNewTaskArrow, 0);
        manageTutorialUi(0);
        fadeOutAnim(imgTutorialMenu, 0);
        fadeOutAnim(imgTutorialMenuArrow, 0);
        fadeOutAnim(tvTutorialMenu, 0);
        tvTutorialsNext.setText(Restring.getString(this, R.string.next_text));

        Utils.setVisibility(View.GONE,
                imgTutorialSlideArrow, imgTutorialCalenderArrow, imgTutorialTaskArrow,
                btnTutorialNewOrder, tvTutorialNewTask, imgTutorialFilterArrow, imgTutorialNewTaskArrow,
                imgTutorialFilter, rlTask, llTutorialSlide, tvDateTutorials, tvTutorialFilter, tvTutorialSwipe, tvTutorialCalender, tvTutorialTaskDetail, rlTutorialParent);
    }

    private void manageTutorialUi(int position) {
        int children = llIndicators.getChildCount();
        tutorialSwitch = position;
        for (int i = 0; i < children; i++) {
            llIndicators.getChildAt(i).setBackgroundResource(R.drawable.switcher);
        }
        llIndicators.getChildAt(position).setBackgroundResource(R.drawable.switcher_filled);
    }

    // Fades out the current tutorial step and slides the next one in from the left.
    private void slideInLeftAnim(final View previousArrowImage, final View previousTopMenu, final View previousText, final View nextArrowImage, final View nextTopMenu, final View nextText, final int position) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousArrowImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(100).playOn(previousArrowImage);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                previousTopMenu.setVisibility(View.GONE);
                YoYo.with(Techniques.SlideOutLeft).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousText.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        nextTopMenu.setVisibility(View.VISIBLE);
                                        nextArrowImage.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                        YoYo.with(Techniques.SlideInLeft).withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                nextText.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                startTutorialTouchListener();
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        }).duration(500).playOn(nextText);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).duration(100).playOn(nextTopMenu);
                                manageTutorialUi(position + 1);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).duration(100).playOn(nextArrowImage);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(500).playOn(previousText);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(100).playOn(previousTopMenu);

    }

}
