/*
 * Builds the create and edit form for a thermal printer on top of BaseFormActivity. bind fills the
 * fields from the record when editing. It also attaches a watcher that rewrites the MAC as it is
 * typed, and fills the bus dropdown once OptionsCache answers. collect checks the model and the
 * MAC, then writes the fields posted to the save endpoint, returning an error message or null.
 * After a save, onSaved refreshes the options cache and, for a new printer when the user holds the
 * print permission, opens LabelPrintActivity with auto print on.
 */
package com.example.perjoda.ui.printers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.common.BaseFormActivity;
import com.example.perjoda.ui.common.FormKit;
import com.example.perjoda.util.OptionsCache;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Create/edit a thermal printer: model, MAC address, status and, optionally, the bus it is
 * assigned to.
 */
public class PrinterFormActivity extends BaseFormActivity {

  /**
   * Matches exactly six two-digit upper-case hex pairs joined by colons; collect upper-cases the
   * input first, so lower-case typing still passes.
   */
  private static final Pattern MAC = Pattern.compile("^([0-9A-F]{2}:){5}[0-9A-F]{2}$");

  /**
   * Status dropdown choices; the chosen string is posted unchanged as the status field.
   */
  private static final List<String> STATUSES = Arrays.asList("Active", "Inactive");

  private TextInputLayout modelLayout;
  private TextInputLayout macLayout;
  private EditText model;
  private EditText mac;

  /**
   * Default for create and for an edit record with an empty status; a record status outside
   * STATUSES makes indexOf pass -1 as the dropdown's initial choice.
   */
  private String status = "Active";
  /**
   * Posted as the string "0" in bus_id when no bus is chosen.
   */
  private int busId; // 0 = not assigned to a bus

  /** Parallel to the bus dropdown choices; index 0 is the "no bus" sentinel. */
  private final List<Integer> busValues = new ArrayList<>();

  @Override
  protected int contentLayout() {
    return R.layout.form_printer;
  }

  @Override
  protected String titleForCreate() {
    return getString(R.string.printer_new);
  }

  @Override
  protected String titleForEdit() {
    return getString(R.string.printer_edit);
  }

  @Override
  protected String saveEndpoint() {
    return "api/portal/printers/save.php";
  }

  @Override
  protected void bind() {
    modelLayout = findViewById(R.id.printer_model_layout);
    macLayout = findViewById(R.id.printer_mac_layout);
    model = findViewById(R.id.printer_model);
    mac = findViewById(R.id.printer_mac);
    mac.addTextChangedListener(new MacFormatter(mac));

    if (isEdit()) {
      setSubtitle(str(record, "code"));
      model.setText(str(record, "model"));
      mac.setText(str(record, "mac_address"));
      status = str(record, "status").isEmpty() ? "Active" : str(record, "status");
      // optInt with fallback 0 keeps a missing bus_id as unassigned.
      busId = record.optInt("bus_id", 0);
    }

    AutoCompleteTextView statusField = findViewById(R.id.printer_status);
    FormKit.dropdown(statusField, STATUSES, STATUSES.indexOf(status), i -> status = STATUSES.get(i));

    AutoCompleteTextView busField = findViewById(R.id.printer_bus);
    // Show something sensible before the options arrive rather than an empty box.
    busField.setText(getString(R.string.printer_no_bus), false);
    showLoading(true);
    OptionsCache.get(
        this,
        (options, err) -> {
          showLoading(false);
          if (isFinishing() || isDestroyed()) return;
          if (options == null) {
            showError(getString(R.string.network_error));
            return;
          }

          // Buses holding a different printer are still listed, flagged with that printer's code.
          int editingId = isEdit() ? record.optInt("id") : 0;
          // labels and busValues are filled side by side so that dropdown index i maps to
          // busValues.get(i); entry 0 is the no-bus choice with value 0.
          List<String> labels = new ArrayList<>();
          busValues.clear();
          labels.add(getString(R.string.printer_no_bus));
          busValues.add(0);
          // Stays 0, the no-bus entry, when busId matches none of the listed buses.
          int selected = 0;
          JSONArray buses = options.optJSONArray("buses");
          for (int i = 0; buses != null && i < buses.length(); i++) {
            JSONObject b = buses.optJSONObject(i);
            // A JSON null holder counts as 0, meaning no printer holds the bus.
            int holder = b.isNull("thermal_printer_id") ? 0 : b.optInt("thermal_printer_id");
            String label = b.optString("bus_number") + " \u00b7 " + b.optString("plate_number");
            // A bus held by the printer being edited is shown unflagged; a bus held by printer 42
            // on any other form gets the taken text with "TP-000042".
            if (holder != 0 && holder != editingId) {
              label =
                  getString(
                      R.string.printer_bus_taken,
                      label,
                      String.format(Locale.US, "TP-%06d", holder));
            }
            busValues.add(b.optInt("id"));
            labels.add(label);
            // labels.size() - 1 is the index just added, which lines up with the same index in
            // busValues.
            if (b.optInt("id") == busId) selected = labels.size() - 1;
          }
          FormKit.dropdown(busField, labels, selected, i -> busId = busValues.get(i));
        });
  }

  @Override
  protected String collect(Map<String, String> fields) {
    // Model is checked before MAC, so only the first problem is marked and returned.
    String modelCode = FormKit.text(model);
    String macAddr = FormKit.text(mac).toUpperCase(Locale.US);

    if (modelCode.isEmpty()) {
      FormKit.markError(modelLayout);
      return "Printer model is required.";
    }
    if (!MAC.matcher(macAddr).matches()) {
      FormKit.markError(macLayout);
      return "Enter the MAC address as 00:11:22:33:44:55.";
    }

    fields.put("model", modelCode);
    fields.put("mac_address", macAddr);
    fields.put("status", status);
    fields.put("bus_id", String.valueOf(busId));
    return null;
  }

  @Override
  protected boolean onSaved(ApiResult result) {
    // Runs on every save, so pickers that read OptionsCache see the new bus assignment.
    OptionsCache.refresh();

    // A newly created printer goes straight to the print screen when the user may print labels.
    if (!isEdit() && result.data != null && TokenStore.has(this, "thermalprinters.print")) {
      startActivity(LabelPrintActivity.intent(this, result.data, true));
    }
    return true;
  }

  /** Formats the MAC as it is typed: hex digits only, upper case, colon-separated pairs. */
  private static final class MacFormatter implements TextWatcher {
    private final EditText field;
    private boolean editing;

    MacFormatter(EditText field) {
      this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
      // setText below fires afterTextChanged again; this flag makes that nested call return at
      // once instead of looping.
      if (editing) return;
      // Typing "aa-bb-cc-dd-ee-ff-0" strips to "aabbccddeeff0", upper-cases it and cuts it to 12
      // digits, giving "AA:BB:CC:DD:EE:FF".
      String hex = s.toString().replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
      if (hex.length() > 12) hex = hex.substring(0, 12);
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < hex.length(); i++) {
        if (i > 0 && i % 2 == 0) out.append(':');
        out.append(hex.charAt(i));
      }
      String formatted = out.toString();
      // Rewrites only when the text differs, then moves the cursor to the end, since setText puts
      // it back at the start.
      if (!formatted.equals(s.toString())) {
        editing = true;
        field.setText(formatted);
        field.setSelection(formatted.length());
        editing = false;
      }
    }
  }
}
