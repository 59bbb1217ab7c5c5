/*
 * Shows a status label in a TextView whose text color and background tint come from a two-color
 * pair chosen by a numeric tone, or hides the view when there is no label.
 */
package com.example.perjoda.ui.common;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.example.perjoda.R;

/**
 * Colored status badge; the tone (success/danger/…) picks the colors.
 */
public final class StatusPill {

    /**
     * Each tone value is the row index into COLORS, so adding a tone means adding its color pair
     * at the same position.
     */
    public static final int SUCCESS = 0;
    public static final int DANGER = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int MUTED = 4;

    // {foreground, background} pairs, indexed by tone.
    private static final int[][] COLORS = {
            {R.color.pill_success_fg, R.color.pill_success_bg},
            {R.color.pill_danger_fg, R.color.pill_danger_bg},
            {R.color.pill_warning_fg, R.color.pill_warning_bg},
            {R.color.pill_info_fg, R.color.pill_info_bg},
            {R.color.pill_muted_fg, R.color.pill_muted_bg},
    };

    private StatusPill() {}

    /** Shows {@code label} in the given tone; an empty label hides the pill. */
    public static void apply(TextView view, String label, int tone) {
        if (label == null || label.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        // Out-of-range tones are clamped rather than rejected: tone 7 picks row 4 (MUTED) and -1
        // picks row 0 (SUCCESS).
        int[] pair = COLORS[Math.max(0, Math.min(COLORS.length - 1, tone))];
        view.setText(label);
        view.setTextColor(ContextCompat.getColor(view.getContext(), pair[0]));
        ViewCompat.setBackgroundTintList(view,
                ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), pair[1])));
        view.setVisibility(View.VISIBLE);
    }
}
