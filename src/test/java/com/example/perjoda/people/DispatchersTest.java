/*
 * Tests the Dispatchers people module as the ops manager through the shared People helpers, with a
 * fresh App started for each test. It covers the status tiles and search, a password reset that
 * leads to the change-password screen, and lock and unlock checked against real sign-ins.
 */
package com.example.perjoda.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.home.HomeActivity;
import com.example.perjoda.ui.login.ChangePasswordActivity;
import com.example.perjoda.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchersTest {

    private Activity list;

    @Before
    public void setUp() throws Exception {
        App.start();
        list = People.module("opsmanager", "Ops@12345", "Dispatchers");
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void browseWithTilesAndSearch() {
        // The tiles add up to the record count: 2 Active + 0 Inactive + 1 Locked gives 3.
        assertTrue(App.screen(list), App.screen(list).contains("3 records | 2 | Active | 0 | Inactive | 1 | Locked"));
        People.search(list, "cubao");
        // The search "cubao" matches on the assigned terminal, Cubao Terminal, so two dispatchers
        // are listed.
        People.sees(list, "2 records", "Liza Navarro", "@dispatcher2 · D-012", "Cubao Terminal");
    }

    @Test
    public void editResetsPasswordThenItSignsIn() {
        People.search(list, "ramon");
        App.click(list, "Ramon Bautista");
        Activity form = People.form(list, "Edit or reset password");
        // The form shows the username "dispatcher" for Ramon Bautista, D-008.
        People.sees(form, "Edit dispatcher", "D-008", "Ramon Bautista", "dispatcher", "Male", "Lucena Grand Terminal");
        People.type(form, R.id.ops_password, "Fresh@2025");
        People.type(form, R.id.ops_confirm, "Fresh@2025");
        People.save(list, form);
        People.sees(list, "Ramon Bautista is saved.");
        // The new password is stored on the account row as typed.
        assertEquals("Fresh@2025", People.account("dispatcher").optString("password"));
        assertEquals(ChangePasswordActivity.class, People.signInAgain("dispatcher", "Fresh@2025").getClass());
    }

    @Test
    public void lockAndUnlockThenLockedCannotSignIn() {
        People.search(list, "pedro");
        App.click(list, "Pedro Ramos");
        People.action("Unlock");
        People.sees(list, "Unlock Pedro Ramos?", "They will be able to sign in and dispatch buses again.");
        App.click(list, "Unlock");
        People.sees(list, "Pedro Ramos is unlocked.");
        People.search(list, "liza");
        App.click(list, "Liza Navarro");
        People.action("Lock");
        App.click(list, "Lock");
        People.sees(list, "Liza Navarro is locked.");
        // Pedro Ramos signs in as "locked" and Liza Navarro as "dispatcher2", so the flags show
        // the unlock and lock on the right accounts.
        assertFalse(People.account("locked").optBoolean("is_locked"));
        assertTrue(People.account("dispatcher2").optBoolean("is_locked"));

        Activity login = People.signInAgain("dispatcher2", "Dispatch@123");
        assertEquals(LoginActivity.class, login.getClass());
        People.sees(login, "This account is locked. Contact your administrator.");
        // Once unlocked, the "locked" account goes straight to home with no password change.
        assertEquals(HomeActivity.class, People.signInAgain("locked", "Locked@123").getClass());
    }
}
