/*
 * Checks the dashboard's hero figures against sums taken directly from the stub database's trips,
 * using Screens.rows, within and sum, so the expected values follow the seed data. It steps
 * through today, this week from Monday and this month from the 1st. It counts the chart's bars for
 * the default range and for 30 days, then checks that tapping the hero and tapping a bus start the
 * report and bus-operations activities.
 */
package com.example.perjoda.reports;

import static com.example.perjoda.reports.Screens.rows;
import static com.example.perjoda.reports.Screens.sum;
import static com.example.perjoda.reports.Screens.within;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Db;
import com.example.perjoda.ui.busops.BusOperationsActivity;
import com.example.perjoda.ui.reports.DailyOpsReportActivity;
import com.example.perjoda.util.Format;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 85: the executive dashboard by period, its trend and its drill-downs. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void dashboardShowsEachPeriodFromTheStoredTrips() {
        Activity dash = Screens.open(Screens.reports("admin", "Admin@123"), "Dashboard");
        // Db.opDay(0) is today's operational date; within with the same date at both ends selects
        // that one day.
        String today = Db.opDay(0);
        List<JSONObject> day = rows("trips", within("op_date", today, today));
        assertEquals(Format.peso(sum(day, "fare_total")), text(dash, R.id.hero_value));
        assertTrue(App.screen(dash), App.screen(dash).contains("Cash  " + Format.peso(sum(day, "cash_total"))));
        assertTrue(App.screen(dash), App.screen(dash).contains(Format.count((int) sum(day, "ticket_count")) + " tickets"));

        App.click(dash, "This week");
        // The week runs from Monday up to today, so on a Monday it is a single day.
        String monday = LocalDate.parse(today).with(DayOfWeek.MONDAY).toString();
        assertEquals("Gross income", text(dash, R.id.hero_label));
        assertEquals(Format.peso(sum(rows("trips", within("op_date", monday, today)), "fare_total")), text(dash, R.id.hero_value));
        App.click(dash, "This month");
        // An ISO date's first eight characters are the year, the month and the dash after it;
        // adding "01" gives the first day of the month.
        assertEquals(Format.peso(sum(rows("trips", within("op_date", today.substring(0, 8) + "01", today)), "fare_total")),
                text(dash, R.id.hero_value));

        // The Recorder is drawn into in place of a real canvas and collects one entry per bar; the
        // default range draws 7 bars.
        Screens.Recorder chart = new Screens.Recorder();
        dash.findViewById(R.id.dash_chart).draw(chart);
        assertEquals(7, chart.bars.size());
        App.click(dash, "30 days");
        chart = new Screens.Recorder();
        dash.findViewById(R.id.dash_chart).draw(chart);
        assertEquals(30, chart.bars.size());

        dash.findViewById(R.id.dash_hero).performClick();
        assertEquals(DailyOpsReportActivity.class.getName(), App.started().getComponent().getClassName());
        App.click(dash, "101");
        assertEquals(BusOperationsActivity.class.getName(), App.started().getComponent().getClassName());
    }

    /**
     * The id must name a TextView, or the cast throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
