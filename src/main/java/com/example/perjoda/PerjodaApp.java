/*
 * Starts a server-config refresh when the process is created and tells the printer singleton when
 * the app moves between foreground and background. The refresh runnable runs once at once, then
 * reposts itself every three minutes on a main-looper handler for the life of the process.
 * Foreground and background are found by counting started activities: the first start signals
 * foreground, and the count returning to zero signals background.
 */
package com.example.perjoda;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.example.perjoda.api.ServerConfigResolver;
import com.example.perjoda.printing.ThermalPrinter;

/** Process-wide setup: periodic server config refresh and printer foreground/background tracking. */
public class PerjodaApp extends Application
        implements Application.ActivityLifecycleCallbacks {
    /**
     * 3 * 60 * 1000 = 180000 ms between refreshes.
     */
    private static final long SERVER_CONFIG_REFRESH_MS = 3 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Number of activities that have had onStart but not yet onStop.
     */
    private int startedActivities;
    private final Runnable refreshServerConfig = new Runnable() {
        @Override public void run() {
            ServerConfigResolver.refresh(PerjodaApp.this);
            // Reposting from inside run keeps the loop going with no other scheduler.
            handler.postDelayed(this, SERVER_CONFIG_REFRESH_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The first refresh is synchronous here; later ones come from the handler.
        refreshServerConfig.run();
        registerActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value, so only the step from 0 to 1 signals foreground;
        // moving between activities keeps the count above zero.
        if (startedActivities++ == 0) {
            ThermalPrinter.getInstance(this).onAppForeground();
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        // Clamped at zero so an unmatched stop cannot go negative.
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            ThermalPrinter.getInstance(this).onAppBackground();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(
            Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
