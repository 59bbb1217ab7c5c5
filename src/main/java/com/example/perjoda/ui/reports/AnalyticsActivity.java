/*
 * Fills three summary tiles and a subtitle from the response's "totals", and turns each row into
 * one card per day. Each tile label carries a percentage arrow computed by change() against the
 * "totals" nested under "previous". A missing object counts as zero through num(). The tiles and
 * cards add fuel into expenses, while the sheet from onRecordClick shows expenses and fuel as
 * separate lines.
 */
package com.example.perjoda.ui.reports;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.DateRange;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.util.Format;

import java.util.Locale;

import org.json.JSONObject;

/** Income, expenses (including fuel) and net over the picked range, each tile
 *  labelled with its change against the {@code previous} period block. */
public class AnalyticsActivity extends ReportActivity {

    @Override protected String screenTitle() { return getString(R.string.module_analytics); }
    @Override protected String endpoint() { return "api/portal/analytics.php"; }
    /**
     * This screen opens on a seven-day range instead of the base default of today.
     */
    @Override protected DateRange initialRange() { return DateRange.lastDays(this, 7); }

    @Override
    protected void onFirstPage(JSONObject json) {
        JSONObject totals = json.optJSONObject("totals");
        // Either level may be absent. prevTotals then stays null, every previous figure reads as
        // zero, and change() adds no arrow.
        JSONObject prevTotals = json.optJSONObject("previous") != null
                ? json.optJSONObject("previous").optJSONObject("totals") : null;
        // Tile labels include the change text, and tiles are matched by label, so without this
        // clear a new first page would add fresh tiles beside the old ones.
        resetTiles();
        double income = num(totals, "income");
        double expenses = num(totals, "expenses") + num(totals, "fuel");
        double prevExpenses = num(prevTotals, "expenses") + num(prevTotals, "fuel");
        double net = num(totals, "net");
        tile(getString(R.string.kpi_income) + change(income, num(prevTotals, "income")), Format.pesoShort(income));
        tile(getString(R.string.report_expenses) + change(expenses, prevExpenses), Format.pesoShort(expenses));
        tile(getString(R.string.report_net) + change(net, num(prevTotals, "net")), Format.pesoShort(net));
        // The third argument is the margin: net 300 on income 1200 gives "25%". With no income a
        // dash is shown instead of dividing by zero.
        setSubtitleText(getString(R.string.analytics_subtitle,
                Format.count(json.optInt("bus_count")), Format.count(totals != null ? totals.optInt("trips") : 0),
                income > 0 ? String.format(Locale.US, "%.0f%%", (net / income) * 100) : "—"));
    }

    /** Percentage change label with an up/down arrow; empty when there is no previous value. */
    private static String change(double now, double before) {
        if (before == 0) return "";
        // Dividing by the absolute previous value keeps the arrow pointing the way the number
        // moved, even from a negative base. Net -500 to -250 gives "▲ 50%"; income 1000 to 1200
        // gives "▲ 20%".
        double pct = ((now - before) / Math.abs(before)) * 100;
        return String.format(Locale.US, "  %s %.0f%%", pct >= 0 ? "▲" : "▼", Math.abs(pct));
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        r.iconRes = R.drawable.ic_bar_chart;
        r.accentRes = R.color.accent_reports;
        r.title = Format.date(str(o, "op_day") + " 00:00:00");
        r.subtitle = getString(R.string.report_net) + " " + Format.peso(num(o, "net"));
        r.meta1 = getString(R.string.kpi_income) + " " + Format.peso(num(o, "income"))
                + "  ·  " + getString(R.string.report_expenses) + " " + Format.peso(num(o, "expenses") + num(o, "fuel"));
        // Only days with negative net get a pill; zero or positive net shows none.
        if (num(o, "net") < 0) {
            r.pill = getString(R.string.analytics_loss);
            r.pillStyle = StatusPill.DANGER;
        }
        return r;
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        new ActionSheet(this, r)
                .detail(getString(R.string.kpi_income), Format.peso(num(o, "income")))
                .detail(getString(R.string.report_expenses), Format.peso(num(o, "expenses")))
                .detail(getString(R.string.report_fuel_fuel), Format.peso(num(o, "fuel")))
                .detail(getString(R.string.report_net), Format.peso(num(o, "net")))
                .show();
    }
}
