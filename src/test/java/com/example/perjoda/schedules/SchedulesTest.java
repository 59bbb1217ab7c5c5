/*
 * Signs in as the ops manager and drives the Schedules list and the Fleet readiness screen against
 * the stub's seeded data. The first test filters the list by readiness, search, status and date
 * range and checks which buses and counts remain. The second cancels a schedule, which needs a
 * reason before the stub row changes. The third filters the fleet view, assigns crew to an
 * unscheduled bus through the quick-assign sheet and follows the link to that bus's schedules.
 * App.screen reads the activity, while Screens.screen reads the top dialog when one shows.
 */
package com.example.perjoda.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SchedulesTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void browseSchedulesByDayStatusSearchAndReadiness() {
        Activity list = Screens.fromHome("Schedules");
        String today = App.screen(list);
        // Today's seeded list holds four records. The readiness strip's label and count texts
        // appear side by side, joined by " | ".
        assertTrue(today, today.contains("4 records") && today.contains("Bus 101") && today.contains("Bus 105"));
        assertTrue(today.contains("Crew ready | 2 | Crew missing | 1 | Dispatched"));

        // The header action opens the readiness filter. It is set back to All afterwards so the
        // later filters start from the whole day.
        list.findViewById(R.id.header_action).performClick();
        App.settle();
        App.click(list, "Ready");
        assertTrue(App.screen(list).contains("Bus 102"));
        assertFalse(App.screen(list).contains("Bus 101"));
        list.findViewById(R.id.header_action).performClick();
        App.settle();
        App.click(list, "All");

        // The search narrows today's four records to one, Bus 103. Clearing it, with the same 500
        // ms settle, restores the full list before the status and range filters are tried.
        list.<TextView>findViewById(R.id.list_search).setText("reyes");
        App.settle(Duration.ofMillis(500));
        assertTrue(App.screen(list).contains("1 record"));
        assertTrue(App.screen(list).contains("Bus 103"));
        list.<TextView>findViewById(R.id.list_search).setText("");
        App.settle(Duration.ofMillis(500));

        // Cancelled status together with the last 7 days range shows Bus 104 and hides the
        // dispatched Bus 101.
        App.click(list, "Cancelled");
        range(list, "Last 7 days");
        assertTrue(App.screen(list).contains("Bus 104"));
        assertFalse(App.screen(list).contains("Bus 101"));

        App.click(list, "All");
        // All statuses over tomorrow give three records, none of them Bus 105.
        range(list, "Tomorrow");
        assertTrue(App.screen(list).contains("3 records"));
        assertFalse(App.screen(list).contains("Bus 105"));
    }

    @Test
    public void cancelAScheduleAfterGivingAReason() {
        Activity list = Screens.fromHome("Schedules");
        // Bus 101 is dispatched, so its detail sheet offers no cancel. The sheet is closed before
        // the next bus is opened.
        App.click(list, "Bus 101");
        assertFalse("dispatched: no cancel", Screens.screen(list).contains("Cancel schedule"));
        Screens.close();

        App.click(list, "Bus 102");
        App.click(list, "Cancel schedule");
        assertTrue(Screens.screen(list).contains("Cancel the schedule for Bus 102?"));
        // The first tap opened the confirmation, and this one confirms. With the reason empty, the
        // field is flagged with its label and stub row 2 is still scheduled.
        App.click(list, "Cancel schedule");
        EditText reason = Screens.all(Screens.root(list), EditText.class).get(0);
        assertEquals("Cancellation reason", String.valueOf(reason.getError()));
        assertEquals("scheduled", App.server.db().find("schedules", 2).optString("status"));
        reason.setText("Driver is sick");
        // With a reason given, the confirm goes through: the row leaves the list and stub row 2
        // stores both status and reason.
        App.click(list, "Cancel schedule");

        assertTrue(Screens.snack(list).contains("Schedule for bus 102 on"));
        assertFalse(App.screen(list).contains("Bus 102"));
        JSONObject cancelled = App.server.db().find("schedules", 2);
        assertEquals("cancelled", cancelled.optString("status"));
        assertEquals("Driver is sick", cancelled.optString("cancel_reason"));
    }

    @Test
    public void fleetReadinessAssignsCrewAndOpensTheBusSchedules() {
        Activity fleet = Screens.fromHome("Fleet readiness");
        String all = App.screen(fleet);
        // The fleet summary shows its counts as "count | label" pairs.
        assertTrue(all, all.contains("1 | Unscheduled | 2 | Scheduled | 1 | Out | 1 | Maintenance"));
        assertTrue(all.contains("Bus 104 | Unscheduled | NBD 2044 | No crew assigned"));

        App.click(fleet, "Maintenance");
        assertTrue(App.screen(fleet).contains("1 record"));
        App.click(fleet, "Bus 105");
        // A bus in maintenance offers no Assign crew action.
        assertFalse(Screens.screen(fleet).contains("Assign crew"));
        Screens.close();
        App.click(fleet, "All");

        App.click(fleet, "Bus 102");
        App.click(fleet, "Assign crew");
        // Bus 102 already has a schedule that day, so its assign sheet shows the bus with that
        // reason.
        assertTrue(Screens.screen(fleet).contains("102 · NBC 1022 — Already scheduled that day"));
        Screens.close();

        App.click(fleet, "Bus 104");
        App.click(fleet, "Assign crew");
        // When opened from a fleet row, the Bus field is locked to that row's bus and the crew is
        // prefilled. The save turns the row to Scheduled with both crew names.
        assertFalse(Screens.field(fleet, "Bus").isEnabled());
        assertEquals("Danilo Ocampo", Screens.field(fleet, "Driver").getText().toString());
        App.click(fleet, "Save schedule");
        assertTrue(Screens.snack(fleet).contains("Bus 104 scheduled for"));
        assertTrue(App.screen(fleet).contains("Bus 104 | Scheduled | NBD 2044 | Danilo Ocampo · Rosa Domingo"));

        App.click(fleet, "Bus 104");
        // View schedules starts a new activity for that bus on its next-7-days range, holding the
        // one schedule just saved.
        App.click(fleet, "View schedules");
        Activity bus = App.next();
        String schedules = App.screen(bus);
        assertTrue(schedules, schedules.contains("Schedules · Bus 104") && schedules.contains("Next 7 days"));
        assertTrue(schedules.contains("1 record"));
    }

    /**
     * Opens the list's range picker and taps the preset with this text.
     */
    private static void range(Activity list, String preset) {
        list.findViewById(R.id.list_range).performClick();
        App.settle();
        App.click(list, preset);
    }
}
