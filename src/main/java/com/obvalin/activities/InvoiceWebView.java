/*
 * Shows a task's invoice HTML in a WebView with JavaScript enabled and closes with RESULT_OK and
 * empty extras on either back action.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.supervisorapp.agent.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.Extras;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class InvoiceWebView extends BaseActivity implements View.OnClickListener {
    private final int iBack = R.id.llBack;
    private Task nextTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obvalin.R.layout.activity_ride_completed_web_view);
        WebView webViewInvoice = findViewById(R.id.webViewInvoice);
        webViewInvoice.getSettings().setJavaScriptEnabled(true);
        Bundle data = getIntent().getExtras();
        Extras extras = null;
        if (data != null) {
            // The intent must carry the Extras parcelable under its class name, since its invoice
            // HTML is read unconditionally below.
            extras = data.getParcelable(Extras.class.getName());
        }
        // The HTML is loaded from a string with no base URL, so relative links in it have nothing
        // to resolve against.
        webViewInvoice.loadDataWithBaseURL(null, extras.getInvoice_html(), "text/html", "utf-8", null);
        Utils.setOnClickListener(this, findViewById(iBack));
        ((TextView) findViewById(R.id.tvTitle)).setText(Restring.getString(this, com.obvalin.R.string.view_invoice));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                performBackAction();
                break;
        }
    }

    /**
     * The result carries no data; the caller only learns that the screen closed normally.
     */
    private void performBackAction() {
        Bundle data = new Bundle();
        Intent intent = new Intent();
        intent.putExtras(data);
        setResult(RESULT_OK, intent);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }
}
