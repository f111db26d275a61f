/*
 * Collects, shows and submits the Stripe Connect payout details for the signed-in fleet: name,
 * date of birth, bank country, currency, account number, routing number and account type, plus
 * business name and tax id for companies. On create it binds the views, sets localized labels,
 * reads the intent extras, loads the country list from a bundled asset and fills the spinners.
 * When the cached fleet info says bank info is no longer required, the screen counts as
 * registered: it fetches the current KYC details, fills the form and renders the extra fields the
 * server lists as needed, and submit sends an update. Otherwise the terms checkbox is shown and
 * submit registers a new account. The extra field views report edits and document choices back
 * through the OnStripListener callbacks, which all write into the shared kycDetails object that
 * the update request later serializes; picked documents come back through onActivityResult.
 */
package com.obvalin.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.StripeCustomFieldAddress;
import com.obvalin.customview.StripeCustomFieldAddressField;
import com.obvalin.customview.StripeCustomFieldDocument;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.listener.OnStripListener;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.kycdetails.Address;
import com.obvalin.model.kycdetails.KycDetails;
import com.obvalin.model.kycdetails.StripeCountry;
import com.obvalin.model.kycdetails.StripeCustomField;
import com.obvalin.model.kycdetails.Verification;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.DocumentUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.TextUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class StripeActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, OnStripListener {

    // Tag used for logging and for the date picker fragment
    private String TAG = CreateTaskActivity.class.getName();
    // Tags to hold the values of type of business
    private int INDIVIDUAL = 0, COMPANY = 1;

    // widgets
    private MaterialEditText metFirstName;
    private MaterialEditText metLastName;
    private MaterialEditText metBusinessName;
    private MaterialEditText metTaxId;
    private Spinner spnCountry, spnCurrency, spnAccountType;
    private MaterialEditText metAccountNumber;
    private MaterialEditText metBusinessPhoneNumber;
    private TextView tvDateOfBirth;
    private TextView tvDateOfBirthLabel;
    private TextView tvCountryLabel;
    private TextView tvCurrencyLabel;
    private TextView tvAccountTypeabel;
    /**
     * Shows the skip text when buttonType is 0 and the history text when it is 1, and is hidden
     * otherwise; onClick reads buttonType again to choose the action.
     */
    private TextView tvSkip;
    private Button btnSubmit;
    /**
     * Container that addRequiredFields empties and refills with one view per extra field or
     * address group, in the order they are added.
     */
    private LinearLayout llBack, llStripeTnc, llRequiredFields;
    private AppCompatCheckBox cbStripeTnC;
    /**
     * Shows the verification status label and color from updateStatus, and is visible only while
     * the screen is in registered mode.
     */
    private TextView tvJobStatus;
    private MaterialEditText metRoutingNumber;
    /**
     * Starts the delete confirmation; setData shows it only for registered accounts.
     */
    private ImageView ivDelete;
    /**
     * The value TextViews mirror the current spinner selections. registerStripeAccount and the
     * update path read the currency from tvCurrencyValue rather than from the spinner.
     */
    private TextView tvStripeTitle, tvCountryValue, tvCurrencyValue, tvAccountTypeValue;


    // data
    private boolean isRegistered;
    /**
     * Created in setStrings, or lazily when a permission result arrives first. The document views
     * and compressAndSaveImageBitmap depend on it.
     */
    private ImageUtils imageUtils;
    /**
     * Read from the intent extras and false when there are none. It controls whether the back row
     * is shown and whether onBackPressed closes the screen.
     */
    private boolean isFromSideMenu;
    private FleetInfo fleetInfo;
    /**
     * Server copy of the account details, null until getStripeDetailsFleet succeeds. The form and
     * custom-field callbacks change it in place, and getUpdateRequestMap serializes it.
     */
    private KycDetails kycDetails;
    /**
     * Parsed from the bundled asset. Its indexes match positions in the country spinner, and the
     * country listener relies on that to map a position back to a country.
     */
    private ArrayList<StripeCountry> stripeCountries;
    /**
     * month is zero-based like Calendar, while the server's date of birth month is one-based.
     * updateData subtracts 1 and both request builders add 1, so March arrives as 3, is stored as
     * 2 and is sent back as 3.
     */
    private int month, dayOfMonth, year;
    /**
     * Currency codes of the selected country, split on commas. Index j matches position j of the
     * currency spinner.
     */
    private String[] currencyList;
    /**
     * Set by the country listener and sent as the bank country when registering or updating.
     */
    private String selectedCountryCode;
    private ScrollView scrollView;
    /**
     * Set by addRequiredFields only when the server asks for the document, and null otherwise. Its
     * getView() is cast to StripeCustomFieldDocument when permissions, images or picked files come
     * back.
     */
    private StripeCustomField stripeCustomField;
    private StripeCustomField additionalStripeCustomField;
    /**
     * Set through isAdditionalDocSelected. It decides which document view gets the permission
     * result and the compressed image.
     */
    private boolean isAdditionalDoc;
    /**
     * 0 shows skip, 1 shows history, and any other value hides the button. It falls back to 2 when
     * the intent has no extras, and to 0 when extras exist but lack the key.
     */
    private int buttonType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe);
        // Views must be bound first, because setStrings and setData write to the widget fields
        // straight away.
        initView();
        setStrings();
        // setData loads stripeCountries through getCountryCodes, and setAdapters iterates that
        // list, so the two calls cannot swap order. The KYC fetch that setData may start answers
        // asynchronously, so the adapters are in place before updateData selects items in them.
        setData();
        setAdapters();
    }


    /**
     * This method is used to set the String obtained from the server or local array on the views
     */
    private void setStrings() {
        // The terms line is built even in registered mode; setData and the fetch callbacks decide
        // whether its container is visible.
        setTermsAndConditions();
        // Required inputs get the asterisk from Utils.getAsterisk appended and parsed as HTML in
        // the hint, while the floating label keeps the plain text.
        metFirstName.setHint(Html.fromHtml(Restring.getString(this, R.string.first_name) + Utils.getAsterisk()));
        metFirstName.setFloatingLabelText(Restring.getString(this, R.string.first_name));
        metLastName.setHint(Html.fromHtml(Restring.getString(this, R.string.last_name) + Utils.getAsterisk()));
        metLastName.setFloatingLabelText(Restring.getString(this, R.string.last_name));
        tvDateOfBirthLabel.setText(Html.fromHtml(Restring.getString(this, R.string.date_of_birth) + Utils.getAsterisk()));
        tvCountryLabel.setText(Restring.getString(this, R.string.country));
        tvCurrencyLabel.setText(Restring.getString(this, R.string.currency));
        metAccountNumber.setHint(Html.fromHtml(Restring.getString(this, R.string.account_number) + Utils.getAsterisk()));
        metAccountNumber.setFloatingLabelText(Restring.getString(this, R.string.account_number));
        metBusinessName.setHint(Html.fromHtml(Restring.getString(this, R.string.business_name) + Utils.getAsterisk()));
        metBusinessName.setFloatingLabelText(Restring.getString(this, R.string.business_name));
        metTaxId.setHint(Html.fromHtml(Restring.getString(this, R.string.business_tax_id) + Utils.getAsterisk()));
        metTaxId.setFloatingLabelText(Restring.getString(this, R.string.business_tax_id));
        tvAccountTypeabel.setText(Restring.getString(this, R.string.account_type));

        ((TextView) findViewById(R.id.tvBankDetailsLabel)).setText(R.string.bank_details);
        tvStripeTitle.setText(Restring.getString(this, R.string.stripe_connect));
        btnSubmit.setText(Restring.getString(this, R.string.submit));
        // Needed by the document views rendered in addRequiredFields and by the image compression
        // in onActivityResult.
        imageUtils = new ImageUtils(this);
    }

    private void setTermsAndConditions() {
        // Only the trimmed terms phrase is clickable. The text before it is plain, so a tap
        // elsewhere in the line does nothing.
        SpannableString termsAndConditionsText = new SpannableString(Restring.getString(this, R.string.terms_and_conditions).trim());
        termsAndConditionsText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Opens the Stripe privacy page through Utils.redirectUserToUrl.
                Utils.redirectUserToUrl(StripeActivity.this, "https://stripe.com/us/privacy");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Drops the underline that ClickableSpan draws by default, so the phrase keeps the
                // TextView's normal look.
                ds.setUnderlineText(false);
            }
        }, 0, termsAndConditionsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final TextView tvStripeTnC1 = findViewById(R.id.tvStripeTnc1);
        tvStripeTnC1.setText(Restring.getString(this, R.string.i_agree_to_stripe));
        tvStripeTnC1.append(" ");
        tvStripeTnC1.append(termsAndConditionsText);
        tvStripeTnC1.append(".");
        // Without LinkMovementMethod the TextView never passes taps to the ClickableSpan. The
        // transparent highlight on the next line hides the colored flash on tap.
        tvStripeTnC1.setMovementMethod(LinkMovementMethod.getInstance());
        tvStripeTnC1.setHighlightColor(Color.TRANSPARENT);
    }

    private void initView() {
        tvDateOfBirth = findViewById(R.id.tvDateOfBirth);
        // The date, country, currency and account rows are wrapped in layouts. The layouts take
        // the clicks and forward them to the date picker or the hidden spinners in onClick.
        RelativeLayout rlDateOf = findViewById(R.id.rlDateOf);
        spnCountry = findViewById(R.id.spnCountry);
        spnCurrency = findViewById(R.id.spnCurrency);
        tvCountryValue = findViewById(R.id.tvCountryValue);
        tvCurrencyValue = findViewById(R.id.tvCurrencyValue);
        RelativeLayout rlCountryParent = findViewById(R.id.rlCountryParent);
        RelativeLayout rlCurrencyParent = findViewById(R.id.rlCurrencyParent);
        llBack = findViewById(com.supervisorapp.agent.R.id.llBack);
        tvStripeTitle = findViewById(R.id.tvStripeTitle);
        llStripeTnc = findViewById(R.id.llStripeTnc);
        metAccountNumber = findViewById(R.id.metAccountNumber);
        tvSkip = findViewById(R.id.tvSkip);
        cbStripeTnC = findViewById(R.id.cbStripeTnC);
        spnAccountType = findViewById(R.id.spnAccountType);
        tvAccountTypeValue = findViewById(R.id.tvAccountTypeValue);
        RelativeLayout rlAccountParent = findViewById(R.id.rlAccountParent);
        metBusinessName = findViewById(R.id.metBusinessName);
        metRoutingNumber = findViewById(R.id.metRoutingNumber);
        metTaxId = findViewById(R.id.metTaxId);
        btnSubmit = findViewById(com.supervisorapp.agent.R.id.btnSubmit);
        metFirstName = findViewById(R.id.metFirstName);
        metLastName = findViewById(R.id.metLastName);
        llRequiredFields = findViewById(R.id.llRequiredFields);
        tvCountryLabel = findViewById(R.id.tvCountryLabel);
        tvCurrencyLabel = findViewById(R.id.tvCurrencyLabel);
        tvDateOfBirthLabel = findViewById(R.id.tvDateOfBirthLabel);
        tvAccountTypeabel = findViewById(R.id.tvAccountTypeabel);
        tvJobStatus = findViewById(R.id.tvJobStatus);
        ivDelete = findViewById(R.id.ivDelete);
        metBusinessPhoneNumber = findViewById(R.id.metBusinessPhoneNumber);
        // The country row and spinner are disabled, so the country comes only from the cached
        // fleet info or the fetched bank details, never from a user pick.
        rlCountryParent.setEnabled(false);
        spnCountry.setEnabled(false);

        // Every listed view goes to this activity's onClick, which dispatches on the view id.
        Utils.setOnClickListener(this, ivDelete, rlDateOf, rlCountryParent, rlCurrencyParent, tvSkip, llBack,
                llStripeTnc, rlAccountParent, btnSubmit);
    }

    private void setData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With extras present, a missing side-menu flag reads as false and a missing button
            // type reads as 0, which shows the skip text.
            fleetInfo = extras.getParcelable(FleetInfo.class.getName());
            isFromSideMenu = extras.getBoolean("is_from_side_menu");
            buttonType = extras.getInt("button_type");
        } else {
            fleetInfo = getAppManager().getFleetInfo();
            buttonType = 2;
        }
        // The app manager's fleet info wins when it exists, and the fleetInfo from the intent is
        // used only as a fallback. Either way, "bank info not required" means registered.
        isRegistered = ((getAppManager().getFleetInfo() != null) ?
                !getAppManager().getFleetInfo().isBankInfoRequired() : !fleetInfo.isBankInfoRequired());
        llBack.setVisibility(isFromSideMenu ? View.VISIBLE : View.GONE);
        // Must run before setAdapters, which builds the country spinner from the list loaded here.
        getCountryCodes();
        // Button type: 0 shows "skip", 1 shows "history", anything else hides the button
        if (buttonType == 0) {
            tvSkip.setText(Restring.getString(this, R.string.skip_text));
        } else if (buttonType == 1) {
            tvSkip.setText(Restring.getString(this, R.string.history));
        } else {
            tvSkip.setVisibility(View.GONE);
        }
        // For a registered account the delete icon is shown and the current details are fetched.
        // For a new one the terms row is shown and the status and delete views are hidden.
        if (isRegistered) {
            ivDelete.setVisibility(View.VISIBLE);
        }
        if (isRegistered) {
            getStripeDetailsFleet();
        } else {
            llStripeTnc.setVisibility(View.VISIBLE);
            Utils.setVisibility(View.GONE, tvJobStatus, ivDelete);
        }
    }

    /**
     * Fills the form from fetched details. A null response calls onBackPressed, which closes the
     * screen only when it was opened from the side menu.
     */
    private void updateData(KycDetails kycDetails) {
        if (kycDetails == null) {
            onBackPressed();
            return;
        }
        Calendar cal = Calendar.getInstance();
        year = kycDetails.getLegalEntity().getDob().getYear();
        // The server month is one-based and Calendar's is zero-based. For example, a stored month
        // 7 becomes 6, and cal.set(year, 6, day) means July.
        month = kycDetails.getLegalEntity().getDob().getMonth() - 1;
        dayOfMonth = kycDetails.getLegalEntity().getDob().getDay();
        cal.set(year, month, dayOfMonth);
        String formattedDate = DateUtils.getInstance().getFormattedDate(cal.getTime(), Dependencies.getDateFormat(this), Dependencies.getLocale(this));
        tvDateOfBirth.setText(formattedDate);
        // Once a date is present the label loses its required asterisk, the same as after
        // onDateSet.
        if (TextUtils.isNotEmpty(formattedDate)) {
            tvDateOfBirthLabel.setText(Html.fromHtml(Restring.getString(this, R.string.date_of_birth)));
        } else {
            tvDateOfBirthLabel.setText(Html.fromHtml(Restring.getString(this, R.string.date_of_birth) + Utils.getAsterisk()));
        }
        metFirstName.setText(kycDetails.getLegalEntity().getFirstName());
        metLastName.setText(kycDetails.getLegalEntity().getLastName());
        // Picks the spinner row whose code matches the bank country, ignoring case. If no code
        // matches, the earlier selection stays. The selection also drives the country listener,
        // which rebuilds the currency list.
        for (int i = 0; i < stripeCountries.size(); i++) {
            if (stripeCountries.get(i).getCode().equalsIgnoreCase(kycDetails.getBankDetails().getCountry())) {
                spnCountry.setSelection(i);
                break;
            }
        }
        metRoutingNumber.setText(kycDetails.getBankDetails().getRoutingNumber());
        // The stored account number is shown behind a fixed mask, for example "1234" as
        // "XXXX-XXXX-XXXX-1234". validateCustomField and getUpdateRequestMap strip every X and
        // dash to get "1234" back for comparison.
        String accountNumber = "XXXX-XXXX-XXXX-" + kycDetails.getBankDetails().getAccountNumber();
        metAccountNumber.setText(accountNumber);
        // Only the exact value "individual" selects the individual row; any other type is treated
        // as a company.
        if (kycDetails.getLegalEntity().getType().equals("individual")) {
            spnAccountType.setSelection(INDIVIDUAL);
        } else {
            spnAccountType.setSelection(COMPANY);
            // The business phone field is shown only when the fetched company phone is non-empty.
            String businessNumber = Utils.assign(kycDetails.getLegalEntity().getCompany_phone(), "");
            if (!Utils.isEmpty(businessNumber)) {
                metBusinessPhoneNumber.setVisibility(View.VISIBLE);
                metBusinessPhoneNumber.setText(businessNumber);
            } else {
                metBusinessPhoneNumber.setVisibility(View.GONE);
            }
            metBusinessName.setText(kycDetails.getLegalEntity().getBusinessName());
            // A registered company that already has a tax id on the server gets the field hidden,
            // so it is not re-entered. Otherwise the stored value, or an empty one, is shown for
            // editing.
            if (isRegistered && !Utils.isEmpty(kycDetails.getLegalEntity().getTaxId())) {
                metTaxId.setVisibility(View.GONE);
            } else {
                metTaxId.setVisibility(View.VISIBLE);
                metTaxId.setText(Utils.assign(kycDetails.getLegalEntity().getTaxId()));
            }
        }
        // updateStatus reads the kycDetails field, not the parameter. That works because the fetch
        // callback assigns the field before calling this method.
        updateStatus();
        // The verification is replaced only after its status has been shown. From here on,
        // document paths from updateDocument and the document checks in validateCustomField use
        // the new object.
        kycDetails.getLegalEntity().setVerification(new Verification());
    }

    private void updateStatus() {
        // Copies the server verification status into the cached fleet info and saves it, then
        // shows the label and color that StripeAccountStatus maps to that status value.
        if (kycDetails == null) return;
        if (getAppManager().getFleetInfo() != null) {
            getAppManager().getFleetInfo().getStripeDetails().setStatus(kycDetails.getLegalEntity().getVerification().getStatus());
            Dependencies.saveFleetInfo(getApplicationContext(), getAppManager().getFleetInfo());
            this.fleetInfo = getAppManager().getFleetInfo();
        }
        tvJobStatus.setVisibility(isRegistered ? View.VISIBLE : View.GONE);

        tvJobStatus.setText(Constants.StripeAccountStatus.getStripeFieldByValue(kycDetails.getLegalEntity().getVerification().getStatus()).label);
        tvJobStatus.setTextColor(ContextCompat.getColor(this, Constants.StripeAccountStatus.getStripeFieldByValue(kycDetails.getLegalEntity().getVerification().getStatus()).colorCode));

    }

    private void setAdapters() {
        ArrayList<String> countryArrayList = new ArrayList<>();
        for (StripeCountry country : stripeCountries) {
            // Each row reads as name followed by the code in parentheses, while the listener looks
            // up the country by position in stripeCountries.
            countryArrayList.add(country.getName() + " (" + country.getCode() + ")");
        }
        ArrayAdapter<String> country = new ArrayAdapter<>(this, R.layout.layout_kyc_spinner_item, countryArrayList);
        spnCountry.setAdapter(country);
        // The last country starts selected. The unregistered branch below or updateData later
        // moves the selection to the real country.
        spnCountry.setSelection(countryArrayList.size() - 1);

        ArrayList<String> accountTypeArrayList = new ArrayList<>();
        accountTypeArrayList.add(Restring.getString(this, R.string.individual));
        accountTypeArrayList.add(Restring.getString(this, R.string.company));
        ArrayAdapter<String> accountType = new ArrayAdapter<>(this, R.layout.layout_kyc_spinner_item, accountTypeArrayList);
        spnAccountType.setAdapter(accountType);

        // On a country change: show its name, split its currencies on commas into a new adapter,
        // and preselect a currency. The fetched bank currency is used when present, otherwise the
        // fleet's Stripe currency. For example, currencies "usd,eur" and currency "EUR" select
        // position 1, because matching ignores case.
        spnCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                tvCountryValue.setText(stripeCountries.get(i).getName());
                currencyList = stripeCountries.get(i).getCurrencies().split(",");
                selectedCountryCode = stripeCountries.get(i).getCode();
                ArrayAdapter<String> currencyArrayAdapter = new ArrayAdapter<>(StripeActivity.this, R.layout.layout_kyc_spinner_item, currencyList);
                spnCurrency.setAdapter(currencyArrayAdapter);
                String currency;
                // The fleet's Stripe currency is the fallback when details are not loaded yet or
                // carry no currency. If nothing in the list matches, the adapter's first entry
                // stays selected.
                if (kycDetails == null || Utils.isEmpty(kycDetails.getBankDetails().getCurrency())) {
                    currency = getAppManager().getFleetInfo().getStripeDetails().getCurrency();

                } else {
                    currency = kycDetails.getBankDetails().getCurrency();
                }
                for (int j = 0; j < currencyList.length; j++) {
                    if (currencyList[j].equalsIgnoreCase(currency)) {
                        spnCurrency.setSelection(j);
                        break;
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Position 0 (individual) hides both business fields. For a company the business name is
        // shown. The tax id is hidden when registered and either no details are loaded or a tax id
        // is already stored; otherwise it is shown and cleared.
        spnAccountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tvAccountTypeValue.setText(accountTypeArrayList.get(position));
                Utils.setVisibility((position == 0) ? View.GONE : View.VISIBLE,
                        metBusinessName, metTaxId);
                if (position == 0) {
                    Utils.setVisibility(View.GONE, metBusinessName, metTaxId);
                } else {
                    if (isRegistered && ((kycDetails == null) || !Utils.isEmpty(kycDetails.getLegalEntity().getTaxId()))) {
                        metTaxId.setVisibility(View.GONE);
                    } else {
                        metTaxId.setVisibility(View.VISIBLE);
                        metTaxId.setText("");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // The bounds check keeps a selection event from indexing past the current currency
                // array, which the country listener can replace at any time.
                if (currencyList != null && currencyList.length > i) {
                    tvCurrencyValue.setText(currencyList[i]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A new registration preselects the country cached in the fleet's Stripe details.
        // Registered accounts get their country from updateData once the fetch returns.
        if (!isRegistered) {
            String stripCountry = getAppManager().getFleetInfo().getStripeDetails().getCountry();
            for (int i = 0; i < stripeCountries.size(); i++) {
                if (stripeCountries.get(i).getCode().equalsIgnoreCase(stripCountry)) {
                    spnCountry.setSelection(i);
                    break;
                }
            }
        }
    }

    private void getStripeDetailsFleet() {
        // create request parameters
        CommonParams.Builder commonParams = new CommonParams.Builder();

        // add the parameters
        commonParams.add("access_token", Dependencies.getAccessToken(this));
        // Version 1 of the connect flow is also sent by registerStripeAccount.
        commonParams.add("stripe_connect_version", 1);

        // fire the request
        RestClient.getApiInterface(this).getStripeDetailsFleet(commonParams.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(final CommonResponse response) {
                // The field is assigned before updateData, because updateStatus, the spinner
                // listeners and addRequiredFields read kycDetails through the field.
                KycDetails kycDetails = response.toResponseModel(KycDetails.class);
                StripeActivity.this.kycDetails = kycDetails;
                llStripeTnc.setVisibility(View.GONE);
                updateData(kycDetails);
                // updateData has already handled a null response by going back, so only the extra
                // fields are skipped here.
                if (kycDetails == null) return;
                addRequiredFields(kycDetails.getFieldsNeeded());
            }

            @Override
            public void failure(APIError error) {
                // Only this specific status code switches the screen into registration mode. Other
                // failures leave the registered state as it was.
                if (error.getStatusCode() == Codes.StatusCode.STRIPE_ERROR_MESSAGE.getStatusCode()) {
                    isRegistered = false;
                    llStripeTnc.setVisibility(View.VISIBLE);
                    tvJobStatus.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns true when any of standardIds appears in the list, comparing case-insensitively, and
     * false for a null or empty list. For example, the list [A, B] with ids (C, b) gives true. The
     * one-id branch gives the same answer as the general loop.
     */
    private boolean isListContains(ArrayList<String> tempFieldsNeed, String... standardIds) {
        if (tempFieldsNeed == null || tempFieldsNeed.isEmpty()) {
            return false;
        }
        if (standardIds.length == 1) {
            for (String id : tempFieldsNeed) {
                if (standardIds[0].equalsIgnoreCase(id)) {
                    return true;
                }
            }
        } else {
            for (String id : standardIds) {
                for (String tempId : tempFieldsNeed) {
                    if (id.equalsIgnoreCase(tempId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the extra-field views from scratch each call. The two address groups appear when
     * the address object exists and has any value, or when any of its five parts is needed; all
     * five parts are then rendered, each flagged required on its own. The SSN and personal id
     * fields show when they have a value or are needed. The two documents, email, phone and
     * company phone show only when needed.
     */
    private void addRequiredFields(ArrayList<String> tempFieldsNeed) {
        if (kycDetails == null) return;
        // Views from an earlier call are removed first, so calling again does not stack duplicate
        // fields.
        llRequiredFields.removeAllViews();

        ArrayList<StripeCustomField> address = new ArrayList<>();
        ArrayList<StripeCustomField> personalAddress = new ArrayList<>();

        Address addressModel = kycDetails.getLegalEntity().getAddress();
        Address personalAddressModel = kycDetails.getLegalEntity().getPersonalAddress();

        if (addressModel != null) {
            if (TextUtils.isNotEmpty(addressModel.getCity()) ||
                    TextUtils.isNotEmpty(addressModel.getLine1()) ||
                    TextUtils.isNotEmpty(addressModel.getLine2()) ||
                    TextUtils.isNotEmpty(addressModel.getPostalCode()) ||
                    TextUtils.isNotEmpty(addressModel.getState()) ||
                    isListContains(tempFieldsNeed,
                            Constants.StripeField.ADDRESS_CITY.id,
                            Constants.StripeField.ADDRESS_LINE_1.id,
                            Constants.StripeField.ADDRESS_LINE_2.id,
                            Constants.StripeField.ADDRESS_POSTAL_CODE.id,
                            Constants.StripeField.ADDRESS_STATE.id)) {

                // Each StripeCustomField carries the field id, the current value (Utils.assign
                // turns a missing value into a default), a label and whether the server lists that
                // exact id as needed.
                address.add(new StripeCustomField(Constants.StripeField.ADDRESS_CITY.id,
                        Utils.assign(addressModel.getCity()),
                        Constants.StripeField.ADDRESS_CITY.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.ADDRESS_CITY.id)));

                address.add(new StripeCustomField(Constants.StripeField.ADDRESS_LINE_1.id,
                        Utils.assign(addressModel.getLine1()),
                        Constants.StripeField.ADDRESS_LINE_1.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.ADDRESS_LINE_1.id)));

                address.add(new StripeCustomField(Constants.StripeField.ADDRESS_LINE_2.id,
                        Utils.assign(addressModel.getLine2()),
                        Constants.StripeField.ADDRESS_LINE_2.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.ADDRESS_LINE_2.id)));

                address.add(new StripeCustomField(Constants.StripeField.ADDRESS_POSTAL_CODE.id,
                        Utils.assign(addressModel.getPostalCode()),
                        Constants.StripeField.ADDRESS_POSTAL_CODE.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.ADDRESS_POSTAL_CODE.id)));

                address.add(new StripeCustomField(Constants.StripeField.ADDRESS_STATE.id,
                        Utils.assign(addressModel.getState()),
                        Constants.StripeField.ADDRESS_STATE.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.ADDRESS_STATE.id)));

            }
        }

        if (personalAddressModel != null) {
            if (TextUtils.isNotEmpty(personalAddressModel.getCity()) ||
                    TextUtils.isNotEmpty(personalAddressModel.getLine1()) ||
                    TextUtils.isNotEmpty(personalAddressModel.getLine2()) ||
                    TextUtils.isNotEmpty(personalAddressModel.getPostalCode()) ||
                    TextUtils.isNotEmpty(personalAddressModel.getState()) ||
                    isListContains(tempFieldsNeed,
                            Constants.StripeField.PERSONAL_ADDRESS_CITY.id,
                            Constants.StripeField.PERSONAL_ADDRESS_LINE_1.id,
                            Constants.StripeField.PERSONAL_ADDRESS_LINE_2.id,
                            Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id,
                            Constants.StripeField.PERSONAL_ADDRESS_STATE.id)) {

                personalAddress.add(new StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_CITY.id,
                        Utils.assign(personalAddressModel.getCity()),
                        Constants.StripeField.PERSONAL_ADDRESS_CITY.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.PERSONAL_ADDRESS_CITY.id)));

                personalAddress.add(new StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_LINE_1.id,
                        Utils.assign(personalAddressModel.getLine1()),
                        Constants.StripeField.PERSONAL_ADDRESS_LINE_1.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.PERSONAL_ADDRESS_LINE_1.id)));

                personalAddress.add(new StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_LINE_2.id,
                        Utils.assign(personalAddressModel.getLine2()),
                        Constants.StripeField.PERSONAL_ADDRESS_LINE_2.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.PERSONAL_ADDRESS_LINE_2.id)));

                personalAddress.add(new StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id,
                        Utils.assign(personalAddressModel.getPostalCode()),
                        Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id)));

                personalAddress.add(new StripeCustomField(Constants.StripeField.PERSONAL_ADDRESS_STATE.id,
                        Utils.assign(personalAddressModel.getState()),
                        Constants.StripeField.PERSONAL_ADDRESS_STATE.label,
                        isListContains(tempFieldsNeed, Constants.StripeField.PERSONAL_ADDRESS_STATE.id)));
            }
        }

        if (!address.isEmpty()) {
            // A group is added as one composite view titled with the localized address heading.
            // The container order here sets the on-screen order.
            View view = new StripeCustomFieldAddress(this).render(Restring.getString(this, R.string.address), address);
            llRequiredFields.addView(view);
        }

        if (!personalAddress.isEmpty()) {
            View view = new StripeCustomFieldAddress(this).render(Restring.getString(this, R.string.personal_address), personalAddress);
            llRequiredFields.addView(view);
        }

        if (TextUtils.isNotEmpty(kycDetails.getLegalEntity().getSsnLast4()) || isListContains(tempFieldsNeed, Constants.StripeField.SSN_LAST_4.id)) {
            // Single fields render as one StripeCustomFieldAddressField each. This activity is
            // passed as the context, and it implements OnStripListener.
            View view = new StripeCustomFieldAddressField(this).render(new StripeCustomField(Constants.StripeField.SSN_LAST_4.id,
                    Utils.assign(kycDetails.getLegalEntity().getSsnLast4()),
                    Constants.StripeField.SSN_LAST_4.label,
                    isListContains(tempFieldsNeed, Constants.StripeField.SSN_LAST_4.id)));
            llRequiredFields.addView(view);
        }

        if (TextUtils.isNotEmpty(kycDetails.getLegalEntity().getPersonalIdNumber()) || isListContains(tempFieldsNeed, Constants.StripeField.PERSONAL_ID_NUMBER.id)) {
            View view = new StripeCustomFieldAddressField(this).render(new StripeCustomField(Constants.StripeField.PERSONAL_ID_NUMBER.id,
                    Utils.assign(kycDetails.getLegalEntity().getPersonalIdNumber()),
                    Constants.StripeField.PERSONAL_ID_NUMBER.label,
                    isListContains(tempFieldsNeed, Constants.StripeField.PERSONAL_ID_NUMBER.id)));
            llRequiredFields.addView(view);
        }

        // The document field object is kept in a field, because permission results, compressed
        // images and picked files later reach its view through stripeCustomField.getView().
        if (isListContains(tempFieldsNeed, Constants.StripeField.DOCUMENT.id)) {
            //For documents
            stripeCustomField = new StripeCustomField(Constants.StripeField.DOCUMENT.id,
                    Utils.assign(kycDetails.getLegalEntity().getVerification().getDocument()),
                    Constants.StripeField.DOCUMENT.label,
                    isListContains(tempFieldsNeed, Constants.StripeField.DOCUMENT.id));
            // The last render argument is false here and true for the additional document, and it
            // tells the two document views apart.
            View documentView = new StripeCustomFieldDocument(this).render(imageUtils, stripeCustomField, isListContains(tempFieldsNeed, Constants.StripeField.DOCUMENT.id), false);
            llRequiredFields.addView(documentView);
        }

        if (isListContains(tempFieldsNeed, Constants.StripeField.ADDITIONAL_DOCUMENT.id)) {
            //For additional documents
            additionalStripeCustomField = new StripeCustomField(Constants.StripeField.ADDITIONAL_DOCUMENT.id,
                    Utils.assign(kycDetails.getLegalEntity().getVerification().getAdditionalDocument()),
                    Constants.StripeField.ADDITIONAL_DOCUMENT.label,
                    isListContains(tempFieldsNeed, Constants.StripeField.ADDITIONAL_DOCUMENT.id));
            View additionalDocumentView = new StripeCustomFieldDocument(this).render(imageUtils, additionalStripeCustomField, isListContains(tempFieldsNeed, Constants.StripeField.ADDITIONAL_DOCUMENT.id), true);
            llRequiredFields.addView(additionalDocumentView);
        }

        // Email, phone and company phone default to an empty string instead of Utils.assign's
        // one-argument default.
        if (isListContains(tempFieldsNeed, Constants.StripeField.EMAIL.id)) {
            View view = new StripeCustomFieldAddressField(this).render(new StripeCustomField(Constants.StripeField.EMAIL.id,
                    Utils.assign(kycDetails.getLegalEntity().getEmail(), ""),
                    Constants.StripeField.EMAIL.label,
                    isListContains(tempFieldsNeed, Constants.StripeField.EMAIL.id)));
            llRequiredFields.addView(view);
        }

        if (isListContains(tempFieldsNeed, Constants.StripeField.PHONE_NUMBER.id)) {
            View view = new StripeCustomFieldAddressField(this).render(new StripeCustomField(Constants.StripeField.PHONE_NUMBER.id,
                    Utils.assign(kycDetails.getLegalEntity().getPhone(), ""),
                    Constants.StripeField.PHONE_NUMBER.label,
                    isListContains(tempFieldsNeed, Constants.StripeField.PHONE_NUMBER.id)));
            llRequiredFields.addView(view);
        }

        if (isListContains(tempFieldsNeed, Constants.StripeField.COMPANY_PHONE_NUMBER.id)) {
            View view = new StripeCustomFieldAddressField(this).render(new StripeCustomField(Constants.StripeField.COMPANY_PHONE_NUMBER.id,
                    Utils.assign(kycDetails.getLegalEntity().getCompany_phone(), ""),
                    Constants.StripeField.COMPANY_PHONE_NUMBER.label,
                    isListContains(tempFieldsNeed, Constants.StripeField.COMPANY_PHONE_NUMBER.id)));
            llRequiredFields.addView(view);
        }
    }

    private void updateStripeDetailsFleet() {
        // Nothing is sent unless every needed custom field has a value and the masked account
        // number was not left in place after a bank change.
        if (!validateCustomField()) return;

        // Create request parameters
        CommonParams.Builder commonParams = getUpdateRequestMap();

        // Fire the request
        RestClient.getApiInterface(this).updateStripeDetailsFleet(commonParams.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(final CommonResponse response) {
                UniversalPojo universalPojo = response.toResponseModel(UniversalPojo.class);
                if (getAppManager().getFleetInfo() != null) {
                    // The status returned by the update is saved into the cached fleet info, the
                    // same way updateStatus saves the fetched one.
                    getAppManager().getFleetInfo().getStripeDetails().setStatus(universalPojo.getStatus());
                    Dependencies.saveFleetInfo(getApplicationContext(), getAppManager().getFleetInfo());
                }
                ProgressDialog.dismiss();
                // The alert's OK button calls onBackPressed, which sets RESULT_OK and closes the
                // screen only when it was opened from the side menu.
                new AlertDialog.Builder(StripeActivity.this)
                        .message(response.getMessage())
                        .button(Restring.getString(StripeActivity.this, R.string.ok_text))
                        .listener((dialogId, bundle) -> {
                            onBackPressed();
                        })
                        .build().show();

            }

            @Override
            public void failure(APIError error) {
                ProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 11: permission request for picking a document
        if (requestCode == 11) {
            if (imageUtils == null) {
                imageUtils = new ImageUtils(this);
            }
            // Counts as granted only when there is at least one result and every result is
            // granted. An empty array, which a cancelled request produces, counts as denied.
            boolean isPermissionGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = false;
                    break;
                }
            }
            // Reopens the document dialog on whichever view isAdditionalDoc currently points to.
            if (isPermissionGranted) {
                ((StripeCustomFieldDocument) (isAdditionalDoc ? additionalStripeCustomField : stripeCustomField).getView()).openDocumentDialog();
            } else {
                Utils.snackBar(this, Restring.getString(this, R.string.permission_was_not_granted_text),
                        getWindow().getDecorView().findViewById(android.R.id.content), 2);
            }
            return;
        }
    }

    /**
     * Returns false and shows a snackbar for the first needed field that is still empty, in
     * fieldsNeeded order. The label is used as a string resource id for the message. For example,
     * if the personal city is needed and empty, the message is the city label followed by "can not
     * be empty".
     */
    private boolean validateCustomField() {
        if (kycDetails == null) return false;
        ArrayList<String> tempFieldsNeed = kycDetails.getFieldsNeeded();
        String errorMessage = null;
        if (kycDetails != null) {
            for (String id : tempFieldsNeed) {
                // The plain-address checks break as soon as one matches. The checks after them
                // reach the break further down only when a branch matched, and an id that matches
                // nothing hits continue and moves on.
                if (id.equalsIgnoreCase(Constants.StripeField.ADDRESS_CITY.id) && Utils.isEmpty(kycDetails.getLegalEntity().getAddress().getCity())) {
                    errorMessage = getString(Constants.StripeField.ADDRESS_CITY.label);
                    break;
                } else if (id.equalsIgnoreCase(Constants.StripeField.ADDRESS_LINE_1.id) && Utils.isEmpty(kycDetails.getLegalEntity().getAddress().getLine1())) {
                    errorMessage = getString(Constants.StripeField.ADDRESS_LINE_1.label);
                    break;
                } else if (id.equalsIgnoreCase(Constants.StripeField.ADDRESS_LINE_2.id) && Utils.isEmpty(kycDetails.getLegalEntity().getAddress().getLine2())) {
                    errorMessage = getString(Constants.StripeField.ADDRESS_LINE_2.label);
                    break;
                } else if (id.equalsIgnoreCase(Constants.StripeField.ADDRESS_POSTAL_CODE.id) && Utils.isEmpty(kycDetails.getLegalEntity().getAddress().getPostalCode())) {
                    errorMessage = getString(Constants.StripeField.ADDRESS_POSTAL_CODE.label);
                    break;
                } else if (id.equalsIgnoreCase(Constants.StripeField.ADDRESS_STATE.id) && Utils.isEmpty(kycDetails.getLegalEntity().getAddress().getState())) {
                    errorMessage = getString(Constants.StripeField.ADDRESS_STATE.label);
                    break;
                }
                if (id.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_CITY.id) && Utils.isEmpty(kycDetails.getLegalEntity().getPersonalAddress().getCity())) {
                    errorMessage = getString(Constants.StripeField.PERSONAL_ADDRESS_CITY.label);
                    break;
                } else if (id.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_LINE_1.id) && Utils.isEmpty(kycDetails.getLegalEntity().getPersonalAddress().getLine1())) {
                    errorMessage = getString(Constants.StripeField.PERSONAL_ADDRESS_LINE_1.label);
                } else if (id.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_LINE_2.id) && Utils.isEmpty(kycDetails.getLegalEntity().getPersonalAddress().getLine2())) {
                    errorMessage = getString(Constants.StripeField.PERSONAL_ADDRESS_LINE_2.label);
                } else if (id.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id) && Utils.isEmpty(kycDetails.getLegalEntity().getPersonalAddress().getPostalCode())) {
                    errorMessage = getString(Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.label);
                } else if (id.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_STATE.id) && Utils.isEmpty(kycDetails.getLegalEntity().getPersonalAddress().getState())) {
                    errorMessage = getString(Constants.StripeField.PERSONAL_ADDRESS_STATE.label);
                } else if (id.equalsIgnoreCase(Constants.StripeField.SSN_LAST_4.id) && Utils.isEmpty(kycDetails.getLegalEntity().getSsnLast4())) {
                    errorMessage = getString(Constants.StripeField.SSN_LAST_4.label);
                } else if (id.equalsIgnoreCase(Constants.StripeField.PERSONAL_ID_NUMBER.id) && Utils.isEmpty(kycDetails.getLegalEntity().getPersonalIdNumber())) {
                    errorMessage = getString(Constants.StripeField.PERSONAL_ID_NUMBER.label);
                } else if (id.equalsIgnoreCase(Constants.StripeField.DOCUMENT.id) && Utils.isEmpty(kycDetails.getLegalEntity().getVerification().getDocument())) {
                    errorMessage = getString(Constants.StripeField.DOCUMENT.label);
                } else if (id.equalsIgnoreCase(Constants.StripeField.ADDITIONAL_DOCUMENT.id) && Utils.isEmpty(kycDetails.getLegalEntity().getVerification().getAdditionalDocument())) {
                    errorMessage = getString(Constants.StripeField.ADDITIONAL_DOCUMENT.label);
                } else {
                    continue;
                }
                break;
            }
            if (Utils.isEmpty(errorMessage)) {
                // Bank details count as modified when the unmasked account number, the currency or
                // the routing number differ from the fetched values. Comparison ignores case, and
                // every X and dash is stripped from the input first.
                boolean isModified = !(Utils.get(metAccountNumber).replace("X", "").replace("-", "").equalsIgnoreCase(kycDetails.getBankDetails().getAccountNumber())
                        && kycDetails.getBankDetails().getCurrency().equalsIgnoreCase(Utils.get(tvCurrencyValue))
                        && kycDetails.getBankDetails().getRoutingNumber().equalsIgnoreCase(Utils.get(metRoutingNumber)));
                // A bank change with the masked number still showing would send the mask digits as
                // the full number. For example, if only the routing number is edited and
                // "XXXX-XXXX-XXXX-1234" is left, the field is cleared and focused, and the user is
                // asked to re-enter it.
                if (isModified && Utils.get(metAccountNumber).contains("X")) {
                    metAccountNumber.setText("");
                    metAccountNumber.requestFocus();
                    Utils.showSoftKeyboard(this, metAccountNumber);
                    Utils.snackBar(this, Restring.getString(this, R.string.please_re_enter_account_number));
                    return false;
                }
            }
        }

        if (Utils.isEmpty(errorMessage)) {
            return true;
        } else {
            Utils.snackBar(this, errorMessage + " " + Restring.getString(this, R.string.can_not_be_empty));
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rlCountryParent:
                // The spinners sit behind their row layouts; performClick opens the spinner's
                // dropdown as if it had been tapped.
                spnCountry.performClick();
                break;

            case R.id.rlAccountParent:
                spnAccountType.performClick();
                break;
            case R.id.rlDateOf:
                stvDateOfBirth();
                break;
            case R.id.rlCurrencyParent:
                spnCurrency.performClick();
                break;

            case R.id.ivDelete:
                deleteAccount();
                break;

            // History opens StripeHistoryActivity for a result with request code 548. Skip records
            // that Stripe Connect was skipped and goes to the home screen. Any other buttonType
            // does nothing here.
            case R.id.tvSkip:
                Bundle bundle = new Bundle();
                bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                if (buttonType == 1) {
                    Transition.transitForResult(this, StripeHistoryActivity.class, 548, bundle);
                } else if (buttonType == 0) {
                    Dependencies.setStripeConnectSkipped(this, true);
                    openHomeScreen();
                }
                break;

            case com.supervisorapp.agent.R.id.llBack:
                Transition.exit(this);
                break;
            case com.supervisorapp.agent.R.id.btnSubmit:
                // validate covers the basic form. Registration needs no fetched details, but an
                // update is sent only when kycDetails has loaded, and the update path runs its own
                // custom-field checks first.
                if (validate()) {
                    if (!isRegistered) {
                        registerStripeAccount();
                    } else if (kycDetails != null) {
                        updateStripeDetailsFleet();
                    }
                    Log.e(TAG, "All Data Validated");
                }
                break;
        }
    }

    private void openHomeScreen() {
        Transition.transit(this, HomeActivity.class);
    }

    /**
     * A method to initiate the stvDateOfBirth
     * picker to obtain the date of birth of the user
     */
    private void stvDateOfBirth() {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setListener(this);
        // The max date stops a future date of birth from being picked.
        datePickerFragment.setMaxDate(System.currentTimeMillis());
        // Preselects only once a date is known from updateData or an earlier pick; otherwise the
        // fragment keeps its own default date.
        if (dayOfMonth != 0 && year != 0) {
            datePickerFragment.setDay(this.dayOfMonth);
            datePickerFragment.setMonth(this.month);
            datePickerFragment.setYear(this.year);
        }
        datePickerFragment.show(this.getSupportFragmentManager(), TAG);
    }


    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is already zero-based, so it is stored as is. The request builders add 1
        // when sending it.
        Calendar cal = Calendar.getInstance();
        cal.set(year, monthOfYear, dayOfMonth);
        this.year = year;
        this.month = monthOfYear;
        this.dayOfMonth = dayOfMonth;
        tvDateOfBirth.setText(DateUtils.getInstance().getFormattedDate(cal.getTime(), Dependencies.getDateFormat(this), Dependencies.getLocale(this)));
        // A picked date makes the field filled, so the label loses its asterisk.
        tvDateOfBirthLabel.setText(Html.fromHtml(Restring.getString(this, R.string.date_of_birth)));
    }

    private void getCountryCodes() {
        String json;
        try {
            // Reads the whole bundled asset into one buffer sized by available(), then decodes it
            // as UTF-8.
            InputStream is = getAssets().open("stripe_country.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            json = null;
        }
        // The country list is the stripe country array of a UniversalPojo parsed by Gson. When the
        // read fails, json is left null.
        stripeCountries = new Gson().fromJson(json, UniversalPojo.class).getStripeCountry();
        Utils.logRequestBody(this.stripeCountries);
    }

    private boolean validate() {
        // Checks run from top to bottom, and only the first failure shows a snackbar and stops
        // submission.
        if (TextUtils.isEmpty(metFirstName)) {
            Utils.snackBar(this, Restring.getString(this, R.string.first_name) + " " + Restring.getString(this, R.string.can_not_be_empty));
            return false;
        }
        if (TextUtils.isEmpty(metLastName)) {
            Utils.snackBar(this, Restring.getString(this, R.string.last_name) + " " + Restring.getString(this, R.string.empty_name_string_message));
            return false;
        }
        if (TextUtils.isEmpty(tvDateOfBirth)) {
            Utils.snackBar(this, Restring.getString(this, R.string.date_of_birth_cannot_be_empty));
            return false;
        }

        if (TextUtils.isEmpty(metAccountNumber)) {
            Utils.snackBar(this, Restring.getString(this, R.string.bank_details_cannot_be_empty));
            return false;
        }

        // The business name is checked only while the field is visible. A new registration always
        // requires it, while a registered account requires it only when the server lists the
        // business name as needed. The tax id check below follows the same rule.
        if (TextUtils.isEmpty(metBusinessName) && (metBusinessName.getVisibility() == View.VISIBLE)) {
            if (!isRegistered) {
                Utils.snackBar(this, Restring.getString(this, R.string.business_name_cannot_be_empty));
                return false;
            } else if ((kycDetails != null) && isListContains(kycDetails.getFieldsNeeded(), Constants.StripeField.BUSINESS_NAME.id)) {
                Utils.snackBar(this, Restring.getString(this, R.string.business_name_cannot_be_empty));
                return false;
            }
        }

        if (TextUtils.isEmpty(metTaxId) && (metTaxId.getVisibility() == View.VISIBLE)) {
            if (!isRegistered) {
                Utils.snackBar(this, Restring.getString(this, R.string.tax_id_cannot_be_empty));
                return false;
            } else if ((kycDetails != null) && isListContains(kycDetails.getFieldsNeeded(), Constants.StripeField.BUSSINESS_TAX_ID.id)) {
                Utils.snackBar(this, Restring.getString(this, R.string.tax_id_cannot_be_empty));
                return false;
            }
        }

        // The terms checkbox is checked only for new registrations, because the terms row is
        // hidden for registered accounts.
        if (!isRegistered && !cbStripeTnC.isChecked()) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_agree_with_terms_and_conditions), 0);
            return false;
        }

        return true;
    }

    /**
     * super is not called, so back closes the screen only when it was opened from the side menu.
     * Otherwise it just sets RESULT_OK and hides the keyboard.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        Utils.hideSoftKeyboard(this);
        if (isFromSideMenu) {
            Transition.exit(this);
        }
    }

    @Override
    public void onCustomFieldUpdated(String key, String value) {
        Log.e(TAG, "\nStripe Key :: " + key);
        // Maps each custom field id onto its setter in kycDetails, ignoring case. Unknown ids, and
        // all calls before the details load, change nothing.
        if (kycDetails != null) {
            if (key.equalsIgnoreCase(Constants.StripeField.ADDRESS_CITY.id)) {
                kycDetails.getLegalEntity().getAddress().setCity(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.ADDRESS_LINE_1.id)) {
                kycDetails.getLegalEntity().getAddress().setLine1(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.ADDRESS_LINE_2.id)) {
                kycDetails.getLegalEntity().getAddress().setLine2(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.ADDRESS_POSTAL_CODE.id)) {
                kycDetails.getLegalEntity().getAddress().setPostalCode(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.ADDRESS_STATE.id)) {
                kycDetails.getLegalEntity().getAddress().setState(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_CITY.id)) {
                kycDetails.getLegalEntity().getPersonalAddress().setCity(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_LINE_1.id)) {
                kycDetails.getLegalEntity().getPersonalAddress().setLine1(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_LINE_2.id)) {
                kycDetails.getLegalEntity().getPersonalAddress().setLine2(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_POSTAL_CODE.id)) {
                kycDetails.getLegalEntity().getPersonalAddress().setPostalCode(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.PERSONAL_ADDRESS_STATE.id)) {
                kycDetails.getLegalEntity().getPersonalAddress().setState(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.SSN_LAST_4.id)) {
                kycDetails.getLegalEntity().setSsnLast4(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.PERSONAL_ID_NUMBER.id)) {
                kycDetails.getLegalEntity().setPersonalIdNumber(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.DOCUMENT.id)) {
                // The document key writes into documentBack, and uploadDocument sends that value
                // as the stripe purpose of the main document upload.
                kycDetails.getLegalEntity().getVerification().setDocumentBack(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.EMAIL.id)) {
                kycDetails.getLegalEntity().setEmail(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.PHONE_NUMBER.id)) {
                kycDetails.getLegalEntity().setPhone(value);
            } else if (key.equalsIgnoreCase(Constants.StripeField.COMPANY_PHONE_NUMBER.id)) {
                kycDetails.getLegalEntity().setCompany_phone(value);
            }
        }
    }

    private void registerStripeAccount() {
        // Strips the display mask so only the digits typed or kept are sent, for example
        // "XXXX-XXXX-XXXX-1234" becomes "1234".
        String accountNumber = Utils.get(metAccountNumber).replace("X", "").replace("-", "");
        // Add the parameters
        CommonParams.Builder commonParams = new CommonParams.Builder();
        commonParams.add("access_token", Dependencies.getAccessToken(this));
        commonParams.add("bank_account_currency", Utils.get(tvCurrencyValue));
        commonParams.add("bank_account_country", selectedCountryCode);
        commonParams.add("bank_account_number", accountNumber);
        // The stored month is zero-based, so 1 is added; a date picked in March is sent as 3.
        commonParams.add("dob_month", month + 1);
        commonParams.add("dob_day", dayOfMonth);
        commonParams.add("dob_year", year);
        commonParams.add("first_name", Utils.get(metFirstName));
        commonParams.add("last_name", Utils.get(metLastName));
        commonParams.add("stripe_connect_version", 1);
        commonParams.add("bank_account_type", (spnAccountType.getSelectedItemPosition() == INDIVIDUAL ? "individual" : "company"));
        // Business name and tax id are added only for the company row. The routing number below is
        // added only when it has data.
        if (spnAccountType.getSelectedItemPosition() == COMPANY) {
            commonParams.add("business_name", Utils.get(metBusinessName));
            commonParams.add("business_tax_id", Utils.get(metTaxId));
        }
        if (Utils.hasData(Utils.get(metRoutingNumber))) {
            commonParams.add("routing_number", Utils.get(metRoutingNumber));
        }

        // Fire the request
        RestClient.getApiInterface(this).registerStripeAccount(commonParams.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(final CommonResponse response) {
                        if (getAppManager().getFleetInfo() != null) {
                            // Setting bank info required to 0 and saving it means the next opening
                            // takes the registered path and fetches these details.
                            getAppManager().getFleetInfo().setBankInfoRequired(0);
                            Dependencies.saveFleetInfo(getApplicationContext(), getAppManager().getFleetInfo());
                        }
                        new AlertDialog.Builder(StripeActivity.this)
                                .message(response.getMessage())
                                .button(Restring.getString(StripeActivity.this, R.string.ok_text))
                                .listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(final int viewId, final Bundle bundle) {
                                        // Opened from the side menu, OK goes back. Opened from the
                                        // onboarding flow, it moves on to the home screen.
                                        if (isFromSideMenu) {
                                            onBackPressed();
                                        } else {
                                            openHomeScreen();
                                        }
                                    }
                                }).build().show();

                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * Builds the update parameters from kycDetails after copying the form into it. It returns an
     * empty builder when no details are loaded, and null if the JSON handling throws.
     */
    private CommonParams.Builder getUpdateRequestMap() {
        CommonParams.Builder commonParams = new CommonParams.Builder();
        if (kycDetails == null) {
            return commonParams;
        }
        String accountNumber = Utils.get(metAccountNumber).replace("X", "").replace("-", "");
        // isModified must be computed before the setters below overwrite the fetched bank details;
        // afterwards the comparison would always match.
        boolean isModified = !(accountNumber.equalsIgnoreCase(kycDetails.getBankDetails().getAccountNumber())
                && kycDetails.getBankDetails().getCurrency().equalsIgnoreCase(Utils.get(tvCurrencyValue))
                && kycDetails.getBankDetails().getRoutingNumber().equalsIgnoreCase(Utils.get(metRoutingNumber)));

        kycDetails.getBankDetails().setAccountNumber(accountNumber);
        kycDetails.getBankDetails().setCountry(selectedCountryCode);
        kycDetails.getBankDetails().setCurrency(Utils.get(tvCurrencyValue));
        kycDetails.getBankDetails().setRoutingNumber(Utils.get(metRoutingNumber));

        // The date of birth goes back one-based, matching what updateData read.
        kycDetails.getLegalEntity().getDob().setDay(dayOfMonth);
        kycDetails.getLegalEntity().getDob().setMonth(month + 1);
        kycDetails.getLegalEntity().getDob().setYear(year);
        kycDetails.getLegalEntity().setType((spnAccountType.getSelectedItemPosition() == INDIVIDUAL ? "individual" : "company"));
        kycDetails.getLegalEntity().setFirstName(Utils.get(metFirstName));
        kycDetails.getLegalEntity().setLastName(Utils.get(metLastName));
        kycDetails.getLegalEntity().setBusinessName(Utils.get(metBusinessName));
        kycDetails.getLegalEntity().setTaxId(Utils.get(metTaxId));
        try {
            // Gson's serialized names ("legal_entity", "bank_details" and the others) are what the
            // removals below look up.
            JSONObject jsonObject = new JSONObject(new Gson().toJson(kycDetails));
            // The tax id, personal id number and SSN last 4 are dropped from the legal entity
            // unless the server lists them as needed, so stored values are not resent.
            if (!isListContains(kycDetails.getFieldsNeeded(), Constants.StripeField.BUSSINESS_TAX_ID.id)) {
                jsonObject.getJSONObject("legal_entity").remove("business_tax_id");
            }
            if (!isListContains(kycDetails.getFieldsNeeded(), Constants.StripeField.PERSONAL_ID_NUMBER.id)) {
                jsonObject.getJSONObject("legal_entity").remove("personal_id_number");
            }
            if (!isListContains(kycDetails.getFieldsNeeded(), Constants.StripeField.SSN_LAST_4.id)) {
                jsonObject.getJSONObject("legal_entity").remove("ssn_last_4");
            }
            // The needed-field list and the verification block only serve this screen, so they are
            // stripped before sending.
            jsonObject.remove("fields_needed");
            jsonObject.getJSONObject("legal_entity").remove("verification");
            // Bank details go out only when isModified found a change. The legal entity and access
            // token are always added.
            if (!isModified) {
                jsonObject.remove("bank_details");
            } else {
                commonParams.add("bank_details", jsonObject.get("bank_details"));
            }
            commonParams.add("access_token", Dependencies.getAccessToken(this));
            commonParams.add("legal_entity", jsonObject.get("legal_entity"));
            return commonParams;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Utils.hideSoftKeyboard(this);
        // Results without RESULT_OK are ignored, so a cancelled pick changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 514 and 515 both end in compressAndSaveImageBitmap. 515 first copies the
                // returned content uri into a file through imageUtils, and a read failure there
                // shows a snackbar.
                case 514:
                    // Compress and save the image bitmap
                    compressAndSaveImageBitmap();
                    break;

                case 515:
                    try {
                        // Copy the uri to file as it does not provide a path to the file
                        imageUtils.copyFileFromUri(data.getData());

                        // Compress and save the image bitmap
                        compressAndSaveImageBitmap();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text) + " , " + Restring.getString(this, R.string.please_try_again_later), 0);
                    }
                    break;
                // 546 handles a file picked for the main document and 557 one for the additional
                // document. Each needs a resolvable path with a known MIME type in the accepted
                // list, and anything else shows the unsupported-document alert.
                case 546:
                    String filePath = DocumentUtils.getFilePath(this, data.getData());
                    if (Utils.isEmpty(filePath) || Utils.getMimeType(filePath) == null) {
                        new AlertDialog.Builder(this)
                                .message(Restring.getString(this, R.string.unsupported_documented_added))
                                .button(Restring.getString(this, R.string.ok_text))
                                .listener((dialogId, bundle) -> {

                                })
                                .build().show();
                    } else {
                        String mimeType = Utils.getMimeType(filePath);
                        if (mimeType.equals("text/csv") ||
                                mimeType.equals("text/comma-separated-values") ||
                                mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                                mimeType.equals("image/jpeg") ||
                                mimeType.equals("application/pdf") ||
                                mimeType.equals("image/png") ||
                                mimeType.equals("application/vnd.ms-excel") ||
                                mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                                mimeType.equals("application/msword") ||
                                mimeType.equals("image/gif")) {
                            if (stripeCustomField != null) {
                                // The type passed on is the third "&&"-separated part of a
                                // "captions" extra when one is present, otherwise the MIME type
                                // from the path's extension. For example, captions "a&&b&&pdf"
                                // give "pdf".
                                String extension = Utils.hasData(data.getStringExtra("captions")) ? data.getStringExtra("captions").split("&&")[2] : getMimeType(filePath);
                                ((StripeCustomFieldDocument) stripeCustomField.getView()).uploadCustomFieldDocument(filePath, extension);
                            }
                        } else {
                            new AlertDialog.Builder(this)
                                    .message(Restring.getString(this, R.string.unsupported_documented_added))
                                    .button(Restring.getString(this, R.string.ok_text))
                                    .listener((dialogId, bundle) -> {

                                    })
                                    .build().show();
                        }
                    }
                    break;
                case 557:
                    String filePathAdditionalDoc = DocumentUtils.getFilePath(this, data.getData());
                    if (Utils.isEmpty(filePathAdditionalDoc) || Utils.getMimeType(filePathAdditionalDoc) == null) {
                        new AlertDialog.Builder(this)
                                .message(Restring.getString(this, R.string.unsupported_documented_added))
                                .button(Restring.getString(this, R.string.ok_text))
                                .listener((dialogId, bundle) -> {

                                })
                                .build().show();
                    } else {
                        String mimeType = Utils.getMimeType(filePathAdditionalDoc);
                        if (mimeType.equals("text/csv") ||
                                mimeType.equals("text/comma-separated-values") ||
                                mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                                mimeType.equals("image/jpeg") ||
                                mimeType.equals("application/pdf") ||
                                mimeType.equals("image/png") ||
                                mimeType.equals("application/vnd.ms-excel") ||
                                mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                                mimeType.equals("application/msword") ||
                                mimeType.equals("image/gif")) {
                            if (additionalStripeCustomField != null) {
                                String extension = Utils.hasData(data.getStringExtra("captions")) ? data.getStringExtra("captions").split("&&")[2] : getMimeType(filePathAdditionalDoc);
                                ((StripeCustomFieldDocument) additionalStripeCustomField.getView()).uploadCustomFieldDocument(filePathAdditionalDoc, extension);
                            }
                        } else {
                            new AlertDialog.Builder(this)
                                    .message(Restring.getString(this, R.string.unsupported_documented_added))
                                    .button(Restring.getString(this, R.string.ok_text))
                                    .listener((dialogId, bundle) -> {

                                    })
                                    .build().show();
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the MIME type that MimeTypeMap maps to the extension in the path or url, or null
     * when the extension is missing or unknown.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * A method to compress and save image
     */
    private void compressAndSaveImageBitmap() {
        // Compress the image
        String imagePath = imageUtils.compressImage();
        // A null result from compressImage means the image could not be read; nothing is uploaded
        // and a snackbar is shown.
        if (imagePath == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
            return;
        }
        // isAdditionalDoc, set through isAdditionalDocSelected, decides which document view
        // uploads the compressed image, always with the type "image/pjpeg".
        if (isAdditionalDoc) {
            ((StripeCustomFieldDocument) additionalStripeCustomField.getView()).uploadCustomFieldDocument(imagePath, "image/pjpeg");
        } else {
            ((StripeCustomFieldDocument) stripeCustomField.getView()).uploadCustomFieldDocument(imagePath, "image/pjpeg");
        }
    }

    @Override
    public void updateDocument(String path, boolean isAdditional) {
        // An empty path or missing details are ignored. Otherwise the path is stored on the
        // current verification and the matching file upload starts at once.
        if (kycDetails == null || Utils.isEmpty(path)) {
            return;
        }
        if (!isAdditional) {
            kycDetails.getLegalEntity().getVerification().setDocument(path);
        } else {
            kycDetails.getLegalEntity().getVerification().setAdditionalDocument(path);
        }
        uploadDocument(isAdditional);
    }

    /**
     * Sends one document as a multipart request. The additional document uses the key
     * stripe_additional_doc with the purpose "additional_verification". The main one uses
     * stripe_doc with the purpose held in documentBack, set through onCustomFieldUpdated.
     */
    private void uploadDocument(boolean isAdditional) {
        if (kycDetails == null) return;
        // The progress dialog is shown here and dismissed in both callbacks. The resolver is built
        // with false in its second argument, unlike the other requests.
        ProgressDialog.show(this);
        MultipartParams.Builder multiPartParmas = new MultipartParams.Builder();
        multiPartParmas.add("access_token", Dependencies.getAccessToken(this));
        if (isAdditional) {
            multiPartParmas.add("stripe_purpose", "additional_verification");
            multiPartParmas.addFile("stripe_additional_doc", new File(kycDetails.getLegalEntity().getVerification().getAdditionalDocument()));
        } else {
            multiPartParmas.addFile("stripe_doc", new File(kycDetails.getLegalEntity().getVerification().getDocument()));
            multiPartParmas.add("stripe_purpose", (kycDetails != null) ? kycDetails.getLegalEntity().getVerification().getDocumentBack() : "");
        }
        // Fire the request
        RestClient.getApiInterface(this).updateStripeDocsFleet(multiPartParmas.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(final CommonResponse response) {
                        ProgressDialog.dismiss();
                    }

                    @Override
                    public void failure(APIError error) {
                        ProgressDialog.dismiss();
                    }
                });
    }

    /**
     * A method to display a alert dialog with options
     */
    private void deleteAccount() {
        new OptionsDialog.Builder(this)
                .message(Restring.getString(this, R.string.do_you_want_to_delete_you_account))
                .positiveButton(Restring.getString(this, R.string.ok_text))
                .negativeButton(Restring.getString(this, R.string.cancel_text))
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogId, Bundle bundle) {
                        CommonParams.Builder commonParams = new CommonParams.Builder();
                        commonParams.add("access_token", Dependencies.getAccessToken(StripeActivity.this));
                        // Sends an empty account id when no details are loaded.
                        commonParams.add("account_id", (kycDetails != null) ? kycDetails.getAccountId() : "");
                        RestClient.getApiInterface(StripeActivity.this).deleteStripeAccount(commonParams.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(StripeActivity.this, true, true) {
                            @Override
                            public void success(final CommonResponse response) {
                                if (getAppManager().getFleetInfo() != null) {
                                    // Marking bank info as required again and saving it sends the
                                    // next opening of this screen through registration.
                                    getAppManager().getFleetInfo().setBankInfoRequired(1);
                                    Dependencies.saveFleetInfo(getApplicationContext(), getAppManager().getFleetInfo());
                                }
                                new AlertDialog.Builder(StripeActivity.this)
                                        .message(response.getMessage())
                                        .button(Restring.getString(StripeActivity.this, R.string.ok_text))
                                        .listener(new AlertDialog.Listener() {
                                            @Override
                                            public void performPostAlertAction(final int viewId, final Bundle bundle) {
                                                // onBackPressed closes the screen only when it was
                                                // opened from the side menu.
                                                onBackPressed();
                                            }
                                        }).build().show();

                            }

                            @Override
                            public void failure(APIError error) {

                            }
                        });
                    }

                    @Override
                    public void performNegativeAction(int dialogId, Bundle bundle) {

                    }

                }).build().show();

    }

    @Override
    public void isAdditionalDocSelected(boolean isAdditionalDoc) {
        // Called by a document view before it asks for permissions or picks an image, so later
        // results reach the same view.
        this.isAdditionalDoc = isAdditionalDoc;
    }
}
