/*
 * Builds a device label bitmap with a QR code of the MAC on the left, the company name and code in
 * a column beside it, then a rule and key/value rows (BUS only when set, then MAC, DEVICE, MODEL).
 * Sizes are given in millimetres and scaled by dpm, which is the supersample factor times the
 * printer's dots per millimetre. preview draws everything at 4x. render draws the text at 4x,
 * halves it down to printer resolution, and then draws the QR at 1x onto the result so that its
 * modules fall on whole pixels.
 */
package com.example.perjoda.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public final class LabelRenderer {
    /**
     * The halving loop in render only ends at printer resolution when this is a power of two; with
     * 4 it halves exactly twice.
     */
    private static final int SUPERSAMPLE = 4;

    public static final int WIDTH = EscPos.PRINT_WIDTH_DOTS;

    public static final String DEFAULT_COMPANY = "Perjoda Transport Cooperative";

    /**
     * A null or blank company falls back to DEFAULT_COMPANY, a null or empty busLabel drops the
     * BUS row, and other blank values print as "-".
     */
    public static final class Label {
        public String company = DEFAULT_COMPANY;
        public String code = "";
        public String busLabel;
        public String mac = "";
        public String deviceId = "";
        public String model = "";
    }

    private final float dpm;

    private LabelRenderer(int supersample) {
        this.dpm = supersample * EscPos.DOTS_PER_MM;
    }

    public static Bitmap preview(Label label) {
        return new LabelRenderer(SUPERSAMPLE).draw(label, true);
    }

    public static Bitmap render(Label label) {
        // Text is drawn supersampled and halved step by step for smoother edges.
        Bitmap bmp = new LabelRenderer(SUPERSAMPLE).draw(label, false);
        // With step 4 the loop halves, step becomes 2, it halves again and stops at 1. Integer
        // division drops the last column or row when a dimension is odd.
        for (int step = SUPERSAMPLE; step > 1; step /= 2) {
            Bitmap smaller = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true);
            bmp.recycle();
            bmp = smaller;
        }

        // A Canvas needs a mutable bitmap, and the scaled bitmap may not be one, so a mutable copy
        // is made in that case.
        Bitmap mutable = bmp.isMutable() ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, true);
        if (mutable != bmp) bmp.recycle();

        // The QR code is drawn at final resolution so its modules stay crisp.
        new LabelRenderer(1).qrArea(new Canvas(mutable), normalizedMac(label));
        return mutable;
    }

    private static String normalizedMac(Label label) {
        return label.mac == null ? "" : label.mac.trim().toUpperCase(Locale.US);
    }

    private Bitmap draw(Label label, boolean isPreview) {
        String mac = normalizedMac(label);
        boolean hasBus = label.busLabel != null && !label.busLabel.isEmpty();

        float margin = mm(1f);
        float qr = mm(21f);
        float rowH = mm(4.4f);
        float sep = mm(1.5f);
        // With a bus row the height is 1 + 21 + 3 + 4 × 4.4 + 1 = 43.6 mm; without it, it is 39.2
        // mm.
        int height = Math.round(margin + qr + sep * 2 + rowH * (hasBus ? 4 : 3) + mm(1f));
        int width = Math.round(mm(48f));

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);

        float right = width - margin;
        // When rendering with a MAC, the QR is skipped here and drawn later by render at final
        // resolution.
        if (isPreview || mac.isEmpty()) qrArea(c, mac);

        float columnLeft = margin + qr + mm(2f);
        // The column starts at 24 mm and ends at 47 mm, so it is about 23 mm wide, truncated to
        // whole pixels.
        int columnW = (int) (right - columnLeft);
        TextPaint keyPaint = paint(mm(2.6f), Typeface.SANS_SERIF);
        String company = label.company == null || label.company.trim().isEmpty()
                ? DEFAULT_COMPANY
                : label.company.trim();
        StaticLayout companyLayout = companyLayout(company, columnW);

        TextPaint codePaint = paint(mm(6f), Typeface.SANS_SERIF);
        // shrinkToFit changes codePaint in place; fit then ellipsizes whatever still overflows.
        shrinkToFit(codePaint, label.code, columnW, mm(3.5f));
        float headerGap = mm(1.5f);
        float headerH = companyLayout.getHeight() + headerGap + codePaint.getTextSize();
        // This centres the header block beside the QR square; a header taller than the QR starts
        // above the margin.
        float headerTop = margin + (qr - headerH) / 2f;
        c.save();
        c.translate(columnLeft, headerTop);
        companyLayout.draw(c);
        c.restore();
        c.drawText(fit(label.code, codePaint, columnW), columnLeft,
                headerTop + (headerH - codePaint.descent()), codePaint);

        float y = margin + qr + sep;
        Paint rule = new Paint();
        rule.setColor(Color.BLACK);
        rule.setStrokeWidth(mm(0.4f));
        c.drawLine(margin, y, right, y, rule);

        float labelX = margin;
        float valueX = margin + mm(11f);
        float valueW = right - valueX;
        // Each row adds rowH before drawing, so rowY is always the baseline of the row being
        // drawn.
        float rowY = y + (sep - mm(0.8f));

        if (hasBus) {
            rowY += rowH;
            row(c, "BUS", label.busLabel, labelX, valueX, rowY, valueW, keyPaint, Typeface.SANS_SERIF);
        }
        rowY += rowH;
        row(c, "MAC", mac.isEmpty() ? "-" : mac, labelX, valueX, rowY, valueW, keyPaint, Typeface.MONOSPACE);
        rowY += rowH;
        row(c, "DEVICE", label.deviceId, labelX, valueX, rowY, valueW, keyPaint, Typeface.SANS_SERIF);
        rowY += rowH;
        row(c, "MODEL", label.model, labelX, valueX, rowY, valueW, keyPaint, Typeface.SANS_SERIF);
        return bmp;
    }

    private StaticLayout companyLayout(String text, int columnW) {
        TextPaint p = paint(mm(3.4f), Typeface.SANS_SERIF);
        float minSize = mm(2.6f);
        // The step is 1/40 of the starting size but at least one pixel; a 40-pixel font shrinks 1
        // pixel per pass.
        float step = Math.max(1f, p.getTextSize() / 40f);

        while (true) {
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(
                    text, 0, text.length(), p, columnW)
                    .setLineSpacing(0f, 1f)
                    .setMaxLines(3)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setIncludePad(false);
            StaticLayout layout = builder.build();

            boolean fits = true;
            // Any single word wider than the column fails the fit, since the layout would have to
            // break that word mid-word.
            for (String word : text.split("\\s+")) {
                if (p.measureText(word) > columnW) {
                    fits = false;
                    break;
                }
            }
            // The loop stops when nothing is ellipsized, or when one more step would go below the
            // minimum; in that case it returns a layout of up to three lines that may be
            // ellipsized.
            if ((fits && layout.getEllipsisCount(layout.getLineCount() - 1) == 0)
                    || p.getTextSize() - step < minSize) {
                return layout;
            }
            p.setTextSize(p.getTextSize() - step);
        }
    }

    private void qrArea(Canvas c, String mac) {
        float margin = mm(1f);
        float qr = mm(21f);
        Paint fill = new Paint();
        fill.setColor(Color.WHITE);
        c.drawRect(margin, margin, margin + qr, margin + qr, fill);

        // With a MAC the square holds only the QR; otherwise it gets a bordered "NO MAC"
        // placeholder.
        if (!mac.isEmpty()) {
            drawQr(c, mac, margin, margin, qr);
            return;
        }

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(mm(0.4f));
        border.setColor(Color.BLACK);
        c.drawRect(margin, margin, margin + qr, margin + qr, border);

        TextPaint p = paint(mm(3f), Typeface.SANS_SERIF);
        p.setTextAlign(Paint.Align.CENTER);
        // The baseline sits 1 mm below the centre so the capitals appear roughly centred.
        c.drawText("NO MAC", margin + qr / 2f, margin + qr / 2f + mm(1f), p);
    }

    private void row(Canvas c, String k, String v, float kX, float vX, float y, float vW,
                     TextPaint kPaint, Typeface vFace) {
        // The value is trimmed, and a null or blank value becomes "-".
        String value = v == null || v.trim().isEmpty() ? "-" : v.trim();
        TextPaint p = paint(mm(3.4f), vFace);
        shrinkToFit(p, value, vW, mm(2.5f));
        c.drawText(k, kX, y, kPaint);
        c.drawText(fit(value, p, vW), vX, y, p);
    }

    private static void drawQr(Canvas canvas, String data, float x, float y, float size) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix;
        try {
            // A width and height of 0 with margin 0 return the bare matrix, one entry per module.
            matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (WriterException e) {
            // If encoding fails, the square is left white.
            return;
        }

        int n = matrix.getWidth();
        // Modules are whole pixels. For example, a 168-pixel square with 25 modules gives 6-pixel
        // modules and a 9-pixel offset on each side.
        int module = Math.max(1, (int) Math.floor(size / n));
        float offset = (size - module * n) / 2f;
        // Rounding the origin keeps every module edge on a pixel boundary.
        float left = Math.round(x + offset);
        float top = Math.round(y + offset);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        for (int py = 0; py < n; py++) {
            for (int px = 0; px < n; px++) {
                if (matrix.get(px, py)) {
                    float cellLeft = left + px * module;
                    float cellTop = top + py * module;
                    canvas.drawRect(cellLeft, cellTop, cellLeft + module, cellTop + module, p);
                }
            }
        }
    }

    private static TextPaint paint(float size, Typeface face) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(size);
        p.setTypeface(Typeface.create(face, Typeface.BOLD));
        return p;
    }

    private static void shrinkToFit(TextPaint p, String text, float max, float minSize) {
        float step = Math.max(1f, p.getTextSize() / 40f);
        // The size drops one step at a time until the text fits or the size is no longer above
        // minSize, so it can end slightly under minSize.
        while (p.getTextSize() > minSize && p.measureText(text == null ? "" : text) > max) {
            p.setTextSize(p.getTextSize() - step);
        }
    }

    private static String fit(String text, TextPaint p, float max) {
        return TextUtils.ellipsize(text == null ? "" : text, p, max, TextUtils.TruncateAt.END).toString();
    }

    private float mm(float value) {
        // This converts millimetres to pixels at this instance's scale.
        return value * dpm;
    }
}
