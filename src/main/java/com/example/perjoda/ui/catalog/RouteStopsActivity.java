/*
 * Lists route stops as rows whose avatar and subtitle both carry the stop's sort order. The
 * inherited click handler shows the stop name and order through describe.
 */
package com.example.perjoda.ui.catalog;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;

import org.json.JSONObject;

/** Route stops in their sort order. */
public class RouteStopsActivity extends CatalogActivity {

    @Override protected String screenTitle() { return getString(R.string.module_route_stops); }
    @Override protected String endpoint()    { return "api/portal/catalog/routeStops.php"; }
    @Override protected String searchHint()  { return getString(R.string.catalog_search_stops); }

    @Override
    protected Record toRecord(JSONObject r) {
        Record rec = new Record(r);
        // The sort order is used as the avatar text, so a missing sort_order shows as "0".
        rec.initials = String.valueOf(r.optInt("sort_order"));
        rec.accentRes = R.color.accent_schedules;
        rec.title = str(r, "name");
        // The subtitle shows the same sort order through a formatted string resource.
        rec.subtitle = getString(R.string.catalog_stop_order, r.optInt("sort_order"));
        return rec;
    }

    @Override
    protected void describe(ActionSheet sheet, JSONObject r) {
        sheet.detail(getString(R.string.catalog_stop), str(r, "name"))
                .detail(getString(R.string.catalog_order), String.valueOf(r.optInt("sort_order")));
    }

    @Override protected int emptyIcon() { return R.drawable.ic_place; }
    @Override protected String emptyBody() { return getString(R.string.catalog_empty_stops); }
}
