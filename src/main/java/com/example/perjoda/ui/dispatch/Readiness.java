/*
 * Turns the tone string of a readiness JSON object into a pill style, and from that style a
 * foreground colour resource, and formats a blockers array as display text. accent is computed
 * from pillStyle, so the two always agree.
 */
package com.example.perjoda.ui.dispatch;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.StatusPill;

import org.json.JSONObject;

/** Maps a readiness payload onto a pill style and accent colour. */
public final class Readiness
{
    private Readiness() {}

    /** 0 success, 1 danger, 2 warning, 3 info, 4 muted. */
    public static int pillStyle(JSONObject o)
    {
        if (o == null) return StatusPill.MUTED;
        // A null object, an absent tone and any unrecognised tone all end up muted.
        switch (o.optString("tone", "muted"))
        {
            case "success": return StatusPill.SUCCESS;
            case "warning": return StatusPill.WARNING;
            case "danger":  return StatusPill.DANGER;
            case "info":    return StatusPill.INFO;
            default:        return StatusPill.MUTED;
        }
    }

    public static int accent(JSONObject o)
    {
        switch (pillStyle(o))
        {
            case StatusPill.SUCCESS: return R.color.pill_success_fg;
            case StatusPill.WARNING: return R.color.pill_warning_fg;
            case StatusPill.DANGER: return R.color.pill_danger_fg;
            case StatusPill.INFO: return R.color.pill_info_fg;
            default: return R.color.pill_muted_fg;
        }
    }

    /** Readiness code, or empty when absent. */
    public static String code(JSONObject o)
    {
        // Reads code from the nested readiness object rather than from o itself.
        JSONObject r = o.optJSONObject("readiness");
        return r == null ? "" : r.optString("code");
    }

    /** Blockers as a bulleted list, one per line. */
    public static String blockers(JSONObject o)
    {
        // A null object or missing array gives an empty string. Example: two blockers give "•
        // first\n• second", with no trailing newline.
        if (o == null || o.optJSONArray("blockers") == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < o.optJSONArray("blockers").length(); i++)
        {
            if (sb.length() > 0) sb.append('\n');
            sb.append("• ").append(o.optJSONArray("blockers").optString(i));
        }
        return sb.toString();
    }
}
