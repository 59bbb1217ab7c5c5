/*
 * Lists drivers from the list endpoint, turning each JSON row into a Record card with initials,
 * license line, contact and an active/inactive pill. Tapping a card opens an action sheet with the
 * driver's details. Edit and delete actions are added only when TokenStore grants the matching
 * write permission. Edit opens DriverFormActivity with the raw row attached, and delete asks for
 * confirmation before posting the record id to the delete endpoint.
 */
package com.example.perjoda.ui.drivers;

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

/** Driver directory — roster, employee ID, license and contact. */
public class DriversActivity extends BaseListActivity {

    @Override protected String screenTitle() { return getString(R.string.module_drivers); }
    @Override protected String endpoint() { return "api/portal/drivers/list.php"; }
    @Override protected String searchHint() { return getString(R.string.drivers_search); }

    @Override
    protected List<Filter> filters() {
        // The empty value stands for All; the other two values are the same status strings the
        // driver form saves.
        return Arrays.asList(
                new Filter(getString(R.string.filter_all), ""),
                new Filter(getString(R.string.filter_active), "Active"),
                new Filter(getString(R.string.filter_inactive), "Inactive"));
    }

    @Override protected String createPermission() { return "drivers.create"; }

    @Override
    protected void onCreateRequested() {
        openForm(new Intent(this, DriverFormActivity.class));
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        // The name is title-cased first, so the initials and the title both come from the same
        // normalized text.
        String name = Format.titleCase(str(o, "name"));
        r.initials = Format.initials(name);
        r.accentRes = R.color.accent_drivers;
        r.title = name;
        r.subtitle = str(o, "employee_id");

        String license = str(o, "license_number");
        // A blank license shows the no-license string; otherwise a value such as "N01-23" becomes
        // "License N01-23".
        r.meta1 = license.isEmpty() ? getString(R.string.no_license) : "License " + license;
        r.meta2 = str(o, "contact_number");

        // Only the exact string "Active" counts as active; any other status, including an empty
        // one, gets the inactive label and muted pill.
        boolean active = "Active".equals(str(o, "status"));
        r.pill = getString(active ? R.string.filter_active : R.string.filter_inactive);
        r.pillStyle = active ? StatusPill.SUCCESS : StatusPill.MUTED;
        return r;
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        ActionSheet sheet = new ActionSheet(this, r)
                .detail("Employee ID", str(o, "employee_id"))
                .detail(getString(R.string.driver_license), str(o, "license_number"))
                .detail(getString(R.string.driver_contact), str(o, "contact_number"));
        if (TokenStore.canWrite(this, "drivers.edit")) {
            sheet.action(R.drawable.ic_edit, getString(R.string.action_edit), false, () -> {
                Intent i = new Intent(this, DriverFormActivity.class);
                // The whole raw row goes to the form as a JSON string under the "record" extra.
                i.putExtra("record", o.toString());
                openForm(i);
            });
        }
        if (TokenStore.canWrite(this, "drivers.delete")) {
            // The action is flagged destructive, and it does nothing until the user accepts the
            // confirmation dialog, which names the driver.
            sheet.action(R.drawable.ic_delete, getString(R.string.action_delete), true, () ->
                    Ui.confirm(this, getString(R.string.confirm_delete_title, r.title),
                            getString(R.string.confirm_delete_body) + " Past trips keep their history.",
                            getString(R.string.action_delete), true,
                            () -> runAction("api/portal/drivers/delete.php", idForm("id", r.id()))));
        }
        sheet.show();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_car; }
    @Override protected String emptyBody() { return getString(R.string.drivers_empty); }
}
