/*
 * Checks the admin's Activity log and Operations settings screens against a fresh stub server with
 * seed data for each test, under Manila time. The log test narrows the seed's events step by step
 * through the date range, review flag, category and debounced search, then opens one event's
 * detail. The settings test toggles dependent switches and the auto sign-out time, saves twice,
 * and reads the server's settings and audit table to confirm what was stored.
 */
package com.example.perjoda.admin;

import static com.example.perjoda.admin.Admin.has;
import static com.example.perjoda.admin.Admin.lacks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.example.perjoda.App;
import com.example.perjoda.R;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AuditAndSettingsTest {

    /** The device keeps the fleet's Manila time, as the log's "Today" and date range assume. */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Manila"));
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void reviewsTheAuditLogWithItsFilters() {
        Activity log = Admin.open("Activity log");
        // The defaults are the Operations category and Last 7 days: 5 events, 3 of them today, 1
        // needing review.
        has(log, "5 records | Operations | Accounts | Needs review | Last 7 days", "5 | Events | 3 | Today | 1 | Needs review",
                "Dispatch cancelled | " + Admin.when(log, 5) + " · by Liza Navarro | Bus 103 · Cancel dispatches | Driver reported sick");
        // Tapping the range chip opens its choices; picking Today drops the older dispatch
        // cancellation and leaves 3.
        App.click(log, "Last 7 days");
        App.click(log, "Today");
        has(log, "3 records");
        lacks(log, "Dispatch cancelled");
        App.click(log, "Needs review");
        // Needs review leaves the single refused dispatch, marked Review.
        has(log, "1 record", "Dispatch refused | Review");
        App.click(log, "Accounts");
        has(log, "Signed in");
        App.click(log, "Operations");
        // Back on Operations, the search waits out its debounce and matches 2 events for bus 101.
        Admin.search(log, "bus 101");
        has(log, "2 records");
        App.click(log, "First trip released");
        has(log, "Permission | Start first trips — Set origin and destination and start a bus's first trip of the day."
                + " | Details | Lucena to Cubao | Log | Operations");
    }

    @Test
    public void changesOperationsSettings() {
        Activity form = Admin.open("Operations settings");
        CompoundButton scheduling = form.findViewById(R.id.settings_scheduling);
        CompoundButton first = form.findViewById(R.id.settings_dispatcher_first);
        CompoundButton required = form.findViewById(R.id.settings_dispatch_required);
        // The seed has scheduling and dispatcher first trips on, dispatch-required off, and no
        // auto sign-out time, so its field is hidden.
        assertTrue(scheduling.isChecked() && first.isChecked() && !required.isChecked());
        assertEquals(View.GONE, form.findViewById(R.id.settings_auto_logout_layout).getVisibility());
        required.performClick();
        // Required is switched on while still enabled; turning scheduling off then disables both
        // dependents but keeps their checked state, which the save stores below.
        scheduling.performClick();
        assertFalse(first.isEnabled() || required.isEnabled());
        App.click(form, "Auto sign-out");
        // Turning on auto sign-out shows 3:00 am, stored as "03:00".
        assertEquals("3:00 am", Admin.text(form, R.id.settings_auto_logout));
        App.click(form, "Save");

        has(form, "Settings saved.");
        // Saving keeps the form open.
        assertFalse(form.isFinishing());
        JSONObject settings = App.server.db().settings();
        assertFalse(settings.optBoolean("scheduling_enabled"));
        assertTrue(settings.optBoolean("dispatcher_first_trip_enabled") && settings.optBoolean("dispatch_required_for_first_trip"));
        assertEquals("03:00", settings.optString("mobile_auto_logout_time"));
        List<JSONObject> audit = App.server.db().table("audit");
        // The save adds audit rows, the last one naming the auto sign-out time.
        assertEquals(10, audit.size());
        assertEquals("mobile_auto_logout_time 03:00", audit.get(9).optString("subject") + " " + audit.get(9).optString("detail"));

        // Scheduling on enables the dependents again, and a second tap on Auto sign-out clears the
        // time, so the next save stores null.
        scheduling.performClick();
        assertTrue(first.isEnabled() && required.isEnabled());
        App.click(form, "Auto sign-out");
        App.click(form, "Save");
        // This reads the object fetched before the second save, so it passes only if that object
        // holds the server's current settings.
        assertTrue(settings.isNull("mobile_auto_logout_time") && settings.optBoolean("scheduling_enabled"));
    }
}
