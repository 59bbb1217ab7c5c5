/*
 * Lists routes with their origin and destination, an optional fare line and a status pill. The
 * status filters are shared from CatalogActivity. The inherited click handler fills the detail
 * sheet through describe.
 */
package com.example.perjoda.ui.catalog;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.util.Format;

import java.util.List;

import org.json.JSONObject;

/** Routes with their endpoints and fares. */
public class RoutesActivity extends CatalogActivity {

    @Override protected String screenTitle() { return getString(R.string.module_routes); }
    @Override protected String endpoint()    { return "api/portal/catalog/routes.php"; }
    @Override protected String searchHint()  { return getString(R.string.catalog_search_routes); }
    @Override protected List<Filter> filters() { return statusFilters(); }

    @Override
    protected Record toRecord(JSONObject r) {
        Record rec = new Record(r);
        rec.iconRes = R.drawable.ic_near_me;
        rec.accentRes = R.color.accent_trips;
        rec.title = str(r, "name");
        rec.subtitle = str(r, "origin") + " → " + str(r, "destination");
        // The fare line appears only when fare is present and not null; otherwise meta1 is left
        // unset.
        if (!r.isNull("fare")) {
            rec.meta1 = getString(R.string.catalog_fare, Format.peso(r.optDouble("fare")));
        }
        statusPill(rec, str(r, "status"));
        return rec;
    }

    @Override
    protected void describe(ActionSheet sheet, JSONObject r) {
        // A null fare or discounted fare gives an empty value rather than a formatted amount.
        sheet.detail(getString(R.string.catalog_origin), str(r, "origin"))
                .detail(getString(R.string.catalog_destination), str(r, "destination"))
                .detail(getString(R.string.catalog_fare_label),
                        r.isNull("fare") ? "" : Format.peso(r.optDouble("fare")))
                .detail(getString(R.string.catalog_discounted_fare),
                        r.isNull("discounted_fare") ? "" : Format.peso(r.optDouble("discounted_fare")))
                .detail(getString(R.string.catalog_status), str(r, "status"));
    }

    @Override protected int emptyIcon() { return R.drawable.ic_near_me; }
    @Override protected String emptyBody() { return getString(R.string.catalog_empty_routes); }
}
