/*
 * Runs two income views behind one filter: per-bus totals for a period ending on a date, and
 * per-trip rows for one bus on one day, each served by its own endpoint. endpoint(), addParams,
 * exportReport, exportStem, onFirstPage and toRecord all branch on perTrip(), so the filter value
 * decides every request and export. The header's second button swaps between a period picker and a
 * bus picker, and both end in pickDate, whose confirm or cancel triggers reload(). reload() fills
 * busId from OptionsCache when the per-trip view has no bus yet. Tapping a bus card stores that
 * bus and switches the filter to per-trip.
 */
package com.example.perjoda.ui.reports;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.DateRange;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.OptionsCache;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Two views behind a filter switch: "Per bus" uses {@code period}+{@code date}
 *  against one endpoint; "Per trip" uses a single day + a chosen bus against a
 *  different endpoint, so {@link #reload} is overridden to pick the first bus
 *  from {@link OptionsCache} when none has been chosen yet. */
public class IncomeMonitoringActivity extends ReportActivity {

    /**
     * These are the filter values, and filterValue is compared against them.
     */
    private static final String PER_BUS = "bus", PER_TRIP = "trip";

    /**
     * The selected day as yyyy-MM-dd. pickDate parses and writes it in UTC.
     */
    private String date = Format.apiDate(0);
    private String period = "daily";
    /**
     * A value of 0 or less means no bus is chosen. reload() and exportReport() check for it.
     */
    private int busId;
    private String busNumber = "";
    /** Whether the per-bus export was requested as Excel rather than PDF;
     *  the per-trip view only exports PDF. */
    private boolean excel;

    /**
     * Any filter value other than "trip", including before one is set, counts as the per-bus view.
     */
    private boolean perTrip() { return PER_TRIP.equals(filterValue); }

    @Override protected String screenTitle() { return getString(R.string.module_income_monitoring); }
    @Override protected String endpoint() {
        return perTrip() ? "api/portal/reports/tripIncome.php" : "api/portal/reports/busIncome.php";
    }

    @Override
    protected List<Filter> filters() {
        return Arrays.asList(
                new Filter(getString(R.string.income_per_bus), PER_BUS),
                new Filter(getString(R.string.income_per_trip), PER_TRIP));
    }

    @Override protected String filterParam() { return "view"; }

    /**
     * super installs the share action and skips the date range, because initialRange() returns
     * null.
     */
    @Override
    protected void beforeFirstLoad() {
        super.beforeFirstLoad();
        setPickerButton();
    }

    @Override
    protected void onFilterChanged(String v) {
        // The two views use different tile labels. Tiles are reused by label, so without this
        // clear the previous view's tiles would remain.
        resetTiles();
        setPickerButton();
    }

    private void setPickerButton() {
        if (perTrip())
            setHeaderAction2(R.drawable.ic_bus, getString(R.string.report_pick_bus), v -> pickBus());
        else
            setHeaderAction2(R.drawable.ic_calendar, getString(R.string.range_title), v -> pickPeriod());
    }

    @Override
    protected void reload() {
        // The per-trip request needs a bus_id, so the first cached bus is taken. If the cache has
        // no buses, busId stays 0 and the load still goes ahead.
        if (perTrip() && busId <= 0) {
            OptionsCache.get(this, (data, err) -> {
                // The callback can arrive after the screen closes; it then does nothing and starts
                // no load.
                if (isFinishing() || isDestroyed()) return;
                JSONArray buses = data != null ? data.optJSONArray("buses") : null;
                if (buses != null && buses.length() > 0) {
                    busId = buses.optJSONObject(0).optInt("id");
                    busNumber = buses.optJSONObject(0).optString("bus_number");
                }
                // This calls the base reload so it does not come back here. Calling this.reload()
                // would fetch the options again while busId is still unset.
                IncomeMonitoringActivity.super.reload();
            });
            return;
        }
        super.reload();
    }

    @Override
    protected void addParams(Map<String, String> p) {
        // The view is chosen by endpoint() instead, so the filter key is left out of the request.
        p.remove(filterParam());
        p.put("date", date);
        if (perTrip()) p.put("bus_id", String.valueOf(busId));
        else p.put("period", period);
    }

    private void pickPeriod() {
        String[] labels = { getString(R.string.report_daily), getString(R.string.report_weekly), getString(R.string.report_monthly) };
        String[] values = { "daily", "weekly", "monthly" };
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.income_pick_period)
                .setSingleChoiceItems(labels, Arrays.asList(values).indexOf(period), (dialog, which) -> {
                    period = values[which];
                    dialog.dismiss();
                    pickDate(null);
                })
                .show();
    }

    private void pickBus() {
        OptionsCache.get(this, (data, err) -> {
            // The options can arrive after the screen has closed; no dialog is shown then.
            if (isFinishing() || isDestroyed()) return;
            JSONArray buses = data != null ? data.optJSONArray("buses") : null;
            if (buses == null || buses.length() == 0) return;
            String[] labels = new String[buses.length()];
            for (int i = 0; i < buses.length(); i++) {
                JSONObject b = buses.optJSONObject(i);
                labels[i] = b.optString("bus_number") + "  ·  " + b.optString("plate_number");
            }
            new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                    .setTitle(R.string.report_pick_bus)
                    .setItems(labels, (dialog, which) -> {
                        busId = buses.optJSONObject(which).optInt("id");
                        busNumber = buses.optJSONObject(which).optString("bus_number");
                        pickDate(getString(R.string.report_bus_label, busNumber));
                    })
                    .show();
        });
    }

    private void pickDate(String title) {
        SimpleDateFormat api = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        api.setTimeZone(TimeZone.getTimeZone("UTC"));
        long selection;
        // The stored date is read as UTC midnight to match the picker's UTC millis. If it fails to
        // parse, the picker opens on today.
        try { selection = api.parse(date).getTime(); }
        catch (Exception e) { selection = MaterialDatePicker.todayInUtcMilliseconds(); }
        MaterialDatePicker.Builder<Long> b = MaterialDatePicker.Builder.datePicker()
                .setSelection(selection)
                .setCalendarConstraints(new CalendarConstraints.Builder()
                        .setValidator(DateValidatorPointBackward.now()).build());
        if (title != null) b.setTitleText(title);
        MaterialDatePicker<Long> picker = b.build();
        picker.addOnPositiveButtonClickListener(sel -> {
            date = api.format(new Date(sel));
            reload();
        });
        // Cancelling still reloads, because the period or bus has already been changed before the
        // picker opened.
        picker.addOnNegativeButtonClickListener(v -> reload());
        picker.show(getSupportFragmentManager(), "date");
    }

    @Override
    protected void share() {
        if (!perTrip()) {
            String[] formats = { getString(R.string.export_pdf), getString(R.string.export_excel) };
            new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
                    .setTitle(R.string.export_choose)
                    .setItems(formats, (dialog, which) -> {
                        // The flag is read by exportReport() during the base share. The second
                        // entry (index 1) selects Excel.
                        excel = which == 1;
                        IncomeMonitoringActivity.super.share();
                    })
                    .show();
            return;
        }
        super.share();
    }

    @Override
    protected String exportReport() {
        // Without a bus there is nothing to export. The null name makes the base share show the
        // export-failed message.
        if (perTrip()) return busId > 0 ? "tripIncome" : null;
        return excel ? "busIncomeExcel" : "busIncome";
    }

    @Override
    protected void addExportParams(Map<String, String> p) {
        p.put("date", date);
        if (perTrip()) p.put("bus_id", String.valueOf(busId));
        else p.put("period", period);
    }

    @Override
    protected String exportStem() {
        // The name comes from this screen's own state, because no date range is enabled for the
        // base stem to use. Examples are "bus-income-weekly-" followed by the date, or
        // "trip-income-" followed by the bus number and the date.
        return perTrip() ? "trip-income-" + busNumber + "-" + date : "bus-income-" + period + "-" + date;
    }

    @Override
    protected void onFirstPage(JSONObject json) {
        // The per-trip response uses camelCase totals and the per-bus response uses snake_case, so
        // each branch reads its own keys.
        if (perTrip()) {
            setSubtitleText(getString(R.string.report_bus_label, str(json, "bus_number")) + "  ·  " + Format.date(date + " 00:00:00"));
            tile(getString(R.string.kpi_income), Format.pesoShort(num(json, "totalIncome")));
            tile(getString(R.string.report_passengers), Format.count(json.optInt("totalPassengers")));
            tile(getString(R.string.report_remitted), Format.pesoShort(num(json, "totalReceived")));
        } else {
            setSubtitleText(str(json, "range_label"));
            tile(getString(R.string.kpi_income), Format.pesoShort(num(json, "total_income")));
            tile(getString(R.string.report_trips), Format.count(json.optInt("total_trips")));
            tile(getString(R.string.report_tickets), Format.count(json.optInt("total_tickets")));
        }
    }

    @Override
    protected Record toRecord(JSONObject o) {
        Record r = new Record(o);
        r.accentRes = R.color.accent_income;
        if (perTrip()) {
            r.iconRes = R.drawable.ic_ticket;
            r.title = str(o, "trip_number");
            r.subtitle = Format.peso(num(o, "fare_total")) + "  ·  " + getString(R.string.report_net) + " " + Format.peso(num(o, "net_total"));
            r.meta1 = Format.time(str(o, "started_at")) + " → " + Format.time(str(o, "ended_at"))
                    + "  ·  " + str(o, "origin") + " – " + str(o, "destination");
            r.meta2 = getString(R.string.report_passengers) + " " + Format.count(o.optInt("passenger_count"));
            return r;
        }
        r.iconRes = R.drawable.ic_bus;
        r.title = str(o, "bus_number");
        r.subtitle = Format.peso(num(o, "income"));
        r.meta1 = getString(R.string.report_trips) + " " + Format.count(o.optInt("trip_count"))
                + "  ·  " + getString(R.string.report_tickets) + " " + Format.count(o.optInt("ticket_count"));
        r.meta2 = str(o, "plate_number");
        return r;
    }

    @Override
    protected void onRecordClick(Record r) {
        JSONObject o = r.raw;
        if (!perTrip()) {
            // Tapping a bus drills down into its per-trip view.
            int clickedBusId = o.optInt("bus_id", o.optInt("id"));
            if (clickedBusId <= 0) return;
            busId = clickedBusId;
            busNumber = str(o, "bus_number");
            // busId is set before the filter switches, so the per-trip load uses this bus and does
            // not fall back to the first cached one.
            selectFilter(PER_TRIP);
            return;
        }
        new ActionSheet(this, r)
                .detail("Terminal", Format.count(o.optInt("terminal_count")) + " · " + Format.peso(num(o, "terminal_fare_total")))
                .detail("Pickup", Format.count(o.optInt("pickup_count")) + " · " + Format.peso(num(o, "pickup_fare_total")))
                .detail("Dispatch", Format.peso(num(o, "dispatch_total")))
                .detail("Short", num(o, "short_remit") > 0 ? Format.peso(num(o, "short_remit")) : null)
                .detail("Excess", num(o, "excess_remit") > 0 ? Format.peso(num(o, "excess_remit")) : null)
                .show();
    }

    /**
     * This screen keeps its own day and period instead of a date range, so share() sends only the
     * params from addExportParams.
     */
    @Override protected DateRange initialRange() { return null; }
}
