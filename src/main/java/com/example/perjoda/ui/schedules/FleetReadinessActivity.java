/*
 * Lists today's buses with their readiness status and assigned crew, using the list base class's
 * hooks. addParams pins the request to the current calendar date, and the filters offer the status
 * values the server reports. toRecord turns each bus object into a row with crew lines and a
 * styled status pill, and onFirstPage redraws the summary tiles from the reply's summary object.
 * onRecordClick builds an action sheet with one action per schedule, an optional quick-assign
 * action and a link to the bus's schedules. After a quick assign it shows the returned message and
 * reloads, so rows and tiles reflect the change.
 */
package com.example.perjoda.ui.schedules;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.dispatch.DispatchDetailActivity;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.TokenStore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fleet readiness for today: every bus with its status and assigned crew, plus summary tiles per
 * status.
 */
public class FleetReadinessActivity extends BaseListActivity {

    @Override protected String screenTitle() { return getString(R.string.module_fleet_readiness); }

    @Override protected String endpoint() { return "api/portal/schedules/fleet.php"; }

    @Override protected String searchHint() { return getString(R.string.dispatch_search); }

    @Override
    protected List<Filter> filters() {
        // Each second argument is the status value the filter stands for; the empty one stands for
        // all statuses, and the other values match the cases in toRecord.
        return Arrays.asList(
                new Filter(getString(R.string.filter_all), ""),
                new Filter(getString(R.string.fleet_unscheduled), "unscheduled"),
                new Filter(getString(R.string.fleet_scheduled), "scheduled"),
                new Filter(getString(R.string.fleet_dispatched), "dispatched"),
                new Filter(getString(R.string.fleet_on_trip), "on_trip"),
                new Filter(getString(R.string.fleet_maintenance), "maintenance"));
    }

    @Override protected void addParams(Map<String, String> params) {
        // Offset 0 is the same date quick assign uses below, so a new assignment lands on the day
        // being shown.
        params.put("op_date", Format.calendarDate(0));
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        String status = str(o, "status");
        r.iconRes = R.drawable.ic_bus;
        r.title = getString(R.string.dispatch_bus, str(o, "bus_number"));
        r.subtitle = str(o, "plate_number");

        // One "driver · conductor" line per schedule, or a line saying no crew is assigned.
        JSONArray schedules = o.optJSONArray("schedules");
        // One line per schedule, joined by newlines: two schedules give "Driver A · Conductor
        // A\nDriver B · Conductor B".
        StringBuilder crew = new StringBuilder();
        for (int i = 0; schedules != null && i < schedules.length(); i++) {
            JSONObject s = schedules.optJSONObject(i);
            if (crew.length() > 0) crew.append('\n');
            crew.append(Format.titleCase(s.optJSONObject("driver").optString("name")))
                    .append(" · ").append(Format.titleCase(s.optJSONObject("conductor").optString("name")));
        }
        // Nothing appended means the schedules array was absent or empty, so the no-crew text is
        // shown instead.
        r.meta1 = crew.length() == 0 ? getString(R.string.fleet_no_crew) : crew.toString();

        // A missing or unknown status falls through to the maintenance styling and shows as a
        // danger pill.
        switch (status) {
            case "unscheduled":
                r.pill = getString(R.string.fleet_unscheduled);
                r.pillStyle = StatusPill.WARNING;
                r.accentRes = R.color.pill_warning_fg;
                break;
            case "scheduled":
                r.pill = getString(R.string.fleet_scheduled);
                r.pillStyle = StatusPill.SUCCESS;
                r.accentRes = R.color.pill_success_fg;
                break;
            case "dispatched":
                r.pill = getString(R.string.fleet_dispatched);
                r.pillStyle = StatusPill.INFO;
                r.accentRes = R.color.pill_info_fg;
                break;
            // Shares the dispatched styling; the summary also merges these two counts into one
            // "out" tile.
            case "on_trip":
                r.pill = getString(R.string.fleet_on_trip);
                r.pillStyle = StatusPill.INFO;
                r.accentRes = R.color.pill_info_fg;
                break;
            case "maintenance":
            default:
                r.pill = getString(R.string.fleet_maintenance);
                r.pillStyle = StatusPill.DANGER;
                r.accentRes = R.color.pill_danger_fg;
                break;
        }
        return r;
    }

    @Override
    protected void onFirstPage(JSONObject data) {
        JSONObject summary = data.optJSONObject("summary");
        // Without a summary the existing tiles stay as they are; clearing only once a summary
        // exists keeps reloads from stacking duplicate tiles.
        if (summary == null) return;
        clearSummaryTiles();
        addSummaryTile(getString(R.string.fleet_unscheduled))
                .setText(Format.count(summary.optInt("unscheduled")));
        addSummaryTile(getString(R.string.fleet_scheduled))
                .setText(Format.count(summary.optInt("scheduled")));
        addSummaryTile(getString(R.string.fleet_out))
                .setText(Format.count(summary.optInt("dispatched") + summary.optInt("on_trip")));
        addSummaryTile(getString(R.string.fleet_maintenance))
                .setText(Format.count(summary.optInt("maintenance")));
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        ActionSheet sheet = new ActionSheet(this, r)
                .detail(getString(R.string.dispatch_plate), str(o, "plate_number"))
                .detail(getString(R.string.dispatch_crew), r.meta1);

        JSONArray schedules = o.optJSONArray("schedules");
        for (int i = 0; schedules != null && i < schedules.length(); i++) {
            JSONObject s = schedules.optJSONObject(i);
            JSONObject readiness = s.optJSONObject("readiness");
            sheet.action(R.drawable.ic_schedule,
                    readiness != null ? readiness.optString("label") : getString(R.string.dispatch_view_details),
                    false,
                    () -> startActivity(DispatchDetailActivity.open(
                            FleetReadinessActivity.this, s.optInt("schedule_id"))));
        }

        // Buses in maintenance are not offered crew assignment.
        if (!"maintenance".equals(str(o, "status"))
                && TokenStore.canWrite(FleetReadinessActivity.this, "schedules.manage")) {
            sheet.action(R.drawable.ic_add, getString(R.string.fleet_assign_crew), false,
                    () -> QuickAssignSheet.show(FleetReadinessActivity.this, Format.calendarDate(0),
                            o.optInt("id"), message -> {
                                snack(message);
                                // Reloading refetches the first page, which also refreshes the
                                // summary tiles.
                                reload();
                            }));
        }
        sheet.action(R.drawable.ic_calendar, getString(R.string.fleet_view_schedules), false,
                () -> startActivity(SchedulesActivity.forBus(
                        FleetReadinessActivity.this, o.optInt("id"), r.title)));
        sheet.show();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_bus; }

    @Override protected String emptyBody() { return getString(R.string.fleet_empty); }
}
