/*
 * Shows a disclosure document in a WebView and only lets the user move on to AuthorizationActivity
 * once they tick an acknowledgement checkbox. onCreate inflates the layout, and initView sets the
 * labels, disables the checkbox and starts loading the document. setListener then wires the
 * buttons. The WebViewClient turns the checkbox on when the page finishes, so it cannot be ticked
 * before the document has appeared. The checkbox tint acts as a cue on API 21 and above: pressing
 * Next while it is unchecked turns it red, and ticking it restores the normal button colour.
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
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class DisclosureActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclosure)
        initView()
        setListener()
    }

    private fun setListener() {
        findViewById<Button>(R.id.btnNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The state is read at click time, and the checkbox stays disabled until loading
                // finishes, so Next only proceeds after the document has loaded and been
                // acknowledged.
                if (findViewById<AppCompatCheckBox>(R.id.cbDisclosure).isChecked) {
                    Transition.startActivity(this@DisclosureActivity, AuthorizationActivity::class.java)
                } else {
                    // Tint the checkbox red to point the user at the missing acknowledgement
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).buttonTintList = ContextCompat.getColorStateList(this@DisclosureActivity, R.color.red);
                    }
                    Utils.snackBar(this@DisclosureActivity, this@DisclosureActivity.getString(R.string.please_acknowledge_to_proceed))
                }
            }
        });

        findViewById<LinearLayout>(R.id.llBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Calls the overridden onBackPressed, so the back link and the system back button
                // both leave through Transition.exit.
                onBackPressed()
            }
        });

        findViewById<TextView>(R.id.tvLogout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                appManager.askUserToLogout(this@DisclosureActivity)
            }
        });

        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Only ticking resets the tint. Unticking leaves the current tint in place until
                // Next is pressed again.
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).buttonTintList = ContextCompat.getColorStateList(this@DisclosureActivity, R.color.app_button_normal_color);
                    }
                }
            }
        });
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }

    private fun initView() {
        // Labels are set through Restring.getString, whereas the snackbar message uses the plain
        // getString.
        findViewById<TextView>(R.id.tvDisclosureHeader).setText(Restring.getString(this, R.string.disclosure));
        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).setText(Restring.getString(this, R.string.i_achknowlodge_receipt_of_the_disclosure));
        findViewById<Button>(R.id.btnNext).setText(Restring.getString(this, R.string.next_text));
        findViewById<TextView>(R.id.tvLogout).setText(Restring.getString(this, R.string.logout));
        // The disclosure can only be acknowledged once the document has loaded
        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).setEnabled(false);

        findViewById<WebView>(R.id.webDocument).getSettings().setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webDocument).getSettings().setJavaScriptEnabled(true)
        // The document address is the second component of checkerDocumentUrl with a company_name
        // query appended. Uri.encode escapes the name, so "A & B" is sent as "A%20%26%20B".
        findViewById<WebView>(R.id.webDocument).loadUrl(appManager.fleetInfo.checkerDocumentUrl.second + "?company_name=" + Uri.encode(appManager.fleetInfo.companyName))
        // The WebView stays hidden behind the spinner until onPageFinished swaps the two.
        findViewById<WebView>(R.id.webDocument).setVisibility(View.GONE)
        findViewById<ProgressBar>(R.id.pbWebLoader).setVisibility(View.VISIBLE)

        findViewById<WebView>(R.id.webDocument).setWebViewClient(object : WebViewClient() {
            // If this fires more than once, the same swap and enable just repeat with no further
            // effect.
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<WebView>(R.id.webDocument).setVisibility(View.VISIBLE)
                findViewById<ProgressBar>(R.id.pbWebLoader).setVisibility(View.GONE)
                findViewById<AppCompatCheckBox>(R.id.cbDisclosure).setEnabled(true);
            }
        });

    }
}
