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

/** Issue 24: sign-up, phone code, verification, background check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SignUpTest {

    private static final String EMAIL = "casey@example.com";
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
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
            if (label.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        app.waitIdle();
    }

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
        return app.click("btnSignUp");
    }

    private void typeCode(String code) {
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
        com.google.gson.JsonObject info = AccountRoutes.fleetInfo(app.server, "103");
        assertEquals(EMAIL, info.get("email").getAsString());
        assertEquals("Casey Lane", info.get("name").getAsString());
        assertEquals("+49 15550123", info.get("phone").getAsString());
        assertEquals(2, info.get("registration_status").getAsInt());
        assertTrue(AccountRoutes.hasSession(app.server, com.obvalin.appdata.Dependencies.getAccessToken(app.app)));
    }

    @Test
    public void theFormRefusesEmptyOrMalformedFields() {
        openSignUp();
        app.click("btnSignUp");
        assertTrue(((TextView) app.view("metUserName")).getError() != null);
        fillForm("casey_l", "casey.example.com");
        app.click("btnSignUp");
        assertTrue(((TextView) app.view("metEmail")).getError() != null);
        fillForm("c!", EMAIL);
        app.click("btnSignUp");
        assertTrue(((TextView) app.view("metUserName")).getError() != null);

        assertTrue(app.current() instanceof SignUpActivity);
        assertNull(SignupRoutes.otp(app.server, EMAIL));
    }

    @Test
    public void aWrongCodeIsRefusedAResentCodeVerifiesThePhone() {
        signUp();
        String first = SignupRoutes.otp(app.server, EMAIL);
        typeCode(first.equals("0000") ? "1111" : "0000");
        assertTrue(app.tree(), app.tree().contains("The code is wrong"));
        assertTrue(app.current() instanceof OTPActivity);

        app.click("tvResendOTP");
        String second = SignupRoutes.otp(app.server, EMAIL);
        assertTrue(app.tree(), app.tree().contains("A new code has been sent to +49 15550123"));
        for (int i = 1; i <= 4; i++) app.type("etOTP" + i, "");
        typeCode(second);

        assertTrue(app.tree(), app.current() instanceof VerificationActivity);
        assertEquals(3, AccountRoutes.fleetInfo(app.server, "103").get("registration_status").getAsInt());
        assertNull(SignupRoutes.otp(app.server, EMAIL));
    }
}
