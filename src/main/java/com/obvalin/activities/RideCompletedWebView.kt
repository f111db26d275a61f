/*
 * Shows a completed ride's invoice, which arrives as HTML inside the Extras parcelable, in a
 * JavaScript-enabled WebView under a localized title. The back link and the system back button
 * both run performBackAction. performBackAction starts HomeActivity with the fleet info bundled
 * in, rather than simply popping this screen.
 */
package com.obvalin.activities

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import com.supervisorapp.agent.R
import com.obvalin.HomeActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class RideCompletedWebView : BaseActivity(), View.OnClickListener {

    /**
     * Id of the back link. It is used both to attach the listener and to recognise the view in
     * onClick.
     */
    private val iBack = R.id.llBack

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_ride_completed_web_view)
        val webViewInvoice: WebView = findViewById(com.obvalin.R.id.webViewInvoice)
        val webSettings: WebSettings = webViewInvoice.getSettings()
        webSettings.setJavaScriptEnabled(true)
        // Extras are stored under the class's fully qualified name. Missing intent extras throw
        // here, and a missing parcel throws on the invoice load below.
        val extras: Extras? = intent.getExtras()!!.getParcelable(Extras::class.java.name)
        findViewById<TextView>(com.obvalin.R.id.tvTitle).text= Restring.getString(this,com.obvalin.R.string.ride_completed)
        // The invoice arrives as ready-made HTML
        webViewInvoice.loadDataWithBaseURL(null, extras!!.getInvoice_html(), "text/html", "utf-8", null)
        // Registers this activity as the back link's click listener, so clicks reach onClick.
        Utils.setOnClickListener(this, findViewById<View>(iBack))
    }

    override fun onClick(view: View) {
        // Only the back link is handled; clicks on any other view do nothing.
        if (view.id == iBack) {
            performBackAction()
        }
    }

    private fun performBackAction() {
        val bundle=Bundle()
        // Fleet info is keyed by FleetInfo's class name. The cast to Parcelable? fails at runtime
        // if the returned value is not Parcelable.
        bundle.putParcelable(FleetInfo::class.java.name, Dependencies.getFleetInfo(this) as Parcelable?)
        Transition.transit(this, HomeActivity::class.java,true, bundle);
    }

    override fun onBackPressed() {
        // The system back button follows the same path as the back link.
        performBackAction()
    }
}
