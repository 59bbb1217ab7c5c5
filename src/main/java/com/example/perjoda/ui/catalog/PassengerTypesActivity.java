/*
 * Lists passenger categories with their fare rule and discount articles. The same fare() text is
 * used as the row subtitle and in the detail sheet. The sheet also lists each article with its
 * amount and any non-Active status.
 */
package com.example.perjoda.ui.catalog;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.util.Format;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Passenger categories with their fares and discount articles. */
public class PassengerTypesActivity extends CatalogActivity {

    @Override protected String screenTitle() { return getString(R.string.module_passenger_types); }
    @Override protected String endpoint()    { return "api/portal/catalog/passengerTypes.php"; }
    @Override protected String searchHint()  { return getString(R.string.catalog_search_passenger_types); }
    @Override protected List<Filter> filters() { return statusFilters(); }

    @Override
    protected Record toRecord(JSONObject r) {
        Record rec = new Record(r);
        rec.iconRes = R.drawable.ic_person;
        rec.accentRes = R.color.accent_remittances;
        rec.title = str(r, "name");
        rec.subtitle = fare(r);
        JSONArray articles = r.optJSONArray("articles");
        // A missing articles array counts as zero and adds no meta line.
        int count = articles == null ? 0 : articles.length();
        if (count > 0) rec.meta1 = getString(R.string.catalog_articles_count, count);
        statusPill(rec, str(r, "status"));
        return rec;
    }

    private String fare(JSONObject r) {
        // A null discount counts as zero. A positive percent becomes a discount label: 20.0 shows
        // as "20" and 12.5 as "12.50". Locale.US keeps the decimal point a period.
        double percent = r.isNull("discount_percent") ? 0 : r.optDouble("discount_percent");
        if (percent > 0) {
            String value = percent % 1 == 0 ? String.format(Locale.US, "%.0f", percent)
                                            : String.format(Locale.US, "%.2f", percent);
            return getString(R.string.catalog_discount, value);
        }
        // Without a discount, fare_mode is shown with underscores turned into spaces and
        // title-cased. An empty mode shows the regular-fare text.
        String mode = str(r, "fare_mode");
        return mode.isEmpty() ? getString(R.string.catalog_regular_fare)
                              : Format.titleCase(mode.replace('_', ' '));
    }

    @Override
    protected void describe(ActionSheet sheet, JSONObject r) {
        sheet.detail(getString(R.string.catalog_fare_label), fare(r))
                .detail(getString(R.string.catalog_order), String.valueOf(r.optInt("sort_order")))
                .detail(getString(R.string.catalog_status), str(r, "status"));
        JSONArray articles = r.optJSONArray("articles");
        // Entries that are not objects are skipped. An article whose status is not exactly
        // "Active" gets " · " plus that status after its amount.
        for (int i = 0; articles != null && i < articles.length(); i++) {
            JSONObject a = articles.optJSONObject(i);
            if (a == null) continue;
            sheet.detail(a.optString("label"),
                    Format.peso(a.optDouble("amount"))
                    + ("Active".equals(a.optString("status")) ? "" : " · " + a.optString("status")));
        }
    }

    @Override protected int emptyIcon() { return R.drawable.ic_person; }
    @Override protected String emptyBody() { return getString(R.string.catalog_empty_passenger_types); }
}
