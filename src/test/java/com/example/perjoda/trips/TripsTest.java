/*
 * Robolectric tests of the Trips list opened from Home under Operations. openTrips signs in, opens
 * the list, picks the "On trip" chip and settles, so each test starts from the running trips. rows
 * reads the row texts of the list. One test force-ends T-0006 through its sheet and the confirm
 * dialog. It then checks the stub database row, the list and the summary counts. The other checks
 * that an account without the force-end permission sees only the trip details.
 */
package com.example.perjoda.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.trips.TripsActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TripsTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    private static Activity openTrips(String user, String password) {
        Activity home = App.signIn(user, password);
        App.click(home, "Operations");
        App.click(home, "Trips");
        Activity trips = App.next();
        assertEquals(TripsActivity.class, trips.getClass());
        // The chip is found inside list_chips by its text. The settle lets the filtered list load
        // before the caller reads it.
        App.find(trips.findViewById(R.id.list_chips), "On trip").performClick();
        App.settle();
        return trips;
    }

    private static List<String> rows(Activity list) {
        return App.texts(list.findViewById(R.id.list_recycler));
    }

    /** Job 32: the open trips, then force-ending one through the sheet and its red confirm. */
    @Test
    public void forceEndsARunningTrip() {
        Activity trips = openTrips("opsmanager", "Ops@12345");
        // Before the force end the summary shows 2 trips in progress and 2 arrived today.
        // Afterwards it shows 1 and 3, as T-0006 moves from one count to the other.
        assertTrue(App.screen(trips), App.screen(trips).contains("2 | In progress | 2 | Arrived today"));
        assertTrue(rows(trips).toString(), rows(trips).containsAll(List.of("T-0006", "T-0004")));
        App.click(trips, "T-0006");
        // The first click opens the confirm dialog. The second click, on the same label, presses
        // the dialog's confirm button.
        App.click(trips, "Force end trip");
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains("Force end trip T-0006?"));
        App.click(trips, "Force end trip");

        // Trip id 6 is the row shown as T-0006. A force end must mark it Arrived, flag it and set
        // ended_at.
        JSONObject trip = App.server.db().find("trips", 6);
        assertEquals("Arrived", trip.optString("status"));
        assertTrue(trip.optBoolean("force_ended"));
        assertFalse(trip.isNull("ended_at"));
        assertFalse(rows(trips).contains("T-0006"));
        assertTrue(rows(trips).contains("T-0004"));
        assertTrue(App.screen(trips), App.screen(trips).contains("1 | In progress | 3 | Arrived today"));
    }

    /** Without tripmonitoring.forceend the sheet of a running trip shows its details only. */
    @Test
    public void forceEndIsNotOfferedWithoutPermission() {
        // The chairman account is used as the one without the force-end permission. Its sheet must
        // still show the conductor, Juan Cruz.
        Activity trips = openTrips("chairman", "Chairman@123");
        App.click(trips, "T-0006");
        List<String> sheet = App.texts(App.dialog().getWindow().getDecorView());
        assertTrue(sheet.toString(), sheet.contains("Juan Cruz"));
        assertFalse(sheet.contains("Force end trip"));
    }
}
