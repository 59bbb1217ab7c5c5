/*
 * Runs a bulk schedule job in one of three modes held in the mode field: copy, repeat or cancel.
 * render rebuilds the whole form after every input change, and changed clears the preview so that
 * the primary button falls back to requesting a dry run. submit validates the inputs and posts the
 * form, with preview=1 for a dry run; the reply is kept as preview, and the primary button then
 * confirms and posts the same form without that flag. Bus and crew options are loaded through
 * CrewOptions for the range's first day and reloaded whenever that day changes.
 */
package com.example.perjoda.ui.schedules;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.DetailCards;
import com.example.perjoda.ui.common.FormKit;
import com.example.perjoda.ui.common.PersonPicker;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bulk scheduling in three modes: copy one day's schedules onto a range of days, repeat one bus
 * and crew over a range, or cancel the schedules of a range (all buses or some). Each run is
 * previewed by the server first, then confirmed.
 */
public class BulkScheduleActivity extends AppCompatActivity {

    private static final String EXTRA_MODE = "mode";
    /** The longest range one run may cover, in days. */
    private static final int MAX_DAYS = 31;

    /** @param mode "copy", "repeat" or "cancel"; anything else opens copy */
    public static Intent open(Context ctx, String mode) {
        return new Intent(ctx, BulkScheduleActivity.class).putExtra(EXTRA_MODE, mode);
    }

    private String mode;
    /**
     * The defaults equal the calls the chips compare against: the source matches the yesterday
     * chip, and the range matches the week preset (calendarDate(1) to calendarDate(7)), so those
     * chips start checked.
     */
    private String source = Format.calendarDate(-1);
    private String from = Format.calendarDate(1);
    private String to = Format.calendarDate(7);
    /** Monday … Sunday. */
    private final boolean[] weekdays = {true, true, true, true, true, true, true};
    /**
     * 0 means not chosen; submit refuses a repeat run while any of the three ids is 0.
     */
    private int busId;
    private int driverId;
    private int conductorId;
    /** Parallel to the option buses; none ticked means all buses. */
    private boolean[] cancelBuses = new boolean[0];
    private String reason = "";

    /**
     * Null until the first successful load; every picker returns early while it is null.
     */
    private CrewOptions options;
    /** The server's dry run for the current inputs, or null. */
    private JSONObject preview;
    /**
     * True from the first successful dry run until a real run succeeds; it only switches the
     * button label between preview and preview again.
     */
    private boolean previewed;

    private View root;
    private TextView subtitle;
    private LinearLayout body;
    private MaterialButton primary;
    private MaterialButton secondary;
    private TextView hint;
    private BrandLoaderView loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is set, so nothing else in the screen runs without a session.
        if (!TokenStore.isLoggedIn(this)) {
            SessionGuard.signOut(this, null);
            return;
        }
        String extra = getIntent().getStringExtra(EXTRA_MODE);
        // Any value other than repeat or cancel, null included, becomes copy.
        mode = "repeat".equals(extra) || "cancel".equals(extra) ? extra : "copy";
        // Cancel starts with a one-day range, so to takes from's default day.
        if (cancel()) to = from;

        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_detail);
        root = findViewById(R.id.detail_root);
        SystemBars.padSplit(root, findViewById(R.id.detail_header));
        ((TextView) findViewById(R.id.header_title)).setText(R.string.bulk_title);
        subtitle = findViewById(R.id.header_subtitle);
        subtitle.setVisibility(View.VISIBLE);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());
        findViewById(R.id.detail_refresh).setEnabled(false);

        body = findViewById(R.id.detail_body);
        primary = findViewById(R.id.detail_primary);
        secondary = findViewById(R.id.detail_secondary);
        hint = findViewById(R.id.detail_bar_hint);
        primary.setOnClickListener(v -> onPrimary());
        secondary.setText(R.string.bulk_preview_again);
        secondary.setOnClickListener(v -> submit(true));
        // The action bar with both buttons and the hint appears only with the schedules.manage
        // write right and when scheduling is on; otherwise the form can be filled but not sent.
        findViewById(R.id.detail_bar).setVisibility(
                TokenStore.canWrite(this, "schedules.manage") && TokenStore.schedulingOn(this)
                        ? View.VISIBLE : View.GONE);

        loader = BrandLoaderView.attach(this, findViewById(R.id.detail_header),
                getString(R.string.loader_loading));
        // The first render runs with options null, so the pickers show empty values; loadOptions
        // renders again once options arrive.
        render();
        loadOptions();
    }

    private boolean cancel() { return "cancel".equals(mode); }

    /** Buses and crew for the range's first day (availability is the server's to check per day). */
    private void loadOptions() {
        loader.setLoading(true);
        CrewOptions.load(this, from, (result, failure) -> {
            loader.setLoading(false);
            if (result == null) {
                // The session guard gets the failure first; only if it does not handle it is a
                // snackbar shown, and options keeps its previous value.
                if (!SessionGuard.handle(this, failure)) Ui.snack(root, Ui.message(this, failure));
                return;
            }
            options = result;
            // Ticks are kept by position, not by bus id, and survive a reload only when the bus
            // count is unchanged.
            if (cancelBuses.length != result.buses.size()) cancelBuses = new boolean[result.buses.size()];
            render();
        });
    }

    /** Any change of input drops the preview. */
    private void changed() {
        preview = null;
        render();
    }

    // ---------------------------------------------------------------- Form

    private void render() {
        subtitle.setText("repeat".equals(mode) ? R.string.bulk_mode_repeat
                : cancel() ? R.string.bulk_mode_cancel : R.string.bulk_mode_copy);
        body.removeAllViews();

        // Mode tabs form a single-selection group; tapping the current mode changes nothing
        // because setMode returns early.
        ChipGroup tabs = chips(body, true);
        chip(tabs, getString(R.string.bulk_tab_copy), "copy".equals(mode), () -> setMode("copy"));
        chip(tabs, getString(R.string.bulk_tab_repeat), "repeat".equals(mode), () -> setMode("repeat"));
        chip(tabs, getString(R.string.bulk_tab_cancel), cancel(), () -> setMode("cancel"));

        if ("copy".equals(mode)) {
            LinearLayout card = DetailCards.card(body, getString(R.string.bulk_copy_from));
            ChipGroup days = chips(card, true);
            String yesterday = Format.calendarDate(-1);
            String lastWeek = Format.calendarDate(-7);
            chip(days, getString(R.string.bulk_source_yesterday), source.equals(yesterday), () -> setSource(yesterday));
            chip(days, getString(R.string.bulk_source_last_week), source.equals(lastWeek), () -> setSource(lastWeek));
            // Counts as checked whenever the source is neither preset. A tap first re-renders to
            // restore every chip's check state from the fields, then opens the day picker;
            // setSource runs only when a day is chosen.
            chip(days, getString(R.string.bulk_pick_day), !source.equals(yesterday) && !source.equals(lastWeek),
                    () -> {
                        render();
                        Days.pick(this, R.string.bulk_source_day, source, null, this::setSource);
                    });
            DetailCards.row(card, getString(R.string.bulk_source_day), dayLabel(source));
            range(DetailCards.card(body, getString(R.string.bulk_copy_to)));
        } else if ("repeat".equals(mode)) {
            // Looked up by id in the loaded options; before they load, or when the lookup gives
            // null, the field shows an empty value.
            CrewOptions.Opt bus = options == null ? null : CrewOptions.find(options.buses, busId);
            LinearLayout card = DetailCards.card(body, getString(R.string.bulk_pick_bus));
            field(card, getString(R.string.quick_bus), bus != null ? bus.label : "", R.drawable.ic_bus, v -> pickBus());
            card = DetailCards.card(body, getString(R.string.bulk_repeat_crew));
            field(card, getString(R.string.dispatch_driver), name(true), R.drawable.ic_car, v -> pickPerson(true));
            field(card, getString(R.string.dispatch_conductor), name(false), R.drawable.ic_ticket,
                    v -> pickPerson(false));
            range(DetailCards.card(body, getString(R.string.bulk_repeat_on)));
        } else {
            range(DetailCards.card(body, getString(R.string.bulk_cancel_day)));
            LinearLayout card = DetailCards.card(body, getString(R.string.bulk_cancel_buses));
            // With no bus ticked the field reads as all buses, using the plural of the total;
            // otherwise it shows the ticked count.
            int picked = 0;
            for (boolean b : cancelBuses) if (b) picked++;
            field(card, getString(R.string.bulk_cancel_buses), picked == 0
                    ? getResources().getQuantityString(R.plurals.bulk_cancel_all, cancelBuses.length, cancelBuses.length)
                    : getString(R.string.bulk_cancel_some_count, picked), R.drawable.ic_bus, v -> pickCancelBuses());
            DetailCards.text(card, getString(R.string.bulk_cancel_pick_hint), R.color.perjoda_muted, 13);
            reasonField(card);
        }

        // The preview card is added only when a dry run reply is held for the current inputs.
        if (preview != null) renderPreview();
        renderBar();
    }

    private void setMode(String value) {
        if (value.equals(mode)) return;
        mode = value;
        changed();
    }

    private void setSource(String day) {
        source = day;
        changed();
    }

    /** Preset and picked range, weekdays (not when cancelling), and how many days that makes. */
    private void range(LinearLayout card) {
        String today = Format.calendarDate(0);
        String tomorrow = Format.calendarDate(1);
        // The offset 8 minus the weekday runs from 7 for weekday 1 down to 1 for weekday 7, so it
        // is always positive and never today.
        String nextMonday = Days.shift(today, 8 - Days.weekday(today));
        ChipGroup presets = chips(card, true);
        preset(presets, R.string.bulk_range_tomorrow, tomorrow, tomorrow);
        preset(presets, R.string.bulk_range_week, tomorrow, Format.calendarDate(7));
        preset(presets, R.string.bulk_range_next_week, nextMonday, Days.shift(nextMonday, 6));
        preset(presets, R.string.bulk_range_two_weeks, tomorrow, Format.calendarDate(14));
        // A new from reloads options only when the day really differs, and pulls to up to from if
        // it would fall earlier; the check relies on the day strings sorting as text in date
        // order.
        field(card, getString(R.string.bulk_from), dayLabel(from), R.drawable.ic_calendar,
                v -> Days.pick(this, R.string.bulk_from, from, today, day -> {
                    boolean reload = !day.equals(from);
                    from = day;
                    if (to.compareTo(from) < 0) to = from;
                    changed();
                    if (reload) loadOptions();
                }));
        field(card, getString(R.string.bulk_to), dayLabel(to), R.drawable.ic_calendar,
                v -> Days.pick(this, R.string.bulk_to, to, from, day -> {
                    to = day;
                    changed();
                }));

        // Weekday chips allow many ticks and are hidden when cancelling, because cancel counts
        // every day in the range.
        if (!cancel()) {
            DetailCards.text(card, getString(R.string.bulk_weekdays), R.color.perjoda_muted, 13);
            ChipGroup days = chips(card, false);
            for (int i = 0; i < 7; i++) {
                final int day = i;
                chip(days, Days.weekdayName(i + 1), weekdays[i], () -> {
                    weekdays[day] = !weekdays[day];
                    changed();
                });
            }
        }
        // The summary line shows either the range problem in the danger colour or the plural day
        // count.
        String problem = rangeProblem();
        int count = dayCount();
        DetailCards.text(card, problem != null ? problem
                        : getResources().getQuantityString(R.plurals.bulk_days_summary, count, count),
                problem != null ? R.color.perjoda_danger : R.color.perjoda_text, 14);
    }

    private void preset(ChipGroup group, int label, String start, String end) {
        // Checked only when both ends equal the current range; only a changed start reloads
        // options, since they belong to the first day.
        chip(group, getString(label), start.equals(from) && end.equals(to), () -> {
            boolean reload = !start.equals(from);
            from = start;
            to = end;
            changed();
            if (reload) loadOptions();
        });
    }

    /** Days in the range on a ticked weekday (every day when cancelling). */
    private int dayCount() {
        // Example: a Monday to Sunday range with Saturday and Sunday unticked runs i from 0 to 6
        // and counts 5. The i < MAX_DAYS bound stops after 31 steps even for longer ranges, which
        // rangeProblem reports on its own.
        int count = 0;
        for (int i = 0; i <= Days.between(from, to) && i < MAX_DAYS; i++) {
            if (cancel() || weekdays[Days.weekday(Days.shift(from, i)) - 1]) count++;
        }
        return count;
    }

    /** Null when the range can be sent. */
    private String rangeProblem() {
        // A between value of 31 or more is refused, and so is a range in which no ticked weekday
        // occurs.
        if (Days.between(from, to) >= MAX_DAYS) return getString(R.string.bulk_too_long, MAX_DAYS);
        if (dayCount() == 0) return getString(R.string.bulk_days_none);
        return null;
    }

    private void reasonField(LinearLayout card) {
        TextInputLayout layout = new TextInputLayout(this);
        layout.setHint(getString(R.string.bulk_cancel_reason));
        TextInputEditText field = new TextInputEditText(layout.getContext());
        // Text input with sentence capitalisation.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setText(reason);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // The reason is sent as typed; it does not change what the preview counted.
            @Override public void afterTextChanged(Editable s) { reason = FormKit.text(field); }
        });
        layout.addView(field);
        card.addView(layout);
    }

    // ---------------------------------------------------------------- Picks

    private String name(boolean driver) {
        CrewOptions.Opt o = options == null ? null
                : CrewOptions.find(driver ? options.drivers : options.conductors, driver ? driverId : conductorId);
        return o != null ? o.label : "";
    }

    private void pickBus() {
        if (options == null) return;
        PersonPicker.showBuses(this, getString(R.string.bulk_pick_bus), dayLabel(from),
                CrewOptions.buses(options.buses), busId, chosen -> {
                    busId = chosen;
                    // The usual crew fills empty slots, as in quick assign.
                    CrewOptions.Opt bus = CrewOptions.find(options.buses, busId);
                    if (bus != null && driverId == 0) driverId = bus.usualDriverId;
                    if (bus != null && conductorId == 0) conductorId = bus.usualConductorId;
                    changed();
                });
    }

    private void pickPerson(boolean driver) {
        if (options == null) return;
        CrewOptions.Opt bus = CrewOptions.find(options.buses, busId);
        // The context line starts with the bus label and a separator when a bus is chosen.
        PersonPicker.show(this, getString(driver ? R.string.dispatch_driver : R.string.dispatch_conductor),
                (bus != null ? bus.label + " · " : "") + dayLabel(from),
                driver ? R.drawable.ic_car : R.drawable.ic_ticket,
                CrewOptions.people(driver ? options.drivers : options.conductors,
                        bus == null ? 0 : driver ? bus.usualDriverId : bus.usualConductorId),
                driver ? driverId : conductorId,
                chosen -> {
                    // A chosen id of 0 comes from the clear button and empties that slot.
                    if (driver) driverId = chosen;
                    else conductorId = chosen;
                    changed();
                });
    }

    private void pickCancelBuses() {
        if (options == null) return;
        // The labels are built from options.buses in order, so index i of cancelBuses stays bus i;
        // changed runs once the choice is done.
        FormKit.pickMany(this, getString(R.string.bulk_cancel_buses),
                CrewOptions.labels(options.buses).toArray(new String[0]), cancelBuses, this::changed);
    }

    // ---------------------------------------------------------------- Preview and run

    private void renderPreview() {
        // Reads the created or cancelled count and the skipped list from the dry run reply.
        JSONArray skipped = preview.optJSONArray("skipped");
        int count = count();
        LinearLayout card = DetailCards.card(body, getString(R.string.bulk_preview_title));
        DetailCards.row(card, getString(cancel() ? R.string.bulk_will_cancel : R.string.bulk_will_create),
                Format.count(count));
        if (cancel() && count == 0) {
            DetailCards.text(card, getString(R.string.bulk_cancel_none), R.color.perjoda_muted, 14);
        }
        // Without skipped entries the preview is only the count card.
        if (skipped == null || skipped.length() == 0) return;
        DetailCards.row(card, getString(R.string.bulk_will_skip), Format.count(skipped.length()));
        card = DetailCards.card(body, getString(R.string.bulk_skipped_title));
        for (int i = 0; i < skipped.length(); i++) {
            JSONObject s = skipped.optJSONObject(i);
            // Entries that are not objects are passed over.
            if (s == null) continue;
            DetailCards.row(card, getString(R.string.dispatch_bus, s.optString("bus_number")),
                    dayLabel(s.optString("op_date")) + " — " + s.optString("reason"));
        }
    }

    private int count() {
        // The reply key follows the mode: cancelled for cancel, created otherwise.
        return preview == null ? 0 : preview.optInt(cancel() ? "cancelled" : "created");
    }

    private void renderBar() {
        int n = count();
        // Ready only when a dry run is held and it counted at least one schedule; the secondary
        // button then offers another dry run.
        boolean ready = preview != null && n > 0;
        primary.setText(ready ? getResources().getQuantityString(
                cancel() ? R.plurals.bulk_do_cancel : R.plurals.bulk_do_create, n, n)
                : getString(previewed ? R.string.bulk_preview_again : R.string.bulk_preview));
        secondary.setVisibility(ready ? View.VISIBLE : View.GONE);
        hint.setText(R.string.bulk_preview_hint);
        hint.setVisibility(preview == null ? View.VISIBLE : View.GONE);
    }

    private void onPrimary() {
        int n = count();
        // Without a preview, or with one that counted 0, the primary button asks for another dry
        // run instead of a real one.
        if (preview == null || n == 0) {
            submit(true);
            return;
        }
        Ui.confirm(this,
                getString(cancel() ? R.string.bulk_confirm_cancel_title : R.string.bulk_confirm_create_title),
                getResources().getQuantityString(
                        cancel() ? R.plurals.bulk_confirm_cancel_body : R.plurals.bulk_confirm_create_body, n, n),
                getResources().getQuantityString(cancel() ? R.plurals.bulk_do_cancel : R.plurals.bulk_do_create, n, n),
                cancel(), () -> submit(false));
    }

    /** Checks the inputs, then asks the server for a dry run ({@code dryRun}) or the real run. */
    private void submit(boolean dryRun) {
        // Checks run in order: range first, then the repeat mode's missing picks, then the cancel
        // reason; only the first problem is shown.
        String problem = rangeProblem();
        if (problem == null && "repeat".equals(mode) && (busId == 0 || driverId == 0 || conductorId == 0)) {
            problem = getString(R.string.quick_missing);
        }
        if (problem == null && cancel() && reason.isEmpty()) {
            problem = getString(R.string.bulk_cancel_reason_needed);
        }
        if (problem != null) {
            Ui.snack(root, problem);
            return;
        }

        Map<String, String> form = new HashMap<>();
        form.put("date_from", from);
        form.put("date_to", to);
        if (cancel()) {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < cancelBuses.length; i++) {
                if (!cancelBuses[i]) continue;
                if (ids.length() > 0) ids.append(',');
                // Ids are taken from the same position in options.buses and joined with commas,
                // e.g. ticks at positions 0 and 2 with ids 5 and 9 give "5,9". With no ticks
                // bus_ids is left out, which is the all-buses case.
                ids.append(options.buses.get(i).id);
            }
            if (ids.length() > 0) form.put("bus_ids", ids.toString());
            form.put("reason", reason);
        } else {
            form.put("mode", mode);
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if (!weekdays[i]) continue;
                if (days.length() > 0) days.append(',');
                // Weekday numbers from 1 to 7, e.g. Monday to Friday ticked gives "1,2,3,4,5".
                days.append(i + 1);
            }
            form.put("weekdays", days.toString());
            if ("copy".equals(mode)) {
                form.put("source_date", source);
            } else {
                form.put("bus_id", String.valueOf(busId));
                form.put("driver_id", String.valueOf(driverId));
                form.put("conductor_id", String.valueOf(conductorId));
            }
        }
        if (dryRun) form.put("preview", "1");

        // The mode at send time, compared against the current mode when the reply arrives.
        String sentMode = mode;
        loader.setLabel(getString(R.string.loader_working));
        loader.setLoading(true);
        // The primary button is disabled during the request so a second send cannot start from it.
        primary.setEnabled(false);
        ApiClient.post(this, cancel() ? "api/portal/schedules/bulkCancel.php" : "api/portal/schedules/bulk.php",
                form, result -> {
                    // A reply that lands after the screen is closing touches no views.
                    if (isFinishing() || isDestroyed()) return;
                    loader.setLoading(false);
                    primary.setEnabled(true);
                    if (SessionGuard.handle(this, result)) return;
                    // A reply for a mode left meanwhile is dropped.
                    if (!sentMode.equals(mode)) return;
                    if (!result.success || result.data == null) {
                        Ui.snack(root, Ui.message(this, result));
                        return;
                    }
                    // A dry run reply becomes the preview, and the re-render shows its card and
                    // the confirm label.
                    if (dryRun) {
                        previewed = true;
                        preview = result.data;
                        render();
                        return;
                    }
                    Ui.inform(this, getString(cancel() ? R.string.bulk_result_cancel_title
                            : R.string.bulk_result_create_title), result.message);
                    // After a real run the preview and previewed are reset, so the button returns
                    // to its first preview label; the inputs stay for another run.
                    preview = null;
                    previewed = false;
                    render();
                });
    }

    // ---------------------------------------------------------------- Views

    private String dayLabel(String day) {
        return Format.calendarDayLabel(day) + " · " + Format.date(day + " 00:00:00");
    }

    private ChipGroup chips(LinearLayout into, boolean single) {
        ChipGroup group = new ChipGroup(this);
        group.setSingleSelection(single);
        // Single groups also require a selection, so tapping a checked tab or preset cannot
        // uncheck it.
        group.setSelectionRequired(single);
        group.setPadding(0, DetailCards.dp(this, 6), 0, DetailCards.dp(this, 6));
        into.addView(group);
        return group;
    }

    /** The whole form is rebuilt after {@code onClick}, so the chip's own check state needs no care. */
    private void chip(ChipGroup group, String label, boolean checked, Runnable onClick) {
        Chip chip = (Chip) getLayoutInflater().inflate(R.layout.item_filter_chip, group, false);
        chip.setText(label);
        chip.setCheckable(true);
        // ChipGroup tracks checked chips by view id, so each chip needs its own id.
        chip.setId(View.generateViewId());
        group.addView(chip);
        chip.setChecked(checked);
        chip.setOnClickListener(v -> onClick.run());
    }

    /** A read-only picker row that runs {@code onClick} when tapped. */
    private void field(LinearLayout into, String label, String value, int iconRes, View.OnClickListener onClick) {
        TextInputLayout layout = new TextInputLayout(this);
        layout.setHint(label);
        layout.setStartIconDrawable(iconRes);
        layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        layout.setEndIconDrawable(R.drawable.ic_expand_more);
        layout.setEndIconOnClickListener(onClick);
        TextInputEditText field = new TextInputEditText(layout.getContext());
        // TYPE_NULL and no focus keep the keyboard away; a tap on either the field or the end icon
        // runs the same onClick.
        field.setInputType(InputType.TYPE_NULL);
        field.setFocusable(false);
        field.setCursorVisible(false);
        field.setText(value);
        field.setOnClickListener(onClick);
        layout.addView(field);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DetailCards.dp(this, 8);
        into.addView(layout, params);
    }
}
