package com.example.perjoda.ui.reports;

import android.widget.TextView;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.DateRange;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.ReportExport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Shared shell for the report screens: an optional date range, summary tiles
 *  and a share action that exports the report — everything else (endpoint,
 *  row shape, drill-down) is per-subclass. */
public abstract class ReportActivity extends BaseListActivity {

    /**
     * Insertion order is kept, so a reused label keeps the position it first had.
     */
    private final Map<String, TextView> tiles = new LinkedHashMap<>();

    /** Initial date range for the picker; null = no date range at all. */
    protected DateRange initialRange() { return DateRange.today(this); }

    /** Export filename stem: the slugged screen title plus the selected range. */
    protected String exportStem() {
        // e.g. title "Income & Costs" gives "income-costs"; a range with from equal to to appends
        // one date, otherwise from_to.
        return screenTitle().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-")
                + (range() != null ? "-" + range().from + (range().from.equals(range().to) ? "" : "_" + range().to) : "");
    }

    @Override
    protected void beforeFirstLoad() {
        DateRange range = initialRange();
        if (range != null) enableDateRange(range);
        setHeaderAction(R.drawable.ic_share, getString(R.string.export_share), v -> share());
    }

    protected void share() {
        String report = exportReport();
        // Screens without an export still show the share button, but tapping it only shows the
        // failure message.
        if (report == null) {
            snack(getString(R.string.export_failed));
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (range() != null) {
            params.put("date_from", range().from);
            params.put("date_to", range().to);
        }
        // This runs after the range keys, so a subclass can override date_from or date_to.
        addExportParams(params);
        ReportExport.share(this, findViewById(R.id.list_root),
                report, params, exportStem());
    }

    /** Fold the current filter/state into export params beyond just the date
     *  range (e.g. income-monitoring's day+bus). Default: nothing extra. */
    protected void addExportParams(Map<String, String> params) {}

    /** The server export report name, or null when this screen can't be exported. */
    protected String exportReport() { return null; }

    /** Keyed by label, so calling again with the same label updates the existing tile. */
    protected void tile(String label, String value) {
        TextView v = tiles.get(label);
        if (v == null) {
            v = addSummaryTile(label);
            tiles.put(label, v);
        }
        v.setText(value);
    }

    protected void resetTiles() {
        // The map must be cleared with the views, or tile() would write into TextViews that are no
        // longer shown.
        tiles.clear();
        clearSummaryTiles();
    }

    @Override protected int emptyIcon() { return R.drawable.ic_bar_chart; }
    @Override protected String emptyBody() { return getString(R.string.report_empty); }

    protected static double num(JSONObject o, String key) {
        // A missing object, a missing key or a JSON null all read as 0, and so does a value that
        // is not numeric.
        if (o == null || o.isNull(key)) return 0;
        return o.optDouble(key, 0);
    }

    @Override
    protected void onRecordClick(Record record) {}
}
