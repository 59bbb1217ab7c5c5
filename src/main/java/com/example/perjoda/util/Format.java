package com.example.perjoda.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Presentation formatting only: currency, counts, and date/time.
 *
 * All wall-clock text is interpreted in the Philippines (Asia/Manila) and shown in
 * "h:mm a" / "MMM d, h:mm a" style, regardless of the device timezone.
 */
public final class Format {

    /**
     * TimeZone.getTimeZone falls back to GMT for an unknown ID, so this ID must stay exactly as
     * written.
     */
    private static final TimeZone MANILA = TimeZone.getTimeZone("Asia/Manila");
    private static final Locale PH = new Locale("en", "PH");

    private Format() {
    }

    /** 2-decimal peso amount, e.g. "₱1,234.00". */
    public static String peso(double amount) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return "₱" + nf.format(amount);
    }

    /** Plain integer count, e.g. "1,234". */
    public static String count(int value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * Compact day-grouped date/time, e.g. "10:26 AM, Today" / "11:04 AM, Yesterday".
     * Older dates fall back to "MMM d, h:mm a". Accepts "yyyy-MM-dd HH:mm:ss".
     * Returns "" if unparseable.
     */
    public static String dateTime(String iso) {
        Date d = parse(iso);
        if (d == null) return "";
        String time = pattern("h:mm a").format(d);
        String day = dayLabel(d);
        // Today/Yesterday here use plain Manila calendar days, not the 4 AM operational boundary
        // of dayLabel(String).
        return day != null ? time + ", " + day : pattern("MMM d, h:mm a").format(d);
    }

    /** Time-only, e.g. "10:12 AM". Accepts "yyyy-MM-dd HH:mm:ss". Returns "" if unparseable. */
    public static String time(String iso) {
        Date d = parse(iso);
        if (d == null) return "";
        return pattern("h:mm a").format(d);
    }

    /** Date-only, e.g. "May 9, 2026". Accepts "yyyy-MM-dd HH:mm:ss". Returns "" if unparseable. */
    public static String date(String iso) {
        Date d = parse(iso);
        if (d == null) return "";
        return pattern("MMM d, yyyy").format(d);
    }

    /** Duration in minutes as "Xh Ym" / "Ym", e.g. 75 -> "1h 15m". */
    public static String duration(int minutes) {
        // Negative input is clamped to zero and gives "0m". 45 gives "45m" with no hour part.
        if (minutes < 0) minutes = 0;
        int h = minutes / 60;
        int m = minutes % 60;
        return (h > 0 ? h + "h " : "") + m + "m";
    }

    /** Today's date plus dayOffset days in Philippines time as "yyyy-MM-dd" (for API params). */
    public static String apiDate(int dayOffset) {
        // Same result as calendarDate(); neither applies the 4 AM boundary.
        Calendar c = Calendar.getInstance(MANILA);
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        return pattern("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Operational date "yyyy-MM-dd" with a 04:00 PH day boundary: before 4 AM the field
     * operation still counts as the previous day.
     */
    public static String opDate(int dayOffset) {
        Calendar c = Calendar.getInstance(MANILA);
        // Subtract the 4 hours before adding days. At 02:30 on May 10, opDate(0) is May 9 and
        // opDate(-1) is May 8.
        c.add(Calendar.HOUR_OF_DAY, -4);
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        return pattern("yyyy-MM-dd").format(c.getTime());
    }

    /** Today-relative "yyyy-MM-dd" (0 = today, ±N = days ahead/back) — calendar days, no 4 AM shift. */
    public static String calendarDate(int dayOffset) {
        Calendar c = Calendar.getInstance(MANILA);
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        return pattern("yyyy-MM-dd").format(c.getTime());
    }

    /** "Today" / "Tomorrow" / "Yesterday" for today ± 1 calendar day, otherwise "MMM d". */
    public static String calendarDayLabel(String yyyyMmDd) {
        if (yyyyMmDd == null || yyyyMmDd.isEmpty()) return "";
        // Uses midnight Manila boundaries, while dayLabel(String) switches days at 4 AM.
        if (yyyyMmDd.equals(calendarDate(0))) return "Today";
        if (yyyyMmDd.equals(calendarDate(1))) return "Tomorrow";
        if (yyyyMmDd.equals(calendarDate(-1))) return "Yesterday";
        try {
            Date d = pattern("yyyy-MM-dd").parse(yyyyMmDd);
            return d != null ? pattern("MMM d").format(d) : yyyyMmDd;
        } catch (ParseException e) {
            return yyyyMmDd;
        }
    }

    /**
     * Human label for an operational date: "Today" / "Yesterday" for today/yesterday
     * (under the same 04:00 day boundary), otherwise "MMM d".
     */
    public static String dayLabel(String yyyyMmDd) {
        if (yyyyMmDd == null || yyyyMmDd.isEmpty()) return "";
        if (yyyyMmDd.equals(opDate(0))) return "Today";
        if (yyyyMmDd.equals(opDate(-1))) return "Yesterday";
        try {
            Date d = pattern("yyyy-MM-dd").parse(yyyyMmDd);
            return d != null ? pattern("MMM d").format(d) : yyyyMmDd;
        } catch (ParseException e) {
            return yyyyMmDd;
        }
    }

    /** Compact peso for wide-range totals: full peso() under 10K, then "₱12.3K" / "₱1.2M". */
    public static String pesoShort(double amount) {
        double abs = Math.abs(amount);
        // Below 10,000 the full two-decimal form is used. 12,345 gives "₱12.3K" and -2,500,000
        // gives "-₱2.5M".
        if (abs < 10_000) return peso(amount);
        String sign = amount < 0 ? "-" : "";
        if (abs < 1_000_000) return sign + "₱" + trim(abs / 1_000) + "K";
        return sign + "₱" + trim(abs / 1_000_000) + "M";
    }

    private static String trim(double v) {
        String s = String.format(Locale.US, "%.1f", v);
        // Drops a trailing ".0", so 12.0 becomes "12" while 12.3 stays "12.3".
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** Initials from the first and last word of a name, uppercased. Never empty ("?" fallback). */
    public static String initials(String name) {
        if (name == null) return "?";
        String[] parts = name.trim().split("\\s+");
        // A blank name splits to a single empty string, hence the isEmpty check. "juan dela cruz"
        // gives "JC".
        if (parts.length == 0 || parts[0].isEmpty()) return "?";
        String first = parts[0].substring(0, 1);
        String last = parts.length > 1 ? parts[parts.length - 1].substring(0, 1) : "";
        return (first + last).toUpperCase(Locale.US);
    }

    /** Title-case words; a new word starts after whitespace, '-' or '.'. */
    public static String titleCase(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        boolean upper = true;
        // Everything is lowercased first, so "O.REILLY-SMITH" becomes "O.Reilly-Smith" and
        // acronyms lose their capitals.
        for (char c : s.toLowerCase(Locale.US).toCharArray()) {
            out.append(upper ? Character.toUpperCase(c) : c);
            upper = Character.isWhitespace(c) || c == '-' || c == '.';
        }
        return out.toString();
    }

    /** "Today" / "Yesterday" for same/previous Manila calendar day, else null (caller shows date). */
    private static String dayLabel(Date d) {
        Calendar today = Calendar.getInstance(MANILA);
        Calendar then = Calendar.getInstance(MANILA);
        then.setTime(d);
        if (sameDay(today, then)) return "Today";
        // add() rolls the year back, so on Jan 1 a Dec 31 date still matches Yesterday.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(today, then)) return "Yesterday";
        return null;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Parse a "yyyy-MM-dd HH:mm:ss" server timestamp; null if blank, "null" or unparseable. */
    private static Date parse(String iso) {
        // The literal string "null" is treated the same as a missing value.
        if (iso == null || iso.isEmpty() || "null".equals(iso)) return null;
        try {
            return pattern("yyyy-MM-dd HH:mm:ss").parse(iso);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat pattern(String fmt) {
        // A new formatter per call because SimpleDateFormat is not thread-safe. Each one uses
        // Manila time whatever the device zone is.
        SimpleDateFormat sdf = new SimpleDateFormat(fmt, PH);
        sdf.setTimeZone(MANILA);
        return sdf;
    }
}
