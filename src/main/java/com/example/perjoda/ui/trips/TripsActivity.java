/*
 * Lists trips through the shared list screen, supplying its title, endpoint, search hint, status
 * filters, empty state and how each trip object becomes a row. The first page's summary object
 * rebuilds three count tiles, and each trip is mapped to a Record whose pill comes from its
 * status, overridden when the trip was force-ended. Tapping a row opens an action sheet with crew,
 * route, times, tickets and income. For a running trip, and only with write access to
 * tripmonitoring.forceend, the sheet also offers a confirmed force-end that sends the record's id.
 */
package com.example.perjoda.ui.trips;

import com.example.perjoda.R;
import com.example.perjoda.api.Endpoints;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.TokenStore;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Trip monitoring: trips with their bus, crew, route and tickets. A trip still running can be
 * force-ended by users who hold tripmonitoring.forceend.
 */
public class TripsActivity extends BaseListActivity {

    @Override protected String screenTitle() { return getString(R.string.module_trips); }
    @Override protected String endpoint() { return Endpoints.TRIPS_LIST; }
    @Override protected String searchHint() { return getString(R.string.trips_search); }

    /** The values are the server's trip statuses. */
    @Override
    protected List<Filter> filters() {
        // Filter values must match the status strings compared in toRecord and onRecordClick
        // exactly, case included.
        return Arrays.asList(
                new Filter(getString(R.string.filter_all), ""),
                new Filter(getString(R.string.status_on_trip), "OnTrip"),
                new Filter(getString(R.string.status_departure), "Departure"),
                new Filter(getString(R.string.status_arrived), "Arrived"),
                new Filter(getString(R.string.status_cancelled), "Cancelled"));
    }

    @Override
    protected void onFirstPage(JSONObject data) {
        // optJSONObject yields null both when the key is missing and when it holds something other
        // than an object.
        JSONObject s = data.optJSONObject("summary");
        // Without a summary the existing tiles are kept.
        if (s == null) return;
        // Tiles are cleared first so each first page rebuilds exactly these three.
        clearSummaryTiles();
        // optInt gives 0 for a missing count, so an absent field shows as zero, not as an error.
        addSummaryTile(getString(R.string.trips_in_progress)).setText(Format.count(s.optInt("in_progress")));
        addSummaryTile(getString(R.string.trips_arrived_today)).setText(Format.count(s.optInt("arrived_today")));
        addSummaryTile(getString(R.string.trips_cancelled)).setText(Format.count(s.optInt("cancelled")));
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        r.iconRes = R.drawable.ic_bus;
        r.accentRes = R.color.accent_trips;
        r.title = str(o, "trip_number");
        // The conductor part is appended only when a name exists, e.g. bus 101 with an empty
        // conductor shows just the bus line, with no trailing separator.
        r.subtitle = getString(R.string.dispatch_bus, str(o, "bus_number"))
                + (str(o, "conductor_name").isEmpty() ? "" : "  ·  " + Format.titleCase(str(o, "conductor_name")));
        // May be null when the trip has no origin.
        r.meta1 = route(o);
        // The end time follows only once the trip has one.
        r.meta2 = Format.dateTime(str(o, "started_at"))
                + (str(o, "ended_at").isEmpty() ? "" : " → " + Format.time(str(o, "ended_at")));
        String status = str(o, "status");
        r.pill = status(status);
        // Departure and OnTrip share the info style because both count as running for the
        // force-end check below; any unlisted status falls to muted.
        switch (status) {
            case "Arrived":   r.pillStyle = StatusPill.SUCCESS; break;
            case "Cancelled": r.pillStyle = StatusPill.DANGER; break;
            case "Departure":
            case "OnTrip":    r.pillStyle = StatusPill.INFO; break;
            default:          r.pillStyle = StatusPill.MUTED;
        }
        // A force-ended trip says so in place of its status.
        if (o.optBoolean("force_ended")) {
            r.pill = getString(R.string.trip_force_ended);
            r.pillStyle = StatusPill.WARNING;
        }
        return r;
    }

    /**
     * Maps server status strings to labels; the same strings drive the pill style and the
     * force-end check.
     */
    private String status(String status) {
        switch (status) {
            case "Departure": return getString(R.string.status_departure);
            case "OnTrip":    return getString(R.string.status_on_trip);
            case "Arrived":   return getString(R.string.status_arrived);
            case "Cancelled": return getString(R.string.status_cancelled);
            // Unknown statuses are shown as the raw server value.
            default:          return status;
        }
    }

    /** Null when there is no origin, rather than a bare arrow. */
    private static String route(JSONObject o) {
        // Only origin is checked; the destination is appended as it is.
        return str(o, "origin").isEmpty() ? null : str(o, "origin") + " → " + str(o, "destination");
    }

    @Override
    protected void onRecordClick(Record record) {
        JSONObject o = record.raw;
        String status = str(o, "status");
        // Decides whether the ended_at row is labelled as a cancellation time or an end time.
        boolean cancelled = "Cancelled".equals(status);
        // Details are filled from the raw JSON kept on the record, not from the row's formatted
        // text.
        ActionSheet sheet = new ActionSheet(this, record)
                .detail(getString(R.string.dispatch_driver), Format.titleCase(str(o, "driver_name")))
                .detail(getString(R.string.dispatch_conductor), Format.titleCase(str(o, "conductor_name")))
                .detail(getString(R.string.dispatch_route), route(o))
                .detail(getString(R.string.trip_started), Format.dateTime(str(o, "started_at")))
                .detail(getString(cancelled ? R.string.trip_cancelled_at : R.string.trip_ended),
                        Format.dateTime(str(o, "ended_at")))
                .detail(getString(R.string.trip_tickets), Format.count(o.optInt("passenger_count")))
                .detail(getString(R.string.kpi_income), Format.peso(o.optDouble("fare_total", 0)));
        // Only a trip still running can be ended, and only with write access to the force-end key.
        if (("Departure".equals(status) || "OnTrip".equals(status))
                && TokenStore.canWrite(this, "tripmonitoring.forceend")) {
            // Two steps: the sheet action only opens a confirmation, and only confirming it posts
            // the force-end request with the record's id as the "id" field.
            sheet.action(R.drawable.ic_stop_circle, getString(R.string.action_force_end), true,
                    () -> Ui.confirm(this,
                            getString(R.string.confirm_force_end_title, record.title),
                            getString(R.string.confirm_force_end_body),
                            getString(R.string.action_force_end), true,
                            () -> runAction(Endpoints.TRIPS_FORCE_END, idForm("id", record.id()))));
        }
        // Shown last so the optional action is already on the sheet.
        sheet.show();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_bus; }
    @Override protected String emptyBody() { return getString(R.string.trips_empty); }
}
