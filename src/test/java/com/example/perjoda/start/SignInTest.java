/*
 * Drives the login and forced password-change screens and the Account tab against the stub server.
 * It covers where each role lands after signing in and how server and local errors show on the
 * forms. App.server.hits confirms that local checks send no request. It also checks that a changed
 * password is stored and works next time, and that signing out ends the token on the stub.
 * Finally, a locked account or a dropped session must send the user back to login with a reason.
 */
package com.example.perjoda.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Res;
import com.example.perjoda.ui.conductor.ConductorHomeActivity;
import com.example.perjoda.ui.home.HomeActivity;
import com.example.perjoda.ui.login.ChangePasswordActivity;
import com.example.perjoda.ui.login.LoginActivity;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    private static void type(Activity activity, int id, String text) {
        activity.<TextView>findViewById(id).setText(text);
    }

    /**
     * Fails if any activity starts, so it serves only attempts that must leave the user on the
     * login form.
     */
    private static Activity login(String username, String password) {
        Activity login = App.launch();
        type(login, R.id.login_username, username);
        type(login, R.id.login_password, password);
        App.click(login, "Sign in");
        assertNull(App.started());
        return login;
    }

    private static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    @Test
    public void opsLandOnHomeAndConductorsOnConductorHome() {
        assertEquals(HomeActivity.class, App.signIn("opsmanager", "Ops@12345").getClass());
        // The token stored after signing in maps to stub account id 5.
        assertEquals(5, App.server.db().accountForToken(TokenStore.getToken(App.context())).optInt("id"));
        TokenStore.clear(App.context());
        // A username with surrounding spaces and a capital letter still signs in as the conductor,
        // who lands on the conductor home.
        assertEquals(ConductorHomeActivity.class, App.signIn(" Conductor ", "Conductor@123").getClass());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Activity login = login("opsmanager", "wrong");
        // The error text is the one the server returned, and no token is kept.
        assertEquals("Incorrect username or password.", text(login, R.id.login_error_text));
        assertFalse(TokenStore.isLoggedIn(App.context()));
    }

    @Test
    public void emptyFieldIsFlaggedAndNothingIsSent() {
        Activity login = login("opsmanager", "");
        // An empty password is caught on the form: the password layout is flagged and the login
        // endpoint gets no hit.
        assertEquals("Enter your username and password.", text(login, R.id.login_error_text));
        assertTrue(login.<TextInputLayout>findViewById(R.id.login_password_layout).getError() != null);
        assertEquals(0, App.server.hits("api/auth/appLogin.php"));
    }

    @Test
    public void forcedPasswordChangeIsSavedAndSignsInNextTime() {
        Activity form = App.signIn("newstaff", "Welcome@123");
        // An account flagged to change its password lands on the change form instead of Home.
        assertEquals(ChangePasswordActivity.class, form.getClass());
        type(form, R.id.cp_current, "Welcome@123");
        type(form, R.id.cp_new, "Fresh@2025");
        type(form, R.id.cp_confirm, "Fresh@2025");
        form.findViewById(R.id.form_save).performClick();
        App.settle();
        assertEquals(HomeActivity.class, App.next().getClass());
        JSONObject account = App.server.db().accountByUsername("newstaff");
        // The stub stores the new password and clears the flag, so the next sign-in goes straight
        // to Home.
        assertEquals("Fresh@2025", account.optString("password"));
        assertFalse(account.optBoolean("must_change_password"));
        TokenStore.clear(App.context());
        assertEquals(HomeActivity.class, App.signIn("newstaff", "Fresh@2025").getClass());
    }

    @Test
    public void passwordChecksFlagTheFieldAndBackSignsOut() {
        Activity form = App.signIn("newstaff", "Welcome@123");
        // Each row holds current, new, confirm and the expected error. The empty current password
        // reports the field's label, and the lowercase-only password breaks the strength rule. The
        // last row's mismatch leaves the confirm field flagged after the loop.
        String[][] cases = {
                {"", "Fresh@2025", "Fresh@2025", "Current password"},
                {"Welcome@123", "fresh@2025", "fresh@2025",
                        "Use at least 8 characters with an uppercase letter, a lowercase letter, a number and a symbol."},
                {"Welcome@123", "Fresh@2025", "Fresh@2026", "The new passwords do not match."},
        };
        for (String[] c : cases) {
            type(form, R.id.cp_current, c[0]);
            type(form, R.id.cp_new, c[1]);
            type(form, R.id.cp_confirm, c[2]);
            form.findViewById(R.id.form_save).performClick();
            App.settle();
            assertEquals(c[3], text(form, R.id.form_error_text));
        }
        assertTrue(form.<TextInputLayout>findViewById(R.id.cp_confirm_layout).getError() != null);
        // None of the rejected forms reached the change-password endpoint, and Back from the form
        // signs out.
        assertEquals(0, App.server.hits("api/portal/account/changePassword.php"));
        form.onBackPressed();
        assertEquals(LoginActivity.class, App.next().getClass());
        assertFalse(TokenStore.isLoggedIn(App.context()));
    }

    @Test
    public void accountShowsMeAndSignOutEndsTheToken() {
        Activity home = App.signIn("opsstaff", "Staff@123");
        String token = TokenStore.getToken(App.context());
        Res.put(App.server.db().accountByUsername("opsstaff"), "email", "carlo@perjoda.example");
        // Home is reopened after the stub account changes, so the Account tab reads the new email.
        home = App.open(HomeActivity.class);
        App.click(home, "Account");
        String screen = App.screen(home);
        assertTrue(screen, screen.contains("Operations Staff") && screen.contains("@opsstaff")
                && screen.contains("carlo@perjoda.example"));
        // The first Sign out opens a confirmation, and Cancel keeps the session. Confirming the
        // second time opens login with the username prefilled, and the stub no longer knows the
        // token.
        App.click(home, "Sign out");
        App.click(home, "Cancel");
        assertNull(App.started());
        App.click(home, "Sign out");
        App.click(home, "Sign out");
        Activity login = App.next();
        assertEquals(LoginActivity.class, login.getClass());
        assertNull(App.server.db().accountForToken(token));
        assertEquals("opsstaff", text(login, R.id.login_username));
    }

    @Test
    public void serverEndingTheSessionReturnsToLoginWithTheReason() {
        App.signIn("dispatcher", "Dispatch@123");
        // The account is locked on the stub after signing in, so reopening Home returns to login
        // with this lock text. Its wording differs from the text SessionGuard gave for a bare 423.
        Res.put(App.server.db().accountByUsername("dispatcher"), "is_locked", true);
        App.open(HomeActivity.class);
        Activity login = App.next();
        assertEquals("Your account is locked. Contact your administrator.", text(login, R.id.login_error_text));
        assertFalse(TokenStore.isLoggedIn(App.context()));
        App.signIn("opsmanager", "Ops@12345");
        // Emptying the stub sessions table voids the token, and reopening Home returns to login
        // with the session-ended text.
        App.server.db().table("sessions").clear();
        App.open(HomeActivity.class);
        assertEquals("Your session has ended. Please sign in again.", text(App.next(), R.id.login_error_text));
    }
}
