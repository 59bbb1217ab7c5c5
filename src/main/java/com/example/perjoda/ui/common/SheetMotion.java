package com.example.perjoda.ui.common;

import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Sheet motion where the panel and the scrim are driven by the same
 * progress value, so they move as one. The enter uses a decelerate curve
 * (fast attack, soft landing); dismiss uses the stock behavior.
 */
public final class SheetMotion {

    /**
     * Enter duration in milliseconds; the scrim fade shares it because the scrim follows the panel
     * position.
     */
    private static final long ENTER_MS = 380L;
    private static final Interpolator ENTER =
            new PathInterpolator(0.05f, 0.70f, 0.10f, 1.00f);
    /**
     * Scrim alpha when the panel is fully on screen; the scrim color is opaque black, so this
     * gives half-strength black.
     */
    private static final float SCRIM_MAX = 0.5f;

    private SheetMotion() {}

    public static void apply(BottomSheetDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // No window-level transition: the sheet + scrim are one motion.
            window.setWindowAnimations(0);
            // Drops the window dim so only the scrim view darkens the screen and the two dims
            // never stack.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setDismissWithAnimation(true);

        final BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        // With the collapsed state skipped, a downward drag goes from expanded straight to hidden.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        final View sheet = dialog.findViewById(R.id.design_bottom_sheet);
        final View scrim = dialog.findViewById(R.id.touch_outside);
        // Without the sheet container there is nothing to move, so the stock motion stands and the
        // scrim is left untouched.
        if (sheet == null) return;

        // The scrim stays mounted but transparent; we own its alpha.
        if (scrim != null) {
            scrim.setBackgroundColor(Color.BLACK);
            scrim.setAlpha(0f);
        }

        // Manual drags keep the two in lockstep too.
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override public void onStateChanged(@NonNull View bottomSheet, int newState) {}
            @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                fadeScrim(bottomSheet, scrim);
            }
        });

        // On the first real layout pass (height known) park the sheet below
        // the screen and animate it up; pre-draw runs before anything paints,
        // so there is no flash at the final position.
        sheet.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                sheet.getViewTreeObserver().removeOnPreDrawListener(this);
                // Starts one full sheet height below its laid-out top, which puts the scrim
                // fraction at 0.
                sheet.setTranslationY(sheet.getHeight());
                fadeScrim(sheet, scrim);
                sheet.animate()
                        .translationY(0f)
                        .setDuration(ENTER_MS)
                        .setInterpolator(ENTER)
                        .setUpdateListener(a -> fadeScrim(sheet, scrim))
                        .withEndAction(() -> sheet.animate().setUpdateListener(null))
                        .start();
                // False cancels this frame's draw, so the first frame drawn already has the offset
                // applied.
                return false;
            }
        });
    }

    /** Scrim alpha follows how much of the panel is on screen. */
    private static void fadeScrim(View sheet, View scrim) {
        // A zero height would divide by zero, and the parent height is needed to find the visible
        // part.
        if (scrim == null || sheet.getHeight() == 0 || !(sheet.getParent() instanceof View)) return;
        float sheetTop = sheet.getTop() + sheet.getTranslationY();
        int parentHeight = ((View) sheet.getParent()).getHeight();
        // Parent 2000, sheet height 800, top 1200, translation 400: top is 1600, fraction is
        // 400/800 = 0.5, alpha is 0.25.
        float fraction = Math.max(0f, Math.min(1f,
                (parentHeight - sheetTop) / sheet.getHeight()));
        scrim.setAlpha(fraction * SCRIM_MAX);
    }
}
