/*
 * Lists conductor attendance records from the portal attendance endpoint through the
 * BaseListActivity hooks. addParams turns the chosen range filter and conductor into date_from,
 * date_to, on_duty and conductor_id. The first page of each load fills the two summary tiles and
 * the conductor list, and pickConductor reads that list. Each row becomes a Record in toRecord.
 * Tapping a row opens a detail sheet, which can offer a clock-out for an open shift.
 */
package com.example.perjoda.ui.attendance;

import android.os.Bundle;
import android.widget.TextView;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conductor attendance. The summary fills the on-duty and clock-ins-today
 * tiles; the conductor filter narrows the list server-side.
 */
public class AttendanceActivity extends BaseListActivity {

    private TextView onDutyTile;
    private TextView clockInsTile;
    private int conductorId; // 0 = all
    private String conductorName;
    /**
     * Parallel lists filled from the first page's "conductors" array, so the id at position i
     * belongs to the name at position i.
     */
    private final List<Integer> conductorIds = new ArrayList<>();
    private final List<String> conductorNames = new ArrayList<>();

    @Override protected String screenTitle() { return getString(R.string.module_attendance); }
    @Override protected String endpoint() { return "api/portal/attendance/list.php"; }

    @Override
    protected List<Filter> filters() {
        // Each value is the number of days to step back from today, so "6" covers seven days
        // including today and "29" covers thirty; "on" selects open shifts instead.
        return Arrays.asList(
                new Filter(getString(R.string.attendance_7_days), "6"),
                new Filter(getString(R.string.attendance_today), "0"),
                new Filter(getString(R.string.attendance_30_days), "29"),
                new Filter(getString(R.string.attendance_on_duty), "on"));
    }

    @Override protected String filterParam() { return "range"; }

    @Override
    protected void addParams(Map<String, String> params) {
        // The server gets explicit date bounds rather than the range key, so the generic filter
        // parameter is dropped before they are added.
        params.remove("range");
        if ("on".equals(filterValue)) {
            // On-duty mode looks back a full year so that a shift opened long ago still appears.
            params.put("date_from", Format.apiDate(-365));
            params.put("on_duty", "1");
        } else {
            // An empty filter value falls back to the 7-day window; for "29" this sends date_from
            // as apiDate(-29) and date_to as apiDate(0).
            int days = Integer.parseInt(filterValue.isEmpty() ? "6" : filterValue);
            params.put("date_from", Format.apiDate(-days));
        }
        params.put("date_to", Format.apiDate(0));
        if (conductorId > 0) {
            params.put("conductor_id", String.valueOf(conductorId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base setup has already finished the screen, the tiles are never created, which
        // is why onFirstPage checks onDutyTile for null.
        if (isFinishing()) return;
        onDutyTile = addSummaryTile(getString(R.string.kpi_on_duty));
        clockInsTile = addSummaryTile(getString(R.string.attendance_clock_ins_today));
        setHeaderAction(R.drawable.ic_filter, getString(R.string.attendance_filter_conductor),
                v -> pickConductor());
    }

    @Override
    protected void onFirstPage(JSONObject data) {
        JSONObject summary = data.optJSONObject("summary");
        if (summary != null && onDutyTile != null) {
            onDutyTile.setText(Format.count(summary.optInt("on_duty_now")));
            clockInsTile.setText(Format.count(summary.optInt("clock_ins_today")));
        }
        JSONArray conductors = data.optJSONArray("conductors");
        // The list is only replaced when the payload carries conductors, so a page without them
        // keeps the earlier choices.
        if (conductors != null) {
            conductorIds.clear();
            conductorNames.clear();
            for (int i = 0; i < conductors.length(); i++) {
                JSONObject conductor = conductors.optJSONObject(i);
                conductorIds.add(conductor.optInt("id"));
                conductorNames.add(Format.titleCase(conductor.optString("name")));
            }
        }
    }

    private void pickConductor() {
        // Position 0 is the "all conductors" entry, so every name is shifted up by one. For
        // example, if conductorId 12 sits at list index 2, checked becomes 3, and an id not found
        // leaves checked at 0.
        String[] labels = new String[conductorNames.size() + 1];
        labels[0] = getString(R.string.attendance_all_conductors);
        int checked = 0;
        for (int i = 0; i < conductorNames.size(); i++) {
            labels[i + 1] = conductorNames.get(i);
            if (conductorIds.get(i) == conductorId) checked = i + 1;
        }
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.attendance_filter_conductor)
                .setSingleChoiceItems(labels, checked, (dlg, which) -> {
                    // Undoes the one-place shift, so choosing position 3 reads conductorIds index
                    // 2.
                    conductorId = which == 0 ? 0 : conductorIds.get(which - 1);
                    conductorName = which == 0 ? null : labels[which];
                    ((TextView) findViewById(R.id.header_title))
                            .setText(conductorName == null ? screenTitle() : conductorName);
                    dlg.dismiss();
                    // Reloading runs addParams again, which now sends the new conductor_id.
                    reload();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    @Override
    protected Record toRecord(JSONObject item) {
        Record record = new Record(item);
        String name = Format.titleCase(str(item, "conductor_name"));
        boolean onDuty = item.optBoolean("on_duty");
        record.initials = Format.initials(name);
        record.accentRes = R.color.accent_attendance;
        record.title = name;
        record.subtitle = Format.date(str(item, "clock_in_at"));
        // An open shift shows only its clock-in time; a closed one shows both clock-in and
        // clock-out.
        record.meta1 = onDuty
                ? getString(R.string.attendance_in_open, Format.time(str(item, "clock_in_at")))
                : getString(R.string.attendance_in_out,
                Format.time(str(item, "clock_in_at")), Format.time(str(item, "clock_out_at")));
        String runningBus = str(item, "running_trip_bus");
        // A running trip bus takes the second line in place of the shift length.
        record.meta2 = !runningBus.isEmpty()
                ? getString(R.string.attendance_running_trip, runningBus)
                : getString(R.string.attendance_duration, Format.duration(item.optInt("minutes")));
        record.pill = onDuty ? getString(R.string.attendance_on_duty)
                : Format.duration(item.optInt("minutes"));
        record.pillStyle = onDuty ? StatusPill.SUCCESS : StatusPill.MUTED;
        return record;
    }

    @Override
    protected void onRecordClick(Record record) {
        JSONObject item = record.raw;
        boolean onDuty = item.optBoolean("on_duty");
        String runningBus = str(item, "running_trip_bus");
        ActionSheet sheet = new ActionSheet(this, record)
                .detail("Clocked in", Format.dateTime(str(item, "clock_in_at"))
                        + sourceSuffix(str(item, "clock_in_source")))
                .detail("Clocked out", onDuty ? "Still on duty" : Format.dateTime(
                        str(item, "clock_out_at")) + sourceSuffix(str(item, "clock_out_source")))
                .detail("Time on duty", Format.duration(item.optInt("minutes")))
                .detail("Running trip", runningBus.isEmpty() ? null : runningBus);
        // The clock-out action is offered only for an open shift and only to users with write
        // access to attendance.manage.
        if (onDuty && TokenStore.canWrite(this, "attendance.manage")) {
            sheet.action(R.drawable.ic_logout, getString(R.string.action_clock_out), true, () -> {
                // While the conductor is on a running trip, the clock-out is refused with a
                // message and no request is sent.
                if (!runningBus.isEmpty()) {
                    Ui.inform(this, getString(R.string.action_clock_out),
                            getString(R.string.clock_out_blocked, runningBus));
                    return;
                }
                Ui.confirm(this,
                        getString(R.string.confirm_clock_out_title, record.title),
                        getString(R.string.confirm_clock_out_body),
                        getString(R.string.action_clock_out), true,
                        () -> runAction("api/portal/attendance/clockOut.php", idForm("id", record.id())));
            });
        }
        sheet.show();
    }

    /**
     * An empty source adds nothing; otherwise the source label is appended after a dot separator.
     */
    private String sourceSuffix(String source) {
        return source.isEmpty() ? "" : "  ·  "
                + getString(R.string.source_label, source);
    }

    @Override protected int emptyIcon() { return R.drawable.ic_schedule; }
    @Override protected String emptyBody() { return getString(R.string.attendance_empty); }
}
