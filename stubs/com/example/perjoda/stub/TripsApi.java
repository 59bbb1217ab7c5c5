// Stand-in for the app's REST server: trip monitoring (the trips list and force-end).
package com.example.perjoda.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

final class TripsApi {

    private TripsApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/trips/list.php", req -> {
            req.need("tripmonitoring.view");
            Db db = req.db;
            JSONObject summary = Res.obj("in_progress", 0, "arrived_today", 0, "cancelled", 0);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : db.table("trips")) {
                String status = t.optString("status");
                boolean today = Db.opDay(0).equals(t.optString("op_date"));
                if (HomeApi.open(t)) count(summary, "in_progress");
                if (today && "Arrived".equals(status)) count(summary, "arrived_today");
                if (today && "Cancelled".equals(status)) count(summary, "cancelled");
                JSONObject row = row(db, t);
                if (CatalogApi.status(req, t) && CatalogApi.matches(req, t.optString("trip_number"),
                        row.optString("bus_number"), row.optString("conductor_name"))) {
                    rows.add(row);
                }
            }
            rows.sort(Comparator.comparing((JSONObject r) -> r.optString("started_at")).reversed());
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", summary);
            return Res.ok("OK", data);
        });

        server.route("POST", "api/portal/trips/forceEnd.php", req -> {
            req.needWrite("tripmonitoring.forceend");
            Db db = req.db;
            JSONObject trip = db.find("trips", req.intParam("id"));
            if (trip == null) throw new Res.Fail(404, "Trip not found.");
            if (!HomeApi.open(trip)) throw new Res.Fail(409, "Trip " + trip.optString("trip_number") + " has already ended.");
            Res.put(trip, "status", "Arrived");
            Res.put(trip, "ended_at", Db.now());
            Res.put(trip, "force_ended", true);
            db.audit(req.account, "trip", "Trip force-ended", "Trip " + trip.optString("trip_number"),
                    trip.optString("origin") + " to " + trip.optString("destination"), true);
            return Res.ok("Trip " + trip.optString("trip_number") + " ended.", Res.obj("item", row(db, trip)));
        });
    }

    private static void count(JSONObject summary, String key) {
        Res.put(summary, key, summary.optInt(key) + 1);
    }

    /** A trip as the trips screen reads it. */
    private static JSONObject row(Db db, JSONObject t) {
        JSONObject bus = db.find("buses", t.optInt("bus_id"));
        String conductor = db.name("conductors", t.optInt("conductor_id"));
        String driver = db.name("drivers", t.optInt("driver_id"));
        return Res.obj(
                "id", t.optInt("id"),
                "trip_number", t.optString("trip_number"),
                "bus_number", bus == null ? "" : bus.optString("bus_number"),
                "conductor_name", conductor == null ? "" : conductor,
                "driver_name", driver == null ? "" : driver,
                "origin", t.optString("origin"),
                "destination", t.optString("destination"),
                "status", t.optString("status"),
                "started_at", t.optString("started_at"),
                "ended_at", t.isNull("ended_at") ? null : t.optString("ended_at"),
                "passenger_count", t.optInt("passenger_count"),
                "fare_total", t.optDouble("fare_total", 0),
                "force_ended", t.optBoolean("force_ended"));
    }
}
