/*
 * Shows a bus-operations list that switches between two server endpoints by the tab filter: a
 * today board with one row per bus plus summary tiles, or an event history limited by a date
 * range. The base list class drives loading, while this class supplies the endpoint, the extra
 * parameters and the row mapping, and reacts to the first page of each load. onFirstPage refills
 * notOut from the newest today response, and the FAB handler reads that list to pick a bus for
 * QuickRollout. The terminal picker sets terminalId and terminalName and reloads. Board-row taps
 * lead to quick rollout or an event sheet, and history-row taps lead to a detail sheet.
 */
package com.example.perjoda.ui.busops;

import android.content.Intent;
import android.view.View;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.DateRange;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.OptionsCache;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily bus-operations log. The "Today" filter is the board for one operating
 * day: a summary strip (not out / rolled out / late), then one record per bus
 * showing whether it has come out and on which crew. "History" lists the raw
 * event log across a date range.
 *
 * Writes go through {@link BusOperationFormActivity} and are gated client-side
 * by permission key.
 */
public class BusOperationsActivity extends BaseListActivity {

    private static final String TAB_TODAY = "today";
    private static final String TAB_HISTORY = "history";

    /**
     * Buses with status not_out on the latest today board page. It is rebuilt on each today load
     * and read by onCreateRequested and its picker dialog, so list positions match the dialog
     * labels.
     */
    private final List<JSONObject> notOut = new ArrayList<>();
    /**
     * Starts from the local write permission, then is overwritten on every today load by the
     * server's can_record flag combined with the read-only check. It gates tap-to-rollout and the
     * event actions in the board sheet.
     */
    private boolean canRecord;
    private int terminalId;           // today filter; 0 = all of my terminals
    /**
     * Label of the chosen terminal, or null when all terminals are chosen. It is appended to the
     * subtitle.
     */
    private String terminalName;

    @Override protected String screenTitle() { return getString(R.string.busops_title); }

    @Override protected String endpoint() {
        // Any filter value other than history, including an unset one, loads the today board.
        return TAB_HISTORY.equals(filterValue)
                ? "api/portal/busops/list.php"
                : "api/portal/busops/today.php";
    }

    @Override protected List<Filter> filters() {
        return Arrays.asList(
                new Filter(getString(R.string.busops_tab_today), TAB_TODAY),
                new Filter(getString(R.string.busops_tab_history), TAB_HISTORY));
    }

    @Override protected String filterParam() { return "tab"; }

    /** Permission key that gates the FAB. */
    @Override protected String createPermission() { return "busops.record"; }

    @Override protected void beforeFirstLoad() {
        // Provisional value only. onFirstPage replaces it once a today response arrives.
        canRecord = TokenStore.canWrite(this, "busops.record");

        // History gets a date window, 7 days back to today by default.
        enableDateRange(DateRange.lastDays(this, 7));
        // Kept hidden here. onFilterChanged shows the date range only on the history tab.
        setRangeVisible(false);

        setFab(getString(R.string.busops_record_first), R.drawable.ic_sunrise);

        // Optional terminal narrowing, offered in the header only when there
        // is more than one terminal to choose from.
        OptionsCache.get(this, (options, result) -> {
            // The options callback can arrive after the screen is closing. Null options simply
            // mean no terminal action.
            if (isFinishing() || isDestroyed() || options == null) return;
            JSONArray terminals = options.optJSONArray("terminals");
            // With zero or one terminal, narrowing would change nothing, so no header action is
            // added.
            if (terminals != null && terminals.length() > 1) {
                setHeaderAction(R.drawable.ic_filter,
                        getString(R.string.busops_filter_terminal),
                        v -> pickTerminal(terminals));
            }
        });
    }

    @Override protected void onFilterChanged(String value) {
        boolean history = TAB_HISTORY.equals(value);
        setRangeVisible(history);
        setFabVisible(!history);   // nothing to record in the history view
        // onFirstPage returns early for history, so the today tiles would otherwise stay on screen
        // above history rows.
        if (history) clearSummaryTiles();
    }

    @Override protected void addParams(Map<String, String> params) {
        // Only a positive id is sent. With 0 the parameter is left off entirely.
        if (terminalId > 0) params.put("terminal_id", String.valueOf(terminalId));
    }

    private void pickTerminal(JSONArray terminals) {
        // One extra slot: index 0 is the all-terminals entry and terminal i sits at i + 1.
        String[] labels = new String[terminals.length() + 1];
        labels[0] = getString(R.string.busops_all_terminals);
        for (int i = 0; i < terminals.length(); i++) {
            labels[i + 1] = terminals.optJSONObject(i).optString("name");
        }
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.busops_filter_terminal)
                .setItems(labels, (dialog, which) -> {
                    // Example: with three terminals the dialog shows four labels, and picking
                    // which = 2 reads terminals[1]. Picking 0 clears both the id and the name.
                    terminalId = which == 0 ? 0 : terminals.optJSONObject(which - 1).optInt("id");
                    terminalName = which == 0 ? null : labels[which];
                    // Refetches so that addParams sends the new terminal_id.
                    reload();
                })
                .show();
    }

    @Override protected void onFirstPage(JSONObject response) {
        // History responses carry no summary or board rows. notOut and canRecord keep their values
        // from the last today load.
        if (TAB_HISTORY.equals(filterValue)) return;

        // Both the server flag and a non-read-only token are required. A missing can_record counts
        // as false.
        canRecord = response.optBoolean("can_record") && !TokenStore.isReadOnly(this);

        // The summary strip: not out, rolled out (out + garaged + breakdown),
        // and late against the cutoff time.
        JSONObject summary = response.optJSONObject("summary");
        clearSummaryTiles();
        if (summary != null) {
            // Only the time of day is shown. The fixed date and appended seconds build a full
            // date-time string for Format.time, e.g. "07:30" becomes "2000-01-01 07:30:00".
            String cutoff = Format.time("2000-01-01 " + response.optString("cutoff") + ":00");
            addSummaryTile(getString(R.string.kpi_not_out))
                    .setText(Format.count(summary.optInt("not_out")));
            // Rolled out sums three counts: out 10, garaged 2 and breakdown 1 show as 13.
            addSummaryTile(getString(R.string.kpi_rolled_out))
                    .setText(Format.count(summary.optInt("out") + summary.optInt("garaged")
                            + summary.optInt("breakdown")));
            addSummaryTile(getString(R.string.kpi_late) + " · " + cutoff)
                    .setText(Format.count(summary.optInt("late")));
        }

        // The operating day, plus the terminal when the view is narrowed to one.
        setSubtitleText(Format.dayLabel(response.optString("op_date"))
                + (terminalName != null ? "  ·  " + terminalName : ""));

        // Keep the not-out buses for the bus picker behind the FAB.
        notOut.clear();
        JSONArray items = response.optJSONArray("items");
        // The null check in the loop condition skips the loop when the response has no items
        // array.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if ("not_out".equals(item.optString("status"))) notOut.add(item);
        }
    }

    @Override protected void onCreateRequested() {
        // With nothing waiting, a snackbar explains and no form opens.
        if (notOut.isEmpty()) {
            snack(getString(R.string.busops_all_out));
            return;
        }
        // A single waiting bus skips the picker and goes straight to the quick rollout.
        if (notOut.size() == 1) {
            quickRollout(notOut.get(0));
            return;
        }
        // Several buses still waiting: ask which one first.
        String[] labels = new String[notOut.size()];
        // Labels share notOut's indices, so the dialog's which selects the matching bus directly.
        for (int i = 0; i < notOut.size(); i++) {
            labels[i] = notOut.get(i).optString("bus_number") + "  ·  "
                    + notOut.get(i).optString("plate_number");
        }
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.busops_pick_bus)
                .setItems(labels, (dialog, which) -> quickRollout(notOut.get(which)))
                .show();
    }

    // ----- rows ------------------------------------------------------------

    @Override protected Record toRecord(JSONObject r) {
        // Two modes, two row shapes: the board (one per bus, has bus_status)
        // and the history (one per event).
        return r.has("bus_status") ? boardRecord(r) : historyRecord(r);
    }

    /**
     * Board row for one bus. The status chooses the pill, colour and subtitle, and whether a first
     * trip exists decides what fills the remaining lines.
     */
    private Record boardRecord(JSONObject r) {
        Record rec = new Record(r);
        rec.iconRes = R.drawable.ic_bus;
        rec.title = str(r, "bus_number");

        JSONObject first = r.optJSONObject("first_trip");
        JSONObject last = r.optJSONObject("last_event");
        boolean late = r.optBoolean("late");

        // Any status not matched below, including out, falls to the default branch and is styled
        // as out.
        switch (str(r, "status")) {
            case "not_out":
                rec.subtitle = getString(late ? R.string.busops_waiting_late
                        : R.string.busops_waiting);
                rec.pill = getString(late ? R.string.busops_late : R.string.busops_not_out);
                rec.pillStyle = late ? StatusPill.DANGER : StatusPill.WARNING;
                rec.accentRes = late ? R.color.accent_discrepancy : R.color.accent_busops;
                break;
            case "garaged":
                rec.subtitle = getString(R.string.busops_event_last_trip) + " · "
                        + Format.time(str(last, "event_time"));
                rec.pill = getString(R.string.busops_garaged);
                rec.pillStyle = StatusPill.MUTED;
                rec.accentRes = R.color.perjoda_muted;
                break;
            case "breakdown":
                rec.subtitle = getString(R.string.busops_event_breakdown) + " · "
                        + Format.time(str(last, "event_time"));
                rec.pill = getString(R.string.busops_breakdown);
                rec.pillStyle = StatusPill.DANGER;
                rec.accentRes = R.color.accent_discrepancy;
                break;
            case "maintenance":
                rec.subtitle = getString(R.string.busops_in_maintenance);
                rec.pill = getString(R.string.busops_maintenance);
                rec.pillStyle = StatusPill.MUTED;
                rec.accentRes = R.color.perjoda_muted;
                break;
            // No subtitle is set here, so the first-trip time becomes the subtitle further down.
            default:    // out
                rec.pill = getString(late ? R.string.busops_late : R.string.busops_out);
                rec.pillStyle = late ? StatusPill.WARNING : StatusPill.SUCCESS;
                rec.accentRes = R.color.accent_tracking;
        }

        // The first-trip time and crew when the bus has come out, the plates
        // otherwise.
        if (first != null) {
            // For out rows the subtitle is still empty, so the first-trip time takes it. A garaged
            // or breakdown row keeps its last-event subtitle and the first-trip time moves to
            // meta2.
            if (rec.subtitle == null || rec.subtitle.isEmpty()) {
                rec.subtitle = getString(R.string.busops_first_trip_at, Format.time(str(first, "event_time")));
            } else {
                rec.meta2 = getString(R.string.busops_first_trip_at, Format.time(str(first, "event_time")));
            }
            rec.meta1 = crew(first);
        } else {
            // A bus with no first trip shows its plate in place of a crew.
            rec.meta1 = str(r, "plate_number");
        }
        return rec;
    }

    /**
     * History row, one per event. The icon and label come from BusOperationFormActivity, so both
     * screens name event types alike.
     */
    private Record historyRecord(JSONObject r) {
        Record rec = new Record(r);
        String type = str(r, "event_type");
        rec.iconRes = BusOperationFormActivity.eventIcon(type);
        // Only breakdown events get the discrepancy accent, and every other type uses the bus-ops
        // colour.
        rec.accentRes = "breakdown".equals(type) ? R.color.accent_discrepancy : R.color.accent_busops;
        // Bus + event in the title.
        rec.title = str(r, "bus_number") + "  ·  "
                + BusOperationFormActivity.eventLabel(this, type);
        rec.subtitle = Format.dateTime(str(r, "event_time"))
                + (str(r, "terminal_name").isEmpty() ? "" : "  ·  " + str(r, "terminal_name"));
        // Crew when the event has one; who recorded it always.
        rec.meta1 = crew(r);
        // Shown even when the name is empty, leaving just the label.
        rec.meta2 = getString(R.string.busops_recorded_by) + " " + Format.titleCase(str(r, "recorded_by_name"));
        return rec;
    }

    /**
     * Returns null when both names are empty, so no crew line is set. A single name is returned
     * alone, and both names are joined by the busops_crew string.
     */
    private String crew(JSONObject r) {
        String driver = Format.titleCase(str(r, "driver_name"));
        String conductor = Format.titleCase(str(r, "conductor_name"));
        if (driver.isEmpty() && conductor.isEmpty()) return null;
        if (driver.isEmpty()) return conductor;
        if (conductor.isEmpty()) return driver;
        return getString(R.string.busops_crew, driver, conductor);
    }

    // ----- taps ------------------------------------------------------------

    @Override protected void onRecordClick(Record rec) {
        JSONObject r = rec.raw;
        // Rows without bus_status are history events and get the detail sheet.
        if (!r.has("bus_status")) {
            recordSheet(rec, r);
            return;
        }

        String status = str(r, "status");

        // A not-out bus goes straight to the quick rollout.
        if ("not_out".equals(status) && canRecord) {
            quickRollout(r);
            return;
        }

        // Details come from the bus's first-trip event. Each detail gets null when there is no
        // first trip, and odometer and trip id also get null when the field is null.
        JSONObject first = r.optJSONObject("first_trip");
        ActionSheet sheet = new ActionSheet(this, rec)
                .detail("First trip",
                        first != null ? Format.time(str(first, "event_time")) : null)
                .detail("Driver",
                        first != null ? Format.titleCase(str(first, "driver_name")) : null)
                .detail("Conductor",
                        first != null ? Format.titleCase(str(first, "conductor_name")) : null)
                .detail("Terminal",
                        first != null ? str(first, "terminal_name") : null)
                .detail("Odometer",
                        first == null || first.isNull("odometer") ? null
                                : first.optInt("odometer") + " km")
                .detail("Remarks",
                        first != null ? str(first, "remarks") : null)
                .detail(getString(R.string.busops_recorded_by),
                        first != null ? Format.titleCase(str(first, "recorded_by_name")) : null)
                .detail("Trip linked",
                        first == null || first.isNull("trip_id") ? null
                                : "#" + first.optInt("trip_id"));

        // Captured before the lambdas below so each action opens the form for this bus.
        int busId = r.optInt("bus_id");
        String busNumber = str(r, "bus_number");

        // Maintenance buses and users without canRecord get no event actions.
        if (canRecord && !"maintenance".equals(status)) {
            // A garaged bus already has its last trip, so that action is not offered again.
            if (!"garaged".equals(status)) {
                sheet.action(R.drawable.ic_flag, getString(R.string.busops_event_last_trip), false,
                        () -> openForm(BusOperationFormActivity.record(this, busId, busNumber, "last_trip")));
            }
            // A broken-down bus is offered back-in-service in place of another breakdown.
            if ("breakdown".equals(status)) {
                sheet.action(R.drawable.ic_play_circle, getString(R.string.busops_event_back), false,
                        () -> openForm(BusOperationFormActivity.record(this, busId, busNumber, "back_in_service")));
            } else {
                sheet.action(R.drawable.ic_build, getString(R.string.busops_event_breakdown), true,
                        () -> openForm(BusOperationFormActivity.record(this, busId, busNumber, "breakdown")));
            }
            sheet.action(R.drawable.ic_notes, getString(R.string.busops_event_note), false,
                    () -> openForm(BusOperationFormActivity.record(this, busId, busNumber, "note")));
        }
        // Edit, delete and print act on the first-trip event object, not on the bus row.
        if (first != null) addRecordActions(sheet, first);
        sheet.show();
    }

    private void recordSheet(Record rec, JSONObject r) {
        ActionSheet sheet = new ActionSheet(this, rec)
                .detail("Op day", Format.dayLabel(str(r, "op_date")))
                .detail("Terminal", str(r, "terminal_name"))
                .detail("Driver", Format.titleCase(str(r, "driver_name")))
                .detail("Conductor", Format.titleCase(str(r, "conductor_name")))
                .detail("Odometer",
                        r.isNull("odometer") ? null : r.optInt("odometer") + " km")
                .detail("Fuel",
                        r.isNull("fuel_level") ? null : r.optInt("fuel_level") + "%")
                .detail("Remarks", str(r, "remarks"))
                .detail("Edited by", Format.titleCase(str(r, "updated_by_name")));
        addRecordActions(sheet, r);
        sheet.show();
    }

    private void addRecordActions(ActionSheet sheet, JSONObject r) {
        // Corrections use their own permission key, separate from busops.record.
        if (TokenStore.canWrite(this, "busops.correct")) {
            sheet.action(R.drawable.ic_edit, getString(R.string.busops_edit), false,
                    () -> openForm(BusOperationFormActivity.edit(this, r)));
            // Deletion goes through a confirmation and then posts only the event id.
            sheet.action(R.drawable.ic_delete, getString(R.string.action_delete), true,
                    () -> Ui.confirm(this, getString(R.string.busops_delete_title),
                            getString(R.string.busops_delete_body),
                            getString(R.string.action_delete), true,
                            () -> runAction("api/portal/busops/delete.php",
                                    idForm("id", r.optInt("id")))));
        }
        // Slip printing is offered for first trips only, and only when a
        // printer is available.
        if ("first_trip".equals(r.optString("event_type"))
                && RolloutSlip.available(this)) {
            sheet.action(R.drawable.ic_print, getString(R.string.busops_print_slip), false,
                    () -> RolloutSlip.print(this, findViewById(R.id.list_root), r));
        }
    }

    /**
     * Fast rollout: record the first_trip with the suggested crew, shared
     * via {@link QuickRollout}.
     */
    private void quickRollout(JSONObject r) {
        // Adapts this screen to QuickRollout's Host. onRecorded reloads, which rebuilds the board,
        // the tiles and notOut.
        QuickRollout.start(this, r, new QuickRollout.Host() {
            @Override public void openForm(Intent intent) {
                BusOperationsActivity.this.openForm(intent);
            }
            @Override public void onRecorded(String message) {
                BusOperationsActivity.this.snack(message);
                BusOperationsActivity.this.reload();
            }
            @Override public View anchor() { return findViewById(R.id.list_root); }
        });
    }

    // ----- empty -----------------------------------------------------------

    @Override protected int emptyIcon() { return R.drawable.ic_sunrise; }
    @Override protected String emptyBody() {
        // The empty message depends on the tab, like the endpoint does.
        return getString(TAB_HISTORY.equals(filterValue) ? R.string.busops_empty_history
                : R.string.busops_empty_today);
    }
}
