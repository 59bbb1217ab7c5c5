package com.example.perjoda.ui.catalog;

import com.example.perjoda.R;
import com.example.perjoda.api.Endpoints;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.util.Format;

import java.util.List;

import org.json.JSONObject;

/** Terminals, how they board passengers and the origin their routes default to. */
public class TerminalsActivity extends CatalogActivity {

    @Override protected String screenTitle() { return getString(R.string.module_terminals); }
    @Override protected String endpoint()    { return Endpoints.CATALOG_TERMINALS; }
    @Override protected String searchHint()  { return getString(R.string.catalog_search_terminals); }
    @Override protected List<Filter> filters() { return statusFilters(); }

    @Override
    protected Record toRecord(JSONObject r) {
        Record rec = new Record(r);
        rec.iconRes = R.drawable.ic_flag;
        rec.accentRes = R.color.accent_dispatch;
        rec.title = str(r, "name");
        rec.subtitle = boarding(r);
        String origin = str(r, "default_route_origin");
        if (!origin.isEmpty()) rec.meta1 = getString(R.string.catalog_default_origin_short, origin);
        statusPill(rec, str(r, "status"));
        return rec;
    }

    /** Underscores become spaces before title-casing, as in PassengerTypesActivity. */
    private String boarding(JSONObject r) {
        return Format.titleCase(str(r, "boarding_mode").replace('_', ' '));
    }

    @Override
    protected void describe(ActionSheet sheet, JSONObject r) {
        sheet.detail(getString(R.string.catalog_boarding), boarding(r))
                .detail(getString(R.string.catalog_default_origin), str(r, "default_route_origin"))
                .detail(getString(R.string.catalog_status), str(r, "status"));
    }

    @Override protected int emptyIcon() { return R.drawable.ic_flag; }
    @Override protected String emptyBody() { return getString(R.string.catalog_empty_terminals); }
}
