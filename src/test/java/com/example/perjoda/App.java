package com.example.perjoda;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.example.perjoda.api.ApiClient;
import com.example.perjoda.printing.ThermalPrinter;
import com.example.perjoda.stub.StubServer;
import com.example.perjoda.util.ServerConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper shared by the module tests: starts the stand-in server, points the app at it through its own saved
 * base URL, runs the app from its launcher, signs in through LoginActivity, and waits for the network and the main
 * looper.
 */
public final class App {

    public static StubServer server;

    private App() {}

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a fresh stand-in with the seed data and saves its URL as the app's resolved base URL. */
    public static StubServer start() throws Exception {
        // Each test starts as a fresh process would. Material's SnackbarManager and the app's printer are process-wide
        // singletons that outlive each test here: a snackbar left current, or an earlier test's printer posting to its
        // screens, would take over this test's snackbars.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
        restartPrinter();
        server = new StubServer().start(0);
        ServerConfig.saveResolvedBaseUrl(context(), server.url());
        return server;
    }

    public static void stop() throws Exception {
        if (server != null) server.stop();
        server = null;
        restartPrinter();
    }

    /** The app's process ends: its process-wide printer stops listening and working, keeping what it stored. */
    public static void restartPrinter() {
        ThermalPrinter old = ReflectionHelpers.getStaticField(ThermalPrinter.class, "instance");
        if (old == null) return;
        Context context = ReflectionHelpers.getField(old, "appContext");
        try {
            context.unregisterReceiver(ReflectionHelpers.getField(old, "btReceiver"));
        } catch (IllegalArgumentException e) {
            // Registered with an earlier test's application, which Robolectric has already torn down.
        }
        ReflectionHelpers.<Handler>getField(old, "io").getLooper().quit();
        ReflectionHelpers.setStaticField(ThermalPrinter.class, "instance", null);
    }

    /** Starts the launcher activity named by the manifest and lets it route (splash time and update check). */
    public static Activity launch() {
        Intent main = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("no launcher activity", main);
        Activity splash = open(main);
        settle(Duration.ofMillis(2000));
        return next();
    }

    /** From the app's start, signs in through LoginActivity and returns where HomeRouter lands. */
    public static Activity signIn(String username, String password) {
        Activity login = launch();
        login.<TextView>findViewById(R.id.login_username).setText(username);
        login.<TextView>findViewById(R.id.login_password).setText(password);
        login.findViewById(R.id.login_button).performClick();
        settle();
        return next();
    }

    /** Starts the activity the intent names, the way the system would, and waits until it has loaded. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Activity open(Class<? extends Activity> cls) {
        return open(new Intent(context(), cls));
    }

    /** Opens the activity that the app started last; fails if it started none. */
    public static Activity next() {
        Intent intent = started();
        assertNotNull("no activity was started", intent);
        return open(intent);
    }

    /** Hands a finished activity's result back to the activity that started it for a result, as the system does. */
    public static void result(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    /** The next activity intent the app started, or null. */
    public static Intent started() {
        return shadowOf(context()).getNextStartedActivity();
    }

    public static void settle() {
        settle(Duration.ZERO);
    }

    /**
     * Lets the clock run by at least the given time, then runs the main looper until no OkHttp call is in flight and
     * the looper has been idle for a few rounds.
     */
    public static void settle(Duration atLeast) {
        for (long ran = 0; ran < atLeast.toMillis(); ran += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            waitNetwork();
        }
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A call enqueued just now may not have renamed its OkHttp thread yet.
            LockSupport.parkNanos(10_000_000);
            quiet = waitNetwork() ? 0 : quiet + 1;
        }
    }

    /** Waits while an OkHttp call runs (OkHttp names its thread after the URL while a call runs); true if it had to wait. */
    private static boolean waitNetwork() {
        boolean waited = false;
        long deadline = System.currentTimeMillis() + 15000;
        while (busy() && System.currentTimeMillis() < deadline) {
            waited = true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return waited;
            }
        }
        return waited;
    }

    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http")) return true;
        }
        return queued("httpClient") || queued("fastHttpClient");
    }

    /** True while ApiClient's OkHttp client holds a call, from enqueue (before its thread is named) to its callback. */
    private static boolean queued(String field) {
        OkHttpClient client = ReflectionHelpers.getStaticField(ApiClient.class, field);
        return client != null && client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0;
    }

    /** The dialog or bottom sheet shown last that is still showing (a picker closed over a sheet leaves the sheet), or null. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /**
     * Clicks the visible view showing the text (or its nearest clickable parent), in the dialog shown last if there is
     * one, else in the activity, then settles; a row of a list (a dialog's items) is clicked as the list's item.
     */
    public static void click(Activity activity, String text) {
        Dialog dialog = dialog();
        click(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), text);
    }

    /** Clicks the visible view under root showing the text, as {@link #click(Activity, String)} does. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" on " + String.join(" | ", texts(root)), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** The first visible view under root whose text equals the given text, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every visible text under the view, in order: what a person reads on the screen. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    public static String screen(Activity activity) {
        return String.join(" | ", texts(activity.getWindow().getDecorView()));
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
