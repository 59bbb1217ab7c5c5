/*
 * Form screen that creates or edits an account with one of four roles. bind looks up the views
 * and, in edit mode, prefills them from record and shows a status dropdown. The role dropdown maps
 * each chosen position in roleLabels to the same position in ROLES. The sex dropdown is filled
 * later, when OptionsCache calls back. collect checks the fields in a fixed order, marks the first
 * failing field and returns its message; when every check passes it fills p and returns null.
 */
package com.example.perjoda.ui.admin;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.BaseFormActivity;
import com.example.perjoda.ui.common.FormKit;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.OptionsCache;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Create or edit a portal administrator — Chairman, Vice Chairman, Operations
 * Manager or Dispatcher.
 */
public class PortalAccountFormActivity extends BaseFormActivity {

    /** The four portal administrator roles. */
    static final List<String> ROLES = Arrays.asList(
            "chairman", "vice_chairman", "operations_manager", "dispatcher");

    /**
     * Sent to the server exactly as written here.
     */
    private static final List<String> STATUSES = Arrays.asList("Active", "Inactive");

    /**
     * Layouts carry the error marks; the EditText fields below hold the values that collect reads.
     */
    private TextInputLayout roleLayout;
    private TextInputLayout usernameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout firstLayout;
    private TextInputLayout lastLayout;
    private TextInputLayout sexLayout;
    private TextInputLayout phoneLayout;

    private EditText username;
    private EditText email;
    private EditText first;
    private EditText middle;
    private EditText last;
    private EditText phone;
    private EditText address;

    /**
     * Starts empty, so ROLES.indexOf gives -1 for a new account and collect rejects the form until
     * a role is picked.
     */
    private String role = "";
    /**
     * Stays "Active" for a new account even though no status dropdown is shown then, and collect
     * still sends it.
     */
    private String status = "Active";
    /**
     * Zero means no sex chosen; collect accepts only a positive id.
     */
    private int sexId;

    /**
     * Parallel to the sex dropdown labels: position i in the dropdown stands for sexIds.get(i).
     */
    private final List<Integer> sexIds = new ArrayList<>();

    @Override protected int contentLayout() { return R.layout.form_portal_account; }
    @Override protected String titleForCreate() { return getString(R.string.portal_account_new); }
    @Override protected String titleForEdit() { return getString(R.string.portal_account_edit); }
    @Override protected String saveEndpoint() { return "api/portal/admin/portalaccounts/save.php"; }

    /**
     * Must list the labels in the same order as ROLES, because the role callback uses the chosen
     * position to index ROLES.
     */
    static List<String> roleLabels(Context context) {
        return Arrays.asList(
                context.getString(R.string.role_chairman),
                context.getString(R.string.role_vice_chairman),
                context.getString(R.string.role_operations_manager),
                context.getString(R.string.role_dispatcher));
    }

    @Override
    protected void bind() {
        roleLayout = findViewById(R.id.pa_role_layout);
        usernameLayout = findViewById(R.id.pa_username_layout);
        emailLayout = findViewById(R.id.pa_email_layout);
        firstLayout = findViewById(R.id.pa_first_layout);
        lastLayout = findViewById(R.id.pa_last_layout);
        sexLayout = findViewById(R.id.pa_sex_layout);
        phoneLayout = findViewById(R.id.pa_phone_layout);

        username = findViewById(R.id.pa_username);
        email = findViewById(R.id.pa_email);
        first = findViewById(R.id.pa_first);
        middle = findViewById(R.id.pa_middle);
        last = findViewById(R.id.pa_last);
        phone = findViewById(R.id.pa_phone);
        address = findViewById(R.id.pa_address);

        if (isEdit()) {
            setSubtitle(str(record, "employee_id"));
            role = str(record, "role");
            username.setText(str(record, "username"));
            email.setText(str(record, "email"));
            // Names are shown title-cased, and collect sends whatever the fields then hold, so
            // saving an edit sends the title-cased form.
            first.setText(Format.titleCase(str(record, "first_name")));
            middle.setText(Format.titleCase(str(record, "middle_name")));
            last.setText(Format.titleCase(str(record, "last_name")));
            phone.setText(str(record, "phone"));
            address.setText(Format.titleCase(str(record, "address")));
            // A missing sex_id reads as 0, the same as no selection.
            sexId = record.optInt("sex_id", 0);
            // An empty or missing status keeps the "Active" default.
            if (!str(record, "status").isEmpty()) status = str(record, "status");

            // The password note is only for new accounts; editing shows the status instead.
            findViewById(R.id.pa_password_note).setVisibility(View.GONE);

            findViewById(R.id.pa_status_layout).setVisibility(View.VISIBLE);
            AutoCompleteTextView statusView = findViewById(R.id.pa_status);
            FormKit.dropdown(statusView, STATUSES, STATUSES.indexOf(status), i -> status = STATUSES.get(i));
        }

        // The preselected index is -1 for a new account or for a stored role outside the four in
        // ROLES.
        FormKit.dropdown(findViewById(R.id.pa_role), roleLabels(this), ROLES.indexOf(role),
                i -> {
                    role = ROLES.get(i);
                    // Clears the mark that collect set when no role was chosen.
                    roleLayout.setError(null);
                });

        showLoading(true);
        OptionsCache.get(this, (options, error) -> {
            showLoading(false);
            // showLoading(false) has already run; this return skips the view work when the
            // callback arrives after the screen is closing.
            if (isFinishing() || isDestroyed()) return;
            // With no options the sex list stays empty, so a new account cannot pass the sex
            // check; an edited one keeps the sexId read from record.
            if (options == null) { showError(getString(R.string.network_error)); return; }
            JSONArray sexes = options.optJSONArray("sexes");
            List<String> labels = new ArrayList<>();
            // Cleared before refilling so that positions still line up with the labels if the
            // callback runs more than once.
            sexIds.clear();
            // Stays -1 when no option matches sexId, which is the case for a new account whose
            // sexId is 0.
            int selected = -1;
            for (int i = 0; sexes != null && i < sexes.length(); i++) {
                JSONObject o = sexes.optJSONObject(i);
                sexIds.add(o.optInt("id"));
                labels.add(Format.titleCase(o.optString("name")));
                // Example: with sexId 2 and options of ids 1 then 2, the second entry matches and
                // selected becomes 1.
                if (o.optInt("id") == sexId) selected = i;
            }
            FormKit.dropdown(findViewById(R.id.pa_sex), labels, selected, i -> {
                sexId = sexIds.get(i);
                sexLayout.setError(null);
            });
        });
    }

    @Override
    protected String collect(Map<String, String> p) {
        // Locale.US lowercases the same way on every device, unlike the default locale, which can
        // map "I" to a dotless letter.
        String user = FormKit.text(username).toLowerCase(Locale.US);
        String mail = FormKit.text(email).toLowerCase(Locale.US);
        String firstName = FormKit.text(first);
        String lastName = FormKit.text(last);
        String phoneNumber = FormKit.text(phone);

        // Checks stop at the first failure, so later fields are neither marked nor checked; a
        // single space as the error marks a dropdown without adding text under it.
        if (!ROLES.contains(role)) { roleLayout.setError(" "); return getString(R.string.portal_account_type); }
        // The value is already lowercased, so "JDoe" passes as "jdoe", while "abc" fails for being
        // under four characters.
        if (!user.matches("[a-z0-9._]{4,30}")) {
            FormKit.markError(usernameLayout); return getString(R.string.opsstaff_username_hint); }
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            FormKit.markError(emailLayout); return getString(R.string.portal_email_invalid); }
        if (firstName.isEmpty()) { FormKit.markError(firstLayout); return getString(R.string.first_name); }
        if (lastName.isEmpty()) { FormKit.markError(lastLayout); return getString(R.string.last_name); }
        if (sexId <= 0) { sexLayout.setError(" "); return getString(R.string.field_sex); }
        // Phone is optional; "(02) 555-0100" passes at 13 characters of digits, spaces, brackets
        // and a hyphen.
        if (!phoneNumber.isEmpty() && !phoneNumber.matches("[0-9+()\\-\\s]{7,20}")) {
            FormKit.markError(phoneLayout); return getString(R.string.portal_phone_invalid); }

        // Reached only when every check passes, and the null return below is what marks success.
        p.put("role", role);
        p.put("username", user);
        p.put("email", mail);
        p.put("first_name", firstName);
        p.put("middle_name", FormKit.text(middle));
        p.put("last_name", lastName);
        p.put("sex_id", String.valueOf(sexId));
        p.put("phone", phoneNumber);
        p.put("address", FormKit.text(address));
        p.put("status", status);
        return null;
    }
}
