/*
 * Lists dispatcher accounts from the portal endpoint with search support. Each row becomes a
 * Record with name, username and employee ID, assigned terminals, today's dispatch count and last
 * dispatch time, and a locked, active or inactive pill. The first page's summary fills three count
 * tiles. Tapping a row opens an action sheet of details, whose actions depend on the stored
 * permissions: dispatch history needs dispatch.view, while edit and lock or unlock need write
 * access to dispatchers.manage. Both create and edit go through DispatcherFormActivity.
 */
package com.example.perjoda.ui.dispatchers;

import android.content.Intent;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.ui.dispatch.DispatchHistoryActivity;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.TokenStore;

import org.json.JSONArray;
import org.json.JSONObject;

/** Operations staff roster — dispatchers. */
public class DispatchersActivity extends BaseListActivity
{
    @Override protected String screenTitle() { return getString(R.string.module_dispatchers); }
    @Override protected String endpoint()    { return "api/portal/dispatchers/list.php"; }
    @Override protected String searchHint()  { return getString(R.string.dispatchers_search); }
    /**
     * This is the same key that onRecordClick checks with TokenStore.canWrite before offering edit
     * and lock.
     */
    @Override protected String createPermission() { return "dispatchers.manage"; }

    @Override protected void onCreateRequested()
    { openForm(new Intent(this, DispatcherFormActivity.class)); }

    @Override protected Record toRecord(JSONObject o)
    {
        Record r = new Record(o);
        String name = Format.titleCase(str(o, "name"));
        r.initials  = Format.initials(name);
        r.accentRes = R.color.accent_dispatch;
        r.title     = name;
        r.subtitle  = "@" + str(o, "username")
            + (str(o, "employee_id").isEmpty() ? "" : " · " + str(o, "employee_id"));
        r.meta1 = terminals(o);
        r.meta2 = getString(R.string.dispatchers_today, Format.count(o.optInt("dispatched_today")))
            + (str(o, "last_dispatch_at").isEmpty() ? "" :
                " · " + getString(R.string.dispatchers_last, Format.dateTime(str(o, "last_dispatch_at"))));

        // Locked takes precedence over status, so a locked account shows the locked pill even when
        // its status is Active. Any status other than exactly "Active" counts as inactive.
        if (o.optBoolean("is_locked"))         { r.pill = getString(R.string.filter_locked);   r.pillStyle = StatusPill.DANGER; }
        else if ("Active".equals(str(o, "status"))) { r.pill = getString(R.string.filter_active);  r.pillStyle = StatusPill.SUCCESS; }
        else                                   { r.pill = getString(R.string.filter_inactive); r.pillStyle = StatusPill.MUTED; }
        return r;
    }

    private String terminals(JSONObject o)
    {
        JSONArray arr = o.optJSONArray("terminal_names");
        // A missing or empty terminal list reads as any terminal. Otherwise each name is
        // title-cased and joined with ", ", so two terminals give "North, South".
        if (arr == null || arr.length() == 0) return getString(R.string.opsstaff_any_terminal);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++)
        {
            if (sb.length() > 0) sb.append(", ");
            sb.append(Format.titleCase(arr.optString(i)));
        }
        return sb.toString();
    }

    @Override protected void onFirstPage(JSONObject data)
    {
        JSONObject s = data.optJSONObject("summary");
        // Without a summary object the existing tiles are left in place, because clearing runs
        // only after this check.
        if (s == null) return;
        clearSummaryTiles();
        addSummaryTile(getString(R.string.filter_active)).setText(Format.count(s.optInt("active")));
        addSummaryTile(getString(R.string.filter_inactive)).setText(Format.count(s.optInt("inactive")));
        addSummaryTile(getString(R.string.filter_locked)).setText(Format.count(s.optInt("locked")));
    }

    @Override protected void onRecordClick(Record r)
    {
        JSONObject o = r.raw;
        // Read once when the sheet is built, so the icon, label, boolean flag and confirmation
        // text all reflect the lock state the row had when it was loaded.
        boolean locked = o.optBoolean("is_locked");
        ActionSheet sheet = new ActionSheet(this, r)
            .detail(getString(R.string.account_email), str(o, "email"))
            .detail("Employee ID", str(o, "employee_id"))
            .detail(getString(R.string.opsstaff_terminals), terminals(o))
            .detail(getString(R.string.dispatchers_activity), r.meta2)
            .detail("Registered", Format.date(str(o, "created_at"))
                + (str(o, "created_by_name").isEmpty() ? "" : " · " + getString(R.string.opsstaff_registered_by, Format.titleCase(str(o, "created_by_name")))));

        // History opens without any dispatcher id, so it shows all dispatches rather than this
        // dispatcher's.
        if (TokenStore.has(this, "dispatch.view"))
            sheet.action(R.drawable.ic_bus, getString(R.string.module_dispatch_history), false,
                () -> startActivity(new Intent(this, DispatchHistoryActivity.class)));

        if (TokenStore.canWrite(this, "dispatchers.manage"))
        {
            sheet.action(R.drawable.ic_edit, getString(R.string.dispatchers_edit_reset), false, () ->
            {
                Intent i = new Intent(this, DispatcherFormActivity.class);
                // The full row JSON is serialised into the "record" extra for the form.
                i.putExtra("record", o.toString());
                openForm(i);
            });
            // Lock and unlock share one endpoint and one id form; only the icon, texts and flag
            // change with the current state, and the request runs only after the confirmation
            // dialog is accepted.
            sheet.action(locked ? R.drawable.ic_lock_open : R.drawable.ic_lock_closed,
                getString(locked ? R.string.action_unlock : R.string.action_lock), !locked,
                () -> Ui.confirm(this,
                    getString(locked ? R.string.confirm_unlock_title : R.string.confirm_lock_title, r.title),
                    getString(locked ? R.string.dispatchers_unlock_body : R.string.dispatchers_lock_body),
                    getString(locked ? R.string.action_unlock : R.string.action_lock), !locked,
                    () -> runAction("api/portal/dispatchers/lock.php", idForm("id", r.id()))));
        }
        sheet.show();
    }

    @Override protected int emptyIcon()    { return R.drawable.ic_groups; }
    @Override protected String emptyBody() { return getString(R.string.dispatchers_empty); }
}
