package com.example.perjoda.ui.home;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.perjoda.BuildConfig;
import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.attendance.AttendanceActivity;
import com.example.perjoda.ui.busops.BusOperationsActivity;
import com.example.perjoda.ui.busops.QuickRollout;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.ui.conductors.ConductorsActivity;
import com.example.perjoda.ui.dashboard.DashboardActivity;
import com.example.perjoda.ui.dispatch.AlertsActivity;
import com.example.perjoda.ui.drivers.DriversActivity;
import com.example.perjoda.ui.printer.PrinterSetupActivity;
import com.example.perjoda.ui.printers.PrintersActivity;
import com.example.perjoda.ui.tracking.TrackingActivity;
import com.example.perjoda.ui.trips.TripsActivity;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The portal home screen: a greeting header, pull-to-refresh, and a bottom navigation with
 * Home, Operations, Reports and Account tabs. Operations and Reports appear only when the
 * user has modules for them, and Home's content depends on the user's permissions.
 */
public class HomeActivity extends AppCompatActivity {

    private static final String STATE_TAB = "tab";

    // Fixed tab ids, used as menu item ids so the saved tab survives nav rebuilds.
    private static final int TAB_HOME = 1;
    private static final int TAB_OPERATIONS = 2;
    private static final int TAB_REPORTS = 3;
    private static final int TAB_ACCOUNT = 4;

    /** Most waiting buses listed on the Home board. */
    private static final int WAITING_ROWS = 5;

    /** Scheduling tools the planner card already offers, left out of the Home shortcuts. */
    private static final java.util.Set<Class<?>> PLANNING_TOOLS = new java.util.HashSet<>(
            java.util.Arrays.asList(
                    com.example.perjoda.ui.schedules.DayPlannerActivity.class,
                    com.example.perjoda.ui.schedules.WeekViewActivity.class,
                    com.example.perjoda.ui.schedules.BulkScheduleActivity.class));

    /**
     * The selected tab id, always one of the TAB_ constants. It is saved across recreation and
     * forced back to Home when its menu item is missing.
     */
    private int tab = TAB_HOME;

    private SwipeRefreshLayout refresh;
    private BrandLoaderView loader;
    private LinearLayout body;
    private BottomNavigationView nav;
    /**
     * Replaced wholesale on each profile load. The server decides which keys it carries, and
     * renderers show a tile or a dash depending on whether a key is present.
     */
    private JSONObject stats = new JSONObject();

    /** Executive dashboard summary for the Home hero/KPIs (null until loaded). */
    private org.json.JSONObject dashboard;

    /** Today's/week/month income summary for income-only users (null until loaded). */
    private org.json.JSONObject income;

    /** Why the income summary could not be loaded (shown in place of a silent skeleton). */
    private String incomeError;

    /** Fleet-wide income for the selected period, its load error, loading flag and period. */
    private org.json.JSONObject fleetIncome;
    private String fleetError;
    private boolean fleetLoading;
    /**
     * One of daily, weekly or monthly. It is sent as the period parameter and matched against the
     * chip keys.
     */
    private String fleetPeriod = "daily";

    /** Pull-to-refresh state: whether a pull is running and how many of its requests are pending. */
    private boolean pulling;
    /**
     * The count only means something while pulling is true. It reaching zero ends the pull.
     */
    private int pendingPulled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no session this returns before any view is bound. onResume checks the login state
        // again, so load() never runs against the unset fields.
        if (!TokenStore.isLoggedIn(this)) {
            SessionGuard.signOut(this, null);
            return;
        }
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_home);
        SystemBars.padSplit(findViewById(R.id.home_root), findViewById(R.id.home_header));

        refresh = findViewById(R.id.home_refresh);
        loader = BrandLoaderView.attachToScreen(this, getString(R.string.loader_loading));
        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_blue));
        refresh.setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(this, R.color.perjoda_surface));
        // Pull-to-refresh reloads everything; started()/finished() count the pull's requests.
        refresh.setOnRefreshListener(() -> {
            // Set before load() so started() counts the requests against the pull instead of
            // showing the full-screen loader.
            pulling = true;
            load();
        });

        body = findViewById(R.id.home_body);

        nav = findViewById(R.id.home_nav);
        // The saved tab is restored before buildNav, so the first selection is the saved one.
        // buildNav still falls back to Home if that item is gone.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(STATE_TAB, TAB_HOME);
        }

        // Tapping the avatar opens the Account menu (where sign-out lives) - a quick way out from anywhere.
        findViewById(R.id.home_avatar).setOnClickListener(v -> nav.setSelectedItemId(TAB_ACCOUNT));

        // Fade the status-bar scrim in as the content scrolls past the header.
        setUpStatusScrim();

        // Footer: version, current year and organization name.
        ((TextView) findViewById(R.id.home_version)).setText(getString(R.string.splash_footer,
                BuildConfig.VERSION_NAME,
                java.util.Calendar.getInstance().get(java.util.Calendar.YEAR),
                getString(R.string.org_name)));

        // The first paint uses the cached profile and permissions. onResume then calls load(),
        // which rebuilds all three from the server's reply.
        buildNav();
        renderHeader();
        renderTab();
    }

    /**
     * Keeps the status-bar scrim as tall as the inset added to the header's top padding, and
     * fades it in from half the header scrolled away until another 30% of its height.
     */
    private void setUpStatusScrim() {
        View scrim = findViewById(R.id.home_status_scrim);
        View header = findViewById(R.id.home_header);
        // Only padding added after this point (the status-bar inset) sizes the scrim.
        int basePadTop = header.getPaddingTop();
        header.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Clamped at 0 so a header padding below its starting value never gives the scrim a
            // negative height.
            int barHeight = Math.max(0, header.getPaddingTop() - basePadTop);
            // Only a changed height is written, since requestLayout inside a layout listener would
            // otherwise re-trigger layout on every pass.
            if (scrim.getLayoutParams().height != barHeight) {
                scrim.getLayoutParams().height = barHeight;
                scrim.requestLayout();
            }
        });
        // The cast picks NestedScrollView's own listener overload; sy is the current scrollY.
        ((NestedScrollView) findViewById(R.id.home_scroll)).setOnScrollChangeListener(
                (androidx.core.widget.NestedScrollView.OnScrollChangeListener) (v, sx, sy, ox, oy) -> {
            // The fade starts once half the header has scrolled away and reaches full opacity 30%
            // of its height later. Example: a 200px header starts at scrollY 100 and is opaque at
            // 160. The 1f floor avoids dividing by zero before the header is laid out.
            float progress = (sy - header.getHeight() * 0.5f) / Math.max(1f, header.getHeight() * 0.3f);
            scrim.setAlpha(Math.max(0f, Math.min(1f, progress)));
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(STATE_TAB, tab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TokenStore.isLoggedIn(this)) {
            // This runs on every resume, including the first one right after onCreate, so
            // returning from another screen refreshes the data.
            load();
        }
    }

    /** Opens one request: shows the loader, or during a pull counts it as pending. */
    private void started() {
        if (!pulling) {
            loader.begin();
            return;
        }
        pendingPulled++;
    }

    /**
     * Settles one request on the next frame: during a pull it counts down and ends the pull at
     * zero; otherwise it stops the loader.
     */
    private void finished() {
        // Posting the settle step to the next frame lets a callback's follow-up requests call
        // started() first. In load(), for example, the count goes 1 → 2 when loadDashboard starts
        // and only then back to 1, so a chained load never drops to zero in between. Without that,
        // the loader or pull would end early.
        body.post(() -> {
            // Any request settling while the pull count is above zero is counted against the pull,
            // whichever request it was. The loader is ended only when no pull is pending.
            if (pendingPulled > 0) {
                pendingPulled--;
                if (pendingPulled == 0) {
                    pulling = false;
                }
                return;
            }
            loader.end();
        });
    }

    /**
     * Fetches the caller's profile from api/portal/me.php (re-seeding permissions, features,
     * organization and stats, and routing away when a password change is required), then loads
     * the dashboard summary or the income data the caller can view. Runs on first show and on
     * every resume.
     */
    private void load() {
        // This is the first request of a chain. The dashboard or income loads started from its
        // callback add their own counts before this one is settled.
        started();
        ApiClient.get(this, "api/portal/me.php", null, result -> {
            // This is settled first, so every exit below still balances the started() call.
            finished();
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (SessionGuard.handle(this, result)) {
                return;
            }
            if (result.success && result.data != null) {
                JSONObject user = result.data.optJSONObject("user");
                if (user != null) {
                    // Refresh the cached identity fields (name/username/email/role label/read-only)
                    // so the header and Account tab match the live server-side account.
                    TokenStore.updateProfile(this,
                            user.optString("name"),
                            user.optString("username"),
                            user.optString("email"),
                            user.optString("role"),
                            user.optString("role_label"),
                            user.optBoolean("read_only"));
                    // The flag is stored before routing, so HomeRouter sees it. finish() keeps
                    // Back from returning to this screen.
                    if (user.optBoolean("must_change_password")) {
                        TokenStore.setMustChangePassword(this, true);
                        startActivity(HomeRouter.home(this));
                        finish();
                        return;
                    }
                }
                // Permissions, features and organization are stored before buildNav, renderHeader
                // and the permission checks below, because all of them read TokenStore.
                TokenStore.savePermissions(this, result.data.optJSONArray("permissions"));
                TokenStore.saveFeatures(this, result.data.optJSONObject("features"));
                TokenStore.saveOrganization(this, result.data.optJSONObject("organization"));
                JSONObject freshStats = result.data.optJSONObject("stats");
                // stats is never null, so every renderer can call has/opt on it directly.
                stats = freshStats != null ? freshStats : new JSONObject();
                // Rebuilt on every load because permissions may have changed. That can also reset
                // the selected tab to Home.
                buildNav();
                renderHeader();
                // dashboard.view takes precedence over income.view. Each of these loads stops the
                // pull spinner when its own reply lands.
                if (TokenStore.has(this, "dashboard.view")) {
                    loadDashboard();
                } else if (TokenStore.has(this, "income.view")) {
                    loadIncome();
                    loadFleetIncome();
                } else {
                    // No follow-up request in this branch, so the spinner is stopped and the tab
                    // rendered here.
                    refresh.setRefreshing(false);
                    renderTab();
                }
                return;
            }
            // A failed profile load keeps the current render and cached permissions and only shows
            // the error.
            refresh.setRefreshing(false);
            Ui.snack(body, Ui.message(this, result));
        });
    }

    // ---- Data loading ----
    /** Fetches the executive dashboard summary and re-renders; a failed load keeps the previous data. */
    private void loadDashboard() {
        started();
        ApiClient.get(this, "api/portal/dashboard/summary.php", null, result -> {
            finished();
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // The spinner is stopped before the session check, so it also stops when the guard
            // takes over.
            refresh.setRefreshing(false);
            if (SessionGuard.handle(this, result)) {
                return;
            }
            if (result.success && result.data != null) {
                // A failed reply leaves the previous dashboard in place. renderTab still runs, and
                // a never-loaded dashboard shows the dash placeholders.
                dashboard = result.data;
            }
            renderTab();
        });
    }

    /**
     * Header: a time-of-day greeting, the first name, the avatar initials, the role badge, and
     * the @handle.
     */
    private void renderHeader() {
        // The name is title-cased before splitting, and the full form feeds both the fallback and
        // the initials.
        String full = Format.titleCase(TokenStore.getUserName(this));
        // The first name is everything before the first space. If full starts with a space, first
        // is empty and the whole name is shown instead.
        String first = full.contains(" ") ? full.substring(0, full.indexOf(' ')) : full;
        ((TextView) findViewById(R.id.home_greeting)).setText(greeting());
        ((TextView) findViewById(R.id.home_name)).setText(first.isEmpty() ? full : first);
        ((TextView) findViewById(R.id.home_avatar_text)).setText(Format.initials(full));
        String role = TokenStore.getRoleLabel(this);
        TextView roleView = findViewById(R.id.home_role);
        roleView.setText(role);
        roleView.setVisibility(role.isEmpty() ? View.GONE : View.VISIBLE);
        String username = TokenStore.getUsername(this);
        ((TextView) findViewById(R.id.home_username)).setText(username.isEmpty() ? "" : "@" + username);
    }

    /** Manila-time "Good morning / afternoon / evening" greeting. */
    private String greeting() {
        // A fixed Asia/Manila zone, so the greeting follows that clock whatever the device zone
        // is. Hours 0–11 give morning, 12–17 afternoon and 18–23 evening.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Manila"));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        return getString(hour < 12 ? R.string.home_greeting_morning
                : hour < 18 ? R.string.home_greeting_afternoon : R.string.home_greeting_evening);
    }

    /** Whether the user has any operations modules to show - drives the Operations tab and nav. */
    private boolean hasOperations() {
        return !Modules.visible(this, Modules.Group.DISPATCH).isEmpty()
                || !Modules.visible(this, Modules.Group.LIVE).isEmpty()
                || !Modules.visible(this, Modules.Group.FLEET).isEmpty()
                || !Modules.visible(this, Modules.Group.ADMIN).isEmpty();
    }

    /** Whether the user has any report / dashboard surface to show. */
    private boolean hasReports() {
        // dashboard.view alone is enough because the Reports tab then offers the Dashboard tile.
        return TokenStore.has(this, "dashboard.view")
                || !Modules.visible(this, Modules.Group.REPORTS).isEmpty();
    }

    // ---- Bottom navigation ----
    /**
     * Builds the bottom menu: Home, Operations (when the user has operations modules), Reports
     * (when the user has reports) and Account. Item ids are the fixed tab ids, so
     * {@link #renderTab()} switches on id alone.
     */
    private void buildNav() {
        Menu menu = nav.getMenu();
        // buildNav runs on every load, so the menu is cleared before items are re-added.
        menu.clear();
        menu.add(0, TAB_HOME, 0, R.string.nav_home).setIcon(R.drawable.ic_home);
        if (hasOperations()) {
            // The order argument keeps Home, Operations, Reports and Account in that sequence when
            // the middle items come and go.
            menu.add(0, TAB_OPERATIONS, 1, R.string.nav_operations).setIcon(R.drawable.ic_apps);
        }
        if (hasReports()) {
            menu.add(0, TAB_REPORTS, 2, R.string.nav_reports).setIcon(R.drawable.ic_bar_chart);
        }
        menu.add(0, TAB_ACCOUNT, 3, R.string.nav_account).setIcon(R.drawable.ic_account);

        // The saved tab can disappear when permissions change - fall back to Home.
        if (menu.findItem(tab) == null) {
            tab = TAB_HOME;
        }

        nav.setOnItemSelectedListener(null); // setSelectedItemId fires the listener; silence the first sync
        nav.setSelectedItemId(tab);
        // Installed after the sync, so only user taps re-render and scroll the new tab to the top.
        nav.setOnItemSelectedListener(item -> {
            tab = item.getItemId();
            renderTab();
            ((NestedScrollView) findViewById(R.id.home_scroll)).scrollTo(0, 0);
            return true;
        });
    }

    private void renderTab() {
        // Every tab is rebuilt from an empty body. addGrid, addSectionLabel and renderTrackingCard
        // decide their top spacing from the body's child count.
        body.removeAllViews();
        switch (tab) {
            case TAB_OPERATIONS:
                renderOperations();
                break;
            case TAB_REPORTS:
                renderReports();
                break;
            case TAB_ACCOUNT:
                renderAccount();
                break;
            case TAB_HOME:
            default:
                // Any id without its own case, including one not in the menu, renders Home.
                renderHome();
                break;
        }
    }

    // ---- Income summary (income-view-only users) ----

    /** Fetches the income summary and re-renders (same refresh-handle pattern as loadDashboard). */
    private void loadIncome() {
        // Reset before each attempt. After a successful reply, the cards then stop showing the
        // error and lose their retry tap.
        incomeError = null;
        started();
        ApiClient.get(this, "api/portal/income.php", null, result -> {
            finished();
            if (isFinishing() || isDestroyed()) {
                return;
            }
            refresh.setRefreshing(false);
            if (SessionGuard.handle(this, result)) {
                return;
            }
            if (result.success && result.data != null) {
                income = result.data;
            } else {
                incomeError = Ui.message(this, result); // shown on the cards instead of a silent skeleton
            }
            renderTab();
        });
    }

    /**
     * The today / week / month income cards, followed by the fleet income card. Before the data
     * arrives the cards show a loading state, and after a failure the error with a tap to retry.
     */
    private void renderIncomeCards() {
        addSectionLabel(getString(R.string.income_section));

        String[][] ranges = {
                {"today", getString(R.string.income_daily)},
                {"week", getString(R.string.income_weekly)},
                {"month", getString(R.string.income_monthly)},
        };
        int[] icons = {R.drawable.ic_cash, R.drawable.ic_calendar, R.drawable.ic_trending_up};

        // Three or more columns put all cards in one row; otherwise each card gets its own row.
        int cols = getResources().getInteger(R.integer.home_columns);
        java.util.List<View> row = new java.util.ArrayList<>();
        for (int i = 0; i < ranges.length; i++) {
            String key = ranges[i][0];
            org.json.JSONObject summary = income != null ? income.optJSONObject(key) : null;
            String value;
            String caption;
            if (summary != null) {
                value = Format.peso(summary.optDouble("income"));
                String from = summary.optString("from");
                String to = summary.optString("to");
                if ("today".equals(key)) {
                    // Single day: just the date.
                    caption = Format.date(from + " 00:00:00");
                } else if ("month".equals(key)) {
                    // "May 2026 · May 1 – May 18"
                    caption = monthLabel(from) + " · " + Format.dayLabel(from) + " – " + Format.dayLabel(to);
                } else {
                    // Week: the date range.
                    caption = Format.dayLabel(from) + " – " + Format.dayLabel(to);
                }
            } else if (incomeError != null) {
                value = "—";
                caption = incomeError + " " + getString(R.string.income_tap_retry);
            } else {
                value = "…";
                caption = getString(R.string.income_loading);
            }
            View card = incomeCard(icons[i], value, ranges[i][1], caption);
            // Every card becomes a retry target while an error is set. This includes cards still
            // showing figures from an earlier successful load.
            if (incomeError != null) {
                // Tap to retry.
                card.setOnClickListener(v -> {
                    refresh.setRefreshing(true);
                    loadIncome();
                });
            }
            row.add(card);
            // Example: with 2 columns, each of the three cards gets its own row. With 3 or more
            // columns, all three share the final row below.
            if (cols < 3) {
                addRow(row); // one card per row
                row = new java.util.ArrayList<>();
            }
        }
        if (!row.isEmpty()) {
            addRow(row); // all three cards in one row
        }

        renderFleetIncome();
    }

    /**
     * Fetches the fleet-wide income for the current period (daily / weekly / monthly),
     * re-rendering Home when the response lands. The period is re-checked on arrival so a fast
     * filter switch never paints a stale range; a failure is shown inline.
     */
    private void loadFleetIncome() {
        // While this is true, renderFleetIncome does not start another load, even though
        // fleetIncome is still null.
        fleetLoading = true;
        fleetError = null;
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("period", fleetPeriod);
        // The period is captured so a reply for an older period can be told apart. On a mismatch
        // the reply is dropped, and fleetLoading stays true for the newer request.
        String requested = fleetPeriod;
        started();
        ApiClient.get(this, "api/portal/fleetIncome.php", params, result -> {
            finished();
            // Stale replies are settled by finished() above but otherwise ignored. The newer
            // request's reply is the one that clears the loading flag.
            if (isFinishing() || isDestroyed() || !requested.equals(fleetPeriod)) {
                return;
            }
            fleetLoading = false;
            if (SessionGuard.handle(this, result)) {
                return;
            }
            if (result.success && result.data != null) {
                fleetIncome = result.data;
            } else {
                fleetIncome = null;
                fleetError = Ui.message(this, result);
            }
            if (tab == TAB_HOME) { // only Home shows the fleet card
                renderTab();
            }
        });
    }

    /** One income card: tinted icon tile, label, amount and the covered range. */
    private View incomeCard(int icon, String amount, String label, String range) {
        // Inflating with body as the parent but not attaching gives the card LinearLayout params
        // from its XML. equalHeight needs those to copy margins.
        View card = LayoutInflater.from(this).inflate(R.layout.item_income_card, body, false);
        int accent = ContextCompat.getColor(this, R.color.accent_income);
        ViewCompat.setBackgroundTintList(card.findViewById(R.id.income_icon_tile),
                ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(accent, 0x26)));
        ImageView iconView = card.findViewById(R.id.income_icon);
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(accent));
        ((TextView) card.findViewById(R.id.income_label)).setText(label);
        TextView valueView = card.findViewById(R.id.income_value);
        valueView.setText(amount);
        // contentDescription: "{label}: {formattedAmount}" (not the bare amount).
        valueView.setContentDescription(label + ": " + amount);
        TextView captionView = card.findViewById(R.id.income_caption);
        captionView.setText(range);
        captionView.setVisibility(range == null || range.isEmpty() ? View.GONE : View.VISIBLE);
        return card;
    }

    /** Forces a single line of fixed height that auto-sizes between minSp and maxSp. */
    private void fitOneLine(TextView view, int maxSp, int minSp, int heightDp) {
        // Auto-sizing needs a bounded size, hence the fixed height. The text shrinks in 1sp steps
        // from maxSp down to minSp before it would overflow.
        view.setMaxLines(1);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp)));
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, minSp, maxSp, 1,
                TypedValue.COMPLEX_UNIT_SP);
    }

    // ---- Fleet income ----

    /**
     * The fleet income card: period chips, then the total, the range and trip count, and one
     * row per bus with a bar relative to the top earner. Starts its own load when needed and
     * offers a tap to retry after a failure.
     */
    private void renderFleetIncome() {
        addSectionLabel(getString(R.string.fleet_income_section));

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(16), 0, dp(16), 0);
        body.addView(wrap);
        LinearLayout cardBody = com.example.perjoda.ui.common.DetailCards.card(wrap, null);

        // Single-select period chips.
        com.google.android.material.chip.ChipGroup group = new com.google.android.material.chip.ChipGroup(this);
        group.setSingleSelection(true);
        // Selection is required, so the active period chip cannot be unchecked.
        group.setSelectionRequired(true);
        String[][] periods = {
                {"daily", getString(R.string.fleet_income_today)},
                {"weekly", getString(R.string.fleet_income_week)},
                {"monthly", getString(R.string.fleet_income_month)},
        };
        for (String[] p : periods) {
            com.google.android.material.chip.Chip chip = (com.google.android.material.chip.Chip)
                    LayoutInflater.from(this).inflate(R.layout.item_filter_chip, group, false);
            chip.setText(p[1]);
            chip.setCheckable(true);
            // ChipGroup tracks single selection by view id, so each chip needs a distinct one.
            chip.setId(View.generateViewId());
            chip.setChecked(p[0].equals(fleetPeriod));
            chip.setOnClickListener(v -> {
                // Tapping the period already shown neither reloads nor re-renders.
                if (p[0].equals(fleetPeriod)) {
                    return;
                }
                fleetPeriod = p[0];
                fleetIncome = null;     // paint the new range from a clean slate
                // The load starts before the re-render, so fleetLoading is already true when
                // renderFleetIncome runs. It therefore does not fire a second request for the same
                // period.
                loadFleetIncome();
                renderTab();
            });
            group.addView(chip);
        }
        cardBody.addView(group);

        // With no data there are three states: loading (fleetLoading), failed (fleetError), or
        // never requested, which starts the load here.
        if (fleetIncome == null) {
            if (fleetError == null && !fleetLoading) {
                loadFleetIncome();      // nothing loaded, loading or failed yet
            }
            // Only a failure can be tapped to retry.
            com.example.perjoda.ui.common.DetailCards.text(cardBody,
                    fleetError != null ? fleetError + " " + getString(R.string.income_tap_retry)
                            : getString(R.string.income_loading),
                    fleetError != null ? R.color.perjoda_danger : R.color.perjoda_muted, 13.5f);
            if (fleetError != null) {
                // The whole card body is the retry target after a failure.
                cardBody.setOnClickListener(v -> {
                    fleetError = null;
                    loadFleetIncome();
                    renderTab();
                });
            }
            return;
        }

        android.widget.TextView total = new androidx.appcompat.widget.AppCompatTextView(this);
        total.setText(Format.peso(fleetIncome.optDouble("total_income")));
        total.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 24);
        total.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        total.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
        cardBody.addView(total);
        // fitOneLine replaces the layout params, so the top margin must be set after it or it
        // would be lost.
        fitOneLine(total, 28, 16, 44);
        ((LinearLayout.LayoutParams) total.getLayoutParams()).topMargin = dp(8);

        com.example.perjoda.ui.common.DetailCards.text(cardBody,
                fleetIncome.optString("range_label") + " · "
                        + getString(R.string.fleet_income_trips, Format.count(fleetIncome.optInt("total_trips"))),
                R.color.perjoda_muted, 13f);

        org.json.JSONArray items = fleetIncome.optJSONArray("items");
        if (items == null || items.length() == 0) {
            com.example.perjoda.ui.common.DetailCards.text(cardBody,
                    getString(R.string.fleet_income_empty), R.color.perjoda_muted, 13.5f);
            return;
        }

        // The first item is taken as the top earner, so the bars assume the list arrives highest
        // income first. The 1.0 floor avoids dividing by zero when every bus earned 0. Example:
        // top 2,000 and a bus at 500 gives a quarter-width bar.
        double max = Math.max(1.0, items.optJSONObject(0).optDouble("income"));
        for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject item = items.optJSONObject(i);
            com.example.perjoda.ui.common.DetailCards.divider(cardBody);

            LinearLayout busRow = new LinearLayout(this);
            busRow.setOrientation(LinearLayout.HORIZONTAL);
            busRow.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout names = new LinearLayout(this);
            names.setOrientation(LinearLayout.VERTICAL);
            TextView bus = new TextView(this);
            bus.setText(item.optString("bus_number"));
            bus.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            bus.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
            bus.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
            bus.setMaxLines(1);
            bus.setEllipsize(android.text.TextUtils.TruncateAt.END);
            TextView sub = new TextView(this);
            // A null plate drops both the plate and its separator, leaving just the trip count.
            sub.setText((item.isNull("plate_number") ? "" : item.optString("plate_number") + " · ")
                    + getString(R.string.fleet_income_trips, Format.count(item.optInt("trip_count"))));
            sub.setTextColor(ContextCompat.getColor(this, R.color.perjoda_muted));
            sub.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12.5f);
            sub.setMaxLines(1);
            sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
            names.addView(bus);
            names.addView(sub);
            busRow.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            android.widget.TextView amount = new TextView(this);
            amount.setText(Format.peso(item.optDouble("income")));
            amount.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            amount.setTextColor(ContextCompat.getColor(this, R.color.accent_income));
            amount.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
            amount.setMaxLines(1);
            LinearLayout.LayoutParams amountLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            amountLp.setMarginStart(dp(12));
            busRow.addView(amount, amountLp);
            cardBody.addView(busRow);

            // Bar proportional to the top earner's income.
            LinearLayout seg = new LinearLayout(this);
            seg.setOrientation(LinearLayout.HORIZONTAL);
            seg.setBackgroundColor(ContextCompat.getColor(this, R.color.perjoda_border));
            View fill = new View(this);
            fill.setBackgroundColor(ContextCompat.getColor(this, R.color.accent_income));
            // Clamped to 0..1, so an item above the first one still draws a full bar and negative
            // income draws none.
            float ratio = (float) Math.max(0, Math.min(1, item.optDouble("income") / max));
            // The filled part takes weight ratio and the remainder 1 - ratio. At 0.25, a quarter
            // shows the income accent and three quarters the border-coloured background.
            seg.addView(fill, new LinearLayout.LayoutParams(0, dp(4), ratio));
            seg.addView(new View(this), new LinearLayout.LayoutParams(0, dp(4), 1f - ratio));
            LinearLayout.LayoutParams segLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
            segLp.topMargin = dp(6);
            cardBody.addView(seg, segLp);
        }
    }

    /** "May 2026" for a period's YYYY-MM-DD first day (empty if unparseable). */
    private static String monthLabel(String ymd) {
        try {
            // US locale for both parse and format, so the month name is English whatever the
            // device locale. Unparseable input falls to the catch and yields an empty label.
            java.util.Date date = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(ymd);
            if (date == null) {
                return "";
            }
            return new java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.US).format(date);
        } catch (java.text.ParseException e) {
            return "";
        }
    }

    /** One row of income cards, each with equal width and the row's full height. */
    private void addRow(java.util.List<View> cells) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(11), 0, dp(11), 0);
        for (View cell : cells) {
            row.addView(cell, equalHeight(cell));
        }
        body.addView(row);
    }

    // ---- Tabs ----

    /**
     * Home content by permission:
     * <ul>
     *   <li>{@code dashboard.view} - executive hero, KPIs, rollout and the dispatch summary;</li>
     *   <li>else income without dispatch - the income and fleet income cards;</li>
     *   <li>else {@code busops.record} without dispatch - the waiting-to-open board;</li>
     *   <li>else dispatch with scheduling off - a notice plus the field KPIs;</li>
     *   <li>else the planner card (for planners), the dispatch summary and the field KPIs.</li>
     * </ul>
     * Then the tracking card, the admin summary, the read-only note and module shortcuts, or a
     * note when the user has no modules at all.
     */
    private void renderHome() {
        // The branches are checked in this order and only the first match renders. dashboard.view
        // wins over all others, and both income and bus-ops only apply without dispatch.view.
        if (TokenStore.has(this, "dashboard.view")) {
            renderExecutiveSummary();
            renderDispatchSummary(false);
        } else if (TokenStore.has(this, "income.view") && !TokenStore.has(this, "dispatch.view")) {
            renderIncomeCards();
        } else if (TokenStore.has(this, "busops.record") && !TokenStore.has(this, "dispatch.view")) {
            // Bus-ops recorders: the waiting-to-open board.
            renderBusOpsHome();
        } else if (TokenStore.granted(this, "dispatch.view") && !TokenStore.schedulingOn(this)) {
            // Scheduling is off: explain it instead of the planning views.
            renderSchedulingOffCard();
            renderFieldKpis();
        } else {
            boolean planner = planningHome();
            if (planner) {
                renderCrewPlanning(); // planner Home: coverage and planning tools
            }
            renderDispatchSummary(!planner);
            renderFieldKpis();
        }
        // Pinned only for tracking viewers without the dashboard. The same flag drops Tracking
        // from the shortcuts below, so it is not shown twice.
        boolean trackingPinned = TokenStore.has(this, "tracking.view")
                && !TokenStore.has(this, "dashboard.view");
        if (trackingPinned) {
            renderTrackingCard();
        }
        renderAdminSummary();
        if (TokenStore.isReadOnly(this)) {
            addNote(getString(R.string.home_read_only));
        }

        // Operations staff get no shortcuts and no empty-modules note.
        boolean opsOnly = "operations_staff".equals(TokenStore.getRole(this));
        boolean execHome = TokenStore.has(this, "dashboard.view");
        // Executives normally skip the dispatch/live shortcuts. Those who can force-end trips or
        // record bus ops still get them.
        boolean keepsLiveShortcuts = TokenStore.canWrite(this, "tripmonitoring.forceend")
                || TokenStore.canWrite(this, "busops.record");
        if (!opsOnly) {
            // Quick shortcuts (a slice of the assigned modules).
            java.util.List<Modules.Module> shortcuts = new java.util.ArrayList<>();
            boolean plannerCard = planningHome();
            if (!execHome || keepsLiveShortcuts) {
                shortcuts.addAll(Modules.visible(this, Modules.Group.DISPATCH));
                for (Modules.Module m : Modules.visible(this, Modules.Group.LIVE)) {
                    if (trackingPinned && m.target == TrackingActivity.class) {
                        continue;
                    }
                    // The planner card's tools are left out only when that card is actually shown.
                    if (plannerCard && PLANNING_TOOLS.contains(m.target)) {
                        continue; // the planner card owns the planning tools
                    }
                    shortcuts.add(m);
                }
                // At most six shortcuts. The dispatch modules come first, so live modules are the
                // first to be cut.
                if (shortcuts.size() > 6) {
                    shortcuts = shortcuts.subList(0, 6);
                }
            }
            // Reached when every candidate was filtered out, or when the executive skip applied.
            if (shortcuts.isEmpty()) {
                // Fallback shortcuts: Alerts plus the report modules.
                java.util.List<Modules.Module> fallback = new java.util.ArrayList<>();
                for (Modules.Module m : Modules.visible(this, Modules.Group.LIVE)) {
                    if (m.target == AlertsActivity.class) {
                        fallback.add(m);
                    }
                }
                fallback.addAll(Modules.visible(this, Modules.Group.REPORTS));
                if (fallback.size() > 6) {
                    fallback = fallback.subList(0, 6);
                }
                shortcuts = fallback;
            }
            if (!shortcuts.isEmpty()) {
                // The section title follows the first shortcut's group. A fallback that leads with
                // Alerts, which comes from the live group, is titled as live.
                Modules.Group group = shortcuts.get(0).group;
                int sectionTitle = (group == Modules.Group.LIVE || group == Modules.Group.DISPATCH)
                        ? R.string.home_section_live : R.string.home_section_reports;
                addSectionLabel(getString(sectionTitle));
                addTiles(shortcuts);
            } else if (!hasOperations() && !hasReports()
                    && !TokenStore.has(this, "income.view")) {
                addNote(getString(R.string.home_no_modules));
            }
        }
    }

    /**
     * The dispatch summary for {@code dispatch.view} holders: ready / waiting for crew /
     * dispatched / blocked KPIs, each opening the dispatch board filtered to its bucket.
     *
     * @param withBoardEntry true to skip the section label and space the grid from the view above
     */
    private void renderDispatchSummary(boolean withBoardEntry) {
        // Nothing is drawn without the dispatch stats or the dispatch.view permission.
        org.json.JSONObject dispatch = stats.optJSONObject("dispatch");
        if (dispatch == null || !TokenStore.has(this, "dispatch.view")) {
            return;
        }
        boolean canBoard = TokenStore.has(this, "dispatch.view");
        // Called with false from the executive Home, which gets a labelled section. The planner
        // and dispatch Homes pass true and run the grid straight under the view above.
        if (!withBoardEntry) {
            addSectionLabel(getString(R.string.home_section_dispatch));
        }
        // The waiting-for-crew total is the sum of the three waiting kinds, e.g. 2 driver + 1
        // conductor + 0 both = 3.
        int pending = dispatch.optInt("waiting_driver") + dispatch.optInt("waiting_conductor")
                + dispatch.optInt("waiting_both");
        java.util.List<View> kpis = new java.util.ArrayList<>();
        kpis.add(dispatchKpi(R.drawable.ic_check_circle, R.color.pill_success_fg,
                dispatch.optInt("ready"), getString(R.string.dispatch_bucket_ready),
                getString(R.string.kpi_of_scheduled, Format.count(dispatch.optInt("total"))),
                canBoard ? "ready" : null));
        kpis.add(dispatchKpi(R.drawable.ic_timer, R.color.pill_warning_fg, pending,
                getString(R.string.kpi_waiting_crew),
                getString(R.string.kpi_waiting_split,
                        Format.count(dispatch.optInt("waiting_driver")),
                        Format.count(dispatch.optInt("waiting_conductor")),
                        Format.count(dispatch.optInt("waiting_both"))),
                canBoard ? waitingBucket(dispatch) : null));
        kpis.add(dispatchKpi(R.drawable.ic_bus, R.color.pill_info_fg,
                dispatch.optInt("dispatched"), getString(R.string.dispatch_bucket_dispatched),
                getString(R.string.kpi_completed, Format.count(dispatch.optInt("completed"))),
                canBoard ? "dispatched" : null));
        kpis.add(dispatchKpi(R.drawable.ic_block, R.color.pill_danger_fg,
                dispatch.optInt("blocked"), getString(R.string.dispatch_bucket_blocked),
                stats.has("schedules_upcoming")
                        ? getString(R.string.kpi_upcoming, Format.count(stats.optInt("schedules_upcoming"))) : "",
                canBoard ? "blocked" : null));
        addGrid(kpis, withBoardEntry);
    }

    /** Whether Home leads with the crew-planning card (schedule writers with plan data). */
    private boolean planningHome() {
        // All four must hold. The plan check is what lets renderCrewPlanning read stats.plan
        // without a null check.
        return TokenStore.canWrite(this, "schedules.manage")
                && TokenStore.schedulingOn(this)
                && !TokenStore.has(this, "dashboard.view")
                && stats.optJSONObject("plan") != null;
    }

    /** Planner Home card: today / tomorrow coverage, waiting crew, and planning shortcut tiles. */
    private void renderCrewPlanning() {
        // plan is non-null here because renderCrewPlanning is only called after planningHome()
        // returned true.
        JSONObject plan = stats.optJSONObject("plan");
        JSONObject today = plan.optJSONObject("today");
        JSONObject tomorrow = plan.optJSONObject("tomorrow");

        // Two coverage cards side by side (today / tomorrow), each opening the Day Planner for its date.
        com.google.android.material.card.MaterialCardView shell =
                new com.google.android.material.card.MaterialCardView(this);
        shell.setCardBackgroundColor(ContextCompat.getColor(this, R.color.perjoda_surface));
        shell.setRadius(dp(18f));
        shell.setCardElevation(dp(4));
        shell.setStrokeWidth(0);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(12), dp(14), dp(12), dp(12));

        TextView title = new TextView(this);
        title.setText(R.string.home_section_planning);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_calendar, 0, 0, 0);
        title.setCompoundDrawablePadding(dp(10));
        TextViewCompat.setCompoundDrawableTintList(title,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accent_schedules)));
        title.setPadding(dp(8), 0, dp(8), dp(4));
        wrap.addView(title);

        LinearLayout coverage = new LinearLayout(this);
        coverage.setOrientation(LinearLayout.HORIZONTAL);
        coverage.addView(coverage(today, getString(R.string.plan_today)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        coverage.addView(coverage(tomorrow, getString(R.string.plan_tomorrow)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        wrap.addView(coverage);

        // Buses currently waiting for crew, from the dispatch summary.
        JSONObject dispatch = stats.optJSONObject("dispatch");
        // With no dispatch stats the waiting note is skipped rather than showing zero.
        int waiting = dispatch == null ? 0
                : dispatch.optInt("waiting_driver") + dispatch.optInt("waiting_conductor")
                + dispatch.optInt("waiting_both");
        if (waiting > 0) {
            TextView waitingNote = new TextView(this);
            waitingNote.setText(getString(R.string.kpi_waiting_crew) + ": " + Format.count(waiting));
            waitingNote.setTextColor(ContextCompat.getColor(this, R.color.pill_warning_fg));
            waitingNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            waitingNote.setPadding(dp(8), dp(8), dp(8), 0);
            wrap.addView(waitingNote);
        }

        shell.addView(wrap);
        LinearLayout.LayoutParams shellLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shellLp.leftMargin = shellLp.rightMargin = dp(16);
        body.addView(shell, shellLp);

        // Planning shortcuts: today, tomorrow, bulk copy / repeat / cancel, and the week view.
        String todayDate = today != null ? today.optString("date") : Format.calendarDate(0);
        String tomorrowDate = tomorrow != null ? tomorrow.optString("date") : Format.calendarDate(1);
        java.util.List<View> actions = new java.util.ArrayList<>();
        actions.add(planTile(R.drawable.ic_calendar, R.string.plan_action_today,
                R.string.module_day_planner_desc,
                com.example.perjoda.ui.schedules.DayPlannerActivity.open(this, todayDate)));
        actions.add(planTile(R.drawable.ic_sunrise, R.string.plan_action_tomorrow,
                R.string.module_day_planner_desc,
                com.example.perjoda.ui.schedules.DayPlannerActivity.open(this, tomorrowDate)));
        actions.add(planTile(R.drawable.ic_share, R.string.bulk_mode_copy,
                R.string.bulk_copy_hint,
                com.example.perjoda.ui.schedules.BulkScheduleActivity.open(this, "copy")));
        actions.add(planTile(R.drawable.ic_refresh, R.string.bulk_mode_repeat,
                R.string.bulk_repeat_hint, com.example.perjoda.ui.schedules.BulkScheduleActivity.open(this, "repeat")));
        actions.add(planTile(R.drawable.ic_apps, R.string.module_week_view,
                R.string.module_week_view_desc,
                com.example.perjoda.ui.schedules.WeekViewActivity.open(this, todayDate)));
        actions.add(planTile(R.drawable.ic_block, R.string.bulk_mode_cancel,
                R.string.bulk_cancel_hint,
                com.example.perjoda.ui.schedules.BulkScheduleActivity.open(this, "cancel")));
        addGrid(actions, true);
    }

    /** One day's coverage: scheduled vs. total buses, a progress bar, and the unscheduled count. */
    private View coverage(JSONObject day, String label) {
        // A missing day renders as 0 / 0, with no tap target.
        int total = day != null ? day.optInt("buses") : 0;
        int scheduled = day != null ? day.optInt("scheduled") : 0;
        int unscheduled = day != null ? day.optInt("unscheduled") : 0;
        // Amber when buses are unscheduled, green when all are set.
        int tone = ContextCompat.getColor(this,
                unscheduled > 0 ? R.color.pill_warning_fg : R.color.pill_success_fg);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(8), dp(8), dp(8), dp(8));

        TextView cap = new TextView(this);
        cap.setText(label);
        cap.setTextColor(ContextCompat.getColor(this, R.color.perjoda_muted));
        cap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        wrap.addView(cap);

        TextView value = new TextView(this);
        value.setText(Format.count(scheduled) + " / " + Format.count(total));
        value.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        wrap.addView(value);

        com.google.android.material.progressindicator.LinearProgressIndicator bar =
                new com.google.android.material.progressindicator.LinearProgressIndicator(this);
        // The max is floored at 1 and progress capped at it. A total of 0 gives an empty bar
        // instead of a zero range, and 12 scheduled of 10 shows full.
        bar.setMax(Math.max(1, total));
        bar.setProgressCompat(Math.min(scheduled, Math.max(1, total)), false);
        bar.setTrackCornerRadius(dp(3));
        bar.setTrackThickness(dp(6));
        bar.setIndicatorColor(tone);
        bar.setTrackColor(ContextCompat.getColor(this, R.color.perjoda_chip_bg));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.topMargin = dp(6);
        wrap.addView(bar, barLp);

        TextView gap = new TextView(this);
        gap.setText(unscheduled > 0
                ? getString(R.string.plan_unscheduled, unscheduled) : getString(R.string.plan_all_set));
        gap.setTextColor(tone);
        gap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        gap.setPadding(0, dp(4), 0, 0);
        wrap.addView(gap);

        // Only a day with data is tappable and announced with its coverage.
        if (day != null) {
            // Tapping the card opens the Day Planner on that date.
            wrap.setContentDescription(
                    label + ", " + getString(R.string.plan_coverage, scheduled, total));
            // The theme's selectable background gives the tap a ripple on this plain layout.
            android.util.TypedValue ripple = new android.util.TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            wrap.setBackgroundResource(ripple.resourceId);
            String date = day.optString("date");
            wrap.setOnClickListener(v -> startActivity(
                    com.example.perjoda.ui.schedules.DayPlannerActivity.open(this, date)));
        }
        return wrap;
    }

    /** A planner shortcut tile opening the given intent. */
    private View planTile(final int icon, final int title, final int desc, final Intent target) {
        View tile = LayoutInflater.from(this).inflate(R.layout.item_module_tile, body, false);
        int accent = ContextCompat.getColor(this, R.color.accent_schedules);
        ViewCompat.setBackgroundTintList(tile.findViewById(R.id.tile_icon_bg),
                ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(accent, 0x26)));
        ImageView iconView = tile.findViewById(R.id.tile_icon);
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(accent));
        ((TextView) tile.findViewById(R.id.tile_title)).setText(title);
        ((TextView) tile.findViewById(R.id.tile_desc)).setText(desc);
        tile.setOnClickListener(v -> startActivity(target));
        return tile;
    }

    /** Dispatch-capable users with scheduling off: a card explaining that scheduling is off. */
    private void renderSchedulingOffCard() {
        com.google.android.material.card.MaterialCardView card =
                new com.google.android.material.card.MaterialCardView(this);
        card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.perjoda_surface));
        card.setRadius(dp(18));
        card.setCardElevation(dp(4));
        card.setStrokeWidth(0);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(20), dp(18), dp(20), dp(18));

        TextView title = new TextView(this);
        title.setText(R.string.home_scheduling_off_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setTextColor(ContextCompat.getColor(this, R.color.pill_warning_fg));
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);
        title.setCompoundDrawablePadding(dp(10));
        TextViewCompat.setCompoundDrawableTintList(title,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.pill_warning_fg)));
        wrap.addView(title);

        TextView message = new TextView(this);
        message.setText(R.string.home_scheduling_off_body);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        message.setLineSpacing(dp(2), 1f);
        message.setTextColor(ContextCompat.getColor(this, R.color.perjoda_muted));
        message.setPadding(0, dp(8), 0, 0);
        wrap.addView(message);

        card.addView(wrap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = dp(16);
        body.addView(card, lp);
    }

    /** The waiting bucket to filter by when only one kind is waiting; otherwise empty (no filter). */
    private static String waitingBucket(org.json.JSONObject dispatch) {
        // Example counts for driver / conductor / both: 2/0/0 gives "waiting_driver", 0/0/3 gives
        // "waiting_both", and 2/1/0 gives "" (mixed, so no filter).
        boolean driver = dispatch.optInt("waiting_driver") > 0;
        boolean conductor = dispatch.optInt("waiting_conductor") > 0;
        boolean both = dispatch.optInt("waiting_both") > 0;
        if (driver && !conductor && !both) {
            return "waiting_driver";
        }
        if (conductor && !driver && !both) {
            return "waiting_conductor";
        }
        if (both && !driver && !conductor) {
            return "waiting_both";
        }
        return "";
    }

    /** {@link #kpi} + a tap into the board (optionally pre-filtered by bucket). */
    private View dispatchKpi(int icon, int tone, int value, String label, String caption,
                             String bucket) {
        View tile = kpi(icon, tone, Format.count(value), label, caption, null);
        if (bucket != null) {
            tile.setOnClickListener(v -> startActivity(com.example.perjoda.ui.dispatch.DispatchBoardActivity
                    .open(this, bucket.isEmpty() ? null : bucket)));
        }
        return tile;
    }

    /**
     * The administration KPIs, shown when the stats carry them: app accounts, portal accounts
     * (for account managers) and today's activity.
     */
    private void renderAdminSummary() {
        // The admin section exists only when the server sent one of these keys. The portal tile
        // below also needs one of them to get past this check.
        if (!stats.has("app_accounts") && !stats.has("audit_today")) {
            return;
        }
        addSectionLabel(getString(R.string.home_section_admin));
        java.util.List<View> cards = new java.util.ArrayList<>();
        if (stats.has("app_accounts")) {
            cards.add(kpi(R.drawable.ic_groups, R.color.accent_admin,
                    statValue("app_accounts"), getString(R.string.kpi_app_accounts),
                    getString(R.string.kpi_locked, Format.count(stats.optInt("app_accounts_locked"))),
                    TokenStore.has(this, "portal.accounts.manage")
                            ? com.example.perjoda.ui.admin.AdminAccountsActivity.class : null));
        }
        if (TokenStore.has(this, "portal.accounts.manage")) {
            // Caption: pending accounts first, else the conductor count, else a manage hint.
            int portalPending = stats.optInt("portal_accounts_pending");
            // Caption priority: pending accounts when above zero, else the conductor count when
            // present, else a manage hint.
            String portalCaption = portalPending > 0
                    ? getString(R.string.kpi_portal_pending, Format.count(portalPending))
                    : stats.has("portal_conductors")
                    ? getString(R.string.kpi_portal_conductors,
                    Format.count(stats.optInt("portal_conductors")))
                    : getString(R.string.kpi_portal_manage);
            cards.add(kpi(R.drawable.ic_badge_id, R.color.accent_admin,
                    statValue("portal_accounts"), getString(R.string.module_portal_accounts),
                    portalCaption, com.example.perjoda.ui.admin.PortalAccountsActivity.class));
        }
        if (stats.has("audit_today")) {
            cards.add(kpi(R.drawable.ic_shield, R.color.accent_admin,
                    statValue("audit_today"), getString(R.string.kpi_activity_today),
                    getString(R.string.kpi_refused, Format.count(stats.optInt("dispatch_refused_today"))),
                    TokenStore.has(this, "portal.audit.view")
                            ? com.example.perjoda.ui.admin.AuditLogActivity.class : null));
        }
        addGrid(cards, false);
    }

    private void renderExecutiveSummary() {
        // A null dashboard or a missing today period leaves today null, which bindHero and the
        // trips tile show as dashes.
        org.json.JSONObject today = dashboard != null && dashboard.optJSONObject("periods") != null
                ? dashboard.optJSONObject("periods").optJSONObject("today") : null;
        org.json.JSONObject kpis = dashboard != null ? dashboard.optJSONObject("kpis") : null;

        // Hero: today's income; tapping it opens the Dashboard.
        View hero = LayoutInflater.from(this).inflate(R.layout.item_hero_card, body, false);
        bindHero(hero, today);
        hero.setOnClickListener(v -> startActivity(new Intent(this, DashboardActivity.class)));
        body.addView(hero);

        java.util.List<View> cards = new java.util.ArrayList<>();
        cards.add(kpi(R.drawable.ic_bus, R.color.accent_trips, today != null
                        ? Format.count(today.optInt("trips")) : "—", getString(R.string.kpi_trips_today), "",
                TokenStore.has(this, "tripmonitoring.view") ? TripsActivity.class : null));
        // isNull skips the tile both when the key is missing and when it is JSON null.
        if (kpis != null && !kpis.isNull("active_buses") && TokenStore.has(this, "tracking.view")) {
            cards.add(kpi(R.drawable.ic_map, R.color.accent_tracking, Format.count(kpis.optInt("active_buses")),
                    getString(R.string.kpi_active_buses), getString(R.string.dash_live_now), TrackingActivity.class));
        }
        if (kpis != null && !kpis.isNull("discrepancies")) {
            // Discrepancy count; caption = today's shortage when there is one.
            cards.add(kpi(R.drawable.ic_warning, R.color.accent_discrepancy, Format.count(kpis.optInt("discrepancies")),
                    getString(R.string.kpi_discrepancies),
                    kpis.optDouble("short_today") > 0
                            ? getString(R.string.kpi_short, Format.pesoShort(kpis.optDouble("short_today"))) : "",
                    com.example.perjoda.ui.reports.DiscrepancyActivity.class));
        }
        addGrid(cards, true);

        org.json.JSONObject rollout = dashboard != null ? dashboard.optJSONObject("rollout") : null;
        if (rollout != null) {
            addRolloutCard(rollout);
        }
    }

    /** Fills the hero card: today's income, trips and passengers, and the cash/QR split. */
    private void bindHero(View hero, org.json.JSONObject today) {
        TextView amount = hero.findViewById(R.id.hero_value);
        TextView captionView = hero.findViewById(R.id.hero_caption);
        // With no data, only the amount and caption are reset. The cash/QR lines and split keep
        // their layout defaults.
        if (today == null) {
            amount.setText("—");
            captionView.setText("");
            return;
        }
        amount.setText(Format.peso(today.optDouble("income")));
        captionView.setText(getString(R.string.home_income_caption,
                Format.count(today.optInt("trips")),
                Format.count(today.optInt("passengers"))));
        double cash = today.optDouble("cash");
        double qr = today.optDouble("qr");
        ((TextView) hero.findViewById(R.id.hero_cash)).setText(getString(R.string.dash_cash) + "  " + Format.peso(cash));
        ((TextView) hero.findViewById(R.id.hero_qr)).setText(getString(R.string.dash_qr) + "  " + Format.peso(qr));
        // Cash/QR split strip sized by each side's share of the day's income.
        float total = (float) (cash + qr);
        ((LinearLayout.LayoutParams) hero.findViewById(R.id.hero_split_cash).getLayoutParams())
                .weight = total > 0 ? (float) cash / total : 0;
        ((LinearLayout.LayoutParams) hero.findViewById(R.id.hero_split_qr).getLayoutParams())
                .weight = total > 0 ? (float) qr / total : 0;
        // The weights were changed on the existing layout params, so a layout pass must be
        // requested for them to apply.
        hero.findViewById(R.id.hero_split).requestLayout();
    }

    /**
     * The rollout section: buses rolled out and late against the cutoff, plus an editable cutoff
     * tile for general managers and super admins who can write.
     */
    private void addRolloutCard(org.json.JSONObject rollout) {
        addSectionLabel(getString(R.string.dash_rollout));
        java.util.List<View> cells = new java.util.ArrayList<>();
        // Tiles open Bus Operations only when the role can view it.
        Class<?> rolloutTarget = TokenStore.has(this, "busops.view")
                ? com.example.perjoda.ui.busops.BusOperationsActivity.class : null;
        // The cutoff arrives as HH:mm, and Format.time is given a full timestamp by adding a fixed
        // date prefix and seconds.
        String cutoffLabel = Format.time("2000-01-01 " + rollout.optString("cutoff") + ":00");
        cells.add(kpi(R.drawable.ic_sunrise, R.color.accent_busops,
                Format.count(rollout.optInt("rolled_out")), getString(R.string.kpi_rolled_out), "",
                 rolloutTarget));
        cells.add(kpi(R.drawable.ic_timer, R.color.accent_discrepancy,
                Format.count(rollout.optInt("late")),
                getString(R.string.kpi_late),
                getString(R.string.kpi_cutoff, cutoffLabel), rolloutTarget));
        // The cutoff tile lets managers with write access change the cutoff.
        String role = TokenStore.getRole(this);
        // Only general managers and super admins without read-only access get the editable cutoff
        // tile.
        if (("general_manager".equals(role) || "super_admin".equals(role))
                && !TokenStore.isReadOnly(this)) {
            View cutoffTile = kpi(R.drawable.ic_schedule, R.color.accent_busops, cutoffLabel,
                    getString(R.string.cutoff_tile_label), getString(R.string.cutoff_tile_caption), null);
            cutoffTile.setOnClickListener(v -> pickRolloutCutoff(rollout.optString("cutoff")));
            cells.add(cutoffTile);
        }
        addGrid(cells, false);
    }

    /** Material time picker → confirm → busops/settings write → refresh the dashboard. */
    private void pickRolloutCutoff(String current) {
        // The cutoff is parsed as HH:mm. A value shorter than five characters opens the picker at
        // 06:00.
        int hour = current.length() >= 5 ? Integer.parseInt(current.substring(0, 2)) : 6;
        int minute = current.length() >= 5 ? Integer.parseInt(current.substring(3, 5)) : 0;
        com.google.android.material.timepicker.MaterialTimePicker picker =
                new com.google.android.material.timepicker.MaterialTimePicker.Builder()
                        .setTimeFormat(com.google.android.material.timepicker.TimeFormat.CLOCK_12H)
                        .setHour(hour).setMinute(minute).setTitleText(R.string.settings_cutoff).build();
        picker.addOnPositiveButtonClickListener(v -> {
            // Always zero-padded 24-hour HH:mm, whatever the picker's 12-hour display. Picking the
            // current value does nothing.
            String picked = String.format(java.util.Locale.US, "%02d:%02d",
                    picker.getHour(), picker.getMinute());
            if (picked.equals(current)) {
                return;
            }
            Ui.confirm(this,
                    getString(R.string.cutoff_confirm_title, Format.time("2000-01-01 " + picked + ":00")),
                    getString(R.string.cutoff_confirm_body, Format.time("2000-01-01 " + picked + ":00")),
                    getString(R.string.action_save), false, () -> {
                        java.util.Map<String, String> params = new java.util.HashMap<>();
                        params.put("cutoff", picked);
                        // This request uses the pull spinner only, not started()/finished().
                        // Success hands the spinner to loadDashboard, and failure stops it here.
                        refresh.setRefreshing(true);
                        ApiClient.post(this, "api/portal/busops/settings.php", params, result -> {
                            if (isFinishing() || isDestroyed() || SessionGuard.handle(this, result)) {
                                return;
                            }
                            Ui.snack(body, Ui.message(this, result));
                            if (result.success) {
                                loadDashboard(); // re-render with the new cutoff
                            } else {
                                refresh.setRefreshing(false);
                            }
                        });
                    });
        });
        picker.show(getSupportFragmentManager(), "cutoff");
    }

    /**
     * Home for bus-ops recorders without dispatch: the waiting-to-open board, then the rollout
     * KPIs (and trips in progress) when the stats carry them.
     */
    private void renderBusOpsHome() {
        com.google.android.material.card.MaterialCardView card =
                new com.google.android.material.card.MaterialCardView(this);
        card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.perjoda_surface));
        card.setRadius(dp(18));
        card.setCardElevation(dp(4));
        card.setStrokeWidth(0);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // Placeholder row until the waiting list loads.
        wrap.addView(actionRow(R.drawable.ic_sunrise, R.color.accent_busops,
                getString(R.string.home_waiting_title), getString(R.string.home_waiting_hint),
                v -> startActivity(new Intent(this, BusOperationsActivity.class))));
        card.addView(wrap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = dp(16);
        body.addView(card, lp);

        // The card's inner layout is passed so the reply can replace the placeholder row in place.
        loadWaitingBuses(wrap);

        // The rollout KPIs need busops_out in the stats. Without it the board stands alone.
        if (!stats.has("busops_out")) {
            return; // no rollout stats: only the waiting board
        }
        addSectionLabel(getString(R.string.home_section_rollout));
        // No cutoff: leave the late tile's caption empty.
        String cutoffLabel = stats.optString("busops_cutoff").isEmpty() ? ""
                : getString(R.string.kpi_cutoff,
                Format.time("2000-01-01 " + stats.optString("busops_cutoff") + ":00"));
        List<View> rollout = new java.util.ArrayList<>();
        rollout.add(kpi(R.drawable.ic_sunrise, R.color.accent_busops,
                Format.count(stats.optInt("busops_out")), getString(R.string.kpi_rolled_out), "",
                com.example.perjoda.ui.busops.BusOperationsActivity.class));
        rollout.add(kpi(R.drawable.ic_schedule, R.color.pill_warning_fg,
                Format.count(stats.optInt("busops_not_out")), getString(R.string.kpi_not_out), "",
                com.example.perjoda.ui.busops.BusOperationsActivity.class));
        rollout.add(kpi(R.drawable.ic_timer, R.color.accent_discrepancy,
                Format.count(stats.optInt("busops_late")), getString(R.string.kpi_late),
                cutoffLabel, com.example.perjoda.ui.busops.BusOperationsActivity.class));
        rollout.add(kpi(R.drawable.ic_block, R.color.pill_danger_fg,
                Format.count(stats.optInt("busops_breakdown")), getString(R.string.kpi_breakdowns), "",
                com.example.perjoda.ui.busops.BusOperationsActivity.class));
        if (TokenStore.has(this, "tripmonitoring.view")) {
            rollout.add(kpi(R.drawable.ic_bus, R.color.accent_trips,
                    statValue("trips_in_progress"), getString(R.string.kpi_trips),
                    stats.has("trips_arrived_today")
                            ? getString(R.string.kpi_arrived_today, Format.count(stats.optInt("trips_arrived_today"))) : "",
                    TripsActivity.class));
        }
        addGrid(rollout, false);
    }

    /** A card opening live Tracking. */
    private void renderTrackingCard() {
        com.google.android.material.card.MaterialCardView card =
                new com.google.android.material.card.MaterialCardView(this);
        card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.perjoda_surface));
        card.setRadius(dp(18));
        card.setCardElevation(dp(4));
        card.setStrokeWidth(0);
        card.addView(actionRow(R.drawable.ic_map, R.color.accent_tracking,
                getString(R.string.module_tracking), getString(R.string.module_tracking_desc),
                v -> startActivity(new Intent(this, TrackingActivity.class))));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = dp(16);
        // The top margin is only added when something is already above the card.
        if (body.getChildCount() > 0) {
            lp.topMargin = dp(16);
        }
        body.addView(card, lp);
    }

    /**
     * Loads today's bus list and fills the waiting board: not-out buses only, late ones first,
     * up to five rows plus a footer linking to the full board. Rows record a quick rollout when
     * the user can record, otherwise open the board. A failed load keeps the placeholder row.
     */
    private void loadWaitingBuses(LinearLayout wrap) {
        started();
        ApiClient.get(this, "api/portal/busops/today.php", null, result -> {
            finished();
            // A renderTab between request and reply removes this card from the body. The wrap is
            // then no longer attached to the window, and the reply is dropped instead of filling a
            // view that is off screen.
            if (isFinishing() || isDestroyed() || !wrap.isAttachedToWindow()) {
                return;
            }
            if (SessionGuard.handle(this, result)) {
                return;
            }
            if (!result.success || result.data == null) {
                return;
            }
            // Quick recording needs both the server's can_record flag and a writable account.
            // Otherwise rows open the board.
            boolean quickRecord = result.data.optBoolean("can_record")
                    && !TokenStore.isReadOnly(this);
            org.json.JSONArray items = result.data.optJSONArray("items");
            // Not-out buses only, late ones first, each group in the server's order.
            java.util.List<org.json.JSONObject> late = new java.util.ArrayList<>();
            java.util.List<org.json.JSONObject> onTime = new java.util.ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                org.json.JSONObject item = items.optJSONObject(i);
                // Only not_out buses are listed. Within the late and on-time groups the server's
                // order is kept.
                if (!"not_out".equals(item.optString("status"))) {
                    continue;
                }
                (item.optBoolean("late") ? late : onTime).add(item);
            }
            java.util.List<org.json.JSONObject> waiting = new java.util.ArrayList<>(late);
            waiting.addAll(onTime);
            // Replace the placeholder row with the list.
            wrap.removeAllViews();
            View.OnClickListener toBoard =
                    v -> startActivity(new Intent(this, BusOperationsActivity.class));
            if (waiting.isEmpty()) {
                // Nothing waiting: a check row that still opens the board.
                wrap.addView(actionRow(R.drawable.ic_check_circle, R.color.accent_tracking,
                        getString(R.string.home_waiting_none),
                        getString(R.string.home_waiting_none_hint), toBoard));
                return;
            }
            // At most five rows. With 8 waiting, 5 rows show and the footer says 3 more.
            int show = Math.min(waiting.size(), WAITING_ROWS);
            for (int i = 0; i < show; i++) {
                org.json.JSONObject bus = waiting.get(i);
                int chipIcon = R.drawable.ic_bus;
                int chipTint = bus.optBoolean("late") ? R.color.accent_discrepancy : R.color.accent_busops;
                String busTitle = bus.optString("bus_number")
                        + (bus.optBoolean("late") ? "  ·  " + getString(R.string.busops_late) : "");
                String crewLine = crewLine(bus);
                View.OnClickListener listener = quickRecord ? v -> quickRollout(bus) : toBoard;
                wrap.addView(actionRow(chipIcon, chipTint, busTitle, crewLine, listener));
            }
            // The footer's total counts every bus in today's list, not just the waiting ones.
            // Example: 20 items with 8 waiting shows "all 20" after "3 more".
            int total = items != null ? items.length() : waiting.size();
            String label = getString(R.string.home_waiting_all, total);
            if (waiting.size() > show) {
                label = getString(R.string.home_waiting_more, waiting.size() - show) + "  ·  " + label;
            }
            TextView more = new TextView(this);
            more.setText(label);
            more.setTextColor(ContextCompat.getColor(this, R.color.accent_busops));
            more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            more.setTypeface(more.getTypeface(), Typeface.BOLD);
            more.setPadding(dp(20), dp(12), dp(20), dp(16));
            more.setOnClickListener(v -> startActivity(
                    new Intent(this, BusOperationsActivity.class)));
            wrap.addView(more);
        });
    }

    /** The suggested crew for a bus row, or a no-crew note. */
    private String crewLine(org.json.JSONObject bus) {
        org.json.JSONObject crew = bus.optJSONObject("suggested_crew");
        if (crew == null) {
            return getString(R.string.busops_no_crew_yet);
        }
        // isNull is checked first because org.json's optString renders a JSON null as the text
        // "null".
        String driver = crew.isNull("driver_name") ? "" : Format.titleCase(crew.optString("driver_name"));
        String conductor = crew.isNull("conductor_name") ? "" : Format.titleCase(crew.optString("conductor_name"));
        if (driver.isEmpty() && conductor.isEmpty()) {
            return getString(R.string.busops_no_crew_yet);
        }
        if (!driver.isEmpty() && !conductor.isEmpty()) {
            return getString(R.string.busops_crew, driver, conductor);
        }
        // With only one name known, that name is shown alone.
        return driver.isEmpty() ? conductor : driver;
    }

    /** Quick-record from a board row - the shared {@link QuickRollout} host plumbing. */
    private void quickRollout(org.json.JSONObject rowBus) {
        QuickRollout.start(this, rowBus, new QuickRollout.Host() {
            @Override public void openForm(Intent intent) {
                startActivity(intent);
            }

            @Override public void onRecorded(String message) {
                Ui.snack(body, message);
                // A full reload refreshes the profile stats and, through renderTab, the waiting
                // board.
                load(); // reload to refresh the board
            }

            @Override public View anchor() {
                return body;
            }
        });
    }

    /** The field-operations KPI grid, each tile shown only with its view permission. */
    private void renderFieldKpis() {
        java.util.List<View> cards = new java.util.ArrayList<>();
        // The rollout tile needs both the permission and the stat. The other tiles show a dash
        // when their stat is missing.
        if (TokenStore.has(this, "busops.view") && stats.has("busops_out")) {
            cards.add(kpi(R.drawable.ic_sunrise, R.color.accent_busops, Format.count(stats.optInt("busops_out")),
                    getString(R.string.kpi_rolled_out),
                    getString(R.string.kpi_not_out) + ": " + Format.count(stats.optInt("busops_not_out")),
                    com.example.perjoda.ui.busops.BusOperationsActivity.class));
        }
        if (TokenStore.has(this, "tripmonitoring.view")) {
            cards.add(kpi(R.drawable.ic_bus, R.color.accent_trips, statValue("trips_in_progress"),
                    getString(R.string.kpi_trips),
                    stats.has("trips_arrived_today")
                            ? getString(R.string.kpi_arrived_today, Format.count(stats.optInt("trips_arrived_today")))
                            : "", TripsActivity.class));
        }
        if (TokenStore.has(this, "attendance.view")) {
            cards.add(kpi(R.drawable.ic_schedule, R.color.accent_attendance, statValue("on_duty_now"),
                    getString(R.string.kpi_on_duty), "", AttendanceActivity.class));
        }
        if (TokenStore.has(this, "conductors.view")) {
            cards.add(kpi(R.drawable.ic_ticket, R.color.accent_conductors, statValue("conductors"),
                    getString(R.string.kpi_conductors),
                    stats.has("conductors_locked")
                            ? getString(R.string.kpi_locked, Format.count(stats.optInt("conductors_locked"))) : "",
                    ConductorsActivity.class));
        }
        if (TokenStore.has(this, "drivers.view")) {
            cards.add(kpi(R.drawable.ic_car, R.color.accent_drivers, statValue("drivers"), getString(R.string.kpi_drivers),
                    "", DriversActivity.class));
        }
        if (TokenStore.has(this, "thermalprinters.view")) {
            cards.add(kpi(R.drawable.ic_print, R.color.accent_printers, statValue("printers"), getString(R.string.kpi_printers),
                    stats.has("printers_active")
                            ? getString(R.string.kpi_active, Format.count(stats.optInt("printers_active"))) : "",
                    PrintersActivity.class));
        }
        addGrid(cards, true);
    }

    /** A stat value formatted as an integer count, or an em dash when the viewer can't see it. */
    private String statValue(String key) {
        // optInt alone would show 0 for a missing key. The dash keeps "not visible" apart from a
        // real zero.
        return stats.has(key) ? Format.count(stats.optInt(key)) : "—";
    }

    /** Operations tab: dispatch, live, fleet and admin modules, each under its section label. */
    private void renderOperations() {
        addTopSpacer();
        java.util.List<Modules.Module> dispatch = Modules.visible(this, Modules.Group.DISPATCH);
        java.util.List<Modules.Module> live = Modules.visible(this, Modules.Group.LIVE);
        java.util.List<Modules.Module> fleet = Modules.visible(this, Modules.Group.FLEET);
        java.util.List<Modules.Module> admin = Modules.visible(this, Modules.Group.ADMIN);
        if (!dispatch.isEmpty()) {
            addSectionLabel(getString(R.string.home_section_dispatch));
            addTiles(dispatch);
        }
        if (!live.isEmpty()) {
            addSectionLabel(getString(R.string.home_section_live));
            addTiles(live);
        }
        if (!fleet.isEmpty()) {
            addSectionLabel(getString(R.string.home_section_fleet));
            addTiles(fleet);
        }
        if (!admin.isEmpty()) {
            addSectionLabel(getString(R.string.home_section_admin));
            addTiles(admin);
        }
        // The empty note appears only when all four groups are empty.
        if (dispatch.isEmpty() && live.isEmpty() && fleet.isEmpty() && admin.isEmpty()) {
            addNote(getString(R.string.home_ops_empty));
        }
    }

    /** Reports tab: the Dashboard (if granted) plus reports / finance modules. */
    private void renderReports() {
        addTopSpacer();
        java.util.List<Modules.Module> mods = new java.util.ArrayList<>();
        // The Dashboard tile leads the Reports list when granted.
        if (TokenStore.has(this, "dashboard.view")) {
            mods.add(Modules.DASHBOARD);
        }
        mods.addAll(Modules.visible(this, Modules.Group.REPORTS));
        if (!mods.isEmpty()) {
            addSectionLabel(getString(R.string.home_section_reports));
            addTiles(mods);
        } else {
            addNote(getString(R.string.home_reports_empty));
        }
    }

    /** Account tab: the identity card and the printer / sign-out actions. */
    private void renderAccount() {
        // Identity details: role, username, e-mail.
        com.google.android.material.card.MaterialCardView details =
                new com.google.android.material.card.MaterialCardView(this);
        details.setCardBackgroundColor(ContextCompat.getColor(this, R.color.perjoda_surface));
        details.setRadius(dp(22));
        details.setCardElevation(dp(4));
        details.setStrokeWidth(0);
        LinearLayout.LayoutParams detailsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsLp.leftMargin = detailsLp.rightMargin = dp(16);
        LinearLayout detailsBody = new LinearLayout(this);
        detailsBody.setOrientation(LinearLayout.VERTICAL);
        detailsBody.setPadding(dp(20), dp(12), dp(20), dp(12));
        detailsBody.addView(detailRow(getString(R.string.account_role), TokenStore.getRoleLabel(this)));
        detailsBody.addView(detailRow(getString(R.string.account_username), "@" + TokenStore.getUsername(this)));
        detailsBody.addView(detailRow(getString(R.string.account_email), TokenStore.getUserEmail(this)));
        details.addView(detailsBody);
        body.addView(details, detailsLp);

        LinearLayout actionsWrap = new LinearLayout(this);
        actionsWrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = dp(14);
        // The printer setup row appears for any one of these three permissions.
        if (TokenStore.hasAny(this, "thermalprinters.print", "thermalprinters.view", "busops.record")) {
            actionsWrap.addView(actionRow(R.drawable.ic_print, R.color.accent_printers,
                    getString(R.string.account_printer), getString(R.string.account_printer_desc),
                    v -> startActivity(new Intent(this, PrinterSetupActivity.class))));
        }
        actionsWrap.addView(actionRow(R.drawable.ic_logout, R.color.brand_red,
                getString(R.string.home_sign_out), getString(R.string.account_sign_out_desc),
                v -> confirmSignOut()));
        body.addView(actionsWrap, actionsLp);

    }

    // ---- View builders ----

    /** A KPI tile: tinted icon, value, label and optional caption; opens target when given. */
    private View kpi(int icon, int accentColor, String value, String label, String caption, Class<?> target) {
        View tile = LayoutInflater.from(this).inflate(R.layout.item_kpi_tile, body, false);
        int accent = ContextCompat.getColor(this, accentColor);
        ViewCompat.setBackgroundTintList(tile.findViewById(R.id.kpi_icon_tile),
                ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(accent, 0x26)));
        ImageView iconView = tile.findViewById(R.id.kpi_icon);
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(accent));
        ((TextView) tile.findViewById(R.id.kpi_value)).setText(value);
        ((TextView) tile.findViewById(R.id.kpi_label)).setText(label);
        TextView captionView = tile.findViewById(R.id.kpi_caption);
        captionView.setText(caption);
        captionView.setVisibility(caption == null || caption.isEmpty() ? View.GONE : View.VISIBLE);
        if (target != null) {
            tile.setOnClickListener(v -> startActivity(new Intent(this, target)));
        }
        return tile;
    }

    /** Module tiles with a tinted icon, each opening its module, laid out in the grid. */
    private void addTiles(java.util.List<Modules.Module> mods) {
        java.util.List<View> tiles = new java.util.ArrayList<>();
        for (Modules.Module m : mods) {
            View tile = LayoutInflater.from(this).inflate(R.layout.item_module_tile, body, false);
            int accent = ContextCompat.getColor(this, m.accent);
            ViewCompat.setBackgroundTintList(tile.findViewById(R.id.tile_icon_bg),
                    ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(accent, 0x26)));
            ImageView iconView = tile.findViewById(R.id.tile_icon);
            iconView.setImageResource(m.icon);
            iconView.setImageTintList(ColorStateList.valueOf(accent));
            ((TextView) tile.findViewById(R.id.tile_title)).setText(m.title);
            ((TextView) tile.findViewById(R.id.tile_desc)).setText(m.desc);
            tile.setOnClickListener(v -> startActivity(new Intent(this, m.target)));
            tiles.add(tile);
        }
        addGrid(tiles, false);
    }

    /**
     * Lays out cards in rows of {@code home_columns} equal-width, equal-height cells; the last row
     * is padded with empty weight slots so its cells keep the same width.
     *
     * @param spaced true: no top padding, and a 12dp top margin when other views precede the
     *               grid; false: 2dp top padding.
     */
    private void addGrid(java.util.List<View> cards, boolean spaced) {
        if (cards.isEmpty()) {
            return;
        }
        // Floored at 1 so a zero column count cannot stall the loop.
        int cols = Math.max(1, getResources().getInteger(R.integer.home_columns));
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(11), spaced ? 0 : dp(2), dp(11), 0);
        // Example: 5 cards in 2 columns give rows [1,2], [3,4], [5, filler].
        for (int i = 0; i < cards.size(); i += cols) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < cols; c++) {
                int idx = i + c;
                if (idx < cards.size()) {
                    View card = cards.get(idx);
                    row.addView(card, equalHeight(card));
                } else {
                    // Invisible weight filler - keeps the final partial row the width of full rows.
                    row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
                }
            }
            grid.addView(row);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 12dp margin is only added when spaced is set and something is already above the
        // grid.
        if (body.getChildCount() > 0 && spaced) {
            lp.topMargin = dp(12);
        }
        body.addView(grid, lp);
    }

    /** Equal-width cell filling its row's height, keeping the card's margins. */
    public static LinearLayout.LayoutParams equalHeight(View card) {
        // The copy constructor keeps the card's margins. The cast requires the card to carry
        // margin layout params, which holds for every card inflated with body as its parent (kpi,
        // planTile, incomeCard). A view with no layout params cannot go through here.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                (ViewGroup.MarginLayoutParams) card.getLayoutParams());
        clp.width = 0;
        clp.weight = 1f;
        clp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        return clp;
    }

    /** A 28dp spacer at the top of a tab. */
    private void addTopSpacer() {
        body.addView(new View(this), new LinearLayout.LayoutParams(
                1, dp(28)));
    }

    /** Adds the top spacer before the first view of a tab. */
    private void addTopSpacerIfFirst() {
        // The spacer goes in only when the body is empty, so it appears once, before a tab's first
        // section or note.
        if (body.getChildCount() == 0) {
            addTopSpacer();
        }
    }

    /** A section label. */
    private void addSectionLabel(String text) {
        addTopSpacerIfFirst();
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextAppearance(R.style.TextAppearance_PERJODA_SectionLabel);
        label.setPadding(dp(20), dp(22), dp(20), dp(8));
        body.addView(label);
    }

    /** A dimmed informational note (empty-state / read-only hint). */
    private void addNote(String text) {
        addTopSpacerIfFirst();
        TextView note = new TextView(this);
        note.setText(text);
        note.setTextColor(ContextCompat.getColor(this, R.color.perjoda_muted));
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        note.setLineSpacing(dp(2), 1f);
        note.setPadding(dp(20), dp(16), dp(20), dp(4));
        body.addView(note);
    }

    /** A label/value row for the Account identity card. */
    private View detailRow(String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(9), 0, dp(9));

        TextView key = new TextView(this);
        key.setText(label);
        key.setTextColor(ContextCompat.getColor(this, R.color.perjoda_muted));
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        row.addView(key, new LinearLayout.LayoutParams(dp(110), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView val = new TextView(this);
        val.setText(value);
        val.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
        val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        row.addView(val, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    /** An action row: tinted icon, title and description, with a click action. */
    private View actionRow(int icon, int accentColor, String title, String desc, View.OnClickListener onClick) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_setup_action, body, false);
        int accent = ContextCompat.getColor(this, accentColor);
        ViewCompat.setBackgroundTintList(row.findViewById(R.id.action_tile),
                ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(accent, 0x26)));
        ImageView iconView = row.findViewById(R.id.action_icon);
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(accent));
        ((TextView) row.findViewById(R.id.action_title)).setText(title);
        ((TextView) row.findViewById(R.id.action_desc)).setText(desc);
        row.setOnClickListener(onClick);
        return row;
    }

    private int dp(float x) {
        // Rounded to whole pixels, e.g. 16dp at density 2.75 is 44px.
        return Math.round(x * getResources().getDisplayMetrics().density);
    }

    /** Asks for confirmation before ending the session. */
    private void confirmSignOut() {
        Ui.confirm(this, getString(R.string.home_sign_out_title),
                getString(R.string.home_sign_out_body), getString(R.string.home_sign_out), true,
                () -> signOut(this));
    }

    /**
     * Shared logout: a best-effort server logout call, then clears the local session through
     * {@link SessionGuard}.
     */
    public static void signOut(AppCompatActivity activity) {
        // The reply is ignored, and the local session is cleared right away without waiting for
        // it.
        ApiClient.post(activity, "api/auth/logout.php", null, result -> { /* fire-and-forget */ });
        SessionGuard.signOut(activity, null);
    }
}
