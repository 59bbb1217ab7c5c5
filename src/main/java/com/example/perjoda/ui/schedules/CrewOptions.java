/*
 * Fetches the buses, drivers and conductors that can be assigned on one operating date and turns
 * them into lists for pickers. load sends the date to the options endpoint and drops the reply if
 * the host activity is finishing or destroyed. Otherwise it parses three JSON arrays into Opt
 * entries and passes the result to the Loaded callback; on failure the callback gets null options
 * with the raw result. The static helpers find, people, buses and labels only read those lists,
 * and blocked entries keep the server's reason so pickers can show it.
 */
package com.example.perjoda.ui.schedules;

import android.app.Activity;

import com.example.perjoda.api.ApiClient;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.common.PersonPicker;
import com.example.perjoda.util.Format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The assignable crew for one operating date — buses, drivers and conductors, each carrying the
 * {@code unavailable_reason} the server attached (null when free).
 */
final class CrewOptions {

    /** One pickable item. {@code reason} is null when it is free. */
    static final class Opt {
        /**
         * Server id; find and the picker items match on it, and people treats 0 as nothing picked.
         */
        final int id;
        final String label;
        final String reason;

        /** Buses only; 0 when the bus has no usual crew. */
        final int usualDriverId;
        final int usualConductorId;

        /**
         * Set only for buses, after construction, because buses() hands them to the picker
         * separately; driver and conductor entries leave both null.
         */
        String number;
        String plate;

        Opt(int id, String label, String reason, int usualDriverId, int usualConductorId) {
            this.id = id;
            this.label = label;
            this.reason = reason;
            this.usualDriverId = usualDriverId;
            this.usualConductorId = usualConductorId;
        }

        boolean free() { return reason == null; }
    }

    final String date;
    final List<Opt> buses = new ArrayList<>();
    final List<Opt> drivers = new ArrayList<>();
    final List<Opt> conductors = new ArrayList<>();

    private CrewOptions(String date) { this.date = date; }

    /** Fetch the options for {@code date}. {@code done} gets null {@link CrewOptions} on failure. */
    static void load(Activity host, String date, Loaded done) {
        Map<String, String> params = new HashMap<>();
        params.put("op_date", date);

        ApiClient.get(host, "api/portal/schedules/options.php", params, res -> {
            // A reply that arrives after the screen has gone returns here, so done is never called
            // in that case.
            if (host.isFinishing() || host.isDestroyed()) return;
            if (!res.success || res.data == null) {
                done.onLoaded(null, res);
                return;
            }
            CrewOptions options = new CrewOptions(date);

            // A missing array comes back null and the loop condition skips it, leaving that list
            // empty instead of failing.
            JSONArray buses = res.data.optJSONArray("buses");
            for (int i = 0; buses != null && i < buses.length(); i++) {
                JSONObject b = buses.optJSONObject(i);
                // A null plate becomes "" so the label gets no dangling separator: bus "12" with
                // plate "AB 123" reads "12 · AB 123", and with a null plate just "12".
                String plate = b.isNull("plate_number") ? "" : b.optString("plate_number");
                // optInt yields 0 for an absent or null usual id, which matches the rule that 0
                // means no usual crew.
                Opt bus = new Opt(b.optInt("id"),
                        b.optString("bus_number") + (plate.isEmpty() ? "" : " · " + plate),
                        reason(b),
                        b.optInt("usual_driver_id"),
                        b.optInt("usual_conductor_id"));
                bus.number = b.optString("bus_number");
                bus.plate = plate;
                options.buses.add(bus);
            }

            JSONArray drivers = res.data.optJSONArray("drivers");
            for (int i = 0; drivers != null && i < drivers.length(); i++) {
                JSONObject o = drivers.optJSONObject(i);
                options.drivers.add(new Opt(o.optInt("id"),
                        Format.titleCase(o.optString("name")), reason(o), 0, 0));
            }

            JSONArray conductors = res.data.optJSONArray("conductors");
            for (int i = 0; conductors != null && i < conductors.length(); i++) {
                JSONObject o = conductors.optJSONObject(i);
                options.conductors.add(new Opt(o.optInt("id"),
                        Format.titleCase(o.optString("name")), reason(o), 0, 0));
            }

            done.onLoaded(options, res);
        });
    }

    /**
     * isNull is checked first because optString turns a JSON null into the text "null"; this keeps
     * a free entry's reason null, so free() holds.
     */
    private static String reason(JSONObject o) {
        return o.isNull("unavailable_reason") ? null : o.optString("unavailable_reason");
    }

    /** The entry with that id, or {@code null} when none matches. */
    static Opt find(List<Opt> pool, int id) {
        // Linear scan; with duplicate ids the earlier entry wins.
        for (Opt o : pool) if (o.id == id) return o;
        return null;
    }

    /** Picker items; the one matching a non-zero {@code pickedId} is marked selected. */
    static List<PersonPicker.Item> people(List<Opt> pool, int pickedId) {
        List<PersonPicker.Item> items = new ArrayList<>();
        for (Opt o : pool) {
            // A pickedId of 0 selects nothing, even when an entry's id is 0.
            items.add(new PersonPicker.Item(o.id, o.label, o.reason,
                    pickedId != 0 && o.id == pickedId));
        }
        return items;
    }

    static List<PersonPicker.Item> buses(List<Opt> pool) {
        List<PersonPicker.Item> items = new ArrayList<>();
        for (Opt o : pool) {
            items.add(PersonPicker.Item.bus(o.id, o.number, o.plate, o.reason));
        }
        return items;
    }

    static List<String> labels(List<Opt> pool) {
        List<String> out = new ArrayList<>();
        for (Opt o : pool) {
            // Blocked entries get their reason after a wide dash, so label "X" with reason "R"
            // reads "X  —  R".
            out.add(o.free() ? o.label : o.label + "  —  " + o.reason);
        }
        return out;
    }

    interface Loaded { void onLoaded(CrewOptions options, ApiResult res); }
}
