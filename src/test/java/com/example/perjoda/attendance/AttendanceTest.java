/*
 * Drives the attendance screen as the operations manager. The test checks the counts, filters by
 * conductor through the header picker, and opens one clock-in. It then uses the On duty chip to
 * try two forced clock-outs: one is refused because the bus is still on a trip, and one succeeds.
 * Each result is checked against the attendance rows in the stub database.
 */
package com.example.perjoda.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.attendance.AttendanceActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AttendanceTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * Only the recycler's texts, so header counts and chips cannot satisfy a row check.
     */
    private static List<String> rows(Activity list) {
        return App.texts(list.findViewById(R.id.list_recycler));
    }

    /**
     * Returns a list. contains() on it matches a whole text, while contains() on its toString()
     * matches any substring. Both forms are used below.
     */
    private static List<String> dialog() {
        return App.texts(App.dialog().getWindow().getDecorView());
    }

    /** Jobs 35 and 36: the clock-ins, the conductor filter, then a forced clock-out (and its refusal mid-trip). */
    @Test
    public void reviewsAttendanceAndForcesAClockOut() {
        Activity home = App.signIn("opsmanager", "Ops@12345");
        App.click(home, "Operations");
        App.click(home, "Attendance");
        Activity list = App.next();
        assertEquals(AttendanceActivity.class, list.getClass());
        String screen = App.screen(list);
        assertTrue(screen, screen.contains("6 records") && screen.contains("2 | On duty | 3 | Clock-ins today"));

        // The header action opens the conductor picker. settle lets it appear before an item is
        // clicked.
        list.findViewById(R.id.header_action).performClick();
        App.settle();
        App.click(list, "Paolo Santiago");
        assertTrue(App.screen(list), App.screen(list).contains("Nothing here yet | No clock-ins for this period."));
        list.findViewById(R.id.header_action).performClick();
        App.settle();
        App.click(list, "Mark Reyes");
        assertTrue(App.screen(list), App.screen(list).startsWith("Mark Reyes | 1 record"));
        // The click is limited to the recycler, because "Mark Reyes" also appears in the filtered
        // header.
        App.click(list.findViewById(R.id.list_recycler), "Mark Reyes");
        // "via portal" is a substring match. "Clock out" must not appear as a whole button text in
        // this record's sheet.
        assertTrue(dialog().toString(), dialog().toString().contains("via portal") && !dialog().contains("Clock out"));
        App.dialog().dismiss();
        list.findViewById(R.id.header_action).performClick();
        App.settle();
        App.click(list, "All conductors");

        // The chip is looked up inside list_chips so that the On duty header count is not clicked
        // instead.
        App.find(list.findViewById(R.id.list_chips), "On duty").performClick();
        App.settle();
        assertTrue(rows(list).toString(), rows(list).containsAll(List.of("Juan Cruz", "Ana Lopez")));
        App.click(list, "Juan Cruz");
        assertTrue(dialog().toString(), dialog().contains("101"));
        // The refusal keeps attendance row 1 open: clock_out_at is still null.
        App.click(list, "Clock out");
        assertTrue(dialog().toString(), dialog().contains(
                "Bus 101 is still on a trip. The conductor can clock out after the trip ends."));
        assertTrue(App.server.db().find("attendance", 1).isNull("clock_out_at"));
        App.dialog().dismiss();

        App.click(list, "Ana Lopez");
        assertTrue(dialog().toString(), dialog().contains("Still on duty"));
        // The first "Clock out" opens the confirmation and the second confirms it.
        App.click(list, "Clock out");
        assertTrue(dialog().toString(), dialog().contains("Clock out Ana Lopez?"));
        App.click(list, "Clock out");

        // Attendance row 2 gets a clock-out time and the source "portal". Ana then leaves the On
        // duty list, and the count falls from 2 to 1.
        assertFalse(App.server.db().find("attendance", 2).isNull("clock_out_at"));
        assertEquals("portal", App.server.db().find("attendance", 2).optString("clock_out_source"));
        assertTrue(rows(list).toString(), rows(list).contains("Juan Cruz") && !rows(list).contains("Ana Lopez"));
        assertTrue(App.screen(list), App.screen(list).contains("1 | On duty"));
    }
}
