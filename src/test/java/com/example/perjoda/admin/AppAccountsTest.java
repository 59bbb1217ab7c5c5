/*
 * Drives the User management list and an account's activity log as the admin, against a fresh stub
 * server with seed data for each test. The tests check the list's role filter and search, the
 * account sheet's actions and its lock/unlock confirmations. They also check that a lock shows up
 * in the server's data and at the next sign-in. The device zone is set to Manila before the server
 * starts and restored after it stops.
 */
package com.example.perjoda.admin;

import static com.example.perjoda.admin.Admin.has;
import static com.example.perjoda.admin.Admin.lacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.admin.AuditLogActivity;
import com.example.perjoda.ui.home.HomeActivity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AppAccountsTest {

    /** The device keeps the fleet's Manila time, as the log's "Today" and date range assume. */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Set before App.start so everything the app formats during the test uses Manila time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Manila"));
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void reviewsAccountsAndTheirSignInProblems() {
        Activity list = Admin.open("User management");
        // The seed gives 11 accounts: 10 active, 1 locked, and 1 that can't sign in.
        has(list, "11 records | All | Operations Manager | Dispatcher",
                "11 | Accounts | 10 | Active | 1 | Locked | 1 | Can't sign in");
        App.click(list, "Dispatcher");
        // The Dispatcher filter leaves 3 rows, including the locked account with its reason line.
        has(list, "3 records", "Pedro Ramos | Locked | Dispatcher | @locked  ·  pedro.ramos@perjoda.example"
                + " | Locked, can't sign in");
        lacks(list, "Grace Aquino");
        Admin.search(list, "liza");
        has(list, "1 record");
        App.click(list, "Liza Navarro");
        has(list, "App sign-in | Can sign in");
        // endsWith checks the order of the sheet's actions, with Lock last for an unlocked
        // account.
        assertTrue(Admin.dialog(), Admin.dialog().endsWith("Permissions | View activity | Lock"));
    }

    @Test
    public void locksAndUnlocksAnAppAccount() {
        Activity list = Admin.open("User management");
        App.click(list, "Maria Santos");
        // This sheet ends at View activity, with no Lock offered.
        assertTrue(Admin.dialog(), Admin.dialog().endsWith("Permissions | View activity"));
        // Dismissed so the next App.click searches the list rather than this still-showing sheet.
        App.dialog().dismiss();

        App.click(list, "Grace Aquino");
        // The first Lock is the sheet's action, the second the confirmation's button.
        App.click(list, "Lock");
        App.click(list, "Lock");
        has(list, "Grace Aquino | Locked");
        assertTrue(Admin.account("staff").optBoolean("is_locked"));
        Admin.search(list, "pedro");
        App.click(list, "Pedro Ramos");
        App.click(list, "Unlock");
        has(list, "Unlock Pedro Ramos?");
        App.click(list, "Unlock");
        has(list, "Pedro Ramos | Active");
        assertFalse(Admin.account("locked").optBoolean("is_locked"));

        // Admin.login clears the token first, so this is a real sign-in that the lock refuses.
        assertEquals("This account is locked. Contact your administrator.",
                Admin.text(Admin.login("staff", "Office@123"), R.id.login_error_text));
        assertEquals(HomeActivity.class, Admin.signIn("locked", "Locked@123").getClass());
    }

    @Test
    public void viewsOneAccountsActivity() {
        Activity list = Admin.open("User management");
        App.click(list, "Maria Santos");
        App.click(list, "View activity");
        // Robolectric only records the started intent, so the log is opened from it by hand.
        Intent intent = App.started();
        assertEquals(AuditLogActivity.class.getName(), intent.getComponent().getClassName());
        Activity log = App.open(intent);
        assertEquals("Maria Santos", Admin.text(log, R.id.list_search));
        has(log, "2 records | Maria Santos | Operations | Accounts",
                "Signed in | " + Admin.when(log, 1) + " · by Maria Santos | Admin | Account locked");
    }
}
