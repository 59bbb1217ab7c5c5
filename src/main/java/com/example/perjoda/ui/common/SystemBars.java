package com.example.perjoda.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Edge-to-edge + inset handling.
 */
public final class SystemBars {

    private SystemBars() {}

    /**
     * Lets content draw behind the system bars and sets whether the status
     * and navigation bar icons use the light-bar (dark glyph) appearance.
     */
    public static void edgeToEdge(Activity activity, boolean lightStatus, boolean lightNav) {
        // Content now draws under the bars, so insets have to be applied as padding, as in
        // padSplit.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(lightStatus);
        controller.setAppearanceLightNavigationBars(lightNav);
    }

    /** True when the device is currently in dark mode. */
    public static boolean isNightMode(Context context) {
        // uiMode also carries the device-type bits, so only the night bits are compared.
        int night = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * One view takes all four insets.
     */
    public static void pad(View view) {
        padSplit(view, view);
    }

    /**
     * Splits the insets: {@code tabs} takes the left, right and bottom
     * insets, while {@code content} takes the top one. When both are the
     * same view it takes all four.
     */
    public static void padSplit(View tabs, View content) {
        // Base paddings are captured once, so each inset dispatch adds to them instead of piling
        // up.
        final int tabsLeft = tabs.getPaddingLeft();
        final int tabsTop = tabs.getPaddingTop();
        final int tabsRight = tabs.getPaddingRight();
        final int tabsBottom = tabs.getPaddingBottom();
        final int contentTop = content.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(tabs, (v, insets) -> {
            // The keyboard is included, so the bottom padding grows while the keyboard is shown.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            if (content == tabs) {
                v.setPadding(tabsLeft + bars.left, tabsTop + bars.top,
                        tabsRight + bars.right, tabsBottom + bars.bottom);
            } else {
                v.setPadding(tabsLeft + bars.left, tabsTop, tabsRight + bars.right,
                        tabsBottom + bars.bottom);
                // Only the top is rebased; content keeps its current left, right and bottom
                // padding.
                content.setPadding(content.getPaddingLeft(), contentTop + bars.top,
                        content.getPaddingRight(), content.getPaddingBottom());
            }
            // Consuming the insets stops children from receiving them and padding a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
