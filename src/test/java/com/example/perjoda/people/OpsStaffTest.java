/*
 * Drives the Operations staff screens as opsmanager. The tests cover the status filter and search,
 * creating an account and then signing in with it, editing bus-operation permissions, locking,
 * unlocking and deleting, and the form's validation order. Checks read accounts from the stub
 * database by username through `People.account`, which fails the test when no such account exists.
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpsStaffTest {

    private Activity list;

    @Before
    public void setUp() throws Exception {
        App.start();
        list = People.module("opsmanager", "Ops@12345", "Operations staff");
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void browseByStatusAndSearch() {
        // The two seeded staff are listed with "@username", their terminal and their permissions
        // joined by " · ".
        People.sees(list, "2 records", "Carlo Mendoza", "@opsstaff", "Lucena Grand Terminal",
                "See bus operations · Record bus operations", "Active");
        // No seeded staff account is locked, so the Locked filter shows the empty-state text.
        App.click(list, "Locked");
        People.sees(list, "Nothing matches your search or filter.");
        App.click(list, "All");
        // The lowercase "nina" still matches Nina Flores, so the search ignores case.
        People.search(list, "nina");
        People.sees(list, "1 record", "Nina Flores", "@newstaff");
    }

    @Test
    public void addStaffThenItSignsIn() {
        Activity form = People.form(list, "Add");
        People.sees(form, "New operations staff", "Any terminal");
        People.type(form, R.id.ops_name, "Jose Rizal");
        People.pick(form, R.id.ops_sex, "Male");
        People.type(form, R.id.ops_email, "jose.rizal@perjoda.example");
        People.type(form, R.id.ops_username, "Jose.Rizal");
        People.type(form, R.id.ops_password, "Start@1234");
        People.type(form, R.id.ops_confirm, "Start@1234");
        // The terminal field starts at "Any terminal". Tapping it opens a multi-pick, and Done
        // puts the chosen terminal into the field.
        App.click(form, "Any terminal");
        App.click(form, "Cubao Terminal");
        App.click(form, "Done");
        People.sees(form, "Cubao Terminal");
        People.save(list, form);
        // The username was typed as "Jose.Rizal" but the message says "jose.rizal", so it is
        // lowercased before saving.
        People.sees(list, "Jose Rizal can now sign in as jose.rizal.", "3 records");
        JSONObject a = People.account("jose.rizal");
        // Cubao Terminal is saved as terminal id 2, and Male as `sex_id` 1.
        assertEquals("operations_staff|[2]|1", a.optString("role") + "|" + a.optJSONArray("terminal_ids") + "|" + a.optInt("sex_id"));
        // `signInAgain` clears the stored token and signs in afresh. The new account lands on
        // `ChangePasswordActivity` rather than Home.
        assertEquals(ChangePasswordActivity.class, People.signInAgain("jose.rizal", "Start@1234").getClass());
    }

    @Test
    public void setBusOpsPermissions() {
        App.click(list, "Carlo Mendoza");
        People.action("Permissions");
        // Carlo Mendoza starts with view and record, as his row shows. Tapping toggles each box,
        // so record turns off and correct turns on.
        App.click(list, "Record bus operations");
        App.click(list, "Correct bus operations");
        App.click(list, "Save");
        People.sees(list, "Permissions saved for Carlo Mendoza.", "See bus operations · Correct bus operations");
        // The stored permissions keep the order view, then correct.
        assertEquals("[\"busops.view\",\"busops.correct\"]", People.account("opsstaff").optJSONArray("permissions").toString());
    }

    @Test
    public void lockAndUnlock() {
        App.click(list, "Carlo Mendoza");
        People.action("Lock");
        People.sees(list, "Lock Carlo Mendoza?", "They will be signed out and can't sign in until unlocked.");
        App.click(list, "Lock");
        People.sees(list, "Carlo Mendoza is locked.", "Locked");
        // Locking must set `is_locked` in the database, and unlocking must clear it below.
        assertTrue(People.account("opsstaff").optBoolean("is_locked"));
        App.click(list, "Carlo Mendoza");
        People.action("Unlock");
        App.click(list, "Unlock");
        People.sees(list, "Carlo Mendoza is unlocked.");
        assertFalse(People.account("opsstaff").optBoolean("is_locked"));
    }

    @Test
    public void deleteStaff() {
        App.click(list, "Nina Flores");
        People.action("Delete");
        People.sees(list, "Delete Nina Flores?", "The account is removed and can no longer sign in.");
        App.click(list, "Delete");
        People.sees(list, "Nina Flores is deleted.", "1 record");
        // After deletion the username no longer resolves to any account.
        assertNull(App.server.db().accountByUsername("newstaff"));
    }

    @Test
    public void formChecksShortPasswordAndTakenUsername() {
        Activity form = People.form(list, "Add");
        // Errors come one field at a time in form order: name, sex, email, username, password,
        // match, then length.
        App.click(form, "Save");
        People.sees(form, "Full name");
        People.type(form, R.id.ops_name, "Jose Rizal");
        App.click(form, "Save");
        People.sees(form, "Sex");
        People.pick(form, R.id.ops_sex, "Male");
        People.type(form, R.id.ops_email, "jose.rizal@");
        App.click(form, "Save");
        People.sees(form, "Enter a valid email address.");
        People.type(form, R.id.ops_email, "jose.rizal@perjoda.example");
        // "ab" is too short and "a-b!" has characters outside the allowed set, so both get the
        // username rule message.
        for (String bad : new String[]{"ab", "a-b!"}) {
            People.type(form, R.id.ops_username, bad);
            App.click(form, "Save");
            People.sees(form, "Username must be 4 to 30 characters: lowercase letters, numbers, dots or underscores.");
        }
        People.type(form, R.id.ops_username, "dispatcher");
        App.click(form, "Save");
        People.sees(form, "Password");
        // "Ab@1" is also short, but the mismatch is reported first.
        People.type(form, R.id.ops_password, "Ab@1");
        People.type(form, R.id.ops_confirm, "Ab@2");
        App.click(form, "Save");
        People.sees(form, "The passwords do not match.");
        People.type(form, R.id.ops_confirm, "Ab@1");
        App.click(form, "Save");
        People.sees(form, "Use at least 8 characters for the password.");
        People.type(form, R.id.ops_password, "Start@1234");
        People.type(form, R.id.ops_confirm, "Start@1234");
        App.click(form, "Save");
        // "dispatcher" passes every local check, and only the server reports that it is taken.
        People.sees(form, "The username dispatcher is already taken.");
        assertFalse(form.isFinishing());
        // The refused save adds no row, so the accounts table still holds 12 rows.
        assertEquals(12, App.server.db().table("accounts").size());
    }
}
