// Stand-in for the app's REST server: bus operations (today's roll-out board and the cutoff setting).
package com.example.perjoda.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class BusOpsApi {

    /** Event types and how messages name them. */
    private static final Map<String, String> EVENTS = Map.of("first_trip", "First trip", "last_trip", "Last trip",
            "back_in_service", "Back in service", "breakdown", "Breakdown", "note", "Note");

    private BusOpsApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/busops/today.php", req -> {
            req.need("busops.view", "busops.record");
            Db db = req.db;
            int terminalId = req.intParam("terminal_id");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : board(db)) {
                if (terminalId == 0 || db.find("buses", row.optInt("bus_id")).optInt("terminal_id") == terminalId) {
                    rows.add(row);
                }
            }
            JSONObject data = Res.page(req, rows);
            Res.put(data, "can_record", req.canWrite("busops.record"));
            Res.put(data, "cutoff", cutoff(db));
            Res.put(data, "op_date", Db.opDay(0));
            Res.put(data, "summary", summary(rows));
            return Res.ok("OK", data);
        });

        server.route("GET", "api/portal/busops/settings.php", req -> {
            req.need("busops.view", "busops.record", "dashboard.view");
            return Res.ok("OK", Res.obj("cutoff", cutoff(req.db)));
        });

        server.route("POST", "api/portal/busops/settings.php", req -> {
            String role = req.account.optString("role");
            if (req.readOnly() || !("general_manager".equals(role) || "super_admin".equals(role))) {
                throw new Res.Fail(403, "Only a general manager or super admin can change the cutoff.");
            }
            String cutoff = req.param("cutoff");
            if (!cutoff.matches("^([01]\\d|2[0-3]):[0-5]\\d$")) {
                throw new Res.Fail(422, "Enter the cutoff as HH:mm.", Res.obj("field", "cutoff"));
            }
            Res.put(req.db.settings(), "busops_cutoff", cutoff);
            req.db.audit(req.account, "setting", "Rollout cutoff changed", "busops_cutoff", cutoff, false);
            return Res.ok("Rollout cutoff set to " + cutoff + ".", Res.obj("cutoff", cutoff));
        });

        server.route("GET", "api/portal/busops/list.php", req -> {
            req.need("busops.view", "busops.record");
            Db db = req.db;
            String from = req.param("date_from").isEmpty() ? Db.opDay(-6) : req.param("date_from");
            String to = req.param("date_to").isEmpty() ? Db.opDay(0) : req.param("date_to");
            int terminalId = req.intParam("terminal_id");
            List<JSONObject> events = new ArrayList<>();
            for (JSONObject e : db.table("busops")) {
                String day = e.optString("op_date");
                if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                if (terminalId > 0 && e.optInt("terminal_id") != terminalId) continue;
                events.add(e);
            }
            events.sort(Comparator.comparing((JSONObject e) -> e.optString("event_time")).reversed());
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject e : events) rows.add(event(db, e));
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("POST", "api/portal/busops/record.php", req -> {
            req.needWrite("busops.record");
            Db db = req.db;
            JSONObject bus = db.find("buses", req.intParam("bus_id"));
            String type = req.param("event_type");
            if (bus == null) throw new Res.Fail(422, "Pick a bus.", Res.obj("field", "bus_id"));
            if (!EVENTS.containsKey(type)) throw new Res.Fail(422, "Unknown event type.", Res.obj("field", "event_type"));
            String number = bus.optString("bus_number");
            String status = "maintenance";
            for (JSONObject row : board(db)) {
                if (row.optInt("bus_id") == bus.optInt("id")) status = row.optString("status");
            }
            String refused = status.equals("maintenance") && !type.equals("note") ? "is in maintenance"
                    : type.equals("first_trip") && !status.equals("not_out") ? "has already rolled out today"
                    : (type.equals("last_trip") || type.equals("breakdown")) && status.equals("not_out") ? "hasn't rolled out today"
                    : type.equals("last_trip") && status.equals("garaged") ? "is already garaged"
                    : type.equals("breakdown") && status.equals("breakdown") ? "is already broken down"
                    : type.equals("back_in_service") && !status.equals("breakdown") ? "is not broken down" : null;
            if (refused != null) throw new Res.Fail(409, "Bus " + number + " " + refused + ".");
            if (type.equals("first_trip") && db.settings().optBoolean("dispatch_required_for_first_trip")
                    && !releasedToday(db, bus.optInt("id"))) {
                throw new Res.Fail(409, "Bus " + number + " needs a dispatch release before its first trip.");
            }
            JSONObject e = Res.obj("bus_id", bus.optInt("id"), "event_type", type, "op_date", Db.opDay(0),
                    "recorded_by", req.accountId(), "updated_by", null, "trip_id", null);
            fill(req, e);
            db.insert("busops", e);
            db.audit(req.account, "busops", EVENTS.get(type) + " recorded", "Bus " + number, e.optString("remarks"), false);
            return Res.ok("Bus " + number + ": " + EVENTS.get(type).toLowerCase(Locale.US) + " recorded.",
                    Res.obj("record", event(db, e)));
        });

        server.route("POST", "api/portal/busops/edit.php", req -> {
            req.needWrite("busops.correct");
            Db db = req.db;
            JSONObject e = db.find("busops", req.intParam("id"));
            if (e == null) throw new Res.Fail(404, "Event not found.");
            fill(req, e);
            Res.put(e, "updated_by", req.accountId());
            JSONObject row = event(db, e);
            db.audit(req.account, "busops", EVENTS.get(e.optString("event_type")) + " edited",
                    "Bus " + row.optString("bus_number"), e.optString("event_time"), false);
            return Res.ok("Event updated.", Res.obj("record", row));
        });

        server.route("POST", "api/portal/busops/delete.php", req -> {
            req.needWrite("busops.correct");
            Db db = req.db;
            JSONObject e = db.find("busops", req.intParam("id"));
            if (e == null) throw new Res.Fail(404, "Event not found.");
            JSONObject row = event(db, e);
            db.delete("busops", e.optInt("id"));
            db.audit(req.account, "delete", EVENTS.get(e.optString("event_type")) + " deleted",
                    "Bus " + row.optString("bus_number"), e.optString("event_time"), true);
            return Res.ok("Event deleted.", null);
        });
    }

    /** Sets event_time (HH:mm of the event's operational day, "" keeps it or means now), terminal, crew, readings and remarks. */
    private static void fill(Req req, JSONObject e) {
        Db db = req.db;
        String time = req.param("event_time");
        if (!time.isEmpty() && !time.matches("^([01]\\d|2[0-3]):[0-5]\\d$")) {
            throw new Res.Fail(422, "Enter the time as HH:mm.", Res.obj("field", "event_time"));
        }
        String at = time.isEmpty() ? e.optString("event_time", Db.now()) : Db.onOpDay(e.optString("op_date"), time);
        if (at.compareTo(Db.now()) > 0) {
            throw new Res.Fail(422, "The event time can't be later than now.", Res.obj("field", "event_time"));
        }
        String[][] refs = {{"terminal_id", "terminals", "terminal"}, {"driver_id", "drivers", "driver"},
                {"conductor_id", "conductors", "conductor"}};
        for (String[] ref : refs) {
            if (req.intParam(ref[0]) != 0 && req.db.find(ref[1], req.intParam(ref[0])) == null) {
                throw new Res.Fail(422, "Unknown " + ref[2] + ".", Res.obj("field", ref[0]));
            }
        }
        Integer odometer = reading(req, "odometer", Integer.MAX_VALUE, "Enter the odometer in whole km.");
        Integer fuel = reading(req, "fuel_level", 100, "Enter the fuel level as 0 to 100%.");
        Res.put(e, "event_time", at);
        Res.put(e, "terminal_id", req.intParam("terminal_id"));
        Res.put(e, "driver_id", req.intParam("driver_id"));
        Res.put(e, "conductor_id", req.intParam("conductor_id"));
        Res.put(e, "odometer", odometer);
        Res.put(e, "fuel_level", fuel);
        Res.put(e, "remarks", req.param("remarks"));
    }

    /** A whole number 0..max, or null when left empty. */
    private static Integer reading(Req req, String name, int max, String message) {
        if (req.param(name).isEmpty()) return null;
        try {
            int v = Integer.parseInt(req.param(name));
            if (v >= 0 && v <= max) return v;
        } catch (NumberFormatException ignored) {
        }
        throw new Res.Fail(422, message, Res.obj("field", name));
    }

    /** Has a schedule of the bus for today been released (and not cancelled)? */
    private static boolean releasedToday(Db db, int busId) {
        for (JSONObject s : db.where("schedules", "bus_id", busId)) {
            if (Db.today().equals(s.optString("op_date")) && DispatchApi.activeDispatch(db, s.optInt("id")) != null) {
                return true;
            }
        }
        return false;
    }

    static String cutoff(Db db) {
        return db.settings().optString("busops_cutoff", "06:00");
    }

    /** Today's events of a bus, oldest first. */
    static List<JSONObject> eventsToday(Db db, int busId) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject e : db.where("busops", "bus_id", busId)) {
            if (Db.opDay(0).equals(e.optString("op_date"))) events.add(e);
        }
        events.sort(Comparator.comparing(e -> e.optString("event_time")));
        return events;
    }

    /** One board row per bus: status, late flag, suggested crew, first trip and last event. */
    static List<JSONObject> board(Db db) {
        String cutoffAt = Db.onOpDay(Db.opDay(0), cutoff(db));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject bus : db.table("buses")) {
            JSONObject first = null;
            JSONObject last = null;
            for (JSONObject e : eventsToday(db, bus.optInt("id"))) {
                if (first == null && "first_trip".equals(e.optString("event_type"))) first = e;
                if (!"note".equals(e.optString("event_type"))) last = e;
            }
            String status;
            if (!"Active".equals(bus.optString("status"))) {
                status = "maintenance";
            } else if (first == null) {
                status = "not_out";
            } else if ("last_trip".equals(last.optString("event_type"))) {
                status = "garaged";
            } else if ("breakdown".equals(last.optString("event_type"))) {
                status = "breakdown";
            } else {
                status = "out";
            }
            boolean late = first != null ? first.optString("event_time").compareTo(cutoffAt) > 0
                    : "not_out".equals(status) && Db.now().compareTo(cutoffAt) > 0;
            rows.add(Res.obj(
                    "id", bus.optInt("id"),
                    "bus_id", bus.optInt("id"),
                    "bus_number", bus.optString("bus_number"),
                    "plate_number", bus.optString("plate_number"),
                    "bus_status", bus.optString("status"),
                    "status", status,
                    "late", late,
                    "suggested_crew", suggestedCrew(db, bus),
                    "first_trip", first == null ? null : event(db, first),
                    "last_event", last == null ? null : event(db, last)));
        }
        return rows;
    }

    /** not_out / out / garaged / breakdown / maintenance counts and the late count. */
    static JSONObject summary(List<JSONObject> rows) {
        JSONObject s = Res.obj("not_out", 0, "out", 0, "garaged", 0, "breakdown", 0, "maintenance", 0, "late", 0);
        for (JSONObject row : rows) {
            String status = row.optString("status");
            Res.put(s, status, s.optInt(status) + 1);
            if (row.optBoolean("late")) Res.put(s, "late", s.optInt("late") + 1);
        }
        return s;
    }

    /** Today's scheduled crew, else the bus's usual crew, else null. */
    private static JSONObject suggestedCrew(Db db, JSONObject bus) {
        for (JSONObject s : db.where("schedules", "bus_id", bus.optInt("id"))) {
            if (Db.today().equals(s.optString("op_date")) && "scheduled".equals(s.optString("status"))) {
                return crew(db, s.optInt("driver_id"), s.optInt("conductor_id"), "schedule");
            }
        }
        if (bus.optInt("usual_driver_id") == 0 && bus.optInt("usual_conductor_id") == 0) return null;
        return crew(db, bus.optInt("usual_driver_id"), bus.optInt("usual_conductor_id"), "usual");
    }

    private static JSONObject crew(Db db, int driverId, int conductorId, String source) {
        return Res.obj(
                "driver_id", driverId == 0 ? null : driverId,
                "conductor_id", conductorId == 0 ? null : conductorId,
                "driver_name", db.name("drivers", driverId),
                "conductor_name", db.name("conductors", conductorId),
                "source", source);
    }

    /** The event row the app reads (history rows, first_trip, data.record). */
    static JSONObject event(Db db, JSONObject e) {
        JSONObject bus = db.find("buses", e.optInt("bus_id"));
        return Res.obj(
                "id", e.optInt("id"),
                "bus_id", e.optInt("bus_id"),
                "bus_number", bus == null ? "" : bus.optString("bus_number"),
                "plate_number", bus == null ? "" : bus.optString("plate_number"),
                "event_type", e.optString("event_type"),
                "event_time", e.optString("event_time"),
                "op_date", e.optString("op_date"),
                "terminal_id", e.optInt("terminal_id"),
                "terminal_name", db.name("terminals", e.optInt("terminal_id")),
                "driver_id", e.optInt("driver_id"),
                "driver_name", db.name("drivers", e.optInt("driver_id")),
                "conductor_id", e.optInt("conductor_id"),
                "conductor_name", db.name("conductors", e.optInt("conductor_id")),
                "odometer", e.isNull("odometer") ? null : e.optInt("odometer"),
                "fuel_level", e.isNull("fuel_level") ? null : e.optInt("fuel_level"),
                "remarks", e.optString("remarks"),
                "recorded_by_name", db.name("accounts", e.optInt("recorded_by")),
                "updated_by_name", db.name("accounts", e.optInt("updated_by")),
                "trip_id", e.isNull("trip_id") ? null : e.optInt("trip_id"));
    }
}
