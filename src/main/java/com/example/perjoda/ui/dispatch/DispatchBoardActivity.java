/*
 * Shows today's dispatch board: a row of bucket chips, a debounced search box and a grid of
 * readiness cards, all fed by one GET to the board endpoint. Every trigger, whether resume, chip
 * change, search, pull-to-refresh, retry or return from detail, goes through load. load builds
 * parameters from the current bucket, the search text and, on non-forced calls, the last version.
 * A generation counter drops responses overtaken by a newer request, and everLoaded decides
 * whether a failure shows an error state or only marks the subtitle stale.
 */
package com.example.perjoda.ui.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Readiness-focused board: a bucket filter and search over one readiness card per bus. Tapping a card
 * opens the detail screen.
 *
 * Non-forced reloads send the last version, and the server may answer "unchanged".
 */
public class DispatchBoardActivity extends AppCompatActivity {

    /**
     * Lets callers preselect a bucket; values not in BUCKETS are ignored in onCreate.
     */
    public static final String EXTRA_BUCKET = "bucket";

    private static final long SEARCH_DEBOUNCE_MS = 350L;

    /**
     * Insertion order sets the chip order. The empty key is the "all" filter: no bucket parameter
     * is sent for it, and its count is read from "total".
     */
    private static final LinkedHashMap<String, Integer> BUCKETS = new LinkedHashMap<>();

    static {
        BUCKETS.put("", R.string.filter_all);
        BUCKETS.put("ready", R.string.dispatch_bucket_ready);
        BUCKETS.put("waiting_driver", R.string.dispatch_bucket_waiting_driver);
        BUCKETS.put("waiting_conductor", R.string.dispatch_bucket_waiting_conductor);
        BUCKETS.put("waiting_both", R.string.dispatch_bucket_waiting_both);
        BUCKETS.put("dispatched", R.string.dispatch_bucket_dispatched);
        BUCKETS.put("blocked", R.string.dispatch_bucket_blocked);
        BUCKETS.put("completed", R.string.dispatch_bucket_completed);
    }

    public static Intent open(Context context, String bucket) {
        Intent i = new Intent(context, DispatchBoardActivity.class);
        if (bucket != null) i.putExtra(EXTRA_BUCKET, bucket);
        return i;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Forced, so it runs even while another request is in flight and never sends the version
     * token.
     */
    private final Runnable searchRunnable = () -> load(true);
    private final Map<String, Chip> chips = new HashMap<>();

    private View root, stateView;
    private EditText search;
    private SwipeRefreshLayout refresh;
    private BrandLoaderView loader;
    private TextView subtitle;

    private BusReadinessAdapter adapter;
    /**
     * After the detail screen closes, its result_message is shown only on RESULT_OK with data, and
     * the board reloads in every case.
     */
    private final ActivityResultLauncher<Intent> detailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Ui.snack(root, result.getData().getStringExtra("result_message"));
                }
                load(true);
            });

    private String bucket = "";
    /**
     * version holds the token from the last changed response; lastUpdated holds the formatted time
     * used in the stale notice.
     */
    private String version = "";
    private String lastUpdated = "";
    private boolean inFlight;
    private boolean everLoaded;
    /**
     * Incremented on each load; a response whose captured value no longer matches is discarded.
     */
    private int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns right after signing out, so no views are set up without a session.
        if (!TokenStore.isLoggedIn(this)) {
            SessionGuard.signOut(this, null);
            return;
        }
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_list);

        root = findViewById(R.id.list_root);
        SystemBars.padSplit(root, findViewById(R.id.list_header));

        ((TextView) findViewById(R.id.header_title)).setText(R.string.module_dispatch_board);
        subtitle = findViewById(R.id.header_subtitle);
        subtitle.setVisibility(View.VISIBLE);
        subtitle.setText(Format.calendarDayLabel(Format.calendarDate(0)));
        findViewById(R.id.header_back).setOnClickListener(v -> finish());

        String extra = getIntent().getStringExtra(EXTRA_BUCKET);
        // Only known bucket keys are accepted; anything else leaves the "all" filter selected.
        if (extra != null && BUCKETS.containsKey(extra)) bucket = extra;

        refresh = findViewById(R.id.list_refresh);
        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_blue));
        refresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.perjoda_surface));
        refresh.setOnRefreshListener(() -> load(true));

        RecyclerView recycler = findViewById(R.id.list_recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.list_columns)));
        recycler.setItemAnimator(null); // no change animations when cards are rebound on reload
        // Cards open detail through the launcher so the board reloads when the user comes back.
        adapter = new BusReadinessAdapter(item -> detailLauncher.launch(
                DispatchDetailActivity.open(this, item.optInt("schedule_id"))));
        recycler.setAdapter(adapter);

        loader = BrandLoaderView.attach(this, findViewById(R.id.list_header), getString(R.string.loader_loading));
        stateView = findViewById(R.id.list_state);
        findViewById(R.id.list_state_retry).setOnClickListener(v -> load(true));

        setUpSearch();
        setUpChips();
    }

    private void setUpSearch() {
        findViewById(R.id.list_search_box).setVisibility(View.VISIBLE);
        search = findViewById(R.id.list_search);
        search.setHint(R.string.dispatch_search);
        View clear = findViewById(R.id.list_search_clear);
        clear.setOnClickListener(v -> search.setText(""));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Each keystroke cancels the pending search and restarts the 350 ms timer, so
                // typing several characters quickly sends one request after the last key.
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, SEARCH_DEBOUNCE_MS);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setUpChips() {
        findViewById(R.id.list_chips_scroll).setVisibility(View.VISIBLE);
        ChipGroup group = findViewById(R.id.list_chips);
        for (Map.Entry<String, Integer> e : BUCKETS.entrySet()) {
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.item_filter_chip, group, false);
            chip.setText(e.getValue());
            chip.setCheckable(true);
            chip.setId(View.generateViewId());
            chip.setTag(e.getKey());
            group.addView(chip);
            chips.put(e.getKey(), chip);
            // The chip is checked before the listener is attached, so preselection does not start
            // a load; onResume does the first load.
            if (e.getKey().equals(bucket)) chip.setChecked(true);
        }
        group.setOnCheckedStateChangeListener((g, ids) -> {
            // An empty selection is ignored and the previous bucket is kept.
            if (ids.isEmpty()) return;
            bucket = (String) g.findViewById(ids.get(0)).getTag();
            load(true);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume forces a full load. Later resumes send the version and are skipped
        // while a request is in flight.
        load(!everLoaded);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending debounced search so it cannot call load after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void load(boolean force) {
        // Non-forced loads give way to a running request. A forced load starts a new generation,
        // which makes the older response be ignored.
        if (inFlight && !force) return;
        inFlight = true;
        final int gen = ++generation;
        // The header loader shows only when pull-to-refresh is not already showing its own
        // spinner.
        if (!refresh.isRefreshing()) loader.setLoading(true);

        Map<String, String> params = new HashMap<>();
        if (!bucket.isEmpty()) params.put("bucket", bucket);
        String s = search.getText().toString().trim();
        if (!s.isEmpty()) params.put("search", s);
        // The version is sent only on non-forced loads, which lets the server reply "unchanged".
        if (!force && !version.isEmpty()) params.put("version", version);

        ApiClient.get(this, "api/portal/dispatch/board.php", params, result -> {
            // A superseded response returns before clearing inFlight, leaving that to the callback
            // of the latest request.
            if (isFinishing() || isDestroyed() || gen != generation) return;
            inFlight = false;
            refresh.setRefreshing(false);
            loader.setLoading(false);
            // When the session guard handles the result, nothing else runs.
            if (SessionGuard.handle(this, result)) return;

            if (!result.success || result.data == null) {
                // After one successful load, a failure keeps the current cards and only changes
                // the subtitle to the stale message with the last update time.
                if (everLoaded) {
                    subtitle.setText(getString(R.string.dispatch_stale, lastUpdated));
                } else {
                    showState(R.drawable.ic_cloud_off, getString(R.string.list_error_title),
                            Ui.message(this, result), true);
                }
                return;
            }

            JSONObject data = result.data;
            String time = Format.time(data.optString("server_time", ""));
            // Falls back to the device clock in Asia/Manila time when the formatted server_time
            // comes back empty.
            lastUpdated = time.isEmpty() ? Format.time(nowMysql()) : time;
            subtitle.setText(getString(R.string.dispatch_updated, Format.calendarDayLabel(Format.calendarDate(0)), lastUpdated));

            // An unchanged reply refreshes the timestamp but keeps the version, chips and list as
            // they are.
            if (data.optBoolean("unchanged")) return;  // nothing moved; the list on screen is still right

            version = data.optString("version", "");
            everLoaded = true;
            adapter.setCanDispatch(data.optBoolean("can_dispatch"));
            updateChipCounts(data.optJSONObject("summary"));

            JSONArray rows = data.optJSONArray("items");
            List<JSONObject> items = new ArrayList<>();
            // A missing "items" array gives an empty list, and entries that are not objects are
            // skipped.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) items.add(row);
            }
            adapter.submitList(items);

            // The empty message tells "no schedules at all" apart from a bucket or search that
            // matched nothing.
            if (items.isEmpty()) {
                showState(R.drawable.ic_bus, getString(R.string.list_empty_title),
                        getString(bucket.isEmpty() && s.isEmpty()
                                ? R.string.dispatch_empty : R.string.list_empty_filtered), false);
            } else {
                stateView.setVisibility(View.GONE);
            }
        });
    }

    private void updateChipCounts(JSONObject summary) {
        if (summary == null) return;
        for (Map.Entry<String, Integer> e : BUCKETS.entrySet()) {
            Chip chip = chips.get(e.getKey());
            if (chip == null) continue;
            // For example, with summary {"total":12,"ready":4} the all chip gets 12 and the ready
            // chip 4, and every bucket missing from the summary gets a count of 0 through optInt.
            int count = summary.optInt(e.getKey().isEmpty() ? "total" : e.getKey());
            chip.setText(getString(e.getValue()) + "  " + Format.count(count));
        }
    }

    private void showState(int icon, String title, String body, boolean retry) {
        // Clears the cards so the state view is not drawn over rows left from earlier.
        adapter.submitList(new ArrayList<>());
        ((ImageView) findViewById(R.id.list_state_icon)).setImageResource(icon);
        ((TextView) findViewById(R.id.list_state_title)).setText(title);
        ((TextView) findViewById(R.id.list_state_body)).setText(body);
        findViewById(R.id.list_state_retry).setVisibility(retry ? View.VISIBLE : View.GONE);
        stateView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a "yyyy-MM-dd HH:mm:ss" string in Asia/Manila time with a new formatter on each call.
     */
    private static String nowMysql() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
        return f.format(new Date());
    }
}
