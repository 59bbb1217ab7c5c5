/*
 * Shows the fuel and energy report over the last seven days by default, with three tabs: a General
 * list of individual transactions, and Fuel or EV tabs listing grouped totals. The selected
 * filterValue decides which tiles are built, how each row is mapped and which export report is
 * named. Switching tabs clears the tiles so the next first page can add the set for the new tab.
 */
package com.example.perjoda.ui.fuel;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.DateRange;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.reports.ReportActivity;
import com.example.perjoda.util.Format;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Fuel & Energy report — General, or filtered to Fuel / EV Charging. */
public class FuelActivity extends ReportActivity {

    @Override protected String screenTitle() { return getString(R.string.module_fuel); }
    @Override protected String endpoint() { return "api/portal/reports/fuelEnergy.php"; }
    @Override protected DateRange initialRange() { return DateRange.lastDays(this, 7); }

    @Override
    protected List<BaseListActivity.Filter> filters() {
        return Arrays.asList(
                new BaseListActivity.Filter(getString(R.string.report_fuel_general), "general"),
                new BaseListActivity.Filter(getString(R.string.report_fuel_fuel), "fuel"),
                new BaseListActivity.Filter(getString(R.string.report_fuel_ev), "ev"));
    }

    /**
     * Names the request parameter that carries the selected tab value.
     */
    @Override protected String filterParam() { return "tab"; }

    @Override
    protected void onFilterChanged(String value) { resetTiles(); }

    @Override
    protected String exportReport() {
        if ("fuel".equals(filterValue)) return "fuelReport";
        if ("ev".equals(filterValue)) return "evCharging";
        // "general" and any other value fall back to the general export.
        return "fuelGeneral";
    }

    @Override
    protected void onFirstPage(JSONObject body) {
        JSONObject t = body.optJSONObject("totals");
        // A response without a totals object adds no tiles.
        if (t == null) return;
        if ("fuel".equals(filterValue)) {
            tile(getString(R.string.report_cost), Format.pesoShort(num(t, "total_cost")));
            tile(getString(R.string.report_liters), String.format(Locale.US, "%,.1f", num(t, "total_liters")));
        } else {
            tile(getString(R.string.report_sessions), Format.count(t.optInt("sessions")));
            tile("Charging time", Format.duration((int) (num(t, "total_secs") / 60.0)));
        }
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        r.accentRes = R.color.accent_fuel;

        if ("general".equals(filterValue)) {
            // General rows mix both kinds of transaction, and txn_type "ev" marks a charging one.
            boolean ev = "ev".equals(str(o, "txn_type"));
            r.iconRes = ev ? R.drawable.ic_trending_up : R.drawable.ic_fuel;
            r.title = str(o, "bus_number");
            r.subtitle = ev
                    ? "EV charging" + (o.isNull("duration_secs") ? "" : "  ·  "
                        + Format.duration(o.optInt("duration_secs") / 60))
                    : Format.titleCase(str(o, "txn_type")) + "  ·  " + Format.peso(num(o, "amount"));
            // Battery levels 40 and 85 read "40% → 85%"; a missing after value shows "40% → …",
            // and a missing before value leaves meta1 null.
            r.meta1 = ev
                    ? (o.isNull("batt_before") ? null : o.optInt("batt_before") + "% → "
                        + (o.isNull("batt_after") ? "…" : o.optInt("batt_after") + "%"))
                    : String.format(Locale.US, "%.2f L", num(o, "liters"))
                        + (str(o, "station").isEmpty() ? "" : "  ·  " + str(o, "station"));
            r.meta2 = Format.dateTime(str(o, "ts"));
            // Only a status of exactly "Charging" gets a pill, shown in upper case; every other
            // row has none.
            r.pill = "Charging".equals(str(o, "status")) ? str(o, "status").toUpperCase(Locale.US) : null;
            r.pillStyle = StatusPill.INFO;
            return r;
        }

        r.iconRes = "fuel".equals(filterValue) ? R.drawable.ic_fuel : R.drawable.ic_trending_up;
        // Grouped tabs return summary rows labelled by their "group" field rather than by bus.
        r.title = str(o, "group");

        if ("fuel".equals(filterValue)) {
            r.subtitle = Format.peso(num(o, "total_cost"));
            // For example, 1234.5 litres over 12 fills reads "1,234.5 L  ·  12 fills".
            r.meta1 = String.format(Locale.US, "%,.1f L  ·  %d fills",
                    num(o, "total_liters"), o.optInt("fills"));
        } else {
            r.subtitle = Format.count(o.optInt("sessions")) + " sessions";
            // Seconds are turned into whole minutes the same way as in the tiles.
            r.meta1 = Format.duration((int) (num(o, "total_secs") / 60.0));
        }
        return r;
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        new ActionSheet(this, r)
                .detail("Price / L", o.isNull("price_per_liter")
                        ? null : Format.peso(num(o, "price_per_liter")))
                .detail("Station", str(o, "station"))
                .detail("Recorded by", Format.titleCase(str(o, "recorded_by")))
                .detail("Started by", Format.titleCase(str(o, "started_by")))
                .detail("Completed by", Format.titleCase(str(o, "completed_by")))
                .detail("Notes", str(o, "notes"))
                .show();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_fuel; }
}
