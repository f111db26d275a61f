/*
 * Displays a background check summary in a WebView and requires an acknowledgement checkbox before
 * Next opens DisclosureActivity. onCreate logs an analytics event through AppManager, builds the
 * view and then wires the listeners. The checkbox stays disabled until the page finishes loading.
 * Tapping Next while it is unticked tints it red on API 21 and above and shows a snackbar, and
 * ticking it restores the normal tint.
 */
package com.obvalin.activities

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat

import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class BackgroundCheckActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclosure)
        AppManager.getInstance().logFirebaseEvent("open_checkr_authorization");
        initView()
        setListener()
    }

    private fun setListener() {
        findViewById<Button>(R.id.btnNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Proceeding depends only on the checkbox state at the moment of the tap; nothing
                // else is validated.
                if (findViewById<AppCompatCheckBox>(R.id.cbDisclosure).isChecked) {
                    Transition.startActivity(this@BackgroundCheckActivity, DisclosureActivity::class.java)
                } else {
                    // buttonTintList is set only on API 21 and above, so older devices get just
                    // the snackbar without the red tint.
                    if (Build.VERSION.SDK_INT >= 21) {
                        findViewById<AppCompatCheckBox>(R.id.cbDisclosure)
                            .buttonTintList = ContextCompat.getColorStateList(
                            this@BackgroundCheckActivity
                            , R.color.red
                        )
                    }
                    Utils.snackBar(this@BackgroundCheckActivity, getString(R.string.please_acknowledge_to_proceed))
                }
            }
        })
        findViewById<TextView>(R.id.tvLogout).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                appManager.askUserToLogout(this@BackgroundCheckActivity)
            }
        })

        findViewById<AppCompatCheckBox>(R.id.cbDisclosure)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Only ticking is handled; unticking keeps the current tint, and the box turns
                    // red again only after another Next tap while it is unticked.
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            findViewById<AppCompatCheckBox>(R.id.cbDisclosure)
                                .buttonTintList = ContextCompat.getColorStateList(
                                this@BackgroundCheckActivity
                                , R.color.app_button_normal_color
                            )
                        }
                    }

                }
            })
    }

    private fun initView() {

        // Header, checkbox and button texts come from Restring rather than the layout.
        findViewById<TextView>(R.id.tvDisclosureHeader).text =
            Restring.getString(this, R.string.background_check)
        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).text =
            Restring.getString(this, R.string.i_achknowledge_receipt_of_the_summary)
        findViewById<Button>(R.id.btnNext).text = Restring.getString(this, R.string.next_text)
        // The back row is hidden, so this screen offers no on-screen back control.
        findViewById<LinearLayout>(R.id.llBack).visibility = View.GONE

        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).isEnabled = false

        findViewById<WebView>(R.id.webDocument).getSettings().setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webDocument).getSettings().setJavaScriptEnabled(true)
        // Loads the first element of checkerDocumentUrl, whereas AuthorizationActivity loads the
        // third, with the same Uri-encoded company_name query parameter.
        findViewById<WebView>(R.id.webDocument).loadUrl(
            appManager.getFleetInfo().getCheckerDocumentUrl().first
                + "?company_name="
                + Uri.encode(appManager.getFleetInfo().getCompanyName())
        )
        Log.e("Url", "Checkr Url :: " + findViewById<WebView>(R.id.webDocument).getUrl());
        // The WebView stays hidden behind the progress bar until onPageFinished swaps them and
        // unlocks the checkbox.
        findViewById<WebView>(R.id.webDocument).setVisibility(View.GONE)
        findViewById<ProgressBar>(R.id.pbWebLoader).setVisibility(View.VISIBLE);
        findViewById<WebView>(R.id.webDocument).setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<WebView>(R.id.webDocument).setVisibility(View.VISIBLE);
                findViewById<ProgressBar>(R.id.pbWebLoader).setVisibility(View.GONE);
                findViewById<AppCompatCheckBox>(R.id.cbDisclosure).isEnabled = true
            }
        })

    }

}
