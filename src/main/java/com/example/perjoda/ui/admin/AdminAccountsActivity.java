/*
 * Shows every platform account as a searchable list filtered by role, with the server's summary
 * counts as tiles above it. toRecord turns each JSON row into a list row that carries the role
 * accent, the sign-in pair, any reason the person can't sign in, and a status pill. Tapping a row
 * opens a sheet built from the same raw row. From the sheet the admin can open the permissions
 * form, jump to the audit log's Accounts view searched by the person's name, or lock and unlock
 * the account after a confirmation. The reason shown in the row and the one shown in the sheet
 * both come from signInProblem, so they always agree.
 */
package com.example.perjoda.ui.admin;

import android.content.Intent;

import com.example.perjoda.R;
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
 * Every mobile platform account.
 *
 * Lists accounts by role, flags the people who can't sign in, and offers
 * permission editing, the account's activity log, and lock/unlock.
 */
public class AdminAccountsActivity extends BaseListActivity {

    @Override protected String screenTitle() { return getString(R.string.module_admin_accounts); }
    @Override protected String endpoint() { return "api/portal/admin/accounts.php"; }
    @Override protected String searchHint() { return getString(R.string.admin_accounts_search); }

    @Override
    protected List<Filter> filters() {
        // The empty value on the first filter stands for all roles. The other values are the same
        // role keys that roleAccent switches on.
        return Arrays.asList(
                new Filter(getString(R.string.filter_all), ""),
                new Filter(getString(R.string.role_operations_manager), "operations_manager"),
                new Filter(getString(R.string.role_dispatcher), "dispatcher"),
                new Filter(getString(R.string.role_operations_staff), "operations_staff"),
                new Filter(getString(R.string.role_staff), "staff"),
                new Filter(getString(R.string.role_general_manager), "general_manager"),
                new Filter(getString(R.string.role_chairman), "chairman"),
                new Filter(getString(R.string.role_vice_chairman), "vice_chairman"),
                new Filter(getString(R.string.role_super_admin), "super_admin"));
    }

    @Override protected String filterParam() { return "role"; }

    /* ── Row ──────────────────────────────────────────────────────────── */

    @Override
    protected Record toRecord(JSONObject row) {
        Record r = new Record(row);

        // The name is title-cased once and reused. It feeds the initials, the row title and,
        // through r.title, the confirm dialog and the permissions form.
        String name = Format.titleCase(str(row, "name"));
        r.initials = Format.initials(name);
        r.accentRes = roleAccent(str(row, "role"));

        r.title = name;
        r.subtitle = str(row, "role_label");

        // The sign-in pair, joined.
        String username = str(row, "username");
        String email = str(row, "email");
        // Example: username "ops1" and an email give "@ops1  ·  " followed by the email. With only
        // the email, the email stands alone. With neither, meta1 is null instead of an empty line.
        String contact = username.isEmpty() ? "" : "@" + username;
        if (!email.isEmpty()) contact = contact.isEmpty() ? email : contact + "  ·  " + email;
        r.meta1 = contact.isEmpty() ? null : contact;

        // The one fact that decides whether they can use the app — flag it where the
        // admin is already looking, rather than burying it in the detail sheet.
        r.meta2 = signInProblem(row);

        // A lock outranks the status field, so a locked account shows Locked whatever its status
        // says. The status must be exactly "Active" to show as active, and any other value, or an
        // absent one, shows as inactive.
        if (row.optBoolean("is_locked")) {
            r.pill = getString(R.string.filter_locked);
            r.pillStyle = StatusPill.DANGER;
        } else if ("Active".equals(str(row, "status"))) {
            r.pill = getString(R.string.filter_active);
            r.pillStyle = StatusPill.SUCCESS;
        } else {
            r.pill = getString(R.string.filter_inactive);
            r.pillStyle = StatusPill.MUTED;
        }
        return r;
    }

    /** The reason the account can't sign in to the app, or null if it can. */
    private String signInProblem(JSONObject row) {
        // The checks run in order and the first match wins, so a locked account with no username
        // reports the lock. A missing has_access reads as false through optBoolean and is reported
        // as no access.
        if (row.optBoolean("is_locked")) return getString(R.string.admin_cant_locked);
        if (str(row, "username").isEmpty()) return getString(R.string.admin_no_username);
        if (!row.optBoolean("has_access")) return getString(R.string.admin_no_access);
        return null;
    }

    /** Accent colour per role; anything unlisted gets the admin colour. */
    static int roleAccent(String role) {
        // super_admin has no case here, so it gets the admin colour from the default branch. The
        // chairman and vice chairman share one colour by falling through.
        switch (role) {
            case "operations_manager": return R.color.accent_busops;
            case "dispatcher":         return R.color.accent_dispatch;
            case "operations_staff":   return R.color.accent_opsstaff;
            case "staff":              return R.color.accent_attendance;
            case "general_manager":    return R.color.accent_dashboard;
            case "chairman":
            case "vice_chairman":      return R.color.accent_income;
            default:                   return R.color.accent_admin;
        }
    }

    @Override
    protected void onFirstPage(JSONObject data) {
        // Without a summary object the method returns before clearing, so any tiles already shown
        // stay as they were.
        JSONObject s = data.optJSONObject("summary");
        if (s == null) return;
        clearSummaryTiles();
        addSummaryTile(getString(R.string.admin_tile_accounts)).setText(Format.count(s.optInt("total")));
        addSummaryTile(getString(R.string.filter_active)).setText(Format.count(s.optInt("active")));
        addSummaryTile(getString(R.string.filter_locked)).setText(Format.count(s.optInt("locked")));
        // Older responses only carry "no_username".
        addSummaryTile(getString(R.string.admin_tile_cant_sign_in)).setText(
                Format.count(s.optInt(s.has("cant_sign_in") ? "cant_sign_in" : "no_username")));
    }

    /* ── Sheet ────────────────────────────────────────────────────────── */

    @Override
    protected void onRecordClick(Record r) {
        JSONObject row = r.raw;
        // Read once here and captured by the lambdas below, so the icon, the label and the confirm
        // texts all describe the state the sheet was opened with.
        boolean locked = row.optBoolean("is_locked");

        // Your own account and super admins are not offered the lock action.
        // optInt, not getInt: the field can be absent, and a detail sheet has no
        // business crashing the whole screen over it.
        boolean own = row.optInt("id") == TokenStore.getUserId(this);
        // Only the exact role key "super_admin" counts as protected. Every other role, including
        // chairman, is offered the lock action.
        boolean protectedRole = "super_admin".equals(str(row, "role"));
        String signInProblem = signInProblem(row);

        ActionSheet sheet = new ActionSheet(this, r)
                .detail(getString(R.string.account_role), str(row, "role_label"))
                .detail(getString(R.string.account_username),
                        str(row, "username").isEmpty() ? "" : "@" + str(row, "username"))
                .detail(getString(R.string.account_email), str(row, "email"))
                .detail(getString(R.string.admin_employee_id), str(row, "employee_id"))
                .detail(getString(R.string.admin_status), r.pill)
                .detail(getString(R.string.admin_app_sign_in),
                        signInProblem == null ? getString(R.string.admin_sign_in_ok) : signInProblem)
                .detail(getString(R.string.admin_registered), Format.date(str(row, "created_at")));

        // Permissions are offered for every account, protected ones included.
        sheet.action(R.drawable.ic_key, getString(R.string.admin_permissions),
                false, () -> editPermissions(r));

        // "accounts" matches a filter value in AuditLogActivity, so the log opens on the Accounts
        // history, searched by the raw name from the row and not the title-cased one.
        sheet.action(R.drawable.ic_notes, getString(R.string.admin_view_activity), false,
                () -> startActivity(new Intent(this, AuditLogActivity.class)
                        .putExtra("list_filter", "accounts")
                        .putExtra("list_search", str(row, "name"))));

        if (!own && !protectedRole) {
            // The same !locked flag goes to both the sheet action and the confirm dialog, so it is
            // true only when the action would lock.
            sheet.action(
                    locked ? R.drawable.ic_lock_open : R.drawable.ic_lock_closed,
                    getString(locked ? R.string.action_unlock : R.string.action_lock),
                    !locked,
                    () -> Ui.confirm(this,
                            getString(locked ? R.string.confirm_unlock_title : R.string.confirm_lock_title, r.title),
                            getString(locked ? R.string.admin_unlock_body : R.string.admin_lock_body),
                            getString(locked ? R.string.action_unlock : R.string.action_lock),
                            !locked,
                            () -> runAction("api/portal/admin/lock.php",
                                    idForm("id", r.id()))));
        }
        sheet.show();
    }

    private void editPermissions(Record r) {
        // The id and the title-cased name go to the permissions form. The same call is offered for
        // protected accounts and for your own.
        openForm(new Intent(this, RolePermissionsActivity.class)
                .putExtra("account_id", r.id())
                .putExtra("account_name", r.title));
    }

    @Override protected int emptyIcon() { return R.drawable.ic_groups; }
    @Override protected String emptyBody() { return getString(R.string.admin_accounts_empty); }
}
