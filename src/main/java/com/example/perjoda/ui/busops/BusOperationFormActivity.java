/*
 * Records a new bus operation event, or edits a stored one, and posts it to the record or edit
 * endpoint. The static factories build the intents. bind reads the bus, event and time either from
 * the stored row or from the intent extras, shows the crew and readings cards to suit the event,
 * and then asks OptionsCache for terminals, drivers and conductors. The three dropdowns keep only
 * a selected position, and each position indexes a parallel id list that collect turns into ids
 * for the request. onSaved can hold the screen open to offer a rollout-slip print after a new
 * first trip.
 */
package com.example.perjoda.ui.busops;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.common.BaseFormActivity;
import com.example.perjoda.ui.common.FormKit;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.OptionsCache;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record or edit a bus operation event: first trip, last trip, back in
 * service, breakdown or note. The terminal, driver and conductor are picked
 * from dropdowns; a note carries no crew, and only first and last trips show
 * the readings card.
 */
public class BusOperationFormActivity extends BaseFormActivity {

    public static final String EXTRA_BUS_ID = "bus_id";
    public static final String EXTRA_BUS_NUMBER = "bus_number";
    public static final String EXTRA_EVENT = "event_type";
    /**
     * Optional crew to pre-select when recording, and where it came from
     * ("schedule" or otherwise signed-in). These are only defaults.
     */
    public static final String EXTRA_DRIVER_ID = "driver_id";
    public static final String EXTRA_CONDUCTOR_ID = "conductor_id";
    public static final String EXTRA_CREW_SOURCE = "crew_source";

    /**
     * Identity of the event; in edit mode it comes from the stored row, otherwise from the intent
     * extras.
     */
    private int busId;
    private String busNumber;
    private String event;
    /** Event time as "HH:mm" (Manila); null is shown as now and sent empty. */
    private String time;

    /**
     * Parallel id lists for the dropdowns. They stay empty until options arrive, and collect sends
     * 0 for any position it cannot resolve.
     */
    private final List<Integer> terminalIds = new ArrayList<>();
    private final List<Integer> driverIds = new ArrayList<>();
    private final List<Integer> conductorIds = new ArrayList<>();
    /**
     * -1 means no terminal list has been built yet; the crew indexes start at 0, the "none" entry.
     */
    private int terminalIndex = -1;
    private int driverIndex;
    private int conductorIndex;

    /** Open the form to record a new event for a bus. */
    public static Intent record(Context context, int busId, String busNumber, String eventType) {
        return new Intent(context, BusOperationFormActivity.class)
                .putExtra(EXTRA_BUS_ID, busId)
                .putExtra(EXTRA_BUS_NUMBER, busNumber)
                .putExtra(EXTRA_EVENT, eventType);
    }

    /**
     * Open for recording with a crew to pre-select; a null crew behaves like
     * the plain overload.
     */
    public static Intent record(Context context, int busId, String busNumber,
            String eventType, JSONObject crew) {
        Intent intent = record(context, busId, busNumber, eventType);
        if (crew != null) {
            // A JSON null id becomes 0, and bindCrew resolves 0 to the "none" entry at position 0,
            // so no crew member is pre-selected.
            intent.putExtra(EXTRA_DRIVER_ID, crew.isNull("driver_id") ? 0
                            : crew.optInt("driver_id"))
                    .putExtra(EXTRA_CONDUCTOR_ID, crew.isNull("conductor_id") ? 0
                            : crew.optInt("conductor_id"))
                    .putExtra(EXTRA_CREW_SOURCE, crew.optString("source"));
        }
        return intent;
    }

    /**
     * Where a pre-filled crew came from; anything other than "schedule" reads
     * as signed-in.
     */
    static String crewSourceLabel(Context context, String source) {
        // Any source other than "schedule", including null, gets the signed-in label.
        return context.getString("schedule".equals(source) ? R.string.busops_crew_from_schedule
                : R.string.busops_crew_from_signed_in);
    }

    public static Intent edit(Context context, JSONObject row) {
        // The whole row is passed as JSON text under "record", and bind reads the bus, event,
        // time, readings and remarks from it.
        return new Intent(context, BusOperationFormActivity.class)
                .putExtra("record", row.toString());
    }

    @Override protected int contentLayout() { return R.layout.form_busop; }

    @Override protected String titleForCreate() {
        return getString(R.string.busop_form_new,
                eventLabel(this, getIntent().getStringExtra(EXTRA_EVENT)).toLowerCase(
                        Locale.US));
    }

    @Override protected String titleForEdit() { return getString(R.string.busops_edit); }

    @Override protected String saveEndpoint() {
        // Edit and create post to different endpoints, and collect sends the bus and event type
        // only on create.
        return isEdit() ? "api/portal/busops/edit.php"
                : "api/portal/busops/record.php";
    }

    static String eventLabel(Context context, String event) {
        // Both a null event and an unknown event get the first-trip label, matching the default
        // that bind applies.
        switch (event == null ? "first_trip" : event) {
            case "last_trip":    return context.getString(R.string.busops_event_last_trip);
            case "back_in_service": return context.getString(R.string.busops_event_back);
            case "breakdown":    return context.getString(R.string.busops_event_breakdown);
            case "note":         return context.getString(R.string.busops_event_note);
            default:             return context.getString(R.string.busops_event_first_trip);
        }
    }

    static int eventIcon(String event) {
        // A null or unknown event falls back to the first-trip icon.
        switch (event == null ? "" : event) {
            case "note":            return R.drawable.ic_notes;
            case "last_trip":       return R.drawable.ic_flag;
            case "back_in_service": return R.drawable.ic_play_circle;
            case "breakdown":       return R.drawable.ic_build;
            default:                return R.drawable.ic_sunrise;
        }
    }

    @Override protected void bind() {
        if (isEdit()) {
            // The row carries its own identity; there is no event param.
            busId = record.optInt("bus_id");
            busNumber = str(record, "bus_number");
            event = str(record, "event_type");
            String when = str(record, "event_time"); // "YYYY-MM-DD HH:MM:SS"
            // Characters 11 to 15 of the stored "YYYY-MM-DD HH:MM:SS" value are the HH:MM part,
            // for example "07:30". A shorter value leaves time null, so the field shows "now".
            time = when.length() >= 16 ? when.substring(11, 16) : null;
        } else {
            busId = getIntent().getIntExtra(EXTRA_BUS_ID, 0);
            busNumber = getIntent().getStringExtra(EXTRA_BUS_NUMBER);
            event = getIntent().getStringExtra(EXTRA_EVENT);
            // A missing event extra defaults to first_trip, so the readings card is shown.
            if (event == null) {
                event = "first_trip";
            }
        }

        // Only a new record shows where the pre-filled crew came from.
        String crewSource = isEdit() ? null
                : getIntent().getStringExtra(EXTRA_CREW_SOURCE);
        TextView crew = findViewById(R.id.busop_crew_source);
        if (crewSource != null && !crewSource.isEmpty()) {
            crew.setText(getString(R.string.busop_crew_prefilled,
                    crewSourceLabel(this, crewSource).toLowerCase(Locale.US)));
            crew.setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.busop_bus)).setText(busNumber);
        ((TextView) findViewById(R.id.busop_event)).setText(eventLabel(this, event)
                + (isEdit() ? "  ·  " + Format.dayLabel(str(record, "op_date")) : ""));
        // An alpha of 38 out of 255 gives a faint wash of the accent colour behind the icon, while
        // the icon itself uses the full accent.
        int accent = ContextCompat.getColor(this, R.color.accent_busops);
        ViewCompat.setBackgroundTintList(findViewById(R.id.busop_icon_bg),
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 38)));
        ImageView icon = findViewById(R.id.busop_icon);
        icon.setImageResource(eventIcon(event));
        icon.setImageTintList(ColorStateList.valueOf(accent));

        // A note carries no crew, so its card is hidden.
        findViewById(R.id.busop_crew_card).setVisibility(
                "note".equals(event) ? View.GONE : View.VISIBLE);
        boolean readings = "first_trip".equals(event) || "last_trip".equals(event);
        findViewById(R.id.busop_readings).setVisibility(readings ? View.VISIBLE : View.GONE);

        EditText timeField = findViewById(R.id.busop_time);
        renderTime(timeField);
        timeField.setOnClickListener(v -> pickTime(timeField));

        // Seed the stored readings and remarks when editing.
        if (isEdit()) {
            // The isNull checks keep empty readings blank instead of showing optInt's 0.
            if (!record.isNull("odometer")) {
                ((EditText) findViewById(R.id.busop_odometer)).setText(
                        String.valueOf(record.optInt("odometer")));
            }
            if (!record.isNull("fuel_level")) {
                ((EditText) findViewById(R.id.busop_fuel)).setText(
                        String.valueOf(record.optInt("fuel_level")));
            }
            ((EditText) findViewById(R.id.busop_remarks)).setText(str(record, "remarks"));
        }

        // The terminal and crew dropdowns fill once fresh options arrive.
        OptionsCache.refresh();
        showLoading(true);
        OptionsCache.get(this, (data, error) -> {
            showLoading(false);
            // The callback can arrive after the screen has closed. With no data, the dropdowns
            // stay unfilled, and an edit cannot be saved, since it would send 0 for them.
            if (isFinishing() || isDestroyed()) return;
            if (data == null) {
                showError(getString(R.string.network_error));
                if (isEdit()) findViewById(R.id.form_save).setEnabled(false);
                return;
            }
            // Terminals are bound before crew, and both run only with fresh data, so the id lists
            // are filled from the same options payload.
            bindTerminals(data);
            bindCrew(data);
        });
    }

    // ---- Event time ----

    private void renderTime(EditText field) {
        // Format.time takes a full date-time string, so the HH:mm value is wrapped into one with
        // seconds added before formatting.
        field.setText(time == null ? getString(R.string.busop_time_now)
                : Format.time("2000-01-01 " + time + ":00"));
    }

    private void pickTime(EditText field) {
        // With no time chosen yet, the picker opens at the current Manila time; otherwise it
        // parses the hours at characters 0 to 1 and the minutes at 3 to 4.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Manila"));
        int hour = time != null ? Integer.parseInt(time.substring(0, 2)) : now.get(Calendar.HOUR_OF_DAY);
        int minute = time != null ? Integer.parseInt(time.substring(3, 5)) : now.get(Calendar.MINUTE);
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(hour)
                .setMinute(minute)
                .setTitleText(R.string.busop_time)
                .build();
        picker.addOnPositiveButtonClickListener(v -> {
            // The picker displays a 12-hour clock, but getHour returns 0 to 23, so 7:05 PM is
            // stored as "19:05".
            time = String.format(Locale.US, "%02d:%02d",
                    picker.getHour(), picker.getMinute());
            renderTime(field);
        });
        picker.show(getSupportFragmentManager(), "time");
    }

    // ---- Terminal ----

    private void bindTerminals(JSONObject data) {
        JSONArray all = data.optJSONArray("terminals");
        JSONArray mine = data.optJSONArray("my_terminals");
        List<Integer> mineIds = new ArrayList<>();
        for (int i = 0; mine != null && i < mine.length(); i++) {
            mineIds.add(mine.optInt(i));
        }
        List<String> names = new ArrayList<>();
        terminalIds.clear();
        // Only users without assigned terminals get a leading "no terminal" entry with id 0; users
        // with assigned terminals must pick one of their own.
        if (mineIds.isEmpty()) {
            names.add(getString(R.string.busop_no_terminal));
            terminalIds.add(0);
        }
        int preselect = isEdit() ? record.optInt("terminal_id") : 0;
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject terminal = all.optJSONObject(i);
            // Users with assigned terminals only see those; everyone else sees all.
            if (!mineIds.isEmpty() && !mineIds.contains(terminal.optInt("id"))) {
                continue;
            }
            terminalIds.add(terminal.optInt("id"));
            names.add(terminal.optString("name"));
        }
        // A preselected id that is not in the list gives indexOf -1, which clamps to position 0. A
        // new record without own terminals looks up 0 and so lands on "no terminal".
        terminalIndex = Math.max(0, terminalIds.indexOf(preselect));
        // A new record defaults to the first of the user's own terminals.
        if (!isEdit() && mineIds.size() >= 1) {
            // With own terminals, the "no terminal" entry is absent, so position 0 is the first of
            // the user's terminals.
            terminalIndex = 0;
        }
        FormKit.dropdown(findViewById(R.id.busop_terminal), names, terminalIndex,
                position -> terminalIndex = position);
    }

    // ---- Crew ----

    private void bindCrew(JSONObject data) {
        // Edit seeds the row's actual crew; create seeds the crew passed in
        // with the intent.
        int preDriver = isEdit() ? record.optInt("driver_id")
                : getIntent().getIntExtra(EXTRA_DRIVER_ID, 0);
        int preConductor = isEdit() ? record.optInt("conductor_id")
                : getIntent().getIntExtra(EXTRA_CONDUCTOR_ID, 0);

        // Busy drivers, or drivers on another bus's first trip, are listed
        // last with a busy label.
        JSONArray drivers = data.optJSONArray("drivers");
        List<String> names = new ArrayList<>();
        List<String> busyNames = new ArrayList<>();
        List<Integer> busyIds = new ArrayList<>();
        driverIds.clear();
        // The "none" entry with id 0 always sits first, so a 0 pre-selection resolves to it.
        names.add(getString(R.string.busop_none));
        driverIds.add(0);
        for (int i = 0; drivers != null && i < drivers.length(); i++) {
            JSONObject driver = drivers.optJSONObject(i);
            String name = Format.titleCase(driver.optString("name"));
            // A first trip on this same bus does not count as busy, so the current crew stays
            // selectable when editing.
            boolean onAnotherRow = !driver.isNull("first_trip_bus_id")
                    && driver.optInt("first_trip_bus_id") != busId;
            if (driver.optBoolean("busy") || onAnotherRow) {
                busyNames.add(getString(R.string.busop_busy, name));
                busyIds.add(driver.optInt("id"));
            } else {
                names.add(name);
                driverIds.add(driver.optInt("id"));
            }
        }
        // Busy names and their ids are appended in the same order, so each position still lines up
        // with its id.
        names.addAll(busyNames);
        driverIds.addAll(busyIds);
        // A pre-selected driver who is missing from the options falls back to "none".
        driverIndex = Math.max(0, driverIds.indexOf(preDriver));
        FormKit.searchable(findViewById(R.id.busop_driver),
                getString(R.string.busop_driver), names, driverIndex,
                position -> driverIndex = position);

        JSONArray conductors = data.optJSONArray("conductors");
        names = new ArrayList<>();
        List<String> lockedOrBusy = new ArrayList<>();
        List<Integer> lockedOrBusyIds = new ArrayList<>();
        conductorIds.clear();
        names.add(getString(R.string.busop_none));
        conductorIds.add(0);
        for (int i = 0; conductors != null && i < conductors.length(); i++) {
            JSONObject conductor = conductors.optJSONObject(i);
            String name = Format.titleCase(conductor.optString("name"));
            // A conductor assigned to another bus, or on another bus's first
            // trip, is busy; locked conductors get their own label.
            boolean onAnotherRow = (!conductor.isNull("bus_id")
                            && conductor.optInt("bus_id") != busId)
                    || (!conductor.isNull("first_trip_bus_id")
                            && conductor.optInt("first_trip_bus_id") != busId);
            if (conductor.optBoolean("locked") || onAnotherRow) {
                // Locked takes precedence over busy when choosing the label, but either way the
                // conductor is moved to the end of the list.
                lockedOrBusy.add(conductor.optBoolean("locked")
                        ? getString(R.string.busop_locked, name)
                        : getString(R.string.busop_busy, name));
                lockedOrBusyIds.add(conductor.optInt("id"));
            } else {
                names.add(name);
                conductorIds.add(conductor.optInt("id"));
            }
        }
        names.addAll(lockedOrBusy);
        conductorIds.addAll(lockedOrBusyIds);
        // The same fallback as for drivers: an unmatched conductor id selects "none".
        conductorIndex = Math.max(0, conductorIds.indexOf(preConductor));
        FormKit.searchable(findViewById(R.id.busop_conductor),
                getString(R.string.busop_conductor), names, conductorIndex,
                position -> conductorIndex = position);
    }

    // ---- Save ----

    @Override protected String collect(Map<String, String> body) {
        if (!isEdit()) {
            // Only a new record sends the bus and event type.
            body.put("bus_id", String.valueOf(busId));
            body.put("event_type", event);
        }
        // An empty time is sent when none was picked.
        body.put("event_time", time == null ? "" : time);
        // terminalIndex is -1 until options load, so the range check sends "0" in that case.
        body.put("terminal_id", (terminalIndex >= 0 && terminalIndex < terminalIds.size())
                ? String.valueOf(terminalIds.get(terminalIndex)) : "0");
        // Before options load, the crew lists are empty, so the size check sends "0" instead of
        // failing on an empty list.
        body.put("driver_id", driverIndex < driverIds.size()
                ? String.valueOf(driverIds.get(driverIndex)) : "0");
        body.put("conductor_id", conductorIndex < conductorIds.size()
                ? String.valueOf(conductorIds.get(conductorIndex)) : "0");

        body.put("odometer", FormKit.text(findViewById(R.id.busop_odometer)));
        String fuel = FormKit.text(findViewById(R.id.busop_fuel));
        // Fuel level is a percentage.
        if (!fuel.isEmpty() && Integer.parseInt(fuel) > 100) {
            FormKit.markError(findViewById(R.id.busop_fuel_layout));
            return getString(R.string.busop_fuel);
        }
        body.put("fuel_level", fuel);
        body.put("remarks", FormKit.text(findViewById(R.id.busop_remarks)));
        return null;
    }

    /**
     * After a new first trip is saved and a slip printer is available, asks
     * whether to print the rollout slip; the screen finishes once the user
     * answers.
     */
    @Override protected boolean onSaved(ApiResult result) {
        // The saved row is read from result.data.record and may be absent, in which case no print
        // is offered.
        JSONObject row = null;
        if (result.data != null) {
            row = result.data.optJSONObject("record");
        }
        if (!isEdit() && row != null && "first_trip".equals(row.optString("event_type"))
                && RolloutSlip.available(this)) {
            // row is reassigned above, so the lambda needs this separate copy that is never
            // reassigned.
            JSONObject slipRow = row;
            new MaterialAlertDialogBuilder(
                    this, R.style.ThemeOverlay_PERJODA_Dialog)
                    .setTitle(R.string.busops_print_prompt_title)
                    .setMessage(getString(R.string.busops_print_prompt_body,
                            row.optString("bus_number"),
                            RolloutSlip.printerName(this)))
                    .setNegativeButton(R.string.busops_skip, (d, w) ->
                            finishWithMessage(result.message))
                    .setPositiveButton(R.string.busops_print, (d, w) -> {
                        RolloutSlip.print(this, findViewById(R.id.form_root), slipRow);
                        finishWithMessage(result.message);
                    })
                    .setCancelable(false)
                    .show();
            // Returning false leaves closing to the dialog. Both buttons call finishWithMessage,
            // and setCancelable(false) means one of them must be tapped.
            return false;
        }
        return true;
    }
}
