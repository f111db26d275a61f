package com.obvalin.activities;

/**
 * The screen of a taxi ride. A ride is a task, moved along (start, arrive, complete) like any other in
 * {@link TaskDetailsActivity}; at the end of the ride its invoice shows on {@link RideCompletedWebView}.
 */
public class TaxiActivity extends TaskDetailsActivity {
}
