/*
 * Shows one bus-by-day grid for a single Monday-to-Sunday week, backed by one server call per
 * week. load() fetches the week into buses, renderSummary() counts tones over all of it, and
 * apply() filters it into shown, which the Grid adapter draws under a head row from bindHead().
 * tone() is the one classifier behind the tiles, filters, coverage line, cell colours and the
 * actions in openCell(). The generation counter ties each response to the newest load(), so
 * navigating quickly never shows an older week. Fill, assign and plan actions end in a snackbar
 * and a fresh load().
 */
package com.example.perjoda.ui.schedules;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.DetailCards;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.ui.dispatch.DispatchDetailActivity;
import com.example.perjoda.ui.dispatch.Readiness;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A week of schedules as a grid: one row per bus, one cell per day (Monday to Sunday), each cell
 * ready, planned, open or blocked. Search and the gap/blocked filters work on the loaded week.
 * A cell opens its schedule, or offers to assign a crew or plan the day.
 */
public class WeekViewActivity extends AppCompatActivity {

    /**
     * Intent key for the start date; onCreate treats a missing or empty value as today.
     */
    private static final String EXTRA_DATE = "date";

    /** @param date any yyyy-MM-dd in the week; null opens this week */
    public static Intent open(Context ctx, String date) {
        // A null date is stored as a null extra, which onCreate reads back as null and replaces
        // with today.
        return new Intent(ctx, WeekViewActivity.class).putExtra(EXTRA_DATE, date);
    }

    /**
     * Always a Monday as yyyy-MM-dd: onCreate and the picker pass days through mondayOf(), and
     * week navigation moves it by whole weeks of 7 days.
     */
    private String monday;
    /**
     * Empty shows every bus; "gaps" and "blocked" match the tags set on the filter chips.
     */
    private String filter = "";
    /**
     * Gates every write action: fill, assign, day planner and clickable day headings.
     */
    private boolean canPlan;
    /**
     * Raised by each load(); a response whose captured number no longer matches is dropped, so
     * only the latest requested week is drawn.
     */
    private int generation;

    private View root;
    private TextView subtitle;
    private SwipeRefreshLayout refresh;
    private BrandLoaderView loader;
    private EditText search;
    private ChipGroup chips;
    private LinearLayout summary;
    private View stateView;
    private TextView stateAction;

    /**
     * Everything the server returned for the week; summary tiles and coverage are counted from
     * this list, not from the filtered one.
     */
    private final List<JSONObject> buses = new ArrayList<>();
    /**
     * The filtered subset drawn by the grid after the head row; rebuilt by apply().
     */
    private final List<JSONObject> shown = new ArrayList<>();
    private final Grid grid = new Grid();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Signs out and returns before any layout is set, so none of the view fields are used.
        if (!TokenStore.isLoggedIn(this)) {
            SessionGuard.signOut(this, null);
            return;
        }
        String extra = getIntent().getStringExtra(EXTRA_DATE);
        // Whatever day arrives, the screen always starts on the Monday of its week.
        monday = mondayOf(extra != null && !extra.isEmpty() ? extra : Format.calendarDate(0));
        canPlan = TokenStore.canWrite(this, "schedules.manage") && TokenStore.schedulingOn(this);

        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_list);
        root = findViewById(R.id.list_root);
        SystemBars.padSplit(root, findViewById(R.id.list_header));

        ((TextView) findViewById(R.id.header_title)).setText(R.string.week_title);
        subtitle = findViewById(R.id.header_subtitle);
        subtitle.setVisibility(View.VISIBLE);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());
        // The picker opens on the current Monday with no earliest day; whatever day is picked is
        // turned into its own Monday before loading.
        headerAction(R.id.header_action, R.drawable.ic_calendar, R.string.week_jump,
                v -> Days.pick(this, R.string.week_jump, monday, null, day -> go(mondayOf(day))));
        if (canPlan) {
            // The second header action exists only for planners.
            headerAction(R.id.header_action2, R.drawable.ic_groups, R.string.week_fill, v -> confirmFill(null));
        }

        refresh = findViewById(R.id.list_refresh);
        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_blue));
        // Pull-to-refresh reloads the same week; load() then skips the brand loader.
        refresh.setOnRefreshListener(this::load);
        RecyclerView recycler = findViewById(R.id.list_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(grid);

        stateView = findViewById(R.id.list_state);
        stateAction = findViewById(R.id.list_state_retry);
        summary = findViewById(R.id.list_summary);

        findViewById(R.id.list_search_box).setVisibility(View.VISIBLE);
        search = findViewById(R.id.list_search);
        search.setHint(R.string.week_search);
        ImageButton clear = findViewById(R.id.list_search_clear);
        clear.setContentDescription(getString(R.string.week_search_clear));
        // Setting empty text fires onTextChanged, which hides this button and reapplies the
        // filters.
        clear.setOnClickListener(v -> search.setText(""));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Search runs on every keystroke against the loaded week; no request is sent.
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                apply();
            }

            @Override public void afterTextChanged(Editable s) {}
        });

        findViewById(R.id.list_chips_scroll).setVisibility(View.VISIBLE);
        chips = findViewById(R.id.list_chips);
        // The chips are created before the listener below is attached, so checking the "All" chip
        // here does not run apply() before any data has loaded.
        chip(R.string.week_filter_all, "");
        chip(R.string.week_filter_gaps, "gaps");
        chip(R.string.week_filter_blocked, "blocked");
        chips.setOnCheckedStateChangeListener((group, ids) -> {
            // An empty selection leaves the previous filter in place.
            if (ids.isEmpty()) return;
            // The tag holds the filter value given to chip().
            filter = (String) group.findViewById(ids.get(0)).getTag();
            apply();
        });

        // Attached under the header; shown on first load and reused for the fill request.
        loader = BrandLoaderView.attach(this, findViewById(R.id.list_header),
                getString(R.string.loader_loading));
        load();
    }

    private void headerAction(int id, int icon, int description, View.OnClickListener listener) {
        ImageButton action = findViewById(id);
        action.setImageResource(icon);
        action.setContentDescription(getString(description));
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(listener);
    }

    private void chip(int label, String value) {
        Chip chip = (Chip) getLayoutInflater().inflate(R.layout.item_filter_chip, chips, false);
        chip.setText(label);
        chip.setCheckable(true);
        chip.setId(View.generateViewId());
        chip.setTag(value);
        chips.addView(chip);
        // Only the chip whose value equals the current filter starts checked, which is "All" on
        // first build.
        chip.setChecked(value.equals(filter));
    }

    /**
     * weekday() counts Monday as 1, so shifting by 1 - weekday lands on Monday; a Thursday (4)
     * moves back 3 days, a Sunday (7) moves back 6.
     */
    private static String mondayOf(String day) {
        return Days.shift(day, 1 - Days.weekday(day));
    }

    private void go(String newMonday) {
        monday = newMonday;
        load();
    }

    // ---------------------------------------------------------------- Load

    private void load() {
        // Captured once so the callback can tell whether a newer load() has started since.
        final int gen = ++generation;
        // Both ends are Mondays, so the day count is a whole multiple of 7; a week two back gives
        // -14 / 7 = -2 and the "past" text with 2.
        int weeks = Days.between(mondayOf(Format.calendarDate(0)), monday) / 7;
        subtitle.setText((weeks == 0 ? getString(R.string.week_this)
                : weeks > 0 ? getString(R.string.week_ahead, weeks) : getString(R.string.week_past, -weeks))
                + " · " + span());
        // During a pull-to-refresh the swipe spinner already shows, so the loader is started only
        // otherwise.
        if (!refresh.isRefreshing()) loader.setLoading(true);

        Map<String, String> params = new HashMap<>();
        params.put("start", monday);
        ApiClient.get(this, "api/portal/schedules/week.php", params, result -> {
            // Drops replies for a closing screen or for a week that is no longer the latest
            // request.
            if (isFinishing() || isDestroyed() || gen != generation) return;
            loader.setLoading(false);
            refresh.setRefreshing(false);
            // When SessionGuard.handle reports it dealt with the result, nothing else on the
            // screen is updated.
            if (SessionGuard.handle(this, result)) return;
            // Cleared before checking success, so a failed reload never leaves the previous week
            // in view.
            buses.clear();
            // On failure the grid drops to its head row, the tiles hide and the state view offers
            // a retry that repeats this load().
            if (!result.success || result.data == null) {
                shown.clear();
                grid.notifyDataSetChanged();
                summary.setVisibility(View.GONE);
                state(getString(R.string.list_error_title), Ui.message(this, result),
                        getString(R.string.list_retry), this::load);
                return;
            }
            JSONArray items = result.data.optJSONArray("buses");
            // Null-safe for a missing array; entries that are not JSON objects are skipped.
            for (int i = 0; items != null && i < items.length(); i++) {
                if (items.optJSONObject(i) != null) buses.add(items.optJSONObject(i));
            }
            // Tiles first, then apply() rebuilds shown and picks the empty state.
            renderSummary();
            apply();
        });
    }

    private String span() {
        // Monday to Sunday, each given a midnight time so Format.date gets a date-time string.
        return Format.date(monday + " 00:00:00") + " – " + Format.date(Days.shift(monday, 6) + " 00:00:00");
    }

    /** Tile counts over the whole week, whatever the search and filter. */
    private void renderSummary() {
        // Indexed by the StatusPill tone that tone() returns; MUTED days are counted but have no
        // tile.
        int[] tones = new int[5];
        for (JSONObject bus : buses) {
            // Seven bus-days per bus, so the four tiles plus the muted days add up to 7 times the
            // number of buses.
            for (int d = 0; d < 7; d++) tones[tone(bus, d)]++;
        }
        summary.removeAllViews();
        summary.setVisibility(View.VISIBLE);
        tile(R.string.week_sum_ready, tones[StatusPill.SUCCESS]);
        tile(R.string.week_sum_planned, tones[StatusPill.INFO]);
        tile(R.string.week_sum_open, tones[StatusPill.WARNING]);
        tile(R.string.week_sum_blocked, tones[StatusPill.DANGER]);
    }

    private void tile(int label, int value) {
        View tile = getLayoutInflater().inflate(R.layout.item_summary_tile, summary, false);
        ((TextView) tile.findViewById(R.id.tile_label)).setText(label);
        ((TextView) tile.findViewById(R.id.tile_value)).setText(Format.count(value));
        summary.addView(tile);
    }

    /** Applies search and filter to the loaded week, and says why nothing shows. */
    private void apply() {
        // Matching is case-insensitive and ignores surrounding spaces.
        String q = search.getText().toString().trim().toLowerCase(Locale.US);
        shown.clear();
        for (JSONObject bus : buses) {
            // The isNull check keeps a JSON null plate out of the match entirely.
            boolean match = q.isEmpty()
                    || bus.optString("bus_number").toLowerCase(Locale.US).contains(q)
                    || (!bus.isNull("plate_number")
                        && bus.optString("plate_number").toLowerCase(Locale.US).contains(q));
            // "gaps" keeps buses with at least one open (WARNING) day, "blocked" those with at
            // least one DANGER day; a bus needs both the search match and the filter.
            if (match && (filter.isEmpty() || has(bus, "gaps".equals(filter)
                    ? StatusPill.WARNING : StatusPill.DANGER))) {
                shown.add(bus);
            }
        }
        grid.notifyDataSetChanged();

        boolean query = !q.isEmpty();
        boolean filtered = !filter.isEmpty();
        // Checked in order: no buses at all, something shown, then which of search and filter
        // emptied the list.
        if (buses.isEmpty()) {
            state(getString(R.string.week_no_buses), null, null, null);
        } else if (!shown.isEmpty()) {
            stateView.setVisibility(View.GONE);
        } else if (query && filtered) {
            state(getString(R.string.week_no_match_query, q), getString(R.string.week_no_match_both_hint),
                    getString(R.string.week_clear_filters), () -> {
                        search.setText("");
                        ((Chip) chips.getChildAt(0)).setChecked(true);
                    });
        } else if (query) {
            state(getString(R.string.week_no_match_query, q), getString(R.string.week_no_match_query_hint),
                    getString(R.string.week_clear_search), () -> search.setText(""));
        } else {
            state(getString("gaps".equals(filter) ? R.string.week_no_match_gaps : R.string.week_no_match_blocked),
                    getString(R.string.week_no_match_filter_hint), getString(R.string.week_show_all),
                    () -> ((Chip) chips.getChildAt(0)).setChecked(true));
        }
    }

    /**
     * A null action hides the button, so a null onAction is never run.
     */
    private void state(String title, String body, String action, Runnable onAction) {
        ((ImageView) findViewById(R.id.list_state_icon)).setImageResource(R.drawable.ic_calendar);
        ((TextView) findViewById(R.id.list_state_title)).setText(title);
        ((TextView) findViewById(R.id.list_state_body)).setText(body);
        stateAction.setText(action);
        stateAction.setVisibility(action != null ? View.VISIBLE : View.GONE);
        stateAction.setOnClickListener(v -> onAction.run());
        stateView.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------- Cells

    private static JSONObject cell(JSONObject bus, int day) {
        // Cells are read by position, 0 for Monday to 6 for Sunday; a missing array or entry gives
        // null.
        JSONArray cells = bus.optJSONArray("cells");
        return cells != null ? cells.optJSONObject(day) : null;
    }

    /** SUCCESS ready, INFO planned, DANGER blocked, WARNING open, MUTED past or in maintenance. */
    private int tone(JSONObject bus, int day) {
        // A positive schedule_id marks a planned day. Its readiness keeps SUCCESS or DANGER; any
        // other readiness style becomes INFO. Unplanned days are MUTED when the bus is in
        // maintenance or the day is past, otherwise WARNING (open).
        JSONObject cell = cell(bus, day);
        if (cell != null && cell.optInt("schedule_id") > 0) {
            int style = Readiness.pillStyle(cell.optJSONObject("readiness"));
            return style == StatusPill.SUCCESS || style == StatusPill.DANGER ? style : StatusPill.INFO;
        }
        return bus.optBoolean("maintenance") || past(day) ? StatusPill.MUTED : StatusPill.WARNING;
    }

    private boolean has(JSONObject bus, int tone) {
        // True as soon as any of the seven days has the tone.
        for (int d = 0; d < 7; d++) if (tone(bus, d) == tone) return true;
        return false;
    }

    private boolean past(int day) {
        // yyyy-MM-dd strings are fixed-width and zero-padded, so comparing them as text orders
        // them by date; today's own day is not past.
        return Days.shift(monday, day).compareTo(Format.calendarDate(0)) < 0;
    }

    private String cellText(JSONObject bus, int day) {
        JSONObject cell = cell(bus, day);
        // A planned day shows as planned even when the bus is in maintenance; maintenance outranks
        // the past check for unplanned days.
        if (cell != null && cell.optInt("schedule_id") > 0) return getString(R.string.week_cell_planned);
        if (bus.optBoolean("maintenance")) return getString(R.string.week_maintenance);
        return getString(past(day) ? R.string.week_cell_none : R.string.week_cell_open);
    }

    private static String name(JSONObject o, String key) {
        // A null object or null field gives an empty string, so a day without a cell still shows
        // blank crew details.
        return o == null || o.isNull(key) ? "" : Format.titleCase(o.optString(key));
    }

    /** What one bus-day holds, and what can be done with it. */
    private void openCell(JSONObject bus, int d) {
        String day = Days.shift(monday, d);
        JSONObject cell = cell(bus, d);
        // Zero means no schedule, including when the cell is missing.
        int scheduleId = cell != null ? cell.optInt("schedule_id") : 0;
        int tone = tone(bus, d);
        boolean maintenance = bus.optBoolean("maintenance");

        Record header = new Record(bus);
        header.title = getString(R.string.dispatch_bus, bus.optString("bus_number"));
        header.subtitle = Format.calendarDayLabel(day) + " · " + Format.date(day + " 00:00:00");
        header.iconRes = R.drawable.ic_bus;
        header.accentRes = R.color.accent_schedules;

        // WARNING already excludes planned, past and maintenance days, so assigning is only
        // offered for open future days.
        boolean assign = canPlan && tone == StatusPill.WARNING;
        // Readiness label when planned, falling back to a plain planned text; then maintenance,
        // past, and finally open or not planned depending on whether this user may assign.
        String status = scheduleId > 0 ? cell.optJSONObject("readiness") != null
                ? cell.optJSONObject("readiness").optString("label") : getString(R.string.week_cell_planned)
                : maintenance ? getString(R.string.week_sheet_in_maintenance)
                : past(d) ? getString(R.string.week_sheet_nothing)
                : getString(assign ? R.string.week_sheet_open_pill : R.string.week_sheet_not_planned);
        // Only when both usual names are empty is the no-usual text shown; otherwise both are
        // joined, even if one side is blank.
        String usual = name(bus, "usual_driver_name").isEmpty() && name(bus, "usual_conductor_name").isEmpty()
                ? getString(R.string.week_sheet_no_usual)
                : name(bus, "usual_driver_name") + " · " + name(bus, "usual_conductor_name");

        ActionSheet sheet = new ActionSheet(this, header)
                .detail(getString(R.string.schedule_status), status)
                .detail(getString(R.string.dispatch_driver), name(cell, "driver_name"))
                .detail(getString(R.string.dispatch_conductor), name(cell, "conductor_name"))
                .detail(getString(R.string.week_sheet_usual), usual);
        if (scheduleId > 0) {
            // Today's schedule is offered as clock-in, other days as open; both go to the same
            // dispatch detail screen.
            boolean today = day.equals(Format.calendarDate(0));
            sheet.action(today ? R.drawable.ic_check_circle : R.drawable.ic_schedule,
                    getString(today ? R.string.week_sheet_clock_in : R.string.week_sheet_open_schedule), false,
                    () -> startActivity(DispatchDetailActivity.open(this, scheduleId)));
        }
        if (assign) {
            sheet.action(R.drawable.ic_add, getString(R.string.week_sheet_assign), false,
                    () -> QuickAssignSheet.show(this, day, bus.optInt("id"), message -> {
                        Ui.snack(root, message);
                        load();
                    }));
            // Same fill as the header action, limited to this bus.
            sheet.action(R.drawable.ic_refresh, getString(R.string.week_sheet_plan_whole), false,
                    () -> confirmFill(bus));
        }
        // Offered for any non-past day a planner can touch, planned or not.
        if (canPlan && !past(d)) {
            sheet.action(R.drawable.ic_calendar, getString(R.string.week_sheet_plan_day), false,
                    () -> startActivity(DayPlannerActivity.open(this, day)));
        }
        sheet.show();
    }

    // ---------------------------------------------------------------- Fill

    /** Fills the open days left in the week with the usual crews: every bus, or just {@code bus}. */
    private void confirmFill(JSONObject bus) {
        // Bus prefix for a single-bus fill; empty for the whole fleet.
        String title = bus != null ? getString(R.string.dispatch_bus, bus.optString("bus_number")) + " · " : "";
        Ui.confirm(this, getString(R.string.week_fill_title), title + span(),
                getString(R.string.week_fill), false, () -> {
                    Map<String, String> form = new HashMap<>();
                    form.put("mode", "fill");
                    String today = Format.calendarDate(0);
                    // Days before today are never sent for filling: viewing the current week on a
                    // Thursday sends Thursday to Sunday.
                    form.put("date_from", monday.compareTo(today) < 0 ? today : monday);
                    form.put("date_to", Days.shift(monday, 6));
                    if (bus != null) form.put("bus_id", String.valueOf(bus.optInt("id")));
                    // Switched to the working label for this request and set back to loading in
                    // the reply.
                    loader.setLabel(getString(R.string.loader_working));
                    loader.setLoading(true);
                    ApiClient.post(this, "api/portal/schedules/bulk.php", form, result -> {
                        if (isFinishing() || isDestroyed()) return;
                        loader.setLoading(false);
                        loader.setLabel(getString(R.string.loader_loading));
                        if (SessionGuard.handle(this, result)) return;
                        if (!result.success || result.data == null) {
                            Ui.snack(root, Ui.message(this, result));
                            return;
                        }
                        // The server's count of schedules made goes into the snackbar, then the
                        // grid reloads with a new generation.
                        int created = result.data.optInt("created");
                        Ui.snack(root, getString(R.string.week_fill_done, created));
                        load();
                    });
                });
    }

    // ---------------------------------------------------------------- Grid

    private TextView text(String value, int colorRes, float sp) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextColor(ContextCompat.getColor(this, colorRes));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    /**
     * Equal share of the row after the fixed bus column, with 2 dp either side.
     */
    private LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = lp.rightMargin = DetailCards.dp(this, 2);
        return lp;
    }

    private TextView pill(ViewGroup parent, String label, int tone) {
        TextView pill = (TextView) getLayoutInflater().inflate(R.layout.view_pill, parent, false);
        StatusPill.apply(pill, label, tone);
        // Centred so short labels sit in the middle of the equal-width cells.
        pill.setGravity(Gravity.CENTER);
        return pill;
    }

    /** Week navigation, coverage, legend and the day headings. */
    private void bindHead(LinearLayout into) {
        // Previous and next move by 7 days, so the Monday invariant holds; the middle button
        // returns to this week.
        LinearLayout nav = new LinearLayout(this);
        navButton(nav, R.string.week_prev, () -> go(Days.shift(monday, -7)));
        navButton(nav, R.string.week_this, () -> go(mondayOf(Format.calendarDate(0))));
        navButton(nav, R.string.week_next, () -> go(Days.shift(monday, 7)));
        into.addView(nav);

        // Covered counts ready, planned and blocked days; open counts WARNING ones. Muted days
        // stay out of both, so 8 planned, 3 open and 3 past days give 8 and 11.
        int covered = 0;
        int open = 0;
        for (JSONObject bus : buses) {
            for (int d = 0; d < 7; d++) {
                int tone = tone(bus, d);
                if (tone == StatusPill.WARNING) open++;
                else if (tone != StatusPill.MUTED) covered++;
            }
        }
        into.addView(text(getString(R.string.week_coverage, covered, covered + open),
                R.color.perjoda_muted, 13));

        LinearLayout legend = new LinearLayout(this);
        legend.setPadding(0, DetailCards.dp(this, 6), 0, DetailCards.dp(this, 6));
        legend.addView(pill(legend, getString(R.string.week_legend_ready), StatusPill.SUCCESS), weight());
        legend.addView(pill(legend, getString(R.string.week_legend_planned), StatusPill.INFO), weight());
        legend.addView(pill(legend, getString(R.string.week_legend_open), StatusPill.WARNING), weight());
        legend.addView(pill(legend, getString(R.string.week_legend_blocked), StatusPill.DANGER), weight());
        into.addView(legend);

        LinearLayout days = new LinearLayout(this);
        // Same 76 dp width as the bus label in bindBus(), so headings line up over the cells.
        days.addView(text(getString(R.string.week_bus), R.color.perjoda_muted, 12),
                new LinearLayout.LayoutParams(DetailCards.dp(this, 76), ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int d = 0; d < 7; d++) {
            String day = Days.shift(monday, d);
            // d 0 is Monday, hence d + 1 for weekdayName; the last two characters are the day of
            // month, parsed to drop a leading zero.
            TextView heading = text(Days.weekdayName(d + 1) + "\n" + Integer.parseInt(day.substring(8)),
                    day.equals(Format.calendarDate(0)) ? R.color.brand_blue : R.color.perjoda_muted, 12);
            heading.setGravity(Gravity.CENTER);
            // Headings open the day planner only for planners and only for today or later.
            if (canPlan && !past(d)) {
                heading.setContentDescription(getString(R.string.week_plan_day));
                heading.setOnClickListener(v -> startActivity(DayPlannerActivity.open(this, day)));
            }
            days.addView(heading, weight());
        }
        into.addView(days);
    }

    private void navButton(LinearLayout nav, int label, Runnable onClick) {
        MaterialButton button = new MaterialButton(this, null, androidx.appcompat.R.attr.borderlessButtonStyle);
        button.setText(label);
        button.setOnClickListener(v -> onClick.run());
        nav.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Bus number and plate, then one cell per day. */
    private void bindBus(LinearLayout into, JSONObject bus) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, DetailCards.dp(this, 5), 0, DetailCards.dp(this, 5));
        LinearLayout label = new LinearLayout(this);
        label.setOrientation(LinearLayout.VERTICAL);
        TextView number = text(bus.optString("bus_number"), R.color.perjoda_text, 14);
        number.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        label.addView(number);
        // The plate line is omitted when the plate is JSON null.
        if (!bus.isNull("plate_number")) label.addView(text(bus.optString("plate_number"), R.color.perjoda_muted, 11));
        row.addView(label, new LinearLayout.LayoutParams(DetailCards.dp(this, 76), ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int d = 0; d < 7; d++) {
            final int day = d;
            // Text and colour both come from the same bus-day classification used by the filters.
            TextView cell = pill(row, cellText(bus, d), tone(bus, d));
            cell.setMinHeight(DetailCards.dp(this, 34));
            // Spoken label combines the weekday and the cell text, since the pill alone has no
            // day.
            cell.setContentDescription(Days.weekdayName(d + 1) + ", " + cellText(bus, d));
            cell.setOnClickListener(v -> openCell(bus, day));
            row.addView(cell, weight());
        }
        into.addView(row);
    }

    /** Row 0 is the head; the rest are the shown buses. Rows are rebuilt on every bind. */
    private final class Grid extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * One extra row for the head.
         */
        @Override public int getItemCount() { return shown.size() + 1; }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = DetailCards.dp(parent.getContext(), 12);
            row.setPadding(pad, 0, pad, 0);
            // Every row uses the same vertical container, so one holder type serves head and
            // buses.
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            // Holders move between head and bus positions, so the old content is cleared before
            // each bind.
            row.removeAllViews();
            if (position == 0) bindHead(row);
            else bindBus(row, shown.get(position - 1));
        }
    }
}
