// Stand-in for the app's REST server: dispatch board, detail, release and cancel, driver check-in, alerts.
package com.example.perjoda.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class DispatchApi {

    private static final String[] BUCKETS = {"ready", "waiting_driver", "waiting_conductor", "waiting_both",
            "dispatched", "blocked", "completed"};

    private DispatchApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/dispatch/board.php", req -> {
            req.need("dispatch.view");
            List<JSONObject> all = boardItems(req.db);
            String bucket = req.param("bucket");
            String search = req.param("search").toLowerCase(Locale.US);
            JSONArray items = new JSONArray();
            for (JSONObject item : all) {
                if (!bucket.isEmpty() && !bucket.equals(item.optJSONObject("readiness").optString("code"))) continue;
                if (!search.isEmpty() && !searchText(item).contains(search)) continue;
                items.put(item);
            }
            JSONObject data = Res.obj("can_dispatch", req.canWrite("dispatch.release"),
                    "summary", summary(req.db, all), "items", items);
            String version = Integer.toHexString(data.toString().hashCode());
            if (version.equals(req.param("version"))) {
                return Res.ok("OK", Res.obj("server_time", Db.now(), "unchanged", true, "version", version));
            }
            Res.put(data, "server_time", Db.now());
            Res.put(data, "unchanged", false);
            Res.put(data, "version", version);
            return Res.ok("OK", data);
        });

        server.route("GET", "api/portal/dispatch/detail.php", req -> {
            req.need("dispatch.view");
            return Res.ok("OK", detail(req, schedule(req.db, req.intParam("schedule_id"))));
        });

        server.route("POST", "api/portal/dispatch/release.php", DispatchApi::release);

        server.route("POST", "api/portal/dispatch/cancel.php", req -> {
            req.needWrite("dispatch.cancel");
            Db db = req.db;
            JSONObject dispatch = db.find("dispatches", req.intParam("dispatch_id"));
            String reason = req.param("reason");
            if (dispatch == null) throw new Res.Fail(404, "Dispatch not found.");
            if (!"released".equals(dispatch.optString("status"))) throw new Res.Fail(409, "This dispatch is already cancelled.");
            if (reason.isEmpty()) throw new Res.Fail(422, "Give a reason for cancelling.", Res.obj("field", "reason"));
            JSONObject trip = db.find("trips", dispatch.optInt("trip_id"));
            if (trip != null && !"Departure".equals(trip.optString("status"))) {
                throw new Res.Fail(409, "The trip is already under way and can't be cancelled.");
            }
            if (trip != null) {
                db.delete("trips", trip.optInt("id"));
                db.table("busops").removeIf(e -> !e.isNull("trip_id") && e.optInt("trip_id") == trip.optInt("id"));
            }
            Res.put(dispatch, "status", "cancelled");
            Res.put(dispatch, "cancel_reason", reason);
            Res.put(dispatch, "cancelled_at", Db.now());
            Res.put(dispatch, "cancelled_by", req.accountId());
            Res.put(dispatch, "trip_id", null);
            JSONObject schedule = db.find("schedules", dispatch.optInt("schedule_id"));
            log(db, schedule.optInt("id"), "Dispatch cancelled", req.account, reason);
            db.audit(req.account, "cancel", "Dispatch cancelled", "Bus " + busNumber(db, schedule), reason, false);
            return Res.ok("Dispatch cancelled.", Res.obj("item", item(db, schedule)));
        });

        server.route("GET", "api/portal/dispatch/history.php", req -> {
            req.need("dispatch.view");
            Db db = req.db;
            String from = req.param("date_from").isEmpty() ? Db.opDay(-6) : req.param("date_from");
            String to = req.param("date_to").isEmpty() ? Db.opDay(0) : req.param("date_to");
            String state = req.param("state");
            JSONObject summary = Res.obj("completed", 0, "active_trip", 0, "awaiting_conductor", 0,
                    "cancelled", 0, "trip_cancelled", 0);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject d : db.table("dispatches")) {
                String day = Db.opDayOf(d.optString("released_at"));
                if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                JSONObject row = historyRow(db, d);
                String s = row.optString("state");
                Res.put(summary, s, summary.optInt(s) + 1);
                if (state.isEmpty() || state.equals(s)) rows.add(row);
            }
            rows.sort(Comparator.comparing((JSONObject r) -> r.optString("released_at")).reversed());
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", summary);
            return Res.ok("OK", data);
        });

        server.route("POST", "api/portal/driverattendance/checkIn.php", req -> {
            req.needWrite("driverattendance.manage");
            Db db = req.db;
            JSONObject driver = driver(db, req.intParam("driver_id"));
            if (checkIn(db, driver.optInt("id")) != null) {
                throw new Res.Fail(409, driver.optString("name") + " is already checked in.");
            }
            db.insert("driver_attendance", Res.obj("driver_id", driver.optInt("id"), "op_date", Db.today(),
                    "checked_in_at", Db.now(), "checked_in_by", req.accountId()));
            logDriverDay(db, driver, "Driver checked in", req.account);
            db.audit(req.account, "checkin", "Driver checked in", driver.optString("name"), "", false);
            return Res.ok(driver.optString("name") + " checked in.", null);
        });

        server.route("POST", "api/portal/driverattendance/checkOut.php", req -> {
            req.needWrite("driverattendance.manage");
            Db db = req.db;
            JSONObject driver = driver(db, req.intParam("driver_id"));
            JSONObject row = checkIn(db, driver.optInt("id"));
            if (row == null) throw new Res.Fail(409, driver.optString("name") + " is not checked in.");
            db.delete("driver_attendance", row.optInt("id"));
            logDriverDay(db, driver, "Driver check-in cleared", req.account);
            db.audit(req.account, "checkin", "Driver check-in cleared", driver.optString("name"), "", false);
            return Res.ok("Check-in cleared for " + driver.optString("name") + ".", null);
        });

        server.route("GET", "api/portal/alerts.php", req -> {
            req.need("dispatch.view");
            List<JSONObject> alerts = alerts(req.db);
            JSONObject counts = Res.obj("danger", 0, "warning", 0, "info", 0);
            for (JSONObject a : alerts) {
                Res.put(counts, a.optString("severity"), counts.optInt(a.optString("severity")) + 1);
            }
            JSONObject data = Res.page(req, alerts);
            Res.put(data, "counts", counts);
            return Res.ok("OK", data);
        });
    }

    // ---- release ----

    private static MockResponse release(Req req) {
        req.needWrite("dispatch.release");
        Db db = req.db;
        List<JSONObject> replay = db.where("dispatches", "idempotency_key", req.param("idempotency_key"));
        if (!req.param("idempotency_key").isEmpty() && !replay.isEmpty()) {
            JSONObject schedule = db.find("schedules", replay.get(0).optInt("schedule_id"));
            return Res.ok("Bus " + busNumber(db, schedule) + " is released.", Res.obj("item", item(db, schedule)));
        }
        JSONObject schedule = schedule(db, req.intParam("schedule_id"));
        String bus = busNumber(db, schedule);
        if (activeDispatch(db, schedule.optInt("id")) != null) {
            throw new Res.Fail(409, "Bus " + bus + " is already dispatched.");
        }
        if (!Db.today().equals(schedule.optString("op_date"))) {
            throw new Res.Fail(409, "Only today's schedules can be released.");
        }
        if ((!req.param("expected_driver_id").isEmpty() && req.intParam("expected_driver_id") != schedule.optInt("driver_id"))
                || (!req.param("expected_conductor_id").isEmpty()
                && req.intParam("expected_conductor_id") != schedule.optInt("conductor_id"))) {
            throw new Res.Fail(409, "The crew of this schedule has changed. Check it and try again.");
        }
        JSONObject readiness = readiness(db, schedule);
        if (!readiness.optBoolean("can_dispatch")) {
            String why = String.join("; ", strings(readiness.optJSONArray("blockers")));
            db.audit(req.account, "blocked", "Dispatch refused", "Bus " + bus, why, true);
            throw new Res.Fail(409, "Bus " + bus + " can't be released yet: " + why + ".");
        }
        int terminalId = req.intParam("terminal_id") > 0 ? req.intParam("terminal_id") : schedule.optInt("terminal_id");
        if (db.find("terminals", terminalId) == null) throw new Res.Fail(422, "Unknown terminal.");
        String origin = first(req.param("coverage_origin"), schedule.optString("coverage_origin"),
                db.find("terminals", terminalId).optString("default_route_origin"));
        String destination = first(req.param("coverage_destination"), schedule.optString("coverage_destination"), "");
        JSONObject route = null;
        for (JSONObject r : db.where("routes", "origin", origin)) {
            if (r.optString("destination").equals(destination)) route = r;
        }
        if (!req.param("coverage_destination").isEmpty() && route == null) {
            throw new Res.Fail(422, "No route runs from " + origin + " to " + destination + ".");
        }
        String now = Db.now();
        JSONObject trip = db.insert("trips", Res.obj("op_date", Db.opDay(0), "schedule_id", schedule.optInt("id"),
                "bus_id", schedule.optInt("bus_id"), "driver_id", schedule.optInt("driver_id"),
                "conductor_id", schedule.optInt("conductor_id"), "route_id", route == null ? null : route.optInt("id"),
                "origin", origin, "destination", destination, "status", "Departure", "started_at", now, "ended_at", null,
                "passenger_count", 0, "ticket_count", 0, "fare_total", 0, "cash_total", 0, "qr_total", 0,
                "terminal_count", 0, "terminal_fare_total", 0, "pickup_count", 0, "pickup_fare_total", 0,
                "dispatch_total", 0, "net_total", 0, "expected", 0, "actual", 0, "short_remit", 0, "excess_remit", 0));
        Res.put(trip, "trip_number", String.format(Locale.US, "T-%04d", trip.optInt("id")));
        db.insert("dispatches", Res.obj("schedule_id", schedule.optInt("id"), "status", "released",
                "released_at", now, "released_by", req.accountId(), "terminal_id", terminalId,
                "coverage_origin", origin, "coverage_destination", destination,
                "idempotency_key", req.param("idempotency_key"), "trip_id", trip.optInt("id"),
                "cancel_reason", null, "cancelled_at", null, "cancelled_by", null));
        boolean outToday = false;
        for (JSONObject e : BusOpsApi.eventsToday(db, schedule.optInt("bus_id"))) {
            if ("first_trip".equals(e.optString("event_type"))) outToday = true;
        }
        if (!outToday && db.settings().optBoolean("dispatcher_first_trip_enabled")) {
            db.insert("busops", Res.obj("bus_id", schedule.optInt("bus_id"), "event_type", "first_trip",
                    "event_time", now, "op_date", Db.opDay(0), "terminal_id", terminalId,
                    "driver_id", schedule.optInt("driver_id"), "conductor_id", schedule.optInt("conductor_id"),
                    "odometer", null, "fuel_level", null, "remarks", "", "recorded_by", req.accountId(),
                    "updated_by", null, "trip_id", trip.optInt("id")));
        }
        log(db, schedule.optInt("id"), "Released", req.account, null);
        db.audit(req.account, "dispatch", "First trip released", "Bus " + bus, origin + " to " + destination, false);
        return Res.ok("Bus " + bus + " released. First trip started.", Res.obj("item", item(db, schedule)));
    }

    // ---- schedule items ----

    /** Today's schedules as board items, earliest start first. */
    static List<JSONObject> boardItems(Db db) {
        List<JSONObject> schedules = db.where("schedules", "op_date", Db.today());
        schedules.sort(Comparator.comparing((JSONObject s) -> s.optString("start_at"))
                .thenComparing(s -> busNumber(db, s)));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject s : schedules) items.add(item(db, s));
        return items;
    }

    /** total plus one count per bucket. */
    static JSONObject summary(Db db, List<JSONObject> items) {
        JSONObject s = Res.obj("total", items.size());
        for (String b : BUCKETS) Res.put(s, b, 0);
        for (JSONObject item : items) {
            String code = item.optJSONObject("readiness").optString("code");
            if (s.has(code)) Res.put(s, code, s.optInt(code) + 1);
        }
        return s;
    }

    /** The schedule as the board and detail read it. */
    static JSONObject item(Db db, JSONObject schedule) {
        JSONObject bus = db.find("buses", schedule.optInt("bus_id"));
        JSONObject terminal = db.find("terminals", schedule.optInt("terminal_id"));
        JSONObject dispatch = activeDispatch(db, schedule.optInt("id"));
        JSONObject trip = dispatch == null ? null : latestTrip(db, schedule.optInt("id"));
        JSONObject driver = db.find("drivers", schedule.optInt("driver_id"));
        JSONObject conductor = db.find("conductors", schedule.optInt("conductor_id"));
        JSONObject checkIn = driver == null ? null : checkIn(db, driver.optInt("id"));
        JSONObject clock = conductor == null ? null : clockIn(db, conductor.optInt("id"));
        JSONObject shift = db.find("shifts", schedule.optInt("shift_id"));
        return Res.obj(
                "schedule_id", schedule.optInt("id"),
                "op_date", schedule.optString("op_date"),
                "start_at", schedule.optString("start_at"),
                "end_at", schedule.optString("end_at"),
                "status", schedule.optString("status"),
                "shift_name", shift == null ? null : shift.optString("name"),
                "bus", bus == null ? null : Res.obj("id", bus.optInt("id"), "bus_number", bus.optString("bus_number"),
                        "plate_number", bus.optString("plate_number"), "status", bus.optString("status")),
                "terminal", terminal == null ? null : Res.obj("id", terminal.optInt("id"), "name", terminal.optString("name")),
                "readiness", readiness(db, schedule),
                "driver", driver == null ? null : Res.obj("id", driver.optInt("id"), "name", driver.optString("name"),
                        "employee_id", driver.optString("employee_id"), "present", checkIn != null,
                        "checked_in_at", checkIn == null ? null : checkIn.optString("checked_in_at")),
                "conductor", conductor == null ? null : Res.obj("id", conductor.optInt("id"), "name", conductor.optString("name"),
                        "employee_id", conductor.optString("employee_id"), "present", clock != null,
                        "clocked_in_at", clock == null ? null : clock.optString("clock_in_at")),
                "dispatch", dispatch == null ? null : Res.obj("id", dispatch.optInt("id"),
                        "status", dispatch.optString("status"), "released_at", dispatch.optString("released_at"),
                        "released_by_name", text(db.name("accounts", dispatch.optInt("released_by")))),
                "trip", trip == null ? null : Res.obj("id", trip.optInt("id"), "status", trip.optString("status"),
                        "started_at", trip.optString("started_at"),
                        "ended_at", trip.isNull("ended_at") ? null : trip.optString("ended_at")),
                "coverage_origin", dispatch != null ? dispatch.optString("coverage_origin")
                        : schedule.isNull("coverage_origin") ? null : schedule.optString("coverage_origin"),
                "coverage_destination", dispatch != null ? dispatch.optString("coverage_destination")
                        : schedule.isNull("coverage_destination") ? "" : schedule.optString("coverage_destination"),
                "notes", schedule.optString("notes"),
                "cancel_reason", schedule.isNull("cancel_reason") ? "" : schedule.optString("cancel_reason"),
                "created_by_name", text(db.name("accounts", schedule.optInt("created_by"))),
                "updated_by_name", db.name("accounts", schedule.optInt("updated_by")),
                "updated_at", schedule.isNull("updated_at") ? null : schedule.optString("updated_at"));
    }

    /** code, label, tone, blockers and can_dispatch of a schedule. */
    static JSONObject readiness(Db db, JSONObject schedule) {
        List<String> blockers = new ArrayList<>();
        String code;
        if ("cancelled".equals(schedule.optString("status"))) {
            code = "cancelled";
        } else if (activeDispatch(db, schedule.optInt("id")) != null) {
            JSONObject trip = latestTrip(db, schedule.optInt("id"));
            code = trip != null && HomeApi.open(trip) ? "dispatched" : "completed";
        } else if (schedule.optString("op_date").compareTo(Db.today()) > 0) {
            code = "upcoming";
        } else if (schedule.optString("op_date").compareTo(Db.today()) < 0) {
            code = "not_dispatched";
        } else {
            JSONObject bus = db.find("buses", schedule.optInt("bus_id"));
            JSONObject driver = db.find("drivers", schedule.optInt("driver_id"));
            JSONObject conductor = db.find("conductors", schedule.optInt("conductor_id"));
            if (bus == null || !"Active".equals(bus.optString("status"))) {
                blockers.add("Bus " + busNumber(db, schedule) + ": " + (bus == null ? "missing" : bus.optString("status")));
            }
            if (driver == null || !"Active".equals(driver.optString("status"))) blockers.add("No active driver");
            if (conductor == null || !"Active".equals(conductor.optString("status"))) {
                blockers.add("No active conductor");
            } else if (conductor.optBoolean("is_locked")) {
                blockers.add("Conductor " + conductor.optString("name") + " is locked");
            }
            if (!blockers.isEmpty()) {
                code = "blocked";
            } else {
                boolean driverIn = checkIn(db, driver.optInt("id")) != null;
                boolean conductorIn = clockIn(db, conductor.optInt("id")) != null;
                if (!driverIn) blockers.add("Driver not checked in");
                if (!conductorIn) blockers.add("Conductor not clocked in");
                code = driverIn && conductorIn ? "ready" : driverIn ? "waiting_conductor"
                        : conductorIn ? "waiting_driver" : "waiting_both";
            }
        }
        String[] look = look(code, db, schedule);
        return Res.obj("code", code, "label", look[0], "tone", look[1], "blockers", Res.arr(blockers),
                "can_dispatch", "ready".equals(code));
    }

    private static String[] look(String code, Db db, JSONObject schedule) {
        switch (code) {
            case "ready": return new String[]{"Ready", "success"};
            case "waiting_driver": return new String[]{"Waiting for driver", "warning"};
            case "waiting_conductor": return new String[]{"Waiting for conductor", "warning"};
            case "waiting_both": return new String[]{"Waiting for crew", "warning"};
            case "blocked": return new String[]{"Blocked", "danger"};
            case "dispatched":
                JSONObject trip = latestTrip(db, schedule.optInt("id"));
                return new String[]{"Departure".equals(trip.optString("status")) ? "Awaiting conductor" : "On trip", "info"};
            case "completed": return new String[]{"Completed", "success"};
            case "upcoming": return new String[]{"Upcoming", "muted"};
            case "not_dispatched": return new String[]{"Not dispatched", "muted"};
            default: return new String[]{"Cancelled", "muted"};
        }
    }

    private static JSONObject detail(Req req, JSONObject schedule) {
        Db db = req.db;
        JSONObject item = item(db, schedule);
        JSONObject dispatch = item.optJSONObject("dispatch");
        JSONObject trip = item.optJSONObject("trip");
        JSONArray history = new JSONArray();
        List<JSONObject> log = db.where("schedule_log", "schedule_id", schedule.optInt("id"));
        log.sort(Comparator.comparing((JSONObject l) -> l.optString("created_at")).reversed());
        for (JSONObject l : log) {
            history.put(Res.obj("created_at", l.optString("created_at"), "label", l.optString("label"),
                    "actor_name", db.name("accounts", l.optInt("actor_id")),
                    "reason", l.isNull("reason") ? null : l.optString("reason")));
        }
        JSONObject data = Res.obj("item", item,
                "can_check_in", req.canWrite("driverattendance.manage"),
                "can_dispatch", req.canWrite("dispatch.release"),
                "can_cancel", req.canWrite("dispatch.cancel") && dispatch != null
                        && (trip == null || "Departure".equals(trip.optString("status"))),
                "history", history);
        if (dispatch == null && Db.today().equals(schedule.optString("op_date"))
                && !"cancelled".equals(schedule.optString("status"))) {
            Res.put(data, "start_choices", startChoices(req));
        }
        return data;
    }

    /** The user's terminals (all when none are assigned), every terminal, and the active routes. */
    private static JSONObject startChoices(Req req) {
        Db db = req.db;
        JSONArray mine = req.account.optJSONArray("terminal_ids");
        JSONArray frontline = new JSONArray();
        JSONArray all = new JSONArray();
        for (JSONObject t : db.where("terminals", "status", "Active")) {
            JSONObject choice = Res.obj("id", t.optInt("id"), "name", t.optString("name"),
                    "default_route_origin", t.isNull("default_route_origin") ? null : t.optString("default_route_origin"));
            all.put(choice);
            boolean assigned = mine == null || mine.length() == 0;
            for (int i = 0; mine != null && i < mine.length(); i++) {
                if (mine.optInt(i) == t.optInt("id")) assigned = true;
            }
            if (assigned) frontline.put(choice);
        }
        JSONArray coverage = new JSONArray();
        for (JSONObject r : db.where("routes", "status", "Active")) {
            coverage.put(Res.obj("origin", r.optString("origin"), "destination", r.optString("destination")));
        }
        return Res.obj("terminals", frontline, "all_terminals", all, "coverage", coverage);
    }

    private static JSONObject historyRow(Db db, JSONObject d) {
        JSONObject schedule = db.find("schedules", d.optInt("schedule_id"));
        JSONObject trip = "cancelled".equals(d.optString("status")) ? null : latestTrip(db, d.optInt("schedule_id"));
        String state;
        if ("cancelled".equals(d.optString("status"))) {
            state = "cancelled";
        } else if (trip == null || "Departure".equals(trip.optString("status"))) {
            state = "awaiting_conductor";
        } else if ("OnTrip".equals(trip.optString("status"))) {
            state = "active_trip";
        } else if ("Cancelled".equals(trip.optString("status"))) {
            state = "trip_cancelled";
        } else {
            state = "completed";
        }
        String label = state.equals("awaiting_conductor") ? "Awaiting conductor" : state.equals("active_trip") ? "On trip"
                : state.equals("trip_cancelled") ? "Trip cancelled" : state.equals("cancelled") ? "Cancelled" : "Completed";
        return Res.obj(
                "id", d.optInt("id"),
                "schedule_id", d.optInt("schedule_id"),
                "bus_number", busNumber(db, schedule),
                "released_at", d.optString("released_at"),
                "released_by_name", text(db.name("accounts", d.optInt("released_by"))),
                "driver_name", text(db.name("drivers", schedule.optInt("driver_id"))),
                "conductor_name", text(db.name("conductors", schedule.optInt("conductor_id"))),
                "state", state,
                "state_label", label,
                "cancel_reason", d.isNull("cancel_reason") ? "" : d.optString("cancel_reason"),
                "trip_id", trip == null ? null : trip.optInt("id"),
                "trip_started_at", trip == null ? "" : trip.optString("started_at"),
                "trip_ended_at", trip == null || trip.isNull("ended_at") ? "" : trip.optString("ended_at"));
    }

    // ---- alerts ----

    /** Crews missing or late, buses not out after the cutoff, open trips and refused releases; worst first. */
    private static List<JSONObject> alerts(Db db) {
        List<JSONObject> out = new ArrayList<>();
        String now = Db.now();
        for (JSONObject item : boardItems(db)) {
            JSONObject r = item.optJSONObject("readiness");
            String code = r.optString("code");
            if (!code.equals("blocked") && !code.startsWith("waiting")) continue;
            String severity = code.equals("blocked") ? "danger"
                    : now.compareTo(item.optString("start_at")) >= 0 ? "warning" : "info";
            out.add(alert(severity, "Bus " + item.optJSONObject("bus").optString("bus_number") + ": " + r.optString("label"),
                    String.join("; ", strings(r.optJSONArray("blockers"))), item.optString("start_at"),
                    item.optInt("schedule_id"), 0, "crew"));
        }
        for (JSONObject row : BusOpsApi.board(db)) {
            if ("not_out".equals(row.optString("status")) && row.optBoolean("late")) {
                out.add(alert("warning", "Bus " + row.optString("bus_number") + " has not rolled out",
                        "Cutoff " + BusOpsApi.cutoff(db), Db.onOpDay(Db.opDay(0), BusOpsApi.cutoff(db)), 0, 0, "rollout"));
            }
        }
        for (JSONObject t : db.table("trips")) {
            if (!HomeApi.open(t)) continue;
            boolean stale = t.optString("op_date").compareTo(Db.opDay(0)) < 0;
            out.add(alert(stale ? "danger" : "info",
                    "Trip " + t.optString("trip_number") + (stale ? " is still open" : " in progress"),
                    "Bus " + text(db.find("buses", t.optInt("bus_id")).optString("bus_number")) + " · "
                            + t.optString("origin") + " to " + t.optString("destination"),
                    t.optString("started_at"), 0, t.optInt("id"), "trip"));
        }
        for (JSONObject a : db.where("audit", "kind", "blocked")) {
            if (!a.optString("created_at").startsWith(Db.today())) continue;
            out.add(alert("warning", a.optString("label"), a.optString("subject") + ": " + a.optString("detail"),
                    a.optString("created_at"), 0, 0, "refused"));
        }
        List<String> order = List.of("danger", "warning", "info");
        out.sort(Comparator.comparing((JSONObject a) -> order.indexOf(a.optString("severity")))
                .thenComparing(Comparator.comparing((JSONObject a) -> a.optString("at")).reversed()));
        return out;
    }

    private static JSONObject alert(String severity, String title, String detail, String at, int scheduleId,
                                    int tripId, String type) {
        return Res.obj("severity", severity, "title", title, "detail", detail, "at", at,
                "schedule_id", scheduleId, "trip_id", tripId, "type", type);
    }

    // ---- lookups ----

    private static JSONObject schedule(Db db, int id) {
        JSONObject schedule = db.find("schedules", id);
        if (schedule == null) throw new Res.Fail(404, "Schedule not found.");
        return schedule;
    }

    private static JSONObject driver(Db db, int id) {
        JSONObject driver = db.find("drivers", id);
        if (driver == null) throw new Res.Fail(404, "Driver not found.");
        return driver;
    }

    static JSONObject activeDispatch(Db db, int scheduleId) {
        for (JSONObject d : db.where("dispatches", "schedule_id", scheduleId)) {
            if ("released".equals(d.optString("status"))) return d;
        }
        return null;
    }

    static JSONObject latestTrip(Db db, int scheduleId) {
        JSONObject latest = null;
        for (JSONObject t : db.where("trips", "schedule_id", scheduleId)) {
            if (latest == null || t.optInt("id") > latest.optInt("id")) latest = t;
        }
        return latest;
    }

    /** Today's check-in of the driver, or null. */
    static JSONObject checkIn(Db db, int driverId) {
        for (JSONObject row : db.where("driver_attendance", "driver_id", driverId)) {
            if (Db.today().equals(row.optString("op_date"))) return row;
        }
        return null;
    }

    /** The conductor's open clock-in of today, or null. */
    static JSONObject clockIn(Db db, int conductorId) {
        for (JSONObject row : db.where("attendance", "conductor_id", conductorId)) {
            if (row.optString("clock_in_at").startsWith(Db.today()) && row.isNull("clock_out_at")) return row;
        }
        return null;
    }

    private static void log(Db db, int scheduleId, String label, JSONObject actor, String reason) {
        db.insert("schedule_log", Res.obj("schedule_id", scheduleId, "created_at", Db.now(), "label", label,
                "actor_id", actor.optInt("id"), "reason", reason));
    }

    /** Logs on each of the driver's schedules today. */
    private static void logDriverDay(Db db, JSONObject driver, String label, JSONObject actor) {
        for (JSONObject s : db.where("schedules", "driver_id", driver.optInt("id"))) {
            if (Db.today().equals(s.optString("op_date"))) log(db, s.optInt("id"), label, actor, null);
        }
    }

    private static String busNumber(Db db, JSONObject schedule) {
        JSONObject bus = db.find("buses", schedule.optInt("bus_id"));
        return bus == null ? "?" : bus.optString("bus_number");
    }

    private static String searchText(JSONObject item) {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[]{"bus", "driver", "conductor", "terminal"}) {
            JSONObject o = item.optJSONObject(key);
            if (o != null) sb.append(o.optString("bus_number")).append(' ').append(o.optString("plate_number"))
                    .append(' ').append(o.optString("name")).append(' ');
        }
        return sb.toString().toLowerCase(Locale.US);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static String first(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty() && !"null".equals(v)) return v;
        }
        return "";
    }

    /** A name that is never null (the app shows "" for a missing one). */
    private static String text(String name) {
        return name == null ? "" : name;
    }
}
