/*
 * Builds the detail screens' views in code: labelled, outlined cards and the rows, text blocks and
 * dividers that go inside them. card appends an optional heading and a card to a container and
 * returns the card's vertical inner layout. The other builders then append into that layout. dp
 * converts density-independent sizes for all of them.
 */
package com.example.perjoda.ui.common;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.example.perjoda.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Sectioned-card builders for the app's fullscreen detail/dialog views — grouped cards with
 * uppercase section labels, one implementation shared by the detail screens.
 */
public final class DetailCards {

    private DetailCards() {}

    /**
     * Append a card to {@code container}, optionally preceded by a section label. Returns
     * the card's inner container for the caller's own rows/fields.
     */
    public static LinearLayout card(ViewGroup container, @Nullable String label) {
        Context ctx = container.getContext();
        if (label != null) {
            TextView heading = new TextView(ctx);
            heading.setText(label);
            heading.setTextAppearance(R.style.TextAppearance_PERJODA_SectionLabel);
            // The first child of an empty container gets no top padding. Later headings get 18dp
            // to separate them from the card above.
            heading.setPadding(dp(ctx, 4), dp(ctx, container.getChildCount() == 0 ? 0 : 18),
                    dp(ctx, 4), dp(ctx, 8));
            container.addView(heading);
        }
        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.perjoda_surface));
        card.setRadius(dp(ctx, 18));
        card.setCardElevation(0);
        card.setStrokeColor(ContextCompat.getColor(ctx, R.color.perjoda_border));
        card.setStrokeWidth(dp(ctx, 1));
        // The returned inner layout, not the card, is the target for row, text and divider, since
        // the card holds this single padded child.
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));
        card.addView(inner);
        container.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return inner;
    }

    /** "label     value" detail row; null/empty/"null" values are skipped. */
    public static void row(LinearLayout into, String label, @Nullable String value) {
        // The literal "null" is treated as missing too, so a row is not shown when a null was
        // turned into text before reaching here.
        if (value == null || value.isEmpty() || "null".equals(value)) return;
        Context ctx = into.getContext();
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(ctx, 7), 0, dp(ctx, 7));
        TextView l = new TextView(ctx);
        l.setText(label);
        l.setTextColor(ContextCompat.getColor(ctx, R.color.perjoda_muted));
        l.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        // The fixed 118dp label column lines up values across rows.
        row.addView(l, new LinearLayout.LayoutParams(dp(ctx, 118), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView v = new TextView(ctx);
        v.setText(value);
        v.setTextColor(ContextCompat.getColor(ctx, R.color.perjoda_text));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // Zero width with weight 1 makes the value take the rest of the row and wrap inside it.
        row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        into.addView(row);
    }

    /** Plain wrapping text block. */
    public static TextView text(LinearLayout into, String text, int colorRes, float sp) {
        Context ctx = into.getContext();
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextColor(ContextCompat.getColor(ctx, colorRes));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Adds 2dp of extra spacing to each line while keeping the multiplier at 1, so the gap
        // stays the same at every text size.
        t.setLineSpacing(dp(ctx, 2), 1f);
        t.setPadding(0, dp(ctx, 4), 0, dp(ctx, 4));
        into.addView(t);
        return t;
    }

    /** Hairline divider between sections inside one card. */
    public static void divider(LinearLayout into) {
        Context ctx = into.getContext();
        View line = new View(ctx);
        line.setBackgroundColor(ContextCompat.getColor(ctx, R.color.perjoda_border));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 1));
        lp.topMargin = dp(ctx, 8);
        lp.bottomMargin = dp(ctx, 8);
        into.addView(line, lp);
    }

    /**
     * Rounds to the nearest pixel: 18dp at density 2.625 is 47.25, which becomes 47 pixels.
     */
    public static int dp(Context ctx, float v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
