/*
 * Shows audit entries as a list whose three filter values pick the Operations history, the
 * Accounts history, or the entries needing review. The list starts limited to the last seven days.
 * toRecord picks an icon and tint from the entry's kind, writes the time relative to today, and
 * adds the permission's readable title when the entry names one. onRecordClick shows the full
 * entry in a sheet. In the review view, both toRecord and emptyBody read filterValue to label each
 * row's history and to choose the empty-state message.
 */
package com.example.perjoda.ui.admin;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.DateRange;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.util.Format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Who did what, and when.
 *
 * Two histories behind this one screen:
 *
 *   Operations — what was done in day-to-day operations.
 *
 *   Accounts — what happened to accounts and sign-ins.
 *
 * The server returns both in one shape; this screen chooses which to read, plus a
 * view of the entries that need review. The filter starts on Operations.
 */
public class AuditLogActivity extends BaseListActivity {

    @Override protected String screenTitle() { return getString(R.string.module_audit); }
    @Override protected String endpoint() { return "api/portal/admin/audit.php"; }
    @Override protected String searchHint() { return getString(R.string.audit_search); }

    @Override
    protected List<Filter> filters() {
        // The first entry, "operations", is the one the screen starts on. AdminAccountsActivity
        // opens this screen on "accounts" by value.
        return Arrays.asList(
                new Filter(getString(R.string.audit_operations), "operations"),
                new Filter(getString(R.string.audit_accounts), "accounts"),
                new Filter(getString(R.string.audit_needs_review), "attention"));
    }

    @Override protected String filterParam() { return "source"; }

    @Override
    protected void beforeFirstLoad() {
        // Start on the last week.
        enableDateRange(DateRange.lastDays(this, 7));
    }

    @Override
    protected void onFirstPage(JSONObject data) {
        JSONObject s = data.optJSONObject("summary");
        if (s == null) return;
        clearSummaryTiles();
        addSummaryTile(getString(R.string.audit_tile_events)).setText(Format.count(s.optInt("total")));
        addSummaryTile(getString(R.string.audit_tile_today)).setText(Format.count(s.optInt("today")));
        addSummaryTile(getString(R.string.audit_needs_review)).setText(Format.count(s.optInt("attention")));
    }

    @Override
    protected Record toRecord(JSONObject row) {
        Record r = new Record(row);

        // A glance identifies the sort of thing that happened before it is read.
        int[] look = look(str(row, "kind"));
        // look() always returns a two-element array: the icon first, then the accent colour.
        r.iconRes = look[0];
        r.accentRes = look[1];

        r.title = str(row, "label");

        String who = Format.titleCase(str(row, "actor_name"));
        String when = when(str(row, "created_at"));
        // Example: an entry from today by a known actor reads as the audit_when_by text built from
        // "Today …" and the name. With no actor name, only the time text is shown.
        r.subtitle = who.isEmpty() ? when : getString(R.string.audit_when_by, when, who);

        String subject = Format.titleCase(str(row, "subject"));
        String permission = str(row, "permission_key");
        // When a permission key is present, its readable title is appended to the subject, or
        // stands alone if there is no subject. Without a key, an empty subject leaves meta1 null.
        if (!permission.isEmpty()) {
            String permissionTitle = PermissionLabels.info(permission).title;
            r.meta1 = subject.isEmpty() ? permissionTitle : subject + " · " + permissionTitle;
        } else {
            r.meta1 = subject.isEmpty() ? null : subject;
        }
        r.meta2 = str(row, "detail").isEmpty() ? null : str(row, "detail");

        // Entries that need review get a pill.
        if (row.optBoolean("attention")) {
            r.pill = getString(R.string.audit_attention);
            r.pillStyle = StatusPill.WARNING;
        } else if ("attention".equals(filterValue)) {
            // The review view holds both histories, so label which one each row is from.
            r.pill = getString("accounts".equals(str(row, "source"))
                    ? R.string.audit_accounts : R.string.audit_operations);
            r.pillStyle = StatusPill.MUTED;
        }
        return r;
    }

    /** Icon + tint by what happened. Falls back to a generic mark, never a blank. */
    private static int[] look(String kind) {
        // Any kind not listed, including an empty one, falls to the bus icon with the dispatch
        // colour.
        switch (kind) {
            case "account":    return new int[]{R.drawable.ic_person, R.color.accent_admin};
            case "checkin":    return new int[]{R.drawable.ic_check_circle, R.color.accent_attendance};
            case "cancel":     return new int[]{R.drawable.ic_close, R.color.accent_busops};
            case "blocked":    return new int[]{R.drawable.ic_block, R.color.accent_discrepancy};
            case "lock":       return new int[]{R.drawable.ic_lock_closed, R.color.accent_discrepancy};
            case "unlock":     return new int[]{R.drawable.ic_lock_open, R.color.accent_tracking};
            case "permission": return new int[]{R.drawable.ic_key, R.color.accent_opsstaff};
            case "setting":    return new int[]{R.drawable.ic_settings, R.color.accent_reports};
            case "schedule":   return new int[]{R.drawable.ic_calendar, R.color.accent_schedules};
            case "delete":     return new int[]{R.drawable.ic_delete, R.color.accent_discrepancy};
            default:           return new int[]{R.drawable.ic_bus, R.color.accent_dispatch};
        }
    }

    /**
     * "Today …" / "Yesterday …" with the time, otherwise the full date and time.
     */
    private String when(String iso) {
        if (iso.isEmpty()) return "";
        try {
            Date d;
            // SimpleDateFormat is not thread-safe, so every parse with the shared MYSQL instance
            // holds its lock.
            synchronized (MYSQL) { d = MYSQL.parse(iso); }
            if (d == null) return Format.dateTime(iso);
            Calendar then = Calendar.getInstance(); then.setTime(d);
            Calendar now = Calendar.getInstance();

            if (sameDay(then, now)) return getString(R.string.audit_today_at, Format.time(iso));
            // Moving now back one day and comparing year and day-of-year handles the year
            // boundary. Early on the first day of a year, now rolls into the previous year, so an
            // entry from that year's last day still reads Yesterday.
            now.add(Calendar.DATE, -1);
            if (sameDay(then, now)) return getString(R.string.audit_yesterday_at, Format.time(iso));
        } catch (ParseException ignored) { }
        return Format.dateTime(iso);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Parses the server's timestamp layout in the device's default time zone, the same zone
     * Calendar.getInstance uses for now. Locale.US keeps the digits fixed whatever the device
     * language.
     */
    private static final SimpleDateFormat MYSQL =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Override
    protected void onRecordClick(Record r) {
        JSONObject row = r.raw;
        // The actor's role is appended after the actor's name.
        String actorRole = str(row, "actor_role");
        String permission = str(row, "permission_key");

        ActionSheet sheet = new ActionSheet(this, r)
                .detail(getString(R.string.audit_what), str(row, "label"))
                .detail(getString(R.string.audit_when), Format.dateTime(str(row, "created_at")))
                .detail(getString(R.string.audit_who),
                        Format.titleCase(str(row, "actor_name"))
                                + (actorRole.isEmpty() ? "" : " · " + actorRole))
                .detail(getString(R.string.audit_subject), Format.titleCase(str(row, "subject")));

        // Not just that a permission was touched, but what it actually unlocks.
        if (!permission.isEmpty()) {
            // The description is appended after a dash only when it isn't empty, so the sheet line
            // shows what the permission unlocks and not just its name.
            PermissionLabels.Info info = PermissionLabels.info(permission);
            sheet.detail(getString(R.string.audit_permission),
                    info.title + (info.description.isEmpty() ? "" : " — " + info.description));
        }

        sheet.detail(getString(R.string.audit_detail), str(row, "detail"))
                .detail(getString(R.string.audit_log),
                        getString("accounts".equals(str(row, "source"))
                                ? R.string.audit_accounts : R.string.audit_operations))
                .show();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_notes; }

    @Override
    protected String emptyBody() {
        // filterValue is the selected filter's value, so only the review view gets its own empty
        // message.
        return getString("attention".equals(filterValue)
                ? R.string.audit_empty_review : R.string.audit_empty);
    }
}
