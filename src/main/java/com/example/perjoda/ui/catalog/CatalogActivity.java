/*
 * Base for the catalog screens. It supplies an All/Active/Inactive filter list that subclasses can
 * return from filters() and a helper that turns a status string into a pill. Its click handler
 * opens an ActionSheet that each subclass fills through describe.
 */
package com.example.perjoda.ui.catalog;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.BaseListActivity;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Shared list and status-detail behavior for master-data records. */
public abstract class CatalogActivity extends BaseListActivity {

    /**
     * The empty value means no status filter; "Active" and "Inactive" match the status strings
     * that statusPill checks.
     */
    protected List<Filter> statusFilters() {
        return Arrays.asList(
                new Filter(getString(R.string.filter_all), ""),
                new Filter(getString(R.string.filter_active), "Active"),
                new Filter(getString(R.string.filter_inactive), "Inactive"));
    }

    protected void statusPill(Record rec, String status) {
        // A null or empty status leaves the pill unset. "Active" in any letter case gets the
        // success style, and every other status is muted.
        if (status == null || status.isEmpty()) return;
        rec.pill = status;
        rec.pillStyle = "Active".equalsIgnoreCase(status) ? StatusPill.SUCCESS : StatusPill.MUTED;
    }

    @Override
    protected void onRecordClick(Record rec) {
        ActionSheet sheet = new ActionSheet(this, rec);
        // describe runs before show, so every detail is added before the sheet appears.
        describe(sheet, rec.raw);
        sheet.show();
    }

    protected abstract void describe(ActionSheet sheet, JSONObject record);
}
