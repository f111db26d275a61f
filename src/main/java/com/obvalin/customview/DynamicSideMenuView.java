/*
 * Builds one side menu row from a DynamicMenuOptions entry. Tapping the row opens
 * DynamicSideMenuWebView for a result, passing the entry's url and name in a Bundle.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.DynamicSideMenuWebView;
import com.obvalin.model.DynamicMenuOptions;
import com.obvalin.utility.Transition;

public class DynamicSideMenuView implements View.OnClickListener {

    private final View view;
    private TextView tvLabel;
    private LinearLayout llDynamicMenuOptions;
    private Activity context;
    private DynamicMenuOptions dynamicMenuOptions;


    public DynamicSideMenuView(Activity context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.side_menu_item, null);
        tvLabel = view.findViewById(R.id.tvLabel);
        llDynamicMenuOptions = view.findViewById(R.id.llDynamicMenuOptions);
    }

    /**
     * Stores the options before attaching the click listener, so openWebView always has an entry
     * to read.
     */
    public View render(DynamicMenuOptions dynamicMenuOptions) {
        this.dynamicMenuOptions = dynamicMenuOptions;
        tvLabel.setText(dynamicMenuOptions.getName());
        llDynamicMenuOptions.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the row container reacts; clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.llDynamicMenuOptions:
                openWebView();
                break;
        }
    }

    private void openWebView() {
        final Bundle args = new Bundle();
        args.putString("url_webview", dynamicMenuOptions.getUrl());
        args.putString("header_webview", dynamicMenuOptions.getName());
        // The name is passed as well as the url, so the opened screen can show it as its header.
        Transition.transitForResult(context, DynamicSideMenuWebView.class, 539, args);

    }
}
