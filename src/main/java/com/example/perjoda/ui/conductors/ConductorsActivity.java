/*
 * Plugs conductor-specific settings into the base list screen: the endpoint, search hint, status
 * filters and create permission. Each JSON row becomes a Record showing initials, email, bus
 * numbers, employee ID and a status pill. Tapping a row opens an action sheet of details, and adds
 * edit, lock or unlock, and delete actions only when the token grants the matching write
 * permission. Lock and delete each pass through a confirmation dialog before posting the row's id
 * to their endpoint.
 */
package com.example.perjoda.ui.conductors;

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

import org.json.JSONArray;
import org.json.JSONObject;

/** Conductors list. See {@link BaseListActivity}. */
public class ConductorsActivity extends BaseListActivity {

    @Override protected String screenTitle()   { return getString(R.string.module_conductors); }
    @Override protected String endpoint()      { return "api/portal/conductors/list.php"; }
    @Override protected String searchHint()    { return getString(R.string.conductors_search); }
    /**
     * The All filter carries an empty value and the other three carry status words; "Active" is
     * the same literal toRecord compares the status field against.
     */
    @Override protected List<Filter> filters() {
        return Arrays.asList(
                new Filter(getString(R.string.filter_all), ""),
                new Filter(getString(R.string.filter_active), "Active"),
                new Filter(getString(R.string.filter_inactive), "Inactive"),
                new Filter(getString(R.string.filter_locked), "Locked"));
    }

    @Override protected String createPermission() { return "conductors.create"; }
    /**
     * A create opens the form with no "record" extra, unlike edit, which passes the row's JSON.
     */
    @Override protected void onCreateRequested() {
        openForm(new Intent(this, ConductorFormActivity.class));
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        // The name is title-cased before the initials are taken, so the initials come from the
        // cased form.
        String name = Format.titleCase(str(o, "name"));
        r.initials = Format.initials(name);
        r.accentRes = R.color.accent_conductors;
        r.title = name;
        r.subtitle = str(o, "email");

        // An empty result, from a missing or empty buses array, selects the no-buses text; two
        // buses numbered 12 and 7 give "Buses: 12, 7".
        String busList = busList(o);
        r.meta1 = busList.isEmpty() ? getString(R.string.no_buses)
                : "Buses: " + busList;
        r.meta2 = str(o, "employee_id");

        // Locked takes precedence over the account status.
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

    /**
     * Joins each bus_number with ", ", adding the separator only once the builder already holds
     * text; a null array yields "".
     */
    private static String busList(JSONObject o) {
        JSONArray buses = o.optJSONArray("buses");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; buses != null && i < buses.length(); i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(buses.optJSONObject(i).optString("bus_number"));
        }
        return sb.toString();
    }

    /**
     * Same join pattern over franchise names; only the action sheet uses it, not the list row.
     */
    private static String franchiseList(JSONObject o) {
        JSONArray f = o.optJSONArray("franchises");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; f != null && i < f.length(); i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(f.optJSONObject(i).optString("name"));
        }
        return sb.toString();
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        // Read once when the sheet is built; it picks the lock action's icon, label, danger tone
        // and confirmation texts.
        boolean locked = o.optBoolean("is_locked");

        ActionSheet sheet = new ActionSheet(this, r)
                .detail("Employee ID", str(o, "employee_id"))
                .detail("Phone", str(o, "phone"))
                .detail("Address", Format.titleCase(str(o, "address")))
                .detail("Buses", busList(o))
                .detail("Franchises", franchiseList(o))
                // Lock reason, only shown when locked.
                .detail("Lock", locked ? str(o, "lock_message") : null)
                .detail("Registered", Format.date(str(o, "created_at")));

        // Edit hands the whole raw row to the form as a JSON string under the "record" extra.
        if (TokenStore.canWrite(this, "conductors.edit")) {
            sheet.action(R.drawable.ic_edit, getString(R.string.action_edit), false, () -> {
                Intent i = new Intent(this, ConductorFormActivity.class);
                i.putExtra("record", o.toString());
                openForm(i);
            });
        }

        if (TokenStore.canWrite(this, "conductors.lock")) {
            // Locking is styled as dangerous and unlocking is not, and the same flag is passed to
            // the confirm dialog. Both directions post to the same endpoint with only the id.
            sheet.action(locked ? R.drawable.ic_lock_open : R.drawable.ic_lock_closed,
                    getString(locked ? R.string.action_unlock : R.string.action_lock),
                    /* danger */ !locked, () -> Ui.confirm(this,
                    getString(locked ? R.string.confirm_unlock_title
                            : R.string.confirm_lock_title, r.title),
                    getString(locked ? R.string.confirm_unlock_body
                            : R.string.confirm_lock_body),
                    getString(locked ? R.string.action_unlock : R.string.action_lock),
                    /* danger */ !locked,
                    () -> runAction("api/portal/conductors/lock.php", idForm("id", r.id()))));
        }

        if (TokenStore.canWrite(this, "conductors.delete")) {
            // Delete is always styled as dangerous, and its confirm body appends an extra sentence
            // to the shared delete text.
            sheet.action(R.drawable.ic_delete, getString(R.string.action_delete), true,
                    () -> Ui.confirm(this,
                    getString(R.string.confirm_delete_title, r.title),
                    getString(R.string.confirm_delete_body)
                            + " Their conductor-app account is removed permanently.",
                    getString(R.string.action_delete), true,
                    () -> runAction("api/portal/conductors/delete.php", idForm("id", r.id()))));
        }

        // Shown after every permitted action is added; without any write permission the sheet
        // holds details only.
        sheet.show();
    }

    @Override protected int emptyIcon()  { return R.drawable.ic_ticket; }
    @Override protected String emptyBody() { return getString(R.string.conductors_empty); }
}
