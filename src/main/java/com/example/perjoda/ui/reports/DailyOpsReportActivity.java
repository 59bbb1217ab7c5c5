/*
 * Shows a per-bus daily operations list under gross, expenses and net tiles taken from "summary",
 * with rollout counts in the subtitle. Each card summarises income, passengers and trips for one
 * bus and is flagged when its remittance came up short. Tapping a card opens a sheet with the
 * fare, remittance, crew and time breakdown from the same row object. Because the tile labels are
 * fixed strings, a later first page updates the existing tiles in place.
 */
package com.example.perjoda.ui.reports;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.util.Format;

import java.util.Locale;

import org.json.JSONObject;

/** Daily operations digest per bus — KPI tiles from {@code summary}, rollout
 *  counts in the subtitle and an {@link ActionSheet} with details on card tap. */
public class DailyOpsReportActivity extends ReportActivity {

    @Override protected String screenTitle() { return getString(R.string.module_daily_ops); }
    @Override protected String endpoint() { return "api/portal/reports/dailyOperations.php"; }
    /**
     * A non-null name lets the inherited share action export this report instead of showing the
     * export-failed message.
     */
    @Override protected String exportReport() { return "dailyOperations"; }

    @Override
    protected void onFirstPage(JSONObject json) {
        JSONObject s = json.optJSONObject("summary");
        tile(getString(R.string.report_gross), Format.pesoShort(num(s, "gross_income")));
        tile(getString(R.string.report_expenses), Format.pesoShort(num(s, "expenses")));
        // The net tile reads "remaining_income", while each card's net reads "total_daily_net".
        tile(getString(R.string.report_net), Format.pesoShort(num(s, "remaining_income")));
        JSONObject rollout = json.optJSONObject("rollout");
        // The subtitle is left unchanged when the response has no "rollout" object.
        if (rollout != null) {
            setSubtitleText(getString(R.string.busops_counts,
                    Format.count(rollout.optInt("rolled_out")),
                    Format.count(rollout.optInt("not_rolled_out")),
                    Format.count(rollout.optInt("late"))));
        }
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        r.iconRes = R.drawable.ic_bus;
        r.accentRes = R.color.accent_reports;
        r.title = str(o, "bus_number");
        r.subtitle = getString(R.string.report_gross) + " " + Format.peso(num(o, "gross_income"))
                + "  ·  " + getString(R.string.report_net) + " " + Format.peso(num(o, "total_daily_net"));
        r.meta1 = getString(R.string.report_passengers) + " " + Format.count(o.optInt("passenger_total"))
                + "  ·  " + getString(R.string.report_trips) + " " + Format.count(o.optInt("trips_count"));
        String drivers = Format.titleCase(str(o, "drivers"));
        // An empty drivers string becomes null instead of a blank line.
        r.meta2 = drivers.isEmpty() ? null : drivers;
        // Only a positive shortfall marks the card; excess remittance gets no pill.
        if (num(o, "remittance_short") > 0) {
            r.pill = getString(R.string.report_short).toUpperCase(Locale.US);
            r.pillStyle = StatusPill.DANGER;
        }
        return r;
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        new ActionSheet(this, r)
                .detail("Terminal fares", Format.peso(num(o, "terminal_income")))
                .detail("Pickup fares", Format.peso(num(o, "pickup_income")))
                .detail("Dispatch", Format.peso(num(o, "dispatch_total")))
                .detail("Remaining", Format.peso(num(o, "remaining_income")))
                .detail("Morning net", Format.peso(num(o, "morning_net")))
                .detail("Evening net", Format.peso(num(o, "evening_net")))
                .detail("Remitted", Format.peso(num(o, "remittance_received")))
                .detail("Short", num(o, "remittance_short") > 0 ? Format.peso(num(o, "remittance_short")) : null)
                .detail("Excess", num(o, "remittance_excess") > 0 ? Format.peso(num(o, "remittance_excess")) : null)
                .detail("Drivers", Format.titleCase(str(o, "drivers")))
                .detail("Conductors", Format.titleCase(str(o, "conductors")))
                .detail("Time in", Format.dateTime(str(o, "time_in")))
                .detail("Time out", Format.dateTime(str(o, "time_out")))
                .show();
    }
}
