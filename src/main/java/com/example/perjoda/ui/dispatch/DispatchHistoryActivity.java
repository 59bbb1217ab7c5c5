/*
 * Supplies the hooks a shared paged-list screen calls to show released dispatch schedules. These
 * hooks set the endpoint, the state filters sent under the "state" parameter, and a seven-day date
 * range applied before the first load. Each JSON row becomes a Record showing the bus, the release
 * time and releaser, the driver and conductor, trip or cancellation detail, and a state pill. The
 * first page's summary object fills three count tiles, and tapping a row opens the detail screen
 * for its schedule_id.
 */
package com.example.perjoda.ui.dispatch;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.DateRange;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.util.Format;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Dispatch history — released schedules with who released, pairing and trip state. */
public class DispatchHistoryActivity extends BaseListActivity
{
    @Override protected String screenTitle() { return getString(R.string.module_dispatch_history); }
    @Override protected String endpoint()    { return "api/portal/dispatch/history.php"; }

    /**
     * Filter values are the raw state strings that toRecord matches for pill styles; the first,
     * labelled all, carries an empty value.
     */
    @Override protected List<Filter> filters() { return Arrays.asList(
        new Filter(getString(R.string.filter_all),                 ""),
        new Filter(getString(R.string.dispatch_state_awaiting),    "awaiting_conductor"),
        new Filter(getString(R.string.dispatch_state_on_trip),     "active_trip"),
        new Filter(getString(R.string.dispatch_state_completed),   "completed"),
        new Filter(getString(R.string.dispatch_state_trip_cancelled), "trip_cancelled"),
        new Filter(getString(R.string.dispatch_state_cancelled),   "cancelled")); }
    @Override protected String filterParam() { return "state"; }

    /**
     * Set before the first load so that the very first request already carries the seven-day
     * range.
     */
    @Override protected void beforeFirstLoad() { enableDateRange(DateRange.lastDays(this, 7)); }

    @Override protected Record toRecord(JSONObject o)
    {
        Record r = new Record(o);
        r.iconRes = R.drawable.ic_bus;
        r.accentRes = R.color.accent_dispatch;
        r.title = getString(R.string.dispatch_bus, str(o, "bus_number"));
        // The releaser's name and its separator are added only when released_by_name is non-empty,
        // so a row with no releaser shows just the formatted release time.
        r.subtitle = Format.dateTime(str(o, "released_at"))
            + (str(o, "released_by_name").isEmpty() ? "" : " · " + Format.titleCase(str(o, "released_by_name")));
        r.meta1 = Format.titleCase(str(o, "driver_name")) + " · " + Format.titleCase(str(o, "conductor_name"));

        // A cancelled schedule shows its cancel reason. Any other state shows trip details only
        // when trip_id is present and non-null, so trip_cancelled rows with a trip use this branch
        // and rows without a trip leave meta2 unset. Example: trip 42 gives the trip label and
        // "#42", then the start time after " · " and the end time after " – ". A missing end time
        // drops only that last part.
        String state = str(o, "state");
        if ("cancelled".equals(state))
            r.meta2 = str(o, "cancel_reason");
        else if (!o.isNull("trip_id"))
            r.meta2 = getString(R.string.dispatch_trip) + " #" + o.optInt("trip_id")
                + (str(o, "trip_started_at").isEmpty() ? "" : " · " + Format.time(str(o, "trip_started_at")))
                + (str(o, "trip_ended_at").isEmpty() ? "" : " – " + Format.time(str(o, "trip_ended_at")));

        // The pill text is the server's label, while its style is picked locally from the raw
        // state.
        r.pill = str(o, "state_label");
        // Unknown or new states fall through to the muted style.
        switch (state)
        {
            case "completed":        r.pillStyle = StatusPill.SUCCESS; break;
            case "cancelled":
            case "trip_cancelled":   r.pillStyle = StatusPill.DANGER; break;
            case "awaiting_conductor":
            case "active_trip":      r.pillStyle = StatusPill.INFO; break;
            default:                 r.pillStyle = StatusPill.MUTED;
        }
        return r;
    }

    @Override protected void onFirstPage(JSONObject data)
    {
        JSONObject s = data.optJSONObject("summary");
        // A response without a summary object keeps the existing tiles, because clearing happens
        // only after this check.
        if (s == null) return;
        clearSummaryTiles();
        addSummaryTile(getString(R.string.dispatch_state_completed)).setText(Format.count(s.optInt("completed")));
        // Tiles group states the same way the pill styles do, so 3 active_trip plus 2
        // awaiting_conductor shows 5 on the on-trip tile; the cancelled tile likewise adds
        // cancelled and trip_cancelled.
        addSummaryTile(getString(R.string.dispatch_state_on_trip)).setText(Format.count(s.optInt("active_trip") + s.optInt("awaiting_conductor")));
        addSummaryTile(getString(R.string.dispatch_state_cancelled)).setText(Format.count(s.optInt("cancelled") + s.optInt("trip_cancelled")));
    }

    @Override protected void onRecordClick(Record r)
    { startActivity(DispatchDetailActivity.open(this, r.raw.optInt("schedule_id"))); }

    @Override protected int emptyIcon()    { return R.drawable.ic_bus; }
    @Override protected String emptyBody() { return getString(R.string.dispatch_history_empty); }
}
