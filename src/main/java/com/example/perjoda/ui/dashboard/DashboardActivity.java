/*
 * Shows the portal's analytics: a hero income card with a cash/QR split, a grid of KPI tiles, an
 * income trend chart and a per-bus rollout list. It signs out at once if no one is logged in;
 * otherwise it builds the header, pull-to-refresh and two chip groups, then calls load. load
 * fetches the summary for the current trend length, caches it in data and calls render, which
 * redraws every section from that cache. Picking a period only changes period and re-renders;
 * picking a trend length or pulling to refresh fetches again.
 */
package com.example.perjoda.ui.dashboard;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.busops.BusOperationsActivity;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.ui.home.HomeActivity;
import com.example.perjoda.ui.reports.DailyOpsReportActivity;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboard — the portal's analytics view.
 *
 * The period tabs are read locally rather than refetched — the summary already
 * carries every period in one call, so switching is instant. The trend-day tabs
 * reload the summary.
 */
public class DashboardActivity extends AppCompatActivity {

    /**
     * Key looked up inside the summary's "periods" object; the period chip tags use the same keys.
     */
    private String period = "today";
    /**
     * Sent as the "days" parameter, and compared against a reply's captured value to drop stale
     * replies.
     */
    private int trendDays = 7;
    /**
     * Null until the first successful fetch; render does nothing while it is null.
     */
    private JSONObject data;
    private SwipeRefreshLayout refresh;
    private BrandLoaderView loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns right after signing out, so no layout is set and load never runs.
        if (!TokenStore.isLoggedIn(this)) { SessionGuard.signOut(this, null); return; }

        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_dashboard);
        SystemBars.padSplit(findViewById(R.id.dash_root), findViewById(R.id.dash_header));

        ((TextView) findViewById(R.id.header_title)).setText(R.string.dash_title);
        TextView role = findViewById(R.id.header_subtitle);
        role.setText(TokenStore.getRoleLabel(this));
        role.setVisibility(View.VISIBLE);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());

        refresh = findViewById(R.id.dash_refresh);
        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_blue));
        refresh.setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(this, R.color.perjoda_surface));
        // A pull calls load, which then skips the brand loader because the refresh spinner is
        // already showing.
        refresh.setOnRefreshListener(this::load);

        // Period changes only re-render from cached data, with no network call.
        chips(findViewById(R.id.dash_periods),
                new String[]{getString(R.string.dash_period_today),
                        getString(R.string.dash_period_week),
                        getString(R.string.dash_period_month)},
                new String[]{"today", "week", "month"}, period,
                value -> { period = value; render(); });

        // The initial "7" matches trendDays' default; the chosen tag is parsed back to an int
        // before reloading.
        chips(findViewById(R.id.dash_trend_days),
                new String[]{getString(R.string.dash_trend_7), getString(R.string.dash_trend_30)},
                new String[]{"7", "30"}, "7",
                value -> { trendDays = Integer.parseInt(value); load(); });

        // Daily ops is the reconciliation report — one tap from the hero.
        if (TokenStore.has(this, "dailyops.view")) {
            // The hero is clickable only with the daily-ops view permission; otherwise taps do
            // nothing.
            findViewById(R.id.dash_hero).setOnClickListener(v ->
                    startActivity(new Intent(this, DailyOpsReportActivity.class)));
        }

        loader = BrandLoaderView.attach(this, findViewById(R.id.dash_header),
                getString(R.string.loader_loading));
        load();
    }

    private interface OnPick { void onPick(String value); }

    /**
     * Each chip gets a generated id so the group can report checked ids, and its tag holds the
     * value passed to the handler. The initial chip is checked before the listener is attached, so
     * the starting selection does not fire the handler.
     */
    private void chips(ChipGroup group, String[] labels, String[] tags, String selected, OnPick handler) {
        for (int i = 0; i < labels.length; i++) {
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.item_filter_chip, group, false);
            chip.setText(labels[i]);
            chip.setCheckable(true);
            chip.setId(View.generateViewId());
            chip.setTag(tags[i]);
            group.addView(chip);
            if (tags[i].equals(selected)) chip.setChecked(true);
        }
        group.setOnCheckedStateChangeListener((g, ids) -> {
            // When the group reports no checked chip the handler is not called, so the last choice
            // stays; otherwise only the first checked id is used.
            if (ids.isEmpty()) return;
            handler.onPick((String) g.findViewById(ids.get(0)).getTag());
        });
    }

    private void load() {
        if (!refresh.isRefreshing()) loader.setLoading(true);
        Map<String, String> params = new HashMap<>();
        params.put("days", String.valueOf(trendDays));
        // Captured so the callback can tell whether trendDays changed while the request was in
        // flight.
        int days = trendDays;
        ApiClient.get(this, "api/portal/dashboard/summary.php", params, result -> {
            // The reply can arrive after the screen has closed, or after another range was
            // picked; views are not touched then.
            if (isFinishing() || isDestroyed() || days != trendDays) return;
            // Both loading indicators stop before session handling, so they do not keep spinning
            // if that handler ends processing.
            refresh.setRefreshing(false);
            loader.setLoading(false);
            if (SessionGuard.handle(this, result)) return;

            if (!result.success || result.data == null) {
                // A nonzero HTTP status with no message shows the generic dashboard error; a zero
                // status or a message present uses Ui.message instead.
                boolean generic = result.httpStatus != 0
                        && (result.message == null || result.message.isEmpty());
                Ui.snack(findViewById(R.id.dash_root),
                        generic ? getString(R.string.dash_error) : Ui.message(this, result));
                return;
            }
            // On failure the method returns before this line, so the previous data and its
            // rendering stay on screen.
            this.data = result.data;
            render();
        });
    }

    /**
     * A missing "periods" object or period key leaves p null, which blanks the hero value and
     * empties the stats while the trend and rollout still draw. The "updated" stamp is formatted
     * in Manila time at render time, so a period switch also refreshes it.
     */
    private void render() {
        if (data == null) return;
        JSONObject periods = data.optJSONObject("periods");
        JSONObject p = periods != null ? periods.optJSONObject(period) : null;

        renderHero(p);
        renderStats(p);
        renderTrend();
        renderRollout(data.optJSONObject("rollout"));

        ((TextView) findViewById(R.id.dash_updated)).setText(getString(R.string.dash_updated,
                new SimpleDateFormat("h:mm a", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("Asia/Manila")); }}
                        .format(new Date())));
    }

    private void renderHero(JSONObject p) {
        View hero = findViewById(R.id.dash_hero);
        ((TextView) hero.findViewById(R.id.hero_label)).setText(
                "today".equals(period) ? R.string.home_income_today : R.string.dash_gross);

        TextView value = hero.findViewById(R.id.hero_value);
        // This early return leaves the caption, cash, QR and split bar showing whatever the
        // previous render set.
        if (p == null) { value.setText("—"); return; }
        value.setText(Format.peso(p.optDouble("income")));

        String from = p.optString("from"), to = p.optString("to");
        // A single-day range shows one label; otherwise both labels are joined with an en dash.
        String dates = from.equals(to) ? Format.dayLabel(from)
                : Format.dayLabel(from) + " – " + Format.dayLabel(to);
        ((TextView) hero.findViewById(R.id.hero_caption)).setText(dates);

        double cash = p.optDouble("cash"), qr = p.optDouble("qr");
        ((TextView) hero.findViewById(R.id.hero_cash)).setText(
                getString(R.string.dash_cash) + "  " + Format.peso(cash));
        ((TextView) hero.findViewById(R.id.hero_qr)).setText(
                getString(R.string.dash_qr) + "  " + Format.peso(qr));
        // Example: cash 300 and QR 100 give a total of 400, so the weights are 0.75 and 0.25; a
        // zero total sets both weights to 0.
        float total = (float) (cash + qr);
        // The split bar's weights are the cash and QR shares of the total.
        ((LinearLayout.LayoutParams) hero.findViewById(R.id.hero_split_cash).getLayoutParams())
                .weight = total > 0 ? (float) cash / total : 0;
        ((LinearLayout.LayoutParams) hero.findViewById(R.id.hero_split_qr).getLayoutParams())
                .weight = total > 0 ? (float) qr / total : 0;
        // The weights were changed on the existing layout params directly, so a layout pass must
        // be requested for them to apply.
        hero.findViewById(R.id.hero_split).requestLayout();
    }

    private void renderStats(JSONObject p) {
        LinearLayout grid = findViewById(R.id.dash_stats);
        // Cleared first so that repeated renders do not stack duplicate rows.
        grid.removeAllViews();
        if (p == null) return;

        List<View> tiles = new ArrayList<>();
        tiles.add(stat(R.drawable.ic_bus, R.color.accent_trips,
                Format.count(p.optInt("trips")), getString(R.string.dash_trips),
                Format.count(p.optInt("tickets")) + " " + getString(R.string.report_tickets).toLowerCase(Locale.US)));
        tiles.add(stat(R.drawable.ic_groups, R.color.accent_conductors,
                Format.count(p.optInt("passengers")), getString(R.string.dash_passengers), ""));
        tiles.add(stat(R.drawable.ic_receipt, R.color.accent_expenses,
                Format.pesoShort(p.optDouble("expenses")), getString(R.string.dash_expenses), ""));
        tiles.add(stat(R.drawable.ic_trending_up, R.color.accent_income,
                Format.pesoShort(p.optDouble("net")), getString(R.string.dash_net), ""));
        tiles.add(stat(R.drawable.ic_wallet, R.color.accent_remittances,
                Format.pesoShort(p.optDouble("remittances")), getString(R.string.dash_remitted), ""));
        tiles.add(stat(R.drawable.ic_warning, R.color.accent_discrepancy,
                Format.pesoShort(p.optDouble("remittance_short")), getString(R.string.dash_short), ""));

        // Clamped to two or three columns, so the six tiles form three rows of two or two rows of
        // three.
        int columns = Math.min(3, Math.max(2,
                getResources().getInteger(R.integer.home_columns)));
        for (int i = 0; i < tiles.size(); i += columns) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // The inner bound also stops at the list size, so a short last row cannot read past
            // the end.
            for (int c = i; c < i + columns && c < tiles.size(); c++)
                row.addView(tiles.get(c),
                        HomeActivity.equalHeight(tiles.get(c)));
            grid.addView(row);
        }
    }

    private View stat(int icon, int colorRes, String value, String label, String sub) {
        View tile = LayoutInflater.from(this).inflate(R.layout.item_kpi_tile,
                findViewById(R.id.dash_stats), false);
        int color = ContextCompat.getColor(this, colorRes);
        // 0x26 is alpha 38 of 255, roughly 15%, so the icon's backing tile is a faint wash of the
        // accent colour.
        ViewCompat.setBackgroundTintList(
                tile.findViewById(R.id.kpi_icon_tile),
                ColorStateList.valueOf(
                        ColorUtils.setAlphaComponent(color, 0x26)));
        ImageView iconView = tile.findViewById(R.id.kpi_icon);
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(color));
        TextView valueView = tile.findViewById(R.id.kpi_value);
        valueView.setText(value);
        // The plain float overload of setTextSize is in sp units.
        valueView.setTextSize(22f);
        ((TextView) tile.findViewById(R.id.kpi_label)).setText(label);
        TextView captionView = tile.findViewById(R.id.kpi_caption);
        captionView.setText(sub);
        // Tiles passed an empty caption hide it entirely instead of leaving a blank line.
        captionView.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
        return tile;
    }

    // ── Trend ────────────────────────────────────────────────────────────────

    private void renderTrend() {
        // data is non-null here because render returns early when it is null.
        JSONObject trend = data.optJSONObject("trend");
        JSONArray points = trend != null ? trend.optJSONArray("points") : null;
        List<Float> vals = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject pt = points.optJSONObject(i);
            vals.add((float) pt.optDouble("income"));
            // Long ranges label each bar with just the day of the month.
            String date = pt.optString("date");
            // Longer ranges keep the text from index 8 onward, the day part of year-month-day
            // text; ten or fewer points use the day label with "Yesterday" shortened.
            labels.add(points.length() > 10 ? date.substring(8)
                    : Format.dayLabel(date).replace("Yesterday", "Yest."));
        }
        ((BarChartView) findViewById(R.id.dash_chart)).setData(vals, labels);
    }

    // ── Rollout ──────────────────────────────────────────────────────────────

    private void renderRollout(JSONObject rollout) {
        LinearLayout list = findViewById(R.id.dash_rollout);
        TextView label = findViewById(R.id.dash_rollout_label);
        list.removeAllViews();
        boolean show = rollout != null;
        // With no rollout object both the list and its heading are hidden, and the removal above
        // clears the old rows.
        list.setVisibility(show ? View.VISIBLE : View.GONE);
        label.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;

        // The HH:mm cutoff is wrapped in a fixed placeholder date and ":00" seconds to form a full
        // date-time for Format.time; only the time is shown.
        label.setText(getString(R.string.dash_rollout) + " · "
                + getString(R.string.dash_rollout_cutoff,
                Format.time("2000-01-01 " + rollout.optString("cutoff") + ":00")));

        JSONArray buses = rollout.optJSONArray("buses");
        for (int i = 0; buses != null && i < buses.length(); i++) {
            JSONObject bus = buses.optJSONObject(i);
            View item = LayoutInflater.from(this).inflate(R.layout.item_record, list, false);
            // isNull is true for both a JSON null and a missing key, so either counts as not
            // rolled out. Not out uses the discrepancy colour, out late the busops colour, and out
            // on time the tracking colour.
            boolean rolledOut = !bus.isNull("first_trip_time");
            boolean late = bus.optBoolean("late");
            int color = ContextCompat.getColor(this, !rolledOut ? R.color.accent_discrepancy
                    : (late ? R.color.accent_busops : R.color.accent_tracking));
            ViewCompat.setBackgroundTintList(
                    item.findViewById(R.id.record_avatar),
                    ColorStateList.valueOf(
                            ColorUtils.setAlphaComponent(color, 0x26)));
            // The initials are hidden so that the tinted bus icon stands alone in the avatar.
            item.findViewById(R.id.record_initials).setVisibility(View.GONE);
            ImageView icon = item.findViewById(R.id.record_icon);
            icon.setImageResource(R.drawable.ic_bus);
            icon.setImageTintList(ColorStateList.valueOf(color));

            ((TextView) item.findViewById(R.id.record_title)).setText(bus.optString("bus_number"));
            ((TextView) item.findViewById(R.id.record_subtitle)).setText(
                    rolledOut ? getString(R.string.busops_first_trip_at,
                            Format.time("2000-01-01 " + bus.optString("first_trip_time") + ":00"))
                            : getString(R.string.dash_rollout_none));
            String driver = Format.titleCase(bus.optString("driver_name", ""));
            TextView meta = item.findViewById(R.id.record_meta1);
            meta.setText("null".equals(driver) ? "" : driver);
            // Visibility follows whether driver_name is null or missing, while the text above is
            // blanked when the cased name equals "null".
            meta.setVisibility(bus.isNull("driver_name") ? View.GONE : View.VISIBLE);
            item.findViewById(R.id.record_meta2).setVisibility(View.GONE);

            TextView pill = item.findViewById(R.id.record_pill);
            // The late label wins whether or not the bus is out; only the tone differs, DANGER
            // when not out and WARNING when out.
            StatusPill.apply(pill,
                    getString(!rolledOut ? (late ? R.string.busops_late : R.string.busops_not_out)
                            : (late ? R.string.busops_late : R.string.busops_out)),
                    !rolledOut ? (late ? StatusPill.DANGER : StatusPill.MUTED)
                            : (late ? StatusPill.WARNING : StatusPill.SUCCESS));

            // Every bus opens bus operations.
            if (TokenStore.has(this, "busops.view"))
                item.setOnClickListener(v ->
                        startActivity(new Intent(this, BusOperationsActivity.class)));
            list.addView(item);
        }
    }
}
