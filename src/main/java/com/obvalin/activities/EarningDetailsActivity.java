/*
 * Shows a list of earning or pricing formula fields for one task. How the activity was launched
 * decides where the data comes from. When EarningsActivity starts it for a result, it reads a
 * WeekTask extra, fills the summary header and fetches the report from the server by job id.
 * Otherwise it takes a JobEarningsReport passed in the intent and shows either its customer
 * pricing fields or its earning fields, depending on the show_details extra. The shimmer
 * placeholder runs until a path hides it and either fills the list or shows the empty-state text.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.supervisorapp.agent.R;
import com.obvalin.adapter.JobEarningReportAdapter;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.earnings.WeekTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

public class EarningDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * View id of the back control, matched in onClick.
     */
    private final int iBack = R.id.llBack;
    private RecyclerView recyclerView;
    private JobEarningReportAdapter jobEarningReportAdapter;
    /**
     * Task id shown in the header and sent as job_id; it comes from the WeekTask on the fetch path
     * and from the task_id extra otherwise.
     */
    private String taskId;
    private ShimmerFrameLayout shimmerFrameLayout;
    private TextView tvNoTaskDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obvalin.R.layout.activity_earning_details);

        TextView tvTaskId = findViewById(com.obvalin.R.id.tvTaskId);
        TextView tvDetails = findViewById(com.obvalin.R.id.tvDetails);
        shimmerFrameLayout = findViewById(com.obvalin.R.id.shimmer_view_container);
        shimmerFrameLayout.setAutoStart(false);
        tvNoTaskDetails = findViewById(com.obvalin.R.id.tvNoTaskDetails);
        tvNoTaskDetails.setVisibility(View.GONE);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);
        // The shimmer starts at once because every path below hides it, either when data arrives
        // or when the empty state is shown.
        shimmerFrameLayout.startShimmerAnimation();

        recyclerView = findViewById(com.obvalin.R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // getCallingActivity is non-null only when this activity was started for a result, so the
        // fetch path needs both that and EarningsActivity as the caller; a plain startActivity
        // from EarningsActivity takes the else branch.
        if (getCallingActivity() != null && getCallingActivity().getClassName().equalsIgnoreCase(EarningsActivity.class.getName())) {
            // The WeekTask is stored in the extras under its class name.
            WeekTask weekTask = getIntent().getExtras().getParcelable(WeekTask.class.getName());
            TextView tvTimeAndType = findViewById(com.obvalin.R.id.tvTimeAndType);
            TextView tvShowTaskId = findViewById(com.obvalin.R.id.tvShowTaskId);
            TextView tvShowOrderId = findViewById(com.obvalin.R.id.tvShowOrderId);
            TextView tvTaskDistanceTime = findViewById(com.obvalin.R.id.tvtaskDistanceTime);
            TextView tvMoneyEarned = findViewById(com.obvalin.R.id.tvMoneyEarned);
            if (weekTask != null) {

                // For example, time "10:30 AM" and type "Pickup" give "10:30 AM - Pickup"; the
                // status label is then appended after two spaces.
                tvTimeAndType.setText(
                        weekTask.getTime() +
                                " - " +
                                weekTask.getJob_type());
                tvTimeAndType.append("  ");
                // The status text is localised through Restring and coloured with the colour
                // resource tied to the task's status.
                tvTimeAndType.append(getColoredString(
                        Restring.getString(this, weekTask.getTaskStatusDescription()), ContextCompat.getColor(this, weekTask.getTaskStatus().colorResourceId)));

                tvMoneyEarned.setText(weekTask.getTotal());

                tvTaskDistanceTime.setText(
                        weekTask.getDistance() +
                                " - " +
                                weekTask.getDuration());

                // String concatenation turns the job id into text for the header and for the
                // job_id request parameter.
                taskId = "" + weekTask.getJob_id();
                tvShowTaskId.setText(Restring.getString(this, com.obvalin.R.string.id) + " " + taskId);

                // The order id line appears only when the task carries a non-empty order id;
                // otherwise it is removed from the layout.
                if (!Utils.isEmpty(weekTask.getOrder_id())) {
                    tvShowOrderId.setVisibility(View.VISIBLE);
                    tvShowOrderId.setText(Restring.getString(this, com.obvalin.R.string.order_ID) + ": " + weekTask.getOrder_id());
                } else {
                    tvShowOrderId.setVisibility(View.GONE);
                }

            }
            tvTaskId.setText("" + taskId);
            tvDetails.setText(Restring.getString(this, com.obvalin.R.string.earning_details));
            // The network call fills the list; the shimmer keeps running until the request
            // answers.
            fetchJobReport();
        } else {
            // The bottom summary is filled only on the WeekTask path, so it is hidden here.
            LinearLayout llBottom = findViewById(com.obvalin.R.id.llBottom);
            llBottom.setVisibility(View.GONE);

            // The report arrives ready-made in the extras under its class name, so no request is
            // made on this path.
            JobEarningsReport jobEarningsReport = getIntent().getExtras().getParcelable(JobEarningsReport.class.getName());
            taskId = getIntent().getExtras().getString("task_id");
            String showDetails = getIntent().getExtras().getString("show_details");

            // Only the exact value "pricing" selects customer pricing fields; null or any other
            // value falls through to the earning fields.
            if (showDetails != null && showDetails.equals("pricing")) {
                if (jobEarningsReport != null && jobEarningsReport.hasCustomerFormulaFields()) {
                    jobEarningReportAdapter = new JobEarningReportAdapter(this, jobEarningsReport.getCustomer_formula_fields());
                    recyclerView.setAdapter(jobEarningReportAdapter);

                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.GONE);
                    tvDetails.setText(Restring.getString(this, com.obvalin.R.string.pricing_details));
                } else {
                    tvNoTaskDetails.setText(Restring.getString(this, com.obvalin.R.string.no_pricing_details_found));
                    tvDetails.setText(Restring.getString(this, com.obvalin.R.string.pricing_details));
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.VISIBLE);
                }
            } else {
                if (jobEarningsReport != null && jobEarningsReport.hasFormulaFields()) {
                    jobEarningReportAdapter = new JobEarningReportAdapter(this, jobEarningsReport.getFormula_fields());
                    recyclerView.setAdapter(jobEarningReportAdapter);
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.GONE);
                    tvDetails.setText(Restring.getString(this, com.obvalin.R.string.earning_details));
                } else {
                    tvNoTaskDetails.setText(Restring.getString(this, com.obvalin.R.string.no_earning_details_found));
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.VISIBLE);
                    tvDetails.setText(Restring.getString(this, com.obvalin.R.string.earning_details));
                }
            }
        }

        // Runs on both paths, so the header ends up showing taskId as set above.
        tvTaskId.setText(taskId);
        Utils.setOnClickListener(this, findViewById(iBack));
    }

    /**
     * <p>Fetch details for task.</p>
     */

    private void fetchJobReport() {
        // The request carries the stored access token and the task id as job_id.
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", taskId)
                .build();
        RestClient.getApiInterface(this).fetchJobReport(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The list is built from the earning formula fields only; the empty-state text is
                // shown when the report has none.
                JobEarningsReport jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                jobEarningReportAdapter = new JobEarningReportAdapter(EarningDetailsActivity.this, jobEarningsReport.getFormula_fields());
                recyclerView.setAdapter(jobEarningReportAdapter);
                shimmerFrameLayout.setVisibility(View.GONE);
                tvNoTaskDetails.setVisibility(jobEarningsReport.hasFormulaFields() ? View.GONE : View.VISIBLE);
            }

            // On an API error the list is hidden and the empty-state text is shown; this path
            // never sets that text, so it keeps the layout's default.
            @Override
            public void failure(APIError error) {
                shimmerFrameLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                tvNoTaskDetails.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This method performs Back press action
     */

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * This method performs Back press action
     */
    private void performBackAction() {
        supportFinishAfterTransition();
        overridePendingTransition(com.obvalin.R.anim.left_in, com.obvalin.R.anim.right_out);

    }


    @Override
    public void onClick(View view) {

        if (view.getId() == iBack) {
            performBackAction();
        }

    }

    /**
     * Wraps the whole text in one foreground colour span; EXCLUSIVE_EXCLUSIVE keeps text later
     * inserted at either edge uncoloured, so the appended status stays the only coloured part.
     */
    private Spannable getColoredString(String text, int color) {
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
