/*
 * Shows a fleet's total and available capacity, fetched from the server once on creation and again
 * on each onRefresh call. getFleetCapacityData sends the stored access token as the only parameter
 * and queues an asynchronous request. ResponseResolver then calls success or failure. Only success
 * touches the views: it writes both numbers from the first item in the response data.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.CapacityDataItem;
import com.obvalin.model.CapacityResponse;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class CapacityActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private TextView tvAvailableCapacity;
    private TextView tvTotalCapacity;

    @Override
    protected void onCreate(Bundle savedI) {
        super.onCreate(savedI);
        setContentView(R.layout.activity_capacity);
        tvTotalCapacity = (TextView) findViewById(R.id.tvTotalCapacityText);
        tvAvailableCapacity = (TextView) findViewById(R.id.tvAvailableCapacityText);
        // The back row's id comes from com.supervisorapp.agent.R, while the layout comes from
        // com.obvalin.R; onClick compares against the same id.
        Utils.setOnClickListener(this, (LinearLayout) findViewById(com.supervisorapp.agent.R.id.llBack));
        getFleetCapacityData();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.supervisorapp.agent.R.id.llBack) {
            performBackAction();
        }
    }

    private void performBackAction() {
        // The activity returns RESULT_OK and then leaves through the shared Transition exit.
        setResult(-1);
        Transition.exit(this);
    }

    @Override
    public void onRefresh() {
        getFleetCapacityData();
    }

    private void getFleetCapacityData() {
        CommonParams params = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build();
        RestClient.getApiInterface(this).getFleetCapacity(params.getMap()).enqueue(new ResponseResolver<CapacityResponse>(this, Boolean.valueOf(true), Boolean.valueOf(true)) {
            @Override
            public void success(CapacityResponse capacityResponse) {
                // Only index 0 is read; an empty data list would throw IndexOutOfBoundsException
                // before either text view changes.
                tvAvailableCapacity.setText(String.valueOf(((CapacityDataItem) capacityResponse.getData().get(0)).getAvailableCapacity()));
                tvTotalCapacity.setText(String.valueOf(((CapacityDataItem) capacityResponse.getData().get(0)).getTotalCapacity()));
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }
}
