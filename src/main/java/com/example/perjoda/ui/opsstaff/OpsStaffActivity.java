/*
 * Lists ops staff accounts from the list endpoint. toRecord() turns each JSON row into a Record
 * with name, username, terminals, a summary of held permissions and a status pill. Tapping a row
 * opens an ActionSheet with details. For users who can write opsstaff.manage, the sheet also
 * offers edit, permissions, lock or unlock, and delete, and each change is posted through
 * runAction(). held(), keysSummary() and editKeys() all index KEYS in parallel with a label array
 * built in the same order, so keys and labels must stay aligned.
 */
package com.example.perjoda.ui.opsstaff;

import android.content.Intent;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ops staff accounts list, with edit, permissions, lock and delete actions. */
public class OpsStaffActivity extends BaseListActivity {

    /** The permission keys offered here, in the order of their labels. */
    private static final String[] KEYS = {"busops.view", "busops.record", "busops.correct"};

    @Override protected String screenTitle() { return getString(R.string.module_opsstaff); }
    @Override protected String endpoint() { return "api/portal/opsstaff/list.php"; }
    @Override protected String searchHint() { return getString(R.string.opsstaff_search); }

    @Override
    protected List<Filter> filters() {
        // Each filter pairs a label with a status value. "" is used for the all-accounts filter.
        return Arrays.asList(
                new Filter(getString(R.string.filter_all), ""),
                new Filter(getString(R.string.filter_active), "Active"),
                new Filter(getString(R.string.filter_inactive), "Inactive"),
                new Filter(getString(R.string.filter_locked), "Locked"));
    }

    @Override protected String createPermission() { return "opsstaff.manage"; }

    @Override
    protected void onCreateRequested() {
        openForm(new Intent(this, OpsStaffFormActivity.class));
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        // The name is title-cased first, so the initials and the title come from the same cased
        // text.
        String name = Format.titleCase(str(o, "name"));
        r.initials = Format.initials(name);
        r.accentRes = R.color.accent_opsstaff;
        r.title = name;
        r.subtitle = "@" + str(o, "username");
        r.meta1 = terminals(o);
        r.meta2 = keysSummary(o);
        // Lock is checked before status, so a locked account shows the danger pill even when its
        // status is "Active".
        if (o.optBoolean("is_locked")) {
            r.pill = getString(R.string.filter_locked);
            r.pillStyle = StatusPill.DANGER;
        } else if ("Active".equals(str(o, "status"))) {
            r.pill = getString(R.string.filter_active);
            r.pillStyle = StatusPill.SUCCESS;
        } else {
            r.pill = getString(R.string.filter_inactive);
            r.pillStyle = StatusPill.MUTED;
        }
        return r;
    }

    private String terminals(JSONObject o) {
        JSONArray names = o.optJSONArray("terminal_names");
        // A missing or empty terminal_names array is shown as the any-terminal label rather than a
        // blank.
        if (names == null || names.length() == 0) return getString(R.string.opsstaff_any_terminal);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length(); i++) {
            // The separator goes only between names: ["North","South"] becomes "North, South".
            if (sb.length() > 0) sb.append(", ");
            sb.append(names.optString(i));
        }
        return sb.toString();
    }

    /**
     * Joins the labels of the held keys in KEYS order, and returns "" when none are held.
     */
    private String keysSummary(JSONObject o) {
        boolean[] held = held(o);
        String[] labels = {getString(R.string.opsstaff_perm_view),
                getString(R.string.opsstaff_perm_record),
                getString(R.string.opsstaff_perm_correct)};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < KEYS.length; i++) {
            if (!held[i]) continue;
            // With the view and correct keys held, the result is the view label, " · ", then the
            // correct label.
            if (sb.length() > 0) sb.append(" · ");
            sb.append(labels[i]);
        }
        return sb.toString();
    }

    private static boolean[] held(JSONObject o) {
        JSONArray arr = o.optJSONArray("busops_keys");
        boolean[] flags = new boolean[KEYS.length];
        // The loop ends at once when the array is missing. Unknown keys match nothing, and a
        // repeated key just sets the same flag again.
        for (int i = 0; arr != null && i < arr.length(); i++)
            for (int k = 0; k < KEYS.length; k++)
                if (KEYS[k].equals(arr.optString(i))) flags[k] = true;
        return flags;
    }

    @Override
    protected void onRecordClick(Record record) {
        JSONObject o = record.raw;
        boolean locked = o.optBoolean("is_locked");
        // The Registered row is the formatted created_at date, followed by " · " and the
        // registered-by text only when a creator name is present.
        ActionSheet sheet = new ActionSheet(this, record)
                .detail(getString(R.string.account_email), str(o, "email"))
                .detail("Employee ID", str(o, "employee_id"))
                .detail(getString(R.string.opsstaff_terminals), terminals(o))
                .detail(getString(R.string.opsstaff_permissions), keysSummary(o))
                .detail("Registered", Format.date(str(o, "created_at"))
                        + (str(o, "created_by_name").isEmpty() ? "" : " · "
                        + getString(R.string.opsstaff_registered_by,
                        Format.titleCase(str(o, "created_by_name")))));
        // Without write access the sheet shows the details only, with no actions.
        if (TokenStore.canWrite(this, "opsstaff.manage")) {
            sheet.action(R.drawable.ic_edit, getString(R.string.action_edit), false, () -> {
                Intent i = new Intent(this, OpsStaffFormActivity.class);
                i.putExtra("record", o.toString());
                openForm(i);
            });
            sheet.action(R.drawable.ic_key, getString(R.string.opsstaff_permissions), false,
                    () -> editKeys(record));
            // One action covers both states: icon, label and confirm text follow the current lock
            // state, and both states post only the id to lock.php. The boolean is true only when
            // locking, and is passed to both the action and the confirm dialog.
            sheet.action(locked ? R.drawable.ic_lock_open : R.drawable.ic_lock_closed,
                    getString(locked ? R.string.action_unlock : R.string.action_lock),
                    !locked, () -> Ui.confirm(this,
                    getString(locked ? R.string.confirm_unlock_title : R.string.confirm_lock_title,
                            record.title),
                    getString(locked ? R.string.opsstaff_unlock_body : R.string.opsstaff_lock_body),
                    getString(locked ? R.string.action_unlock : R.string.action_lock),
                    !locked, () -> runAction("api/portal/opsstaff/lock.php",
                            idForm("id", record.id()))));
            // Delete is confirmed first, and the confirm dialog also receives true.
            sheet.action(R.drawable.ic_delete, getString(R.string.action_delete), true,
                    () -> Ui.confirm(this,
                            getString(R.string.confirm_delete_title, record.title),
                            getString(R.string.opsstaff_delete_body),
                            getString(R.string.action_delete), true,
                            () -> runAction("api/portal/opsstaff/delete.php",
                                    idForm("id", record.id()))));
        }
        sheet.show();
    }

    /** Edits the held keys in a dialog; the full key set is sent as one
     *  comma-separated form field. */
    private void editKeys(Record record) {
        // held is a new local array that the dialog updates in place as items are ticked.
        // Cancelling simply drops it, and nothing is sent.
        boolean[] held = held(record.raw);
        String[] labels = {getString(R.string.opsstaff_perm_view),
                getString(R.string.opsstaff_perm_record),
                getString(R.string.opsstaff_perm_correct)};
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.opsstaff_permissions)
                .setMultiChoiceItems(labels, held, (d, which, checked) -> held[which] = checked)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_save, (d, w) -> {
                    // Builds the key list in KEYS order: with view and correct ticked it is
                    // "busops.view,busops.correct", and with nothing ticked it is "", which is
                    // still sent.
                    StringBuilder keys = new StringBuilder();
                    for (int i = 0; i < KEYS.length; i++)
                        if (held[i]) {
                            if (keys.length() > 0) keys.append(',');
                            keys.append(KEYS[i]);
                        }
                    Map<String, String> form = new HashMap<>();
                    // The record id is sent as a decimal string next to the key list.
                    form.put("id", String.valueOf(record.id()));
                    form.put("keys", keys.toString());
                    runAction("api/portal/opsstaff/permissions.php", form);
                }).show();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_groups; }
    @Override protected String emptyBody() { return getString(R.string.opsstaff_empty); }
}
