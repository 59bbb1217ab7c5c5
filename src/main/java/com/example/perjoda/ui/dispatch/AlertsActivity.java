/*
 * Turns each alert from the alerts endpoint into a list row styled by its "severity" field. It
 * fills three summary tiles from the first page's "counts" and sends a tap to a related screen,
 * chosen from the alert's ids or type and the user's permission tokens. The base list class does
 * the loading and paging; this subclass supplies the title, endpoint, row mapping, tiles, click
 * routing and empty-state look.
 */
package com.example.perjoda.ui.dispatch;

import android.content.Intent;

import com.example.perjoda.R;
import com.example.perjoda.ui.admin.AuditLogActivity;
import com.example.perjoda.ui.busops.BusOperationsActivity;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.trips.TripsActivity;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.TokenStore;

import org.json.JSONObject;

/**
 * Operations alerts list. Read-only; tapping an item opens the module that owns it, when the user
 * is allowed to view that module.
 */
public class AlertsActivity extends BaseListActivity {

    @Override
    protected String screenTitle() {
        return getString(R.string.module_alerts);
    }

    @Override
    protected String endpoint() {
        return "api/portal/alerts.php";
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        String severity = str(o, "severity");
        // Only "info" gets the flag icon; any other severity, including a missing or unknown one,
        // gets the warning icon.
        r.iconRes = "info".equals(severity) ? R.drawable.ic_flag : R.drawable.ic_warning;
        // Accent, pill text and pill style share one fallback: anything that is not "danger" or
        // "warning", including an empty severity, is shown as info.
        r.accentRes = "danger".equals(severity) ? R.color.pill_danger_fg
                : "warning".equals(severity) ? R.color.pill_warning_fg : R.color.pill_info_fg;
        r.title = str(o, "title");
        r.subtitle = str(o, "detail");
        // An empty "at" stays blank instead of being passed to the date formatter.
        r.meta2 = str(o, "at").isEmpty() ? "" : Format.dateTime(str(o, "at"));
        r.pill = getString("danger".equals(severity) ? R.string.alerts_urgent
                : "warning".equals(severity) ? R.string.alerts_attention : R.string.alerts_info);
        r.pillStyle = "danger".equals(severity) ? StatusPill.DANGER
                : "warning".equals(severity) ? StatusPill.WARNING : StatusPill.INFO;
        return r;
    }

    @Override
    protected void onFirstPage(JSONObject data) {
        JSONObject c = data.optJSONObject("counts");
        // Without "counts" the existing tiles are left untouched; otherwise they are cleared first
        // so new tiles are not added on top of earlier ones.
        if (c == null) return;
        clearSummaryTiles();
        addSummaryTile(getString(R.string.alerts_urgent)).setText(Format.count(c.optInt("danger")));
        addSummaryTile(getString(R.string.alerts_attention)).setText(Format.count(c.optInt("warning")));
        addSummaryTile(getString(R.string.alerts_info)).setText(Format.count(c.optInt("info")));
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        // The checks run in order and the first match wins. An alert with both a schedule_id and a
        // trip_id opens dispatch detail if the user has dispatch.view, and otherwise falls through
        // to trips. If nothing matches, the tap does nothing.
        if (o.optInt("schedule_id") > 0 && TokenStore.has(this, "dispatch.view")) {
            startActivity(DispatchDetailActivity.open(this, o.optInt("schedule_id")));
        } else if (o.optInt("trip_id") > 0 && TokenStore.has(this, "tripmonitoring.view")) {
            startActivity(new Intent(this, TripsActivity.class));
        } else if ("rollout".equals(str(o, "type")) && TokenStore.has(this, "busops.view")) {
            startActivity(new Intent(this, BusOperationsActivity.class));
        } else if ("refused".equals(str(o, "type")) && TokenStore.has(this, "portal.audit.view")) {
            startActivity(new Intent(this, AuditLogActivity.class));
        }
    }

    @Override
    protected int emptyIcon() {
        return R.drawable.ic_check_circle;
    }

    @Override
    protected String emptyBody() {
        return getString(R.string.alerts_empty);
    }
}
