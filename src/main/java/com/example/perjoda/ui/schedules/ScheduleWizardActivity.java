/*
 * Runs a five-step wizard that creates a crew schedule, or edits one when a schedule JSON arrives
 * in the launching intent. A first options request fills the shift, terminal and route dropdowns.
 * Once a date is set, a second request with that date returns the buses, drivers and conductors,
 * and any earlier pick that is missing or unavailable is dropped. The three pick steps share one
 * list and adapter, whose click callback writes into the id for the current `step`. The review
 * step posts everything to the save endpoint, and the `busy` flag blocks Back and Next while a
 * request is in flight.
 */
package com.example.perjoda.ui.schedules;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.DetailCards;
import com.example.perjoda.ui.common.FormKit;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 5-step schedule wizard: details → pick bus → pick driver →
 * pick conductor → review/save.
 */
public class ScheduleWizardActivity extends AppCompatActivity {

    /**
     * Holds the JSON text of an existing schedule. If it is present and parses, the wizard is in
     * edit mode: it changes the header title, prefills the fields and sets `scheduleId`. Text that
     * fails to parse leaves `card` null, which means a new schedule.
     */
    public static final String EXTRA_CARD = "card";
    /**
     * Read only when no card is given. The default of 0 means no preselected bus, and a
     * preselected bus is still dropped in `loadWindow` if it is unavailable.
     */
    public static final String EXTRA_BUS_ID = "bus_id";

    /**
     * The step numbers run from 1 to 5 with no gaps. This lets `goBack` use `step - 1`, lets the
     * progress bar take the number directly, and lets `showStep` index its names array by step.
     */
    private static final int STEP_DETAILS = 1;
    private static final int STEP_BUS = 2;
    private static final int STEP_DRIVER = 3;
    private static final int STEP_CONDUCTOR = 4;
    private static final int STEP_REVIEW = 5;

    private View root, errorBanner, stepDetails, stepPick, stepReview;
    private LinearProgressIndicator progress;
    private TextView errorText, subtitle, pickHint, overnight;
    private MaterialButton back, next;
    private LinearLayout review;
    private BrandLoaderView loader;

    private TextInputEditText dateField, startField, endField, notesField;
    private TextInputLayout dateLayout, startLayout, endLayout;
    private AutoCompleteTextView shiftView, terminalView, routeView;
    private EditText reasonField;
    private PickRowAdapter pickAdapter;

    private JSONObject card;
    private int step = STEP_DETAILS;
    /**
     * True while `loadStatic`, `loadWindow` or `save` waits for a response. `goBack` and `goNext`
     * return early while it is set. `loadWindowThen` does not set it.
     */
    private boolean busy;

    /**
     * Every id uses 0 for "none". A `scheduleId` above 0 means editing, and `goNext` treats a pick
     * id of 0 or less as not chosen.
     */
    private int scheduleId, shiftId, terminalId, busId, driverId, conductorId;
    /**
     * Times are 24-hour "HH:mm" strings and the date is "yyyy-MM-dd". Zero-padding keeps string
     * comparison in time order.
     */
    private String opDate = "", startTime = "", endTime = "";
    /**
     * Routes are matched by these origin and destination strings, because route options carry no
     * id.
     */
    private String routeFrom = "", routeTo = "";

    /** Option lists, persisted across steps. */
    private JSONArray shifts = new JSONArray();
    private JSONArray terminals = new JSONArray();
    private JSONArray routes = new JSONArray();
    private JSONArray buses = new JSONArray();
    private JSONArray drivers = new JSONArray();
    private JSONArray conductors = new JSONArray();
    /**
     * Returned by the dated options request and shown in each pick step's hint through
     * `CrewWindow.label`.
     */
    private String windowStart = "", windowEnd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the activity signs out and returns before `setContentView`, so no view
        // fields are bound.
        if (!TokenStore.isLoggedIn(this)) {
            SessionGuard.signOut(this, null);
            return;
        }
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_schedule_wizard);
        root = findViewById(R.id.wiz_root);
        SystemBars.padSplit(root, findViewById(R.id.wiz_header));

        String cardJson = getIntent().getStringExtra(EXTRA_CARD);
        if (cardJson != null) {
            try {
                card = new JSONObject(cardJson);
            } catch (JSONException ignored) {
                card = null;
            }
        }

        ((TextView) findViewById(R.id.header_title))
                .setText(card != null ? R.string.schedules_edit : R.string.schedules_new);
        subtitle = findViewById(R.id.header_subtitle);
        subtitle.setVisibility(View.VISIBLE);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());

        progress = findViewById(R.id.wiz_progress);
        errorBanner = findViewById(R.id.wiz_error);
        errorText = findViewById(R.id.wiz_error_text);
        stepDetails = findViewById(R.id.wiz_step_details);
        stepPick = findViewById(R.id.wiz_step_pick);
        stepReview = findViewById(R.id.wiz_step_review);
        pickHint = findViewById(R.id.wiz_pick_hint);
        review = findViewById(R.id.wiz_review);
        back = findViewById(R.id.wiz_back);
        next = findViewById(R.id.wiz_next);
        loader = BrandLoaderView.attach(this,
                findViewById(R.id.wiz_header), getString(R.string.loader_working));

        dateField = findViewById(R.id.wiz_date);
        startField = findViewById(R.id.wiz_start);
        endField = findViewById(R.id.wiz_end);
        notesField = findViewById(R.id.wiz_notes);
        dateLayout = findViewById(R.id.wiz_date_layout);
        startLayout = findViewById(R.id.wiz_start_layout);
        endLayout = findViewById(R.id.wiz_end_layout);
        shiftView = findViewById(R.id.wiz_shift);
        terminalView = findViewById(R.id.wiz_terminal);
        routeView = findViewById(R.id.wiz_route);
        overnight = findViewById(R.id.wiz_overnight);

        // Terminal, route and notes are not asked for in this wizard.
        hideOptionalField(terminalView, routeView, notesField);

        RecyclerView pickList = findViewById(R.id.wiz_pick_list);
        pickList.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.list_columns)));
        // One adapter serves the bus, driver and conductor steps. The click stores the row id in
        // the field that matches the current step and hides any error left by a failed Next.
        pickAdapter = new PickRowAdapter(row -> {
            if (step == STEP_BUS) busId = row.id;
            else if (step == STEP_DRIVER) driverId = row.id;
            else if (step == STEP_CONDUCTOR) conductorId = row.id;
            errorBanner.setVisibility(View.GONE);
        });
        pickList.setAdapter(pickAdapter);

        // Edit mode copies the card's values into fields. A new schedule starts on the day that
        // `Format.calendarDate(0)` gives, the same value `pickDate` treats as today.
        if (card != null) {
            prefill();
        } else {
            opDate = Format.calendarDate(0);
            // Optional bus preselected by the caller.
            busId = getIntent().getIntExtra(EXTRA_BUS_ID, 0);
        }

        dateField.setOnClickListener(v -> pickDate());
        startField.setOnClickListener(v -> pickTime(true));
        endField.setOnClickListener(v -> pickTime(false));

        back.setOnClickListener(v -> goBack());
        next.setOnClickListener(v -> goNext());

        // Renders prefilled values before the options arrive. `bindDropdowns` later selects the
        // entries that match the stored ids.
        renderDetails();
        showStep(STEP_DETAILS);
        loadStatic();
    }

    @Override
    public void onBackPressed() {
        // The system Back button steps back through the wizard, and only closes the screen from
        // the first step.
        if (step > STEP_DETAILS) {
            goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Null JSON values become 0 or "", so every later check can rely on those as "unset". A null
     * shift id becomes 0, which selects the custom-time entry.
     */
    private void prefill() {
        scheduleId = card.optInt("schedule_id");
        opDate = card.optString("op_date");
        startTime = hhmm(card.optString("start_at"));
        endTime = hhmm(card.optString("end_at"));
        shiftId = card.isNull("shift_schedule_id") ? 0 : card.optInt("shift_schedule_id");
        JSONObject terminal = card.optJSONObject("terminal");
        terminalId = terminal != null ? terminal.optInt("id") : 0;
        routeFrom = card.isNull("coverage_origin") ? "" : card.optString("coverage_origin");
        routeTo = card.isNull("coverage_destination") ? "" : card.optString("coverage_destination");
        JSONObject bus = card.optJSONObject("bus");
        busId = bus != null ? bus.optInt("id") : 0;
        JSONObject driver = card.optJSONObject("driver");
        driverId = driver != null ? driver.optInt("id") : 0;
        JSONObject conductor = card.optJSONObject("conductor");
        conductorId = conductor != null ? conductor.optInt("id") : 0;
        notesField.setText(card.isNull("notes") ? "" : card.optString("notes"));
    }

    /** "yyyy-MM-dd HH:mm:ss" -> "HH:mm"; empty when too short. */
    private static String hhmm(String timestamp) {
        // Takes characters 11 to 15 of a full timestamp. For example, "... 07:30:00" gives
        // "07:30", and anything shorter than 16 characters gives "".
        return timestamp != null && timestamp.length() >= 16 ? timestamp.substring(11, 16) : "";
    }

    /**
     * Sends no parameters and uses only the shifts, terminals and routes. The crew lists come
     * later from `loadWindow`.
     */
    private void loadStatic() {
        setBusy(true);
        ApiClient.get(this, "api/portal/schedules/options.php", null, result -> {
            // The callback may run after the activity has closed, so it stops before touching any
            // view.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            setBusy(false);
            // A true result means `SessionGuard` has already dealt with the response, so nothing
            // else is done.
            if (SessionGuard.handle(this, result)) {
                return;
            }
            if (!result.success || result.data == null) {
                showError(Ui.message(this, result));
                return;
            }
            shifts = arr(result.data, "shifts");
            terminals = arr(result.data, "terminals");
            routes = arr(result.data, "routes");
            bindDropdowns();
        });
    }

    private void bindDropdowns() {
        // Shift templates + a trailing "custom times" entry — picking an
        // actual shift fills the time fields, "custom" leaves them
        // for the pickers.
        List<String> shiftLabels = new ArrayList<>();
        // The default is the index of the trailing custom entry, so a `shiftId` that matches
        // nothing, including 0, selects "custom". With three shifts, indexes 0 to 2 are shifts and
        // 3 is custom.
        int shiftSelected = shifts.length();
        for (int i = 0; i < shifts.length(); i++) {
            JSONObject shift = shifts.optJSONObject(i);
            // Shift times are "HH:mm". A dummy date and ":00" are added so that `Format.time`
            // receives a full timestamp.
            shiftLabels.add(shift.optString("name") + "  (" + Format.time("2000-01-01 "
                    + shift.optString("time_from") + ":00") + " – " + Format.time("2000-01-01 "
                    + shift.optString("time_to") + ":00") + ")");
            if (shift.optInt("id") == shiftId) {
                shiftSelected = i;
            }
        }
        shiftLabels.add(getString(R.string.schedule_custom_time));
        FormKit.dropdown(shiftView, shiftLabels, shiftSelected, index -> {
            // A real shift copies its id and times. The custom entry clears only `shiftId` and
            // keeps whatever times are already set.
            if (index < shifts.length()) {
                JSONObject shift = shifts.optJSONObject(index);
                shiftId = shift.optInt("id");
                startTime = shift.optString("time_from");
                endTime = shift.optString("time_to");
            } else {
                shiftId = 0;
            }
            renderDetails();
        });

        List<String> terminalLabels = new ArrayList<>();
        // "No terminal" sits at index 0, so terminal i appears at label i+1 and the callback
        // subtracts 1 to map it back.
        terminalLabels.add(getString(R.string.schedule_no_terminal));
        int terminalSelected = 0;
        for (int i = 0; i < terminals.length(); i++) {
            JSONObject terminal = terminals.optJSONObject(i);
            terminalLabels.add(Format.titleCase(terminal.optString("name")));
            if (terminal.optInt("id") == terminalId) {
                terminalSelected = i + 1;
            }
        }
        FormKit.dropdown(terminalView, terminalLabels, terminalSelected,
                index -> terminalId = index == 0 ? 0 : terminals.optJSONObject(index - 1).optInt("id"));

        List<String> routeLabels = new ArrayList<>();
        routeLabels.add(getString(R.string.schedule_no_route));
        int routeSelected = 0;
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            routeLabels.add(route.optString("origin") + " → " + route.optString("destination"));
            // A route is selected only when both its origin and its destination equal the stored
            // pair.
            if (route.optString("origin").equals(routeFrom)
                    && route.optString("destination").equals(routeTo)) {
                routeSelected = i + 1;
            }
        }
        FormKit.dropdown(routeView, routeLabels, routeSelected, index -> {
            routeFrom = index == 0 ? "" : routes.optJSONObject(index - 1).optString("origin");
            routeTo = index == 0 ? "" : routes.optJSONObject(index - 1).optString("destination");
        });
    }

    private void renderDetails() {
        dateField.setText(opDate.isEmpty() ? "" : Format.calendarDayLabel(opDate)
                + " · " + Format.date(opDate + " 00:00:00"));
        startField.setText(startTime.isEmpty() ? "" : Format.time("2000-01-01 " + startTime + ":00"));
        endField.setText(endTime.isEmpty() ? "" : Format.time("2000-01-01 " + endTime + ":00"));
        // An end at or before the start runs into the next day.
        boolean overnightNow = !startTime.isEmpty() && !endTime.isEmpty() && endTime.compareTo(startTime) <= 0;
        overnight.setVisibility(overnightNow ? View.VISIBLE : View.GONE);
    }

    /** Date picker that disallows days before today. */
    private void pickDate() {
        // `MaterialDatePicker` works in UTC-midnight milliseconds. Parsing and formatting in UTC
        // keeps the chosen day from shifting by the device's offset.
        SimpleDateFormat utcDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        long today;
        long selection;
        try {
            today = utcDay.parse(Format.calendarDate(0)).getTime();
            if (!opDate.isEmpty()) {
                selection = utcDay.parse(opDate).getTime();
            } else {
                selection = today;
            }
        } catch (Exception e) {
            // If either date fails to parse, the picker opens on the library's today and uses it
            // as the earliest allowed day.
            today = MaterialDatePicker.todayInUtcMilliseconds();
            selection = today;
        }
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.schedule_date)
                .setSelection(selection)
                .setCalendarConstraints(new CalendarConstraints.Builder()
                        .setValidator(DateValidatorPointForward.from(today)).build())
                .build();
        picker.addOnPositiveButtonClickListener(sel -> {
            if (sel == null) {
                return;
            }
            // Converts the UTC selection back to "yyyy-MM-dd" with the same formatter.
            opDate = utcDay.format(new Date(sel));
            dateLayout.setError(null);
            renderDetails();
        });
        picker.show(getSupportFragmentManager(), "date");
    }

    private void pickTime(boolean start) {
        String current = start ? startTime : endTime;
        // An empty start opens at 05:00 and an empty end at 14:00. A stored value is split by
        // position, which assumes "HH:mm".
        int hour = current.isEmpty() ? (start ? 5 : 14) : Integer.parseInt(current.substring(0, 2));
        int minute = current.isEmpty() ? 0 : Integer.parseInt(current.substring(3, 5));
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(hour).setMinute(minute)
                .setTitleText(start ? R.string.schedule_start : R.string.schedule_end)
                .build();
        picker.addOnPositiveButtonClickListener(v -> {
            // `getHour` returns 0 to 23 even though the clock shows 12-hour time, so the stored
            // value stays 24-hour and zero-padded.
            String time = String.format(Locale.US, "%02d:%02d", picker.getHour(), picker.getMinute());
            if (start) {
                startTime = time;
            } else {
                endTime = time;
            }
            (start ? startLayout : endLayout).setError(null);
            // A time set by hand no longer belongs to a template, so the shift becomes custom.
            // Passing false to `setText` stops the dropdown from filtering and popping up.
            shiftId = 0;
            shiftView.setText(getString(R.string.schedule_custom_time), false);
            renderDetails();
        });
        picker.show(getSupportFragmentManager(), "time");
    }

    private void showStep(int to) {
        step = to;
        errorBanner.setVisibility(View.GONE);
        // The progress bar takes the step number as its value.
        progress.setProgressCompat(to, true);

        // Index 0 is a placeholder so that `names[to]` lines up with the step numbers.
        int[] names = {0, R.string.schedule_step_details, R.string.schedule_step_bus,
                R.string.schedule_step_driver, R.string.schedule_step_conductor, R.string.schedule_step_review};
        // The last step, STEP_REVIEW, doubles as the step count.
        subtitle.setText(getString(R.string.schedule_step_of, to, STEP_REVIEW, getString(names[to])));

        stepDetails.setVisibility(to == STEP_DETAILS ? View.VISIBLE : View.GONE);
        // Steps 2 to 4 share one panel, and only the list contents change.
        stepPick.setVisibility(to >= STEP_BUS && to <= STEP_CONDUCTOR ? View.VISIBLE : View.GONE);
        stepReview.setVisibility(to == STEP_REVIEW ? View.VISIBLE : View.GONE);

        back.setText(to == STEP_DETAILS ? R.string.action_cancel : R.string.schedule_back);
        next.setText(to == STEP_REVIEW ? R.string.schedule_save : R.string.schedule_next);
        next.setIconResource(to == STEP_REVIEW ? R.drawable.ic_check_circle : R.drawable.ic_arrow_forward);

        // The list is rebuilt on every entry to a pick step, including on the way back, with that
        // step's current selection highlighted.
        if (to == STEP_BUS) {
            fillPick(buses, busId, R.drawable.ic_bus, R.color.accent_dispatch, R.string.schedule_pick_bus_hint);
        } else if (to == STEP_DRIVER) {
            fillPick(drivers, driverId, R.drawable.ic_car, R.color.accent_drivers, R.string.schedule_pick_driver_hint);
        } else if (to == STEP_CONDUCTOR) {
            fillPick(conductors, conductorId, R.drawable.ic_ticket,
                    R.color.accent_conductors, R.string.schedule_pick_conductor_hint);
        } else if (to == STEP_REVIEW) {
            renderReview();
        }
    }

    private void goBack() {
        if (busy) {
            return;
        }
        if (step == STEP_DETAILS) {
            finish();
            return;
        }
        showStep(step - 1);
    }

    private void goNext() {
        if (busy) {
            return;
        }
        hideKeyboard();
        switch (step) {
            case STEP_DETAILS:
                // Details does not move forward here. `loadWindow` moves to the bus step only
                // after its request succeeds.
                if (validateDetails()) {
                    loadWindow();
                }
                break;
            case STEP_BUS:
                // An error stays on the current step until a row is picked, and the pick clears
                // the banner.
                if (busId <= 0) { showError(getString(R.string.schedule_pick_bus)); break; }
                showStep(STEP_DRIVER);
                break;
            case STEP_DRIVER:
                if (driverId <= 0) { showError(getString(R.string.schedule_pick_driver)); break; }
                showStep(STEP_CONDUCTOR);
                break;
            case STEP_CONDUCTOR:
                if (conductorId <= 0) { showError(getString(R.string.schedule_pick_conductor)); break; }
                showStep(STEP_REVIEW);
                break;
            // Only `STEP_REVIEW` reaches this branch, so Next acts as Save.
            default:
                save();
                break;
        }
    }

    private boolean validateDetails() {
        // Only the date is required.
        if (opDate.isEmpty()) {
            // A one-space error puts the date field into its error state, while the banner carries
            // the readable text.
            dateLayout.setError(" ");
            showError(getString(R.string.schedule_date));
            return false;
        }
        return true;
    }

    /** Step 1 -> 2: pull the except-filtered availability window. */
    private void loadWindow() {
        // Uses the same endpoint as `loadStatic`, adding the date and, when editing, this
        // schedule's id as `except_id`.
        Map<String, String> params = new HashMap<>();
        params.put("op_date", opDate);
        if (scheduleId > 0) {
            params.put("except_id", String.valueOf(scheduleId));
        }

        setBusy(true);
        ApiClient.get(this, "api/portal/schedules/options.php", params, result -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            setBusy(false);
            if (SessionGuard.handle(this, result)) {
                return;
            }
            if (!result.success || result.data == null) {
                showError(Ui.message(this, result));
                return;
            }
            buses = arr(result.data, "buses");
            drivers = arr(result.data, "drivers");
            conductors = arr(result.data, "conductors");
            windowStart = result.data.optString("start_at");
            windowEnd = result.data.optString("end_at");

            // Drop picks that are missing or unavailable in the fresh window.
            if (!available(buses, busId)) {
                busId = 0;
            }
            if (!available(drivers, driverId)) {
                driverId = 0;
            }
            if (!available(conductors, conductorId)) {
                conductorId = 0;
            }
            showStep(STEP_BUS);
        });
    }

    /** True when the id is in the list and not marked unavailable. */
    private static boolean available(JSONArray people, int id) {
        // Stops at the first matching id and returns whether its reason is null. An id that is not
        // in the list, such as 0, gives false.
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (person.optInt("id") == id) {
                return person.isNull("unavailable_reason");
            }
        }
        return false;
    }

    private void fillPick(JSONArray people, int selected, int icon, int accent, int hint) {
        // The hint string gets the window label as its format argument.
        pickHint.setText(getString(hint, CrewWindow.label(windowStart, windowEnd)));

        List<PickRowAdapter.Row> available = new ArrayList<>();
        List<PickRowAdapter.Row> unavailable = new ArrayList<>();
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            String reason = person.isNull("unavailable_reason") ? null
                    : person.optString("unavailable_reason");
            PickRowAdapter.Row row;
            // Reference equality tells the bus list apart, because `showStep` passes the field
            // arrays themselves.
            if (people == buses) {
                String detail = person.isNull("plate_number") ? "" : person.optString("plate_number");
                // A status is added only when it is present and not "Active". If there is no
                // plate, the status becomes the whole detail.
                if (!person.isNull("status") && !"Active".equals(person.optString("status"))) {
                    String status = person.optString("status");
                    detail = detail.isEmpty() ? status : detail + " · " + status;
                }
                row = new PickRowAdapter.Row(person.optInt("id"), person.optString("bus_number"), detail, reason);
            } else {
                String detail = person.isNull("employee_id") ? "" : person.optString("employee_id");
                row = new PickRowAdapter.Row(person.optInt("id"),
                        Format.titleCase(person.optString("name")), detail, reason);
            }
            (reason == null ? available : unavailable).add(row);
        }

        // Available entries first — the ones you can pick lead the list.
        available.addAll(unavailable);
        pickAdapter.set(available, selected, icon, accent);
    }

    private void renderReview() {
        // The review is rebuilt from the current ids every time it is entered, so changes made on
        // earlier steps show up.
        review.removeAllViews();
        LinearLayout identity = DetailCards.card(review, null);
        TextView reviewTag = new TextView(this);
        reviewTag.setText(R.string.schedule_review_badge);
        reviewTag.setTextAppearance(R.style.TextAppearance_PERJODA_SectionLabel);
        identity.addView(reviewTag);
        TextView identityTitle = new TextView(this);
        // `label` returns "—" when the bus id matches no entry.
        identityTitle.setText(label(buses, busId, true));
        identityTitle.setTextSize(26f);
        identityTitle.setTypeface(Typeface.DEFAULT_BOLD);
        identityTitle.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
        identityTitle.setPadding(0, DetailCards.dp(this, 6f), 0, 0);
        identity.addView(identityTitle);

        DetailCards.text(identity, Format.calendarDayLabel(opDate) + " · " + Format.date(opDate + " 00:00:00")
                + " · " + getString(R.string.schedule_whole_day_short), R.color.perjoda_muted, 14f);

        LinearLayout crew = DetailCards.card(review, getString(R.string.dispatch_crew));
        DetailCards.row(crew, getString(R.string.dispatch_driver), label(drivers, driverId, false));
        DetailCards.divider(crew);
        DetailCards.row(crew, getString(R.string.dispatch_conductor), label(conductors, conductorId, false));

        LinearLayout departure = DetailCards.card(review, getString(R.string.schedule_review_departure));
        DetailCards.text(departure, getString(R.string.schedule_review_dispatcher_sets),
                R.color.perjoda_muted, 13f);

        LinearLayout notes = DetailCards.card(review, null);
        DetailCards.text(notes, getString(R.string.schedule_review_note), R.color.perjoda_muted, 13f);

        // The reason field exists only when editing. It is recreated on each review, and `save`
        // sends it only when it is non-null.
        if (scheduleId > 0) {
            reasonField = new EditText(this);
            reasonField.setHint(R.string.schedule_change_reason);
            reasonField.setTextSize(14f);
            notes.addView(reasonField);
        }
    }

    private String label(JSONArray people, int id, boolean bus) {
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (person.optInt("id") == id) {
                return bus ? person.optString("bus_number") : Format.titleCase(person.optString("name"));
            }
        }
        return "—";
    }

    private void save() {
        Map<String, String> params = new HashMap<>();
        // The id is sent only for an existing schedule.
        if (scheduleId > 0) {
            params.put("id", String.valueOf(scheduleId));
        }
        params.put("op_date", opDate);
        params.put("bus_id", String.valueOf(busId));
        params.put("driver_id", String.valueOf(driverId));
        params.put("conductor_id", String.valueOf(conductorId));
        // A custom time sends `shift_id` 0 together with the chosen times, which may be empty.
        params.put("shift_id", String.valueOf(shiftId));
        params.put("start_time", startTime);
        params.put("end_time", endTime);
        if (reasonField != null) {
            params.put("reason", reasonField.getText().toString().trim());
        }

        setBusy(true);
        ApiClient.post(this, "api/portal/schedules/save.php", params, result -> {
            // When `SessionGuard` handles the response, the return happens before
            // `setBusy(false)`.
            if (isFinishing() || isDestroyed() || SessionGuard.handle(this, result)) {
                return;
            }
            setBusy(false);

            if (result.success) {
                // Hands the server's message back to the caller under "result_message".
                setResult(RESULT_OK, new Intent().putExtra("result_message", result.message));
                finish();
                return;
            }

            // A missing field key gives "", which falls through to the plain error banner.
            String field = result.data == null ? "" : result.data.optString("field", "");
            String message = Ui.message(this, result);
            switch (field) {
                // The server rejected this pick: clear it, refetch the
                // window and land back on the step that failed.
                case "bus_id":
                    busId = 0;
                    loadWindowThen(STEP_BUS, message);
                    break;
                case "driver_id":
                    driverId = 0;
                    loadWindowThen(STEP_DRIVER, message);
                    break;
                case "conductor_id":
                    conductorId = 0;
                    loadWindowThen(STEP_CONDUCTOR, message);
                    break;
                default:
                    showError(message);
                    break;
            }
        });
    }

    /**
     * Repeats the `loadWindow` request for the same date. It does not toggle `busy`, update the
     * window times or re-check the other picks. If the request fails, the old lists stay and it
     * still moves to the step.
     */
    private void loadWindowThen(int to, String message) {
        Map<String, String> params = new HashMap<>();
        params.put("op_date", opDate);
        if (scheduleId > 0) {
            params.put("except_id", String.valueOf(scheduleId));
        }
        ApiClient.get(this, "api/portal/schedules/options.php", params, result -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (result.success && result.data != null) {
                buses = arr(result.data, "buses");
                drivers = arr(result.data, "drivers");
                conductors = arr(result.data, "conductors");
            }
            showStep(to);
            // `showStep` hides the banner, so the message has to be shown after it.
            showError(message);
        });
    }

    private static JSONArray arr(JSONObject object, String key) {
        // A missing key becomes an empty array, so callers can loop over the result without a null
        // check.
        JSONArray value = object.optJSONArray(key);
        return value != null ? value : new JSONArray();
    }

    private void showError(String message) {
        errorText.setText(message);
        errorBanner.setVisibility(View.VISIBLE);
    }

    /**
     * Disables both buttons and toggles the loader together with the flag that `goBack` and
     * `goNext` check.
     */
    private void setBusy(boolean running) {
        busy = running;
        next.setEnabled(!running);
        back.setEnabled(!running);
        loader.setLoading(running);
    }

    /** Hides the TextInputLayout that encloses each field, if there is one. */
    private void hideOptionalField(View... fields) {
        for (View field : fields) {
            View holder = field;
            // Walks up the parents until it reaches a `TextInputLayout`, because each field sits
            // inside that layout's inner containers. If the walk runs out of parents, the field is
            // left as it is.
            while (holder != null && !(holder instanceof TextInputLayout)) {
                holder = holder.getParent() instanceof View ? (View) holder.getParent() : null;
            }
            if (holder != null) {
                holder.setVisibility(View.GONE);
            }
        }
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus == null) {
            return;
        }
        // Hides the keyboard for the focused view, then clears focus so it does not reopen.
        InputMethodManager input = getSystemService(InputMethodManager.class);
        if (input != null) {
            input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        focus.clearFocus();
    }
}
