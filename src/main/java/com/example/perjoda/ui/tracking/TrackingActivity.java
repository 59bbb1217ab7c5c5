/*
 * Shows live bus positions on a WebView map and keeps them current. onCreate starts the page load
 * and the buses.php fetch together. The opening steps then run in order through beginStep and
 * stepDone, each held on screen for at least STEP_MIN_MS, until step returns to -1. After that a
 * ticketed WebSocket feeds bus lists into show, with polling and delayed reconnects queued on the
 * one main-thread handler. Socket listener callbacks post to that handler before they touch any
 * field.
 */
package com.example.perjoda.ui.tracking;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.ServerConfig;
import com.example.perjoda.util.SessionGuard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking module as a native activity. The map renders from
 * assets/tracking_map.html inside a WebView, with its library files served
 * from bundled assets.
 *
 * Live updates come from a ticket-authenticated WebSocket. The initial
 * buses.php call establishes the opening dataset and then the socket opens;
 * the 15s poll only runs while the socket is down and stops once it comes
 * back. Reconnect alternates hosts with 1.5x backoff capped at 15s.
 */
public class TrackingActivity extends AppCompatActivity {

    /**
     * beginStep(n) followed by stepDone(n) moves to n+1. These indices also index STEP_LABELS, so
     * the two must stay in the same order.
     */
    private static final int STEP_MAP = 0;
    private static final int STEP_BUSES = 1;
    private static final int STEP_CONDUCTORS = 2;
    private static final int STEP_DRIVERS = 3;
    private static final int STEP_LOCATIONS = 4;
    private static final int STEP_LIVE = 5;

    // Loader label for each opening step.
    private static final int[] STEP_LABELS = {
            R.string.tracking_step_map,
            R.string.tracking_step_buses,
            R.string.tracking_step_conductors,
            R.string.tracking_step_drivers,
            R.string.tracking_step_locations,
            R.string.tracking_step_live
    };
    /**
     * Upper bound on the live step: if the socket has not opened within 8 s, liveCheckTimeout
     * completes the step anyway so the loader is released.
     */
    private static final long LIVE_CHECK_MS = 8000L;

    private WebView map;
    private TextView subtitle;
    private BrandLoaderView loader;

    /**
     * Opening sequence: each step shows its label (plus an optional count)
     * in the loader, then the loader is hidden. The snapshot is fetched
     * behind step 1 so LOCATIONS can report a real count.
     */
    private int step = -1;
    /**
     * Set by beginStep; stepDone subtracts it from the current time to pad short steps up to
     * STEP_MIN_MS.
     */
    private long stepStartedAt;
    /**
     * Set once by onPageFinished. Until then js() drops scripts and show() treats the map as
     * unable to take data.
     */
    private boolean mapReady;
    /**
     * Snapshot held between the buses.php reply and STEP_LOCATIONS; it is null before the reply
     * arrives and again after finishOpening.
     */
    private JSONArray openingItems;
    /**
     * Lets STEP_BUSES end the sequence whether the failed reply arrives before that step begins or
     * during it.
     */
    private boolean openingFailed;
    /**
     * Stops a second stepDone for the same step, for example onOpen and the live-check timeout
     * both firing, from scheduling two advances.
     */
    private boolean stepAdvancing;

    /**
     * Example: a step that completes 50 ms after it began waits another 150 ms, while one that
     * took 300 ms advances with no delay.
     */
    private static final long STEP_MIN_MS = 200L;
    /**
     * True between onResume and onPause. connect, retryLater and the live step check it so nothing
     * reconnects while paused.
     */
    private boolean active;
    /**
     * Becomes true on the first successful buses.php reply and never goes back. It chooses between
     * the reconnecting and offline banners and decides whether onResume connects or polls.
     */
    private boolean loadedOnce;

    /**
     * Listener callbacks compare their WebSocket with this field and ignore any that no longer
     * match, such as one closed by disconnect.
     */
    private WebSocket socket;
    /**
     * True only after onOpen. dropped uses it to tell a socket that never opened, which rotates
     * the host, from one that opened and later closed.
     */
    private boolean socketOpen;
    /**
     * True while a ticket request is in flight, so repeated connect calls do not request several
     * tickets.
     */
    private boolean connecting;
    /**
     * Only ever grows; connect takes it modulo the URL count, so with two hosts the attempts go 0,
     * 1, 0, and so on.
     */
    private int urlIndex;

    private static final long POLL_MS = 15000L;
    private static final long RETRY_MIN_MS = 1000L;
    private static final long RETRY_MAX_MS = 15000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Successive retries wait 1000, 1500, 2250, 3375, 5062, 7593 and 11389 ms, then stay at the
     * 15000 cap; onOpen resets the delay to 1000.
     */
    private long retryDelay = RETRY_MIN_MS;
    private final Runnable reconnect = this::connect;
    /**
     * Reschedules itself after each load, so once started it repeats every POLL_MS until
     * stopPolling removes it.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            load(false);
            handler.postDelayed(this, POLL_MS);
        }
    };

    /**
     * The inline page is loaded under this base URL, and bundled() answers requests under its
     * maplib/ path from app assets.
     */
    private static final String MAP_ORIGIN = "https://tracking.example/";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_tracking);
        SystemBars.padSplit(findViewById(R.id.tracking_root), findViewById(R.id.tracking_header));

        ((TextView) findViewById(R.id.header_title)).setText(R.string.module_tracking);
        subtitle = findViewById(R.id.header_subtitle);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());
        ImageButton refresh = findViewById(R.id.header_action);
        refresh.setImageResource(R.drawable.ic_refresh);
        refresh.setContentDescription(getString(R.string.action_refresh));
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(v -> load(true));

        loader = BrandLoaderView.attach(this, findViewById(R.id.tracking_header),
                getString(R.string.loader_loading));

        map = findViewById(R.id.tracking_map);
        WebSettings settings = map.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setOffscreenPreRaster(true);
        map.setBackgroundColor(getColor(R.color.perjoda_bg));
        // Exposes Bridge to page scripts as the Android object, so a tap on the map can call
        // openMaps.
        map.addJavascriptInterface(new Bridge(), "Android");
        map.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Asset responses cover maplib/ URLs only; a null result leaves any other request
                // to the default WebView handling.
                WebResourceResponse bundled = bundled(request.getUrl());
                return bundled != null ? bundled : super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Guarded so that only the first call applies the theme, replays pendingItems and
                // completes the map step.
                if (mapReady) return;
                mapReady = true;
                js("setTheme(" + SystemBars.isNightMode(TrackingActivity.this) + ")");
                // A dataset shown before the page was ready had its ingest dropped by js(), so it
                // is replayed here.
                if (pendingItems != null) js("ingest(" + pendingItems + ")");
                stepDone(STEP_MAP);
            }
        });
        loader.setLoading(true);
        // If the page has already finished by now, beginStep sees mapReady and completes the step
        // at once.
        beginStep(STEP_MAP);
        map.loadDataWithBaseURL(MAP_ORIGIN, asset("tracking_map.html"),
                "text/html", "utf-8", null);
        // Opening fetch (STEP_BUSES) runs concurrently with the map load.
        load(true);
    }

    @Override protected void onResume() {
        super.onResume();
        map.onResume();
        active = true;
        // While step >= 0 the opening is still running, so neither branch applies; STEP_LIVE calls
        // connect itself.
        if (loadedOnce && step < 0) connect(); // opening done: socket immediately
        else if (step < 0) startPolling(); // opening snapshot failed: poll until a load succeeds
    }

    @Override protected void onPause() {
        super.onPause();
        map.onPause();
        active = false;
        // disconnect also cancels polling and any queued reconnect. onResume restarts whichever
        // one applies.
        disconnect(); // no background sockets
    }

    @Override protected void onDestroy() {
        disconnect();
        // Detaches the bridge before the WebView itself is destroyed.
        map.removeJavascriptInterface("Android");
        map.destroy();
        super.onDestroy();
    }

    /** User refresh (showLoader=true) shows the branded loader; polls don't. */
    private void load(boolean showLoader) {
        // During the opening the step labels drive the loader. Only a refresh after the opening
        // sets its own label, and it hides the loader again when the reply arrives.
        boolean tracked = showLoader && step < 0; // opening sequence owns the loader
        if (tracked) {
            loader.setLabel(getString(R.string.tracking_step_buses));
            loader.setLoading(true);
        }
        Map<String, String> params = new HashMap<>();
        params.put("page", "1");
        ApiClient.get(this, "api/portal/tracking/buses.php", params, result -> {
            // The reply is ignored if the activity has gone away in the meantime.
            if (isFinishing() || isDestroyed()) return;
            if (tracked) loader.setLoading(false);
            // When SessionGuard reports that it handled the reply, nothing else is done with it.
            if (SessionGuard.handle(this, result)) return;
            if (result.success && result.data != null) {
                boolean firstLoad = !loadedOnce;
                loadedOnce = true;
                JSONArray items = result.data.optJSONArray("items");
                if (items == null) items = new JSONArray();
                // Example: the reply arrives during STEP_MAP. openingItems is set, and
                // stepDone(STEP_BUSES) returns early because step is 0. Later,
                // beginStep(STEP_BUSES) finds openingItems and advances at once.
                if (step >= 0 && step <= STEP_BUSES) {
                    // Opening dataset arrived: hold the ingest and the socket
                    // until the opening steps reach it.
                    openingItems = items;
                    stepDone(STEP_BUSES);
                    return;
                }
                show(items, null);
                if (!socketOpen) js("setConnection('live', 'Live')");
                // Only the first successful load opens the socket here, and only outside the
                // opening, which opens it at STEP_LIVE instead. Later loads just refresh the map.
                if (firstLoad && active && step < 0) connect(); // snapshot before socket
            } else {
                // While a socket is open its own state is shown, so a failed poll leaves the
                // banner alone.
                if (!socketOpen) js(loadedOnce
                        ? "setConnection('reconnecting', 'Reconnecting…')"
                        : "setConnection('offline', 'Offline')");
                // With no good data yet, polling continues so a later load(false) can succeed.
                // Once loadedOnce is true, retryLater manages polling instead.
                if (!loadedOnce && active) startPolling();
                // Opening snapshot failed: end the opening sequence once it
                // is waiting on this fetch instead of stalling the loader.
                if (step >= 0 && !loadedOnce) {
                    openingFailed = true;
                    // If step is still STEP_MAP, the sequence ends later, when
                    // beginStep(STEP_BUSES) finds openingFailed.
                    if (step == STEP_BUSES) finishOpening();
                }
            }
        });
    }

    /** Opening steps: step 1 waits for the snapshot; steps 2-4 report counts
     *  from the snapshot; step 5 (live) waits for the socket to open or the
     *  live-check timeout. */
    private void beginStep(int index) {
        step = index;
        stepStartedAt = System.currentTimeMillis();
        stepAdvancing = false;
        loader.setLabel(getString(STEP_LABELS[index]));
        switch (index) {
            case STEP_MAP:
                if (mapReady) stepDone(STEP_MAP);
                break;
            case STEP_BUSES:
                // Data present = advance now, fetch failed = end the sequence.
                if (openingItems != null) stepDone(STEP_BUSES);
                else if (openingFailed) finishOpening();
                break;
            case STEP_CONDUCTORS:
                // Each count step writes its count into the loader label and completes
                // immediately; the name fields count items that have a non-blank name.
                labelCount(index, countWith(openingItems, "first_name", "last_name"));
                stepDone(index);
                break;
            case STEP_DRIVERS:
                labelCount(index, countWith(openingItems, "driver_name"));
                stepDone(index);
                break;
            case STEP_LOCATIONS:
                labelCount(index, countFixes(openingItems));
                // Completion waits for the map to take the snapshot. The live banner is set here
                // unless an open socket already drives it.
                show(openingItems, () -> {
                    if (!socketOpen) js("setConnection('live', 'Live')");
                    stepDone(STEP_LOCATIONS);
                });
                break;
            case STEP_LIVE:
                // While paused no socket can connect, so the step finishes at once and the loader
                // closes.
                if (!active) { stepDone(STEP_LIVE); break; }
                // Whichever comes first completes the step: onOpen, retryLater or this timeout.
                // The step check and stepAdvancing make the others no-ops.
                handler.postDelayed(liveCheckTimeout, LIVE_CHECK_MS);
                connect();
                break;
            default:
                finishOpening();
                break;
        }
    }

    private void stepDone(int completed) {
        // Completions for any step other than the current one are ignored, so early or late calls
        // such as stepDone(STEP_LIVE) after the opening do nothing.
        if (step != completed || stepAdvancing) return;
        stepAdvancing = true;
        long wait = Math.max(0, STEP_MIN_MS - (System.currentTimeMillis() - stepStartedAt));
        handler.postDelayed(() -> {
            // Rechecked when the delay runs, because finishOpening may have reset step while it
            // was pending.
            if (step != completed || isFinishing() || isDestroyed()) return;
            if (completed == STEP_LIVE) finishOpening();
            else beginStep(completed + 1);
        }, wait);
    }

    private void finishOpening() {
        // step -1 tells load, onResume and stepDone that the opening is over.
        step = -1;
        openingItems = null;
        // Cancels the live-check timeout when the sequence ends before it fires.
        handler.removeCallbacks(liveCheckTimeout);
        loader.setLoading(false);
    }

    private void labelCount(int index, int count) {
        loader.setLabel(getString(R.string.tracking_step_count,
                getString(STEP_LABELS[index]), Format.count(count)));
    }

    /** Counts the items where at least one of the given fields is non-blank. */
    private static int countWith(JSONArray items, String... fields) {
        // isNull is checked first because optString on a JSON null yields the text null, and a
        // missing field also counts as null. Example: first_name "  " with last_name "Ana" counts
        // once, and the break keeps a bus with both names from counting twice.
        int total = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject bus = items.optJSONObject(i);
            if (bus == null) continue;
            for (String field : fields) {
                if (!bus.isNull(field) && !bus.optString(field).trim().isEmpty()) {
                    total++;
                    break;
                }
            }
        }
        return total;
    }

    private static int countFixes(JSONArray items) {
        // Counts items whose has_fix reads as true; an absent field counts as false.
        int total = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject bus = items.optJSONObject(i);
            if (bus != null && bus.optBoolean("has_fix")) total++;
        }
        return total;
    }

    private final Runnable liveCheckTimeout = () -> stepDone(STEP_LIVE);

    /**
     * The last dataset as JSON text, kept so onPageFinished can ingest it if it arrived before the
     * page was ready.
     */
    private String pendingItems;

    /** Updates the summary, parks the dataset for the map and ingests it;
     *  onApplied runs once the map has taken it (or right away if not ready). */
    private void show(JSONArray items, Runnable onApplied) {
        int live = 0;
        int onTrip = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject bus = items.optJSONObject(i);
            if (bus == null) continue;
            if ("live".equals(bus.optString("signal"))) live++;
            if ("OnTrip".equals(bus.optString("state"))) onTrip++;
        }
        subtitle.setVisibility(View.VISIBLE);
        subtitle.setText(getString(R.string.tracking_summary,
                Format.count(live), Format.count(onTrip)));
        // JSON array text is also a valid script literal, so it is spliced directly into the
        // ingest call.
        pendingItems = items.toString();
        if (onApplied == null) {
            js("ingest(" + pendingItems + ")");
        } else if (map == null || !mapReady) {
            onApplied.run();
        } else {
            map.evaluateJavascript("ingest(" + pendingItems + ")",
                    value -> onApplied.run());
        }
    }

    // ---- Realtime -----------------------------------------------------

    /** Primary then fallback host URLs. */
    private List<String> socketUrls() {
        List<String> urls = new ArrayList<>();
        String[] bases = {ServerConfig.getBaseUrl(this), ServerConfig.getFallbackUrl()};
        for (String base : bases) {
            HttpUrl parsed = HttpUrl.parse(base);
            if (parsed == null) continue;
            String url = parsed.isHttps()
                    ? "wss://" + parsed.host() + "/bits-ws/"
                    : "ws://" + parsed.host() + ":8080/";
            // Two bases with the same host and scheme collapse to one URL, and rotation then
            // always picks it.
            if (!urls.contains(url)) urls.add(url);
        }
        return urls;
    }

    private static OkHttpClient socketClient;

    /**
     * One client is shared by every instance of this activity. synchronized makes concurrent first
     * calls create only one.
     */
    private static synchronized OkHttpClient socketClient() {
        if (socketClient == null) {
            socketClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS) // stream stays open
                    .pingInterval(20, TimeUnit.SECONDS) // keepalive
                    .build();
        }
        return socketClient;
    }

    private void connect() {
        // Cancels any queued retry so an explicit call does not also trigger it later.
        handler.removeCallbacks(reconnect);
        // Returns without action when a socket or a ticket request already exists, so onResume,
        // STEP_LIVE and reconnect can all call it.
        if (!active || socket != null || connecting || isFinishing() || isDestroyed()) return;
        List<String> urls = socketUrls();
        // With no parsable base URL, it falls back to polling and releases the live step.
        if (urls.isEmpty()) { startPolling(); stepDone(STEP_LIVE); return; }
        connecting = true;
        ApiClient.get(this, "api/portal/tracking/socketTicket.php", null, result -> {
            connecting = false;
            // Rechecked after the request because the activity may have paused or finished while
            // the ticket was being fetched.
            if (isFinishing() || isDestroyed() || !active || socket != null
                    || SessionGuard.handle(this, result)) return;
            String ticket = result.success && result.data != null
                    ? result.data.optString("ticket") : "";
            // A failed or empty ticket takes the same backoff path as a dropped socket.
            if (ticket.isEmpty()) { retryLater(); return; }
            // The ticket is encoded so that characters such as & or = stay inside the query value.
            open(urls.get(urlIndex % urls.size()) + "?ticket=" + Uri.encode(ticket));
        });
    }

    private void open(String url) {
        // Listener callbacks run on OkHttp threads, so each one posts its work to handler and
        // checks ws against socket there.
        socket = socketClient().newWebSocket(new Request.Builder().url(url).build(),
                new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response response) {
                        handler.post(() -> {
                            if (ws != socket) return;
                            socketOpen = true;
                            retryDelay = RETRY_MIN_MS;
                            stopPolling(); // poll only ever runs while the socket is down
                            js("setConnection('live', 'Live')");
                            // Completes the opening's live step if that step is current; otherwise
                            // stepDone ignores it.
                            stepDone(STEP_LIVE);
                        });
                    }

                    @Override public void onMessage(WebSocket ws, String text) {
                        JSONArray items;
                        try {
                            JSONObject message = new JSONObject(text);
                            // Only route_bus_locations frames that carry a buses array reach the
                            // map; anything else returns without posting.
                            if (!"route_bus_locations".equals(message.optString("type"))) return;
                            items = message.optJSONArray("buses");
                            if (items == null) return;
                        } catch (JSONException e) {
                            return; // malformed frames are skipped
                        }
                        handler.post(() -> {
                            if (ws != socket || isFinishing() || isDestroyed()) return;
                            show(items, null);
                        });
                    }

                    @Override public void onClosing(WebSocket ws, int code, String reason) {
                        // Answers the server's close with a normal close code; the later onClosed
                        // then leads to the retry.
                        ws.close(1000, null);
                    }

                    @Override public void onClosed(WebSocket ws, int code, String reason) {
                        handler.post(() -> dropped(ws));
                    }

                    // Both a failed handshake and a broken stream end up in dropped.
                    @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
                        handler.post(() -> dropped(ws));
                    }
                });
    }

    /** Rotates host only when the socket never opened, then retries with backoff. */
    private void dropped(WebSocket ws) {
        if (ws != socket) return; // stale socket
        // Example with two hosts: a first attempt on index 0 that never opens moves on to 1, while
        // a socket that opened on 0 and later closed retries 0.
        if (!socketOpen) urlIndex++;
        socket = null;
        socketOpen = false;
        retryLater();
    }

    private void retryLater() {
        // Runs before the active check so the opening ends even while paused.
        stepDone(STEP_LIVE); // never block the opening flow on the socket
        if (!active || isFinishing() || isDestroyed()) return;
        // Polling keeps the map fed during the wait, and onOpen stops it.
        js("setConnection('reconnecting', 'Reconnecting…')");
        startPolling(); // keep updating while the socket is down
        handler.postDelayed(reconnect, retryDelay);
        // The growth is applied after scheduling, so this attempt still uses the old delay.
        retryDelay = Math.min((long) (retryDelay * 1.5), RETRY_MAX_MS);
    }

    private void disconnect() {
        handler.removeCallbacks(reconnect);
        stopPolling();
        // The field is cleared before close, so the resulting onClosed sees a stale socket and
        // schedules no retry.
        WebSocket current = socket;
        socket = null;
        socketOpen = false;
        if (current != null) current.close(1000, null);
    }

    private void startPolling() {
        // Removing first keeps a single poll queued however often this is called.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, POLL_MS);
    }

    private void stopPolling() {
        handler.removeCallbacks(poll);
    }

    private void js(String script) {
        // Scripts sent before the page is ready are dropped, not queued; pendingItems is the only
        // data that gets replayed.
        if (map != null && mapReady) map.evaluateJavascript(script, null);
    }

    /** Serves the bundled map library files from assets under the map origin. */
    private WebResourceResponse bundled(Uri uri) {
        if (!uri.toString().startsWith(MAP_ORIGIN + "maplib/")) return null;
        // The asset name is the URL path without its leading slash; for example /maplib/x.js opens
        // the asset maplib/x.js. Paths containing .. are not served.
        String path = uri.getPath();
        if (path == null || path.contains("..")) return null;
        String type = path.endsWith(".js") ? "application/javascript"
                : path.endsWith(".css") ? "text/css"
                : path.endsWith(".woff2") ? "font/woff2"
                : path.endsWith(".woff") ? "font/woff" : "application/octet-stream";
        try {
            WebResourceResponse response = new WebResourceResponse(type,
                    type.startsWith("font") ? null : "utf-8", getAssets().open(path.substring(1)));
            Map<String, String> headers = new HashMap<>();
            // Lets any origin read the response and lets the WebView cache it for 31536000 s, one
            // year.
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "max-age=31536000");
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException e) {
            // A missing asset returns null, which sends the request on to the default WebView
            // handling.
            return null;
        }
    }

    /**
     * Reads the whole asset into memory as UTF-8 text and returns an empty string if reading
     * fails.
     */
    private String asset(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        }
    }

    /** Map tap → external maps app via geo:, with a web fallback. */
    private final class Bridge {
        @JavascriptInterface
        public void openMaps(double lat, double lng, String label) {
            // JavascriptInterface methods run on a WebView background thread, so the intent is
            // started on the UI thread.
            runOnUiThread(() -> {
                // Locale.US keeps a dot as the decimal separator, and %f gives six decimals, so
                // 1.5 becomes 1.500000. The encoded label fills the parentheses of the query.
                Uri uri = Uri.parse(String.format(Locale.US,
                        "geo:%f,%f?q=%f,%f(%s)", lat, lng, lat, lng, Uri.encode(label)));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                            Locale.US, "https://www.google.com/maps/search/?api=1&query=%f,%f",
                            lat, lng))));
                }
            });
        }
    }
}
