/*
 * Carries an API error to the home activity and, when run, opens its scan-another dialog with that
 * error's text.
 */
package com.obvalin;

import com.obvalin.appdata.Restring;
import com.obvalin.retrofit2.APIError;

class HomeActivityScanErrorRunnable implements Runnable {
    final HomeActivity activity;
    final APIError error;

    HomeActivityScanErrorRunnable(HomeActivity activity, APIError error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        // The error message is joined directly to the localized "changing" string, with no
        // separator added.
        this.activity.scanAnotherDialog(this.error.getMessage() + Restring.getString(this.activity, R.string.changing));
    }
}
