/*
 * Shows the splash and waits for two events, the minimum display time and the update check or its
 * timeout, then navigates exactly once. Each event sets its flag and calls maybeRoute, which acts
 * only when both flags are set. The target is the update screen when the server reports a higher
 * version code, otherwise home if a session is stored, otherwise login.
 */
package com.example.perjoda;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.splashscreen.SplashScreen;

import com.example.perjoda.api.UpdateRepository;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.home.HomeRouter;
import com.example.perjoda.ui.login.LoginActivity;
import com.example.perjoda.ui.update.UpdateActivity;
import com.example.perjoda.util.TokenStore;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Animated brand splash. Holds for a minimum display time, checks for app
 * updates in parallel (waiting at most 5 s), then routes: update screen if a
 * newer version exists, otherwise the home screen if a session exists,
 * otherwise login.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Counted from each onResume, because the timer is reposted on resume and removed on pause.
     */
    private static final long MIN_DISPLAY_MS = 1700;
    private static final long UPDATE_CHECK_MAX_WAIT_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs onMinDisplayElapsed, not route(), so it only sets its flag.
     */
    private final Runnable route = this::onMinDisplayElapsed;
    /**
     * Firing this ends the wait with updateIntent still null, so no update screen is shown.
     */
    private final Runnable updateCheckTimeout = this::onUpdateCheckDone;

    private boolean minDisplayElapsed = false;
    private boolean updateCheckDone = false;
    /**
     * Guards against navigating twice when both triggers reach maybeRoute.
     */
    private boolean routed = false;
    /**
     * Non-null only when the check found a newer version.
     */
    private Intent updateIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen library requires this call before super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // Edge-to-edge system bars.
        SystemBars.edgeToEdge(this, false, false);
        setContentView(R.layout.activity_splash);
        SystemBars.pad(findViewById(R.id.splash_root));

        // Extend the system splash into the animated one, then fade it out.
        splashScreen.setOnExitAnimationListener(provider ->
                provider.getView().animate().alpha(0f)
                        .setDuration(220)
                        .withEndAction(provider::remove)
                        .start());

        TextView version = findViewById(R.id.splash_version);
        version.setText(getString(R.string.splash_footer,
                BuildConfig.VERSION_NAME, Calendar.getInstance()
                        .get(Calendar.YEAR),
                getString(R.string.org_name)));

        // Entry animation plays only on first creation, not after recreation.
        if (savedInstanceState == null) {
            animateIn();
        }

        // Posted before the check starts, so a callback that never arrives still cannot block
        // routing beyond 5 s.
        handler.postDelayed(updateCheckTimeout, UPDATE_CHECK_MAX_WAIT_MS);
        UpdateRepository.check(this, result -> {
            // A result arriving after the timeout is dropped, so a slow check never shows the
            // update screen.
            if (isFinishing() || routed || updateCheckDone) return;
            JSONObject data = result.success ? result.data : null;
            // Example: with VERSION_CODE 18, a response with has_app true and latest_version_code
            // 19 builds the update intent; a missing code reads as 0 and does not.
            if (data != null && data.optBoolean("has_app", false)
                    && data.optInt("latest_version_code", 0)
                    > BuildConfig.VERSION_CODE) {
                updateIntent = new Intent(this, UpdateActivity.class)
                        .putExtra("latest_version",
                                data.optString("latest_version", ""))
                        .putExtra("download_url",
                                data.optString("download_url", ""))
                        .putExtra("update_required",
                                data.optBoolean("update_required", false))
                        .putExtra("release_notes",
                                data.isNull("release_notes") ? ""
                                : data.optString("release_notes", ""));
            }
            // Also cancels the pending timeout.
            onUpdateCheckDone();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(route, MIN_DISPLAY_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving before the timer fires defers routing; the next onResume starts a full 1700 ms
        // wait again.
        handler.removeCallbacks(route);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the timeout from calling back into a destroyed activity.
        handler.removeCallbacks(updateCheckTimeout);
    }

    private void onMinDisplayElapsed() {
        minDisplayElapsed = true;
        maybeRoute();
    }

    private void onUpdateCheckDone() {
        updateCheckDone = true;
        handler.removeCallbacks(updateCheckTimeout);
        maybeRoute();
    }

    private void maybeRoute() {
        // isFinishing stops a second navigation after finish() has been called.
        if (minDisplayElapsed && updateCheckDone && !routed && !isFinishing()) {
            routed = true;
            route();
        }
    }

    private void animateIn() {
        float dp = getResources().getDisplayMetrics().density;
        // 18 dp in pixels; at density 2.0 that is 36 px.
        float lift = 18 * dp;

        View card = findViewById(R.id.splash_logo_card);
        card.setScaleX(0.86f);
        card.setScaleY(0.86f);
        card.animate().scaleX(1f).scaleY(1f)
                .setInterpolator(new OvershootInterpolator(1.4f))
                .setDuration(520).start();

        int[] ids = {R.id.splash_wordmark, R.id.splash_eyebrow,
                R.id.splash_tricolor, R.id.splash_portal};
        // Start delays are 180, 270, 360 and 450 ms, staggering the four views upward.
        for (int i = 0; i < ids.length; i++) {
            View v = findViewById(ids[i]);
            v.setAlpha(0f);
            v.setTranslationY(lift);
            // Only the tricolor grows horizontally from zero; the others already have scaleX 1, so
            // the shared animation leaves them unchanged.
            if (ids[i] == R.id.splash_tricolor) v.setScaleX(0f);
            v.animate().alpha(1f).translationY(0f).scaleX(1f)
                    .setStartDelay(180 + i * 90L)
                    .setInterpolator(new DecelerateInterpolator(2f))
                    .setDuration(420).start();
        }

        View footer = findViewById(R.id.splash_footer);
        footer.setAlpha(0f);
        // Fade runs from 620 to 1020 ms, finishing well before the 1700 ms minimum.
        footer.animate().alpha(1f).setStartDelay(620).setDuration(400).start();
    }

    private void route() {
        // Priority is update screen, then home if a session is stored, then login.
        Intent next = updateIntent != null ? updateIntent
                : TokenStore.isLoggedIn(this)
                ? HomeRouter.home(this)
                : new Intent(this, LoginActivity.class);
        startActivity(next, ActivityOptionsCompat.makeCustomAnimation(this,
                android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
        // Finishing removes the splash so Back does not return to it.
        finish();
    }
}
