/*
 * Displays a finished job's distance and duration, reveals links to its earning and pricing
 * breakdowns, can let the user rate the customer, and returns a result to the caller. onCreate
 * reads the job report, fleet info and flags from the extras; when no report arrives but fleet
 * earnings are enabled, fetchJobReport loads it, and checkMoneyDetails decides which breakdown
 * links to reveal either way. Continue either uploads the rating or refreshes home data, then
 * leaves through performBackAction. Back leaves the same way but never claims a next task.
 * performBackAction builds the RESULT_OK intent and chooses between going home for taxi tasks and
 * closing this screen.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.Locale;

/**
 * Shows the Earnings Details of the Job
 */

public class TaskEarningDetailsActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Final fields set from the R.id constants count as constant expressions, which is what lets
     * onClick use them as switch case labels.
     */
    private final int iBack = com.supervisorapp.agent.R.id.llBack;
    private final int iContinue = R.id.btnContinue;
    private final int iShowEarningDetails = R.id.tvShowEarningDetails;
    private final int iShowPricingDetails = R.id.tvShowPricingDetails;
    private TextView tvTotalDistance;
    private TextView tvTotalDuration;
    private Button btnContinue;
    private TextView tvShowEarningDetails;
    private TextView tvShowPricingDetails;
    private JobEarningsReport jobEarningsReport;
    private FleetInfo fleetInfo;
    private RatingBar rbUserRating;
    private float customerRating;
    private String jobId;
    private TextView tvRateCustomer;
    /**
     * Blocks a second rating upload while one is running; onContinueBtnClicked sets it, and every
     * path out of uploadUserRating clears it again: zero rating, success and failure.
     */
    private Boolean isRefreshing = false;
    private boolean isRatingAndCommentEnable;
    private boolean isAdminTask;
    private boolean isTaxiTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_earnigs_details);

        // Without extras, fleetInfo comes from AppManager and every flag keeps its default: false
        // flags, null jobId and a rating of 0.
        Bundle carriedBundle = getIntent().getExtras();
        if (carriedBundle != null) {
            jobEarningsReport = carriedBundle.getParcelable(JobEarningsReport.class.getName());
            fleetInfo = carriedBundle.getParcelable(FleetInfo.class.getName());
            isTaxiTask = carriedBundle.getBoolean("is_taxi_task");
            jobId = carriedBundle.getString("job_id");
            isRatingAndCommentEnable = carriedBundle.getBoolean("is_rating_and_comment_enable");
            isAdminTask = carriedBundle.getBoolean("is_admin_task");
            customerRating = carriedBundle.getFloat("customer_rating");
        } else {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);

        btnContinue = (Button) findViewById(iContinue);
        rbUserRating = (RatingBar) findViewById(R.id.rbUserRating);
        tvTotalDistance = (TextView) findViewById(R.id.tvTotalDistance);
        tvTotalDuration = (TextView) findViewById(R.id.tvTotalDuration);
        tvShowEarningDetails = (TextView) findViewById(iShowEarningDetails);
        tvShowPricingDetails = (TextView) findViewById(iShowPricingDetails);
        tvRateCustomer = (TextView) findViewById(R.id.tvRateCustomer);
        TextView tvTaskId = (TextView) findViewById(R.id.tvTaskId);
        TextView tvTasksCompleted = (TextView) findViewById(R.id.tvTasksCompleted);
        tvTasksCompleted.setText(getAppManager().isEnglishLanguage(this) ? getAppManager().callTaskas(this) + " " + Restring
                .getString(this, R.string.completed) : Restring.getString(this, R.string.task_completed));

        // There are three cases. A report passed in is shown at once. With no report but earnings
        // enabled, the fields are filled later in the fetch callback. Otherwise checkMoneyDetails
        // runs with a null report and changes nothing.
        if (jobEarningsReport != null) {
            tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
            tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
            checkMoneyDetails();
        } else if (fleetInfo != null && fleetInfo.isEarningsEnable()) {
            fetchJobReport();
        } else {
            checkMoneyDetails();
        }

        // Routes back, Continue and both detail links to onClick below.
        Utils.setOnClickListener(this, findViewById(iBack), btnContinue, tvShowEarningDetails, tvShowPricingDetails);

        tvTaskId.setText(getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string
                .you_have_completed) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance
                ().getLanguage(this))) : Restring.getString(this, R.string.you_have_completed_task));
        // This second setText replaces the text set just above and adds jobId. In English it reads
        // "you have completed", the configured task term, then the id; in other languages it is
        // the fixed translated phrase followed by the id.
        tvTaskId.setText(getAppManager().isEnglishLanguage(this) ? Restring.getString(this, R.string.you_have_completed) + " " + getAppManager().callTaskas(this) + " " + jobId : Restring.getString(this,
                R.string.you_have_completed_task) + " " + jobId);

        // The rating bar and its prompt appear only when rating is enabled and the task is an
        // admin task. The bar starts at the rating passed in the extras.
        if (isRatingAndCommentEnable && isAdminTask) {
            rbUserRating.setVisibility(View.VISIBLE);
            rbUserRating.setRating(customerRating);
            tvRateCustomer.setVisibility(View.VISIBLE);
        }

        // The bar is editable only when the extras carry change_rating. Otherwise it is
        // display-only and the "rate the customer" prompt is hidden again, even if the block above
        // made it visible.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("change_rating")) {
            rbUserRating.setIsIndicator(false);
        } else {
            rbUserRating.setIsIndicator(true);
            tvRateCustomer.setVisibility(View.GONE);
        }
        setStrings();

    }

    /**
     * This method sets dynamic strings to their respective views
     */
    private void setStrings() {
        ((TextView) findViewById(R.id.tvDistanceLabel)).setText(Restring.getString(this, R.string.distance_text));
        ((TextView) findViewById(R.id.tvDurationLabel)).setText(Restring.getString(this, R.string.duration));
        ((TextView) findViewById(R.id.tvDistanceLabel)).setText(Restring.getString(this, R.string.distance_text));
        tvRateCustomer.setText(Restring.getString(this, R.string.rate_the_customer));
        btnContinue.setText(Restring.getString(this, R.string.continue_text));
        tvShowEarningDetails.setText(Restring.getString(this, R.string.earning_details));
        tvShowPricingDetails.setText(Restring.getString(this, R.string.pricing_details));
    }

    /**
     * This method checks whether Money Details/Labels provided by the Server
     * if Money Details Are provided make them visible
     */
    private void checkMoneyDetails() {
        // Each link is only ever made visible here, never hidden, so calling this again after a
        // fetch can only reveal more.
        if (jobEarningsReport != null) {
            if (jobEarningsReport.hasFormulaFields())
                tvShowEarningDetails.setVisibility(View.VISIBLE);

            if (jobEarningsReport.hasCustomerFormulaFields())
                tvShowPricingDetails.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction(false);
    }

    /**
     * The parameter is true on the Continue path and false on back. The result flag is true only
     * when it and the caller's is_next_task_available extra are both true. For example, Continue
     * with the extra set gives true; back with the extra set gives false.
     */
    private void performBackAction(boolean isNextTaskAvailable) {
        Bundle resultBundle = new Bundle();
        Intent resultIntent = new Intent();
        boolean isNextTaskAvail;
        if (getIntent().getExtras() != null)
            isNextTaskAvail = getIntent().getExtras().getBoolean("is_next_task_available");
        else
            isNextTaskAvail = false;
        resultBundle.putFloat("customer_rating", rbUserRating.getRating());
        resultBundle.putBoolean("is_next_task_available", isNextTaskAvailable && isNextTaskAvail);
        resultIntent.putExtras(resultBundle);
        setResult(RESULT_OK, resultIntent);
        // Taxi tasks always go to HomeActivity, whatever the next-task flag; other tasks close
        // with the negated combined flag.
        if (isTaxiTask) {
            Transition.transit(this, HomeActivity.class, true);
        } else
            Transition.exit(this, !(isNextTaskAvailable && isNextTaskAvail));

    }

    /**
     * This Method validates the rating of the user
     * if Rating available it uploads it to the server
     */
    private void uploadUserRating() {
        // A rating of zero means the user has not rated yet. The flag is reset so that a later
        // Continue tap can try again.
        if (rbUserRating.getRating() == 0) {
            Utils.snackBar(this, R.string.please_rate_to_continue);
            isRefreshing = false;
            return;
        }
        // The button label and a locked rating bar show the upload in progress; the failure
        // callback restores both.
        btnContinue.setText(Restring.getString(this, R.string.please_wait_text));
        rbUserRating.setIsIndicator(true);
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("rating", rbUserRating.getRating());
        // The comment is always sent empty; only the star rating comes from the user.
        builder.add("comment", "");
        builder.add("job_id", jobId);
        CommonParams commonParams = builder.build();

        RestClient.getApiInterface(this).
                uploadUserRating(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        Log.e("user rating", "success: ");
                        // Success exits as the Continue path does, passing true so a next task can
                        // be signalled.
                        performBackAction(true);
                        isRefreshing = false;
                    }

                    @Override
                    public void failure(APIError error) {
                        isRefreshing = false;
                        btnContinue.setText(Restring.getString(TaskEarningDetailsActivity.this, R.string.continue_text));
                        rbUserRating.setIsIndicator(false);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iContinue:
                onContinueBtnClicked();
                break;

            case iBack:
                performBackAction(false);
                break;

            case iShowEarningDetails:
                openEarningDetails();
                break;

            case iShowPricingDetails:
                openPricingDetails();
                break;
        }
    }

    /**
     * This Method is called when Continue Button is Clicked
     */
    private void onContinueBtnClicked() {
        // The upload path needs four things together: rating enabled, extras present,
        // change_rating set, and an admin task. A tap while an upload is running only shows a wait
        // message.
        if (isRatingAndCommentEnable && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("change_rating") && isAdminTask) {
            if (!isRefreshing) {
                isRefreshing = true;
                uploadUserRating();
            } else
                Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_updating_data_text), btnContinue, 0);
        } else {
            // Continue without a rating upload asks for a home data refresh before leaving.
            getAppManager().refreshHomeData(this, "home_refresh_task_earning_btn_continue");
            performBackAction(true);
        }
    }

    /**
     * This method is called when User clicks on PricingDetails of the Earnings
     */
    private void openPricingDetails() {
        // Matches openEarningDetails except for show_details "pricing" and request code 536. The
        // job id goes under the key task_id.
        Bundle carryBundle = new Bundle();
        carryBundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        carryBundle.putString("task_id", jobId);
        carryBundle.putString("show_details", "pricing");
        Transition.transitForResult(this, EarningDetailsActivity.class, 536, carryBundle);

    }

    /**
     * This method is called when User clicks on EarningDetails in the Earnings Screen
     */
    private void openEarningDetails() {
        // Same report and job id as openPricingDetails, but with show_details "earning" and
        // request code 535.
        Bundle carryBundle = new Bundle();
        carryBundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        carryBundle.putString("task_id", jobId);
        carryBundle.putString("show_details", "earning");
        Transition.transitForResult(this, EarningDetailsActivity.class, 535, carryBundle);

    }

    private void fetchJobReport() {
        CommonParams.Builder params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId);
        RestClient.getApiInterface(this).fetchJobReport(params.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                // On success the parsed response replaces the report and fills the distance and
                // duration. On failure the report stays null, so checkMoneyDetails leaves both
                // links as they are.
                jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
                tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
                checkMoneyDetails();
            }

            @Override
            public void failure(APIError error) {
                checkMoneyDetails();
            }
        });

    }

}
