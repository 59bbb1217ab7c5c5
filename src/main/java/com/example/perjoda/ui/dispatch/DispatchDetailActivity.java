/*
 * Shows one schedule's dispatch state, loaded from the detail endpoint, and lets the dispatcher
 * mark or clear the driver's check-in, release the schedule (first picking origin and destination
 * when the server offers start choices) and cancel a released dispatch. onCreate binds the views
 * and calls load(); a successful load stores the response in data and render() rebuilds every card
 * before renderBar() decides which bottom buttons appear. Every action goes through release() or
 * post(), which set busy, wait for the server and then call load() again. Shared state: data holds
 * the latest response, releaseKey survives recreation through saved state, busy gates the buttons,
 * and resultMessage is handed back to the caller in finish().
 */
package com.example.perjoda.ui.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.DetailCards;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatch detail and release.
 *
 * <p>Shows the bus, its readiness, the expected driver and conductor and
 * whether each has checked in. The dispatcher can mark the driver present
 * or clear the check-in, release the schedule and cancel a release.
 */
public class DispatchDetailActivity extends AppCompatActivity {

    /**
     * Intent extra holding the schedule id. open() writes it and onCreate reads it, falling back
     * to 0 when it is absent.
     */
    private static final String EXTRA_SCHEDULE_ID = "schedule_id";
    /**
     * Bundle key for a pending release key, so a recreated activity retries a release with the
     * same idempotency key.
     */
    private static final String STATE_KEY = "release_key";

    /**
     * Builds the intent that starts this screen for one schedule id.
     */
    public static Intent open(Context context, int scheduleId) {
        return new Intent(context, DispatchDetailActivity.class)
                .putExtra(EXTRA_SCHEDULE_ID, scheduleId);
    }

    /**
     * Schedule id from the launch intent. It is sent unchanged with the detail and release
     * requests.
     */
    private int scheduleId;
    /**
     * Latest successful detail response. It stays null until the first load succeeds, which is why
     * setBusy checks it before redrawing the bar. A failed reload leaves the previous response in
     * place.
     */
    private JSONObject data;

    private View root;
    private SwipeRefreshLayout refresh;
    private BrandLoaderView loader;
    private LinearLayout body;

    /**
     * Message of the last successful action, reported back to the caller
     * in finish().
     */
    private String resultMessage;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a stored login the activity signs out and returns before setContentView, so no
        // view field is ever assigned.
        if (!TokenStore.isLoggedIn(this)) {
            SessionGuard.signOut(this, null);
            return;
        }
        scheduleId = getIntent().getIntExtra(EXTRA_SCHEDULE_ID, 0);
        // Restores the key of a release attempt that got no answer before the activity was
        // recreated, so a retry sends the same key.
        if (state != null) {
            releaseKey = state.getString(STATE_KEY);
        }

        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_detail);
        root = findViewById(R.id.detail_root);
        SystemBars.padSplit(root, findViewById(R.id.detail_header));

        ((TextView) findViewById(R.id.header_title)).setText(R.string.dispatch_detail_title);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());

        refresh = findViewById(R.id.detail_refresh);
        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_blue));
        // Pull-to-refresh reruns load(). load() skips the branded loader while the swipe spinner
        // is already showing.
        refresh.setOnRefreshListener(this::load);

        body = findViewById(R.id.detail_body);
        // The bar buttons and hint must be bound before load(), because renderBar and setBusy use
        // them as soon as a reply arrives.
        primary = findViewById(R.id.detail_primary);
        secondary = findViewById(R.id.detail_secondary);
        barHint = findViewById(R.id.detail_bar_hint);

        loader = BrandLoaderView.attach(this, findViewById(R.id.detail_header),
                getString(R.string.loader_loading));
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only a pending key is saved. Once the server has answered, release() clears the key and
        // nothing is stored.
        super.onSaveInstanceState(state);
        if (releaseKey != null) {
            state.putString(STATE_KEY, releaseKey);
        }
    }

    /**
     * Delivers the result message on every exit from this activity.
     */
    @Override
    public void finish() {
        // Only a successful release or post sets resultMessage, so leaving without a successful
        // action returns no result from here.
        if (resultMessage != null) {
            setResult(RESULT_OK, new Intent().putExtra("result_message", resultMessage));
        }
        super.finish();
    }

    // ---------------------------------------------------------------- Load

    private void load() {
        Map<String, String> query = new HashMap<>();
        query.put("schedule_id", String.valueOf(scheduleId));

        // When the user pulled to refresh, the swipe spinner is already visible, so the branded
        // loader is not shown as well.
        if (!refresh.isRefreshing()) {
            loader.setLabel(getString(R.string.loader_loading));
            loader.setLoading(true);
        }

        ApiClient.get(this, "api/portal/dispatch/detail.php", query, result -> {
            // The reply can arrive after the screen has closed. Dropping it here keeps the code
            // from touching views of a finished activity.
            if (isFinishing() || isDestroyed()) return;
            refresh.setRefreshing(false);
            loader.setLoading(false);
            // When SessionGuard.handle reports that it dealt with the result, nothing else in this
            // callback runs.
            if (SessionGuard.handle(this, result)) return;
            // On failure or an empty payload, the body becomes a single error card and the action
            // bar is hidden. data keeps the previous response.
            if (!result.success || result.data == null) {
                body.removeAllViews();
                DetailCards.text(DetailCards.card(body, null),
                        Ui.message(this, result), R.color.perjoda_danger, 14);
                findViewById(R.id.detail_bar).setVisibility(View.GONE);
                return;
            }
            data = result.data;
            render();
        });
    }

    /**
     * Schedule object of the latest response. Callers run only after a successful load, because
     * data must be non-null here.
     */
    private JSONObject item() { return data.optJSONObject("item"); }

    // -------------------------------------------------------------- Render

    private void render() {
        JSONObject item = item();
        JSONObject bus = item.optJSONObject("bus");
        JSONObject readiness = item.optJSONObject("readiness");
        JSONObject dispatch = item.optJSONObject("dispatch");
        JSONObject trip = item.optJSONObject("trip");
        JSONObject terminal = item.optJSONObject("terminal");
        // Readiness code of the schedule. Below it is compared only with "cancelled" and "ready".
        String code = Readiness.code(item);
        // Exact string comparison of today's calendar date with op_date. The result limits manual
        // check-in and release to today's schedule.
        boolean isToday = com.example.perjoda.util.Format.calendarDate(0)
                .equals(item.optString("op_date"));

        TextView headerSub = findViewById(R.id.header_subtitle);
        headerSub.setText(getString(R.string.dispatch_bus,
                bus != null ? bus.optString("bus_number") : "?"));
        headerSub.setVisibility(View.VISIBLE);

        // Clearing first means a reload replaces the cards instead of adding to them.
        body.removeAllViews();

        // --- Bus + readiness -------------------------------------------
        LinearLayout busCard = DetailCards.card(body, null);
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView busNo = new TextView(this);
        busNo.setText(getString(R.string.dispatch_bus,
                bus != null ? bus.optString("bus_number") : "?"));
        busNo.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
        busNo.setTextSize(22);
        busNo.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        headerRow.addView(busNo, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // The pill is inflated against headerRow without being attached, so it takes that row's
        // layout params, and is then added explicitly.
        TextView pill = (TextView) LayoutInflater.from(this).inflate(R.layout.view_pill, headerRow, false);
        StatusPill.apply(pill,
                readiness != null ? readiness.optString("label") : "",
                Readiness.pillStyle(readiness));
        headerRow.addView(pill);
        busCard.addView(headerRow);

        DetailCards.row(busCard, getString(R.string.dispatch_plate),
                bus != null ? bus.optString("plate_number") : "");
        DetailCards.row(busCard, getString(R.string.dispatch_terminal),
                terminal != null ? com.example.perjoda.util.Format.titleCase(
                        terminal.optString("name")) : "");
        // A JSON-null coverage_origin leaves the row empty. Otherwise the row reads origin, an
        // arrow, then destination.
        DetailCards.row(busCard, getString(R.string.dispatch_route),
                item.isNull("coverage_origin") ? ""
                        : item.optString("coverage_origin") + " → "
                        + item.optString("coverage_destination"));
        // op_date holds only a date, so " 00:00:00" is appended before it goes to Format.date, and
        // the row is marked as covering the whole day.
        DetailCards.row(busCard, getString(R.string.dispatch_departure),
                com.example.perjoda.util.Format.calendarDayLabel(item.optString("op_date"))
                        + " · " + com.example.perjoda.util.Format.date(item.optString("op_date") + " 00:00:00")
                        + " (whole day)");

        // The status row appears only when the status is not exactly "Active", which includes a
        // missing status read as an empty string.
        if (bus != null && !"Active".equals(bus.optString("status"))) {
            DetailCards.row(busCard, getString(R.string.dispatch_bus_status),
                    bus.optString("status"));
        }

        // --- Driver ------------------------------------------------------
        LinearLayout crewCard = DetailCards.card(body, getString(R.string.dispatch_crew));
        View driverRow = LayoutInflater.from(this)
                .inflate(R.layout.view_crew_row, crewCard, false);
        // The driver row reads checked_in_at, while the conductor row below reads clocked_in_at.
        // bindCrew receives the field name and both labels.
        BusReadinessAdapter.bindCrew(driverRow, item.optJSONObject("driver"),
                getString(R.string.dispatch_driver),
                "checked_in_at",
                getString(R.string.dispatch_checked_in),
                getString(R.string.dispatch_not_checked_in));
        crewCard.addView(driverRow);

        // Manual driver check-in, offered only for today's schedule before
        // it has been released.
        JSONObject driver = item.optJSONObject("driver");
        // All five conditions must hold: the server's can_check_in flag, today's date, no dispatch
        // record yet, a code other than "cancelled", and a driver object in the payload.
        if (data.optBoolean("can_check_in") && isToday && dispatch == null
                && !"cancelled".equals(code) && driver != null) {
            // present turns the button into a toggle. true shows a red "clear" button that asks
            // for confirmation; false shows "mark present", which posts at once.
            boolean present = driver.optBoolean("present");
            MaterialButton checkIn = (MaterialButton) LayoutInflater.from(this)
                    .inflate(R.layout.view_outlined_button, crewCard, false);
            checkIn.setText(present ? R.string.dispatch_clear_check_in
                    : R.string.dispatch_mark_present);
            if (present) checkIn.setTextColor(ContextCompat.getColor(this, R.color.brand_red));
            checkIn.setOnClickListener(v -> checkDriver(driver, present));
            crewCard.addView(checkIn);
        }

        DetailCards.divider(crewCard);

        // --- Conductor ---------------------------------------------------
        View conductorRow = LayoutInflater.from(this)
                .inflate(R.layout.view_crew_row, crewCard, false);
        BusReadinessAdapter.bindCrew(conductorRow, item.optJSONObject("conductor"),
                getString(R.string.dispatch_conductor),
                "clocked_in_at",
                getString(R.string.dispatch_clocked_in),
                getString(R.string.dispatch_not_clocked_in));
        crewCard.addView(conductorRow);

        DetailCards.text(crewCard, getString(R.string.dispatch_conductor_note),
                R.color.perjoda_muted, 12.5f);

        // --- Blockers ------------------------------------------------------
        String blockers = Readiness.blockers(readiness);
        // The blockers card is skipped when the text is empty or the code is "ready", even if the
        // text is not empty.
        if (!blockers.isEmpty() && !"ready".equals(code)) {
            LinearLayout blockerCard = DetailCards.card(body, getString(R.string.dispatch_blockers));
            DetailCards.text(blockerCard, blockers, R.color.perjoda_danger, 13.5f);
        }

        // --- Dispatch record (released rows only) -------------------------
        if (dispatch != null) {
            LinearLayout recordCard = DetailCards.card(body, getString(R.string.dispatch_section));
            DetailCards.row(recordCard, getString(R.string.dispatch_released),
                    com.example.perjoda.util.Format.dateTime(dispatch.optString("released_at"))
                            + (dispatch.isNull("released_by_name") ? ""
                            : " · " + com.example.perjoda.util.Format.titleCase(
                            dispatch.optString("released_by_name"))));
            // After a release a trip may not exist yet. In that case the awaiting note replaces
            // the trip rows.
            if (trip != null) {
                DetailCards.row(recordCard, getString(R.string.dispatch_trip),
                        "#" + trip.optInt("id") + " · " + tripStatus(trip.optString("status")));
                DetailCards.row(recordCard, getString(R.string.dispatch_trip_started),
                        com.example.perjoda.util.Format.dateTime(trip.optString("started_at")));
                DetailCards.row(recordCard, getString(R.string.dispatch_trip_ended),
                        com.example.perjoda.util.Format.dateTime(trip.optString("ended_at")));
            } else {
                DetailCards.text(recordCard, getString(R.string.dispatch_awaiting_note),
                        R.color.perjoda_muted, 13);
            }
        }

        LinearLayout notesCard = DetailCards.card(body, getString(R.string.schedule_section));
        DetailCards.row(notesCard, getString(R.string.schedule_notes), item.optString("notes"));
        DetailCards.row(notesCard, getString(R.string.schedule_created_by),
                com.example.perjoda.util.Format.titleCase(item.optString("created_by_name")));
        DetailCards.row(notesCard, getString(R.string.schedule_updated),
                item.isNull("updated_by_name") ? ""
                        : com.example.perjoda.util.Format.titleCase(item.optString("updated_by_name"))
                                + " · " + com.example.perjoda.util.Format.dateTime(item.optString("updated_at")));

        // --- History -------------------------------------------------------
        JSONArray history = data.optJSONArray("history");
        if (history != null && history.length() > 0) {
            LinearLayout histCard = DetailCards.card(body, getString(R.string.dispatch_history_section));
            for (int i = 0; i < history.length(); i++) {
                JSONObject h = history.optJSONObject(i);
                DetailCards.row(histCard,
                        com.example.perjoda.util.Format.dateTime(h.optString("created_at")),
                        h.optString("label")
                                + (h.isNull("actor_name") ? ""
                                : " · " + com.example.perjoda.util.Format.titleCase(h.optString("actor_name")))
                                + (h.isNull("reason") ? "" : "\n" + h.optString("reason")));
            }
        }

        // The bar is decided last, from the same item, code, dispatch and isToday values that the
        // cards used.
        renderBar(item, code, dispatch, isToday);
    }

    private MaterialButton primary;
    private MaterialButton secondary;
    private TextView barHint;

    /**
     * Maps the four known trip statuses to localized text. Any other value, including an empty
     * string, is shown as it came.
     */
    private String tripStatus(String status) {
        switch (status) {
            case "Departure": return getString(R.string.trip_status_departure);
            case "OnTrip":    return getString(R.string.trip_status_on_trip);
            case "Arrived":   return getString(R.string.trip_status_arrived);
            case "Cancelled": return getString(R.string.trip_status_cancelled);
            default:          return status;
        }
    }

    /**
     * Chooses which bottom buttons show. Release is for today's schedules with no dispatch record;
     * cancel is for a dispatch whose status is "released". The whole bar is hidden when neither
     * applies.
     */
    private void renderBar(JSONObject item, String code, JSONObject dispatch, boolean isToday) {
        View bar = findViewById(R.id.detail_bar);
        // data's can_dispatch is the permission that shows the button. readiness.can_dispatch,
        // read further down, decides whether the button is enabled.
        boolean canRelease = data.optBoolean("can_dispatch") && isToday
                && dispatch == null && !"cancelled".equals(code);
        boolean canCancel = data.optBoolean("can_cancel") && dispatch != null
                && "released".equals(dispatch.optString("status"));

        primary.setVisibility(canRelease ? View.VISIBLE : View.GONE);
        secondary.setVisibility(canCancel ? View.VISIBLE : View.GONE);
        // The hint is hidden by default and appears only when release is offered but readiness
        // blocks it.
        barHint.setVisibility(View.GONE);
        bar.setVisibility(canRelease || canCancel ? View.VISIBLE : View.GONE);

        if (canRelease) {
            JSONObject readiness = item.optJSONObject("readiness");
            // Example: permission true with readiness can_dispatch false gives a visible,
            // disabled, border-tinted button with the not-ready hint and the readiness label.
            boolean go = readiness != null && readiness.optBoolean("can_dispatch");
            primary.setText(R.string.dispatch_start_first_trip);
            primary.setIconResource(R.drawable.ic_play_circle);
            // busy also disables the button, so a redraw during a request cannot re-enable it.
            primary.setEnabled(go && !busy);
            primary.setBackgroundTintList(ContextCompat.getColorStateList(this,
                    go ? R.color.pill_success_fg : R.color.perjoda_border));
            primary.setOnClickListener(v -> confirmRelease());

            if (!go) {
                barHint.setText(getString(R.string.dispatch_not_ready_hint,
                        readiness != null ? readiness.optString("label") : ""));
                barHint.setVisibility(View.VISIBLE);
            }
        }
        if (canCancel) {
            secondary.setText(R.string.dispatch_cancel);
            secondary.setTextColor(ContextCompat.getColor(this, R.color.brand_red));
            secondary.setEnabled(!busy);
            // The lambda captures this render's dispatch, so the cancel targets the dispatch id
            // that was on screen.
            secondary.setOnClickListener(v -> confirmCancel(dispatch.optInt("id")));
        }
    }

    // -------------------------------------------------------------- Release

    private int pickedTerminalId = 0;
    /**
     * Display names chosen in the picker. A non-empty pickedOriginName makes confirmReleaseNow put
     * a from-to line in front of the confirmation text.
     */
    private String pickedOriginName = "";
    private String pickedDestinationName = "";

    /**
     * When the server offers start choices, the dispatcher picks origin
     * and destination first; otherwise the release is confirmed directly.
     */
    private void confirmRelease() {
        // Without start_choices, release skips the picker and goes straight to the confirmation.
        JSONObject picks = data.optJSONObject("start_choices");
        if (picks == null) { confirmReleaseNow(); return; }
        pickOriginAndDestination(picks);
    }

    // Coverage route that the picked origin and destination map to.
    private String pickedRouteFrom = "";
    /**
     * An empty pickedRouteFrom means release() sends no coverage pair.
     */
    private String pickedRouteTo = "";

    /**
     * Asks for the origin terminal and a destination reachable from it
     * according to the coverage list, then continues to the confirmation.
     */
    private void pickOriginAndDestination(JSONObject picks) {
        // terminals lists the offered origins, all_terminals the destination candidates, and
        // coverage the origin-destination pairs.
        JSONArray frontline = picks.optJSONArray("terminals");
        JSONArray terminals = picks.optJSONArray("all_terminals");
        JSONArray coverage = picks.optJSONArray("coverage");

        // origin → destinations covered from it
        Map<String, List<String>> coverageMap = new HashMap<>();
        // Example: coverage [{A,B},{A,C},{D,B}] gives A→[B,C] and D→[B]. Duplicate pairs are all
        // kept.
        for (int i = 0; coverage != null && i < coverage.length(); i++) {
            JSONObject c = coverage.optJSONObject(i);
            coverageMap.computeIfAbsent(c.optString("origin"), k -> new ArrayList<>())
                    .add(c.optString("destination"));
        }

        // Position 0 is a placeholder, so spinner position p maps to frontline index p-1.
        List<String> originLabels = new ArrayList<>();
        originLabels.add(getString(R.string.dispatch_pick_origin));
        for (int i = 0; frontline != null && i < frontline.length(); i++) {
            originLabels.add(com.example.perjoda.util.Format.titleCase(
                    frontline.optJSONObject(i).optString("name")));
        }

        // Each entry is {display name, coverage destination}, in the same order as destAdapter
        // positions 1 to n.
        List<String[]> destinations = new ArrayList<>();

        // Coverage origin of the selected terminal. Held in an array so the
        // listeners can change it.
        final String[] mapFrom = {""};
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = DetailCards.dp(this, 20);
        form.setPadding(pad, DetailCards.dp(this, 8), pad, 0);

        TextView originLabel = new TextView(this);
        originLabel.setText(R.string.dispatch_origin);
        TextView destLabel = new TextView(this);
        destLabel.setText(R.string.dispatch_destination);
        destLabel.setPadding(0, DetailCards.dp(this, 14), 0, 0);
        TextView hint = new TextView(this);
        hint.setTextColor(ContextCompat.getColor(this, R.color.perjoda_danger));
        hint.setVisibility(View.GONE);

        Spinner originSpinner = new Spinner(this);
        Spinner destSpinner = new Spinner(this);
        originSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, originLabels));
        ArrayAdapter<String> destAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, new ArrayList<>());
        destAdapter.add(getString(R.string.dispatch_pick_destination));
        destSpinner.setAdapter(destAdapter);

        form.addView(originLabel);
        form.addView(originSpinner);
        form.addView(destLabel);
        form.addView(destSpinner);
        form.addView(hint);

        originSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Every origin selection, including the placeholder, starts from an empty
                // destination list and an empty mapFrom.
                destinations.clear();
                destAdapter.clear();
                destAdapter.add(getString(R.string.dispatch_pick_destination));
                hint.setVisibility(View.GONE);
                mapFrom[0] = "";

                // The placeholder, or a missing frontline, leaves only the destination
                // placeholder.
                if (position == 0 || frontline == null) { destAdapter.notifyDataSetChanged(); return; }
                JSONObject origin = frontline.optJSONObject(position - 1);
                String originName = origin.optString("name");
                // Prefer the terminal's default route origin when coverage knows it.
                String pinned = origin.isNull("default_route_origin") ? "" : origin.optString("default_route_origin");
                // Prefers the terminal's pinned route origin, then its own name, as long as
                // coverage has that key; otherwise mapFrom stays empty. Example: name "X" pinned
                // to "Y", with coverage key "Y", gives "Y".
                mapFrom[0] = !pinned.isEmpty() && coverageMap.containsKey(pinned) ? pinned
                        : coverageMap.containsKey(originName) ? originName : "";
                // An empty mapFrom finds no entry, so reachable is empty, no destinations are
                // added and the no-destination hint appears.
                List<String> reachable = coverageMap.getOrDefault(mapFrom[0], new ArrayList<>());
                for (int i = 0; terminals != null && i < terminals.length(); i++) {
                    JSONObject t = terminals.optJSONObject(i);
                    String name = t.optString("name");
                    // The chosen origin is never offered as its own destination.
                    if (name.equals(originName)) continue;
                    String tPinned = t.isNull("default_route_origin") ? "" : t.optString("default_route_origin");
                    // Destinations are pinned the same way. Example: reachable [B,C] and a
                    // terminal "B2" pinned to "B" give the display "B2" with routeTo "B". A
                    // terminal that matches neither way is skipped.
                    String routeTo = !tPinned.isEmpty() && reachable.contains(tPinned) ? tPinned
                            : reachable.contains(name) ? name : null;
                    if (routeTo == null) continue;
                    destinations.add(new String[]{com.example.perjoda.util.Format.titleCase(name), routeTo});
                    destAdapter.add(com.example.perjoda.util.Format.titleCase(name));
                }
                destAdapter.notifyDataSetChanged();
                // Resetting to the placeholder keeps a position chosen under the previous origin
                // from pointing into the new list.
                destSpinner.setSelection(0);
                if (destinations.isEmpty()) {
                    hint.setText(R.string.dispatch_no_destination);
                    hint.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });

        // The positive button gets a null listener and is rewired after show(), so invalid input
        // leaves the dialog open.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this,
                R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.dispatch_pick_title)
                .setMessage(R.string.dispatch_pick_body)
                .setView(form)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.schedule_next, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            // Subtracting one undoes the placeholder offset; a placeholder selection gives -1.
            int oSlot = originSpinner.getSelectedItemPosition() - 1;
            int dSlot = destSpinner.getSelectedItemPosition() - 1;
            // Rejects a placeholder in either spinner, a stale destination position, or an origin
            // that coverage does not know.
            if (oSlot < 0 || dSlot < 0 || dSlot >= destinations.size() || mapFrom[0].isEmpty()) {
                Ui.snack(root, getString(R.string.dispatch_pick_body)); return;
            }
            // frontline is non-null here, because oSlot >= 0 needs at least one label after the
            // placeholder.
            JSONObject picked = frontline.optJSONObject(oSlot);
            pickedTerminalId = picked.optInt("id");
            pickedOriginName = com.example.perjoda.util.Format.titleCase(picked.optString("name"));
            pickedDestinationName = destinations.get(dSlot)[0];
            pickedRouteFrom = mapFrom[0];
            pickedRouteTo = destinations.get(dSlot)[1];
            dialog.dismiss();
            confirmReleaseNow();
        });
    }

    /**
     * Builds the confirmation from the crew names and their check-in and clock-in times, using "—"
     * when a time is missing, plus the operating day.
     */
    private void confirmReleaseNow() {
        JSONObject item = item();
        JSONObject bus = item.optJSONObject("bus");
        JSONObject driver = item.optJSONObject("driver");
        JSONObject conductor = item.optJSONObject("conductor");

        String body = getString(R.string.dispatch_confirm_body,
                com.example.perjoda.util.Format.titleCase(driver != null ? driver.optString("name") : ""),
                driver != null && !driver.isNull("checked_in_at")
                        ? com.example.perjoda.util.Format.time(driver.optString("checked_in_at")) : "—",
                com.example.perjoda.util.Format.titleCase(conductor != null ? conductor.optString("name") : ""),
                conductor != null && !conductor.isNull("clocked_in_at")
                        ? com.example.perjoda.util.Format.time(conductor.optString("clocked_in_at")) : "—",
                com.example.perjoda.util.Format.calendarDayLabel(item.optString("op_date")));

        // The from-to line is prepended only after the picker has set the names.
        if (!pickedOriginName.isEmpty()) {
            body = getString(R.string.dispatch_from_to, pickedOriginName, pickedDestinationName) + "\n" + body;
        }

        // Confirming runs release() with whatever picks are stored in the fields.
        Ui.confirm(this,
                getString(R.string.dispatch_confirm_title, bus != null ? bus.optString("bus_number") : ""),
                body, getString(R.string.dispatch_start_first_trip), false, this::release);
    }

    /**
     * Idempotency key of the release attempt in progress. null means no attempt is waiting for an
     * answer.
     */
    private String releaseKey;
    /**
     * true while a request started through setBusy is in flight. It guards release() and keeps the
     * buttons disabled.
     */
    private boolean busy;

    private void release() {
        // Ignores repeated confirmations while a request is running.
        if (busy) return;
        JSONObject item = item();
        // One key per release attempt; it is kept across retries until the
        // server gives an answer.
        if (releaseKey == null) releaseKey = UUID.randomUUID().toString();

        Map<String, String> form = new HashMap<>();
        form.put("schedule_id", String.valueOf(scheduleId));
        // A terminal is sent only when the picker chose one, that is, when the id is positive.
        if (pickedTerminalId > 0) form.put("terminal_id", String.valueOf(pickedTerminalId));
        // Coverage route chosen in the picker.
        if (!pickedRouteFrom.isEmpty()) {
            form.put("coverage_origin", pickedRouteFrom);
            form.put("coverage_destination", pickedRouteTo);
        }
        // The same key goes out on every retry until a reply clears it.
        form.put("idempotency_key", releaseKey);

        // Crew as shown on this screen.
        JSONObject driver = item.optJSONObject("driver");
        JSONObject conductor = item.optJSONObject("conductor");
        // Each expected id is omitted when the payload has no object for that crew member.
        if (driver != null) form.put("expected_driver_id", String.valueOf(driver.optInt("id")));
        if (conductor != null) form.put("expected_conductor_id", String.valueOf(conductor.optInt("id")));

        setBusy(true);
        ApiClient.post(this, "api/portal/dispatch/release.php", form, result -> {
            if (isFinishing() || isDestroyed()) return;
            if (SessionGuard.handle(this, result)) return;
            // setBusy(false) also redraws the bar from the current data.
            setBusy(false);

            if (result.httpStatus == 0) {
                // No response: the release may or may not have run, so the
                // key is kept and a retry replays the same attempt.
                Ui.inform(this, getString(R.string.dispatch_unreachable_title),
                        getString(R.string.dispatch_unreachable_body));
                return;
            }

            // Something came back — a definite answer, so the key has
            // done its job and a fresh attempt gets a fresh one.
            releaseKey = null;

            if (!result.success) {
                // Refused by the server: show why and refresh.
                Ui.inform(this, getString(R.string.dispatch_refused_title),
                        Ui.message(this, result));
                load();
                return;
            }
            // Kept so finish() can report the release back to the caller.
            resultMessage = result.message;
            Ui.snack(root, result.message);
            // When the reply carries the updated item, it replaces data's item at once, and load()
            // then fetches the full response to redraw. A JSONException from put is ignored, which
            // leaves the old item in place.
            JSONObject fresh = result.data != null ? result.data.optJSONObject("item") : null;
            if (fresh != null) {
                try { data.put("item", fresh); } catch (org.json.JSONException ignored) { }
            }
            load();
        });
    }

    /**
     * Asks for a cancel reason and posts it together with the dispatch id.
     */
    private void confirmCancel(int dispatchId) {
        EditText reason = new EditText(this);
        reason.setHint(R.string.dispatch_cancel_reason);
        reason.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        FrameLayout wrap = new FrameLayout(this);
        int pad = DetailCards.dp(this, 20);
        wrap.setPadding(pad, DetailCards.dp(this, 8), pad, 0);
        wrap.addView(reason);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.dispatch_cancel_title)
                .setMessage(R.string.dispatch_cancel_body)
                .setView(wrap)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.dispatch_cancel, null)
                .show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.brand_red));
        // Rewiring the button after show() keeps the dialog open with a field error while the
        // trimmed reason is empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            String why = reason.getText().toString().trim();
            if (why.isEmpty()) { reason.setError(getString(R.string.dispatch_cancel_reason)); return; }
            dialog.dismiss();
            Map<String, String> form = new HashMap<>();
            form.put("dispatch_id", String.valueOf(dispatchId));
            form.put("reason", why);
            // Goes through the shared post path, which shows the server's message and reloads.
            post("api/portal/dispatch/cancel.php", form);
        });
    }

    // ------------------------------------------------------------ Check-in

    private void checkDriver(JSONObject driver, boolean present) {
        // The same driver_id form serves both the check-in and the check-out endpoint.
        Map<String, String> form = new HashMap<>();
        form.put("driver_id", String.valueOf(driver.optInt("id")));

        // Clearing a check-in needs confirmation; marking a driver present posts immediately.
        if (present) {
            Ui.confirm(this, getString(R.string.dispatch_clear_check_in),
                    getString(R.string.dispatch_clear_check_in_body,
                            com.example.perjoda.util.Format.titleCase(driver.optString("name"))),
                    getString(R.string.dispatch_clear_check_in), true,
                    () -> post("api/portal/driverattendance/checkOut.php", form));
        } else {
            post("api/portal/driverattendance/checkIn.php", form);
        }
    }

    /**
     * Shared request path for cancel and check-in. Any reply shows its message as a snackbar and
     * triggers a reload; only a success updates resultMessage.
     */
    private void post(String endpoint, Map<String, String> form) {
        setBusy(true);
        ApiClient.post(this, endpoint, form, result -> {
            if (isFinishing() || isDestroyed()) return;
            if (SessionGuard.handle(this, result)) return;
            setBusy(false);
            Ui.snack(root, Ui.message(this, result));
            // Remembered so finish() can report it back to the caller.
            if (result.success) resultMessage = result.message;
            load();
        });
    }

    /**
     * Toggles the working state. While working, the loader shows its working label and both
     * buttons are disabled; when idle, the bar is rebuilt from data.
     */
    private void setBusy(boolean value) {
        busy = value;
        if (value) loader.setLabel(getString(R.string.loader_working));
        loader.setLoading(value);
        // When going busy this disables the primary button. When going idle it only keeps the
        // current state, and the renderBar call below sets the real state from readiness.
        primary.setEnabled(!value && primary.isEnabled());
        secondary.setEnabled(!value);
        // Redraws only after a successful load has set data, and works out isToday the same way
        // render() does.
        if (!value && data != null) renderBar(item(), Readiness.code(item()),
                item().optJSONObject("dispatch"),
                com.example.perjoda.util.Format.calendarDate(0).equals(item().optString("op_date")));
    }
}
