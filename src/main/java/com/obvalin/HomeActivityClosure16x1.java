package com.obvalin;

import com.obvalin.appdata.Restring;
import com.obvalin.retrofit2.APIError;

class HomeActivityClosure16x1 implements Runnable {
    final HomeActivity activity;
    final APIError error;

    HomeActivityClosure16x1(HomeActivity activity, APIError error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        this.activity.scanAnotherDialog(this.error.getMessage() + Restring.getString(this.activity, R.string.changing));
    }
}
