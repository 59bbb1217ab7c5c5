/*
 * Tests for the portal accounts screen. They cover the role chip and search filters, the create
 * form's validation messages, editing, password reset, lock and unlock, deletion, and conductor
 * portal access one at a time and in bulk. Most actions are checked on screen, in the account row
 * that Admin.account returns, and in the newest audit row through lastAudit. Some tests then sign
 * in to prove the effect on login. Each test starts from App.start() and stops the app afterwards.
 */
package com.example.perjoda.admin;

import static com.example.perjoda.admin.Admin.has;
import static com.example.perjoda.admin.Admin.lacks;
import static com.example.perjoda.admin.Admin.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Db;
import com.example.perjoda.ui.home.HomeActivity;
import com.example.perjoda.ui.login.ChangePasswordActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PortalAccountsTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * Joins label, subject and source into one string, so a single assertEquals shows all three on
     * failure. The expected side always uses the source "accounts". For example,
     * lastAudit("Password reset", "dispatcher2") expects "Password reset dispatcher2 accounts".
     */
    private static void lastAudit(String label, String subject) {
        List<JSONObject> audit = App.server.db().table("audit");
        JSONObject row = audit.get(audit.size() - 1);
        assertEquals(label + " " + subject + " accounts", row.optString("label") + " " + row.optString("subject") + " "
                + row.optString("source"));
    }

    /**
     * Clicks Save and requires form_error_text to equal the message exactly. The tests call it
     * step by step, so each call pins which check fails next.
     */
    private static void saveFails(Activity form, String message) {
        App.click(form, "Save");
        assertEquals(message, Admin.text(form, R.id.form_error_text));
    }

    @Test
    public void browsesByRoleAndSearch() {
        Activity list = Admin.open("Portal accounts");
        // The seeded data gives 6 accounts: 5 active and 1 locked. The Dispatcher chip narrows
        // this to 3 rows, and the search "liza" narrows it to 1.
        has(list, "6 records", "6 | Accounts | 5 | Active | 1 | Locked", "Antonio Reyes | Active | Chairman",
                "Pedro Ramos | Locked | Dispatcher");
        App.click(list, "Dispatcher");
        has(list, "3 records", "Ramon Bautista", "Liza Navarro");
        lacks(list, "Antonio Reyes");
        Admin.search(list, "liza");
        has(list, "1 record", "@dispatcher2  ·  liza.navarro@perjoda.example");
        App.click(list, "Liza Navarro");
        // The row's action sheet must end with these four actions in this order.
        assertTrue(Admin.dialog(), Admin.dialog().endsWith("Edit | Reset password | Lock | Delete"));
    }

    @Test
    public void createsAccountAfterItsChecks() {
        Activity list = Admin.open("Portal accounts");
        App.click(list, "Add");
        Activity form = App.next();
        // The errors come in this order: account type, username format, email, first name, last
        // name, sex, phone. Username uniqueness is tested only once every other field is valid.
        saveFails(form, "Account type");
        Admin.pick(form, R.id.pa_role, "Dispatcher");
        type(form, R.id.pa_username, "ab-c");
        // "ab-c" is refused with the text of the string resource opsstaff_username_hint, so the
        // expected message follows that resource.
        saveFails(form, form.getString(R.string.opsstaff_username_hint));
        type(form, R.id.pa_username, "Ben.Torres");
        type(form, R.id.pa_email, "ben@perjoda");
        saveFails(form, "Enter a valid email address.");
        type(form, R.id.pa_email, "Ben.Torres@Perjoda.example");
        saveFails(form, "First name");
        type(form, R.id.pa_first, "Ben");
        saveFails(form, "Last name");
        type(form, R.id.pa_last, "Torres");
        saveFails(form, "Sex");
        Admin.pick(form, R.id.pa_sex, "Male");
        type(form, R.id.pa_phone, "0917");
        saveFails(form, "Enter a valid phone number.");
        type(form, R.id.pa_phone, "0917 555 0101");
        // "chairman" passes the format check but belongs to a seeded account, so this is the only
        // failure left.
        type(form, R.id.pa_username, "chairman");
        saveFails(form, "The username chairman is already taken.");
        type(form, R.id.pa_username, "Ben.Torres");
        App.click(form, "Save");

        assertTrue(form.isFinishing());
        JSONObject ben = Admin.account("ben.torres");
        assertEquals("dispatcher ben.torres@perjoda.example Ben Torres 0917 555 0101 true", ben.optString("role") + " "
                + ben.optString("email") + " " + ben.optString("name") + " " + ben.optString("phone") + " "
                + ben.optBoolean("must_change_password"));
        lastAudit("Portal account created", "ben.torres");
    }

    @Test
    public void editsAccount() {
        Activity list = Admin.open("Portal accounts");
        App.click(list, "Antonio Reyes");
        App.click(list, "Edit");
        Activity form = App.next();
        assertEquals("chairman Chairman", Admin.text(form, R.id.pa_username) + " " + Admin.text(form, R.id.pa_role));
        type(form, R.id.pa_last, "Reyes-Santos");
        // The status picker shows "Inactive", and the stored status is that same text. The role
        // stays stored as its code "chairman".
        Admin.pick(form, R.id.pa_status, "Inactive");
        App.click(form, "Save");

        assertTrue(form.isFinishing());
        JSONObject antonio = Admin.account("chairman");
        assertEquals("Antonio Reyes-Santos Inactive chairman", antonio.optString("name") + " "
                + antonio.optString("status") + " " + antonio.optString("role"));
        lastAudit("Portal account updated", "chairman");
    }

    @Test
    public void resetPasswordSignsInWithTheDefault() {
        Activity list = Admin.open("Portal accounts");
        App.click(list, "Liza Navarro");
        App.click(list, "Reset password");
        has(list, "Reset the password for Liza Navarro?");
        // The confirm button has the same label as the action, so the second click on "Reset
        // password" confirms it.
        App.click(list, "Reset password");

        has(list, "Liza Navarro | Active | Dispatcher | @dispatcher2  ·  liza.navarro@perjoda.example | Must change password");
        // The reset writes the default "Perjoda@123". The old password is then refused, and the
        // default leads to ChangePasswordActivity instead of Home.
        assertEquals("Perjoda@123", Admin.account("dispatcher2").optString("password"));
        lastAudit("Password reset", "dispatcher2");
        assertEquals("Incorrect username or password.",
                Admin.text(Admin.login("dispatcher2", "Dispatch@123"), R.id.login_error_text));
        assertEquals(ChangePasswordActivity.class, Admin.signIn("dispatcher2", "Perjoda@123").getClass());
    }

    @Test
    public void lockRefusesSignInAndUnlockLetsIn() {
        Activity list = Admin.open("Portal accounts");
        App.click(list, "Liza Navarro");
        App.click(list, "Lock");
        has(list, "Lock Liza Navarro?");
        App.click(list, "Lock");
        // Locking raises the Locked count from 1 to 2, and unlocking Pedro Ramos (username
        // "locked") brings it back to 1. Each action has its own confirm click.
        has(list, "Liza Navarro | Locked", "2 | Locked");
        lastAudit("Account locked", "dispatcher2");
        App.click(list, "Pedro Ramos");
        App.click(list, "Unlock");
        App.click(list, "Unlock");
        has(list, "Pedro Ramos | Active", "1 | Locked");
        lastAudit("Account unlocked", "locked");

        assertEquals("This account is locked. Contact your administrator.",
                Admin.text(Admin.login("dispatcher2", "Dispatch@123"), R.id.login_error_text));
        // A refused login shows the lock message and starts no activity.
        assertNull(App.started());
        assertEquals(HomeActivity.class, Admin.signIn("locked", "Locked@123").getClass());
    }

    @Test
    public void deletesAccount() {
        Activity list = Admin.open("Portal accounts");
        App.click(list, "Liza Navarro");
        App.click(list, "Delete");
        has(list, "Delete Liza Navarro?");
        App.click(list, "Delete");

        // The record count drops from 6 to 5, and the account lookup returns null afterwards.
        has(list, "5 records", "Liza Navarro is deleted.");
        lacks(list, "@dispatcher2");
        assertNull(Admin.account("dispatcher2"));
        lastAudit("Portal account deleted", "dispatcher2");
    }

    @Test
    public void turnsOneConductorsAccessOnAndOff() throws Exception {
        Db db = App.server.db();
        // Clearing the email of conductor 4 (Rosa Domingo) makes her show "No email address". Her
        // sheet then has no "Turn on portal access" action.
        db.find("conductors", 4).put("email", "");
        Activity list = Admin.open("Portal accounts");
        App.click(list, "Conductors");
        has(list, "5 | Conductors | 2 | With access | 3 | No access", "Give all access",
                "Rosa Domingo | No access | No email address", "Mark Reyes | No access | mark.reyes@perjoda.example");
        App.click(list, "Rosa Domingo");
        assertFalse(Admin.dialog(), Admin.dialog().contains("Turn on portal access"));
        App.dialog().dismiss();

        App.click(list, "Mark Reyes");
        App.click(list, "Turn on portal access");
        has(list, "They will sign in to the web portal with mark.reyes@perjoda.example.");
        App.click(list, "Turn on portal access");
        // Turning on Mark Reyes (conductor 3) moves one conductor from 3 "No access" to 3 "With
        // access". It also creates an account whose username is his email and whose role is
        // "conductor". The audit subject is that email.
        has(list, "3 | With access | 2 | No access", "Mark Reyes | Portal access");
        assertTrue(db.find("conductors", 3).optBoolean("portal_access"));
        assertEquals("conductor", Admin.account("mark.reyes@perjoda.example").optString("role"));
        lastAudit("Portal access turned on", "mark.reyes@perjoda.example");

        App.click(list, "Juan Cruz");
        App.click(list, "Turn off portal access");
        App.click(list, "Turn off portal access");
        has(list, "2 | With access | 3 | No access", "Juan Cruz | No access");
        assertFalse(db.find("conductors", 1).optBoolean("portal_access"));
        lastAudit("Portal access turned off", "juan.cruz@perjoda.example");
    }

    @Test
    public void grantsAccessToAllConductors() {
        Activity list = Admin.open("Portal accounts");
        App.click(list, "Conductors");
        App.click(list, "Give all access");
        has(list, "Give every conductor portal access?");
        App.click(list, "Give all access");

        // The 3 conductors without access get it, which brings the total to 5. Here Rosa Domingo
        // keeps her seeded email, so she gets an account too.
        has(list, "5 | With access | 0 | No access", "Portal access is on for 3 more conductors.");
        for (JSONObject c : App.server.db().table("conductors")) assertTrue(c.optBoolean("portal_access"));
        assertEquals("conductor", Admin.account("rosa.domingo@perjoda.example").optString("role"));
    }
}
