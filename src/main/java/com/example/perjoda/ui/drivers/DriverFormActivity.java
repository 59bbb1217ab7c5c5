/*
 * Builds the driver create/edit form on top of the shared form base. bind looks up the fields,
 * fills them from the record when editing and wires a status dropdown. collect validates the input
 * and writes the parameters sent to the save endpoint. The chosen status lives in a field that the
 * dropdown callback updates and collect reads.
 */
package com.example.perjoda.ui.drivers;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.BaseFormActivity;
import com.example.perjoda.ui.common.FormKit;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Create / edit a driver (api/portal/drivers/save.php). */
public class DriverFormActivity extends BaseFormActivity {

    /**
     * List order matters: the dropdown works by index, and the callback maps that index back
     * through this list.
     */
    private static final List<String> STATUSES = Arrays.asList("Active", "Inactive");

    private TextInputLayout nameLayout, contactLayout;
    private EditText name, license, contact;
    /**
     * Default for new drivers; it also stays in place when an edited record has an empty status.
     */
    private String status = "Active";

    @Override protected int contentLayout() { return R.layout.form_driver; }
    @Override protected String titleForCreate() { return getString(R.string.driver_new); }
    @Override protected String titleForEdit() { return getString(R.string.driver_edit); }
    @Override protected String saveEndpoint() { return "api/portal/drivers/save.php"; }

    @Override
    protected void bind() {
        nameLayout = findViewById(R.id.driver_name_layout);
        contactLayout = findViewById(R.id.driver_contact_layout);
        name = findViewById(R.id.driver_name);
        license = findViewById(R.id.driver_license);
        contact = findViewById(R.id.driver_contact);

        if (isEdit()) {
            setSubtitle(str(record, "employee_id"));
            name.setText(str(record, "name"));
            license.setText(str(record, "license_number"));
            contact.setText(str(record, "contact_number"));
            // Only a non-empty stored status replaces the default, so a record with a blank status
            // still preselects "Active" at index 0.
            if (!str(record, "status").isEmpty()) status = str(record, "status");
        }

        AutoCompleteTextView statusField = findViewById(R.id.driver_status);
        // The dropdown reports a position, not text, so the callback looks up the status string by
        // that index.
        FormKit.dropdown(statusField, STATUSES, STATUSES.indexOf(status), value -> status = STATUSES.get(value));
    }

    @Override
    protected String collect(Map<String, String> params) {
        String driverName = FormKit.text(name);
        String driverContact = FormKit.text(contact);
        // Checks stop at the first failure, so when both name and contact are bad only the name
        // layout is marked.
        if (driverName.isEmpty()) { FormKit.markError(nameLayout); return "Driver's name is required."; }
        // Contact is optional; when given it must be 7 to 20 characters of digits, +, parentheses,
        // hyphens or whitespace, so "+63 912 345 6789" (16 characters) passes and "12345" fails on
        // length.
        if (!driverContact.isEmpty() && !driverContact.matches("^[0-9+()\\-\\s]{7,20}$")) {
            FormKit.markError(contactLayout); return "Enter a valid contact number.";
        }
        params.put("name", driverName);
        params.put("license_number", FormKit.text(license));
        params.put("contact_number", driverContact);
        params.put("status", status);
        // Null means the input is valid and params are filled; each failure path instead returns
        // the message text.
        return null;
    }
}
