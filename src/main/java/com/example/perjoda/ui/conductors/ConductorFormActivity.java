/*
 * Form screen for creating or editing a conductor, filling in a shared base form's hooks: bind()
 * wires the views and, on edit, pre-fills them from the loaded record, then fetches the option
 * lists (sexes, buses, franchises) to build the sex dropdown and two multi-pick lists. collect()
 * validates the fields in order, returns the first error message or null, and writes the request
 * body, adding password, PIN and status only when editing. onSaved() shows the server-assigned
 * default password and PIN after a create. The picked sex id and the parallel label, id and
 * checked arrays are the state shared between these steps.
 */
package com.example.perjoda.ui.conductors;

import android.util.Patterns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.common.BaseFormActivity;
import com.example.perjoda.ui.common.FormKit;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.OptionsCache;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConductorFormActivity extends BaseFormActivity {

    /**
     * Values shown in the status dropdown and sent as-is; a record status outside this list gives
     * indexOf -1 for the initial pick.
     */
    private static final List<String> STATUSES = Arrays.asList("Active", "Inactive");

    private TextInputLayout firstLayout, lastLayout, sexLayout, emailLayout,
            phoneLayout, passwordLayout, confirmLayout, pinLayout;
    private EditText first, middle, last, email, phone, address, password, confirm, pin;
    private AutoCompleteTextView busesView, franchisesView;
    /**
     * 0 until the record or a dropdown pick sets it; collect() accepts it only if it is one of the
     * loaded sex ids.
     */
    private int sexId;
    private String status = "Active";

    /**
     * Sex ids in dropdown order, so a picked position maps straight to an id.
     */
    private final List<Integer> sexIds = new ArrayList<>();
    /**
     * Each bus or franchise set of arrays is parallel: index i holds one option's label, id and
     * checked flag. They stay empty until the options arrive and are then replaced with arrays
     * sized to the option count.
     */
    private String[] busLabels = new String[0];
    private int[] busIdList = new int[0];
    private boolean[] busChecked = new boolean[0];
    private String[] frnLabels = new String[0];
    private int[] frnIdList = new int[0];
    private boolean[] frnChecked = new boolean[0];

    @Override protected int contentLayout() { return R.layout.form_conductor; }
    @Override protected String titleForCreate() { return getString(R.string.conductor_new); }
    @Override protected String titleForEdit() { return getString(R.string.conductor_edit); }
    @Override protected String saveEndpoint() { return "api/portal/conductors/save.php"; }

    @Override
    protected void bind() {
        firstLayout = findViewById(R.id.cond_first_layout);
        lastLayout = findViewById(R.id.cond_last_layout);
        sexLayout = findViewById(R.id.cond_sex_layout);
        emailLayout = findViewById(R.id.cond_email_layout);
        phoneLayout = findViewById(R.id.cond_phone_layout);
        passwordLayout = findViewById(R.id.cond_password_layout);
        confirmLayout = findViewById(R.id.cond_confirm_layout);
        pinLayout = findViewById(R.id.cond_pin_layout);

        first = findViewById(R.id.cond_first);
        middle = findViewById(R.id.cond_middle);
        last = findViewById(R.id.cond_last);
        email = findViewById(R.id.cond_email);
        phone = findViewById(R.id.cond_phone);
        address = findViewById(R.id.cond_address);
        password = findViewById(R.id.cond_password);
        confirm = findViewById(R.id.cond_confirm);
        pin = findViewById(R.id.cond_pin);
        busesView = findViewById(R.id.cond_buses);
        franchisesView = findViewById(R.id.cond_franchises);

        // Ids already linked to the record, used to pre-check the matching options once the lists
        // load.
        Set<Integer> preBuses = new HashSet<>();
        Set<Integer> preFranchises = new HashSet<>();
        if (isEdit()) {
            setSubtitle(str(record, "employee_id"));
            first.setText(str(record, "first_name"));
            middle.setText(str(record, "middle_name"));
            last.setText(str(record, "last_name"));
            email.setText(str(record, "email"));
            phone.setText(str(record, "phone"));
            address.setText(str(record, "address"));
            sexId = record.optInt("sex_id", 0);
            // An empty status from the record keeps the default of Active.
            if (!str(record, "status").isEmpty()) status = str(record, "status");
            collectIds(record.optJSONArray("buses"), preBuses);
            collectIds(record.optJSONArray("franchises"), preFranchises);

            // The status field and security card are shown only when editing, matching collect(),
            // which sends status, password and PIN only then.
            findViewById(R.id.cond_status_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.cond_security_card).setVisibility(View.VISIBLE);
            FormKit.dropdown(findViewById(R.id.cond_status), STATUSES, STATUSES.indexOf(status),
                    pos -> status = STATUSES.get(pos));
        }

        busesView.setText(getString(R.string.field_none_selected), false);
        franchisesView.setText(getString(R.string.field_none_selected), false);
        // The click lambdas read the label and checked fields at click time, so they see the
        // arrays rebuilt after the options load; the runnable passed in rewrites the summary text.
        busesView.setOnClickListener(v -> FormKit.pickMany(this, getString(R.string.field_buses),
                busLabels, busChecked, () -> busesView.setText(
                        FormKit.summary(busLabels, busChecked, getString(R.string.field_none_selected)), false)));
        franchisesView.setOnClickListener(v -> FormKit.pickMany(this, getString(R.string.field_franchises),
                frnLabels, frnChecked, () -> franchisesView.setText(
                        FormKit.summary(frnLabels, frnChecked, getString(R.string.field_none_selected)), false)));

        showLoading(true);
        OptionsCache.get(this, (options, failure) -> {
            showLoading(false);
            // The callback can arrive while the screen is closing, so it stops before touching
            // views; the loading state is cleared first either way.
            if (isFinishing() || isDestroyed()) return;
            if (options == null) { showError(getString(R.string.network_error)); return; }

            JSONArray sexes = options.optJSONArray("sexes");
            List<String> sexLabels = new ArrayList<>();
            sexIds.clear();
            // Stays -1 when the current sexId matches no option, as on a new record where sexId is
            // still 0.
            int sexIndex = -1;
            for (int i = 0; sexes != null && i < sexes.length(); i++) {
                JSONObject o = sexes.optJSONObject(i);
                sexIds.add(o.optInt("id"));
                sexLabels.add(Format.titleCase(o.optString("name")));
                if (o.optInt("id") == sexId) sexIndex = i;
            }
            FormKit.dropdown(findViewById(R.id.cond_sex), sexLabels, sexIndex, pos -> {
                sexId = sexIds.get(pos);
                // Picking a value clears the single-space error that collect() sets on this field.
                sexLayout.setError(null);
                sexLayout.setErrorEnabled(false);
            });

            JSONArray buses = options.optJSONArray("buses");
            int busCount = buses == null ? 0 : buses.length();
            busLabels = new String[busCount];
            busIdList = new int[busCount];
            busChecked = new boolean[busCount];
            for (int i = 0; i < busCount; i++) {
                JSONObject o = buses.optJSONObject(i);
                busIdList[i] = o.optInt("id");
                busLabels[i] = o.optString("bus_number") + " · " + o.optString("plate_number");
                // Pre-checks by id, not by position, since the record's bus list and the option
                // list need not share an order.
                busChecked[i] = preBuses.contains(busIdList[i]);
            }
            busesView.setText(FormKit.summary(busLabels, busChecked, getString(R.string.field_none_selected)), false);

            // The franchise picker is hidden when there are no franchises.
            JSONArray franchises = options.optJSONArray("franchises");
            int frnCount = franchises == null ? 0 : franchises.length();
            frnLabels = new String[frnCount];
            frnIdList = new int[frnCount];
            frnChecked = new boolean[frnCount];
            for (int i = 0; i < frnCount; i++) {
                JSONObject o = franchises.optJSONObject(i);
                frnIdList[i] = o.optInt("id");
                frnLabels[i] = o.optString("name");
                frnChecked[i] = preFranchises.contains(frnIdList[i]);
            }
            franchisesView.setText(FormKit.summary(frnLabels, frnChecked, getString(R.string.field_none_selected)), false);
            // With no franchise options the picker is hidden, and franchise_ids is then sent as an
            // empty string.
            findViewById(R.id.cond_franchises_layout).setVisibility(frnCount == 0 ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Adds the id of each object in the array to out, skipping entries that are not objects; a
     * null array adds nothing.
     */
    private static void collectIds(@Nullable JSONArray list, Set<Integer> out) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null) out.add(o.optInt("id"));
        }
    }

    @Override
    protected String collect(Map<String, String> body) {
        String firstName = FormKit.text(first);
        String lastName = FormKit.text(last);
        String emailValue = FormKit.text(email);
        String phoneValue = FormKit.text(phone);
        if (firstName.isEmpty()) { FormKit.markError(firstLayout); return "First name is required."; }
        if (lastName.isEmpty()) { FormKit.markError(lastLayout); return "Last name is required."; }
        // Catches both the case where nothing has been picked yet and an id that the loaded
        // options don't offer.
        if (!sexIds.contains(sexId)) { sexLayout.setError(" "); return "Select a sex."; }
        // The email is required: an empty value fails this pattern too.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
            FormKit.markError(emailLayout); return "Enter a valid email address.";
        }
        // Phone is optional; when given it must be 7 to 20 characters of digits, +, parentheses,
        // hyphens or whitespace, so "(02) 555-0123" passes and "12345" fails.
        if (!phoneValue.isEmpty() && !phoneValue.matches("^[0-9+()\\-\\s]{7,20}$")) {
            FormKit.markError(phoneLayout); return "Enter a valid contact number.";
        }

        body.put("first_name", firstName);
        body.put("middle_name", FormKit.text(middle));
        body.put("last_name", lastName);
        body.put("sex_id", String.valueOf(sexId));
        body.put("email", emailValue);
        body.put("phone", phoneValue);
        body.put("address", FormKit.text(address));
        // Checked ids go as comma-separated text; when none are checked an empty string is sent.
        body.put("bus_ids", joinChecked(busIdList, busChecked));
        body.put("franchise_ids", joinChecked(frnIdList, frnChecked));

        if (isEdit()) {
            // Passwords are taken as typed, without trimming, so leading or trailing spaces count
            // in the match.
            String newPassword = password.getText() == null ? "" : password.getText().toString();
            String confirmValue = confirm.getText() == null ? "" : confirm.getText().toString();
            String pinValue = FormKit.text(pin);
            // The password pair is sent only when either field has text; when both are empty
            // neither key is sent.
            if (!newPassword.isEmpty() || !confirmValue.isEmpty()) {
                if (!newPassword.equals(confirmValue)) {
                    FormKit.markError(confirmLayout);
                    return "The new passwords do not match.";
                }
                body.put("new_password", newPassword);
                body.put("confirm_password", confirmValue);
            }
            if (!pinValue.isEmpty()) {
                // Exactly four digits: 0427 passes, while 427 and 04275 fail; an empty PIN skips
                // this check and is not sent.
                if (!pinValue.matches("^\\d{4}$")) {
                    FormKit.markError(pinLayout);
                    return "The app PIN must be exactly 4 digits.";
                }
                body.put("pin", pinValue);
            }
            body.put("status", status);
        }
        return null;
    }

    /**
     * For ids {4, 7, 9} with checked {true, false, true} this gives "4,9"; the two arrays must be
     * the same length.
     */
    private static String joinChecked(int[] ids, boolean[] checked) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (!checked[i]) continue;
            if (out.length() > 0) out.append(',');
            out.append(ids[i]);
        }
        return out.toString();
    }

    @Override
    protected boolean onSaved(ApiResult result) {
        // Edits and responses without data return true here; a new conductor gets the dialog below
        // and a return of false.
        if (isEdit() || result.data == null) return true;
        // A new conductor: show the default password and PIN the server assigned.
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.conductor_defaults_title)
                .setMessage(getString(R.string.conductor_defaults_body,
                        Format.titleCase(FormKit.text(first) + " " + FormKit.text(last)),
                        result.data.optString("default_password"),
                        result.data.optString("default_pin")))
                .setCancelable(false)
                .setPositiveButton(R.string.action_done,
                        (dialog, which) -> finishWithMessage(result.message))
                .show();
        return false; // finish happens from the button above
    }
}
