/*
 * Loads the operations settings from the same endpoint it later saves to, fills four switches and
 * a time field, and sends them back as form fields. The scheduling switch enables or disables the
 * two dispatcher-first switches. The auto-logout switch shows or hides the time field. The chosen
 * time is kept in autoLogoutValue as "HH:mm" and shown in display format through renderAutoLogout.
 * The time picker writes that field, and collect sends it only while the switch is on.
 */
package com.example.perjoda.ui.admin;

import android.view.View;
import android.widget.EditText;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.common.BaseFormActivity;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Locale;
import java.util.Map;

/**
 * The operations settings worth having off the desk: scheduling, the
 * dispatcher-first-trip switches, and the mobile auto-logout time.
 */
public class OpsSettingsActivity extends BaseFormActivity {

    private SwitchMaterial scheduling, dispatcherFirst, dispatchRequired, autoLogoutOn;
    private EditText autoLogout;
    /**
     * The auto-logout time as "HH:mm", or empty when none is set. It is the single source for the
     * picker's start time, the display and the saved value.
     */
    private String autoLogoutValue = "";

    @Override protected int contentLayout() { return R.layout.form_ops_settings; }
    @Override protected String titleForCreate() { return getString(R.string.module_ops_settings); }
    @Override protected String titleForEdit() { return getString(R.string.module_ops_settings); }
    @Override protected String saveEndpoint() { return "api/portal/admin/settings.php"; }

    @Override
    protected void bind() {
        dispatchRequired = findViewById(R.id.settings_dispatch_required);
        scheduling = findViewById(R.id.settings_scheduling);
        dispatcherFirst = findViewById(R.id.settings_dispatcher_first);

        // Dispatcher-first only means anything while scheduling exists.
        scheduling.setOnCheckedChangeListener((b, on) -> {
            dispatcherFirst.setEnabled(on);
            dispatchRequired.setEnabled(on);
        });

        autoLogoutOn = findViewById(R.id.settings_auto_logout_on);
        autoLogout = findViewById(R.id.settings_auto_logout);
        autoLogout.setOnClickListener(v -> pickAutoLogout());
        autoLogoutOn.setOnCheckedChangeListener((b, on) -> {
            findViewById(R.id.settings_auto_logout_layout).setVisibility(on ? View.VISIBLE : View.GONE);
            // Turning the switch on with no time yet starts at 03:00, the same default the picker
            // falls back to.
            if (on && autoLogoutValue.isEmpty()) autoLogoutValue = "03:00";
            renderAutoLogout();
        });

        // Called after every listener is attached, so the switch changes load() makes also update
        // the time field's visibility.
        load();
    }

    private void renderAutoLogout() {
        // Shown the way an admin says it, not the way MySQL stores it.
        autoLogout.setText(autoLogoutValue.isEmpty() ? ""
                : Format.time("2000-01-01 " + autoLogoutValue + ":00"));
    }

    private void pickAutoLogout() {
        // Example: "14:30" gives hour 14 and minute 30. A value shorter than five characters opens
        // at 03:00.
        int hour = autoLogoutValue.length() >= 5 ? Integer.parseInt(autoLogoutValue.substring(0, 2)) : 3;
        int minute = autoLogoutValue.length() >= 5 ? Integer.parseInt(autoLogoutValue.substring(3, 5)) : 0;
        MaterialTimePicker picker =
                new MaterialTimePicker.Builder()
                        // 12-hour clock.
                        .setTimeFormat(com.google.android.material.timepicker.TimeFormat.CLOCK_12H)
                        .setHour(hour).setMinute(minute)
                        .setTitleText(R.string.settings_auto_logout_time).build();
        picker.addOnPositiveButtonClickListener(v -> {
            // The picker reports the hour on a 0–23 scale whatever clock face it shows, so the
            // stored value stays in 24-hour "HH:mm".
            autoLogoutValue = String.format(Locale.US, "%02d:%02d", picker.getHour(), picker.getMinute());
            renderAutoLogout();
        });
        picker.show(getSupportFragmentManager(), "autologout");
    }

    private void load() {
        showLoading(true);
        ApiClient.get(this, saveEndpoint(), null, result -> {
            showLoading(false);
            // The callback can arrive after the screen has closed, so it returns before touching
            // any view.
            if (isFinishing() || isDestroyed() || SessionGuard.handle(this, result)) return;
            if (!result.success || result.data == null) { showError(Ui.message(this, result)); return; }
            dispatchRequired.setChecked(result.data.optBoolean("dispatch_required_for_first_trip"));
            dispatcherFirst.setChecked(result.data.optBoolean("dispatcher_first_trip_enabled"));
            boolean sched = result.data.optBoolean("scheduling_enabled");
            scheduling.setChecked(sched);
            // Setting the state directly is needed because setChecked to an unchanged value
            // doesn't fire the scheduling listener.
            dispatcherFirst.setEnabled(sched);
            dispatchRequired.setEnabled(sched);

            // A JSON null means no auto-logout. optString alone would turn it into the text
            // "null".
            autoLogoutValue = result.data.isNull("mobile_auto_logout_time") ? ""
                    : result.data.optString("mobile_auto_logout_time");
            autoLogoutOn.setChecked(!autoLogoutValue.isEmpty());
            // Set explicitly for the same reason: if the switch is already unchecked,
            // setChecked(false) fires no listener.
            findViewById(R.id.settings_auto_logout_layout)
                    .setVisibility(autoLogoutValue.isEmpty() ? View.GONE : View.VISIBLE);
            renderAutoLogout();
        });
    }

    @Override
    protected boolean onSaved(ApiResult result) {
        // Shows the server's message after a save. The screen stays on the form so more settings
        // can be changed.
        Ui.snack(findViewById(R.id.form_root), result.message);
        return false;
    }

    @Override
    protected String collect(Map<String, String> fields) {
        // Booleans go out as "1" or "0". The server's response is read back as booleans with
        // optBoolean in load().
        fields.put("scheduling_enabled", scheduling.isChecked() ? "1" : "0");
        fields.put("dispatcher_first_trip_enabled", dispatcherFirst.isChecked() ? "1" : "0");
        fields.put("dispatch_required_for_first_trip", dispatchRequired.isChecked() ? "1" : "0");
        // An unchecked switch sends an empty time even when one was picked earlier, so turning
        // auto-logout off clears it on the server side of this form.
        fields.put("mobile_auto_logout_time", autoLogoutOn.isChecked() ? autoLogoutValue : "");
        return null;
    }
}
