/*
 * Checks Home for several accounts. It tests which modules the Operations tab shows by role and by
 * the scheduling setting, and that income figures equal sums recomputed here from the stub's trips
 * table. It also tests that KPI tiles start their modules and that the general manager's roll-out
 * cut-off is saved to the stub settings. Because income recomputes expected values from the same
 * stub data the screen reads, the income checks hold for any seeded trips.
 */
package com.example.perjoda.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.example.perjoda.App;
import com.example.perjoda.stub.Db;
import com.example.perjoda.stub.Res;
import com.example.perjoda.ui.dispatch.DispatchBoardActivity;
import com.example.perjoda.ui.reports.DiscrepancyActivity;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * Clears the stored token so each sign-in starts fresh. Returns the Home texts and the
     * Operations tab texts, joined by " || ".
     */
    private static String operations(String username, String password) {
        TokenStore.clear(App.context());
        Activity home = App.signIn(username, password);
        String screen = App.screen(home);
        App.click(home, "Operations");
        return screen + " || " + App.screen(home);
    }

    /** Fare total and trip count of the stored, not cancelled trips from the day to today. */
    private static String[] income(String from) {
        // Dates in op_date are yyyy-MM-dd, so string order is date order: from "2024-03-04", the
        // date "2024-03-05" passes because '5' > '4'. No upper bound is applied, and the status
        // match is exact and case-sensitive. Returns the peso total and the formatted trip count.
        double sum = 0;
        int trips = 0;
        for (JSONObject t : App.server.db().table("trips")) {
            if (t.optString("op_date").compareTo(from) >= 0 && !"Cancelled".equals(t.optString("status"))) {
                sum += t.optDouble("fare_total");
                trips++;
            }
        }
        return new String[] {Format.peso(sum), Format.count(trips)};
    }

    @Test
    public void modulesFollowTheAccountsPermissionKeys() {
        String dispatcher = operations("dispatcher", "Dispatch@123");
        assertTrue(dispatcher, dispatcher.contains("Dispatch board") && !dispatcher.contains("Drivers"));
        String staff = operations("staff", "Office@123");
        assertTrue(staff, staff.contains("Drivers") && !staff.contains("Dispatch board") && !staff.contains("Reports"));
        // With scheduling_enabled off in the settings, the dispatcher gets Bus operations in place
        // of Dispatch board.
        Res.put(App.server.db().settings(), "scheduling_enabled", false);
        dispatcher = operations("dispatcher", "Dispatch@123");
        assertTrue(dispatcher, dispatcher.contains("Bus operations") && !dispatcher.contains("Dispatch board"));
    }

    @Test
    public void incomeSummaryAndFleetIncomeByPeriod() {
        Activity home = App.signIn("vicechair", "Vice@1234");
        LocalDate today = LocalDate.parse(Db.opDay(0));
        // Monday of the current week: on a Thursday, ISO day 4, this goes back 3 days.
        String week = today.minusDays(today.getDayOfWeek().getValue() - 1).toString();
        String screen = App.screen(home);
        assertTrue(screen, screen.contains("Today | " + income(Db.opDay(0))[0])
                && screen.contains("This week | " + income(week)[0])
                && screen.contains("This month | " + income(today.withDayOfMonth(1).toString())[0]));
        App.click(home, "Week");
        // Splitting at the "Income per bus" heading keeps the check on that section, away from the
        // summary above that shows the same amounts.
        String fleet = App.screen(home).split("Income per bus")[1];
        assertTrue(fleet, fleet.contains("Month | " + income(week)[0] + " | ")
                && fleet.contains(" · " + income(week)[1] + " trips"));
    }

    @Test
    public void executiveKpiTilesShowTheStoredDayAndOpenTheirModules() {
        Activity home = App.signIn("gm", "Manager@123");
        String screen = App.screen(home);
        assertTrue(screen, screen.contains("Today's income | " + income(Db.opDay(0))[0])
                && screen.contains(income(Db.opDay(0))[1] + " | Trips today"));
        App.click(home, "Discrepancies");
        // App.started gives the intent the tap started. Discrepancies opens DiscrepancyActivity.
        assertEquals(DiscrepancyActivity.class.getName(), App.started().getComponent().getClassName());
        App.click(home, "Ready");
        Intent board = App.started();
        assertEquals(DispatchBoardActivity.class.getName(), board.getComponent().getClassName());
        // The Ready tile opens the dispatch board with its bucket extra set to "ready".
        assertEquals("ready", board.getStringExtra(DispatchBoardActivity.EXTRA_BUCKET));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gmChangesTheRolloutCutoff() {
        Activity home = App.signIn("gm", "Manager@123");
        // The picker is used twice, first setting 06:00 and then 06:30. Only Save writes to the
        // stub, so the stored value is the last pick, shown on Home as "6:30 am".
        for (int minute : new int[] {0, 30}) {
            App.click(home, "Roll-out cut-off");
            MaterialTimePicker picker = (MaterialTimePicker) ((AppCompatActivity) home)
                    .getSupportFragmentManager().findFragmentByTag("cutoff");
            picker.setHour(6);
            picker.setMinute(minute);
            App.click(home, "OK");
        }
        App.click(home, "Save");
        assertEquals("06:30", App.server.db().settings().optString("busops_cutoff"));
        String screen = App.screen(home);
        assertTrue(screen, screen.contains("6:30 am | Roll-out cut-off") && screen.contains("Rollout cutoff set to 06:30."));
    }
}
