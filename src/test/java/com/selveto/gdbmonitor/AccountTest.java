/*
 * Drives the account screens under Robolectric: signup with the license, login, resending the
 * verification, resetting the password, and the settings logout. Each test builds activities,
 * types into fields, clicks views and answers dialogs through StandIns. It then checks both the
 * screen (started intents, finishing, alert text) and the account itself, using direct
 * StandIns.call requests that return JSON objects. Replies to the app's requests come back later,
 * so outcomes are awaited with idleUntil or awaitAlert under a time limit rather than read at
 * once.
 */
package com.selveto.gdbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign up, log in, resend the verification, reset the password, account settings */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A JUnit rule, so StandIns prepares and clears its state around every test method in this
     * class.
     */
    @Rule
    public final StandIns.Rule standIns = new StandIns.Rule();

    /**
     * Replaces the whole text of the field with the given id. The view must be an EditText or the
     * cast fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits until the activity has started another one. It then takes that intent off
     * Robolectric's queue, so the next call sees the following intent rather than the same one.
     */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        StandIns.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** FirstActivity's login button, then the login with these credentials */
    private static LoginActivity logIn(String email, String password) {
        // Starts from FirstActivity so the login screen is built from the intent its login button
        // sends, as in the app.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.btn_goto_login).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        // The click only starts the request chain; each caller waits for the outcome it expects.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void signupAfterAcceptingTheLicenseCreatesTheAccountAndOpensLogin() throws Exception {
        String email = StandIns.uniqueEmail();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.input_email, email);
        type(signup, R.id.input_password, "password1");
        signup.findViewById(R.id.btn_signup).performClick();
        // Signup asks the license screen for a result. The same intent builds LicenseActivity here
        // and later hands the result back to signup.
        Intent licenseIntent = shadowOf(signup).getNextStartedActivityForResult().intent;
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, licenseIntent).setup().get();
        license.findViewById(R.id.licAcceptButton).performClick();
        // Accepting asks for confirmation, and the result is only set after Yes.
        StandIns.press(StandIns.awaitAlert("I have read this Agreement", 1000), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(license).getResultCode());

        // The RESULT_OK is delivered by hand, since the two activities were built separately.
        shadowOf(signup).receiveResult(licenseIntent, Activity.RESULT_OK, new Intent());
        StandIns.press(StandIns.awaitAlert("We have sent you a verification email", 10000), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        // Logging in straight to the service proves the account exists with "password1", and
        // api/me then reports it unverified.
        String token = StandIns.call("POST", "api/login", "{\"email\":\"" + email + "\",\"pwd\":\"password1\"}", null)
                .get("sessionToken").getAsString();
        assertFalse(StandIns.call("GET", "api/me", null, token).get("emailVerified").getAsBoolean());

        // A second signup with the same email must be refused.
        signup.signup();
        StandIns.awaitAlert("Account already exists for this email address", 10000);
    }

    @Test
    public void licenseRefusedOrCancelledReturnsCanceled() throws Exception {
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        license.findViewById(R.id.licAcceptButton).performClick();
        // No on the confirmation cancels the agreement and finishes the screen.
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(license).getResultCode());
        assertTrue(license.isFinishing());

        LicenseActivity cancelled = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        cancelled.findViewById(R.id.licCancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void signupChecksUpperCaseThenFormatThenPasswordLength() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.input_email, "User@mail.example");
        type(signup, R.id.input_password, "short");
        signup.signup();
        assertEquals("Please avoid using upper case letters in your email address.", StandIns.alertText());
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);
        type(signup, R.id.input_email, "user-at-mail.example");
        signup.signup();
        assertEquals("Invalid email address format", StandIns.alertText());
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);
        type(signup, R.id.input_email, "user@mail.example");
        signup.signup();
        assertEquals("The password must be at least 8 characters in length", StandIns.alertText());
    }

    /**
     * A successful login must open MainActivity as a new, cleared task, keep the session, cache
     * the same user that api/me returns, and link exactly one installation to that user.
     */
    @Test
    public void loginKeepsTheTokenLinksTheInstallationAndShowsTheDeviceList() throws Exception {
        String email = StandIns.uniqueEmail();
        String token = StandIns.newUser(email, "password1");
        String userId = StandIns.call("GET", "api/me", null, token).get("objectId").getAsString();
        LoginActivity login = logIn(email, "password1");

        Intent main = awaitStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking keeps only the two flags of interest, so any other flags on the intent do not
        // affect the comparison.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(login.isFinishing());
        assertTrue(WebService.sharedWebService().isLoggedIn(login));
        assertEquals(userId, ((StarterApplication) login.getApplication()).getUserdata().getId());
        // The $in filter with the single user id returns the installations linked to this user.
        JsonArray installs = StandIns.call("GET", "parse/installations?where={\"userid\":{\"$in\":[\"" + userId + "\"]}}", null, token)
                .getAsJsonArray("results");
        assertEquals(1, installs.size());
    }

    @Test
    public void loginRefusedShowsTheServiceMessage() throws Exception {
        String email = StandIns.uniqueEmail();
        StandIns.newUser(email, "password1");
        // The account was made with "password1", so "password2" is refused.
        LoginActivity login = logIn(email, "password2");
        StandIns.awaitAlert("Invalid email or password.", 10000);
        assertFalse(WebService.sharedWebService().isLoggedIn(login));
    }

    @Test
    public void loginWithUnverifiedEmailOpensResendVerification() throws Exception {
        String email = StandIns.uniqueEmail();
        // This account is created straight through api/users and never verified, so the login
        // takes the resend path.
        StandIns.call("POST", "api/users", "{\"email\":\"" + email + "\",\"pwd\":\"password1\"}", null);
        LoginActivity login = logIn(email, "password1");

        Intent resend = awaitStarted(login);
        assertEquals(ResendVerificationActivity.class.getName(), resend.getComponent().getClassName());
        assertEquals(email, resend.getStringExtra("email"));
        assertEquals("password1", resend.getStringExtra("password"));
        // The unverified path logs out again, so no session remains.
        assertFalse(WebService.sharedWebService().isLoggedIn(login));
    }

    @Test
    public void loginChecksTheFieldsBeforeAnyRequestAndLinksToResetAndSignup() {
        // The screen is built without FirstActivity, because only the local checks run in this
        // test and no request is sent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_email, "not an email");
        type(login, R.id.input_password, "password1");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter the correct email address", StandIns.alertText());
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);
        type(login, R.id.input_email, "user@mail.example");
        // A valid email with an empty password gets past the first check and reaches the second.
        type(login, R.id.input_password, "");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter your password", StandIns.alertText());

        login.findViewById(R.id.link_forgot_password).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.link_signup).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resendVerificationSendsTheMailAgain() throws Exception {
        String email = StandIns.uniqueEmail();
        StandIns.call("POST", "api/users", "{\"email\":\"" + email + "\",\"pwd\":\"password1\"}", null);
        // Keeps the link mailed at account creation; resending must produce a different one.
        String firstLink = StandIns.cloud.lastLink;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResendVerificationActivity.class)
                .putExtra("email", email).putExtra("password", "password1");
        ResendVerificationActivity resend = Robolectric.buildActivity(ResendVerificationActivity.class, intent).setup().get();
        resend.findViewById(R.id.btn_send_verification).performClick();
        StandIns.press(StandIns.awaitAlert("We have sent you another verification email", 10000), DialogInterface.BUTTON_POSITIVE);
        assertTrue(resend.isFinishing());
        assertFalse(firstLink.equals(StandIns.cloud.lastLink));

        // The same email with a wrong password makes the resend fail with its error alert.
        Intent wrong = new Intent(intent).putExtra("password", "password2");
        ResendVerificationActivity refused = Robolectric.buildActivity(ResendVerificationActivity.class, wrong).setup().get();
        refused.findViewById(R.id.btn_send_verification).performClick();
        StandIns.awaitAlert("Error sending another verification email.", 10000);
    }

    @Test
    public void resetPasswordChecksTheEmailAndSendsTheResetMail() throws Exception {
        String email = StandIns.uniqueEmail();
        StandIns.newUser(email, "password1");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.resetPasswordEmailEdit, "nobody");
        reset.findViewById(R.id.resetPasswordButton).performClick();
        assertEquals("Please enter the correct email address", StandIns.alertText());
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);

        // Spaces around the address must not stop the reset.
        type(reset, R.id.resetPasswordEmailEdit, "  " + email + " ");
        reset.findViewById(R.id.resetPasswordButton).performClick();
        StandIns.press(StandIns.awaitAlert("We have sent you a reset password email", 10000), DialogInterface.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());
        // Follows the mailed link, with the base URL cut off, to set "password9". It then logs in
        // with that password to show the change took.
        StandIns.call("GET", StandIns.cloud.lastLink.substring(StandIns.cloud.baseUrl().length()) + "?pwd=password9", null, null);
        StandIns.call("POST", "api/login", "{\"email\":\"" + email + "\",\"pwd\":\"password9\"}", null);

        // An address with no account gets the error alert instead of the reset mail.
        ResetPasswordActivity unknown = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(unknown, R.id.resetPasswordEmailEdit, StandIns.uniqueEmail());
        unknown.findViewById(R.id.resetPasswordButton).performClick();
        StandIns.awaitAlert("Error resetting password.", 10000);
    }

    @Test
    public void settingsShowEmailAndVersionAndLogOutOnYesOnly() throws Exception {
        // Signs in with one device, GDB-SET-1, labelled Garage, with 80 as its battery value.
        StandIns.loggedInWithDevice("GDB-SET-1", "Garage", 80);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView email = settings.findViewById(R.id.settings_textview_useremail);
        // The email loads later, so the test waits until the field ends with "@mail.example".
        StandIns.idleUntil(() -> email.getText().toString().endsWith("@mail.example"), 10000);
        assertEquals("1.52(77)", ((TextView) settings.findViewById(R.id.settings_textview_appversion)).getText().toString());

        settings.findViewById(R.id.btn_logout).performClick();
        // No keeps the session; only Yes logs out.
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(WebService.sharedWebService().isLoggedIn(settings));
        settings.findViewById(R.id.btn_logout).performClick();
        StandIns.press(StandIns.awaitAlert("Are you sure you want to logout?", 1000), DialogInterface.BUTTON_POSITIVE);
        assertFalse(WebService.sharedWebService().isLoggedIn(settings));
        assertTrue(settings.isFinishing());
        // No alert is left showing after the logout.
        assertNull(StandIns.alertText());
    }
}
