/*
 * Shows thermal printers as a searchable list filtered by status, driven by BaseListActivity,
 * which calls the overrides here for the title, endpoint, filters and row mapping. toRecord turns
 * each JSON row into a Record with its bus line and status pill. Tapping a row opens an action
 * sheet whose print, edit and delete actions are each added only when the matching permission is
 * held. Print opens LabelPrintActivity without auto print, and edit passes the row JSON to
 * PrinterFormActivity. Delete asks for confirmation, refreshes the options cache and posts the id
 * to the delete endpoint.
 */
package com.example.perjoda.ui.printers;

import android.content.Intent;
import android.os.Bundle;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.ui.printer.PrinterSetupActivity;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.OptionsCache;
import com.example.perjoda.util.TokenStore;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Thermal printers list. Each printer shows its model, MAC address and the bus it is assigned to,
 * if any.
 */
public class PrintersActivity extends BaseListActivity {

  @Override
  protected String screenTitle() {
    return getString(R.string.module_printers);
  }

  @Override
  protected String endpoint() {
    return "api/portal/printers/list.php";
  }

  @Override
  protected String searchHint() {
    return getString(R.string.printers_search);
  }

  @Override
  protected List<Filter> filters() {
    // Filter values are the exact status strings; the empty value stands for all printers.
    return Arrays.asList(
        new Filter(getString(R.string.filter_all), ""),
        new Filter(getString(R.string.filter_active), "Active"),
        new Filter(getString(R.string.filter_inactive), "Inactive"));
  }

  @Override
  protected String createPermission() {
    return "thermalprinters.create";
  }

  @Override
  protected void onCreateRequested() {
    openForm(new Intent(this, PrinterFormActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stops when the base onCreate has already finished the screen, so no header action is added
    // to a closing activity.
    if (isFinishing()) return;

    // Header shortcut to the printer setup screen.
    setHeaderAction(
        R.drawable.ic_settings,
        getString(R.string.printer_setup),
        v -> startActivity(new Intent(this, PrinterSetupActivity.class)));
  }

  @Override
  protected Record toRecord(JSONObject o) {
    Record r = new Record(o);
    r.iconRes = R.drawable.ic_print;
    r.accentRes = R.color.accent_printers;
    r.title = str(o, "code");
    r.subtitle = str(o, "model");
    r.meta1 = str(o, "mac_address");
    String bus = str(o, "bus_number");
    // Bus "12" with plate "AB-123" shows as "12 · AB-123"; an empty or null bus number shows the
    // unassigned text.
    r.meta2 = bus.isEmpty() ? getString(R.string.printer_unassigned) : bus + " \u00b7 " + str(o, "plate_number");
    // Any status other than exactly "Active", including empty, shows as an inactive, muted pill.
    boolean active = "Active".equals(str(o, "status"));
    r.pill = getString(active ? R.string.filter_active : R.string.filter_inactive);
    r.pillStyle = active ? StatusPill.SUCCESS : StatusPill.MUTED;
    return r;
  }

  @Override
  protected void onRecordClick(Record item) {
    JSONObject o = item.raw;
    String bus = str(o, "bus_number");
    ActionSheet sheet =
        new ActionSheet(this, item)
            .detail(getString(R.string.printer_mac), str(o, "mac_address"))
            .detail("Device ID", str(o, "device_id"))
            .detail(getString(R.string.printer_bus), bus.isEmpty() ? getString(R.string.printer_unassigned) : bus + " \u00b7 " + str(o, "plate_number"))
            .detail("Registered", Format.date(str(o, "created_at")));

    // Printing needs only has, while edit and delete below need canWrite on their own permissions.
    if (TokenStore.has(this, "thermalprinters.print")) {
      sheet.action(R.drawable.ic_print, getString(R.string.action_print_label), false, () -> startActivity(LabelPrintActivity.intent(this, o, false)));
    }
    if (TokenStore.canWrite(this, "thermalprinters.edit")) {
      sheet.action(
          R.drawable.ic_edit,
          getString(R.string.action_edit),
          false,
          () -> {
            Intent i = new Intent(this, PrinterFormActivity.class);
            // The raw row JSON travels as the "record" extra for the form's edit mode.
            i.putExtra("record", o.toString());
            openForm(i);
          });
    }
    if (TokenStore.canWrite(this, "thermalprinters.delete")) {
      sheet.action(
          R.drawable.ic_delete,
          getString(R.string.action_delete),
          true,
          () ->
              Ui.confirm(
                  this,
                  getString(R.string.confirm_delete_title, item.title),
                  bus.isEmpty() ? getString(R.string.confirm_delete_body)
                      : getString(R.string.confirm_delete_body) + " " + bus + " will be left without a printer.",
                  getString(R.string.action_delete),
                  true,
                  () -> {
                    // Cached pickers must drop the deleted printer too.
                    OptionsCache.refresh();
                    // Refreshing the cache first means the next picker load fetches fresh options.
                    runAction("api/portal/printers/delete.php", idForm("id", item.id()));
                  }));
    }
    sheet.show();
  }

  @Override
  protected int emptyIcon() {
    return R.drawable.ic_print;
  }

  @Override
  protected String emptyBody() {
    return getString(R.string.printers_empty);
  }
}
