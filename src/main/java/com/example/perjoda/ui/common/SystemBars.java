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
     * Splits the insets: {@code root} takes the left, right and bottom
     * insets, while {@code header} takes the top one. When both are the
     * same view it takes all four.
     */
    public static void padSplit(View root, View header) {
        // Base paddings are captured once, so each inset dispatch adds to them instead of piling
        // up.
        final int rootLeft = root.getPaddingLeft();
        final int rootTop = root.getPaddingTop();
        final int rootRight = root.getPaddingRight();
        final int rootBottom = root.getPaddingBottom();
        final int headerTop = header.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // The keyboard is included, so the bottom padding grows while the keyboard is shown.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            if (header == root) {
                v.setPadding(rootLeft + bars.left, rootTop + bars.top,
                        rootRight + bars.right, rootBottom + bars.bottom);
            } else {
                v.setPadding(rootLeft + bars.left, rootTop, rootRight + bars.right,
                        rootBottom + bars.bottom);
                // Only the top is rebased; header keeps its current left, right and bottom
                // padding.
                header.setPadding(header.getPaddingLeft(), headerTop + bars.top,
                        header.getPaddingRight(), header.getPaddingBottom());
            }
            // Consuming the insets stops children from receiving them and padding a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
