/*
 * Lists collection discrepancies in one of two shapes chosen by the "view" filter: totals per
 * conductor (empty value) or one entry per trip ("trips"). The tiles always come from "totals".
 * toRecord reads different keys for each shape, and onRecordClick falls back between the
 * conductor-level total_ keys and the trip-level keys.
 */
package com.example.perjoda.ui.reports;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.util.Format;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class DiscrepancyActivity extends ReportActivity {

    @Override protected String screenTitle() { return getString(R.string.module_discrepancy); }
    @Override protected String endpoint() { return "api/portal/reports/collectionDiscrepancy.php"; }
    @Override protected String exportReport() { return "collectionDiscrepancy"; }
    @Override protected String filterParam() { return "view"; }

    @Override
    protected List<Filter> filters() {
        // The empty value is the per-conductor view. toRecord treats anything but "trips" that
        // way.
        return Arrays.asList(
                new Filter(getString(R.string.report_by_conductor), ""),
                new Filter(getString(R.string.report_by_trip), "trips"));
    }

    @Override
    protected void onFirstPage(JSONObject json) {
        JSONObject totals = json.optJSONObject("totals");
        tile(getString(R.string.report_short), Format.pesoShort(num(totals, "short")));
        tile(getString(R.string.report_excess), Format.pesoShort(num(totals, "excess")));
        // This tile shows what remains to pay, as distinct from the gross short tile before it.
        tile(getString(R.string.dash_short) + " · net", Format.pesoShort(num(totals, "short_to_pay")));
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        r.accentRes = R.color.accent_discrepancy;
        boolean trips = "trips".equals(filterValue);
        // In per-conductor rows short_to_pay and remaining_excess are the amounts left after
        // offsetting. For example, a short of 500 offset by 200 of excess would show a
        // short_to_pay of 300, if the server sends it that way.
        double amountShort = num(o, trips ? "short" : "short_to_pay");
        double amountExcess = num(o, trips ? "excess" : "remaining_excess");
        if (trips) {
            r.iconRes = R.drawable.ic_ticket;
            r.title = str(o, "trip_number");
            r.subtitle = Format.titleCase(str(o, "conductor_name")) + "  ·  " + str(o, "bus_number");
            r.meta1 = "Expected " + Format.peso(num(o, "expected")) + "  ·  Actual " + Format.peso(num(o, "actual"));
            r.meta2 = Format.dateTime(str(o, "started_at"));
        } else {
            String name = Format.titleCase(str(o, "conductor_name"));
            r.initials = Format.initials(name);
            r.title = name;
            r.subtitle = str(o, "buses");
            r.meta1 = "Expected " + Format.peso(num(o, "total_expected")) + "  ·  Actual " + Format.peso(num(o, "total_actual"));
            r.meta2 = str(o, "employee_id");
        }
        // A shortfall wins over an excess: a row with both shows only the red minus pill, and a
        // row with neither shows no pill.
        if (amountShort > 0) {
            r.pill = "-" + Format.peso(amountShort);
            r.pillStyle = StatusPill.DANGER;
        } else if (amountExcess > 0) {
            r.pill = "+" + Format.peso(amountExcess);
            r.pillStyle = StatusPill.SUCCESS;
        }
        return r;
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        new ActionSheet(this, r)
                .detail("Driver", Format.titleCase(str(o, "driver_name")))
                .detail("Drivers", Format.titleCase(str(o, "drivers")))
                .detail("Route", str(o, "origin").isEmpty() ? null
                        : str(o, "origin") + " – " + str(o, "destination"))
                .detail("Short", Format.peso(num(o, o.has("total_short") ? "total_short" : "short")))
                .detail("Excess", Format.peso(num(o, o.has("total_excess") ? "total_excess" : "excess")))
                .detail("Offset", o.has("offset_applied") ? Format.peso(num(o, "offset_applied")) : null)
                .show();
    }
}
