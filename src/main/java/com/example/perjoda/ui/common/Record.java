package com.example.perjoda.ui.common;

import org.json.JSONObject;

/**
 * One row of a list screen, and the header of its {@link ActionSheet}. {@code raw} is the server
 * row; the rest is what the card shows.
 */
public class Record {

    public final JSONObject raw;

    public String title;
    /** Null or empty hides the line. */
    public String subtitle;
    /** Null or empty hides the line; may hold several lines. */
    public String meta1;
    public String meta2;
    /** Null or empty hides the pill. */
    public String pill;
    /** A {@link StatusPill} tone: SUCCESS, DANGER, WARNING, INFO or MUTED. */
    public int pillStyle;
    /** 0 shows {@link #initials} instead of an icon. */
    public int iconRes;
    public int accentRes;
    public String initials;

    public Record(JSONObject raw) {
        this.raw = raw;
    }

    public int id() {
        return raw.optInt("id");
    }
}
