/*
 * Robolectric tests that change permissions through the admin screens, first for one account and
 * then for a whole role. Each test then checks three things: the stored rows in the stub server's
 * database, the two newest audit rows, and the home screen of the affected user after a fresh
 * sign-in. setUp starts the app before each test and tearDown stops it afterwards. Every test
 * therefore begins from App.start() and changes state only through the screens it clicks.
 */
package com.example.perjoda.admin;

import static com.example.perjoda.admin.Admin.has;
import static com.example.perjoda.admin.Admin.lacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;

import com.example.perjoda.App;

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
public class PermissionsTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * Finds the view whose text matches the permission label and reads its checked state. The cast
     * throws ClassCastException if the matched view is not a CompoundButton toggle.
     */
    private static boolean on(Activity editor, String permission) {
        return ((CompoundButton) App.find(editor.getWindow().getDecorView(), permission)).isChecked();
    }

    /**
     * fromEnd counts back from the newest audit row: 1 is the last row and 2 is the one before it.
     * With 10 rows, fromEnd 2 reads index 8. The tests pass 2 for the grant and 1 for the removal,
     * so they require the save to write the grant before the removal.
     */
    private static void audit(int fromEnd, String label, String key) {
        List<JSONObject> rows = App.server.db().table("audit");
        JSONObject row = rows.get(rows.size() - fromEnd);
        assertEquals(label, row.optString("label"));
        assertEquals(key, row.optString("permission_key"));
    }

    @Test
    public void accountGrantAndRevokeChangeItsHomeAtNextSignIn() {
        Activity list = Admin.open("User management");
        Admin.search(list, "ramon");
        App.click(list, "Ramon Bautista");
        App.click(list, "Permissions");
        Activity editor = App.next();
        // The full screen text is passed as the failure message, so a wrong title shows everything
        // that was on screen.
        assertTrue(App.screen(editor), App.screen(editor).startsWith("Account permissions | Ramon Bautista"));
        assertTrue(on(editor, "See the dispatch board"));
        assertFalse(on(editor, "Analytics"));
        // Each click flips one toggle. The save button's label counts the pending edits, which is
        // why it reads "Save 2 changes" after two clicks.
        App.click(editor, "See the dispatch board");
        App.click(editor, "Analytics");
        App.click(editor, "Save 2 changes");

        assertTrue(editor.isFinishing());
        // The account-level save keeps a removal apart from a grant: the dispatch key goes to
        // "revoked" and the analytics key goes to "permissions".
        JSONObject ramon = Admin.account("dispatcher");
        assertEquals(List.of("dispatch.view"), Admin.strings(ramon.optJSONArray("revoked")));
        assertEquals(List.of("analytics.view"), Admin.strings(ramon.optJSONArray("permissions")));
        audit(2, "Permission granted", "analytics.view");
        audit(1, "Permission removed", "dispatch.view");

        // A new sign-in as the edited account shows the effect: the Dispatch board entry is gone
        // and Analytics appears under Reports.
        Activity home = Admin.signIn("dispatcher", "Dispatch@123");
        lacks(home, "Dispatch board");
        assertTrue(App.screen(home), App.screen(home).endsWith("Home | Operations | Reports | Account"));
        App.click(home, "Reports");
        has(home, "Reports | Analytics");
    }

    @Test
    public void roleGrantAndRevokeChangeEveryHoldersHome() {
        Activity editor = Admin.open("Role permissions");
        assertTrue(App.screen(editor), App.screen(editor).startsWith("Role permissions | Operations Manager"));
        assertTrue(on(editor, "Create terminal dispatchers"));
        // Toggling Analytics leaves one unsaved edit, so switching to the Staff role asks to
        // discard it first. Choosing Discard drops that edit before Staff loads.
        App.click(editor, "Analytics");
        App.click(editor, "Staff");
        has(editor, "Discard changes?");
        App.click(editor, "Discard");
        assertTrue(App.screen(editor), App.screen(editor).startsWith("Role permissions | Staff"));
        has(editor, "Accounts with this role: 1");
        assertFalse(on(editor, "Income reports"));
        assertTrue(on(editor, "See drivers"));
        App.click(editor, "Income reports");
        App.click(editor, "See drivers");
        App.click(editor, "Save 2 changes");

        has(editor, "Saved 2 changes to the Staff role.");
        assertTrue(on(editor, "Income reports"));
        // The role row is looked up by its code "staff", not by the label shown on screen.
        List<String> staff = Admin.strings(App.server.db().where("roles", "code", "staff").get(0).optJSONArray("permissions"));
        assertTrue(staff.contains("reports.view"));
        assertFalse(staff.contains("drivers.view"));
        audit(2, "Permission granted", "reports.view");
        audit(1, "Permission removed", "drivers.view");

        // Signing in as a holder of the Staff role proves that the role-level change reaches its
        // accounts: income reports now appear and Drivers is gone from Operations.
        Activity home = Admin.signIn("staff", "Office@123");
        has(home, "Reports | Income monitoring");
        App.click(home, "Operations");
        has(home, "Conductors");
        lacks(home, "Drivers");
    }
}
