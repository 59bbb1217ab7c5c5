/*
 * Lists registered devices. Each first-page load rebuilds two summary tiles from the total and
 * active_today counts. Each row shows the device model, or the device id when no model is given,
 * then the conductor or a placeholder and the last-seen time. A "today" pill appears when the date
 * part of last_seen_at matches Format.calendarDate(0). The inherited click handler fills the
 * detail sheet through describe.
 */
package com.example.perjoda.ui.catalog;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.util.Format;

import org.json.JSONObject;

/** Registered devices with their conductor and when they were last seen. */
public class DevicesActivity extends CatalogActivity {

    @Override protected String screenTitle() { return getString(R.string.module_devices); }
    @Override protected String endpoint()    { return "api/portal/catalog/devices.php"; }
    @Override protected String searchHint()  { return getString(R.string.catalog_search_devices); }

    @Override
    protected void onFirstPage(JSONObject data) {
        // Existing tiles are cleared before the two are added, so a repeated first-page load
        // rebuilds them rather than adding more.
        clearSummaryTiles();
        addSummaryTile(getString(R.string.catalog_devices_total))
                .setText(Format.count(data.optInt("total")));
        addSummaryTile(getString(R.string.catalog_seen_today))
                .setText(Format.count(data.optInt("active_today")));
    }

    @Override
    protected Record toRecord(JSONObject r) {
        Record rec = new Record(r);
        rec.iconRes = R.drawable.ic_phone;
        rec.accentRes = R.color.accent_printers;
        String model = str(r, "device_model");
        // A blank model falls back to the device id, so each row still has a title.
        rec.title = model.isEmpty() ? str(r, "device_id") : model;
        String conductor = Format.titleCase(str(r, "conductor"));
        rec.subtitle = conductor.isEmpty() ? getString(R.string.catalog_no_conductor) : conductor;
        String seen = str(r, "last_seen_at");
        // With no last_seen_at the meta line is empty, and seenToday below also returns false.
        rec.meta1 = seen.isEmpty() ? "" : getString(R.string.catalog_last_seen, Format.dateTime(seen));
        if (seenToday(seen)) {
            rec.pill = getString(R.string.catalog_today);
            rec.pillStyle = StatusPill.SUCCESS;
        }
        return rec;
    }

    private static boolean seenToday(String datetime) {
        // A string shorter than 10 characters, including an empty one, never counts as today.
        // Otherwise its first 10 characters are compared with Format.calendarDate(0), so any time
        // part after them is ignored and both strings must use the same date layout.
        return datetime.length() >= 10 && datetime.substring(0, 10).equals(Format.calendarDate(0));
    }

    @Override
    protected void describe(ActionSheet sheet, JSONObject r) {
        sheet.detail(getString(R.string.catalog_device_id), str(r, "device_id"))
                .detail(getString(R.string.catalog_model), str(r, "device_model"))
                .detail(getString(R.string.catalog_conductor), Format.titleCase(str(r, "conductor")))
                .detail(getString(R.string.catalog_first_seen), Format.dateTime(str(r, "first_seen_at")))
                .detail(getString(R.string.catalog_last_seen_label), Format.dateTime(str(r, "last_seen_at")));
    }

    @Override protected int emptyIcon() { return R.drawable.ic_phone; }
    @Override protected String emptyBody() { return getString(R.string.catalog_empty_devices); }
}
