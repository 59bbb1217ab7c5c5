/*
 * Shows portal accounts in one of two modes, chosen by the selected filter chip: a per-role
 * account list, or a roster of conductors with their portal access state. Each mode-dependent hook
 * re-reads the current filter value, so the endpoint, request parameters, summary tiles, row
 * rendering, tap handling, FAB and empty text all switch together. JSON items become rows through
 * toRecord, and the first page's "summary" object fills the tiles. Tapping a row opens an
 * ActionSheet. Its write actions need the "portal.accounts.manage" permission and a Ui.confirm
 * dialog before runAction posts to an endpoint.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Portal accounts: lists accounts with a filter per role. The FAB adds an account; the
 * "Conductors" filter chip lists every conductor with a toggle to grant or revoke their
 * portal access, and a FAB that grants access to all of them at once.
 */
public class PortalAccountsActivity extends BaseListActivity {

    /** Filter value that switches the list to the conductors roster. */
    private static final String CONDUCTORS = "conductors";

    /** Whether the list is currently showing the conductors roster. */
    private boolean conductors() {
        // filterValue is inherited list state, and the mode is derived from it on every call
        // rather than cached, so no override can disagree with the chip the user last picked.
        return CONDUCTORS.equals(filterValue);
    }

    @Override protected String screenTitle() { return getString(R.string.module_portal_accounts); }
    @Override protected String endpoint() {
        return conductors() ? "api/portal/admin/portalaccounts/conductors.php"
                : "api/portal/admin/portalaccounts/list.php";
    }
    @Override protected String searchHint() { return getString(R.string.admin_accounts_search); }

    @Override
    protected List<Filter> filters() {
        List<Filter> list = new ArrayList<>();
        // Chip order is All (empty value), then one chip per role in ROLES order, then Conductors
        // last.
        list.add(new Filter(getString(R.string.filter_all), ""));
        List<String> labels = PortalAccountFormActivity.roleLabels(this);
        // Labels and ROLES are read in parallel by index, so roleLabels must return at least
        // ROLES.size() entries or get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < PortalAccountFormActivity.ROLES.size(); i++) {
            list.add(new Filter(labels.get(i), PortalAccountFormActivity.ROLES.get(i)));
        }
        // Its value is the CONDUCTORS sentinel, not a role, which is why addParams strips it from
        // the request.
        list.add(new Filter(getString(R.string.portal_tab_conductors), CONDUCTORS));
        return list;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // The conductors filter is not a role, so it must not be sent as the role parameter.
        if (conductors()) params.remove(filterParam());
    }

    @Override
    protected void onFilterChanged(String value) {
        // The FAB changes meaning per mode: add an account vs grant conductor access.
        if (conductors()) {
            setFab(getString(R.string.portal_conductor_all), R.drawable.ic_check_circle);
        } else {
            setFab(getString(R.string.list_add), R.drawable.ic_add);
        }
        setFabVisible(true);
        // Summary tiles describe the list; they differ per mode, so drop stale ones.
        clearSummaryTiles();
    }

    /**
     * In accounts mode the chosen role value travels under this parameter name.
     */
    @Override protected String filterParam() { return "role"; }
    /**
     * The same permission string gates the edit, reset, lock, delete and access actions in the row
     * sheets below.
     */
    @Override protected String createPermission() { return "portal.accounts.manage"; }

    @Override
    protected void onCreateRequested() {
        // In conductors mode the FAB skips the form and asks for confirmation before granting
        // access to everyone. The posted map is empty because no single record is targeted.
        if (conductors()) {
            Ui.confirm(this, getString(R.string.portal_conductor_all_title),
                    getString(R.string.portal_conductor_all_body),
                    getString(R.string.portal_conductor_all), false,
                    () -> runAction("api/portal/admin/portalaccounts/conductorAccessAll.php", new HashMap<>()));
            return;
        }
        // Opening the form without a "record" extra creates a new account, whereas the edit action
        // below passes the row's JSON.
        openForm(new Intent(this, PortalAccountFormActivity.class));
    }

    @Override
    protected void onFirstPage(JSONObject json) {
        JSONObject summary = json.optJSONObject("summary");
        // With no summary the existing tiles are left as they are. A mode switch has already
        // cleared them in onFilterChanged.
        if (summary == null) return;
        // Clearing first keeps a reload of page one from stacking a second set of tiles.
        clearSummaryTiles();
        if (conductors()) {
            // optInt yields 0 for a missing key, so absent counts show as zero rather than
            // failing.
            addSummaryTile(getString(R.string.portal_tab_conductors)).setText(Format.count(summary.optInt("total")));
            addSummaryTile(getString(R.string.portal_access_on)).setText(Format.count(summary.optInt("with_access")));
            addSummaryTile(getString(R.string.portal_access_off)).setText(Format.count(summary.optInt("without_access")));
        } else {
            addSummaryTile(getString(R.string.admin_tile_accounts)).setText(Format.count(summary.optInt("total")));
            addSummaryTile(getString(R.string.filter_active)).setText(Format.count(summary.optInt("active")));
            addSummaryTile(getString(R.string.filter_locked)).setText(Format.count(summary.optInt("locked")));
        }
    }

    @Override
    protected Record toRecord(JSONObject item) {
        if (conductors()) return conductorRecord(item);
        Record record = new Record(item);
        String name = Format.titleCase(str(item, "name"));
        record.initials = Format.initials(name);
        // Reuses the admin screen's role-to-colour mapping so portal roles look the same in both
        // lists.
        record.accentRes = AdminAccountsActivity.roleAccent(str(item, "role"));
        record.title = name;
        record.subtitle = str(item, "role_label");

        String login = str(item, "username").isEmpty() ? "" : "@" + str(item, "username");
        String email = str(item, "email");
        // Joins whichever parts exist. Username jdoe plus an email gives "@jdoe  ·  " followed by
        // the email, only an email gives the email alone, and neither gives an empty line.
        String meta = login.isEmpty() ? email : (email.isEmpty() ? login : login + "  ·  " + email);
        record.meta1 = meta;
        // meta2 is set only when the flag is true.
        if (item.optBoolean("must_change_password")) record.meta2 = getString(R.string.portal_must_change);

        // Locked wins over status. Status must equal "Active" exactly (case-sensitive). Any other
        // value, including a missing one, shows as Inactive.
        if (item.optBoolean("is_locked")) {
            record.pill = getString(R.string.filter_locked); record.pillStyle = StatusPill.DANGER;
        } else if ("Active".equals(str(item, "status"))) {
            record.pill = getString(R.string.filter_active); record.pillStyle = StatusPill.SUCCESS;
        } else {
            record.pill = getString(R.string.filter_inactive); record.pillStyle = StatusPill.MUTED;
        }
        return record;
    }

    @Override
    protected void onRecordClick(Record record) {
        if (conductors()) { onConductorClick(record); return; }

        final JSONObject item = record.raw;
        final boolean locked = item.optBoolean("is_locked");
        // optInt returns 0 when "id" is absent. A row matching the signed-in user gets the detail
        // sheet but no actions, so an admin cannot edit, lock or delete their own account here.
        final boolean self = item.optInt("id") == TokenStore.getUserId(this);

        ActionSheet sheet = new ActionSheet(this, record)
                .detail(getString(R.string.account_role), str(item, "role_label"))
                .detail(getString(R.string.account_username), str(item, "username").isEmpty() ? "" : "@" + str(item, "username"))
                .detail(getString(R.string.account_email), str(item, "email"))
                .detail(getString(R.string.portal_phone), str(item, "phone"))
                .detail(getString(R.string.portal_address), Format.titleCase(str(item, "address")))
                .detail("Employee ID", str(item, "employee_id"))
                .detail(getString(R.string.portal_password), item.optBoolean("must_change_password") ? getString(R.string.portal_must_change) : null)
                .detail(getString(R.string.portal_registered), Format.date(str(item, "created_at")));

        if (!self && TokenStore.canWrite(this, "portal.accounts.manage")) {
            sheet.action(R.drawable.ic_edit, getString(R.string.action_edit), false, () -> {
                Intent intent = new Intent(this, PortalAccountFormActivity.class);
                // The whole item goes to the form as a JSON string under "record".
                intent.putExtra("record", item.toString());
                openForm(intent);
            });
            sheet.action(R.drawable.ic_key, getString(R.string.portal_reset_password), false, () ->
                    Ui.confirm(this, getString(R.string.portal_reset_title, record.title),
                            getString(R.string.portal_reset_body), getString(R.string.portal_reset_password), false,
                            () -> runAction("api/portal/admin/portalaccounts/resetPassword.php",
                                    idForm("id", record.id()))));
            // Lock and unlock post only the id to the same endpoint. The icon, label and
            // confirmation text switch on the locked flag captured when the sheet was built.
            sheet.action(locked ? R.drawable.ic_lock_open : R.drawable.ic_lock_closed,
                    getString(locked ? R.string.action_unlock : R.string.action_lock), !locked, () ->
                    Ui.confirm(this, getString(locked ? R.string.confirm_unlock_title : R.string.confirm_lock_title, record.title),
                            getString(locked ? R.string.admin_unlock_body : R.string.admin_lock_body),
                            getString(locked ? R.string.action_unlock : R.string.action_lock), !locked,
                            () -> runAction("api/portal/admin/lock.php", idForm("id", record.id()))));
            sheet.action(R.drawable.ic_delete, getString(R.string.action_delete), true, () ->
                    Ui.confirm(this, getString(R.string.confirm_delete_title, record.title),
                            getString(R.string.portal_delete_body), getString(R.string.action_delete), true,
                            () -> runAction("api/portal/admin/portalaccounts/delete.php",
                                    idForm("id", record.id()))));
        }
        // Shown in every case. For the user's own row, or without write permission, it lists
        // details only.
        sheet.show();
    }

    // ------------------------------------------------------- Conductors mode

    /** A conductor row: shows portal access state at a glance. */
    private Record conductorRecord(JSONObject item) {
        Record record = new Record(item);
        String name = Format.titleCase(str(item, "name"));
        record.initials = Format.initials(name);
        // One colour for every conductor.
        record.accentRes = R.color.accent_conductors;
        record.title = name;
        // Falls back to a fixed "no email" text when the conductor has none.
        record.subtitle = str(item, "email").isEmpty()
                ? getString(R.string.portal_conductor_no_email) : str(item, "email");

        String employeeId = str(item, "employee_id");
        // Locked shows "Locked", Active shows nothing, and anything else shows "Inactive". With
        // employee ID E12 a locked conductor reads "E12  ·  Locked", and an active one with no ID
        // gets an empty meta line.
        String status = item.optBoolean("is_locked") ? getString(R.string.filter_locked)
                : ("Active".equals(str(item, "status")) ? "" : getString(R.string.filter_inactive));
        record.meta1 = employeeId.isEmpty() ? status
                : (status.isEmpty() ? employeeId : employeeId + "  ·  " + status);

        boolean enabled = item.optBoolean("portal_access");
        record.pill = getString(enabled ? R.string.portal_pill_access_on : R.string.portal_pill_access_off);
        // The pill reflects only portal_access, independent of lock or status.
        record.pillStyle = enabled ? StatusPill.SUCCESS : StatusPill.MUTED;
        return record;
    }

    private void onConductorClick(Record record) {
        final JSONObject item = record.raw;
        // Captured once when the sheet opens. The toggle's label, confirmation text and posted
        // value all use this snapshot.
        final boolean enabled = item.optBoolean("portal_access");
        final String email = str(item, "email");

        ActionSheet sheet = new ActionSheet(this, record)
                .detail(getString(R.string.account_role), getString(R.string.conductor_role))
                .detail(getString(R.string.account_email), email)
                .detail("Employee ID", str(item, "employee_id"))
                .detail(getString(R.string.admin_status),
                        item.optBoolean("is_locked") ? getString(R.string.filter_locked) : str(item, "status"));

        // Revoking is offered whenever access is on. Granting is offered only when the conductor
        // has an email, which the grant confirmation text includes. A conductor with no access and
        // no email gets no action.
        if (TokenStore.canWrite(this, "portal.accounts.manage") && (enabled || !email.isEmpty())) {
            sheet.action(enabled ? R.drawable.ic_block : R.drawable.ic_check_circle,
                    getString(enabled ? R.string.portal_conductor_turn_off : R.string.portal_conductor_turn_on),
                    enabled, () ->
                    Ui.confirm(this,
                            getString(enabled ? R.string.portal_conductor_off_title : R.string.portal_conductor_on_title, record.title),
                            enabled ? getString(R.string.portal_conductor_off_body)
                                    : getString(R.string.portal_conductor_on_body, email),
                            getString(enabled ? R.string.portal_conductor_turn_off : R.string.portal_conductor_turn_on),
                            enabled, () -> {
                                Map<String, String> body = idForm("id", record.id());
                                // Sends the target state, the opposite of the current one: "0"
                                // when access is on and "1" when it is off.
                                body.put("enabled", enabled ? "0" : "1");
                                runAction("api/portal/admin/portalaccounts/conductorAccess.php", body);
                            }));
        }
        sheet.show();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_groups; }
    @Override protected String emptyBody() {
        // The empty-list message follows the mode so the text matches the roster being shown.
        return getString(conductors() ? R.string.portal_conductors_empty : R.string.portal_accounts_empty);
    }
}
