/*
 * Builds and picks inclusive date spans for filters, each one a pair of yyyy-MM-dd strings plus a
 * display label. The factories wrap day offsets from Format, with opDate used by the past-facing
 * presets and calendarDate by the forward-facing ones. pick and pickAhead show a list dialog whose
 * item index maps to a preset. Their last item opens the shared custom range picker, which
 * receives the current span to preselect, and every outcome reaches the caller only through
 * OnChange.
 */
package com.example.perjoda.ui.common;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.example.perjoda.R;
import com.example.perjoda.util.Format;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date-range selector model + picker: a preset {@code [from, to]} span (ISO
 * {@code yyyy-MM-dd}) with a human {@link #label}, chosen from a quick-pick dialog — or a
 * Material {@link MaterialDatePicker range} for custom spans.
 */
public final class DateRange {

    /**
     * Public and mutable, so callers can read or overwrite the bounds directly; spanText and
     * custom rely on both being set.
     */
    public String from;  // yyyy-MM-dd, inclusive
    public String to;    // yyyy-MM-dd, inclusive
    public String label;

    /**
     * Private so every instance comes from a factory or a picker branch, which always supplies all
     * three parts.
     */
    private DateRange(String from, String to, String label) {
        this.from = from;
        this.to = to;
        this.label = label;
    }

    /** A single day: today. */
    public static DateRange today(AppCompatActivity act) {
        String d = Format.opDate(0);
        return new DateRange(d, d, act.getString(R.string.range_today));
    }

    /**
     * Spans days inclusive days ending today: for days = 7 the bounds are opDate(-6) and
     * opDate(0), which is seven dates. For days = 1 both bounds fall on today.
     */
    public static DateRange lastDays(AppCompatActivity act, int days) {
        return new DateRange(Format.opDate(-(days - 1)), Format.opDate(0),
                act.getString(R.string.range_last_days, days));
    }

    /** Short human span summary: one day label, or "from – to". */
    public String spanText() {
        // A one-day span prints a single label instead of a repeated pair.
        if (from.equals(to)) return Format.dayLabel(from);
        return Format.dayLabel(from) + " – " + Format.dayLabel(to);
    }

    public interface OnChange { void onChange(DateRange range); }

    /** Preset dialog (today / yesterday / week / month / this month / custom). */
    public static void pick(AppCompatActivity act, DateRange current, OnChange listener) {
        // Item order here fixes the indices the switch below handles; adding or reordering labels
        // must keep both in step.
        String[] labels = {
                act.getString(R.string.range_today),
                act.getString(R.string.range_yesterday),
                act.getString(R.string.range_last_days, 7),
                act.getString(R.string.range_last_days, 30),
                act.getString(R.string.range_this_month),
                act.getString(R.string.range_custom),
        };
        new MaterialAlertDialogBuilder(act, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.range_title)
                .setItems(labels, (dialog, which) -> {
                    // Any index past 4 (only the custom item) falls to the default branch.
                    switch (which) {
                        case 0: listener.onChange(today(act)); break;
                        // Yesterday reuses the dialog label rather than a separate string
                        // resource.
                        case 1: {
                            String y = Format.opDate(-1);
                            listener.onChange(new DateRange(y, y, labels[1]));
                            break;
                        }
                        case 2: listener.onChange(lastDays(act, 7)); break;
                        case 3: listener.onChange(lastDays(act, 30)); break;
                        // Keeps the first eight characters of today's yyyy-MM-dd value, the year,
                        // month and trailing dash, and appends 01 to get the first of the month.
                        // For example, 2024-03-17 becomes 2024-03-01.
                        case 4: // this month so far
                            listener.onChange(new DateRange(
                                    Format.opDate(0).substring(0, 8) + "01", Format.opDate(0), labels[4]));
                            break;
                        default: custom(act, current, listener);
                    }
                })
                .show();
    }

    /** Forward-looking presets: dates anchor to {@link Format#calendarDate}. */
    public static DateRange nextDays(AppCompatActivity act, int days) {
        // Starts today and counts forward inclusively: days = 7 gives calendarDate(0) through
        // calendarDate(6).
        return new DateRange(Format.calendarDate(0), Format.calendarDate(days - 1),
                act.getString(R.string.range_next_days, days));
    }

    public static DateRange calendarToday(AppCompatActivity act) {
        String d = Format.calendarDate(0);
        return new DateRange(d, d, act.getString(R.string.range_today));
    }

    /** Future preset dialog (today / tomorrow / week / month ahead / last week / custom). */
    public static void pickAhead(AppCompatActivity act, DateRange current, OnChange listener) {
        // Index order must match the switch below, as in pick.
        String[] labels = {
                act.getString(R.string.range_today),
                act.getString(R.string.range_tomorrow),
                act.getString(R.string.range_next_days, 7),
                act.getString(R.string.range_next_days, 30),
                act.getString(R.string.range_last_days, 7),
                act.getString(R.string.range_custom),
        };
        new MaterialAlertDialogBuilder(act, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(R.string.range_title)
                .setItems(labels, (dialog, which) -> {
                    switch (which) {
                        case 0: listener.onChange(calendarToday(act)); break;
                        case 1: {
                            String d = Format.calendarDate(1);
                            listener.onChange(new DateRange(d, d, labels[1]));
                            break;
                        }
                        case 2: listener.onChange(nextDays(act, 7)); break;
                        case 3: listener.onChange(nextDays(act, 30)); break;
                        // Ends today and reaches back six days, seven dates in all, anchored to
                        // calendarDate rather than opDate.
                        case 4: // the rolling 7 days behind
                            listener.onChange(new DateRange(Format.calendarDate(-6),
                                    Format.calendarDate(0), labels[4]));
                            break;
                        // Passes false so the picker also allows future dates, which the forward
                        // presets need.
                        default: custom(act, current, listener, false);
                    }
                })
                .show();
    }

    /**
     * The past-facing default used by pick.
     */
    private static void custom(AppCompatActivity act, DateRange current, OnChange listener) {
        custom(act, current, listener, true);
    }

    private static void custom(AppCompatActivity act, DateRange current, OnChange listener,
                               boolean pastOnly) {
        // The same formatter parses the current span into picker millis and formats the result
        // back, so both directions share the UTC zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC")); // picker millis are UTC midnights
        Long selFrom = null, selTo = null;
        // If either bound fails to parse, the exception is swallowed. The null checks below then
        // open the picker with no preselection rather than a half-set range.
        try {
            selFrom = f.parse(current.from).getTime();
            selTo = f.parse(current.to).getTime();
        } catch (Exception ignored) {}
        MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                MaterialDatePicker.Builder.dateRangePicker()
                        .setTitleText(R.string.range_custom_title)
                        .setSelection(selFrom != null && selTo != null
                                ? new Pair<>(selFrom, selTo) : null);
        // DateValidatorPointBackward.now() disables days after the current moment in the picker.
        if (pastOnly) { // no dates after today
            builder.setCalendarConstraints(new CalendarConstraints.Builder()
                    .setValidator(DateValidatorPointBackward.now()).build());
        }
        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
        picker.addOnPositiveButtonClickListener(sel -> {
            // Returns without a callback if the picker gives no complete pair, so the listener
            // only ever sees both bounds set.
            if (sel == null || sel.first == null || sel.second == null) return;
            String from = f.format(new Date(sel.first));
            String to = f.format(new Date(sel.second));
            listener.onChange(new DateRange(from, to, act.getString(R.string.range_custom_label)));
        });
        picker.show(act.getSupportFragmentManager(), "range");
    }
}
