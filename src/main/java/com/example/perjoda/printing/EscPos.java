package com.example.perjoda.printing;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Minimal ESC/POS command builder: initialise, centre/left alignment, bold,
 * double-size, monochrome raster bitmaps (via {@code GS v 0}) and feed.
 */
public final class EscPos {

    /** Print-head dots per millimetre. */
    public static final int DOTS_PER_MM = 8;

    /** Maximum raster width in dots; wider bitmaps are clipped. */
    public static final int PRINT_WIDTH_DOTS = 384;

    /**
     * ESC @ resets printer state, so every job starts from defaults regardless of what the
     * previous job left set.
     */
    private static final byte[] INIT = {0x1B, '@'};
    private static final byte[] ALIGN_CENTER = {0x1B, 'a', 1};
    private static final byte[] ALIGN_LEFT = {0x1B, 'a', 0};
    private static final byte[] BOLD_ON = {0x1B, 'E', 1};
    private static final byte[] BOLD_OFF = {0x1B, 'E', 0};
    /**
     * This command enlarges all following text until NORMAL_SIZE is sent, so the two must stay
     * paired.
     */
    private static final byte[] DOUBLE_SIZE = {0x1D, '!', 0x11};
    private static final byte[] NORMAL_SIZE = {0x1D, '!', 0x00};

    private EscPos() {}

    /**
     * Short test page naming the printer.
     */
    public static byte[] testPage(String printerName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, INIT);
        write(out, ALIGN_CENTER);
        write(out, BOLD_ON);
        text(out, "PERJODA PORTAL TEST PRINT\n");
        write(out, BOLD_OFF);
        text(out, RULE);
        write(out, ALIGN_LEFT);
        text(out, "Printer: " + printerName + "\n");
        text(out, "Status:  Connection OK\n");
        feed(out, 3);
        return out.toByteArray();
    }

    /**
     * Rollout slip as ESC/POS text: a bold header, a double-size line, the
     * non-blank key/value rows and a centred footer line.
     */
    public static byte[] rolloutSlip(String businessName, String arrival, String[][] rows, String id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, INIT);
        write(out, ALIGN_CENTER);
        write(out, BOLD_ON);
        text(out, "PERJODA\n");
        text(out, ascii(businessName).toUpperCase(Locale.US) + "\n");
        write(out, BOLD_OFF);
        text(out, RULE);
        write(out, DOUBLE_SIZE);
        text(out, ascii(arrival) + "\n");
        write(out, NORMAL_SIZE);
        text(out, RULE);
        write(out, ALIGN_LEFT);
        for (String[] row : rows) {
            // Rows with a null or blank value are dropped. Every row needs at least two elements.
            if (row[1] == null || row[1].trim().isEmpty()) {
                continue;
            }
            // Labels are padded to 11 columns but never truncated, so a longer label pushes its
            // value right.
            text(out, pad(ascii(row[0]) + " ", 11) + ascii(row[1]) + "\n");
        }
        text(out, RULE);
        write(out, ALIGN_CENTER);
        text(out, ascii(id) + "\n");
        feed(out, 3);
        return out.toByteArray();
    }

    private static String pad(String label, int width) {
        StringBuilder sb = new StringBuilder(label);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * The rule is 32 hyphens: 384 dots / 32 = 12 dots per character, one full line in the standard
     * font.
     */
    private static final String RULE = "--------------------------------\n";

    /**
     * Strips accents, turns middle dots and em dashes into hyphens and drops
     * everything outside printable ASCII.
     */
    private static String ascii(String value) {
        // Null becomes an empty string so callers can pass absent fields directly.
        if (value == null) {
            return "";
        }
        // NFD splits an accented letter into its base letter plus a combining mark, and removing
        // the marks keeps the base, so é becomes e.
        String stripped = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return stripped
                .replace("·", "-")
                .replace("—", "-")
                .replaceAll("[^\\x20-\\x7E]", "");
    }

    /**
     * Builds an image job: init, centre-align, the raster bitmap, left-align,
     * then the given number of feed lines.
     *
     * @param layout bitmap to print; columns beyond {@link #PRINT_WIDTH_DOTS} are clipped
     */
    public static byte[] image(Bitmap layout, int feedBeforeCut) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, INIT);
        write(out, ALIGN_CENTER);
        raster(out, layout);
        write(out, ALIGN_LEFT);
        feed(out, feedBeforeCut);
        return out.toByteArray();
    }

    /**
     * Rows per {@code GS v 0 m xL xH yL yH} raster command; the bitmap is
     * emitted in bands of this many lines. A pixel becomes a dot when it is
     * opaque and its luminance is below 128.
     */
    private static final int BAND_ROWS = 24;

    private static void raster(ByteArrayOutputStream out, Bitmap src) {
        int width = Math.min(src.getWidth(), PRINT_WIDTH_DOTS);
        int height = src.getHeight();
        // The row length is rounded up to whole bytes: 384 dots give 48 bytes, 100 dots give 13.
        int bytesPerRow = (width + 7) / 8;
        int[] pixels = new int[width];
        byte[] row = new byte[bytesPerRow];
        for (int y = 0; y < height; y++) {
            // A new header starts every 24 rows, and the last band covers only what remains: a
            // height of 50 gives bands of 24, 24 and 2.
            if (y % BAND_ROWS == 0) {
                int rows = Math.min(BAND_ROWS, height - y);
                // Mode 0 is normal density. Widths and heights are little-endian 16-bit counts
                // (low byte first).
                write(out, new byte[] {
                        0x1D, 'v', '0', 0,
                        (byte) (bytesPerRow & 0xFF), (byte) ((bytesPerRow >> 8) & 0xFF),
                        (byte) (rows & 0xFF), (byte) ((rows >> 8) & 0xFF)
                });
            }
            src.getPixels(pixels, 0, width, 0, y, width, 1);
            Arrays.fill(row, (byte) 0);
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                // The integer luma weights are 299/587/114 per thousand. Pure mid-grey 128 gives
                // 128, which stays blank; transparent pixels never print.
                int lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) > 127 && lum < 128) {
                    row[x >> 3] |= 0x80 >> (x & 7);  // MSB = leftmost dot
                }
            }
            write(out, row);
        }
    }

    private static void feed(ByteArrayOutputStream out, int lines) {
        // The line count is a single byte, so it is clamped to 0..255, and negatives become 0.
        write(out, new byte[] {0x1B, 'd', (byte) Math.max(0, Math.min(255, lines))});
    }

    private static void text(ByteArrayOutputStream out, String s) {
        write(out, s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
