/*
 * Robolectric tests of registration against the stub server: the sign-up form and its validation,
 * the four-digit phone code, the verification template with its review cycle, the background-check
 * pages, and a template with team, checklist, image and document fields. The assertions expect
 * registration_status 2 after sign-up, 3 after the phone code, 4 once the template is submitted,
 * and 1 after an approved agent continues to home. The helpers build on one another: signUp opens
 * the form and submits it, and signUpAndVerifyThePhone then types the code the server recorded.
 * serverWith runs a second server from an edited seed, changing either agent1's fleet_info or the
 * fleet_defaults applied to new agents.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obvalin.activities.OTPActivity;
import com.obvalin.activities.SignUpActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.AccountRoutes;
import stubserver.SignupRoutes;

/** Sign-up, phone code, verification, background check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SignUpTest {

    /**
     * Every sign-up uses this address, and server records are looked up by it.
     */
    private static final String EMAIL = "casey@example.com";
    private AppDriver app;
    /**
     * Stays null unless serverWith ran; tearDown and signUpAndVerifyThePhone both check it.
     */
    private stubserver.StubServer other;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Both storage permissions are granted before any screen starts, so screens that check
        // them find them granted.
        org.robolectric.Shadows.shadowOf(app.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        app.stop();
        if (other != null) other.stop();
    }

    /** Points the app at a server started from a copy of the seed with agent1's fleet_info (or all agents' defaults) changed. */
    private void serverWith(String fleetInfoJson) throws Exception {
        // false selects agent1's fleet_info rather than the defaults.
        serverWith(false, fleetInfoJson);
    }

    private void serverWith(boolean defaults, String fleetInfoJson) throws Exception {
        com.google.gson.JsonObject seed = com.google.gson.JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/server/seed.json")), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        // fleet_defaults is chosen when the test signs up a new agent, whose record agent1's entry
        // would not affect.
        com.google.gson.JsonObject info = defaults ? seed.getAsJsonObject("fleet_defaults")
                : seed.getAsJsonArray("agents").get(0).getAsJsonObject().getAsJsonObject("fleet_info");
        // Keys of the given JSON replace or add entries in the chosen object. The seed is written
        // to a temp file and served on a free port, as in SignInTest.
        com.google.gson.JsonParser.parseString(fleetInfoJson).getAsJsonObject().entrySet().forEach(e -> info.add(e.getKey(), e.getValue()));
        java.nio.file.Path file = java.nio.file.Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        java.nio.file.Files.write(file, seed.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        other = stubserver.StubServer.start(0, file);
        com.obvalin.utility.Prefs.with(app.app).save("obvalin_app_manual_mode", other.url());
    }

    /** The document's page has loaded in the screen's web view; returns the URL it loaded. */
    private String pageLoaded() {
        // The shadow WebView records the URL it was asked to load but never finishes loading it.
        // Calling onPageFinished by hand lets the screen react as if the page had loaded.
        android.webkit.WebView web = app.current().findViewById(R.id.webDocument);
        String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
        app.waitIdle();
        return url;
    }

    private Activity openSignUp() {
        app.launch();
        app.waitFor(2000);
        return app.click("tvSignUp");
    }

    private void fillForm(String userName, String email) {
        app.type("metFirstName", "Casey");
        app.type("metLastName", "Lane");
        app.type("metUserName", userName);
        app.type("metEmail", email);
        // The phone is typed without a country code; with the +49 picked later the server stores
        // "+49 15550123".
        app.type("metPhone", "15550123");
        app.type("metPassword", "secret5");
        app.type("metConfirmPassword", "secret5");
    }

    /** Picks the country in the country picker's list, as the user taps its row. */
    private void pickCountry(String label) {
        app.click("rlCountryCode");
        DialogFragment picker = (DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("COUNTRY_PICKER");
        ListView list = findList(picker.getDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The row is matched by equality with the adapter's item, so the label must match the
            // list text exactly. If no row matches, nothing is picked and the caller's check on
            // tvCountryCode fails.
            if (!label.equals(list.getAdapter().getItem(i))) continue;
            list.setSelection(i); // scrolled to its row
            app.waitIdle();
            // ListView's children are only the visible rows, so the child index is the position
            // minus the first visible one. For example, position 80 with 78 first visible is child
            // 2.
            app.click(list.getChildAt(i - list.getFirstVisiblePosition()));
            return;
        }
    }

    /**
     * Depth-first search that returns the first ListView under the view, or null when there is
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private Activity signUp() {
        openSignUp();
        return submit();
    }

    private Activity submit() {
        fillForm("casey_l", EMAIL);
        pickCountry("Germany (+49)");
        assertEquals("+49", app.text("tvCountryCode"));
        // Returns the activity after the submit; a valid form leads to the phone-code screen.
        return app.click("btnSignUp");
    }

    private void typeCode(String code) {
        // Each digit goes into its own box, etOTP1 to etOTP4. The code needs at least four
        // characters or substring throws.
        for (int i = 0; i < 4; i++) app.type("etOTP" + (i + 1), code.substring(i, i + 1));
    }

    @Test
    public void signingUpCreatesTheAgentAndAsksForThePhoneCode() {
        assertTrue(openSignUp() instanceof SignUpActivity);
        app.back();
        assertTrue(app.current() instanceof LauncherActivity);
        app.click("tvSignUp");
        Activity otp = submit();

        assertTrue(app.tree(), otp instanceof OTPActivity);
        com.google.gson.JsonObject info = AccountRoutes.fleetInfoByEmail(app.server, EMAIL);
        assertEquals(EMAIL, info.get("email").getAsString());
        assertEquals("Casey Lane", info.get("name").getAsString());
        assertEquals("+49 15550123", info.get("phone").getAsString());
        assertEquals(2, info.get("registration_status").getAsInt());
        // The sign-up also saved an access token for which the server holds a session.
        assertTrue(AccountRoutes.hasSession(app.server, com.obvalin.appdata.Dependencies.getAccessToken(app.app)));
    }

    @Test
    public void theFormRefusesEmptyOrMalformedFields() {
        openSignUp();
        // Submitting the empty form flags the username field first.
        app.click("btnSignUp");
        assertTrue(((TextView) app.view("metUserName")).getError() != null);
        // An email without "@" is refused.
        fillForm("casey_l", "casey.example.com");
        app.click("btnSignUp");
        assertTrue(((TextView) app.view("metEmail")).getError() != null);
        // "c!" is refused as a username.
        fillForm("c!", EMAIL);
        app.click("btnSignUp");
        assertTrue(((TextView) app.view("metUserName")).getError() != null);

        assertTrue(app.current() instanceof SignUpActivity);
        // No code exists for the email, so none of the three submits reached the server.
        assertNull(SignupRoutes.otp(app.server, EMAIL));
    }

    @Test
    public void aWrongCodeIsRefusedAResentCodeVerifiesThePhone() {
        signUp();
        String first = SignupRoutes.otp(app.server, EMAIL);
        // Chooses a code that cannot equal the real one: "1111" if the real code is "0000",
        // otherwise "0000".
        typeCode(first.equals("0000") ? "1111" : "0000");
        assertTrue(app.tree(), app.tree().contains("The code is wrong"));
        assertTrue(app.current() instanceof OTPActivity);

        // Dismisses the error dialog before asking for a new code.
        app.click("btnAction");
        app.click("tvResendOTP");
        String second = SignupRoutes.otp(app.server, EMAIL);
        assertTrue(app.tree(), app.tree().contains("A new code has been sent to +49 15550123"));
        // The boxes still hold the wrong digits, so they are cleared before the new code is typed.
        for (int i = 1; i <= 4; i++) app.type("etOTP" + i, "");
        typeCode(second);

        assertTrue(app.tree(), app.current() instanceof VerificationActivity);
        assertEquals(3, AccountRoutes.fleetInfoByEmail(app.server, EMAIL).get("registration_status").getAsInt());
        // A code is no longer held once it has been used.
        assertNull(SignupRoutes.otp(app.server, EMAIL));
    }

    /** Signs up and gives the phone code: the verification screen, registration status 3. */
    private Activity signUpAndVerifyThePhone() {
        signUp();
        // Reads the code from the second server when the test started one, since sign-up then went
        // there.
        typeCode(SignupRoutes.otp(other != null ? other : app.server, EMAIL));
        return app.waitFor(500);
    }

    @Test
    public void theTemplateIsFilledSubmittedReviewedAndAcknowledged() {
        assertTrue(signUpAndVerifyThePhone() instanceof VerificationActivity);
        // Submitting before filling the template names the missing field in a dialog, and the
        // status stays 3.
        assertTrue(app.tree(), app.shows("Licence number"));
        app.click("btnStartVerification");
        app.waitFor(500);
        app.click("btnUploadDocuments");
        assertTrue(app.tree(), app.tree().contains("Licence number"));
        assertEquals(3, AccountRoutes.fleetInfoByEmail(app.server, EMAIL).get("registration_status").getAsInt());
        app.click("btnAction");

        app.type("etCustomFieldValue", "B-123");
        ((android.widget.Spinner) app.view("spnCustomFieldValues")).setSelection(2);
        // Tapping this row makes the third stored value "true".
        app.click("rlParent");
        app.click("btnUploadDocuments");
        app.waitFor(500);

        com.google.gson.JsonObject info = AccountRoutes.fleetInfoByEmail(app.server, EMAIL);
        assertEquals(4, info.get("registration_status").getAsInt());
        // fleet_data values are stored in template order, starting with the text, the choice and
        // the check.
        assertTrue(fleetData(info), fleetData(info).startsWith("[\"B-123\",\"Evening\",\"true\","));
        assertTrue(app.tree(), app.view("layoutVerificationPending").isShown());

        // Review status 6 carries a reason, which the screen shows after a refresh.
        SignupRoutes.review(app.server, EMAIL, 6, "The licence number is unreadable");
        app.waitFor(5000);
        app.click("btnRefresh");
        assertTrue(app.tree(), app.shows("The licence number is unreadable"));
        app.click("btnRestartVerification");
        app.waitFor(500);
        app.click("btnUploadDocuments");
        assertTrue(app.tree(), app.view("layoutVerificationPending").isShown());
        app.waitFor(5000);
        // Resubmitting puts the registration back to 4, awaiting review.
        assertEquals(4, AccountRoutes.fleetInfoByEmail(app.server, EMAIL).get("registration_status").getAsInt());

        // Review status 7 with no reason leads to the success layout.
        SignupRoutes.review(app.server, EMAIL, 7, "");
        app.click("btnRefresh");
        assertTrue(app.tree(), app.view("layoutVerificationSuccessful").isShown());
        Activity after = app.click("btnContinue");
        assertTrue(AccountRoutes.fleetInfoByEmail(app.server, EMAIL).get("registration_status") + app.tree(), after instanceof HomeActivity);
        // Continuing home leaves the registration at 1.
        assertEquals(1, AccountRoutes.fleetInfoByEmail(app.server, EMAIL).get("registration_status").getAsInt());

        // the profile shows the sign-up documents as submitted
        com.obvalin.model.FleetInfo fleetInfo = after.getIntent().getExtras().getParcelable(com.obvalin.model.FleetInfo.class.getName());
        app.startFromCurrent(new android.content.Intent(after, com.obvalin.activities.ProfileActivity.class)
                .putExtra(com.obvalin.model.FleetInfo.class.getName(), fleetInfo), 530);
        // Signup details in the profile reopen the verification screen filled with what was
        // submitted.
        assertTrue(app.click("rlSignupdetails") instanceof VerificationActivity);
        app.waitFor(500);
        assertEquals("B-123", app.text("etCustomFieldValue"));
        assertTrue(app.tree(), app.shows("Evening"));
    }

    /**
     * Collects each template entry's fleet_data into one JSON array string. Nested JSON held as a
     * string shows up escaped, as the checklist assertion in the last test expects.
     */
    private static String fleetData(com.google.gson.JsonObject info) {
        com.google.gson.JsonArray values = new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement e : info.getAsJsonArray("signup_template_data")) values.add(e.getAsJsonObject().get("fleet_data"));
        return values.toString();
    }

    @Test
    public void theBackgroundCheckIsReadAgreedSignedAndSubmitted() throws Exception {
        // Agent1 gets the background check enabled, authorization not yet given (0), and a
        // template whose licence number is already filled.
        serverWith("{\"checkr_enabled\": 1, \"checker_authorization\": 0, \"signup_template_data\": "
                + "[{\"label\": \"licence_number\", \"data_type\": \"Text\", \"app_side\": \"1\", \"fleet_data\": \"B-1\"}]}");
        Activity check = app.signIn("agent1@example.com", "secret1");
        assertTrue(app.tree(), check instanceof com.obvalin.activities.BackgroundCheckActivity);
        assertEquals("Logout", app.text("tvLogout"));
        // The summary page is loaded from the second server, with the company name URL-encoded as
        // "Example%20Logistics".
        assertEquals(other.url() + "checkr/summary?company_name=Example%20Logistics", pageLoaded());
        app.click("btnNext");
        // Next is refused until the disclosure box is ticked.
        assertTrue(app.current() instanceof com.obvalin.activities.BackgroundCheckActivity);
        app.click("cbDisclosure");
        assertTrue(app.click("btnNext") instanceof com.obvalin.activities.DisclosureActivity);
        assertEquals(other.url() + "checkr/disclosure?company_name=Example%20Logistics", pageLoaded());
        app.click("cbDisclosure");
        assertTrue(app.click("btnNext") instanceof com.obvalin.activities.AuthorizationActivity);
        assertEquals("Logout", app.text("tvLogout"));
        // Back returns from authorization to the disclosure page, and Next moves forward again.
        assertTrue(app.click("llBack") instanceof com.obvalin.activities.DisclosureActivity);
        assertTrue(app.click("btnNext") instanceof com.obvalin.activities.AuthorizationActivity);
        pageLoaded();
        app.click("cbAuthorization");
        app.click("btnSubmit");
        // Submitting without an SSN sets an error on that field.
        assertTrue(((TextView) app.view("metSSN")).getError() != null);
        app.type("metSSN", "123-45-6789");
        app.type("metSignature", "Alex Berg");

        assertTrue(app.tree(), app.click("btnSubmit") instanceof HomeActivity);
        String checks = SignupRoutes.backgroundChecks(other);
        // The server recorded the typed signature, only the last four digits of the SSN, and
        // copy_requested = 1.
        assertTrue(checks, checks.contains("\"signed_name\":\"Alex Berg\"") && checks.contains("\"ssn_last4\":\"6789\"")
                && checks.contains("\"copy_requested\":1"));
        // The authorization is now marked as given on agent1's fleet.
        assertEquals(1, AccountRoutes.fleetInfo(other, "101").get("checker_authorization").getAsInt());
    }

    @Test
    public void aTeamIsPickedAChecklistTickedAnImageAndADocumentAddedWithTheTemplate() throws Exception {
        // Teams are switched on through fleet_defaults so the new agent receives them.
        serverWith(true, "{\"is_team_enabled\": 1}");
        signUpAndVerifyThePhone();
        app.click("btnStartVerification");
        app.waitFor(500);
        assertTrue(app.tree(), app.view("layoutTeams").isShown());
        ((android.widget.Spinner) app.view("spnCustomFieldValues")).setSelection(1);
        app.waitIdle();
        assertEquals("South", app.text("tvDropDownValue"));
        app.type("etCustomFieldValue", "B-123");
        app.click("rlCheckList");
        app.waitFor(500);
        app.click("cbCheckListItem");
        // Kept because the picker results below are delivered to this activity directly.
        Activity verification = app.current();
        app.click("rlAddImages");
        app.click("btnGallery");
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/7");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A 40 × 30 JPEG is registered under the content URI, so reading the picked URI yields
        // real image bytes.
        org.robolectric.Shadows.shadowOf(app.app.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        // receiveResult finds the request code of a started intent equal to this one, so its
        // action and type must match what the screen launched.
        org.robolectric.Shadows.shadowOf(verification).receiveResult(new android.content.Intent(android.content.Intent.ACTION_PICK).setType("image/*"),
                Activity.RESULT_OK, new android.content.Intent().setData(uri));
        app.waitIdle();
        ViewGroup fields = verification.findViewById(R.id.llCustomFields);
        // The document picker is opened from the last custom field.
        app.touch(fields.getChildAt(fields.getChildCount() - 1).findViewById(R.id.rlAddImages));
        java.io.File document = java.io.File.createTempFile("insurance", ".txt");
        java.nio.file.Files.write(document.toPath(), "Insured until next year".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The result matches the picker intent, including EXTRA_ALLOW_MULTIPLE set to false, and
        // returns the temp text file as a file URI.
        org.robolectric.Shadows.shadowOf(verification).receiveResult(new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
                .setType("*/*").putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, false), Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(document)));
        app.waitIdle();
        app.click("btnUploadDocuments");

        com.google.gson.JsonObject info = AccountRoutes.fleetInfoByEmail(other, EMAIL);
        // The checklist value is JSON stored as a string, so its quotes appear escaped inside
        // fleet_data.
        assertTrue(fleetData(info), fleetData(info).contains("{\\\"value\\\":\\\"Helmet\\\",\\\"check\\\":\\\"true\\\"}"));
        assertEquals("South", info.get("team").getAsString());
        // Uploaded files are referenced by URLs under files/ on the second server.
        assertTrue(fleetData(info), fleetData(info).contains("[\\\"" + other.url() + "files/"));
        // The stored name is a number, a hyphen, then the temp file's name, for example
        // "1700-insurance123.txt".
        assertTrue(fleetData(info), fleetData(info).matches(".*files/[0-9]+-insurance[0-9]*\\.txt.*"));
        assertEquals(4, info.get("registration_status").getAsInt());
    }
}
