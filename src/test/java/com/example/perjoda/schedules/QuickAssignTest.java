/*
 * Drives the quick-assign sheet on the Schedules list against the stub server, with App.start
 * before each test and App.stop after it. The first test checks several things in turn. Saving
 * with nothing picked is refused. The bus picker labels unavailable buses and will not take one.
 * Picking a bus fills in its crew. Switching to a day when the chosen driver is busy clears only
 * the driver. The final save writes one schedules row with the picked ids and notes. The second
 * test checks that a slow, failing reply for a day the sheet has already left never shows its
 * error.
 */
package com.example.perjoda.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.stub.Db;
import com.example.perjoda.stub.Res;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The h2000dp qualifier makes the emulated screen 2000dp tall, so long sheets and lists fit on
 * screen at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class QuickAssignTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void quickAssignChecksThePicksAndSavesTheSchedule() {
        Activity list = Screens.fromHome("Schedules");
        App.click(list, "New schedule");
        // Saving before any pick must be refused with this prompt, and the sheet stays open for
        // the steps below.
        App.click(list, "Save schedule");
        assertTrue(Screens.screen(list).contains("Pick a bus, a driver and a conductor."));

        // The day is switched to tomorrow before the bus picker opens, so the picker's labels are
        // for tomorrow.
        App.click(list, "Tomorrow");
        Screens.field(list, "Bus").performClick();
        App.settle();
        String picker = Screens.screen(list);
        assertTrue(picker, picker.contains("Not available") && picker.contains("Already scheduled that day")
                && picker.contains("Not in service (Maintenance)"));
        // Tapping a bus labelled as taken leaves the picker open, so its "Not available" text is
        // still on screen.
        App.click(list, "101");
        assertTrue("a taken bus can't be picked", Screens.screen(list).contains("Not available"));
        App.click(list, "104");
        // Picking bus 104 also fills Driver and Conductor with the crew the sheet holds for that
        // bus.
        assertEquals("104 · NBD 2044", Screens.field(list, "Bus").getText().toString());
        assertEquals("Danilo Ocampo", Screens.field(list, "Driver").getText().toString());
        assertEquals("Rosa Domingo", Screens.field(list, "Conductor").getText().toString());

        Screens.field(list, "Driver").performClick();
        App.settle();
        // The driver picker tags one entry as the bus's usual driver.
        assertTrue(Screens.screen(list).contains("Usual"));
        App.click(list, "Ernesto Salazar");
        // The other driver is busy today, so switching the day back clears the driver but keeps
        // the conductor, and the next save is refused again.
        App.click(list, "Today");
        assertEquals("busy today, so cleared", "", Screens.field(list, "Driver").getText().toString());
        assertEquals("Rosa Domingo", Screens.field(list, "Conductor").getText().toString());
        App.click(list, "Save schedule");
        assertTrue(Screens.screen(list).contains("Pick a bus, a driver and a conductor."));

        Screens.field(list, "Driver").performClick();
        App.settle();
        App.click(list, "Danilo Ocampo");
        // The save below goes to today, because the day was switched back. The notes field is
        // optional.
        Screens.field(list, "Notes (optional)").setText("Extra run");
        App.click(list, "Save schedule");
        assertTrue(Screens.snack(list).contains("Bus 104 scheduled for"));
        assertTrue(App.screen(list).contains("Bus 104"));
        // Screens.last returns the newest row of the stub table, so this is the row just written.
        // The value 4 in each id column matches bus 104 and the re-picked crew.
        JSONObject saved = Screens.last("schedules");
        assertEquals(Db.today(), saved.optString("op_date"));
        assertEquals(4, saved.optInt("bus_id"));
        assertEquals(4, saved.optInt("driver_id"));
        assertEquals(4, saved.optInt("conductor_id"));
        assertEquals("Extra run", saved.optString("notes"));
        assertNull("the sheet closed", App.dialog());
    }

    @Test
    public void aLateReplyForTheDayLeftIsDropped() {
        Activity list = Screens.fromHome("Schedules");
        App.click(list, "New schedule");
        // Today's options come back at once and empty, while tomorrow's fail with a 500 delayed by
        // 700 ms. Tapping Tomorrow then Today makes that failure arrive after the sheet has moved
        // on. The one-second settle lets it land before the check that its message never shows.
        App.server.route("GET", "api/portal/schedules/options.php", req -> Db.today().equals(req.param("op_date"))
                ? Res.ok("", new JSONObject())
                : Res.fail(500, "Tomorrow's crews could not load.", null).setBodyDelay(700, TimeUnit.MILLISECONDS));
        App.find(Screens.root(list), "Tomorrow").performClick();
        App.find(Screens.root(list), "Today").performClick();
        App.settle(Duration.ofSeconds(1));
        assertFalse(Screens.screen(list), Screens.screen(list).contains("Tomorrow's crews could not load."));
    }
}
