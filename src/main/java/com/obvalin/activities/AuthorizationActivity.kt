/*
 * Shows an authorization document in a WebView and collects a social security number and an
 * electronic signature, then posts them with the access token to the insertCheckerFleet endpoint.
 * onCreate calls setContentView first and then runs initView, setListener and setStrings, because
 * each of these looks up views by id in the inflated layout. The consent checkbox stays disabled
 * until the WebView reports that its page has finished loading. Both server outcomes update the
 * shared appManager.fleetInfo, persist it through Dependencies.saveFleetInfo and pass it to
 * LoginDataParser.enBundleAndPassData. Success sets checkerAuthorization to 1, while failure shows
 * the error and changes nothing until the dialog's listener fires.
 */
package com.obvalin.activities

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class AuthorizationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the helpers below run, because every helper resolves its
        // views with findViewById against this layout.
        setContentView(R.layout.activity_authorization)
        initView()
        setListener()
        setStrings()
    }

    /***
     *   Used for fetching Strings from string resource file According to selected language .
     */
    private fun setStrings() {
        // The floating label and the hint use the same resource, so the field shows the same
        // wording whether it is empty or filled; tvElectronicSignature below reuses that text too.
        findViewById<MaterialEditText>(R.id.metSignature).setFloatingLabelText(
            Restring.getString(
                this,
                R.string.electronic_signature
            )
        )
        findViewById<MaterialEditText>(R.id.metSignature).setHint(
            Restring.getString(
                this,
                R.string.electronic_signature
            )
        )
        findViewById<MaterialEditText>(R.id.metSSN).setFloatingLabelText(
            Restring.getString(
                this,
                R.string.social_security_number
            )
        )
        findViewById<MaterialEditText>(R.id.metSSN).setHint(
            Restring.getString(
                this,
                R.string.social_security_number
            )
        )
        findViewById<TextView>(R.id.tvSSNLabel).setText(
            Restring.getString(
                this,
                R.string.enter_your_social_security_number
            )
        )
        findViewById<TextView>(R.id.tvSSNDescription).setText(
            Restring.getString(
                this,
                R.string.ssn_details_description
            )
        )
        findViewById<TextView>(R.id.tvSignatureLabel).setText(
            Restring.getString(
                this,
                R.string.include_first_middle_name
            )
        )
        findViewById<TextView>(R.id.tvDisclosureHeader).setText(
            Restring.getString(
                this,
                R.string.authorization
            )
        )
        findViewById<AppCompatCheckBox>(R.id.cbAuthorization).setText(
            Restring.getString(
                this,
                R.string.please_check_for_consumer_report
            )
        )
        findViewById<TextView>(R.id.tvElectronicSignature).setText(
            Restring.getString(
                this,
                R.string.electronic_signature
            )
        )
        findViewById<Button>(R.id.btnSubmit).setText(
            Restring.getString(
                this,
                R.string.submit
            )
        )
    }

    private fun setListener() {
        // Submission happens only when validate passes; the checkbox is not validated and is only
        // read later as copy_requested.
        findViewById<Button>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (validate()) {
                    submitAuthorization()
                }
            }
        })
        // The on-screen back row and the system back key share one exit path, through the
        // onBackPressed override below.
        findViewById<LinearLayout>(R.id.llBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        findViewById<TextView>(R.id.tvLogout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                appManager.askUserToLogout(this@AuthorizationActivity)
            }
        })
    }

    /**
     * Replaces the default back behaviour so that leaving this screen always goes through
     * Transition.exit.
     */
    override fun onBackPressed() {
        Transition.exit(this)
    }

    /**
     * Fields are checked in order, SSN first and then signature, and the method returns at the
     * first field that Utils.isEmpty flags with its message, so the signature is checked only
     * after the SSN passes.
     */
    private fun validate(): Boolean {
        if (Utils.isEmpty(
                findViewById<MaterialEditText>(R.id.metSSN),
                Restring.getString(this, R.string.ssn_can_not_be_empty)
            )
        ) {
            return false
        }
        if (Utils.isEmpty(
                findViewById<MaterialEditText>(R.id.metSignature),
                Restring.getString(
                    this,
                    R.string.electronic_signature_can_not_be_empty
                )
            )
        ) {
            return false
        }
        return true
    }


    private fun initView() {
        // Disabled here and re-enabled in onPageFinished below, so the box cannot be ticked before
        // the document has loaded.
        findViewById<AppCompatCheckBox>(R.id.cbAuthorization).isEnabled =
            false
        findViewById<WebView>(R.id.webDocument).getSettings().setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webDocument).getSettings().setJavaScriptEnabled(true)
        // The URL is the third element of checkerDocumentUrl with company_name appended;
        // Uri.encode escapes the name, so a name like "A & B" becomes A%20%26%20B and cannot split
        // the query string.
        findViewById<WebView>(R.id.webDocument).loadUrl(
            appManager.fleetInfo.checkerDocumentUrl.third + "?company_name=" + Uri.encode(appManager.fleetInfo.companyName)
        )
        // The page stays hidden behind the progress bar until loading completes.
        findViewById<WebView>(R.id.webDocument).setVisibility(View.GONE)
        findViewById<ProgressBar>(R.id.pbWebLoader).setVisibility(View.VISIBLE);
        findViewById<WebView>(R.id.webDocument).setWebViewClient(object : WebViewClient() {
            // The page is revealed, the spinner is hidden and the checkbox is unlocked once
            // loading completes.
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<WebView>(R.id.webDocument).setVisibility(View.VISIBLE);
                findViewById<ProgressBar>(R.id.pbWebLoader).setVisibility(View.GONE);
                findViewById<AppCompatCheckBox>(R.id.cbAuthorization).isEnabled =
                    true
            }
        })
    }

    private fun submitAuthorization() {
        // The request map carries four parameters: access_token, signed_name, ssn_number and
        // copy_requested.
        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(this))
        builder.add(
            "signed_name",
            findViewById<MaterialEditText>(R.id.metSignature).getText().toString()
        )
        builder.add(
            "ssn_number",
            findViewById<MaterialEditText>(R.id.metSSN).getText().toString()
        )
        // Sent as 1 when the consent box is ticked and 0 otherwise.
        builder.add(
            "copy_requested",
            if (findViewById<AppCompatCheckBox>(R.id.cbAuthorization).isChecked) 1 else 0
        )

        // The request is queued asynchronously; success or failure runs later on the
        // ResponseResolver callbacks.
        RestClient.getApiInterface(this).insertCheckerFleet(builder.build().map)
            .enqueue(object : ResponseResolver<CommonResponse>(this, true, false) {
                override fun success(commonResponse: CommonResponse) {
                    // The shared fleetInfo is read, modified and assigned back, then saved, so the
                    // stored copy matches the object handed to LoginDataParser.
                    val fleetInfo = appManager.fleetInfo
                    fleetInfo.checkerAuthorization = 1
                    appManager.fleetInfo = fleetInfo
                    Dependencies.saveFleetInfo(this@AuthorizationActivity, fleetInfo)
                    val parser = LoginDataParser(this@AuthorizationActivity)
                    parser.enBundleAndPassData(fleetInfo)
                }

                override fun failure(error: APIError<*>) {
                    // The server's error message is shown, and the state change inside
                    // performPostAlertAction runs only when the dialog's listener is triggered.
                    AlertDialog.Builder(this@AuthorizationActivity)
                        .message(error.getMessage())
                        .listener(object : AlertDialog.Listener {
                            override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                val fleetInfo = appManager.fleetInfo
                                // Resets checkerAuthorization to 0 and sets registration_status to
                                // 6, then follows the same save-and-forward steps as the success
                                // path.
                                fleetInfo.checkerAuthorization = 0
                                fleetInfo.registration_status = 6;
                                appManager.fleetInfo = fleetInfo
                                Dependencies.saveFleetInfo(this@AuthorizationActivity, fleetInfo)
                                val parser = LoginDataParser(this@AuthorizationActivity)
                                parser.enBundleAndPassData(fleetInfo)
                            }
                        })
                        .build()
                        .show()
                }
            })
    }


}
