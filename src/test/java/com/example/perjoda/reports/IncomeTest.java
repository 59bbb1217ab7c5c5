/*
 * Checks the income screen's tiles against sums taken directly from the stub database's trips.
 * Today's trips are first moved to the calendar date the screen opens on. The test checks the
 * daily view, then the weekly view picked through the dialog behind header_action2. It then drills
 * into bus 101 for the day, opens one trip's detail dialog, and switches to bus 102 through the
 * same dialog. The expected figures follow whatever the seed holds, so the test pins down the
 * queries rather than fixed amounts.
 */
package com.example.perjoda.reports;

import static com.example.perjoda.reports.Screens.rows;
import static com.example.perjoda.reports.Screens.sum;
import static com.example.perjoda.reports.Screens.tile;
import static com.example.perjoda.reports.Screens.within;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Db;
import com.example.perjoda.util.Format;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 86 and 87: income per bus by period, then per trip for one bus. */
@RunWith(RobolectricTestRunner.class)
public class IncomeTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void incomePerBusByPeriodThenPerTripOfOneBus() throws Exception {
        // The screen's date is the calendar day from Format.apiDate, which can differ from
        // Db.opDay(0) before 04:00.
        LocalDate date = LocalDate.parse(Format.apiDate(0));
        // The screen opens on the calendar day: before 04:00 the seed's trips of today (an operational day) move to it.
        for (JSONObject trip : App.server.db().where("trips", "op_date", Db.opDay(0))) trip.put("op_date", date.toString());
        Activity income = Screens.open(Screens.reports("admin", "Admin@123"), "Income monitoring");
        List<JSONObject> day = rows("trips", within("op_date", date.toString(), date.toString()));
        assertEquals(Format.pesoShort(sum(day, "fare_total")), tile(income, "Income"));
        assertEquals(Format.count(day.size()), tile(income, "Trips"));
        assertEquals(Format.count((int) sum(day, "ticket_count")), tile(income, "Tickets"));
        // The header shows the day in US English, as "MMM d, yyyy".
        assertTrue(App.screen(income), App.screen(income).contains(date.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US))));

        income.findViewById(R.id.header_action2).performClick();
        App.settle();
        // The period is chosen in the dialog and the dialog is then closed with Cancel; the tiles
        // must already show the weekly sums.
        App.click(income, "Weekly");
        App.click(income, "Cancel");
        LocalDate monday = date.with(DayOfWeek.MONDAY);
        // The week here is Monday through Sunday, seven full days, unlike the dashboard's week,
        // which ends at today.
        List<JSONObject> week = rows("trips", within("op_date", monday.toString(), monday.plusDays(6).toString()));
        assertEquals(Format.pesoShort(sum(week, "fare_total")), tile(income, "Income"));
        assertEquals(Format.count(week.size()), tile(income, "Trips"));
        assertTrue(App.screen(income), App.screen(income).contains(monday.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
                + " - " + monday.plusDays(6).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US))));

        App.click(income, "101");
        // The per-bus figures are expected for the single calendar day, not the week picked
        // before; bus 101 is bus_id 1.
        List<JSONObject> bus = rows("trips", within("op_date", date.toString(), date.toString()).and(t -> t.optInt("bus_id") == 1));
        assertEquals(Format.pesoShort(sum(bus, "fare_total")), tile(income, "Income"));
        assertEquals(Format.count((int) sum(bus, "passenger_count")), tile(income, "Passengers"));
        // The Remitted tile sums each trip's "actual" field.
        assertEquals(Format.pesoShort(sum(bus, "actual")), tile(income, "Remitted"));
        assertTrue(App.screen(income), App.screen(income).contains("Bus 101  ·  " + Format.date(date + " 00:00:00")));
        // Trip 5 must appear in bus 101's list, since its trip number is clicked there.
        JSONObject trip = App.server.db().find("trips", 5);
        App.click(income, trip.optString("trip_number"));
        // The trip's dialog shows the terminal ticket count and terminal fare total, joined by " ·
        // ".
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains(
                Format.count(trip.optInt("terminal_count")) + " · " + Format.peso(trip.optDouble("terminal_fare_total"))));
        App.dialog().dismiss();

        income.findViewById(R.id.header_action2).performClick();
        App.settle();
        App.click(income, "102  ·  NBC 1022");
        App.click(income, "Cancel");
        assertTrue(App.screen(income), App.screen(income).contains("Bus 102  ·  "));
        // Zero income is expected, so bus 102 has no trips on this day in the stored data.
        assertEquals(Format.pesoShort(0), tile(income, "Income"));
    }
}
