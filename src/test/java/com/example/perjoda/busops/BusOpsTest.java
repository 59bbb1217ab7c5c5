/*
 * Tests the bus operations board. They cover the Today view and its terminal filter, the History
 * list and its details, the quick rollout and the prefilled form it falls back to when refused,
 * full-form validation, editing and deleting stored events, and an edit form that cannot load its
 * options. Navigation and row reading go through the Board helpers. Results are checked against
 * the "busops" table of the stub database, often by comparing its size before and after an action.
 */
package com.example.perjoda.busops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Db;
import com.example.perjoda.stub.Res;
import com.example.perjoda.util.Format;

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
public class BusOpsTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * This is the live table, so a size taken before an action can be compared with the size
     * afterwards.
     */
    private static List<JSONObject> events() {
        return App.server.db().table("busops");
    }

    /** The time the board shows for a stored event. */
    static String at(int event) {
        // It uses the same Format.time as the board, so expected rows hold no fixed clock times.
        // For example, at(6) gives bus 101's seeded first trip.
        return Format.time(App.server.db().find("busops", event).optString("event_time"));
    }

    private static JSONObject lastEvent() {
        // The newest event is taken to be the last row in table order.
        return events().get(events().size() - 1);
    }

    @Test
    public void todayBoardShowsEveryBusAndNarrowsByTerminal() {
        Activity board = Board.open("opsstaff", "Staff@123");
        String screen = App.screen(board);
        // Seeded state: 2 buses not out and 2 rolled out.
        assertTrue(screen, screen.startsWith("Bus operations | Today | Today | History | 2 | Not out | 2 | Rolled out"));
        assertEquals("101 | Out | First trip " + at(6) + " | Andres Villar · Juan Cruz", Board.row(board, "101"));
        assertTrue(Board.row(board, "102"), Board.row(board, "102").endsWith("NBC 1022"));
        assertEquals("104 | Breakdown | Breakdown · " + at(8) + " | Danilo Ocampo · Rosa Domingo | First trip " + at(7),
                Board.row(board, "104"));
        assertEquals("105 | Maintenance | In maintenance | NEV 3055", Board.row(board, "105"));

        // Ops staff may record events but hold no busops.correct: no Edit or Delete.
        App.click(board, "101");
        String sheet = Board.dialog();
        assertTrue(sheet, sheet.contains("Driver | Andres Villar | Conductor | Juan Cruz | Terminal | Lucena Grand Terminal"
                + " | Odometer | 120655 km | Recorded by | Ramon Bautista"));
        assertTrue(sheet, sheet.contains("| Last trip | Breakdown | Note"));
        assertFalse(sheet, sheet.contains("Edit entry") || sheet.contains("Delete"));
        App.dialog().dismiss();

        // The header action opens the terminal picker. Cubao Terminal shows bus 103 and hides bus
        // 101.
        board.findViewById(R.id.header_action).performClick();
        App.settle();
        App.click(board, "Cubao Terminal");
        assertTrue(App.screen(board), App.screen(board).contains("Bus operations | Today  ·  Cubao Terminal"));
        assertNotNull(Board.row(board, "103"));
        assertNull(Board.row(board, "101"));
    }

    @Test
    public void historyListsEventsAndOpensTheirDetails() {
        Activity board = Board.open("opsstaff", "Staff@123");
        App.click(board, "History");
        // Counts events whose op_date is no earlier than six days back, which with today makes the
        // seven days in "Last 7 days". The string compareTo orders dates only because op_date and
        // Db.opDay share one fixed-width format.
        long inRange = events().stream().filter(e -> e.optString("op_date").compareTo(Db.opDay(-6)) >= 0).count();
        String screen = App.screen(board);
        assertTrue(screen, screen.contains(inRange + " records | Today | History | Last 7 days"));
        // History has no "Record first trip" button.
        assertFalse(screen, screen.contains("Record first trip"));
        assertEquals("104  ·  Breakdown | " + Format.dateTime(App.server.db().find("busops", 8).optString("event_time"))
                + "  ·  Buendia Terminal | Danilo Ocampo · Rosa Domingo"
                + " | Recorded by Carlo Mendoza", Board.row(board, "104  ·  Breakdown"));

        App.click(board, "104  ·  Breakdown");
        String sheet = Board.dialog();
        assertTrue(sheet, sheet.contains("Odometer | 77530 km | Fuel | 60% | Remarks | Engine overheating"));
    }

    @Test
    public void quickRolloutRecordsFirstTripWithSuggestedCrew() {
        Activity board = Board.open("opsstaff", "Staff@123");
        int before = events().size();
        App.click(board, "Record first trip");
        // The button lists the waiting buses, and picking one opens its rollout sheet.
        App.click(board, "102  ·  NBC 1022");
        String sheet = Board.dialog();
        assertTrue(sheet, sheet.contains("Roll out bus 102 | NBC 1022 | Time | Now | Driver | Benjamin Tolentino"
                + " | Conductor | Ana Lopez | Crew from | Schedule | Record now | Change details"));
        App.click(board, "Record now");

        assertTrue(App.screen(board), App.screen(board).contains("Bus 102: first trip recorded."));
        assertEquals(before + 1, events().size());
        JSONObject e = lastEvent();
        // The stored ids are bus 2, terminal 1, driver 2 and conductor 2. These are the ids behind
        // bus 102 and the crew the schedule suggested.
        assertEquals("first_trip 2 1 2 2", e.optString("event_type") + " " + e.optInt("bus_id") + " "
                + e.optInt("terminal_id") + " " + e.optInt("driver_id") + " " + e.optInt("conductor_id"));
        assertTrue(Board.row(board, "102"), Board.row(board, "102").contains("Benjamin Tolentino · Ana Lopez"));
    }

    @Test
    public void refusedQuickRolloutOpensThePrefilledForm() throws Exception {
        // This setting makes the quick rollout fail. No event is stored, and the board opens the
        // full form with the crew already filled in.
        App.server.db().settings().put("dispatch_required_for_first_trip", true);
        Activity board = Board.open("opsstaff", "Staff@123");
        int before = events().size();
        App.click(board, "102");
        App.click(board, "Record now");

        assertTrue(App.screen(board), App.screen(board).contains("Bus 102 needs a dispatch release before its first trip."));
        assertEquals(before, events().size());
        Activity form = App.next();
        String screen = App.screen(form);
        assertTrue(screen, screen.contains("Record first trip | 102 | First trip | Crew filled in from the schedule"));
        assertTrue(screen, screen.contains("Benjamin Tolentino") && screen.contains("Ana Lopez"));
    }

    @Test
    public void fullFormRecordsLastTripAndFlagsFuelAbove100() {
        Activity board = Board.open("opsstaff", "Staff@123");
        App.click(board, "101");
        App.click(board, "Last trip");
        // App.started() captures the intent the board launched. returnTo later hands the form's
        // result back under that same intent.
        Intent intent = App.started();
        Activity form = App.open(intent);
        assertTrue(App.screen(form), App.screen(form).contains("Record last trip | 101 | Last trip"));
        form.<TextView>findViewById(R.id.busop_odometer).setText("120900");
        form.<TextView>findViewById(R.id.busop_fuel).setText("120");
        form.<TextView>findViewById(R.id.busop_remarks).setText("Back at depot");
        int before = events().size();
        App.click(form, "Save");
        // Fuel 120 is outside 0 to 100, so Save shows the range error and stores nothing. The
        // value 40 then passes.
        assertEquals("Fuel level (0–100)", form.<TextView>findViewById(R.id.form_error_text).getText().toString());
        assertEquals(before, events().size());

        form.<TextView>findViewById(R.id.busop_fuel).setText("40");
        App.click(form, "Save");
        Board.returnTo(board, intent, form);
        assertTrue(App.screen(board), App.screen(board).contains("Bus 101: last trip recorded."));
        JSONObject e = lastEvent();
        assertEquals("last_trip 1 120900 40 Back at depot", e.optString("event_type") + " " + e.optInt("bus_id")
                + " " + e.optInt("odometer") + " " + e.optInt("fuel_level") + " " + e.optString("remarks"));
        assertTrue(Board.row(board, "101"), Board.row(board, "101").startsWith("101 | Garaged | Last trip · "));
    }

    @Test
    public void editEntryUpdatesTheStoredEvent() {
        Activity board = Board.open("opsmanager", "Ops@12345");
        // Keeps the first 16 characters of the stored time. After the edit, the stored time must
        // be these characters followed by ":00", so saving resets the seconds.
        String time = App.server.db().find("busops", 6).optString("event_time").substring(0, 16);
        App.click(board, "101");
        App.click(board, "Edit entry");
        Intent intent = App.started();
        Activity form = App.open(intent);
        TextView odometer = form.findViewById(R.id.busop_odometer);
        assertTrue(App.screen(form), App.screen(form).contains("Edit entry | 101 | First trip  ·  Today"));
        assertEquals("120655", odometer.getText().toString());
        odometer.setText("120660");
        form.<TextView>findViewById(R.id.busop_remarks).setText("Odometer re-read");
        App.click(form, "Save");
        Board.returnTo(board, intent, form);

        assertTrue(App.screen(board), App.screen(board).contains("Event updated."));
        JSONObject e = App.server.db().find("busops", 6);
        // updated_by is 5, and History shows it as "Edited by Eduardo Villanueva".
        assertEquals(time + ":00 120660 Odometer re-read 5", e.optString("event_time") + " "
                + e.optInt("odometer") + " " + e.optString("remarks") + " " + e.optInt("updated_by"));
        App.click(board, "History");
        App.click(board, "101  ·  First trip");
        assertTrue(Board.dialog(), Board.dialog().contains("Remarks | Odometer re-read | Edited by | Eduardo Villanueva"));
    }

    @Test
    public void editEntryIsNotSavedWithoutTheTerminalAndCrewLists() {
        Activity board = Board.open("opsmanager", "Ops@12345");
        App.click(board, "101");
        App.click(board, "Edit entry");
        // The options route must fail before the form opens. The form then shows the app's
        // network_error text instead of the server's message and disables Save.
        App.server.route("GET", "api/portal/options.php", req -> Res.fail(500, "Options are down.", null));
        Activity form = App.open(App.started());
        assertEquals(form.getString(R.string.network_error),
                form.<TextView>findViewById(R.id.form_error_text).getText().toString());
        assertFalse(form.findViewById(R.id.form_save).isEnabled());
    }

    @Test
    public void deleteEntryOnlyAfterConfirming() {
        Activity board = Board.open("opsmanager", "Ops@12345");
        App.click(board, "History");
        App.click(board, "101  ·  Note");
        App.click(board, "Delete");
        assertTrue(Board.dialog(), Board.dialog().contains("Delete this entry?"));
        // Cancel leaves event 9 in place. Only the second Delete click, inside the confirmation,
        // removes it.
        App.click(board, "Cancel");
        assertNotNull(App.server.db().find("busops", 9));

        App.click(board, "101  ·  Note");
        App.click(board, "Delete");
        App.click(board, "Delete");
        assertTrue(App.screen(board), App.screen(board).contains("Event deleted."));
        assertNull(App.server.db().find("busops", 9));
        assertNull(Board.row(board, "101  ·  Note"));
    }
}
