/*
 * Robolectric tests of the live-tracking screen opened from Home. openTracking signs in and opens
 * the screen, and it stores the activity and its ShadowWebView in the tracking and web fields. js,
 * subtitle and socketOpen read those fields, so those helpers work only after openTracking has
 * run. Because Robolectric loads no page, the tests finish page loads and JavaScript callbacks by
 * hand. They then read the evaluated script, the header subtitle and private fields to check live
 * socket updates and polling while the socket is refused. Other tests check which maps URI is
 * started for the installed handlers and how socket URLs follow the saved base URL.
 */
package com.example.perjoda.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Res;
import com.example.perjoda.ui.tracking.TrackingActivity;
import com.example.perjoda.util.ServerConfig;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private TrackingActivity tracking;
    private ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /** From Home's tracking card to the map having taken the opening buses.php data (the page answers the ingest). */
    private void openTracking() {
        Activity home = App.signIn("opsmanager", "Ops@12345");
        App.click(home, "Live tracking");
        tracking = (TrackingActivity) App.next();
        WebView map = tracking.findViewById(R.id.tracking_map);
        web = shadowOf(map);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("function ingest("));
        // No page really loads, so onPageFinished is fired by hand with the base URL the activity
        // passed to loadDataWithBaseURL.
        web.getWebViewClient().onPageFinished(map, web.getLastLoadDataWithBaseURL().baseUrl);
        App.settle(Duration.ofSeconds(1)); // opening steps show at least 200ms each
        String ingest = web.getLastEvaluatedJavascript();
        assertTrue(ingest, ingest.startsWith("ingest([") && ingest.contains("\"bus_number\":\"101\"")
                && ingest.contains("\"lat\":14.5786"));
        // No script runs under Robolectric, so the evaluate callback is completed here. Otherwise
        // the activity would go on waiting for the page's answer.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    }

    private String js() {
        return web.getLastEvaluatedJavascript();
    }

    private String subtitle() {
        return tracking.<TextView>findViewById(R.id.header_subtitle).getText().toString();
    }

    /** Socket events come on OkHttp's threads: runs the looper in short steps until done (at most 2s of clock, 10s real). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // The sleep gives the socket threads real time to post their work before the next idle
        // runs it. If all 200 rounds pass without done, the final assert fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean socketOpen() {
        // This reads a private field by reflection. Renaming socketOpen in TrackingActivity breaks
        // this test, not the build.
        return ReflectionHelpers.getField(tracking, "socketOpen");
    }

    @Test
    public void tracksBusesLive() throws Exception {
        openTracking();
        // No bus has reported a live position yet. moveBus below turns one of the two trips live,
        // which gives "1 live".
        assertEquals("0 live · 2 on trip", subtitle());
        until(() -> socketOpen() && js().startsWith("ingest("));
        // Once the socket has opened, no socket_tickets row is expected to remain.
        assertEquals(0, App.server.db().table("socket_tickets").size());

        assertEquals(1, App.server.db().moveBus(1, 14.6, 121.05));
        until(() -> js().contains("\"lat\":14.6,"));
        assertEquals("1 live · 2 on trip", subtitle());

        // A socket that was live and dropped retries the same host after 1s.
        App.server.stopSocket();
        until(() -> js().contains("reconnecting"));
        App.server.startSocket();
        until(this::socketOpen);
    }

    @Test
    public void pollsWhileTheSocketIsRefused() throws Exception {
        // The socket is stopped before the screen opens, so every connect attempt is refused from
        // the start.
        App.server.stopSocket();
        openTracking();
        until(() -> js().equals("setConnection('reconnecting', 'Reconnecting…')"));
        assertEquals(0, App.server.db().moveBus(2, 13.95, 121.62));
        // Retries after 1, 1.5, 2.25, 3.375, 5.06, 7.59, 11.39 then 15s; each retry resets the 15s poll.
        App.settle(Duration.ofSeconds(16));
        // The retry delays add up to 1, 2.5, 4.75, 8.13, 13.19, 20.78, 32.17 and 47.17s. 16s more
        // covers five retries and 55s covers eight. With the first attempt, that matches one
        // ticket each: 6, then 9.
        assertEquals(6, App.server.db().table("socket_tickets").size());
        App.settle(Duration.ofSeconds(39));
        assertEquals(9, App.server.db().table("socket_tickets").size());
        // pendingItems is a private JSON string. Its item 1 carrying 13.95 shows that polling, not
        // the socket, brought in bus 2's move.
        assertEquals(13.95, new JSONArray((String) ReflectionHelpers.getField(tracking, "pendingItems"))
                .getJSONObject(1).getDouble("lat"), 0);
        assertEquals("1 live · 2 on trip", subtitle());
    }

    @Test
    public void pollsAgainOnReturnWhenTheOpeningSnapshotFailed() throws Exception {
        String buses = "api/portal/tracking/buses.php";
        // Every buses.php request fails with 500, so the opening snapshot never arrives.
        App.server.route("GET", buses, req -> Res.fail(500, "Tracking is down.", null));
        Activity home = App.signIn("opsmanager", "Ops@12345");
        App.click(home, "Live tracking");
        // The screen is built from the intent Home started, so the test holds a controller that it
        // can pause and resume.
        ActivityController<TrackingActivity> screen =
                Robolectric.buildActivity(TrackingActivity.class, App.started()).setup();
        WebView map = screen.get().findViewById(R.id.tracking_map);
        shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadDataWithBaseURL().baseUrl);
        App.settle(Duration.ofSeconds(1));
        assertEquals(1, App.server.hits(buses));
        // One hit after opening; pausing and resuming, then 16s of clock, must fetch the snapshot
        // a second time.
        screen.pause().resume();
        App.settle(Duration.ofSeconds(16));
        assertEquals(2, App.server.hits(buses));
    }

    @Test
    public void busLocationOpensInMapsApp() throws Exception {
        openTracking();
        // With checkActivities on, starting an intent that no registered activity handles throws.
        // So the registered handlers decide which URI openMaps can use.
        shadowOf(App.context()).checkActivities(true);
        ShadowPackageManager pm = shadowOf(App.context().getPackageManager());
        // With only an https handler, a web maps URL is started. Coordinates are printed with six
        // decimals, so 14.5786 becomes 14.578600.
        handles(pm, "browser", "https");
        Object bridge = web.getJavascriptInterface("Android");
        // openMaps is looked up and opened by reflection, because the bridge's class may not be
        // public.
        Method openMaps = bridge.getClass().getMethod("openMaps", double.class, double.class, String.class);
        openMaps.setAccessible(true);
        openMaps.invoke(bridge, 14.5786, 121.036, "101");
        assertEquals("https://www.google.com/maps/search/?api=1&query=14.578600,121.036000",
                App.started().getDataString());
        // Once a geo handler exists, the geo URI is used, with the bus number as the label in
        // brackets.
        handles(pm, "maps", "geo");
        openMaps.invoke(bridge, 14.5786, 121.036, "101");
        assertEquals("geo:14.578600,121.036000?q=14.578600,121.036000(101)", App.started().getDataString());
    }

    private static void handles(ShadowPackageManager pm, String pkg, String scheme) throws Exception {
        // Implicit startActivity matches only filters that declare CATEGORY_DEFAULT, so the
        // category is needed for the fake handler to be found.
        ComponentName app = new ComponentName(pkg, pkg + ".View");
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void socketUrlsFollowTheBase() {
        // get() without setup only constructs the activity, so socketUrls is checked without
        // creating the screen.
        TrackingActivity activity = Robolectric.buildActivity(TrackingActivity.class).get();
        // With no saved base, the local ws URL comes first, then the fallback. A saved https base
        // becomes a wss URL ending in /bits-ws/. A base on the fallback host gives a single entry,
        // not a duplicate.
        assertEquals(Arrays.asList("ws://127.0.0.1:8080/", "wss://fallback.server.example/bits-ws/"),
                ReflectionHelpers.callInstanceMethod(activity, "socketUrls"));
        ServerConfig.saveResolvedBaseUrl(App.context(), "https://api.server.example/");
        assertEquals(Arrays.asList("wss://api.server.example/bits-ws/", "wss://fallback.server.example/bits-ws/"),
                ReflectionHelpers.callInstanceMethod(activity, "socketUrls"));
        ServerConfig.saveResolvedBaseUrl(App.context(), "https://fallback.server.example/");
        assertEquals(Arrays.asList("wss://fallback.server.example/bits-ws/"),
                ReflectionHelpers.callInstanceMethod(activity, "socketUrls"));
    }
}
