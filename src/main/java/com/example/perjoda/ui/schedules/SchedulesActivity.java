/*
 * Shows bus schedules as a list, either for every bus or for one bus, fetched from the schedules
 * list endpoint with optional bus and readiness parameters. Each nested JSON row is flattened into
 * plain fields and turned into a Record whose accent and pill come from the row's readiness
 * object. The readiness field is shared state: pickReadiness sets it and reloads, and addParams
 * reads it. Tapping a row opens an action sheet whose edit and cancel actions are gated, and
 * cancelling requires a non-blank reason before the cancel endpoint is called.
 */
package com.example.perjoda.ui.schedules;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.DateRange;
import com.example.perjoda.ui.common.DetailCards;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.dispatch.DispatchDetailActivity;
import com.example.perjoda.ui.dispatch.Readiness;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Schedules board. Rows fold bus + driver + conductor + the datewide
 *  {@code readiness}, so the list shows who is ready, who is missing crew,
 *  and who is on a trip without opening anyone.
 *
 *  Editing and cancelling are offered only for scheduled, undispatched
 *  rows that are not in the past, and only to users who can manage schedules. */
public class SchedulesActivity extends BaseListActivity {

    /**
     * Intent extra keys written by forBus and read back by busId and screenTitle.
     */
    private static final String EXTRA_BUS_ID    = "bus_id";
    private static final String EXTRA_BUS_LABEL = "bus_label";

    /** The readiness filter values sent to the server. Index 0 is
     *  "all". Kept parallel to the labels built in {@link #pickReadiness}. */
    private static final String[] READINESS = {
            "", "ready", "waiting_driver", "waiting_conductor", "waiting_both",
            "awaiting_conductor", "active_trip", "blocked", "upcoming",
            "completed", "not_dispatched"
    };

    /**
     * Holds one of the READINESS values; the empty string means no readiness filter, so addParams
     * omits the parameter.
     */
    private String readiness = "";  // the datewide readiness facet

    /**
     * Scopes the screen to one bus: the id filters requests and opens a seven-day range, and the
     * label replaces the generic title.
     */
    public static Intent forBus(Context ctx, int busId, String label) {
        return new Intent(ctx, SchedulesActivity.class)
                .putExtra(EXTRA_BUS_ID, busId)
                .putExtra(EXTRA_BUS_LABEL, label);
    }

    /**
     * A missing extra yields 0, and every caller treats only values above 0 as a per-bus view.
     */
    private int busId() { return getIntent().getIntExtra(EXTRA_BUS_ID, 0); }

    @Override protected String screenTitle() {
        // The title follows the label, not the id, so an intent with a bus id but no label still
        // shows the generic schedules title.
        String label = getIntent().getStringExtra(EXTRA_BUS_LABEL);
        return label != null ? getString(R.string.schedules_for, label)
                : getString(R.string.module_schedules);
    }

    @Override protected String endpoint() { return "api/portal/schedules/list.php"; }

    /**
     * Only set facets are sent; for example busId 12 with readiness "ready" adds bus_id=12 and
     * readiness=ready, while the global board with no facet adds nothing.
     */
    @Override protected void addParams(Map<String, String> params) {
        if (busId() > 0) params.put("bus_id", String.valueOf(busId()));
        if (!readiness.isEmpty()) params.put("readiness", readiness);
    }

    /** A single-choice readiness dialog; picking an entry reloads the list. */
    private void pickReadiness() {
        // Must stay in the same order and count as READINESS (eleven entries each), because the
        // tapped index is used directly as an index into READINESS.
        String[] labels = {
                getString(R.string.filter_all),
                getString(R.string.dispatch_bucket_ready),
                getString(R.string.dispatch_bucket_waiting_driver),
                getString(R.string.dispatch_bucket_waiting_conductor),
                getString(R.string.dispatch_bucket_waiting_both),
                getString(R.string.dispatch_state_awaiting),
                getString(R.string.dispatch_state_on_trip),
                getString(R.string.dispatch_bucket_blocked),
                getString(R.string.fleet_upcoming),
                getString(R.string.dispatch_state_completed),
                getString(R.string.fleet_not_dispatched)
        };
        // indexOf returns -1 if the current value is not in READINESS, and max turns that into 0
        // so "All" is checked; for example "blocked" gives index 7.
        int checked = Math.max(0, Arrays.asList(READINESS).indexOf(readiness));
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.schedules_filter_readiness)
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    // The field is updated before reload so the next request built by addParams
                    // carries the new facet.
                    readiness = READINESS[which];
                    d.dismiss();
                    reload();
                })
                .show();
    }

    @Override protected String searchHint() { return getString(R.string.schedules_search); }

    /**
     * The empty value stands for the "All" choice.
     */
    @Override protected List<Filter> filters() {
        return Arrays.asList(
                new Filter(getString(R.string.schedules_filter_scheduled), "scheduled"),
                new Filter(getString(R.string.filter_all), ""),
                new Filter(getString(R.string.schedules_filter_cancelled), "cancelled"));
    }

    /**
     * The per-bus range is seven days starting from today as DateRange.nextDays computes it, and
     * the global board covers only the current calendar day.
     */
    @Override protected void beforeFirstLoad() {
        // A per-bus view opens on the next week; the global board on today.
        enableDateRange(busId() > 0
                ? DateRange.nextDays(this, 7)
                : DateRange.calendarToday(this));
        setFab(getString(R.string.schedules_new), R.drawable.ic_add);
        setHeaderAction(R.drawable.ic_filter, getString(R.string.schedules_filter_readiness),
                v -> pickReadiness());
        // The planning tools behind one icon, only for managers with scheduling on.
        if (TokenStore.canWrite(this, "schedules.manage")
                && TokenStore.schedulingOn(this)) {
            // A second header slot, added only when the user can manage schedules and scheduling
            // is switched on, so other users never see the planning menu.
            setHeaderAction2(R.drawable.ic_apps, getString(R.string.schedules_more),
                    v -> planningTools());
        }
    }

    /** The planning tools (day planner, bulk copy/repeat/cancel, week view),
     *  gathered into one menu. */
    private void planningTools() {
        // A record built on an empty JSON object only supplies the title, icon and accent for the
        // sheet's header; it carries no row data.
        Record record = new Record(new JSONObject());
        record.title = getString(R.string.schedules_more);
        record.iconRes = R.drawable.ic_apps;
        record.accentRes = R.color.accent_schedules;

        // The day planner receives Format.calendarDate(1) while the week view receives
        // Format.calendarDate(0), the same value onRecordClick uses for today; the three bulk
        // actions differ only in the mode string.
        new ActionSheet(this, record)
                .action(R.drawable.ic_calendar, getString(R.string.module_day_planner),
                        false,
                        () -> startActivity(DayPlannerActivity.open(this,
                                Format.calendarDate(1))))
                .action(R.drawable.ic_share, getString(R.string.bulk_mode_copy),
                        false,
                        () -> startActivity(BulkScheduleActivity.open(this, "copy")))
                .action(R.drawable.ic_refresh, getString(R.string.bulk_mode_repeat),
                        false,
                        () -> startActivity(BulkScheduleActivity.open(this, "repeat")))
                .action(R.drawable.ic_block, getString(R.string.bulk_mode_cancel),
                        false,
                        () -> startActivity(BulkScheduleActivity.open(this, "cancel")))
                .action(R.drawable.ic_apps, getString(R.string.module_week_view),
                        false,
                        () -> startActivity(WeekViewActivity.open(this,
                                Format.calendarDate(0))))
                .show();
    }

    @Override protected String createPermission() { return "schedules.manage"; }

    /** Opens the quick-assign sheet; its result message is shown and the list reloaded. */
    @Override protected void onCreateRequested() {
        // The current bus id is passed, so a sheet opened from a per-bus view gets that bus, and 0
        // on the global board.
        QuickAssignSheet.show(this, null, busId(), message -> { snack(message); reload(); });
    }

    /**
     * Builds the row from flatten's plain strings and the raw nested objects, since crew presence
     * and readiness are only in the nested form.
     */
    @Override protected Record toRecord(JSONObject json) {
        Record record = new Record(json);
        // flatten puts an empty string for any missing nested object, so a row without a driver or
        // terminal still renders with blank fields.
        JSONObject flat = flatten(json);
        // May be null when the row has no readiness object; the pill falls back to an empty string
        // below in that case.
        JSONObject readiness = record.raw.optJSONObject("readiness");

        record.iconRes = R.drawable.ic_bus;
        record.accentRes = Readiness.accent(readiness);
        record.title = getString(R.string.dispatch_bus, str(flat, "bus_number"));
        // Short day + a full date, so a week's rows read like a calendar.
        record.subtitle = Format.calendarDayLabel(str(flat, "op_date")) + " · "
                + Format.date(str(flat, "op_date") + " 00:00:00");
        // Crew objects are read from the raw row because presence is not copied into the flattened
        // fields.
        JSONObject driver = record.raw.optJSONObject("driver");
        JSONObject conductor = record.raw.optJSONObject("conductor");
        // Crew names, each ticked when present.
        record.meta1 = getString(R.string.dispatch_driver) + ": "
                + Format.titleCase(str(flat, "driver_name"))
                + ((driver != null && driver.optBoolean("present")) ? " ✓" : "") + "\n"
                + getString(R.string.dispatch_conductor) + ": "
                + Format.titleCase(str(flat, "conductor_name"))
                + ((conductor != null && conductor.optBoolean("present")) ? " ✓" : "");
        record.meta2 = str(flat, "terminal_name");
        // The pill is the readiness label, not scheduled/cancelled.
        record.pill = readiness != null ? readiness.optString("label") : "";
        record.pillStyle = Readiness.pillStyle(readiness);
        return record;
    }

    /** Flattens the nested row into the plain fields the helpers read. */
    private static JSONObject flatten(JSONObject json) {
        // Only the fields the row and detail sheet read are copied; any other key on the row has
        // to be read from the raw object.
        JSONObject flat = new JSONObject();
        try {
            flat.put("op_date", json.optString("op_date"));
            flat.put("start_at", json.optString("start_at"));
            flat.put("end_at", json.optString("end_at"));
            // isNull is true both for a missing key and for JSON null, so either case stores an
            // empty string.
            flat.put("shift_name", json.isNull("shift_name") ? "" : json.optString("shift_name"));
            JSONObject bus = json.optJSONObject("bus");
            flat.put("bus_number", bus != null ? bus.optString("bus_number") : "");
            JSONObject driver = json.optJSONObject("driver");
            flat.put("driver_name", driver != null ? driver.optString("name") : "");
            JSONObject conductor = json.optJSONObject("conductor");
            flat.put("conductor_name", conductor != null ? conductor.optString("name") : "");
            JSONObject terminal = json.optJSONObject("terminal");
            // The terminal name is title-cased here, so toRecord and the detail sheet use it
            // without casing it again.
            flat.put("terminal_name", terminal != null
                    ? Format.titleCase(terminal.optString("name")) : "");
        } catch (JSONException ignored) {}
        return flat;
    }

    @Override protected void onFirstPage(JSONObject data) {
        JSONObject summary = data.optJSONObject("summary");
        // Without a summary the method returns before clearing, so earlier tiles stay on screen.
        if (summary == null) return;
        clearSummaryTiles();
        // optInt gives 0 for a missing count, so a partial summary still shows all four tiles.
        addSummaryTile(getString(R.string.schedules_tile_scheduled))
                .setText(Format.count(summary.optInt("total")));
        addSummaryTile(getString(R.string.schedules_tile_crew_ready))
                .setText(Format.count(summary.optInt("crew_ready")));
        addSummaryTile(getString(R.string.schedules_tile_crew_missing))
                .setText(Format.count(summary.optInt("crew_missing")));
        addSummaryTile(getString(R.string.schedules_tile_dispatched))
                .setText(Format.count(summary.optInt("dispatched")));
    }

    // ---- detail tap: view trip, edit, or cancel ---------------------------

    @Override protected void onRecordClick(Record record) {
        JSONObject raw = record.raw;
        JSONObject flat = flatten(raw);
        JSONObject readiness = raw.optJSONObject("readiness");
        // Status is read from the raw row because flatten does not copy it.
        boolean scheduled = "scheduled".equals(str(raw, "status"));
        // A row counts as undispatched only when it has no dispatch object at all.
        boolean noDispatch = raw.optJSONObject("dispatch") == null;
        // Rows dated before today are in the past.
        boolean past = str(raw, "op_date").compareTo(
                Format.calendarDate(0)) < 0;

        ActionSheet sheet = new ActionSheet(this, record)
                .detail(getString(R.string.dispatch_departure), record.subtitle)
                .detail(getString(R.string.dispatch_driver), Format.titleCase(str(flat, "driver_name")))
                .detail(getString(R.string.dispatch_conductor), Format.titleCase(str(flat, "conductor_name")))
                .detail(getString(R.string.dispatch_terminal), str(flat, "terminal_name"))
                // Coverage route on the schedule, if any.
                .detail(getString(R.string.dispatch_route),
                        raw.isNull("coverage_origin") ? "" :
                                str(raw, "coverage_origin") + " → " + str(raw, "coverage_destination"))
                .detail(getString(R.string.schedule_status), readiness != null ? readiness.optString("label") : "")
                .detail(getString(R.string.schedule_notes), str(raw, "notes"))
                .detail(getString(R.string.schedules_cancel_reason), str(raw, "cancel_reason"))
                .detail(getString(R.string.schedule_created_by), Format.titleCase(str(raw, "created_by_name")));

        // Trip-level details open on the dispatch detail page; this sheet
        // keeps just the schedule-shaping actions.
        sheet.action(R.drawable.ic_bus, getString(R.string.dispatch_view_details), false,
                () -> startActivity(DispatchDetailActivity.open(this, raw.optInt("schedule_id"))));
        // All four conditions must hold: scheduled status, no dispatch, not in the past and the
        // manage permission; otherwise the sheet offers only the trip details action.
        if (scheduled && noDispatch && !past && TokenStore.canWrite(this, "schedules.manage")) {
            sheet.action(R.drawable.ic_edit, getString(R.string.schedules_edit), false,
                    () -> {
                        // Hand the whole row to the wizard for editing.
                        Intent intent = new Intent(this, ScheduleWizardActivity.class);
                        // The whole raw row is passed as a JSON string under "card", so the wizard
                        // receives the nested bus, crew and readiness objects as well.
                        intent.putExtra("card", raw.toString());
                        openForm(intent);
                    });
            sheet.action(R.drawable.ic_block, getString(R.string.schedules_cancel), true,
                    () -> confirmCancel(record));
        }
        sheet.show();
    }

    /**
     * Asks for a cancellation reason and posts it with the schedule id to the cancel endpoint.
     */
    private void confirmCancel(Record record) {
        EditText reasonInput = new EditText(this);
        reasonInput.setHint(R.string.schedules_cancel_reason);
        reasonInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        FrameLayout pad = new FrameLayout(this);
        // Side padding of 20 dp and top padding of 8 dp inset the input from the dialog edges.
        int m = DetailCards.dp(this, 20);
        pad.setPadding(m, DetailCards.dp(this, 8), m, 0);
        pad.addView(reasonInput);

        // The positive button is given a null listener here and its real listener is set after
        // show, because getButton returns a button only once the dialog is shown and the builder's
        // listener would close the dialog before validation.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(getString(R.string.schedules_cancel_title, record.title))
                .setView(pad)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.schedules_cancel, null)
                .show();

        // Validate the reason before dismissing; a blank one keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(this, R.color.brand_red));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Trimming makes a reason made only of spaces count as blank.
            String reason = reasonInput.getText().toString().trim();
            if (reason.isEmpty()) {
                reasonInput.setError(getString(R.string.schedules_cancel_reason));
                return;
            }
            dialog.dismiss();
            Map<String, String> params = new HashMap<>();
            // optInt gives 0 if the row has no schedule_id.
            params.put("id", String.valueOf(record.raw.optInt("schedule_id")));
            params.put("reason", reason);
            runAction("api/portal/schedules/cancel.php", params);
        });
    }

    @Override protected int emptyIcon() { return R.drawable.ic_calendar; }

    /**
     * The empty-state text depends on the manage permission, the same permission that gates
     * creating and editing.
     */
    @Override protected String emptyBody() {
        return getString(TokenStore.canWrite(this, "schedules.manage")
                ? R.string.schedules_empty_manage : R.string.schedules_empty);
    }

    /** Schedules is a planning screen, so its date range looks ahead. */
    @Override protected boolean rangeLooksAhead() { return true; }
}
