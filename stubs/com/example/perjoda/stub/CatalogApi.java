// Stand-in for the app's REST server: the read-only catalog lists (routes, fares, stops, terminals, buses, ...).
package com.example.perjoda.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogApi {

    private CatalogApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/catalog/routes.php", req -> {
            req.need("routes.view");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject r : req.db.table("routes")) {
                if (status(req, r) && matches(req, r.optString("name"), r.optString("origin"), r.optString("destination"))) {
                    rows.add(fields(r, "id", "name", "origin", "destination", "fare", "discounted_fare", "status"));
                }
            }
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("GET", "api/portal/catalog/fareMatrix.php", req -> {
            req.need("farematrix.view");
            Db db = req.db;
            List<JSONObject> rows = new ArrayList<>();
            if (!req.param("franchise").isEmpty()) {
                if (db.find("franchises", req.intParam("franchise")) == null) throw new Res.Fail(404, "Franchise not found.");
                for (JSONObject f : db.where("fares", "franchise_id", req.intParam("franchise"))) {
                    if (matches(req, f.optString("origin"), f.optString("destination"))) {
                        rows.add(fields(f, "id", "origin", "destination", "amount", "discounted_amount"));
                    }
                }
                return Res.ok("OK", Res.page(req, rows));
            }
            for (JSONObject f : db.table("franchises")) {
                if (!matches(req, f.optString("name"), f.optString("route_description"), f.optString("applicant_name"),
                        f.optString("route_origin"), f.optString("route_destination"))) continue;
                int stops = stops(db, f.optString("route_origin"), f.optString("route_destination"));
                JSONObject row = fields(f, "id", "route_description", "applicant_name", "route_origin",
                        "route_destination", "status");
                Res.put(row, "stops", stops);
                Res.put(row, "priced", db.where("fares", "franchise_id", f.optInt("id")).size());
                Res.put(row, "total", stops * (stops - 1) / 2);
                rows.add(row);
            }
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("GET", "api/portal/catalog/routeStops.php", req -> {
            req.need("routestops.manage");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject s : sortedStops(req.db)) {
                if (matches(req, s.optString("name"))) rows.add(fields(s, "id", "name", "sort_order"));
            }
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("GET", "api/portal/catalog/terminals.php", req -> {
            req.need("terminals.view");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : req.db.table("terminals")) {
                if (status(req, t) && matches(req, t.optString("name"), t.optString("default_route_origin"))) {
                    rows.add(fields(t, "id", "name", "boarding_mode", "default_route_origin", "status"));
                }
            }
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("GET", "api/portal/catalog/buses.php", req -> {
            req.need("buses.view");
            String type = req.param("vehicle_type");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : req.db.table("buses")) {
                if ((type.isEmpty() || type.equals(b.optString("vehicle_type")))
                        && matches(req, b.optString("bus_number"), b.optString("plate_number"), b.optString("model"))) {
                    rows.add(fields(b, "id", "bus_number", "plate_number", "model", "vehicle_type", "capacity", "status"));
                }
            }
            rows.sort(Comparator.comparing(b -> b.optString("bus_number")));
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("GET", "api/portal/catalog/passengerTypes.php", req -> {
            req.need("passengertypes.view");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : req.db.table("passenger_types")) {
                if (status(req, p) && matches(req, p.optString("name"))) {
                    rows.add(fields(p, "id", "name", "discount_percent", "fare_mode", "articles", "sort_order", "status"));
                }
            }
            rows.sort(Comparator.comparingInt(p -> p.optInt("sort_order")));
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("GET", "api/portal/catalog/terminalDispatchers.php", req -> {
            req.need("accounts.create.terminal_dispatcher");
            Db db = req.db;
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject a : db.where("accounts", "role", "dispatcher")) {
                String terminals = String.join(", ", PeopleApi.terminalNames(db, a));
                if (!status(req, a) || !matches(req, a.optString("name"), a.optString("email"),
                        a.optString("employee_id"), terminals)) continue;
                JSONObject row = fields(a, "id", "name", "email", "status", "phone", "employee_id", "created_at");
                Res.put(row, "terminal_name", terminals);
                Res.put(row, "locked", a.optBoolean("is_locked"));
                rows.add(row);
            }
            rows.sort(Comparator.comparing(r -> r.optString("name")));
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("GET", "api/portal/catalog/devices.php", req -> {
            req.need("devices.view");
            Db db = req.db;
            List<JSONObject> rows = new ArrayList<>();
            int today = 0;
            for (JSONObject d : db.table("devices")) {
                String conductor = db.name("conductors", d.optInt("conductor_id"));
                if (!matches(req, d.optString("device_model"), d.optString("device_id"), conductor)) continue;
                JSONObject row = fields(d, "id", "device_model", "device_id", "last_seen_at", "first_seen_at");
                Res.put(row, "conductor", conductor == null ? "" : conductor);
                rows.add(row);
                if (d.optString("last_seen_at").startsWith(Db.today())) today++;
            }
            rows.sort(Comparator.comparing((JSONObject r) -> r.optString("last_seen_at")).reversed());
            JSONObject data = Res.page(req, rows);
            Res.put(data, "active_today", today);
            return Res.ok("OK", data);
        });
    }

    /** True when the "status" filter is empty or equals the row's status. */
    static boolean status(Req req, JSONObject row) {
        return req.param("status").isEmpty() || req.param("status").equals(row.optString("status"));
    }

    /** True when "search" is empty or any value contains it, ignoring case. */
    static boolean matches(Req req, String... values) {
        String search = req.param("search").toLowerCase(Locale.US);
        if (search.isEmpty()) return true;
        for (String v : values) {
            if (v != null && v.toLowerCase(Locale.US).contains(search)) return true;
        }
        return false;
    }

    /** A copy of the given fields of a row. */
    static JSONObject fields(JSONObject row, String... keys) {
        JSONObject out = new JSONObject();
        for (String k : keys) Res.put(out, k, row.opt(k));
        return out;
    }

    private static List<JSONObject> sortedStops(Db db) {
        List<JSONObject> stops = new ArrayList<>(db.table("route_stops"));
        stops.sort(Comparator.comparingInt((JSONObject s) -> s.optInt("route_id")).thenComparingInt(s -> s.optInt("sort_order")));
        return stops;
    }

    /** Stops from origin to destination along the stored stop order (0 when either is not a stop). */
    private static int stops(Db db, String origin, String destination) {
        int from = 0;
        int to = 0;
        for (JSONObject s : sortedStops(db)) {
            if (from == 0 && s.optString("name").equals(origin)) from = s.optInt("sort_order");
            if (to == 0 && s.optString("name").equals(destination)) to = s.optInt("sort_order");
        }
        return from == 0 || to == 0 ? 0 : Math.abs(to - from) + 1;
    }
}
