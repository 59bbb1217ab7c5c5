/*
 * Builds the create and edit form for an ops staff member: bind() fills the fields from the record
 * in edit mode, then loads the sex and terminal options through OptionsCache to fill the sex
 * dropdown and the terminal multi-pick arrays. collect() checks the fields in a fixed order and
 * returns the label of the first one that fails, or fills params and returns null. The terminal
 * arrays are shared by the picker, the summary text and collect(). They stay empty until the
 * options arrive, so a save before then, or after the options fail to load, sends no terminal ids.
 */
package com.example.perjoda.ui.opsstaff;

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

/** Create / edit an Ops Staff member with their terminal assignments. */
public class OpsStaffFormActivity extends BaseFormActivity {

    /**
     * The dropdown works by position, so a picked position p maps back to its status string
     * through this list.
     */
    private static final List<String> STATUSES = Arrays.asList("Active", "Inactive");

    /**
     * Defaults to Active; the status dropdown only appears in edit mode, so a new member is always
     * saved with this value.
     */
    private String status = "Active";
    /**
     * Zero means nothing chosen, and collect() rejects any value of zero or less.
     */
    private int sexId;
    /**
     * Runs parallel to the sex dropdown labels, so the picked position p gives the matching id.
     */
    private final List<Integer> sexIds = new ArrayList<>();
    /**
     * These three arrays always have the same length, and index i describes the same terminal in
     * each; the options callback replaces all three together.
     */
    private String[] terminalLabels = new String[0];
    private int[] terminalIds = new int[0];
    private boolean[] terminalChecked = new boolean[0];

    private TextInputLayout nameLayout, sexLayout, emailLayout, usernameLayout,
            passwordLayout, confirmLayout;
    private EditText name, email, username, password, confirm;
    private AutoCompleteTextView terminalsView;

    @Override protected int contentLayout() { return R.layout.form_opsstaff; }
    @Override protected String titleForCreate() { return getString(R.string.opsstaff_new); }
    @Override protected String titleForEdit() { return getString(R.string.opsstaff_edit); }
    @Override protected String saveEndpoint() { return "api/portal/opsstaff/save.php"; }

    @Override protected void bind() {
        nameLayout = findViewById(R.id.ops_name_layout);
        sexLayout = findViewById(R.id.ops_sex_layout);
        emailLayout = findViewById(R.id.ops_email_layout);
        usernameLayout = findViewById(R.id.ops_username_layout);
        passwordLayout = findViewById(R.id.ops_password_layout);
        confirmLayout = findViewById(R.id.ops_confirm_layout);

        name = findViewById(R.id.ops_name);
        email = findViewById(R.id.ops_email);
        username = findViewById(R.id.ops_username);
        password = findViewById(R.id.ops_password);
        confirm = findViewById(R.id.ops_confirm);
        terminalsView = findViewById(R.id.ops_terminals);

        // Holds the record's terminal ids until the option list arrives and they can be matched to
        // checkbox positions.
        final List<Integer> assignedTerminals = new ArrayList<>();
        if (isEdit()) {
            setSubtitle(str(record, "employee_id"));
            name.setText(Format.titleCase(str(record, "name")));
            email.setText(str(record, "email"));
            username.setText(str(record, "username"));
            sexId = record.optInt("sex_id", 0);
            // A missing or empty status keeps the Active default.
            if (!str(record, "status").isEmpty()) status = str(record, "status");

            JSONArray ids = record.optJSONArray("terminal_ids");
            // A record without terminal_ids leaves the list empty, so no terminal is pre-checked.
            for (int i = 0; ids != null && i < ids.length(); i++) assignedTerminals.add(ids.optInt(i));

            passwordLayout.setHint(getString(R.string.opsstaff_reset_password));
            findViewById(R.id.ops_status_layout).setVisibility(View.VISIBLE);
            AutoCompleteTextView statusView = findViewById(R.id.ops_status);
            // indexOf gives -1 for a stored status outside the list, and that value is passed on
            // as the preselected position.
            FormKit.dropdown(statusView, STATUSES, STATUSES.indexOf(status), p -> status = STATUSES.get(p));
        }

        // Placeholder shown until the options load and the real summary replaces it.
        terminalsView.setText(getString(R.string.opsstaff_any_terminal), false);
        // The listener reads the array fields when it is clicked, so it sees the arrays that the
        // options callback replaced; a tap before they load opens the picker with no terminals.
        terminalsView.setOnClickListener(v -> FormKit.pickMany(this, getString(R.string.opsstaff_terminals),
                terminalLabels, terminalChecked,
                () -> terminalsView.setText(FormKit.summary(terminalLabels, terminalChecked,
                        getString(R.string.opsstaff_any_terminal)), false)));

        showLoading(true);
        OptionsCache.get(this, (options, error) -> {
            showLoading(false);
            // The options can arrive after the screen has started closing, and in that case the
            // views are left alone.
            if (isFinishing() || isDestroyed()) return;
            if (options == null) { showError(getString(R.string.network_error)); return; }

            JSONArray sexes = options.optJSONArray("sexes");
            List<String> sexLabels = new ArrayList<>();
            sexIds.clear();
            // Stays -1 when sexId is 0 or not in the list; for example, sex_id 2 with options [{id
            // 1}, {id 2}] gives preselect 1.
            int preselect = -1;
            for (int i = 0; sexes != null && i < sexes.length(); i++) {
                JSONObject o = sexes.optJSONObject(i);
                sexIds.add(o.optInt("id"));
                sexLabels.add(Format.titleCase(o.optString("name")));
                if (o.optInt("id") == sexId) preselect = i;
            }
            FormKit.dropdown(findViewById(R.id.ops_sex), sexLabels, preselect, p -> {
                sexId = sexIds.get(p);
                // Clears the blank error that collect() sets when no sex is chosen.
                sexLayout.setError(null);
            });

            JSONArray terminals = options.optJSONArray("terminals");
            // A missing terminals array gives zero-length arrays, so the picker and the CSV are
            // both empty.
            int terminalCount = terminals != null ? terminals.length() : 0;
            terminalLabels = new String[terminalCount];
            terminalIds = new int[terminalCount];
            terminalChecked = new boolean[terminalCount];
            for (int i = 0; i < terminalCount; i++) {
                JSONObject t = terminals.optJSONObject(i);
                terminalLabels[i] = t.optString("name");
                terminalIds[i] = t.optInt("id");
                // Pre-checks each terminal whose id was in the record; ids not in the current
                // options are dropped from the next save.
                terminalChecked[i] = assignedTerminals.contains(terminalIds[i]);
            }
            terminalsView.setText(FormKit.summary(terminalLabels, terminalChecked,
                    getString(R.string.opsstaff_any_terminal)), false);
        });
    }

    @Override protected String collect(Map<String, String> params) {
        String fullName = FormKit.text(name);
        String mail = FormKit.text(email);
        // The username is lowercased before the check, so "J.Doe" becomes "j.doe" and passes the
        // lowercase-only pattern.
        String uname = FormKit.text(username).toLowerCase(Locale.US);
        String pass = password.getText() == null ? "" : password.getText().toString();
        String confirmPass = confirm.getText() == null ? "" : confirm.getText().toString();

        // The checks stop at the first failure. Sex has no markError call, so its layout gets a
        // single-space error that shows the error state with no text. Usernames must be 4 to 30
        // letters, digits, dots or underscores, so "ab" fails and "ops_01" passes. A password is
        // required only when creating. In edit mode an empty password and confirmation pass, since
        // "" equals "".
        if (fullName.isEmpty()) { FormKit.markError(nameLayout); return getString(R.string.opsstaff_full_name); }
        else if (sexId <= 0) { sexLayout.setError(" "); return getString(R.string.field_sex); }
        else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches())
            { FormKit.markError(emailLayout); return getString(R.string.opsstaff_email); }
        else if (!uname.matches("[a-z0-9._]{4,30}"))
            { FormKit.markError(usernameLayout); return getString(R.string.opsstaff_username_hint); }
        else if (!isEdit() && pass.isEmpty()) { FormKit.markError(passwordLayout); return getString(R.string.opsstaff_password); }
        else if (!pass.equals(confirmPass)) { FormKit.markError(confirmLayout); return "The passwords do not match."; }

        // Joins the checked ids with commas: checked ids 3 and 7 give "3,7", and no checked
        // terminal gives an empty string.
        StringBuilder terminalCsv = new StringBuilder();
        for (int i = 0; i < terminalIds.length; i++) {
            if (terminalChecked[i]) {
                if (terminalCsv.length() > 0) terminalCsv.append(',');
                terminalCsv.append(terminalIds[i]);
            }
        }

        params.put("full_name", fullName);
        params.put("sex_id", String.valueOf(sexId));
        params.put("email", mail);
        params.put("username", uname);
        // Both password fields are sent, even when both are empty in edit mode.
        params.put("password", pass);
        params.put("confirm_password", confirmPass);
        params.put("status", status);
        params.put("terminal_ids", terminalCsv.toString());
        return null;
    }
}
