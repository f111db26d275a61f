package com.obvalin.activities;

import android.os.Bundle;

import com.obvalin.model.Task;

/**
 * The screen of a taxi ride. A ride is a task, moved along (start, arrive, complete) like any other in
 * {@link TaskDetailsActivity}; at the end of the ride its invoice shows on {@link RideCompletedWebView}.
 */
public class TaxiActivity extends TaskDetailsActivity {

    /** Its callers hand over the ride itself (under Task's class name) rather than a job id. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (savedInstanceState == null && extras != null) currentTask = extras.getParcelable(Task.class.getName());
        super.onCreate(savedInstanceState);
    }
}
