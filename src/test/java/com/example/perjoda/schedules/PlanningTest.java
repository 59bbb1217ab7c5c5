/*
 * Drives each crew-planning screen, reached from Home or from Schedules, through one typical task:
 * the day planner, the week view, and the copy, repeat and cancel tools. Each test taps through
 * the screen, checks the wording shown, then reads the schedules table to confirm what was saved
 * or changed. Screens here is the schedules package's own helper. The ids and counts asserted hold
 * for the data present after App.start.
 */
package com.example.perjoda.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Db;
import com.google.android.material.chip.Chip;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PlanningTest {

    @Before
    public void setUp() throws Exception {
        // App.start runs before each test and App.stop after it.
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void planTomorrowFromHomeWithTheUsualCrews() {
        Activity planner = Screens.fromHome("Plan tomorrow");
        String day = App.screen(planner);
        // Tomorrow shows three of five buses crewed and one in maintenance. Bus 104 has neither
        // driver nor conductor.
        assertTrue(day, day.contains("Tomorrow") && day.contains("3 of 5") && day.contains("1 bus in maintenance"));
        assertTrue(day.contains("Bus 104 | Driver: Pick driver | Conductor: Pick conductor | Bus 105 | In maintenance"));

        // Fill usual crews fills only bus 104, the one open bus outside maintenance.
        App.click(planner, "Fill usual crews");
        assertTrue(Screens.snack(planner).contains("Usual crew filled in for 1 bus"));
        assertTrue(App.screen(planner).contains("Driver: Danilo Ocampo | Conductor: Rosa Domingo"));
        App.click(planner, "Save 1 schedule");
        // Saving shows a result line per bus. Done closes it before the list is read again.
        assertTrue(Screens.screen(planner), Screens.screen(planner).contains("Bus 104 — Bus 104 scheduled for"));
        App.click(planner, "Done");
        assertTrue(App.screen(planner).contains("Every bus has a crew for this day."));
        // The Planned tab is found by its text among all Chips in the window and clicked, then
        // settle lets the list redraw.
        for (Chip tab : Screens.all(planner.getWindow().getDecorView(), Chip.class)) {
            if (tab.getText().toString().equals("Planned")) tab.performClick();
        }
        App.settle();
        assertTrue(App.screen(planner).contains("Danilo Ocampo · Rosa Domingo"));
        // Bus 104 is expected to be saved as bus_id 4 for tomorrow, Db.date(1).
        JSONObject saved = Screens.last("schedules");
        assertEquals(Db.date(1), saved.optString("op_date"));
        assertEquals(4, saved.optInt("bus_id"));
        assertEquals(4, saved.optInt("conductor_id"));
    }

    @Test
    public void planADayFromSchedulesByPickingTheCrew() {
        Activity planner = Screens.fromSchedules("Day planner");
        App.click(planner, "Driver: Pick driver");
        assertTrue(Screens.screen(planner).contains("For bus 104 · Tomorrow"));
        App.click(planner, "Andres Villar");
        // Tapping a busy driver shows Not available and picks nothing, so a free driver is tapped
        // next.
        assertTrue("busy driver can't be picked", Screens.screen(planner).contains("Not available"));
        App.click(planner, "Ernesto Salazar");
        ((ViewGroup) App.find(planner.getWindow().getDecorView(), "Bus 104").getParent().getParent()).getChildAt(0).performClick();
        App.click(planner, "Save 1 schedule");
        // With the conductor still missing, the save reports incomplete rows. Done closes that
        // report.
        assertTrue(Screens.screen(planner).contains("Some rows are incomplete"));
        App.click(planner, "Done");

        App.click(planner, "Conductor: Pick conductor");
        App.click(planner, "Rosa Domingo");
        App.click(planner, "Save 1 schedule");
        App.click(planner, "Done");
        JSONObject saved = Screens.last("schedules");
        assertEquals(Db.date(1), saved.optString("op_date"));
        assertEquals(5, saved.optInt("driver_id"));
        assertEquals(4, saved.optInt("conductor_id"));
    }

    @Test
    public void weekViewFromHomeAssignsAnOpenDay() {
        Activity week = Screens.fromHome("Week view");
        assertTrue(App.screen(week).contains("This week"));
        // Next week is tapped twice to move two weeks ahead, matching mondayIn(2).
        App.click(week, "Next week");
        App.click(week, "Next week");
        String monday = mondayIn(2);
        // The Blocked filter is empty for that week. Show all brings the full grid back before a
        // cell is tapped.
        App.click(week, "Blocked");
        assertTrue(App.screen(week).contains("No blocked buses this week."));
        App.click(week, "Show all");

        // Monday's cell for bus 104 is open, and Assign crew prefills the usual driver.
        cell(week, "104", 0).performClick();
        App.settle();
        assertTrue(Screens.screen(week), Screens.screen(week).contains("Open"));
        App.click(week, "Assign crew");
        assertEquals("Danilo Ocampo", Screens.field(week, "Driver").getText().toString());
        App.click(week, "Save schedule");
        assertTrue(Screens.snack(week).contains("Bus 104 scheduled for"));
        // After saving, the same cell reads Planned.
        assertEquals("Planned", ((android.widget.TextView) cell(week, "104", 0)).getText().toString());
        JSONObject saved = Screens.last("schedules");
        assertEquals(monday, saved.optString("op_date"));
        assertEquals(4, saved.optInt("bus_id"));
    }

    @Test
    public void weekViewFromSchedulesFillsTheWeekWithUsualCrews() {
        Activity week = Screens.fromSchedules("Week view");
        App.click(week, "Next week");
        App.click(week, "Next week");
        // header_action2 opens the menu that holds Fill the week.
        week.findViewById(R.id.header_action2).performClick();
        App.settle();
        App.click(week, "Fill the week");
        // The snackbar and the planned tally should agree with the 28 rows counted in that
        // Monday-to-Sunday span below.
        assertTrue(Screens.snack(week).contains("Filled 28 open days with usual crews."));
        assertTrue(App.screen(week).contains("28 of 28 planned"));
        String monday = mondayIn(2);
        int made = 0;
        for (JSONObject s : App.server.db().table("schedules")) {
            String day = s.optString("op_date");
            // ISO dates compare correctly as strings, so this keeps op_dates from Monday through
            // Monday plus six days.
            if (day.compareTo(monday) >= 0 && day.compareTo(LocalDate.parse(monday).plusDays(6).toString()) <= 0) made++;
        }
        assertEquals(28, made);
    }

    @Test
    public void copyYesterdayFromHomeOntoTheNextSevenDays() {
        Activity bulk = Screens.fromHome("Copy a day");
        int before = App.server.db().table("schedules").size();
        // Preview lists 12 copies to create and 2 to skip, the skipped ones being already
        // scheduled that day.
        App.click(bulk, "Preview");
        String preview = App.screen(bulk);
        assertTrue(preview, preview.contains("Will create | 12") && preview.contains("Will skip | 2"));
        assertTrue(preview.contains("Already scheduled that day"));
        // The first Create asks for confirmation, and the second carries it out.
        App.click(bulk, "Create 12 schedules");
        assertTrue(Screens.screen(bulk).contains("12 schedules will be created."));
        App.click(bulk, "Create 12 schedules");
        assertTrue(Screens.screen(bulk), Screens.screen(bulk).contains("12 schedule(s) created, 2 skipped."));
        assertEquals(before + 12, App.server.db().table("schedules").size());
        // The last row lands on Db.date(7), the end of the seven days that follow.
        assertEquals(Db.date(7), Screens.last("schedules").optString("op_date"));
    }

    @Test
    public void repeatACrewFromSchedules() {
        Activity bulk = Screens.fromSchedules("Repeat a crew");
        App.click(bulk, "Preview");
        // Preview refuses until bus, driver and conductor are all set.
        assertTrue(App.screen(bulk).contains("Pick a bus, a driver and a conductor."));
        Screens.field(bulk, "Bus").performClick();
        App.settle();
        // Picking bus 104 fills the conductor with that bus's usual one.
        App.click(bulk, "104");
        assertEquals("Rosa Domingo", Screens.field(bulk, "Conductor").getText().toString());
        // Tomorrow limits the repeat to one day, so preview offers one schedule.
        App.click(bulk, "Tomorrow");
        App.click(bulk, "Preview");
        assertTrue(App.screen(bulk).contains("Will create | 1"));
        App.click(bulk, "Create 1 schedule");
        App.click(bulk, "Create 1 schedule");
        assertTrue(Screens.screen(bulk).contains("1 schedule(s) created."));
        JSONObject saved = Screens.last("schedules");
        assertEquals(Db.date(1), saved.optString("op_date"));
        assertEquals(4, saved.optInt("driver_id"));
    }

    @Test
    public void cancelTomorrowForOneBusFromHome() {
        Activity bulk = Screens.fromHome("Cancel a day");
        // Buses starts as all five, and the picker marks bus 105 as not in service, with its
        // reason.
        assertEquals("All 5 buses", Screens.field(bulk, "Buses").getText().toString());
        Screens.field(bulk, "Buses").performClick();
        App.settle();
        assertTrue(Screens.screen(bulk), Screens.screen(bulk).contains("105 · NEV 3055  —  Not in service (Maintenance)"));
        // Bus 102 is chosen, listed as already scheduled, and its schedule is the one cancelled.
        App.click(bulk, "102 · NBC 1022  —  Already scheduled that day");
        App.click(bulk, "Done");
        assertEquals("1 selected", Screens.field(bulk, "Buses").getText().toString());
        App.click(bulk, "Preview");
        // A reason is required before preview.
        assertTrue(App.screen(bulk).contains("Enter a reason for cancelling."));
        Screens.field(bulk, "Reason for cancelling").setText("Road closed");
        App.click(bulk, "Preview");
        assertTrue(App.screen(bulk).contains("Will cancel | 1"));
        App.click(bulk, "Cancel 1 schedule");
        App.click(bulk, "Cancel 1 schedule");
        assertTrue(Screens.screen(bulk).contains("1 schedule(s) cancelled."));
        // Only schedule 6, the chosen bus's, is cancelled and stores the reason. Schedule 5 stays
        // scheduled.
        assertEquals("cancelled", App.server.db().find("schedules", 6).optString("status"));
        assertEquals("Road closed", App.server.db().find("schedules", 6).optString("cancel_reason"));
        assertEquals("scheduled", App.server.db().find("schedules", 5).optString("status"));
    }

    /** The Monday of the week {@code weeks} ahead of this one. */
    private static String mondayIn(int weeks) {
        LocalDate today = LocalDate.parse(Db.today());
        // getValue runs from 1 for Monday to 7 for Sunday, so going back value − 1 days lands on
        // this week's Monday. For example, a Thursday (4) goes back 3 days and a Sunday goes back
        // 6. plusWeeks then steps ahead.
        return today.minusDays(today.getDayOfWeek().getValue() - 1).plusWeeks(weeks).toString();
    }

    /** The week grid's cell for the bus on day 0 (Monday) to 6. */
    private static View cell(Activity week, String bus, int day) {
        View number = App.find(week.getWindow().getDecorView(), bus);
        // The bus number's grandparent is the grid row, and child 0 is the number column, so day d
        // sits at 1 + d.
        ViewGroup row = (ViewGroup) number.getParent().getParent();
        return row.getChildAt(1 + day);
    }
}
