/*
 * Robolectric tests that drive the dispatch board, schedule detail, release and cancel flows,
 * history and alerts screens through the App harness. Each test checks both the rendered text from
 * App.screen and the rows stored in App.server.db(). setUp starts a fresh App and tearDown stops
 * it, so no test sees another's seed changes. The helpers sign in and open a home tile, walk
 * dialog view trees to find spinners and fields, pick spinner items by label, and read back the
 * dispatch or check-in rows a flow should have written.
 */
package com.example.perjoda.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Db;
import com.example.perjoda.ui.dispatch.DispatchDetailActivity;
import com.example.perjoda.ui.trips.TripsActivity;
import com.example.perjoda.util.Format;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class DispatchTest {

    /**
     * Set by open() or a direct sign-in and kept after the module opens, so a test can later click
     * another home tile such as Dispatch history.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * Returns the activity that clicking the tile started, as App.next() reports it, after signing
     * in as the given user.
     */
    private Activity open(String user, String password, String tile) {
        home = App.signIn(user, password);
        App.click(home, tile);
        return App.next();
    }

    /**
     * Presses the positive button of the dialog now showing, which must be an androidx
     * AlertDialog, then settles so the server call and refresh finish before assertions.
     */
    private static void confirm() {
        ((AlertDialog) App.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle();
    }

    /**
     * Depth-first walk that adds the parent before its children and children in index order. That
     * order is why picks.get(0) is the origin spinner and picks.get(1) the destination. Leaf views
     * pass the instanceof check in the loop condition zero times, so only view groups recurse.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    private static <T extends View> List<T> inDialog(Class<T> type) {
        return views(App.dialog().getWindow().getDecorView(), type, new ArrayList<>());
    }

    /**
     * Matches on String.valueOf of each adapter item, so an item's text must equal the label
     * exactly. When no item matches it throws an AssertionError naming the label, which fails the
     * test. The settle after setSelection lets work posted by the selection run, for example the
     * destination spinner reacting to a new origin.
     */
    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                App.settle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    /** Start first trip → picks origin and destination → Next → confirms. */
    private static void release(Activity detail, String origin, String destination) {
        App.click(detail, "Start first trip");
        List<Spinner> picks = inDialog(Spinner.class);
        select(picks.get(0), origin);
        select(picks.get(1), destination);
        App.click(detail, "Next");
        // The same label is clicked a second time, now on the confirmation step that follows Next.
        App.click(detail, "Start first trip");
    }

    /**
     * Takes the last row for the schedule, or null when there is none, so tests can also assert
     * that a refused release wrote nothing.
     */
    private static JSONObject dispatchOf(int scheduleId) {
        List<JSONObject> rows = App.server.db().where("dispatches", "schedule_id", scheduleId);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    @Test
    public void boardOpensOnKpiBucketAndFiltersByChipAndSearch() {
        home = App.signIn("dispatcher", "Dispatch@123");
        // The home KPI splits the single Waiting for crew bus by which crew member is missing: 0
        // driver, 0 conductor, 1 both.
        assertTrue(App.screen(home), App.screen(home).contains("1 | Waiting for crew | 0 driver · 0 conductor · 1 both"));
        App.click(home, "Blocked");
        Activity board = App.next();
        String s = App.screen(board);
        // The chip counts add up to All: Ready 1 + Waiting for crew 1 + Dispatched 1 + Blocked 1,
        // with zero in the other buckets, gives 4.
        assertTrue(s, s.contains("All  4 | Ready  1 | Waiting for driver  0 | Waiting for conductor  0 | Waiting for crew  1"
                + " | Dispatched  1 | Blocked  1 | Completed  0"));
        assertTrue(s, s.contains("Bus 105 | NEV 3055 · Lucena Grand Terminal | Blocked"));
        assertTrue(s, s.contains("• Bus 105: Maintenance\n• Conductor Paolo Santiago is locked"));
        // Bus 101 is on a trip, so the Blocked filter leaves it out.
        assertFalse(s, s.contains("Bus 101"));

        App.click(board, "All  4");
        s = App.screen(board);
        assertTrue(s, s.contains("Bus 101 | NBC 1011 · Lucena Grand Terminal | On trip"));
        assertTrue(s, s.contains("Bus 102 | NBC 1022 · Lucena Grand Terminal | Ready"));
        // The expected times come from the stored attendance rows through at(), so the assertion
        // does not depend on the clock the seed used.
        assertTrue(s, s.contains("Benjamin Tolentino  ·  DR-002 | Checked in " + at("driver_attendance", 2, "checked_in_at")
                + " | Conductor | Ana Lopez  ·  C-002 | Clocked in " + at("attendance", 2, "clock_in_at") + " | Review & start | Bus 103"));
        assertTrue(s, s.contains("Carlos Dizon  ·  DR-003 | Not checked in"));
        // Only one card offers Review & start, matching the Ready count of 1.
        assertEquals(1, App.texts(board.getWindow().getDecorView()).stream().filter("Review & start"::equals).count());

        ((EditText) board.findViewById(R.id.list_search)).setText("dizon");
        // The clock is advanced 400 ms before reading, giving a delayed search filter time to
        // apply.
        App.settle(Duration.ofMillis(400));
        s = App.screen(board);
        // The lowercase "dizon" finds driver Carlos Dizon's Bus 103, so the search matches crew
        // names regardless of case.
        assertTrue(s, s.contains("Bus 103") && !s.contains("Bus 102"));

        ((EditText) board.findViewById(R.id.list_search)).setText("nobody");
        App.settle(Duration.ofMillis(400));
        assertTrue(App.screen(board), App.screen(board).contains("Nothing matches your search or filter."));
    }

    @Test
    public void detailShowsScheduleCrewAndBlockersOrAnError() {
        Activity board = open("dispatcher", "Dispatch@123", "Dispatch board");
        App.click(board, "Bus 103");
        Activity detail = App.next();
        String s = App.screen(detail);
        assertTrue(s, s.contains("Bus 103 | Waiting for crew | Plate | NBD 2033 | Terminal | Cubao Terminal"));
        assertTrue(s, s.contains("(whole day)"));
        assertTrue(s, s.contains("Carlos Dizon  ·  DR-003 | Not checked in | Mark present"));
        assertTrue(s, s.contains("Mark Reyes  ·  C-003 | Not clocked in"));
        assertTrue(s, s.contains("Not ready yet | • Driver not checked in\n• Conductor not clocked in"));
        assertTrue(s, s.contains("Notes | Cover the Cubao morning run | Created by | Eduardo Villanueva"));
        assertTrue(s, s.contains("Scheduled · Eduardo Villanueva"));
        // The start button stays disabled while any blocker is listed.
        assertFalse(detail.findViewById(R.id.detail_primary).isEnabled());
        assertTrue(s, s.contains("Can't start yet: Waiting for crew"));

        // Opens the detail directly for a schedule id the seed does not have; the action bar must
        // be hidden, not just empty.
        Activity missing = App.open(DispatchDetailActivity.open(board, 999));
        assertTrue(App.screen(missing), App.screen(missing).contains("Schedule not found."));
        assertEquals(View.GONE, missing.findViewById(R.id.detail_bar).getVisibility());
    }

    @Test
    public void dispatcherMarksDriverPresentThenClearsCheckIn() {
        Activity board = open("dispatcher", "Dispatch@123", "Dispatch board");
        App.click(board, "Bus 103");
        Activity detail = App.next();
        App.click(detail, "Mark present");
        String s = App.screen(detail);
        // Marking the driver present writes a driver_attendance row for today, and readiness moves
        // from Waiting for crew to Waiting for conductor.
        assertTrue(s, s.contains("Carlos Dizon checked in."));
        assertTrue(s, s.contains("Waiting for conductor") && s.contains("Clear check-in"));
        assertNotNull(checkIn(3));
        App.settle(Duration.ofSeconds(4));

        App.click(detail, "Clear check-in");
        // Cancel in the confirmation dialog must leave the check-in row untouched.
        App.click(detail, "Cancel");
        assertNotNull(checkIn(3));

        App.click(detail, "Clear check-in");
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains("Carlos Dizon will be marked as not checked in."));
        confirm();
        s = App.screen(detail);
        assertTrue(s, s.contains("Check-in cleared for Carlos Dizon.") && s.contains("Mark present"));
        assertNull(checkIn(3));
    }

    /** The time a screen shows for a stored time. */
    private static String at(String table, int id, String key) {
        return Format.time(App.server.db().find(table, id).optString(key));
    }

    /** When the history shows a stored dispatch was released. */
    private static String released(int dispatchId) {
        return Format.dateTime(App.server.db().find("dispatches", dispatchId).optString("released_at"));
    }

    /**
     * Returns the driver's attendance row whose op_date equals Db.today(), or null. Rows from
     * other days are ignored, so a clear is checked only against today's check-in.
     */
    private static JSONObject checkIn(int driverId) {
        for (JSONObject row : App.server.db().where("driver_attendance", "driver_id", driverId)) {
            if (row.optString("op_date").equals(Db.today())) return row;
        }
        return null;
    }

    @Test
    public void opsManagerReleasesBusAndItShowsOnBoardAndHistory() throws Exception {
        Activity board = open("opsmanager", "Ops@12345", "Dispatch board");
        // Adds a terminal at run time after the board is open, so the picker offers an origin for
        // which the test expects no reachable destination.
        App.server.db().insert("terminals", new JSONObject().put("name", "Tayabas Terminal")
                .put("default_route_origin", "Tayabas").put("status", "Active"));
        App.click(board, "Bus 102");
        // The launch intent is captured and opened by hand so that the detail's result can later
        // be delivered back to the board with the same request.
        Intent request = App.started();
        Activity detail = App.open(request);

        App.click(detail, "Start first trip");
        // Next with nothing picked must keep the picker open and show the prompt.
        App.click(detail, "Next");
        assertNotNull("picker closed", App.dialog());
        assertTrue(App.screen(detail), App.screen(detail).contains("Pick where the first trip starts and where it goes."));
        List<Spinner> picks = inDialog(Spinner.class);
        select(picks.get(0), "Tayabas Terminal");
        assertTrue(App.texts(App.dialog().getWindow().getDecorView())
                .contains("No destination can be reached from this origin."));
        // Cancel closes the picker without releasing, so the release below starts from a clean
        // dialog.
        App.click(detail, "Cancel");

        release(detail, "Lucena Grand Terminal", "Buendia Terminal");
        JSONObject dispatch = dispatchOf(2);
        assertEquals("released", dispatch.optString("status"));
        assertEquals(1, dispatch.optInt("terminal_id"));
        assertEquals("Buendia", dispatch.optString("coverage_destination"));
        // The stored trip uses short place names, Lucena and Buendia, rather than the terminal
        // labels picked, and starts in Departure status.
        JSONObject trip = App.server.db().find("trips", dispatch.optInt("trip_id"));
        assertEquals("Lucena Buendia Departure", trip.optString("origin") + " " + trip.optString("destination")
                + " " + trip.optString("status"));
        String s = App.screen(detail);
        assertTrue(s, s.contains("Bus 102 released. First trip started."));
        assertTrue(s, s.contains("Awaiting conductor") && s.contains("Dispatch record"));
        assertTrue(s, s.contains("Lucena → Buendia"));

        detail.finish();
        // Robolectric does not route results between activities by itself, so the detail's result
        // intent is handed to the board. The board then shows Ready 0 and Dispatched 2 because Bus
        // 102 moved from Ready to Dispatched.
        shadowOf(board).receiveResult(request, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        App.settle();
        s = App.screen(board);
        assertTrue(s, s.contains("Bus 102 released. First trip started."));
        assertTrue(s, s.contains("Ready  0") && s.contains("Dispatched  2"));
        assertTrue(s, s.contains("Bus 102 | NBC 1022 · Lucena Grand Terminal | Awaiting conductor"));

        App.click(home, "Dispatch history");
        s = App.screen(App.next());
        assertTrue(s, s.contains("Bus 102 | Awaiting conductor") && s.contains("Benjamin Tolentino · Ana Lopez"));
    }

    @Test
    public void releaseRefusedWhenDriverCheckInWasClearedMeanwhile() {
        Activity board = open("dispatcher", "Dispatch@123", "Dispatch board");
        App.click(board, "Bus 102");
        Activity detail = App.next();
        // A second detail for the same schedule clears the driver check-in, leaving the first
        // detail showing data that is now out of date.
        Activity other = App.open(DispatchDetailActivity.open(board, 2));
        App.click(other, "Clear check-in");
        confirm();

        // The release is attempted from the stale screen; the server refuses it, and no dispatch
        // row may exist afterwards.
        release(detail, "Lucena Grand Terminal", "Cubao Terminal");
        List<String> refused = App.texts(App.dialog().getWindow().getDecorView());
        assertTrue(refused.toString(), refused.contains("First trip not started")
                && refused.contains("Bus 102 can't be released yet: Driver not checked in."));
        assertNull(dispatchOf(2));
        App.click(detail, "Done");
        // After Done the detail reloads, so the button is disabled again and the status reflects
        // the cleared check-in.
        assertFalse(detail.findViewById(R.id.detail_primary).isEnabled());
        assertTrue(App.screen(detail), App.screen(detail).contains("Can't start yet: Waiting for driver"));
    }

    @Test
    public void dispatcherCancelsReleaseWithReason() {
        Activity board = open("dispatcher", "Dispatch@123", "Dispatch board");
        App.click(board, "Bus 102");
        Activity detail = App.next();
        release(detail, "Lucena Grand Terminal", "Cubao Terminal");
        int tripId = dispatchOf(2).optInt("trip_id");
        App.settle(Duration.ofSeconds(4));

        // The first click opens the reason dialog. The second presses its button with the reason
        // blank, which must keep the dialog open and set an error on the field.
        App.click(detail, "Cancel dispatch");
        App.click(detail, "Cancel dispatch");
        assertNotNull("dialog closed on a blank reason", App.dialog());
        EditText reason = inDialog(EditText.class).get(0);
        assertEquals("Reason for cancelling (required)", String.valueOf(reason.getError()));
        reason.setText("Wrong bus");
        App.click(detail, "Cancel dispatch");

        JSONObject dispatch = dispatchOf(2);
        assertEquals("cancelled", dispatch.optString("status"));
        assertEquals("Wrong bus", dispatch.optString("cancel_reason"));
        // Cancelling deletes the trip the release created, not just the dispatch status.
        assertNull(App.server.db().find("trips", tripId));
        String s = App.screen(detail);
        assertTrue(s, s.contains("Dispatch cancelled.") && s.contains("Ready") && s.contains("Start first trip"));
        // The cancel is credited to Ramon Bautista, the person behind the dispatcher account used
        // here, as DispatchersTest's edit form shows.
        assertTrue(s, s.contains("Dispatch cancelled · Ramon Bautista\nWrong bus"));
    }

    @Test
    public void historyFiltersByDateRangeAndStateAndOpensDetail() {
        Activity history = open("dispatcher", "Dispatch@123", "Dispatch history");
        String s = App.screen(history);
        // The default range is Last 7 days, which holds 3 records: 1 Completed + 1 On trip + 1
        // Cancelled.
        assertTrue(s, s.contains("3 records | All | Awaiting conductor | On trip | Completed | Trip cancelled | Cancelled"
                + " | Last 7 days"));
        assertTrue(s, s.contains("1 | Completed | 1 | On trip | 1 | Cancelled | Bus 101 | On trip"));
        assertTrue(s, s.contains("Bus 101 | Completed | " + released(2) + " · Ramon Bautista | Andres Villar · Juan Cruz"
                + " | Trip #2 · 11:00 am – 3:05 pm"));

        // Clicking the current range label opens the range choices, and clicking Today then
        // applies that range.
        App.click(history, "Last 7 days");
        App.click(history, "Today");
        s = App.screen(history);
        assertTrue(s, s.contains("1 record") && s.contains("Today") && !s.contains("Yesterday"));

        App.click(history, "Today");
        App.click(history, "Yesterday");
        // Yesterday's range combined with the Cancelled state chip leaves only Bus 103, with its
        // cancel reason in place of trip times.
        App.click(history, "Cancelled");
        s = App.screen(history);
        assertTrue(s, s.contains("Bus 103 | Cancelled | " + released(3) + " · Liza Navarro | Carlos Dizon · Mark Reyes"
                + " | Driver reported sick"));
        assertFalse(s, s.contains("Bus 101"));

        App.click(history, "Bus 103");
        Activity detail = App.next();
        assertTrue(App.screen(detail), App.screen(detail).contains("Dispatch cancelled · Liza Navarro\nDriver reported sick"));
    }

    @Test
    public void alertsCountBySeverityAndOpenWhatTheyPointTo() {
        home = App.signIn("dispatcher", "Dispatch@123");
        App.click(home, "Operations");
        App.click(home, "Alerts");
        Activity alerts = App.next();
        String s = App.screen(alerts);
        // Two alerts are Urgent: the blocked Bus 105 and the still-open trip T-0004.
        assertTrue(s, s.contains("2 | Urgent"));
        assertTrue(s, s.contains("Bus 105: Blocked | Urgent | Bus 105: Maintenance; Conductor Paolo Santiago is locked"));
        assertTrue(s, s.contains("Trip T-0004 is still open | Urgent | Bus 103 · Lucena to Cubao"));
        assertTrue(s, s.contains("Bus 103: Waiting for crew"));

        App.click(alerts, "Trip T-0006 in progress");
        // A trip alert launches TripsActivity instead of a dispatch detail.
        assertEquals(TripsActivity.class.getName(), App.started().getComponent().getClassName());
        App.click(alerts, "Dispatch refused");
        // The refused-dispatch alert starts no activity at all.
        assertNull(App.started());
        App.click(alerts, "Bus 105: Blocked");
        Activity detail = App.next();
        assertTrue(App.screen(detail), App.screen(detail).contains("Bus 105 | Blocked | Plate | NEV 3055"));
    }
}
