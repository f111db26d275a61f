/*
 * Tests for the agent wallet and the bank-payout screens. They set up server state in one of two
 * ways: through the app's own REST interface with the signed-in access token (changing job 1003's
 * status, registering a bank account), or by changing fleet settings in the fake store. The screen
 * is then opened with Transition or from the side menu. Each test checks both the views and the
 * account stored under fleet "101". bankScreen turns payouts on, signs in, registers an account
 * and opens the side menu's payment details. register takes extra fields as name-value pairs, and
 * account reads the stored account back.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.obvalin.activities.AgentWalletActivity;
import com.obvalin.activities.StripeActivity;
import com.obvalin.activities.StripeHistoryActivity;
import com.obvalin.model.FleetInfo;
import com.obvalin.appdata.Dependencies;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;
import com.obvalin.utility.Transition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The wallet (balances, the day's transactions, filters and search); the bank transfer history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class WalletTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void todaysEarningShowsInTheWalletAndFiltersNarrowTheDay() throws Exception {
        Activity home = app.signIn("agent1@example.com", "secret1");
        // Job 1003 is moved to status 1 and then 2 through the same changeJobStatus call the app
        // uses, and each call must answer 200.
        for (int status : new int[]{1, 2}) { // today's appointment completed: the server credits the wallet
            CommonParams p = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(home))
                    .add("job_id", 1003).add("job_status", status).add("lat", 52.52).add("lng", 13.40).build();
            assertEquals(200, RestClient.getApiInterface(home).changeJobStatus(p.getMap()).execute().body().getStatus());
        }
        Transition.startActivity(home, AgentWalletActivity.class);
        assertTrue(app.waitIdle() instanceof AgentWalletActivity);
        assertEquals("0.90", app.text("tvWalletBalanceValue")); // 8.40 - 12.50 + 5.00
        assertEquals("25.00", app.text("tvCreditBalanceValue"));
        assertTrue(app.tree(), app.shows("Description: Earnings for task 1003"));

        // Opens the filter panel, keeps only debit transactions and applies the filter. The
        // earning no longer shows, and "No result found" takes its place. The 700 ms waits give
        // the panel time between clicks.
        app.click("llFilterIcon");
        app.waitFor(700);
        app.click("llTransactionBar");
        app.click("rl_filter_transaction_debit");
        app.click("btnApplyFilter");
        app.waitFor(700);
        assertFalse(app.tree(), app.shows("Description: Earnings for task 1003"));
        assertTrue(app.tree(), app.shows("No result found"));

        app.click("llFilterIcon");
        app.waitFor(700);
        // Clears the transaction type and searches for "APT-1003". The earning shows again, so the
        // search matches it.
        app.click("rl_clear_transaction_type");
        app.type("etSearch", "APT-1003");
        app.click("btnApplyFilter");
        app.waitFor(700);
        assertTrue(app.tree(), app.shows("Description: Earnings for task 1003"));

        app.click("llDate"); // the calendar's view button with no day picked keeps the day
        app.waitFor(1000);
        app.click("btnViewTasks");
        app.waitFor(1000);
        assertTrue(app.tree(), app.shows("Description: Earnings for task 1003"));
    }

    @Test
    public void transferHistoryListsEachCompletedTasksPayout() throws Exception {
        Activity home = app.signIn("agent1@example.com", "secret1");
        // A US account in USD is registered first, so the history shows that account's currency.
        register(home, "US", "USD");
        Bundle extras = new Bundle();
        extras.putBoolean("is_from_side_menu", true);
        // Opened for a result with request code 548 and is_from_side_menu set, the same way the
        // bank-screen test below opens StripeActivity.
        Transition.transitForResult(home, StripeHistoryActivity.class, 548, extras);
        assertTrue(app.waitIdle() instanceof StripeHistoryActivity);
        assertTrue(app.tree(), app.shows("#1004"));
        assertTrue(app.tree(), app.shows("Reason: No verified bank account"));
        assertTrue(app.tree(), app.tree().contains(" USD\"")); // the account's currency
    }

    @Test
    public void bankAccountIsRegisteredOnlyWithEveryRequiredFieldAndTheTerms() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        Bundle extras = new Bundle(); // as home's payment details entry does for an agent without an account
        // Passes on the FleetInfo parcelable that the home activity was started with. button_type
        // 1 is passed as it stands.
        extras.putParcelable(FleetInfo.class.getName(), home.getIntent().getExtras().getParcelable(FleetInfo.class.getName()));
        extras.putBoolean("is_from_side_menu", true);
        extras.putInt("button_type", 1);
        Transition.transitForResult(home, StripeActivity.class, 548, extras);
        assertTrue(app.waitIdle() instanceof StripeActivity);
        assertEquals("United States", app.text("tvCountryValue")); // the list's last (the fleet has no account yet)
        app.type("metFirstName", "Anna");
        app.type("metLastName", "Schmidt");
        app.click("rlDateOf");
        // Accepts the date-of-birth picker with its preset date by pressing the latest dialog's
        // positive button.
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        app.type("metAccountNumber", "DE89370400440532013000");
        app.snackbarGone(); // "No bank account is registered yet"
        app.click("btnSubmit");
        // Submitting without ticking the terms shows the terms message, and the store confirms
        // that no account was created.
        assertTrue(app.tree(), app.shows("Please agree with terms and conditions"));
        assertFalse(app.server.store().fleetInfo("101").has("_stripe_account"));

        app.click("cbStripeTnC");
        app.snackbarGone();
        app.click("btnSubmit");
        com.google.gson.JsonObject account = app.server.store().fleetInfo("101").getAsJsonObject("_stripe_account");
        // The stored account_number is the last four characters of the typed number, and country
        // and currency follow the United States selected on screen.
        assertEquals("3000", account.getAsJsonObject("bank_details").get("account_number").getAsString());
        assertEquals("US", account.getAsJsonObject("bank_details").get("country").getAsString());
        assertEquals("USD", account.getAsJsonObject("bank_details").get("currency").getAsString());
        assertEquals("Schmidt", account.getAsJsonObject("legal_entity").get("last_name").getAsString());
    }

    @Test
    public void agentWhoseFleetNeedsBankDetailsLandsOnTheBankScreenAfterSignIn() {
        // With both fleet settings on, sign-in goes to StripeActivity before home.
        app.server.store().setFleetSetting("101", "stripe_connect", 1);
        app.server.store().setFleetSetting("101", "is_bank_info_required", 1);
        assertTrue(app.signIn("agent1@example.com", "secret1") instanceof StripeActivity);
        assertEquals("Skip", app.text("tvSkip")); // the fleet allows going on without them
        assertTrue(app.click("tvSkip") instanceof HomeActivity);
        // restart and launch start the app again from the beginning, to check that the skip is
        // remembered.
        app.restart();
        app.launch();
        assertTrue(app.tree(), app.waitFor(3000) instanceof HomeActivity); // not asked again
    }

    /** Signs in with the fleet's payouts on, a bank account of that country registered, and opens the side menu's payment details. */
    private Activity bankScreen(String country, String currency, String... more) throws Exception {
        // Payouts are turned on before sign-in, so the side menu offers payment details.
        app.server.store().setFleetSetting("101", "stripe_connect", 1);
        register(app.signIn("agent1@example.com", "secret1"), country, currency, more);
        app.click("tvTutorialSkip");
        app.click("llBurgerButton");
        app.waitFor(1000);
        return app.click("tvPaymentDetails");
    }

    /** more: further fields of the registration, name then value */
    private static void register(Activity home, String country, String currency, String... more) throws Exception {
        CommonParams.Builder p = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(home))
                .add("bank_account_country", country).add("bank_account_currency", currency).add("bank_account_number", "000123456789")
                .add("first_name", "Anna").add("last_name", "Schmidt").add("dob_day", 3).add("dob_month", 4).add("dob_year", 1990);
        // Reads more two items at a time: "bank_account_type", "company" adds
        // bank_account_type=company. An odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < more.length; i += 2) p.add(more[i], more[i + 1]);
        assertEquals(200, RestClient.getApiInterface(home).registerStripeAccount(p.build().getMap()).execute().body().getStatus());
    }

    private static JsonObject account(AppDriver app) {
        // The stored account, or null when fleet 101 has no registered account.
        return app.server.store().fleetInfo("101").getAsJsonObject("_stripe_account");
    }

    @Test
    public void accountDetailsAreShownAndTheAddressItsCountryAsksForIsSent() throws Exception {
        Activity stripe = bankScreen("DE", "EUR");
        assertTrue(app.tree(), stripe instanceof StripeActivity);
        assertEquals("Anna", app.text("metFirstName"));
        // The registered number 000123456789 shows masked, with only its last four digits, 6789.
        assertEquals("XXXX-XXXX-XXXX-6789", app.text("metAccountNumber"));
        assertEquals("Pending", app.text("tvJobStatus"));
        app.click("btnSubmit");
        assertTrue(app.tree(), app.shows("Line 1 Can not be empty"));
        ViewGroup address = stripe.findViewById(R.id.llStripeAddressFields); // city, line 1, line 2, postal code, state
        ((TextView) address.getChildAt(0).findViewById(R.id.metAddressField)).setText("Berlin");
        ((TextView) address.getChildAt(1).findViewById(R.id.metAddressField)).setText("Example Street 1");
        ((TextView) address.getChildAt(3).findViewById(R.id.metAddressField)).setText("10115");
        app.type("metLastName", "Schmidt-Meyer");
        app.snackbarGone();
        app.click("btnSubmit");
        assertTrue(app.tree(), app.shows("Your details have been updated"));
        JsonObject legal = account(app).getAsJsonObject("legal_entity");
        assertEquals("Berlin", legal.getAsJsonObject("address").get("city").getAsString());
        assertEquals("Schmidt-Meyer", legal.get("last_name").getAsString());
        // After the update the account lists no more fields needed.
        assertEquals(0, account(app).getAsJsonArray("fields_needed").size());

        // btnAction leaves the bank screen. Reopening payment details now leads to the transfer
        // history, because the account was verified.
        app.click("btnAction");
        app.click("llBurgerButton");
        app.waitFor(1000);
        app.click("tvPaymentDetails"); // verified now: the transfer history, whose profile entry shows the details
        assertTrue(app.click("llProfile") instanceof StripeActivity);
        assertEquals("Verified", app.text("tvJobStatus"));
        assertEquals("Schmidt-Meyer", app.text("metLastName"));
        assertTrue(app.tree(), app.shows("Berlin"));
    }

    @Test
    public void companyAccountWithoutItsTaxIdAsksForIt() throws Exception {
        // The extra pairs make it a company account with a business name. No tax id is sent, so
        // the tax id field must be visible.
        bankScreen("DE", "EUR", "bank_account_type", "company", "business_name", "Schmidt Kurier");
        assertEquals("Schmidt Kurier", app.text("metBusinessName"));
        assertEquals(android.view.View.VISIBLE, app.view("metTaxId").getVisibility());
    }

    @Test
    public void anIdentityDocumentFromTheGalleryIsKeptAndTheAccountCanBeDeleted() throws Exception {
        // Storage and camera permissions are granted up front, so the document picker opens
        // without a permission request.
        Shadows.shadowOf(app.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity stripe = bankScreen("US", "USD");
        assertTrue(app.tree(), app.view("rlAddDocument").isShown());
        app.click("rlAddDocument");
        app.clickText("Pick from gallery");
        // A content URI backed by an in-memory 40×30 JPEG, registered on the shadow resolver so
        // the app can open it like a gallery image.
        Uri uri = Uri.parse("content://media/external/images/3");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Shadows.shadowOf(app.app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        // Delivers the gallery pick as the activity's result for an ACTION_PICK image intent, as
        // the system would after the user chooses a picture.
        Shadows.shadowOf(stripe).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK, new Intent().setData(uri));
        app.waitIdle();

        assertTrue(app.tree(), app.view("imgSnapshot").isShown());
        JsonObject verification = account(app).getAsJsonObject("legal_entity").getAsJsonObject("verification");
        // The uploaded document is stored as a URL under the fake server's files path, with
        // identity_document as its purpose.
        assertTrue(verification.toString(), verification.get("document").getAsString().startsWith(app.server.url() + "files/"));
        assertEquals("identity_document", verification.get("document_purpose").getAsString());
        // With the document in, the SSN's last four digits are the only field still needed.
        assertEquals("[\"legal_entity.ssn_last_4\"]", account(app).getAsJsonArray("fields_needed").toString());

        // Deleting the account and confirming with Ok removes it from the store. btnAction then
        // leads back to home.
        app.click("ivDelete");
        app.clickText("Ok");
        assertTrue(app.tree(), app.shows("Your bank account has been removed"));
        assertFalse(app.server.store().fleetInfo("101").has("_stripe_account"));
        app.click("btnAction");
        assertTrue(app.current() instanceof HomeActivity);
    }
}
