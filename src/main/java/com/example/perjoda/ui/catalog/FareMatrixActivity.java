/*
 * Shows the fare matrix at two levels in one activity. With no franchise id extra, or an id of 0
 * or less, it lists franchises with counts of stops, priced fares and total fares. Tapping a
 * franchise starts a new instance with that franchise's id and title as extras. That instance
 * sends a "franchise" parameter and lists origin-to-destination fares. Every override branches on
 * franchiseId(), so the title, search hint, row layout, click handling and empty text all follow
 * the level.
 */
package com.example.perjoda.ui.catalog;

import android.content.Intent;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.util.Format;

import java.util.Map;

import org.json.JSONObject;

/**
 * Fare matrix by franchise. Without a franchise extra the list shows franchises; tapping one
 * opens this screen again with the fares between its stops.
 */
public class FareMatrixActivity extends CatalogActivity {

    /**
     * Intent keys read by this screen and written by onRecordClick when it opens the fare level.
     */
    public static final String EXTRA_FRANCHISE_ID   = "franchise_id";
    public static final String EXTRA_FRANCHISE_NAME = "franchise_name";

    private int franchiseId() {
        // A missing extra gives 0, which selects the franchise level.
        return getIntent().getIntExtra(EXTRA_FRANCHISE_ID, 0);
    }

    @Override
    protected String screenTitle() {
        String name = getIntent().getStringExtra(EXTRA_FRANCHISE_NAME);
        // The passed name is used only at the fare level and only when non-empty; otherwise the
        // module title is shown.
        return franchiseId() > 0 && name != null && !name.isEmpty()
                ? name : getString(R.string.module_fare_matrix);
    }

    @Override protected String endpoint() { return "api/portal/catalog/fareMatrix.php"; }

    @Override
    protected void addParams(Map<String, String> params) {
        // At the franchise level no "franchise" parameter is sent.
        if (franchiseId() > 0) params.put("franchise", String.valueOf(franchiseId()));
    }

    @Override
    protected String searchHint() {
        return getString(franchiseId() > 0 ? R.string.catalog_search_fares
                                           : R.string.catalog_search_franchises);
    }

    @Override
    protected Record toRecord(JSONObject r) {
        Record rec = new Record(r);
        rec.accentRes = R.color.accent_income;
        rec.iconRes = R.drawable.ic_wallet;
        if (franchiseId() > 0) {
            rec.title = str(r, "origin") + " → " + str(r, "destination");
            // amount is read without an isNull check, unlike discounted_amount, which adds a line
            // only when it is present and not null.
            rec.subtitle = Format.peso(r.optDouble("amount"));
            if (!r.isNull("discounted_amount")) {
                rec.meta1 = getString(R.string.catalog_discounted,
                        Format.peso(r.optDouble("discounted_amount")));
            }
        } else {
            String route = str(r, "route_description");
            rec.title = route.isEmpty() ? str(r, "applicant_name") : route;
            rec.subtitle = str(r, "route_origin") + " → " + str(r, "route_destination");
            // The meta line is built from the stops, priced and total counts in that order.
            rec.meta1 = getString(R.string.catalog_fares_set,
                    r.optInt("stops"), r.optInt("priced"), r.optInt("total"));
            statusPill(rec, str(r, "status"));
            // An Active franchise with unpriced fares gets a warning pill in place of its status
            // pill. For example, total 12 and priced 9 gives "incomplete". Total 0 is never
            // flagged, and an Inactive franchise keeps its status pill.
            if (r.optInt("total") > 0 && r.optInt("priced") < r.optInt("total")
                    && "Active".equals(str(r, "status"))) {
                rec.pill = getString(R.string.catalog_incomplete);
                rec.pillStyle = StatusPill.WARNING;
            }
        }
        return rec;
    }

    @Override
    protected void onRecordClick(Record rec) {
        // Fare rows open the detail sheet; franchise rows open the next level instead.
        if (franchiseId() > 0) { super.onRecordClick(rec); return; }
        Intent i = new Intent(this, FareMatrixActivity.class);
        i.putExtra(EXTRA_FRANCHISE_ID, rec.id());
        // The row title, which is the route description or else the applicant name, becomes the
        // next screen's title.
        i.putExtra(EXTRA_FRANCHISE_NAME, rec.title);
        startActivity(i);
    }

    @Override
    protected void describe(ActionSheet sheet, JSONObject r) {
        // describe is reached only at the fare level, so it reads fare fields only.
        sheet.detail(getString(R.string.catalog_origin), str(r, "origin"))
                .detail(getString(R.string.catalog_destination), str(r, "destination"))
                .detail(getString(R.string.catalog_fare_label), Format.peso(r.optDouble("amount")))
                .detail(getString(R.string.catalog_discounted_fare),
                        r.isNull("discounted_amount") ? ""
                                : Format.peso(r.optDouble("discounted_amount")));
    }

    @Override protected int emptyIcon() { return R.drawable.ic_wallet; }

    @Override
    protected String emptyBody() {
        return getString(franchiseId() > 0 ? R.string.catalog_empty_fares
                                           : R.string.catalog_empty_franchises);
    }
}
