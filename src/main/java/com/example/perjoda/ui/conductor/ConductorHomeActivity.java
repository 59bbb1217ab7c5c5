/*
 * Builds a conductor's home screen with four tabs (home, schedules, attendance, account), all
 * drawn in code into one body container. Three GET requests fetch the profile, a page of schedules
 * and an attendance period; each reply is stored in fields, and the current tab is drawn again if
 * it uses that data. renderTab clears the body and rebuilds the selected tab from these cached
 * fields, and starts a tab's first load only when nothing is cached, failed or in flight. started
 * and finished count requests in flight, which drives the full-screen loader and the
 * pull-to-refresh spinner. Stale replies for a schedule scope, period or anchor the user has since
 * left are dropped.
 */
package com.example.perjoda.ui.conductor;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.perjoda.BuildConfig;
import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.DetailCards;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.ui.home.HomeActivity;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConductorHomeActivity extends AppCompatActivity {

  /**
   * Bundle key under which the selected tab id is saved across activity recreation.
   */
  private static final String STATE_TAB = "tab";

  /**
   * These tab ids are also the bottom navigation menu item ids, so a selected item id can be
   * assigned straight to tab and saved or restored as is.
   */
  private static final int TAB_HOME = 1;
  private static final int TAB_SCHEDULES = 2;
  private static final int TAB_ATTENDANCE = 3;
  private static final int TAB_ACCOUNT = 4;

  private SwipeRefreshLayout refresh;
  private BrandLoaderView loader;
  private LinearLayout body;
  private BottomNavigationView nav;

  private int tab = TAB_HOME;
  /**
   * Number of requests in flight. The pull-to-refresh spinner is stopped only when this drops back
   * to zero, so one fast reply cannot hide it while another request is still running.
   */
  private int pending;

  /**
   * Last successful profile reply. A failed reload keeps the old value and only sets meError,
   * which is shown only while me is still null.
   */
  private JSONObject me;
  private String meError;

  private JSONObject scheduleSummary;
  private final List<JSONObject> schedules = new ArrayList<>();
  private String schedulesError;
  private boolean schedulesLoading;
  /**
   * Separates "loaded and empty" from "not loaded yet", because the schedules list is empty in
   * both cases.
   */
  private boolean schedulesLoaded;
  /**
   * Either "upcoming" or "past". It is sent as the scope parameter, and each request captures it
   * so a reply for a scope the user has left is ignored.
   */
  private String scheduleScope = "upcoming";
  /**
   * Page numbers as the server reports them. The "load more" button is shown only while
   * schedulePage is below scheduleTotalPages.
   */
  private int schedulePage;
  private int scheduleTotalPages;

  /**
   * Null means not loaded. It is reset to null whenever the period or anchor changes, so the tab
   * shows a loading note until the matching reply arrives.
   */
  private JSONObject attendance;
  private String attendanceError;
  private boolean attendanceLoading;
  /**
   * One of "week", "month" or "year", matching the chip keys in renderAttendance.
   */
  private String period = "week";
  /**
   * Null sends no anchor parameter. Otherwise it holds a prev_anchor or next_anchor value taken
   * from an earlier attendance reply.
   */
  private String anchor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without a stored login the screen signs out and returns before setContentView, so no views
    // are found and no loads start. onResume checks the login again for the same reason.
    if (!TokenStore.isLoggedIn(this)) {
      SessionGuard.signOut(this, null);
      return;
    }
    SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
    setContentView(R.layout.activity_home);
    SystemBars.padSplit(findViewById(R.id.home_root), findViewById(R.id.home_header));

    refresh = findViewById(R.id.home_refresh);
    // The loader is begun and ended only through started and finished, which keeps its calls
    // paired.
    loader = BrandLoaderView.attachToScreen(this, getString(R.string.loader_loading));
    refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_blue));
    refresh.setProgressBackgroundColorSchemeColor(
        ContextCompat.getColor(this, R.color.perjoda_surface));
    // Pull to refresh reloads the profile plus the current tab's list. These requests pass banner
    // = false, so only the swipe spinner shows.
    refresh.setOnRefreshListener(this::reloadTab);
    body = findViewById(R.id.home_body);
    nav = findViewById(R.id.home_nav);

    // The tab is restored before buildNav and renderTab, so the menu selection and the first
    // render both use the saved tab.
    if (savedInstanceState != null) tab = savedInstanceState.getInt(STATE_TAB, TAB_HOME);

    // Selecting the account item runs the navigation listener, which sets tab and renders, so the
    // avatar needs no render call of its own.
    findViewById(R.id.home_avatar).setOnClickListener(view -> nav.setSelectedItemId(TAB_ACCOUNT));

    setUpStatusScrim();

    ((TextView) findViewById(R.id.home_version))
        .setText(
            getString(
                R.string.splash_footer,
                BuildConfig.VERSION_NAME,
                Calendar.getInstance().get(Calendar.YEAR),
                getString(R.string.org_name)));

    // buildNav sets the selection before it attaches its listener, so no render happens there.
    // renderTab below draws the tab once, and may start the schedules or attendance load. The
    // profile itself loads in onResume, which follows onCreate.
    buildNav();
    renderHeader();
    renderTab();
  }

  /**
   * Sizes a scrim behind the status bar to match the header's top inset, and fades the scrim in as
   * the content scrolls under the bar.
   */
  private void setUpStatusScrim() {
    View scrim = findViewById(R.id.home_status_scrim);
    View header = findViewById(R.id.home_header);
    // The header's top padding at setup time. The layout listener treats any later increase as the
    // status bar height and gives the scrim that height, never less than zero.
    int basePad = header.getPaddingTop();
    header.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          int barHeight = Math.max(0, header.getPaddingTop() - basePad);
          // requestLayout runs only when the height really changes, so repeated layout passes do
          // not keep asking for new ones.
          if (scrim.getLayoutParams().height != barHeight) {
            scrim.getLayoutParams().height = barHeight;
            scrim.requestLayout();
          }
        });
    NestedScrollView scroll = findViewById(R.id.home_scroll);
    scroll.setOnScrollChangeListener(
        (NestedScrollView.OnScrollChangeListener)
            (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
              // The fade starts once the scroll passes half the header height and completes over
              // another 30 percent. For a 200 px header, peek is 100 and fadeIn is 60: scrollY 100
              // gives alpha 0, 130 gives 0.5, and 160 or more gives 1. Math.max(1f, ...) avoids
              // dividing by zero before the header has a height.
              float peek = header.getHeight() * 0.5f;
              float fadeIn = header.getHeight() * 0.3f;
              float reveal = Math.max(0f, Math.min(1f, (scrollY - peek) / Math.max(1f, fadeIn)));
              scrim.setAlpha(reveal);
            });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(STATE_TAB, tab);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The profile reloads on every resume, so the home and account tabs and the header catch up
    // after the user returns to the screen.
    if (TokenStore.isLoggedIn(this)) loadMe();
  }

  /**
   * Records a request in flight. The full-screen loader is used only when the swipe spinner is not
   * already showing. The caller keeps the returned flag and passes it to finished, so begin and
   * end stay paired even if the refresh state changes meanwhile.
   */
  private boolean started() {
    pending++;
    boolean banner = !refresh.isRefreshing();
    if (banner) loader.begin();
    return banner;
  }

  private void finished(boolean banner) {
    // Clamped at zero so an extra call cannot push the counter negative and leave the spinner
    // stuck.
    pending = Math.max(0, pending - 1);
    if (banner) loader.end();
    if (pending == 0) refresh.setRefreshing(false);
  }

  /**
   * Returns true when the reply ended the session, so callbacks stop at once. SessionGuard.handle
   * decides first. A 403 also signs out, and the server's message is passed to signOut.
   */
  private boolean sessionOver(ApiResult r) {
    if (SessionGuard.handle(this, r)) return true;
    if (r.httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
      SessionGuard.signOut(this, Ui.message(this, r));
      return true;
    }
    return false;
  }

  /**
   * The profile always reloads. Only the visible tab's list is fetched, and schedules restart at
   * page 1. The list is replaced only when that reply arrives, so the old rows stay on screen
   * until then.
   */
  private void reloadTab() {
    loadMe();
    if (tab == TAB_SCHEDULES) loadSchedules(1);
    if (tab == TAB_ATTENDANCE) loadAttendance();
  }

  // ---- Data loads -------------------------------------------------------

  private void loadMe() {
    boolean banner = started();
    ApiClient.get(
        this,
        "api/portal/conductor/me.php",
        null,
        r -> {
          // finished runs before any early return, so the counter and loader settle even when the
          // activity is closing or the session has ended.
          finished(banner);
          if (isFinishing() || isDestroyed() || sessionOver(r)) return;
          if (r.success && r.data != null) {
            me = r.data;
            meError = null;
            JSONObject user = me.optJSONObject("user");
            if (user != null) {
              // The profile is also written to TokenStore because renderHeader and renderAccount
              // read the name and email from there, not from me.
              TokenStore.updateProfile(
                  this,
                  user.optString("name"),
                  str(user, "username"),
                  str(user, "email"),
                  user.optString("role"),
                  user.optString("role_label"),
                  true);
            }
            // Permissions are stored from every successful reply, even when the reply has no user
            // object.
            TokenStore.savePermissions(this, me.optJSONArray("permissions"));
            renderHeader();
          } else {
            meError = Ui.message(this, r);
          }
          // Only the home and account tabs draw from me, so other tabs are not rebuilt, and their
          // scroll position is kept.
          if (tab == TAB_HOME || tab == TAB_ACCOUNT) renderTab();
        });
  }

  private void loadSchedules(int page) {
    // Clearing the error at the start lets renderTab show a loading note instead of an old failure
    // while this request runs.
    schedulesError = null;
    schedulesLoading = true;
    boolean banner = started();
    Map<String, String> params = new HashMap<>();
    params.put("scope", scheduleScope);
    params.put("page", String.valueOf(page));
    // Captured so the callback can tell whether the user switched scope while the request was in
    // flight.
    String scope = scheduleScope;
    ApiClient.get(
        this,
        "api/portal/conductor/schedules.php",
        params,
        r -> {
          finished(banner);
          if (isFinishing() || isDestroyed() || sessionOver(r)) return;
          // A reply for a scope the user has left is dropped. The newer request started by the
          // scope change owns schedulesLoading and the list.
          if (!scope.equals(scheduleScope)) return;
          schedulesLoading = false;
          if (r.success && r.data != null) {
            // Page 1 replaces the list and later pages append to it. For example, a page 2 reply
            // adds its items after the page 1 rows already shown.
            if (page <= 1) schedules.clear();
            JSONArray items = r.data.optJSONArray("items");
            if (items != null) {
              for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) schedules.add(item);
              }
            }
            scheduleSummary = r.data.optJSONObject("summary");
            // Both values default to 1 when missing, so a reply without paging info hides the
            // "load more" button.
            schedulePage = r.data.optInt("page", 1);
            scheduleTotalPages = r.data.optInt("total_pages", 1);
            schedulesLoaded = true;
          } else {
            schedulesError = Ui.message(this, r);
          }
          if (tab == TAB_SCHEDULES) renderTab();
        });
  }

  private void loadAttendance() {
    attendanceError = null;
    attendanceLoading = true;
    boolean banner = started();
    Map<String, String> params = new HashMap<>();
    params.put("period", period);
    if (anchor != null) params.put("anchor", anchor);
    // Period and anchor are captured so the callback can drop a reply that no longer matches what
    // the user has selected.
    String wantedPeriod = period;
    String wantedAnchor = anchor;
    ApiClient.get(
        this,
        "api/portal/conductor/attendance.php",
        params,
        r -> {
          finished(banner);
          if (isFinishing() || isDestroyed() || sessionOver(r)) return;
          if (!wantedPeriod.equals(period)) return;
          // Null-safe equality: two null anchors match, and a null anchor never matches a non-null
          // one.
          if (!(wantedAnchor == null ? anchor == null : wantedAnchor.equals(anchor))) return;
          attendanceLoading = false;
          if (r.success && r.data != null) {
            attendance = r.data;
          } else {
            attendanceError = Ui.message(this, r);
          }
          if (tab == TAB_ATTENDANCE) renderTab();
        });
  }

  // ---- Header + nav -----------------------------------------------------

  private void renderHeader() {
    // The greeting shows the first space-separated word of the title-cased name. If that word is
    // empty, for example when the name is empty or starts with a space, the whole name is used
    // instead.
    String name = Format.titleCase(TokenStore.getUserName(this));
    String first = name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name;
    ((TextView) findViewById(R.id.home_greeting)).setText(greeting());
    ((TextView) findViewById(R.id.home_name)).setText(first.isEmpty() ? name : first);
    ((TextView) findViewById(R.id.home_avatar_text)).setText(Format.initials(name));
    TextView role = findViewById(R.id.home_role);
    role.setText(R.string.conductor_role);
    role.setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.home_username)).setText(TokenStore.getUserEmail(this));
  }

  private String greeting() {
    // The hour is read in the Asia/Manila time zone, whatever the device's zone. Before 12 gives
    // morning, 12 to 17 gives afternoon, and 18 or later gives evening, so 17:59 is afternoon and
    // 18:00 is evening.
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Manila"));
    int hour = now.get(Calendar.HOUR_OF_DAY);
    return getString(
        hour < 12
            ? R.string.home_greeting_morning
            : hour < 18 ? R.string.home_greeting_afternoon : R.string.home_greeting_evening);
  }

  private void buildNav() {
    Menu menu = nav.getMenu();
    // The menu is cleared and rebuilt so its item ids are exactly the TAB constants, whatever the
    // inflated layout contained.
    menu.clear();
    menu.add(Menu.NONE, TAB_HOME, 0, R.string.nav_home).setIcon(R.drawable.ic_home);
    menu.add(Menu.NONE, TAB_SCHEDULES, 1, R.string.conductor_nav_schedules)
        .setIcon(R.drawable.ic_calendar);
    menu.add(Menu.NONE, TAB_ATTENDANCE, 2, R.string.conductor_nav_attendance)
        .setIcon(R.drawable.ic_timer);
    menu.add(Menu.NONE, TAB_ACCOUNT, 3, R.string.nav_account).setIcon(R.drawable.ic_account);
    // The selection is set before the listener is attached, so restoring the tab does not fire an
    // extra render.
    nav.setSelectedItemId(tab);
    nav.setOnItemSelectedListener(
        item -> {
          // The item id is a TAB constant, and the scroll resets to the top because the body has
          // just been rebuilt with different content.
          tab = item.getItemId();
          renderTab();
          ((NestedScrollView) findViewById(R.id.home_scroll)).scrollTo(0, 0);
          return true;
        });
  }

  // ---- Tabs ---------------------------------------------------------------

  private void renderTab() {
    // Every render rebuilds the tab from scratch. The builder helpers below append to body in call
    // order, so the call order decides the on-screen order.
    body.removeAllViews();
    switch (tab) {
      case TAB_SCHEDULES:
        // A first load starts only when nothing is cached, no error is shown and no request is in
        // flight. After an error, the tab waits for pull to refresh or a chip change before trying
        // again.
        if (!schedulesLoaded && schedulesError == null && !schedulesLoading) loadSchedules(1);
        renderSchedules();
        break;
      case TAB_ATTENDANCE:
        // Same rule as for schedules: an attendance error stays on screen until a refresh, a
        // period chip or a navigator button starts a new load.
        if (attendance == null && attendanceError == null && !attendanceLoading) loadAttendance();
        renderAttendance();
        break;
      case TAB_ACCOUNT:
        renderAccount();
        break;
      default:
        renderHome();
        break;
    }
  }

  /**
   * Home: duty status, then week and month attendance tiles, then today's schedules and the next
   * one.
   */
  private void renderHome() {
    if (me == null) {
      // Until the first profile reply arrives, the card shows either the loading text or the
      // error, with no detail line. addStatusCard also leaves out the duty pill while me is null.
      addStatusCard(meError == null ? getString(R.string.loader_loading) : meError, null, false);
      return;
    }

    // A missing on_duty flag reads as false. The since time is formatted only in the on-duty case.
    boolean onDuty = me.optBoolean("on_duty");
    String since = str(me, "on_duty_since");
    addStatusCard(
        getString(onDuty ? R.string.conductor_on_duty : R.string.conductor_off_duty),
        onDuty
            ? getString(R.string.conductor_on_duty_since, Format.dateTime(since))
            : getString(R.string.conductor_off_duty_desc),
        onDuty);

    JSONObject week = me.optJSONObject("week");
    JSONObject month = me.optJSONObject("month");
    addSectionLabel(getString(R.string.conductor_section_attendance));
    List<View> kpis = new ArrayList<>();
    // A missing week or month object shows zero days and zero duration. The last argument makes
    // each tile a shortcut to the attendance tab for that period.
    kpis.add(
        kpi(
            R.drawable.ic_check_circle,
            R.color.accent_attendance,
            Format.count(week != null ? week.optInt("days_present") : 0),
            getString(R.string.conductor_kpi_days_week),
            Format.duration(week != null ? week.optInt("minutes") : 0),
            "week"));
    kpis.add(
        kpi(
            R.drawable.ic_calendar,
            R.color.accent_schedules,
            Format.count(month != null ? month.optInt("days_present") : 0),
            getString(R.string.conductor_kpi_days_month),
            Format.duration(month != null ? month.optInt("minutes") : 0),
            "month"));
    addGrid(kpis);

    addSectionLabel(getString(R.string.conductor_section_today));
    JSONArray today = me.optJSONArray("today");
    if (today == null || today.length() == 0) {
      addNote(getString(R.string.conductor_no_schedule_today));
    } else {
      // Null entries in the array are skipped inside addScheduleCard. Passing false gives
      // scheduled or cancelled pills, never "done".
      for (int i = 0; i < today.length(); i++) addScheduleCard(today.optJSONObject(i), false);
    }

    JSONObject next = me.optJSONObject("next_schedule");
    addSectionLabel(getString(R.string.conductor_section_next));
    if (next == null) {
      addNote(getString(R.string.conductor_no_next_schedule));
    } else {
      addScheduleCard(next, false);
    }
  }

  private void addStatusCard(String title, String detail, boolean active) {
    MaterialCardView card = new MaterialCardView(this);
    card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.perjoda_surface));
    card.setRadius(dp(22f));
    card.setCardElevation(dp(4f));
    card.setStrokeWidth(0);
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(18f), dp(18f), dp(18f), dp(18f));

    // Green is the success pill's color when on duty; otherwise the admin accent is used.
    int accent =
        ContextCompat.getColor(this, active ? R.color.pill_success_fg : R.color.accent_admin);
    FrameLayout tile = new FrameLayout(this);
    tile.setBackgroundResource(R.drawable.bg_rounded_tile);
    ViewCompat.setBackgroundTintList(
        tile, ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 38)));
    ImageView icon = new ImageView(this);
    icon.setImageResource(
        active ? R.drawable.ic_play_circle : R.drawable.ic_stop_circle);
    icon.setImageTintList(ColorStateList.valueOf(accent));
    tile.addView(
        icon,
        new FrameLayout.LayoutParams(
            dp(24f), dp(24f), Gravity.CENTER));
    row.addView(tile, new LinearLayout.LayoutParams(dp(48f), dp(48f)));

    LinearLayout text = new LinearLayout(this);
    text.setOrientation(LinearLayout.VERTICAL);
    TextView titleView = new TextView(this);
    titleView.setText(title);
    titleView.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
    titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    text.addView(titleView);
    if (detail != null) {
      TextView detailView = new TextView(this);
      detailView.setText(detail);
      detailView.setTextColor(ContextCompat.getColor(this, R.color.perjoda_muted));
      detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
      detailView.setPadding(0, dp(3f), 0, 0);
      text.addView(detailView);
    }
    // Zero width with weight 1 makes the text fill the remaining width, which pushes the pill to
    // the right edge.
    LinearLayout.LayoutParams textLp =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    textLp.leftMargin = dp(14f);
    row.addView(text, textLp);

    // The pill is added only once a profile exists, so the loading or error card has no duty pill.
    if (me != null) {
      TextView pill =
          (TextView)
              LayoutInflater.from(this)
                  .inflate(R.layout.view_pill, row, false);
      StatusPill.apply(
          pill,
          getString(active ? R.string.conductor_pill_on_duty : R.string.conductor_pill_off_duty),
          active ? StatusPill.SUCCESS : StatusPill.MUTED);
      row.addView(pill);
    }
    card.addView(row);
    LinearLayout.LayoutParams cardLp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cardLp.leftMargin = dp(16f);
    cardLp.rightMargin = dp(16f);
    body.addView(card, cardLp);
  }

  // ---- Schedules -------------------------------------------------------

  private void renderSchedules() {
    addTopSpacer();
    addChips(
        new String[][] {
          {"upcoming", getString(R.string.conductor_scope_upcoming)},
          {"past", getString(R.string.conductor_scope_past)}
        },
        scheduleScope,
        value -> {
          scheduleScope = value;
          schedules.clear();
          schedulesLoaded = false;
          scheduleSummary = null;
          loadSchedules(1);
          renderTab();
        });

    // The summary comes from the last successful reply for the current scope. It is cleared on a
    // scope change, so its tiles disappear until the new reply arrives.
    if (scheduleSummary != null) {
      List<View> kpis = new ArrayList<>();
      kpis.add(
          kpi(
              R.drawable.ic_schedule,
              R.color.accent_schedules,
              Format.count(scheduleSummary.optInt("today")),
              getString(R.string.conductor_kpi_today),
              null,
              null));
      kpis.add(
          kpi(
              R.drawable.ic_calendar,
              R.color.accent_dispatch,
              Format.count(scheduleSummary.optInt("upcoming")),
              getString(R.string.conductor_kpi_upcoming),
              getString(
                  R.string.conductor_kpi_this_month, Format.count(scheduleSummary.optInt("this_month"))),
              null));
      addGrid(kpis);
    }

    // An error replaces the list with a retry hint, and pulling to refresh reloads from page 1.
    if (schedulesError != null) {
      addNote(schedulesError + " " + getString(R.string.conductor_pull_retry));
      return;
    }
    if (!schedulesLoaded) {
      addNote(getString(R.string.loader_loading));
      return;
    }

    addSectionLabel(
        getString(
            "past".equals(scheduleScope)
                ? R.string.conductor_section_past
                : R.string.conductor_section_upcoming));
    if (schedules.isEmpty()) {
      addNote(
          getString(
              "past".equals(scheduleScope)
                  ? R.string.conductor_no_past
                  : R.string.conductor_no_upcoming));
      return;
    }
    for (JSONObject schedule : schedules) {
      addScheduleCard(schedule, "past".equals(scheduleScope));
    }
    // The button appends the next page. It is disabled on tap so repeated taps cannot send
    // duplicate requests, and the re-render after the reply replaces it.
    if (schedulePage < scheduleTotalPages) {
      MaterialButton more =
          (MaterialButton)
              LayoutInflater.from(this)
                  .inflate(
                      R.layout.view_outlined_button, body, false);
      more.setText(R.string.conductor_load_more);
      more.setOnClickListener(
          view -> {
            more.setEnabled(false);
            loadSchedules(schedulePage + 1);
          });
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMargins(dp(16f), dp(8f), dp(16f), 0);
      body.addView(more, lp);
    }
  }

  /** One schedule as a record row: bus, date and time, driver, terminal and route. */
  private void addScheduleCard(JSONObject schedule, boolean past) {
    // A null entry is skipped, so the home tab can pass optJSONObject results without checking
    // them.
    if (schedule == null) return;
    View row =
        LayoutInflater.from(this)
            .inflate(R.layout.item_record, body, false);
    int accent = ContextCompat.getColor(this, R.color.accent_schedules);
    View avatar = row.findViewById(R.id.record_avatar);
    ViewCompat.setBackgroundTintList(
        avatar, ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 38)));
    ImageView icon = row.findViewById(R.id.record_icon);
    icon.setImageResource(R.drawable.ic_bus);
    icon.setImageTintList(ColorStateList.valueOf(accent));

    String bus = getString(R.string.conductor_bus, str(schedule, "bus_number"));
    String plate = str(schedule, "plate_number");
    ((TextView) row.findViewById(R.id.record_title))
        .setText(plate.isEmpty() ? bus : bus + " · " + plate);

    // Pill priority: cancelled shows danger, otherwise a past schedule shows muted "done", and
    // anything else shows info "scheduled".
    boolean cancelled = "cancelled".equals(str(schedule, "status"));
    StatusPill.apply(
        row.findViewById(R.id.record_pill),
        getString(
            cancelled
                ? R.string.conductor_status_cancelled
                : past ? R.string.conductor_status_done : R.string.conductor_status_scheduled),
        cancelled
            ? StatusPill.DANGER
            : past ? StatusPill.MUTED : StatusPill.INFO);

    ((TextView) row.findViewById(R.id.record_subtitle))
        .setText(dayWithWeekday(str(schedule, "op_date")) + " · " + window(schedule));

    TextView meta1 = row.findViewById(R.id.record_meta1);
    String driver = str(schedule, "driver_name");
    String terminal = str(schedule, "terminal_name");
    // A driver alone shows the driver label; a terminal alone shows the terminal; both are joined
    // by a middle dot. The line is hidden when both are empty.
    String driverAndTerminal =
        (driver.isEmpty() ? "" : getString(R.string.conductor_driver, Format.titleCase(driver)))
            + (driver.isEmpty() || terminal.isEmpty() ? "" : " · ")
            + terminal;
    meta1.setText(driverAndTerminal);
    meta1.setVisibility(driverAndTerminal.isEmpty() ? View.GONE : View.VISIBLE);

    TextView meta2 = row.findViewById(R.id.record_meta2);
    String routeOrReason = route(schedule);
    // For a cancelled schedule that has a reason, the reason replaces the route on the second meta
    // line.
    if (cancelled && !str(schedule, "cancel_reason").isEmpty()) {
      routeOrReason = getString(R.string.conductor_cancel_reason, str(schedule, "cancel_reason"));
    }
    meta2.setText(routeOrReason);
    meta2.setVisibility(routeOrReason.isEmpty() ? View.GONE : View.VISIBLE);

    row.setOnClickListener(view -> showSchedule(schedule));
    body.addView(row);
  }

  private void showSchedule(JSONObject schedule) {
    // Each detail line is added only when its value is non-blank, so the dialog lists just the
    // fields this schedule has. trim drops the final newline.
    StringBuilder msg = new StringBuilder();
    line(msg, getString(R.string.conductor_detail_date), dayWithWeekday(str(schedule, "op_date")));
    line(msg, getString(R.string.conductor_detail_time), window(schedule));
    line(msg, getString(R.string.conductor_detail_shift), str(schedule, "shift_name"));
    line(
        msg,
        getString(R.string.conductor_detail_bus),
        str(schedule, "bus_number")
            + (str(schedule, "plate_number").isEmpty() ? "" : " · " + str(schedule, "plate_number")));
    line(msg, getString(R.string.conductor_detail_driver), Format.titleCase(str(schedule, "driver_name")));
    line(msg, getString(R.string.conductor_detail_terminal), str(schedule, "terminal_name"));
    line(msg, getString(R.string.conductor_detail_route), route(schedule));
    line(msg, getString(R.string.conductor_detail_notes), str(schedule, "notes"));
    line(msg, getString(R.string.conductor_detail_cancel), str(schedule, "cancel_reason"));
    Ui.inform(this, getString(R.string.conductor_bus, str(schedule, "bus_number")), msg.toString().trim());
  }

  private static void line(StringBuilder sb, String label, String value) {
    // Null, empty and whitespace-only values add nothing, including the label.
    if (value == null || value.trim().isEmpty()) return;
    sb.append(label).append(": ").append(value).append('\n');
  }

  private String window(JSONObject schedule) {
    // Both ends go through Format.time, so a missing start or end shows whatever Format.time
    // returns for an empty string.
    return Format.time(str(schedule, "start_at")) + " – " + Format.time(str(schedule, "end_at"));
  }

  /** The schedule's coverage origin and destination, or empty when neither is set. */
  private String route(JSONObject schedule) {
    String origin = str(schedule, "coverage_origin");
    String destination = str(schedule, "coverage_destination");
    // A missing side shows as a dash, so an origin with no destination shows the origin and "—".
    if (origin.isEmpty() && destination.isEmpty()) return "";
    return getString(
        R.string.conductor_route,
        origin.isEmpty() ? "—" : origin,
        destination.isEmpty() ? "—" : destination);
  }

  // ---- Attendance -----------------------------------------------------

  /**
   * Attendance: period chips and navigator, totals for days present and hours worked, a breakdown
   * per slice of the period, then the clock-in sessions (except for the year view).
   */
  private void renderAttendance() {
    addTopSpacer();
    addChips(
        new String[][] {
          {"week", getString(R.string.conductor_period_week)},
          {"month", getString(R.string.conductor_period_month)},
          {"year", getString(R.string.conductor_period_year)}
        },
        period,
        value -> {
          // A new period always drops the anchor, so the request goes without one. The load starts
          // before rendering so renderTab does not start a duplicate.
          period = value;
          anchor = null;
          attendance = null;
          loadAttendance();
          renderTab();
        });

    if (attendanceError != null) {
      addNote(attendanceError + " " + getString(R.string.conductor_pull_retry));
      return;
    }
    if (attendance == null) {
      addNote(getString(R.string.loader_loading));
      return;
    }

    addPeriodNavigator();

    JSONObject totals = attendance.optJSONObject("totals");
    // Missing totals read as zeros throughout.
    int days = totals != null ? totals.optInt("days_present") : 0;
    int minutes = totals != null ? totals.optInt("minutes") : 0;
    int sessions = totals != null ? totals.optInt("sessions") : 0;
    List<View> kpis = new ArrayList<>();
    kpis.add(
        kpi(
            R.drawable.ic_check_circle,
            R.color.accent_attendance,
            Format.count(days),
            getString(R.string.conductor_kpi_days_present),
            days > 0 ? getString(R.string.conductor_kpi_avg, Format.duration(minutes / days)) : null,
            null));
    kpis.add(
        kpi(
            R.drawable.ic_timer,
            R.color.accent_schedules,
            Format.duration(minutes),
            getString(R.string.conductor_kpi_hours),
            getResources()
                .getQuantityString(R.plurals.conductor_sessions, sessions, sessions),
            null));
    addGrid(kpis);

    // The breakdown heading follows the period, with "week" as the fallback for any other value.
    addSectionLabel(
        getString(
            "year".equals(period)
                ? R.string.conductor_breakdown_year
                : "month".equals(period)
                    ? R.string.conductor_breakdown_month
                    : R.string.conductor_breakdown_week));
    JSONArray breakdown = attendance.optJSONArray("breakdown");
    // busiest starts at 1, so the bar share below never divides by zero. When every slice has zero
    // minutes, all bars are empty.
    int busiest = 1;
    for (int i = 0; breakdown != null && i < breakdown.length(); i++) {
      busiest = Math.max(busiest, breakdown.optJSONObject(i).optInt("minutes"));
    }
    // All breakdown rows go into one card, with a divider between neighbours but not before the
    // first row.
    LinearLayout card = DetailCards.card(padded(), null);
    for (int i = 0; breakdown != null && i < breakdown.length(); i++) {
      if (i > 0) DetailCards.divider(card);
      addBreakdownRow(card, breakdown.optJSONObject(i), busiest);
    }

    JSONArray sessionList = attendance.optJSONArray("sessions");
    // The session log is shown for week and month only.
    if (!"year".equals(period)) {
      addSectionLabel(getString(R.string.conductor_section_sessions));
      if (sessionList == null || sessionList.length() == 0) {
        addNote(getString(R.string.conductor_no_sessions));
      } else {
        LinearLayout log = DetailCards.card(padded(), null);
        for (int i = 0; i < sessionList.length(); i++) {
          if (i > 0) DetailCards.divider(log);
          addSessionRow(log, sessionList.optJSONObject(i));
        }
      }
    }
  }

  /**
   * Builds previous and next buttons around the period label. Their targets are the reply's
   * prev_anchor and next_anchor, and an empty target disables its side.
   */
  private void addPeriodNavigator() {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(12f), dp(6f), dp(12f), 0);
    String prev = str(attendance, "prev_anchor");
    String next = str(attendance, "next_anchor");
    row.addView(navButton(R.drawable.ic_back, R.string.conductor_prev_period, prev));

    TextView label = new TextView(this);
    label.setText(str(attendance, "label"));
    label.setGravity(Gravity.CENTER);
    label.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
    label.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    row.addView(navButton(R.drawable.ic_chevron_right, R.string.conductor_next_period, next));
    body.addView(row);
  }

  private View navButton(int iconRes, int contentDescription, String target) {
    ImageView button = new ImageView(this);
    button.setImageResource(iconRes);
    button.setContentDescription(getString(contentDescription));
    int pad = dp(10f);
    button.setPadding(pad, pad, pad, pad);
    button.setImageTintList(
        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.brand_blue)));
    TypedValue ripple = new TypedValue();
    getTheme()
        .resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
    button.setBackgroundResource(ripple.resourceId);
    // A null or empty target gives a dimmed button at 30 percent alpha with no click listener.
    // Otherwise a tap sets the anchor, clears the cached data and starts the load before rendering
    // the loading note.
    boolean available = target != null && !target.isEmpty();
    button.setEnabled(available);
    button.setAlpha(available ? 1f : 0.3f);
    if (available) {
      button.setOnClickListener(
          view -> {
            anchor = target;
            attendance = null;
            loadAttendance();
            renderTab();
          });
    }
    button.setLayoutParams(new LinearLayout.LayoutParams(dp(44f), dp(44f)));
    return button;
  }

  /** One slice of the period as a row with a proportional hours bar — width is hours worked. */
  private void addBreakdownRow(LinearLayout card, JSONObject cell, int busiest) {
    if (cell == null) return;
    boolean future = cell.optBoolean("future");
    int minutes = cell.optInt("minutes");
    int days = cell.optInt("days_present");

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = new TextView(this);
    label.setText(str(cell, "label"));
    label.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
    label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    row.addView(label, new LinearLayout.LayoutParams(dp(68f), ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView sub = new TextView(this);
    sub.setText(str(cell, "sub"));
    sub.setTextColor(ContextCompat.getColor(this, R.color.perjoda_muted));
    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
    row.addView(sub, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    TextView value = new TextView(this);
    String text;
    if (future) text = "—";
    else if (minutes == 0) text = getString(R.string.conductor_absent);
    else if ("week".equals(period)) text = Format.duration(minutes);
    else
      text =
          getResources().getQuantityString(R.plurals.conductor_days, days, days)
              + " · "
              + Format.duration(minutes);
    value.setText(text);
    value.setTextColor(ContextCompat.getColor(this, minutes > 0 ? R.color.perjoda_text : R.color.perjoda_muted));
    value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
    row.addView(value);
    card.addView(row);

    // The bar. Its width is the hours themselves, relative to the busiest slice.
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    android.graphics.drawable.GradientDrawable track = new android.graphics.drawable.GradientDrawable();
    track.setCornerRadius(dp(4f));
    track.setColor(ContextCompat.getColor(this, R.color.perjoda_chip_bg));
    bar.setBackground(track);
    View fill = new View(this);
    android.graphics.drawable.GradientDrawable inside = new android.graphics.drawable.GradientDrawable();
    inside.setCornerRadius(dp(4f));
    inside.setColor(ContextCompat.getColor(this, R.color.accent_attendance));
    fill.setBackground(inside);
    // The fill and the spacer split the track by weight. For example, 240 minutes against a
    // busiest slice of 480 gives 0.5 fill and 0.5 spacer. min caps the share at 1.
    float share = Math.min(1f, minutes / (float) busiest);
    bar.addView(fill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, share));
    bar.addView(new View(this), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - share));
    LinearLayout.LayoutParams barLp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8f));
    barLp.topMargin = dp(8f);
    barLp.bottomMargin = dp(2f);
    card.addView(bar, barLp);
  }

  /**
   * Shows one clock-in session as a row: the day and times on the left, then an on-duty pill when
   * the session is open, then its duration.
   */
  private void addSessionRow(LinearLayout card, JSONObject session) {
    if (session == null) return;
    boolean onDuty = session.optBoolean("on_duty");
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout left = new LinearLayout(this);
    left.setOrientation(LinearLayout.VERTICAL);
    TextView day = new TextView(this);
    day.setText(dayWithWeekday(str(session, "day")));
    day.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
    day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
    left.addView(day);
    TextView times = new TextView(this);
    String out = str(session, "clock_out_at");
    // An open session ends with "now". A clock-out whose text starts with the session day, meaning
    // the same calendar day, shows only the time. A later day shows the full date and time.
    String outLabel =
        onDuty
            ? getString(R.string.conductor_now)
            : out.startsWith(str(session, "day")) ? Format.time(out) : Format.dateTime(out);
    times.setText(
        getString(R.string.conductor_session_times, Format.time(str(session, "clock_in_at")), outLabel));
    times.setTextColor(ContextCompat.getColor(this, R.color.perjoda_muted));
    times.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    times.setPadding(0, dp(2f), 0, 0);
    left.addView(times);
    row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    if (onDuty) {
      TextView pill =
          (TextView)
              LayoutInflater.from(this)
                  .inflate(R.layout.view_pill, row, false);
      StatusPill.apply(pill, getString(R.string.conductor_pill_on_duty), StatusPill.SUCCESS);
      row.addView(pill);
    }
    TextView dur = new TextView(this);
    dur.setText(Format.duration(session.optInt("minutes")));
    dur.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
    dur.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
    dur.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    dur.setPadding(dp(10f), 0, 0, 0);
    row.addView(dur);

    row.setPadding(0, dp(4f), 0, dp(4f));
    card.addView(row);
  }

  // ---- Account ---------------------------------------------------------

  private void renderAccount() {
    // Role and email always show, role from a string resource and email from TokenStore. The
    // employee id row appears only once the profile has a user object.
    LinearLayout card = DetailCards.card(padded(), null);
    JSONObject user = me != null ? me.optJSONObject("user") : null;
    DetailCards.row(card, getString(R.string.account_role), getString(R.string.conductor_role));
    DetailCards.row(card, getString(R.string.account_email), TokenStore.getUserEmail(this));
    if (user != null)
      DetailCards.row(card, getString(R.string.conductor_employee_id), str(user, "employee_id"));
    DetailCards.text(
        card,
        getString(R.string.conductor_account_note),
        R.color.perjoda_muted,
        12.5f);

    View signOut =
        LayoutInflater.from(this)
            .inflate(R.layout.item_setup_action, body, false);
    int danger = ContextCompat.getColor(this, R.color.brand_red);
    ViewCompat.setBackgroundTintList(
        signOut.findViewById(R.id.action_tile),
        ColorStateList.valueOf(ColorUtils.setAlphaComponent(danger, 38)));
    ImageView icon = signOut.findViewById(R.id.action_icon);
    icon.setImageResource(R.drawable.ic_logout);
    icon.setImageTintList(ColorStateList.valueOf(danger));
    ((TextView) signOut.findViewById(R.id.action_title)).setText(R.string.home_sign_out);
    ((TextView) signOut.findViewById(R.id.action_desc)).setText(R.string.account_sign_out_desc);
    // Sign-out asks for confirmation first, and only the confirm action calls
    // HomeActivity.signOut.
    signOut.setOnClickListener(
        view ->
            Ui.confirm(
                this,
                getString(R.string.home_sign_out_title),
                getString(R.string.home_sign_out_body),
                getString(R.string.home_sign_out),
                true,
                () -> HomeActivity.signOut(this)));
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(14f);
    body.addView(signOut, lp);
  }

  // ---- Chips ------------------------------------------------------------

  private interface OnKey {
    void picked(String value);
  }

  /**
   * Each option is a pair of key and label. The chip whose key equals selected starts checked.
   */
  private void addChips(String[][] options, String selected, OnKey handler) {
    ChipGroup group = new ChipGroup(this);
    // Single selection with one chip always required means the checked chip cannot be unchecked by
    // tapping it again.
    group.setSingleSelection(true);
    group.setSelectionRequired(true);
    group.setPadding(dp(16f), 0, dp(16f), dp(4f));
    for (String[] option : options) {
      Chip chip =
          (Chip)
              LayoutInflater.from(this).inflate(R.layout.item_filter_chip, group, false);
      chip.setText(option[1]);
      chip.setCheckable(true);
      // ChipGroup tracks the checked chip by view id, so every inflated chip needs its own
      // generated id.
      chip.setId(View.generateViewId());
      chip.setChecked(option[0].equals(selected));
      chip.setOnClickListener(
          view -> {
            // Tapping the chip that is already selected does nothing. selected is the value at
            // build time, but every pick re-renders, so the new chips capture the new selection.
            if (option[0].equals(selected)) return;
            handler.picked(option[0]);
          });
      group.addView(chip);
    }
    body.addView(group);
  }

  // ---- Builders ---------------------------------------------------------

  private View kpi(int icon, int tint, String value, String label, String detail, String period) {
    View tile =
        LayoutInflater.from(this)
            .inflate(R.layout.item_kpi_tile, body, false);
    int accent = ContextCompat.getColor(this, tint);
    ViewCompat.setBackgroundTintList(
        tile.findViewById(R.id.kpi_icon_tile),
        ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 38)));
    ImageView iconView = tile.findViewById(R.id.kpi_icon);
    iconView.setImageResource(icon);
    iconView.setImageTintList(ColorStateList.valueOf(accent));
    ((TextView) tile.findViewById(R.id.kpi_value)).setText(value);
    ((TextView) tile.findViewById(R.id.kpi_label)).setText(label);
    TextView detailView = tile.findViewById(R.id.kpi_caption);
    detailView.setText(detail);
    detailView.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
    if (period != null) {
      tile.setOnClickListener(
          view -> {
            // The cached attendance is reset and reloaded only when the tile's period differs or
            // the user has navigated away from the current one. Otherwise the loaded data is kept,
            // and the tab switch renders it without a new request.
            if (!period.equals(this.period) || anchor != null) {
              this.period = period;
              anchor = null;
              attendance = null;
              loadAttendance();
            }
            // Selecting the item fires the navigation listener, which sets tab and renders. That
            // render starts a load only if attendance is still null and no request is in flight.
            nav.setSelectedItemId(TAB_ATTENDANCE);
          });
    }
    return tile;
  }

  private void addGrid(List<View> tiles) {
    LinearLayout grid = new LinearLayout(this);
    grid.setOrientation(LinearLayout.HORIZONTAL);
    grid.setPadding(dp(11f), dp(2f), dp(11f), 0);
    // All tiles go side by side in one horizontal row, using layout params from
    // HomeActivity.equalHeight.
    for (View tile : tiles) grid.addView(tile, HomeActivity.equalHeight(tile));
    body.addView(grid);
  }

  /**
   * Returns a padded vertical container that is already added to body at the current position;
   * callers pass it to DetailCards.card.
   */
  private LinearLayout padded() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(16f), 0, dp(16f), 0);
    // The top spacer is added only when body is still empty, so whichever element comes first gets
    // the same gap below the header. addSectionLabel and addNote follow the same rule.
    if (body.getChildCount() == 0) addTopSpacer();
    body.addView(layout);
    return layout;
  }

  private void addTopSpacer() {
    body.addView(new View(this), new LinearLayout.LayoutParams(1, dp(28f)));
  }

  private void addSectionLabel(String label) {
    if (body.getChildCount() == 0) addTopSpacer();
    TextView section = new TextView(this);
    section.setText(label);
    section.setTextAppearance(R.style.TextAppearance_PERJODA_SectionLabel);
    section.setPadding(dp(20f), dp(22f), dp(20f), dp(8f));
    body.addView(section);
  }

  private void addNote(String text) {
    if (body.getChildCount() == 0) addTopSpacer();
    TextView note = new TextView(this);
    note.setText(text);
    note.setTextColor(ContextCompat.getColor(this, R.color.perjoda_muted));
    note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
    note.setLineSpacing(dp(2f), 1f);
    note.setPadding(dp(20f), dp(8f), dp(20f), dp(4f));
    body.addView(note);
  }

  // ---- Helpers ----------------------------------------------------------

  private static String str(JSONObject o, String key) {
    // isNull covers both a missing key and a JSON null, so either reads as an empty string.
    if (o == null || o.isNull(key)) return "";
    return o.optString(key, "");
  }

  private static String dayWithWeekday(String day) {
    String label = Format.calendarDayLabel(day);
    // Relative labels from Format.calendarDayLabel are kept as they are. Any other value is parsed
    // as yyyy-MM-dd and shown as a short weekday, month and day in the US locale.
    if (label.equals("Today") || label.equals("Tomorrow") || label.equals("Yesterday")) return label;
    try {
      java.util.Date date =
          new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(day);
      if (date != null)
        return new java.text.SimpleDateFormat("EEE, MMM d", java.util.Locale.US).format(date);
    } catch (java.text.ParseException ignored) {
      // fall back to the raw date
    }
    // Text that does not parse, such as an empty string, is returned unchanged.
    return day;
  }

  private int dp(float value) {
    // Converts dp to pixels with rounding: 16 dp at density 2.75 gives 44 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
