// Stand-in for the app's REST server: what Home reads (profile, options, dashboard, income).
package com.example.perjoda.stub;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeApi {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d", Locale.US);
    private static final DateTimeFormatter DAY_YEAR = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US);

    private HomeApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/me.php", req -> {
            Db db = req.db;
            JSONObject s = db.settings();
            return Res.ok("OK", Res.obj(
                    "user", AuthApi.user(db, req.account),
                    "permissions", Res.arr(new ArrayList<>(db.permissions(req.account))),
                    "features", Res.obj(
                            "scheduling", s.optBoolean("scheduling_enabled"),
                            "dispatcher_first_trip", s.optBoolean("dispatcher_first_trip_enabled")),
                    "organization", Res.obj("name", s.optString("organization_name")),
                    "stats", stats(req)));
        });

        server.route("GET", "api/portal/options.php", req -> Res.ok("OK", options(req)));

        server.route("GET", "api/portal/dashboard/summary.php", req -> {
            req.need("dashboard.view");
            Db db = req.db;
            int days = req.intParam("days") > 0 ? req.intParam("days") : 7;
            JSONArray points = new JSONArray();
            for (int i = days - 1; i >= 0; i--) {
                String d = Db.opDay(-i);
                points.put(Res.obj("date", d, "income", sum(trips(db, d, d), "fare_total")));
            }
            Set<Integer> live = new HashSet<>();
            int discrepancies = 0;
            for (JSONObject t : db.table("trips")) {
                if (open(t)) live.add(t.optInt("bus_id"));
            }
            List<JSONObject> today = trips(db, Db.opDay(0), Db.opDay(0));
            for (JSONObject t : today) {
                if (t.optDouble("short_remit") > 0 || t.optDouble("excess_remit") > 0) discrepancies++;
            }
            return Res.ok("OK", Res.obj(
                    "periods", Res.obj(
                            "today", period(db, Db.opDay(0)),
                            "week", period(db, weekStart()),
                            "month", period(db, monthStart())),
                    "trend", Res.obj("points", points),
                    "kpis", Res.obj(
                            "active_buses", live.size(),
                            "discrepancies", discrepancies,
                            "short_today", sum(today, "short_remit")),
                    "rollout", rollout(db)));
        });

        server.route("GET", "api/portal/income.php", req -> {
            req.need("income.view");
            Db db = req.db;
            return Res.ok("OK", Res.obj(
                    "today", income(db, Db.opDay(0)),
                    "week", income(db, weekStart()),
                    "month", income(db, monthStart())));
        });

        server.route("GET", "api/portal/fleetIncome.php", req -> {
            req.need("income.view");
            Db db = req.db;
            String period = req.param("period");
            LocalDate today = LocalDate.parse(Db.opDay(0));
            String from;
            String label;
            if ("weekly".equals(period)) {
                from = weekStart();
                label = LocalDate.parse(from).format(DAY) + " - " + today.format(DAY_YEAR);
            } else if ("monthly".equals(period)) {
                from = monthStart();
                label = today.format(MONTH);
            } else {
                from = Db.opDay(0);
                label = today.format(DAY_YEAR);
            }
            List<JSONObject> trips = trips(db, from, Db.opDay(0));
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject bus : db.table("buses")) {
                List<JSONObject> own = new ArrayList<>();
                for (JSONObject t : trips) {
                    if (t.optInt("bus_id") == bus.optInt("id")) own.add(t);
                }
                if (own.isEmpty()) continue;
                items.add(Res.obj(
                        "bus_id", bus.optInt("id"),
                        "bus_number", bus.optString("bus_number"),
                        "plate_number", bus.optString("plate_number"),
                        "trip_count", own.size(),
                        "income", sum(own, "fare_total")));
            }
            items.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble("income")).reversed());
            return Res.ok("OK", Res.obj(
                    "period", period.isEmpty() ? "daily" : period,
                    "from", from,
                    "to", Db.opDay(0),
                    "range_label", label,
                    "total_income", sum(trips, "fare_total"),
                    "total_trips", trips.size(),
                    "items", Res.arr(items)));
        });
    }

    // ---- figures ----

    static String weekStart() {
        LocalDate today = LocalDate.parse(Db.opDay(0));
        return today.minusDays(today.getDayOfWeek().getValue() - 1).toString();
    }

    static String monthStart() {
        return LocalDate.parse(Db.opDay(0)).withDayOfMonth(1).toString();
    }

    static boolean open(JSONObject trip) {
        return "Departure".equals(trip.optString("status")) || "OnTrip".equals(trip.optString("status"));
    }

    /** Trips of op days from..to (inclusive), cancelled ones left out. */
    static List<JSONObject> trips(Db db, String from, String to) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : db.table("trips")) {
            String day = t.optString("op_date");
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0 && !"Cancelled".equals(t.optString("status"))) {
                out.add(t);
            }
        }
        return out;
    }

    static double sum(List<JSONObject> rows, String key) {
        double total = 0;
        for (JSONObject row : rows) total += row.optDouble(key, 0);
        return total;
    }

    private static JSONObject income(Db db, String from) {
        return Res.obj("income", sum(trips(db, from, Db.opDay(0)), "fare_total"), "from", from, "to", Db.opDay(0));
    }

    /** One dashboard period from a day to today. */
    private static JSONObject period(Db db, String from) {
        List<JSONObject> trips = trips(db, from, Db.opDay(0));
        double expenses = 0;
        for (JSONObject e : db.table("expenses")) {
            String day = e.optString("op_date");
            if ("Active".equals(e.optString("status")) && day.compareTo(from) >= 0 && day.compareTo(Db.opDay(0)) <= 0) {
                expenses += e.optDouble("amount", 0);
            }
        }
        double income = sum(trips, "fare_total");
        return Res.obj(
                "income", income,
                "from", from,
                "to", Db.opDay(0),
                "cash", sum(trips, "cash_total"),
                "qr", sum(trips, "qr_total"),
                "trips", trips.size(),
                "tickets", (int) sum(trips, "ticket_count"),
                "passengers", (int) sum(trips, "passenger_count"),
                "expenses", expenses,
                "net", income - expenses,
                "remittances", sum(trips, "actual"),
                "remittance_short", sum(trips, "short_remit"));
    }

    private static JSONObject rollout(Db db) {
        JSONArray buses = new JSONArray();
        int out = 0;
        int late = 0;
        for (JSONObject row : BusOpsApi.board(db)) {
            if ("maintenance".equals(row.optString("status"))) continue;
            JSONObject first = row.optJSONObject("first_trip");
            if (first != null) out++;
            if (row.optBoolean("late")) late++;
            JSONObject crew = row.optJSONObject("suggested_crew");
            String driver = first != null ? first.optString("driver_name")
                    : crew != null && !crew.isNull("driver_name") ? crew.optString("driver_name") : null;
            buses.put(Res.obj(
                    "bus_number", row.optString("bus_number"),
                    "first_trip_time", first == null ? null : first.optString("event_time").substring(11, 16),
                    "late", row.optBoolean("late"),
                    "driver_name", driver));
        }
        return Res.obj("cutoff", BusOpsApi.cutoff(db), "rolled_out", out, "late", late, "buses", buses);
    }

    // ---- me.php stats ----

    private static JSONObject stats(Req req) {
        Db db = req.db;
        String today = Db.today();
        JSONObject stats = new JSONObject();
        if (req.has("dispatch.view")) {
            Res.put(stats, "dispatch", DispatchApi.summary(db, DispatchApi.boardItems(db)));
        }
        if (req.has("schedules.view")) {
            int upcoming = 0;
            for (JSONObject s : db.table("schedules")) {
                if (s.optString("op_date").compareTo(today) > 0 && "scheduled".equals(s.optString("status"))) upcoming++;
            }
            Res.put(stats, "schedules_upcoming", upcoming);
        }
        if (req.has("schedules.manage")) {
            Res.put(stats, "plan", Res.obj("today", plan(db, today), "tomorrow", plan(db, Db.date(1))));
        }
        if (req.has("portal.accounts.manage")) {
            int accounts = 0;
            int locked = 0;
            int portal = 0;
            int pending = 0;
            for (JSONObject a : db.table("accounts")) {
                if ("conductor".equals(a.optString("role"))) continue;
                accounts++;
                if (a.optBoolean("is_locked")) locked++;
                if (Set.of("chairman", "vice_chairman", "operations_manager", "dispatcher").contains(a.optString("role"))) {
                    portal++;
                    if (a.optBoolean("must_change_password")) pending++;
                }
            }
            Res.put(stats, "app_accounts", accounts);
            Res.put(stats, "app_accounts_locked", locked);
            Res.put(stats, "portal_accounts", portal);
            Res.put(stats, "portal_accounts_pending", pending);
            Res.put(stats, "portal_conductors", db.where("conductors", "portal_access", true).size());
        }
        if (req.has("portal.audit.view")) {
            int audit = 0;
            int refused = 0;
            for (JSONObject a : db.table("audit")) {
                if (!a.optString("created_at").startsWith(today)) continue;
                audit++;
                if ("blocked".equals(a.optString("kind"))) refused++;
            }
            Res.put(stats, "audit_today", audit);
            Res.put(stats, "dispatch_refused_today", refused);
        }
        if (req.has("busops.view") || req.has("busops.record")) {
            JSONObject s = BusOpsApi.summary(BusOpsApi.board(db));
            Res.put(stats, "busops_out", s.optInt("out"));
            Res.put(stats, "busops_not_out", s.optInt("not_out"));
            Res.put(stats, "busops_late", s.optInt("late"));
            Res.put(stats, "busops_breakdown", s.optInt("breakdown"));
            Res.put(stats, "busops_cutoff", BusOpsApi.cutoff(db));
        }
        if (req.has("tripmonitoring.view")) {
            int running = 0;
            int arrived = 0;
            for (JSONObject t : db.table("trips")) {
                if (open(t)) running++;
                if ("Arrived".equals(t.optString("status")) && t.optString("ended_at").startsWith(today)) arrived++;
            }
            Res.put(stats, "trips_in_progress", running);
            Res.put(stats, "trips_arrived_today", arrived);
        }
        if (req.has("attendance.view")) {
            int onDuty = 0;
            for (JSONObject a : db.table("attendance")) {
                if (a.isNull("clock_out_at")) onDuty++;
            }
            Res.put(stats, "on_duty_now", onDuty);
        }
        if (req.has("conductors.view")) {
            Res.put(stats, "conductors", db.table("conductors").size());
            Res.put(stats, "conductors_locked", db.where("conductors", "is_locked", true).size());
        }
        if (req.has("drivers.view")) {
            Res.put(stats, "drivers", db.table("drivers").size());
        }
        if (req.has("thermalprinters.view")) {
            Res.put(stats, "printers", db.table("printers").size());
            Res.put(stats, "printers_active", db.where("printers", "status", "Active").size());
        }
        return stats;
    }

    /** Active buses of a day and how many of them have a schedule. */
    private static JSONObject plan(Db db, String day) {
        List<JSONObject> buses = db.where("buses", "status", "Active");
        Set<Integer> scheduled = new HashSet<>();
        for (JSONObject s : db.where("schedules", "op_date", day)) {
            if ("scheduled".equals(s.optString("status"))) scheduled.add(s.optInt("bus_id"));
        }
        int covered = 0;
        for (JSONObject bus : buses) {
            if (scheduled.contains(bus.optInt("id"))) covered++;
        }
        return Res.obj("date", day, "buses", buses.size(), "scheduled", covered, "unscheduled", buses.size() - covered);
    }

    // ---- options.php ----

    private static JSONObject options(Req req) {
        Db db = req.db;
        JSONArray buses = new JSONArray();
        for (JSONObject bus : db.table("buses")) {
            List<JSONObject> printers = db.where("printers", "bus_id", bus.optInt("id"));
            buses.put(Res.obj(
                    "id", bus.optInt("id"),
                    "bus_number", bus.optString("bus_number"),
                    "plate_number", bus.optString("plate_number"),
                    "thermal_printer_id", printers.isEmpty() ? null : printers.get(0).optInt("id")));
        }
        JSONArray drivers = new JSONArray();
        for (JSONObject d : db.where("drivers", "status", "Active")) {
            boolean busy = false;
            for (JSONObject t : db.where("trips", "driver_id", d.optInt("id"))) {
                if (open(t)) busy = true;
            }
            drivers.put(Res.obj("id", d.optInt("id"), "name", d.optString("name"), "busy", busy,
                    "first_trip_bus_id", firstTripBus(db, "driver_id", d.optInt("id"))));
        }
        JSONArray conductors = new JSONArray();
        for (JSONObject c : db.where("conductors", "status", "Active")) {
            JSONArray busIds = c.optJSONArray("bus_ids");
            conductors.put(Res.obj("id", c.optInt("id"), "name", c.optString("name"),
                    "locked", c.optBoolean("is_locked"),
                    "bus_id", busIds != null && busIds.length() > 0 ? busIds.optInt(0) : null,
                    "first_trip_bus_id", firstTripBus(db, "conductor_id", c.optInt("id"))));
        }
        return Res.obj(
                "sexes", rows(db, "sexes", "id", "name"),
                "buses", buses,
                "franchises", rows(db, "franchises", "id", "name"),
                "terminals", rows(db, "terminals", "id", "name"),
                "my_terminals", req.account.optJSONArray("terminal_ids") == null
                        ? new JSONArray() : req.account.optJSONArray("terminal_ids"),
                "drivers", drivers,
                "conductors", conductors);
    }

    /** The bus whose first trip today carries this driver or conductor, or null. */
    private static Integer firstTripBus(Db db, String key, int id) {
        for (JSONObject e : db.where("busops", key, id)) {
            if (Db.opDay(0).equals(e.optString("op_date")) && "first_trip".equals(e.optString("event_type"))) {
                return e.optInt("bus_id");
            }
        }
        return null;
    }

    /** The given fields of every row of a table. */
    private static JSONArray rows(Db db, String table, String... keys) {
        JSONArray out = new JSONArray();
        for (JSONObject row : db.table(table)) {
            JSONObject o = new JSONObject();
            for (String k : keys) Res.put(o, k, row.opt(k));
            out.put(o);
        }
        return out;
    }
}
