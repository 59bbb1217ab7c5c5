/*
 * Tests the Conductors people module as the ops manager, using the shared People helpers to open
 * lists and forms, type, pick, save and sign in again. setUp starts a fresh App and lands on the
 * Conductors list, which the seed fills with 5 records. The tests cover filtering and search,
 * registration with a generated password and PIN, edits with password, PIN and status rules, lock
 * and unlock, delete refusal for a conductor on a trip, and the order of form validation.
 */
package com.example.perjoda.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.login.ChangePasswordActivity;
import com.example.perjoda.ui.login.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConductorsTest {

    private Activity list;

    @Before
    public void setUp() throws Exception {
        App.start();
        // Every test starts on the Conductors list, reached through the People.module helper.
        list = People.module("opsmanager", "Ops@12345", "Conductors");
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void browseByStatusAndSearch() {
        People.sees(list, "5 records", "Ana Lopez", "ana.lopez@perjoda.example", "Buses: 102", "C-002");
        App.click(list, "Locked");
        People.sees(list, "1 record", "Paolo Santiago", "Locked");
        App.click(list, "Paolo Santiago");
        // The detail for a locked conductor shows the lock action, the reason for the lock and the
        // conductor's area.
        People.sees(list, "Lock", "Locked after 5 failed sign-ins", "Pagbilao");
        // The detail dialog is dismissed before the All filter can be clicked.
        App.dialog().dismiss();
        App.click(list, "All");
        People.search(list, "reyes");
        People.sees(list, "1 record", "Mark Reyes");
    }

    @Test
    public void registerConductorThenItSignsIn() {
        Activity form = People.form(list, "Add");
        People.sees(form, "Register conductor");
        People.type(form, R.id.cond_first, "Lea");
        People.type(form, R.id.cond_last, "Gomez");
        People.pick(form, R.id.cond_sex, "Female");
        People.type(form, R.id.cond_email, "lea.gomez@perjoda.example");
        People.type(form, R.id.cond_phone, "0918 555 0106");
        // "None selected" opens the bus picker; bus 101 is chosen, and Done closes it before Save.
        App.click(form, "None selected");
        App.click(form, "101 · NBC 1011");
        App.click(form, "Done");
        App.click(form, "Save");
        // The password and PIN are generated, so the expected message is built from the stored
        // account and conductor rows.
        JSONObject account = People.account("lea.gomez@perjoda.example");
        String password = account.optString("password");
        People.sees(form, "Conductor registered", "Lea Gomez is registered.\n\nDefault password: " + password + "\nApp PIN: "
                + People.byName("conductors", "Lea Gomez").optString("pin")
                + "\n\nGive these to the conductor. They will be asked to change the password after signing in.");
        App.click(form, "Done");
        People.back(list, form);
        People.sees(list, "Lea Gomez is registered.", "6 records");
        JSONObject c = People.byName("conductors", "Lea Gomez");
        // Female is stored as sex_id 2, and picking "101 · NBC 1011" stores bus id 1.
        assertEquals("2|0918 555 0106|[1]", c.optInt("sex_id") + "|" + c.optString("phone") + "|" + c.optJSONArray("bus_ids"));
        assertEquals(ChangePasswordActivity.class,
                People.signInAgain("lea.gomez@perjoda.example", password).getClass());
    }

    @Test
    public void editResetsPasswordPinAndStatus() {
        App.click(list, "Juan Cruz");
        Activity form = People.form(list, "Edit");
        People.sees(form, "Edit conductor", "C-001", "Juan", "Cruz", "Male");
        People.type(form, R.id.cond_password, "Juan@2025x");
        People.type(form, R.id.cond_confirm, "Juan@2025");
        App.click(form, "Save");
        // The password mismatch is reported before the PIN is checked; a 3-digit PIN is then
        // refused, and 4 digits are accepted.
        People.sees(form, "The new passwords do not match.");
        People.type(form, R.id.cond_confirm, "Juan@2025x");
        People.type(form, R.id.cond_pin, "123");
        App.click(form, "Save");
        People.sees(form, "The app PIN must be exactly 4 digits.");
        People.type(form, R.id.cond_pin, "4321");
        People.save(list, form);
        People.sees(list, "Juan Cruz is saved.");
        assertEquals("4321", App.server.db().find("conductors", 1).optString("pin"));

        People.search(list, "Rosa");
        App.click(list, "Rosa Domingo");
        form = People.form(list, "Edit");
        People.pick(form, R.id.cond_status, "Inactive");
        People.save(list, form);
        People.sees(list, "Rosa Domingo is saved.", "Inactive");
        assertEquals("Inactive", App.server.db().find("conductors", 4).optString("status"));

        // The "conductor" sign-in is Juan Cruz's account, so the reset password now works and
        // forces a password change.
        assertEquals(ChangePasswordActivity.class, People.signInAgain("conductor", "Juan@2025x").getClass());
    }

    @Test
    public void lockAndUnlockThenLockedCannotSignIn() {
        App.click(list, "Juan Cruz");
        People.action("Lock");
        People.sees(list, "Lock Juan Cruz?");
        App.click(list, "Lock");
        People.sees(list, "Juan Cruz is locked.");
        // Locking is stored as is_locked on the conductor row; Paolo Santiago is conductor 5.
        assertTrue(App.server.db().find("conductors", 1).optBoolean("is_locked"));
        App.click(list, "Locked");
        App.click(list, "Paolo Santiago");
        People.action("Unlock");
        App.click(list, "Unlock");
        People.sees(list, "Paolo Santiago is unlocked.");
        assertFalse(App.server.db().find("conductors", 5).optBoolean("is_locked"));

        // Juan Cruz was just locked, so his old password returns the login screen with the locked
        // message.
        Activity login = People.signInAgain("conductor", "Conductor@123");
        assertEquals(LoginActivity.class, login.getClass());
        People.sees(login, "This account is locked. Contact your administrator.");
    }

    @Test
    public void deleteConductorUnlessOnTrip() {
        App.click(list, "Ana Lopez");
        People.action("Delete");
        People.sees(list, "This can't be undone. Their conductor-app account is removed permanently.");
        App.click(list, "Delete");
        // Deleting Ana Lopez drops the list from 5 to 4 records and removes conductor row 2.
        People.sees(list, "Ana Lopez is deleted.", "4 records");
        assertNull(App.server.db().find("conductors", 2));
        People.search(list, "Mark");
        App.click(list, "Mark Reyes");
        People.action("Delete");
        App.click(list, "Delete");
        // Mark Reyes stays listed because a conductor on a trip cannot be deleted, and the screen
        // asks to end the trip first.
        People.sees(list, "Mark Reyes");
        assertTrue(App.screen(list), App.screen(list).contains("End the trip first."));
    }

    @Test
    public void formChecksNamesSexEmailPhone() {
        Activity form = People.form(list, "Add");
        App.click(form, "Save");
        People.sees(form, "First name is required.");
        People.type(form, R.id.cond_first, "Lea");
        App.click(form, "Save");
        People.sees(form, "Last name is required.");
        People.type(form, R.id.cond_last, "Gomez");
        App.click(form, "Save");
        People.sees(form, "Select a sex.");
        People.pick(form, R.id.cond_sex, "Female");
        App.click(form, "Save");
        People.sees(form, "Enter a valid email address.");
        People.type(form, R.id.cond_email, "lea.gomez@perjoda.example");
        People.type(form, R.id.cond_phone, "12345");
        App.click(form, "Save");
        People.sees(form, "Enter a valid contact number.");
        assertFalse(form.isFinishing());
        // After every refused Save, the form stays open and no conductor row has been added.
        assertEquals(5, App.server.db().table("conductors").size());
    }
}
