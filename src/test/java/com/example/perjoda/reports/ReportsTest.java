/*
 * Walks one signed-in session through six report screens reached from Home's Reports tab. On each
 * screen it checks the summary tiles against totals recomputed here from the server's tables. The
 * within filter from Screens matches a row by its operational day, and the private helpers below
 * narrow rows to trips, active expenses and fuel logs for a range. Expected values are worded with
 * Format, so a tile passes only when both its amount and its rounding agree.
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
import com.example.perjoda.util.Format;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 88, 89, 91, 93, 94 and 95: each report by date range, its totals read from the stand-in's rows. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Operational days counted back from the current one. The seven-day preset runs from weekAgo
     * through today inclusive, which is why weekAgo is opDate(-6) and not -7.
     */
    private final String today = Format.opDate(0);
    private final String yesterday = Format.opDate(-1);
    private final String weekAgo = Format.opDate(-6);

    @Before
    public void setUp() throws Exception {
        // App.start runs before every test and App.stop after it, so the row ids and totals read
        // below come from the data as it stands after App.start.
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void eachReportAddsUpTheStoredRowsOfTheChosenRange() {
        // Signs in as the admin and leaves Home on its Reports tab. Every report below is opened
        // from this same Home activity.
        Activity home = Screens.reports("admin", "Admin@123");

        Activity ops = Screens.open(home, "Daily operations");
        // Before any range is picked, the screen is expected to show the current operational day
        // alone.
        assertEquals(Format.pesoShort(sum(trips(today, today), "fare_total")), tile(ops, "Gross"));
        Screens.range(ops, "Last 7 days");
        // trips and spent are reused by the Expenses screen further down, which is checked over
        // the same seven days.
        List<JSONObject> trips = trips(weekAgo, today);
        double spent = sum(expenses(weekAgo, today), "amount");
        assertEquals(Format.pesoShort(sum(trips, "fare_total")), tile(ops, "Gross"));
        assertEquals(Format.pesoShort(spent), tile(ops, "Expenses"));
        // Net takes active expenses away from the trips' net_total, not from fare_total. For
        // example, net_total 5,000 with spent 1,200 gives 3,800.
        assertEquals(Format.pesoShort(sum(trips, "net_total") - spent), tile(ops, "Net"));
        // Only checks that a SHORT marker appears somewhere on the screen, not which trip carries
        // it.
        assertTrue(App.screen(ops), App.screen(ops).contains("SHORT"));

        Activity expenses = Screens.open(home, "Expenses");
        Screens.range(expenses, "Last 7 days");
        assertEquals(Format.pesoShort(spent), tile(expenses, "Total"));
        // The Expenses tile counts rows, and expenses() keeps only Active rows, so voided expenses
        // are left out of both tiles.
        assertEquals(Format.count(expenses(weekAgo, today).size()), tile(expenses, "Expenses"));

        Activity counts = Screens.open(home, "Cash count");
        Screens.range(counts, "Yesterday");
        List<JSONObject> counted = rows("cash_counts", within("op_date", yesterday, yesterday));
        // Total sums only Completed counts, while Voided is every other row of that day, whatever
        // its status.
        List<JSONObject> completed = rows("cash_counts", within("op_date", yesterday, yesterday)
                .and(c -> "Completed".equals(c.optString("status"))));
        assertEquals(Format.pesoShort(sum(completed, "total_amount")), tile(counts, "Total"));
        assertEquals(Format.count(counted.size() - completed.size()), tile(counts, "Voided"));
        Screens.chip(counts, "Voided");
        assertTrue(App.screen(counts), App.screen(counts).contains("VOIDED"));

        Activity fuel = Screens.open(home, "Fuel & energy");
        // No range is picked on this screen, so the assertions expect it to open on weekAgo
        // through today. EV sessions are the rows whose txn_type is ev.
        List<JSONObject> ev = rows("fuel_logs", within("ts", weekAgo, today).and(f -> "ev".equals(f.optString("txn_type"))));
        assertEquals(Format.count(ev.size()), tile(fuel, "Sessions"));
        // Seconds are summed, then cut to whole minutes by the int cast. For example, 4,530
        // seconds make 75.5 minutes, cut to 75, shown as 1h 15m.
        assertEquals(Format.duration((int) (sum(ev, "duration_secs") / 60)), tile(fuel, "Charging time"));
        Screens.chip(fuel, "Fuel");
        // The Fuel chip shows every other txn_type, including rows that have no txn_type at all.
        List<JSONObject> fills = rows("fuel_logs", within("ts", weekAgo, today).and(f -> !"ev".equals(f.optString("txn_type"))));
        assertEquals(Format.pesoShort(sum(fills, "amount")), tile(fuel, "Cost"));
        // Liters are shown with one decimal and grouping, so 1234.56 reads 1,234.6.
        assertEquals(String.format(Locale.US, "%,.1f", sum(fills, "liters")), tile(fuel, "Liters"));
        assertTrue(App.screen(fuel), App.screen(fuel).contains("Bus 101"));

        Activity gaps = Screens.open(home, "Collection discrepancies");
        Screens.range(gaps, "Last 7 days");
        List<JSONObject> arrived = rows("trips", within("op_date", weekAgo, today).and(t -> "Arrived".equals(t.optString("status"))));
        double toPay = 0;
        // Each conductor's excess offsets only that conductor's shortfall and never goes below
        // zero, because short minus min(short, excess) equals max(0, short − excess). For example,
        // a conductor short 300 with excess 100 owes 200, and one short 50 with excess 80 owes 0,
        // so the tile shows 200.
        for (int conductor : new TreeSet<>(ints(arrived, "conductor_id"))) {
            // arrived.contains(r) keeps the conductor's rows inside the Arrived, in-range set.
            List<JSONObject> own = rows("trips", r -> arrived.contains(r) && r.optInt("conductor_id") == conductor);
            toPay += sum(own, "short_remit") - Math.min(sum(own, "short_remit"), sum(own, "excess_remit"));
        }
        assertEquals(Format.pesoShort(sum(arrived, "short_remit")), tile(gaps, "Short"));
        assertEquals(Format.pesoShort(sum(arrived, "excess_remit")), tile(gaps, "Excess"));
        assertEquals(Format.pesoShort(toPay), tile(gaps, "Short · net"));
        Screens.chip(gaps, "By trip");
        // The By trip list is expected to hold only trips with some short or excess, and the
        // screen words their count as N records.
        int uneven = rows("trips", r -> arrived.contains(r) && r.optDouble("short_remit") + r.optDouble("excess_remit") > 0).size();
        assertTrue(App.screen(gaps), App.screen(gaps).contains(uneven + " records"));
        // Trip 7's excess is worded with the full peso format and a leading plus sign.
        assertTrue(App.screen(gaps), App.screen(gaps).contains("+" + Format.peso(App.server.db().find("trips", 7).optDouble("excess_remit"))));

        Activity analytics = Screens.open(home, "Analytics");
        Screens.range(analytics, "Yesterday");
        // Each of yesterday's figures is compared with the day before it, opDate(-2).
        String before = Format.opDate(-2);
        double income = sum(trips(yesterday, yesterday), "fare_total");
        // Analytics cost adds every fuel log of the day, EV sessions included, to the active
        // expenses.
        double cost = sum(expenses(yesterday, yesterday), "amount") + fuel(yesterday);
        double costBefore = sum(expenses(before, before), "amount") + fuel(before);
        double incomeBefore = sum(trips(before, before), "fare_total");
        assertEquals(Format.pesoShort(income), tile(analytics, "Income" + change(income, incomeBefore)));
        assertEquals(Format.pesoShort(cost), tile(analytics, "Expenses" + change(cost, costBefore)));
        // Net's change compares the two nets, not the separate changes of income and cost.
        assertEquals(Format.pesoShort(income - cost), tile(analytics, "Net" + change(income - cost, incomeBefore - costBefore)));
        // The summary line gives the distinct buses among yesterday's trips, the trip count, and
        // net over income as a whole percent. For example, income 1,200 and cost 900 give a 25%
        // margin.
        assertTrue(App.screen(analytics), App.screen(analytics).contains(ints(trips(yesterday, yesterday), "bus_id").size()
                + " buses · " + trips(yesterday, yesterday).size() + " trips · "
                + String.format(Locale.US, "%.0f%%", (income - cost) / income * 100) + " margin"));
    }

    /**
     * Trips whose op_date lies in from..to, of any status.
     */
    private static List<JSONObject> trips(String from, String to) {
        return rows("trips", within("op_date", from, to));
    }

    private static List<JSONObject> expenses(String from, String to) {
        // Only Active expenses count, so a voided row drops out of every total built on this
        // helper.
        return rows("expenses", within("op_date", from, to).and(e -> "Active".equals(e.optString("status"))));
    }

    /**
     * Fuel cost of one operational day: sums every fuel log, both EV and fill, whose ts falls on
     * that day.
     */
    private static double fuel(String day) {
        return sum(rows("fuel_logs", within("ts", day, day)), "amount");
    }

    private static Set<Integer> ints(List<JSONObject> rows, String key) {
        Set<Integer> out = new HashSet<>();
        // Collects the distinct values of key. A row without the key adds 0 through optInt.
        for (JSONObject row : rows) out.add(row.optInt(key));
        return out;
    }

    /** The tile label's change against the previous period, as the screen words it. */
    private static String change(double now, double before) {
        // Gives an empty string when the earlier period is zero, so there is no division by zero.
        // The base is made absolute so the percent stays positive and only the arrow shows
        // direction. For example, 1,200 against 1,000 gives two spaces, ▲ and 20%, and −50 against
        // −100 gives ▲ 50%.
        return before == 0 ? "" : String.format(Locale.US, "  %s %.0f%%", now >= before ? "▲" : "▼",
                Math.abs(now - before) / Math.abs(before) * 100);
    }
}
