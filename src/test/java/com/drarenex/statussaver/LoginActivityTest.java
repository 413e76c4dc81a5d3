/*
 * Drives the lock screen end to end under Robolectric. Each test opens LoginActivity with the
 * intent StartActivityUtility.showLoginScreen builds from a bare host activity. It types into the
 * password field, presses OK, and reads back the prompt text, the field's error and the activity's
 * result. The stored password lives in app preferences, so a later opening in the same test sees
 * the password an earlier one set. Each test starts with no password.
 */
package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.StartActivityUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The lock-screen job: StartActivityUtility.showLoginScreen opens it; with no password it sets
 * one, with one it checks it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Puts each test at the set-a-new-password start that its first assertions expect.
     */
    @Before
    public void noPassword() {
        Settings.removeLockscreen();
    }

    @Test
    public void setsPasswordTwiceThenUnlocksWithIt() {
        // First opening with no password: the first entry only moves the prompt to the confirm
        // step, and a second identical entry finishes with LOGIN_PASSWORD_SET.
        LoginActivity login = openLogin();
        assertEquals(login.getString(R.string.login_enter_new_password), message(login));
        enter(login, "1234");
        assertEquals(login.getString(R.string.login_confirm_new_password), message(login));
        enter(login, "1234");
        assertResult(login, StartActivityUtility.LOGIN_PASSWORD_SET);
        // Reads the raw preference, so this pins both the key name and that the password is kept
        // as the typed text.
        assertEquals("1234", StatusViewerApplication.getStringPref("loginactivity_password"));

        // A fresh opening now finds a password, asks for it, and the same text finishes with
        // LOGIN_SUCESSFULL.
        login = openLogin();
        assertEquals(login.getString(R.string.login_enter_password), message(login));
        enter(login, "1234");
        assertResult(login, StartActivityUtility.LOGIN_SUCESSFULL);
    }

    @Test
    public void mismatchEmptyOrWrongPasswordIsAnErrorAndBackCancels() {
        LoginActivity login = openLogin();
        enter(login, "1234");
        enter(login, "4321");
        // A mismatch puts the error on the field, returns the prompt to the first step and stores
        // nothing.
        assertEquals(login.getString(R.string.login_passwords_do_not_match), password(login).getError().toString());
        assertEquals(login.getString(R.string.login_enter_new_password), message(login));
        assertFalse(Settings.isLoginPasswordSet());
        // After a mismatch both entries are asked for again.
        enter(login, "4321");
        enter(login, "4321");
        assertResult(login, StartActivityUtility.LOGIN_PASSWORD_SET);

        login = openLogin();
        // Empty input is rejected before any comparison, and a wrong one is rejected next; the
        // activity stays open after both.
        enter(login, "");
        assertEquals(login.getString(R.string.login_password_empty), password(login).getError().toString());
        enter(login, "1234");
        assertEquals(login.getString(R.string.login_password_wrong), password(login).getError().toString());
        assertFalse(login.isFinishing());
        // Back cancels: RESULT_CANCELED with no result intent, unlike the RESULT_OK that
        // assertResult checks.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getResultIntent());
    }

    private static LoginActivity openLogin() {
        // The host is a plain Activity that only serves as the caller, so its shadow records the
        // start.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StartActivityUtility.showLoginScreen(host);
        // Takes the intent showLoginScreen actually sent, so the test follows whatever extras the
        // launcher puts in.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void enter(LoginActivity login, String text) {
        // Setting the text and clicking OK is the same path a user's submit takes.
        password(login).setText(text);
        login.findViewById(R.id.btn_login_ok).performClick();
    }

    private static EditText password(LoginActivity login) {
        return login.findViewById(R.id.edit_login_password);
    }

    private static String message(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.txt_login_message)).getText().toString();
    }

    private static void assertResult(LoginActivity login, String extra) {
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // getBooleanExtra defaults to false, so a missing extra fails just as a false one does.
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra(extra, false));
    }
}
