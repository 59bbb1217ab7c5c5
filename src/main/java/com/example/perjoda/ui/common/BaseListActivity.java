/*
 * Runs an abstract activity that shows a paged list of records fetched from an API endpoint, with
 * optional search, filter chips, a date range, infinite scroll and a create button. onCreate
 * checks the login, binds the views, sets up search and chips, gates the FAB on a write
 * permission, runs beforeFirstLoad and then reload. reload bumps a generation counter, resets
 * paging and calls load(1). load builds the query from the checked chip, the search text, the
 * visible range and addParams, then maps each returned item through toRecord into the adapter. The
 * scroll listener calls load(page + 1), and the page, totalPages, loading and generation fields
 * tie these paths together so a response from an older query is dropped.
 */
package com.example.perjoda.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared base for record-list screens. Subclasses supply the title, endpoint
 * and row mapping and react to card taps; search, filter chips, date range,
 * infinite scroll, FAB hide-on-scroll, state screens and create/action flows
 * live here once.
 */
public abstract class BaseListActivity extends AppCompatActivity {

    /**
     * Each keystroke cancels the pending reload and posts it again, so typing "abc" quickly gives
     * one reload 350 ms after the "c".
     */
    private static final long SEARCH_DEBOUNCE_MS = 350;

    /**
     * Bound to the main looper so the debounced reload runs on the UI thread, where it touches
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance because removeCallbacks only cancels the same Runnable object that was
     * posted; a new lambda on each keystroke would not match the pending one.
     */
    private final Runnable searchRunnable = this::reload;

    private View root;
    private TextView subtitle;
    private SwipeRefreshLayout refresh;
    private RecyclerView recycler;
    private RecordAdapter adapter;
    private BrandLoaderView loader;
    private View stateView;
    private ImageView stateIcon;
    private TextView stateTitle;
    private TextView stateBody;
    private View stateRetry;
    private EditText search;
    private ExtendedFloatingActionButton fab;
    private LinearLayout summary;

    /**
     * Replaced by setUpFilters with the result of filters(); when it stays empty, no chips are
     * shown and load sends no filter parameter.
     */
    private List<Filter> filters = new ArrayList<>();
    /**
     * API value of the checked chip, sent under filterParam() only when filters exist; it stays ""
     * when there are no chips.
     */
    protected String filterValue = "";

    /**
     * Null until enableDateRange is called; load sends the dates only when range is set and
     * rangeVisible is true.
     */
    private DateRange range;
    private boolean rangeVisible;

    /**
     * page is the last page received (0 before any arrives) and totalPages comes from the server;
     * the scroll listener asks for page + 1 only while page < totalPages and loading is false.
     */
    private int page = 0;
    private int totalPages = 1;
    private boolean loading;
    // Bumped by every reload() so a stale in-flight page fetched with the OLD
    // search/filter/range can't arrive late and append unfiltered records.
    private int generation;
    // True while the current reload was triggered by a swipe-to-refresh gesture.
    private boolean pulled;

    // --- Declarative hooks every screen must provide ------------------------

    protected abstract String screenTitle();

    /**
     * Path passed to ApiClient.get for every page request.
     */
    protected abstract String endpoint();

    /**
     * Called once for each non-null object in the response's items array, in server order.
     */
    protected abstract Record toRecord(JSONObject object);

    /**
     * Passed to RecordAdapter as the click callback for each card.
     */
    protected abstract void onRecordClick(Record record);

    /**
     * Shown in the empty state only when no search text is entered and the first chip is checked;
     * otherwise a generic "filtered" message is used.
     */
    protected abstract String emptyBody();

    protected abstract int emptyIcon();

    // --- Optional hooks with sensible defaults ------------------------------

    /** Extra query params merged into every list request. */
    protected void addParams(Map<String, String> params) {
    }

    /** Null hides the search field. */
    protected String searchHint() {
        // Returning null makes setUpSearch return early, so search stays null and load sends no
        // search parameter.
        return null;
    }

    protected List<Filter> filters() {
        // An empty list keeps the chip row hidden.
        return new ArrayList<>();
    }

    protected String filterParam() {
        // Query key under which the checked chip's value is sent.
        return "status";
    }

    /**
     * Called by the chip listener before reload, so state a subclass sets here is already in place
     * when addParams runs for the new query.
     */
    protected void onFilterChanged(String value) {
    }

    /** Called whenever the first page of the list arrives. */
    protected void onFirstPage(JSONObject data) {
    }

    /**
     * One-time setup that must run before the first load, e.g. enableDateRange().
     * Called after the list chrome is wired up and before reload().
     */
    protected void beforeFirstLoad() {
    }

    /** A TokenStore write permission that enables the FAB. */
    protected String createPermission() {
        // Null leaves the FAB hidden, and setFabVisible also refuses to show it.
        return null;
    }

    /**
     * Runs on a FAB tap, which is wired only when the create permission check passes.
     */
    protected void onCreateRequested() {
    }

    /** Message extra read from the form activity when it returns OK. */
    public static final String EXTRA_RESULT_MESSAGE = "result_message";
    /**
     * EXTRA_FILTER is matched against Filter.value to preselect a chip, and EXTRA_SEARCH pre-fills
     * the search box.
     */
    public static final String EXTRA_FILTER = "list_filter";
    public static final String EXTRA_SEARCH = "list_search";

    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> formLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Any result other than OK leaves the list untouched; OK shows the
                        // returned message when an intent is present and reloads from page 1.
                        if (result.getResultCode() == RESULT_OK) {
                            if (result.getData() != null) {
                                snack(result.getData().getStringExtra(EXTRA_RESULT_MESSAGE));
                            }
                            reload();
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login the activity signs out and returns before setContentView, so no views
        // are bound and no load runs.
        if (!TokenStore.isLoggedIn(this)) {
            SessionGuard.signOut(this, null);
            return;
        }
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_list);
        root = findViewById(R.id.list_root);
        SystemBars.padSplit(root, findViewById(R.id.list_header));

        ((TextView) findViewById(R.id.header_title)).setText(screenTitle());
        subtitle = findViewById(R.id.header_subtitle);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());

        refresh = findViewById(R.id.list_refresh);
        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_blue));
        refresh.setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(this, R.color.perjoda_surface));
        // Marks the reload as a pull so reload skips the brand loader while the swipe spinner is
        // already showing.
        refresh.setOnRefreshListener(() -> {
            pulled = true;
            reload();
        });

        recycler = findViewById(R.id.list_recycler);
        // The column count comes from resources.
        GridLayoutManager lm = new GridLayoutManager(this,
                getResources().getInteger(R.integer.list_columns));
        recycler.setLayoutManager(lm);
        // Card taps are routed to the subclass's onRecordClick.
        adapter = new RecordAdapter(this::onRecordClick);
        recycler.setAdapter(adapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // A 6-pixel threshold ignores small jitters: scrolling down shrinks the FAB and
                // scrolling up extends it. The field fab is assigned later in onCreate, but this
                // listener only runs after the user scrolls.
                if (dy > 6) {
                    fab.shrink();
                } else if (dy < -6) {
                    fab.extend();
                }
                // Prefetches the next page when the last visible row is within 4 of the end, e.g.
                // with 20 rows, reaching position 16 loads page + 1; the loading flag stops a
                // second request on every scroll event while one is in flight.
                if (!loading && page < totalPages
                        && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) {
                    load(page + 1);
                }
            }
        });

        loader = BrandLoaderView.attach(this, findViewById(R.id.list_header),
                getString(R.string.loader_loading));
        stateView = findViewById(R.id.list_state);
        stateIcon = findViewById(R.id.list_state_icon);
        stateTitle = findViewById(R.id.list_state_title);
        stateBody = findViewById(R.id.list_state_body);
        stateRetry = findViewById(R.id.list_state_retry);
        // Retry restarts the query from page 1 with the current search, filter and range.
        stateRetry.setOnClickListener(v -> reload());
        summary = findViewById(R.id.list_summary);

        // Search and chips are set up before the first load so that a pre-filled search or a
        // preselected chip is included in the first request.
        setUpSearch();
        setUpFilters();

        fab = findViewById(R.id.list_fab);
        String createPerm = createPermission();
        // The FAB is shown only when the subclass names a permission and TokenStore grants write
        // access to it.
        if (createPerm != null && TokenStore.canWrite(this, createPerm)) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(v -> onCreateRequested());
        }

        // Runs after all views are bound so a subclass can call enableDateRange or the header
        // helpers here, and the reload that follows picks up their settings.
        beforeFirstLoad();
        reload();
    }

    private void setUpSearch() {
        String hint = searchHint();
        if (hint == null) {
            return;
        }
        findViewById(R.id.list_search_box).setVisibility(View.VISIBLE);
        search = findViewById(R.id.list_search);
        search.setHint(hint);
        ImageButton clear = findViewById(R.id.list_search_clear);

        // A cross-screen hand-off can pre-fill the search.
        String searchExtra = getIntent().getStringExtra(EXTRA_SEARCH);
        // The text is set before the TextWatcher is attached, so no debounced reload is posted;
        // the first reload in onCreate reads it instead.
        if (searchExtra != null && !searchExtra.isEmpty()) {
            search.setText(searchExtra);
            clear.setVisibility(View.VISIBLE);
        }
        // Clearing the text fires onTextChanged, which hides the clear button and schedules a
        // debounced reload.
        clear.setOnClickListener(v -> search.setText(""));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change restarts the debounce timer, so only the last keystroke in a burst
                // triggers a reload.
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, SEARCH_DEBOUNCE_MS);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            // The search key reloads at once and cancels the pending debounce, so the same query
            // is not sent twice.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                handler.removeCallbacks(searchRunnable);
                reload();
                InputMethodManager imm = getSystemService(InputMethodManager.class);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning true consumes the action so the IME does not handle it further.
                return true;
            }
            return false;
        });
    }

    private void setUpFilters() {
        filters = filters();
        if (filters.isEmpty()) {
            return;
        }
        findViewById(R.id.list_chips_scroll).setVisibility(View.VISIBLE);
        ChipGroup chips = findViewById(R.id.list_chips);

        // A cross-screen hand-off can pre-select a filter.
        String filterExtra = getIntent().getStringExtra(EXTRA_FILTER);
        // When the extra is null or matches no filter, the first chip stays the default; the loop
        // does not break, so if two filters share a value the later one wins.
        int checkIndex = 0; // default = first filter
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).value.equals(filterExtra)) {
                checkIndex = i;
            }
        }

        for (int i = 0; i < filters.size(); i++) {
            Filter f = filters.get(i);
            Chip chip = (Chip) getLayoutInflater().inflate(
                    R.layout.item_filter_chip, chips, false);
            chip.setText(f.label);
            chip.setCheckable(true);
            chip.setId(View.generateViewId());
            chip.setTag(f.value);
            chips.addView(chip);
            // The chip is checked before the change listener is registered, so the preselection
            // sets filterValue directly without calling onFilterChanged or reload.
            if (i == checkIndex) {
                chip.setChecked(true);
                filterValue = f.value;
            }
        }
        chips.setOnCheckedStateChangeListener((group, ids) -> {
            // An empty selection keeps the previous filterValue and skips the reload; otherwise
            // only the first checked id is read.
            if (ids.isEmpty()) {
                return;
            }
            Chip picked = group.findViewById(ids.get(0));
            filterValue = (String) picked.getTag();
            onFilterChanged(filterValue);
            reload();
        });
    }

    /** Check the chip carrying {@code value}. */
    protected void selectFilter(String value) {
        // Stops at the first chip whose tag equals value; when no chip matches, nothing changes.
        ChipGroup chips = findViewById(R.id.list_chips);
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip chip = (Chip) chips.getChildAt(i);
            if (value.equals(chip.getTag())) {
                chip.setChecked(true);
                return;
            }
        }
    }

    protected void reload() {
        // Bumping the counter makes every callback from earlier requests fail the gen check in
        // load and get dropped.
        generation++;
        page = 0;
        totalPages = 1;
        // Clear any in-flight fetch's busy flag: a reload must always proceed,
        // otherwise a pull-to-refresh fired during a load stays set and
        // permanently blocks infinite-scroll on this list.
        loading = false;
        // After a pull the swipe spinner is already showing, so only the flag is reset; otherwise
        // the swipe spinner is stopped and the brand loader is shown.
        if (pulled) {
            // SwipeRefreshLayout already shows its own spinner.
            pulled = false;
        } else {
            refresh.setRefreshing(false);
            loader.setLabel(getString(R.string.loader_loading));
            loader.setLoading(true);
        }
        // With no rows on screen, the old empty or error state is hidden so only the loader shows;
        // rows that are present stay until page 1 replaces them.
        if (adapter.isEmpty()) {
            stateView.setVisibility(View.GONE);
        }
        load(1);
    }

    private void load(int pageNumber) {
        loading = true;
        // Captures the generation at request time so the callback can tell whether a reload has
        // run since.
        final int gen = generation;
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNumber));
        if (!filters.isEmpty()) {
            params.put(filterParam(), filterValue);
        }
        if (search != null) {
            String q = search.getText().toString().trim();
            if (!q.isEmpty()) {
                params.put("search", q);
            }
        }
        // setRangeVisible(false) keeps the chosen range but stops sending it.
        if (range != null && rangeVisible) {
            params.put("date_from", range.from);
            params.put("date_to", range.to);
        }
        // addParams runs last, so a subclass can add keys or overwrite page, search or the filter
        // key.
        addParams(params);

        ApiClient.get(this, endpoint(), params, result -> {
            // Drops responses for a finished activity or for a query that a later reload has
            // replaced.
            if (isFinishing() || isDestroyed() || gen != generation) {
                return; // stale response — a reload superseded this query
            }
            // Only the current generation clears loading; stale responses leave it as reload set
            // it.
            loading = false;
            refresh.setRefreshing(false);
            loader.setLoading(false);
            // When SessionGuard.handle returns true, nothing else from this response is rendered.
            if (SessionGuard.handle(this, result)) {
                return;
            }
            if (!result.success || result.data == null) {
                // A failure on page 1 with no rows shows the full error state with retry;
                // otherwise a snackbar appears and the current rows stay. page is not advanced, so
                // scrolling asks for the same next page again.
                if (pageNumber == 1 && adapter.isEmpty()) {
                    showState(R.drawable.ic_cloud_off, getString(R.string.list_error_title),
                            Ui.message(this, result), true);
                } else {
                    snack(Ui.message(this, result));
                }
                return;
            }
            JSONObject data = result.data;
            // The server's page overrides the requested number; a missing total_pages counts as 1,
            // which stops infinite scroll after this page.
            page = data.optInt("page", pageNumber);
            totalPages = data.optInt("total_pages", 1);
            int total = data.optInt("total", 0);
            subtitle.setVisibility(View.VISIBLE);
            // A total of exactly 1 uses the singular string; every other total, including 0, uses
            // the formatted plural.
            subtitle.setText(total == 1 ? getString(R.string.list_count_one)
                    : getString(R.string.list_count, Format.count(total)));

            JSONArray items = data.optJSONArray("items");
            List<Record> records = new ArrayList<>();
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        records.add(toRecord(item));
                    }
                }
            }
            // Page 1 replaces the rows, scrolls to the top and calls onFirstPage; later pages are
            // appended.
            if (pageNumber == 1) {
                adapter.replace(records);
                recycler.scrollToPosition(0);
                onFirstPage(data);
            } else {
                adapter.append(records);
            }
            if (adapter.isEmpty()) {
                // The list counts as filtered when the search box has any text (untrimmed) or a
                // chip other than the first is checked, since the first chip acts as the
                // unfiltered default.
                boolean filtering = (search != null && search.getText().length() > 0)
                        || (!filters.isEmpty() && !filterValue.equals(filters.get(0).value));
                showState(emptyIcon(), getString(R.string.list_empty_title),
                        filtering ? getString(R.string.list_empty_filtered) : emptyBody(), false);
            } else {
                stateView.setVisibility(View.GONE);
            }
        });
    }

    private void showState(int icon, String title, String body, boolean retry) {
        // Clearing the rows keeps the state panel from showing alongside stale records.
        adapter.replace(new ArrayList<>());
        stateIcon.setImageResource(icon);
        stateTitle.setText(title);
        stateBody.setText(body);
        stateRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
        stateView.setVisibility(View.VISIBLE);
    }

    // --- Date range ----------------------------------------------------------

    protected boolean rangeLooksAhead() {
        return false;
    }

    /**
     * Each confirmed pick stores the new range, redraws its label and reloads from page 1.
     */
    protected void enableDateRange(DateRange initial) {
        this.range = initial;
        rangeVisible = true;
        View panel = findViewById(R.id.list_range);
        panel.setVisibility(View.VISIBLE);
        DateRange.OnChange apply = chosen -> {
            range = chosen;
            renderRange();
            reload();
        };
        panel.setOnClickListener(v -> {
            // rangeLooksAhead is checked on every tap, so a subclass can switch between the two
            // pickers at any time.
            if (rangeLooksAhead()) {
                DateRange.pickAhead(this, range, apply);
            } else {
                DateRange.pick(this, range, apply);
            }
        });
        renderRange();
    }

    protected void setRangeVisible(boolean visible) {
        // Does nothing before enableDateRange, so range is never null when rangeVisible is read
        // together with it.
        if (range == null) {
            return; // range never enabled
        }
        rangeVisible = visible;
        findViewById(R.id.list_range).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected DateRange range() {
        return range;
    }

    private void renderRange() {
        ((TextView) findViewById(R.id.list_range_label)).setText(range.label);
        // The span line is blanked when it equals the label, so the same text does not appear
        // twice.
        String span = range.spanText();
        ((TextView) findViewById(R.id.list_range_span)).setText(
                span.equals(range.label) ? "" : span);
    }

    // --- Chrome helpers for subclasses ---------------------------------------

    protected void setHeaderNavigation(int iconRes, String description, View.OnClickListener listener) {
        // Replaces the default back listener, which calls finish().
        ImageButton back = findViewById(R.id.header_back);
        back.setImageResource(iconRes);
        back.setContentDescription(description);
        back.setOnClickListener(listener);
    }

    /** Optional second header action, hidden until called. */
    protected void setHeaderAction2(int iconRes, String description, View.OnClickListener listener) {
        ImageButton action = findViewById(R.id.header_action2);
        action.setImageResource(iconRes);
        action.setContentDescription(description);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(listener);
    }

    protected void setFab(String text, int iconRes) {
        fab.setText(text);
        fab.setIconResource(iconRes);
    }

    /** Show/hide the FAB, but never reveal it to a user without the create permission. */
    protected void setFabVisible(boolean visible) {
        // The permission is checked again on each call, so visible=true still hides the FAB for a
        // user without write access.
        String perm = createPermission();
        boolean canCreate = perm != null && TokenStore.canWrite(this, perm);
        fab.setVisibility(visible && canCreate ? View.VISIBLE : View.GONE);
    }

    /** Removes all summary tiles and hides the strip. */
    protected void clearSummaryTiles() {
        summary.removeAllViews();
        summary.setVisibility(View.GONE);
    }

    protected void setSubtitleText(String text) {
        subtitle.setVisibility(View.VISIBLE);
        subtitle.setText(text);
    }

    /** Adds a summary tile and returns its value view. */
    protected TextView addSummaryTile(String label) {
        // Each call adds one more tile; clearSummaryTiles removes them all.
        summary.setVisibility(View.VISIBLE);
        View tile = LayoutInflater.from(this).inflate(R.layout.item_summary_tile, summary, false);
        ((TextView) tile.findViewById(R.id.tile_label)).setText(label);
        summary.addView(tile);
        return tile.findViewById(R.id.tile_value);
    }

    protected void setHeaderAction(int iconRes, String description, View.OnClickListener listener) {
        ImageButton action = findViewById(R.id.header_action);
        action.setImageResource(iconRes);
        action.setContentDescription(description);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(listener);
    }

    protected void openForm(Intent intent) {
        // The result returns to formLauncher, which shows the message and reloads on RESULT_OK.
        formLauncher.launch(intent);
    }

    protected void snack(String message) {
        Ui.snack(root, message);
    }

    /** Posts an action, then reloads on success. */
    protected void runAction(String apiPath, Map<String, String> params) {
        // The loader shows the working label until the response arrives; after a successful post
        // the list reloads from page 1, and after a failure it stays as it is.
        loader.setLabel(getString(R.string.loader_working));
        loader.setLoading(true);
        ApiClient.post(this, apiPath, params, result -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            loader.setLoading(false);
            if (SessionGuard.handle(this, result)) {
                return;
            }
            snack(Ui.message(this, result));
            if (result.success) {
                reload();
            }
        });
    }

    /**
     * Builds a one-entry parameter map, e.g. idForm("id", 42) gives {id=42}, for use with
     * runAction.
     */
    protected static Map<String, String> idForm(String idKey, int id) {
        Map<String, String> params = new HashMap<>();
        params.put(idKey, String.valueOf(id));
        return params;
    }

    protected static String str(JSONObject o, String key) {
        // A JSON null or a missing key gives "" instead of the text "null" that optString returns
        // for JSONObject.NULL.
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending debounced search so reload does not run after the activity is
        // destroyed.
        handler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }

    /** A status-filter tab: display label + API value. */
    public static final class Filter {
        /**
         * label is the chip text; value is stored as the chip tag, sent to the API and compared
         * with EXTRA_FILTER.
         */
        final String label;
        final String value;

        public Filter(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }
}
