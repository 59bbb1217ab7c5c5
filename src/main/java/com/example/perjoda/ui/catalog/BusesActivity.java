/*
 * Catalog screen for buses that offers filters by vehicle type and turns each JSON row into a list
 * Record. The Record shows the bus number, the plate and model, the vehicle type with seat count,
 * and a status pill. Tapping a row goes through CatalogActivity.onRecordClick, which calls
 * describe here to fill the detail sheet.
 */
package com.example.perjoda.ui.catalog;

import com.example.perjoda.R;
import com.example.perjoda.ui.common.ActionSheet;
import com.example.perjoda.ui.common.Record;
import com.example.perjoda.util.Format;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Registered buses and their status. */
public class BusesActivity extends CatalogActivity {

    @Override protected String screenTitle() { return getString(R.string.module_buses); }
    @Override protected String endpoint()    { return "api/portal/catalog/buses.php"; }
    @Override protected String searchHint()  { return getString(R.string.catalog_search_buses); }
    /**
     * These filter values are vehicle types rather than statuses, so their parameter is named
     * vehicle_type.
     */
    @Override protected String filterParam() { return "vehicle_type"; }

    @Override
    protected List<Filter> filters() {
        // The empty value stands for "all types"; the others are lowercase type keys.
        return Arrays.asList(
                new Filter(getString(R.string.filter_all), ""),
                new Filter(getString(R.string.catalog_diesel), "diesel"),
                new Filter(getString(R.string.catalog_electric), "electric"),
                new Filter(getString(R.string.catalog_gasoline), "gasoline"));
    }

    @Override
    protected Record toRecord(JSONObject r) {
        Record rec = new Record(r);
        rec.iconRes = R.drawable.ic_bus;
        rec.accentRes = R.color.accent_busops;
        rec.title = str(r, "bus_number");
        // The model and its " · " separator are added only when the model is non-empty, so a bare
        // plate shows alone.
        rec.subtitle = str(r, "plate_number")
                + (str(r, "model").isEmpty() ? "" : " · " + str(r, "model"));
        // isNull treats a missing or JSON-null capacity as unknown and omits the seat count, but a
        // capacity of 0 still shows as seats.
        rec.meta1 = vehicle(str(r, "vehicle_type"))
                + (r.isNull("capacity") ? "" : " · "
                        + getString(R.string.catalog_seats, r.optInt("capacity")));
        statusPill(rec, str(r, "status"));
        return rec;
    }

    /**
     * One place for how a vehicle type is shown, shared by the list row and the detail sheet.
     */
    private static String vehicle(String type) {
        return Format.titleCase(type);
    }

    @Override
    protected void describe(ActionSheet sheet, JSONObject r) {
        // Capacity uses the same null rule as the list row and gives an empty value instead of a
        // seat count.
        sheet.detail(getString(R.string.catalog_plate), str(r, "plate_number"))
                .detail(getString(R.string.catalog_model), str(r, "model"))
                .detail(getString(R.string.catalog_vehicle), vehicle(str(r, "vehicle_type")))
                .detail(getString(R.string.catalog_capacity), r.isNull("capacity") ? ""
                        : getString(R.string.catalog_seats, r.optInt("capacity")))
                .detail(getString(R.string.catalog_status), str(r, "status"));
    }

    @Override protected int emptyIcon() { return R.drawable.ic_bus; }
    @Override protected String emptyBody() { return getString(R.string.catalog_empty_buses); }
}
