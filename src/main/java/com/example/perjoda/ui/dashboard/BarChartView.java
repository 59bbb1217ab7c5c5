package com.example.perjoda.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.example.perjoda.R;
import com.example.perjoda.util.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * A small bar chart, drawn by hand. Bars are rounded, the latest is emphasised,
 * and only a single baseline is drawn. Colours come from the app's resources.
 */
public class BarChartView extends View {

    private final List<Float> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int accent;

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        accent = ContextCompat.getColor(context, R.color.accent_dashboard);

        text.setColor(ContextCompat.getColor(context, R.color.perjoda_muted));
        text.setTextSize(sp(10.5f));
        text.setTextAlign(Paint.Align.CENTER);

        grid.setColor(ContextCompat.getColor(context, R.color.perjoda_border));
        grid.setStrokeWidth(dp(1));
    }

    public void setData(List<Float> newValues, List<String> newLabels) {
        // The values and labels are copied into the view's own lists, so later changes to the
        // caller's lists are not drawn.
        values.clear();
        values.addAll(newValues);
        labels.clear();
        labels.addAll(newLabels);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = values.size();
        if (n == 0) return;

        float labelGap = dp(22);
        float bottom = getHeight() - dp(20);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float slot = (right - left) / n;
        // A bar takes half its slot, or 60% above 10 bars, and never less than 4dp. For example, 7
        // bars across 280px give a 40px slot and 20px bars.
        float barWidth = Math.max(dp(4), slot * (n > 10 ? 0.6f : 0.5f));

        float max = 0;
        int peak = 0;
        for (int i = 0; i < n; i++) {
            // Strict > keeps the first of equal maxima as the peak. If every value is zero or
            // negative, max stays 0 and no bar is annotated.
            if (values.get(i) > max) {
                max = values.get(i);
                peak = i;
            }
        }

        // A single baseline, not a ladder of gridlines.
        canvas.drawLine(left, bottom, right, bottom, grid);

        // Thirty bars cannot each carry a label; thin them evenly, keeping the last.
        int labelStep = n > 10 ? 5 : 1;

        for (int i = 0; i < n; i++) {
            float cx = left + i * slot + slot / 2f;
            // The tallest bar reaches bottom minus labelGap, which leaves 22dp above it for the
            // peak figure.
            float h = max > 0 ? (values.get(i) / max) * (bottom - labelGap)
                    : 0;
            // A zero-income day still draws a nub, so the axis reads as complete.
            h = Math.max(h, dp(values.get(i) > 0 ? 3 : 1.5f));

            rect.set(cx - barWidth / 2f, bottom - h, cx + barWidth / 2f, bottom);
            // Only the newest bar is full accent. The others use alpha 0x66, which is 102 of 255,
            // about 40%.
            bar.setColor(i == n - 1 ? accent : ColorUtils.setAlphaComponent(accent, 0x66));
            canvas.drawRoundRect(rect, dp(4), dp(4), bar);

            // Label counted from the right so the newest day is always present.
            if ((n - 1 - i) % labelStep == 0) {
                // labels must hold at least as many entries as values.
                canvas.drawText(labels.get(i), cx, getHeight() - dp(5), text);
            }

            // Only the peak is annotated — otherwise 30 numbers fight for space.
            if (i == peak && max > 0) {
                canvas.drawText(Format.pesoShort(max), cx, bottom - h - dp(6), text);
            }
        }
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private float sp(float v) {
        return v * getResources().getDisplayMetrics().scaledDensity;
    }
}
