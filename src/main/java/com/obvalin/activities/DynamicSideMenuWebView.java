/*
 * Shows a web page inside the activity: the header text and URL arrive as intent extras, and the
 * page loads into a WebView while a shimmer placeholder covers the content. reloadWebView hides
 * the swipe container and starts the shimmer, and MyWebViewClient.onPageFinished reverses that
 * once loading ends. Every load, including pull-to-refresh, therefore follows the same sequence:
 * show the placeholder, load, then reveal. Links opened inside the page stay in the same WebView.
 * Both the close control and the system back button finish with RESULT_OK through one exit path.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.obvalin.R;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class DynamicSideMenuWebView extends BaseActivity implements View.OnClickListener {

    /**
     * View id of the close control; onClick compares clicked view ids against it.
     */
    private final int iCloseMenu = R.id.llCloseMenu;
    private WebView webView;
    private SwipeRefreshLayout swipeContainer;
    private ShimmerFrameLayout shimmerFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_web_view);
        bindViews();
    }

    private void bindViews() {
        webView = findViewById(com.supervisorapp.agent.R.id.webViewInvoice);
        swipeContainer = findViewById(R.id.swipeContainer);
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        // The shimmer is started by hand in reloadWebView rather than on attach, then loops with
        // no pause until a page finishes loading.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);

        TextView tvLabel = findViewById(R.id.tvLabel);
        // Fallbacks for when the intent has no extras at all; getString still returns null for a
        // missing key, so header or url can be null.
        String header = "";
        String url = "";
        if (getIntent().getExtras() != null) {
            header = getIntent().getExtras().getString("header_webview");
            url = getIntent().getExtras().getString("url_webview");
        }
        // The custom client is set before the first load so that its onPageFinished also hides the
        // placeholder for that first page.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        tvLabel.setText(header);
        reloadWebView(url);
        Utils.setOnClickListener(this, findViewById(iCloseMenu));
        // Copied into an effectively final local so the refresh listener can capture it; a refresh
        // always reloads the starting URL, not the page the user navigated to.
        String finalUrl = url;
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadWebView(finalUrl);
            }
        });
    }

    /**
     * Keeps link navigation inside this WebView and ends the loading state when a page finishes.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Returning true tells the WebView the app handled the navigation, so the explicit
            // loadUrl is what opens the link in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                view.loadUrl(request.getUrl().toString());
                Log.e("URL", "" + request.getUrl().toString());
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            Log.e("URL", "" + url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Runs for every finished load, including in-page navigation and refreshes, and clears
            // both the shimmer and the swipe spinner.
            shimmerFrameLayout.setVisibility(View.GONE);
            swipeContainer.setVisibility(View.VISIBLE);
            swipeContainer.setRefreshing(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == iCloseMenu) {
            performBackAction();
        }
    }


    /**
     * Shared by the close control and the back button, so the caller always receives RESULT_OK
     * before the exit transition.
     */
    private void performBackAction() {
        setResult(Activity.RESULT_OK);
        Transition.exit(this);
    }


    /**
     * Hides the content and shows the shimmer first; only onPageFinished makes the content visible
     * again.
     */
    private void reloadWebView(String url) {
        swipeContainer.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmerAnimation();
        webView.loadUrl(url);
    }


    @Override
    public void onBackPressed() {
        performBackAction();
    }
}
