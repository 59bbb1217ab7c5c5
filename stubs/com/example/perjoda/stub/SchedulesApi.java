// Stand-in for the app's REST server: schedules (options, list, save, cancel, fleet readiness, week, bulk runs).
package com.example.perjoda.stub;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class SchedulesApi {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US);
    private static final String TIME = "^([01]\\d|2[0-3]):[0-5]\\d$";
    /** Fleet states of an active bus, the later winning when it has several schedules. */
    private static final List<String> FLEET = List.of("unscheduled", "scheduled", "dispatched", "on_trip");
    /** The longest range one bulk run may cover, in days. */
    private static final int MAX_DAYS = 31;

    private SchedulesApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/schedules/options.php", req -> {
            req.need("schedules.view", "schedules.manage");
            Db db = req.db;
            String day = day(req, "op_date", Db.today());
            int exceptId = req.intParam("except_id");
            JSONArray shifts = new JSONArray();
            for (JSONObject s : db.table("shifts")) {
                shifts.put(Res.obj("id", s.optInt("id"), "name", s.optString("name"),
                        "time_from", s.optString("time_from"), "time_to", s.optString("time_to")));
            }
            JSONArray terminals = new JSONArray();
            for (JSONObject t : db.where("terminals", "status", "Active")) {
                terminals.put(Res.obj("id", t.optInt("id"), "name", t.optString("name")));
            }
            JSONArray routes = new JSONArray();
            for (JSONObject r : db.where("routes", "status", "Active")) {
                routes.put(Res.obj("origin", r.optString("origin"), "destination", r.optString("destination")));
            }
            JSONArray buses = new JSONArray();
            for (JSONObject b : db.table("buses")) {
                buses.put(Res.obj("id", b.optInt("id"), "bus_number", b.optString("bus_number"),
                        "plate_number", b.optString("plate_number"), "status", b.optString("status"),
                        "usual_driver_id", b.optInt("usual_driver_id"),
                        "usual_conductor_id", b.optInt("usual_conductor_id"),
                        "unavailable_reason", taken(db, "buses", b.optInt("id"), day, exceptId, List.of())));
            }
            return Res.ok("OK", Res.obj("shifts", shifts, "terminals", terminals, "routes", routes,
                    "buses", buses,
                    "drivers", people(db, "drivers", day, exceptId),
                    "conductors", people(db, "conductors", day, exceptId),
                    "start_at", day + " 00:00:00",
                    "end_at", day + " 23:59:59"));
        });

        server.route("GET", "api/portal/schedules/list.php", req -> {
            req.need("schedules.view", "schedules.manage");
            Db db = req.db;
            String from = day(req, "date_from", Db.today());
            String to = day(req, "date_to", from);
            String status = req.param("status");
            String search = req.param("search").toLowerCase(Locale.US);
            String readiness = req.param("readiness");
            List<JSONObject> schedules = new ArrayList<>();
            for (JSONObject s : db.table("schedules")) {
                String d = s.optString("op_date");
                if (d.compareTo(from) < 0 || d.compareTo(to) > 0) continue;
                if (!status.isEmpty() && !status.equals(s.optString("status"))) continue;
                if (req.intParam("bus_id") > 0 && s.optInt("bus_id") != req.intParam("bus_id")) continue;
                if (!search.isEmpty() && !searchText(db, s).contains(search)) continue;
                schedules.add(s);
            }
            schedules.sort(Comparator.comparing((JSONObject s) -> s.optString("start_at"))
                    .thenComparing(s -> busNumber(db, s)));
            JSONObject summary = Res.obj("total", schedules.size(), "crew_ready", 0, "crew_missing", 0, "dispatched", 0);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject s : schedules) {
                JSONObject item = DispatchApi.item(db, s);
                Res.put(item, "shift_schedule_id", s.isNull("shift_id") ? null : s.optInt("shift_id"));
                String code = facet(item);
                String tile = code.equals("ready") ? "crew_ready"
                        : code.startsWith("waiting") || code.equals("blocked") ? "crew_missing" : null;
                if (tile != null) Res.put(summary, tile, summary.optInt(tile) + 1);
                if (!item.isNull("dispatch")) Res.put(summary, "dispatched", summary.optInt("dispatched") + 1);
                if (readiness.isEmpty() || readiness.equals(code)) rows.add(item);
            }
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", summary);
            return Res.ok("OK", data);
        });

        server.route("POST", "api/portal/schedules/save.php", SchedulesApi::save);

        server.route("POST", "api/portal/schedules/cancel.php", req -> {
            req.needWrite("schedules.manage");
            Db db = req.db;
            JSONObject s = db.find("schedules", req.intParam("id"));
            if (s == null) throw new Res.Fail(404, "Schedule not found.");
            if (req.param("reason").isEmpty()) {
                throw new Res.Fail(422, "Give a reason for cancelling.", Res.obj("field", "reason"));
            }
            String why = settled(db, s);
            if (why != null) throw new Res.Fail(409, why + ".");
            cancel(req, s, req.param("reason"));
            return Res.ok("Schedule for bus " + busNumber(db, s) + " on " + label(s.optString("op_date")) + " cancelled.",
                    null);
        });

        server.route("GET", "api/portal/schedules/fleet.php", req -> {
            req.need("schedules.view", "schedules.manage");
            Db db = req.db;
            String day = day(req, "op_date", Db.today());
            String status = req.param("status");
            String search = req.param("search").toLowerCase(Locale.US);
            JSONObject summary = Res.obj("unscheduled", 0, "scheduled", 0, "dispatched", 0, "on_trip", 0, "maintenance", 0);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject bus : db.table("buses")) {
                JSONArray schedules = new JSONArray();
                String state = "Active".equals(bus.optString("status")) ? "unscheduled" : "maintenance";
                StringBuilder text = new StringBuilder(bus.optString("bus_number") + " " + bus.optString("plate_number"));
                for (JSONObject s : daySchedules(db, day, List.of())) {
                    if (s.optInt("bus_id") != bus.optInt("id")) continue;
                    JSONObject trip = DispatchApi.activeDispatch(db, s.optInt("id")) == null ? null
                            : DispatchApi.latestTrip(db, s.optInt("id"));
                    String own = trip == null ? "scheduled" : "OnTrip".equals(trip.optString("status")) ? "on_trip" : "dispatched";
                    if (!state.equals("maintenance") && FLEET.indexOf(own) > FLEET.indexOf(state)) state = own;
                    String driver = text(db.name("drivers", s.optInt("driver_id")));
                    String conductor = text(db.name("conductors", s.optInt("conductor_id")));
                    text.append(' ').append(driver).append(' ').append(conductor);
                    schedules.put(Res.obj("schedule_id", s.optInt("id"),
                            "driver", Res.obj("id", s.optInt("driver_id"), "name", driver),
                            "conductor", Res.obj("id", s.optInt("conductor_id"), "name", conductor),
                            "readiness", DispatchApi.readiness(db, s)));
                }
                if (!search.isEmpty() && !text.toString().toLowerCase(Locale.US).contains(search)) continue;
                Res.put(summary, state, summary.optInt(state) + 1);
                if (!status.isEmpty() && !status.equals(state)) continue;
                rows.add(Res.obj("id", bus.optInt("id"), "bus_number", bus.optString("bus_number"),
                        "plate_number", bus.optString("plate_number"), "status", state, "schedules", schedules));
            }
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", summary);
            Res.put(data, "op_date", day);
            return Res.ok("OK", data);
        });

        server.route("GET", "api/portal/schedules/week.php", req -> {
            req.need("schedules.view", "schedules.manage");
            Db db = req.db;
            String start = day(req, "start", HomeApi.weekStart());
            JSONArray buses = new JSONArray();
            for (JSONObject bus : db.table("buses")) {
                JSONArray cells = new JSONArray();
                for (int i = 0; i < 7; i++) {
                    String day = LocalDate.parse(start).plusDays(i).toString();
                    JSONObject cell = Res.obj("op_date", day, "schedule_id", null, "driver_name", null,
                            "conductor_name", null, "readiness", null);
                    for (JSONObject s : daySchedules(db, day, List.of())) {
                        if (s.optInt("bus_id") != bus.optInt("id")) continue;
                        Res.put(cell, "schedule_id", s.optInt("id"));
                        Res.put(cell, "driver_name", db.name("drivers", s.optInt("driver_id")));
                        Res.put(cell, "conductor_name", db.name("conductors", s.optInt("conductor_id")));
                        Res.put(cell, "readiness", DispatchApi.readiness(db, s));
                    }
                    cells.put(cell);
                }
                buses.put(Res.obj("id", bus.optInt("id"), "bus_number", bus.optString("bus_number"),
                        "plate_number", bus.optString("plate_number"),
                        "maintenance", !"Active".equals(bus.optString("status")),
                        "usual_driver_name", db.name("drivers", bus.optInt("usual_driver_id")),
                        "usual_conductor_name", db.name("conductors", bus.optInt("usual_conductor_id")),
                        "cells", cells));
            }
            return Res.ok("OK", Res.obj("start", start, "end", LocalDate.parse(start).plusDays(6).toString(),
                    "buses", buses));
        });

        server.route("POST", "api/portal/schedules/bulk.php", SchedulesApi::bulk);

        server.route("POST", "api/portal/schedules/bulkCancel.php", req -> {
            req.needWrite("schedules.manage");
            Db db = req.db;
            List<String> days = range(req, null);
            boolean preview = "1".equals(req.param("preview"));
            if (!preview && req.param("reason").isEmpty()) {
                throw new Res.Fail(422, "Give a reason for cancelling.", Res.obj("field", "reason"));
            }
            List<String> busIds = req.param("bus_ids").isEmpty() ? null : Arrays.asList(req.param("bus_ids").split(","));
            int cancelled = 0;
            JSONArray skipped = new JSONArray();
            for (String day : days) {
                List<JSONObject> schedules = daySchedules(db, day, List.of());
                schedules.sort(Comparator.comparing(s -> busNumber(db, s)));
                for (JSONObject s : schedules) {
                    if (busIds != null && !busIds.contains(s.optString("bus_id"))) continue;
                    String why = settled(db, s);
                    if (why != null) {
                        skipped.put(Res.obj("bus_number", busNumber(db, s), "op_date", day, "reason", why));
                        continue;
                    }
                    if (!preview) cancel(req, s, req.param("reason"));
                    cancelled++;
                }
            }
            String message = preview ? cancelled + " schedule(s) would be cancelled."
                    : cancelled + " schedule(s) cancelled" + (skipped.length() > 0 ? ", " + skipped.length() + " skipped." : ".");
            return Res.ok(message, Res.obj("cancelled", cancelled, "skipped", skipped));
        });
    }

    // ---- save ----

    private static MockResponse save(Req req) {
        req.needWrite("schedules.manage");
        Db db = req.db;
        JSONObject old = null;
        if (req.intParam("id") > 0) {
            old = db.find("schedules", req.intParam("id"));
            if (old == null) throw new Res.Fail(404, "Schedule not found.");
            String why = settled(db, old);
            if (why != null) throw new Res.Fail(409, why + ".");
        }
        String day = day(req, "op_date", "");
        if (day.isEmpty()) throw new Res.Fail(422, "Pick the day.", Res.obj("field", "op_date"));
        if (day.compareTo(Db.today()) < 0) {
            throw new Res.Fail(422, "Schedules can't be made for a past day.", Res.obj("field", "op_date"));
        }
        int busId = req.intParam("bus_id");
        int driverId = req.intParam("driver_id");
        int conductorId = req.intParam("conductor_id");
        String[] problem = problem(db, day, busId, driverId, conductorId, old == null ? 0 : old.optInt("id"), List.of());
        if (problem != null) {
            throw new Res.Fail(problem[1].isEmpty() ? 422 : 409,
                    (problem[1].isEmpty() ? "" : problem[1] + ": ") + problem[2] + ".", Res.obj("field", problem[0]));
        }

        JSONObject shift = null;
        if (req.intParam("shift_id") > 0) {
            shift = db.find("shifts", req.intParam("shift_id"));
            if (shift == null) throw new Res.Fail(422, "Unknown shift.", Res.obj("field", "shift_id"));
        }
        for (String key : new String[]{"start_time", "end_time"}) {
            if (!req.param(key).isEmpty() && !req.param(key).matches(TIME)) {
                throw new Res.Fail(422, "Enter the time as HH:mm.", Res.obj("field", key));
            }
        }
        String start = first(req.param("start_time"), shift == null ? "" : shift.optString("time_from"),
                old == null ? "" : old.optString("start_at").substring(11, 16), "00:00");
        String end = first(req.param("end_time"), shift == null ? "" : shift.optString("time_to"),
                old == null ? "" : old.optString("end_at").substring(11, 16), "23:59");
        Object shiftId = shift != null ? (Object) shift.optInt("id")
                : !req.param("start_time").isEmpty() || old == null || old.isNull("shift_id") ? null : old.optInt("shift_id");

        JSONObject s = old != null ? old : Res.obj("status", "scheduled", "cancel_reason", null,
                "coverage_origin", null, "coverage_destination", null, "created_by", req.accountId(),
                "created_at", Db.now(), "updated_by", null, "updated_at", null);
        Res.put(s, "op_date", day);
        Res.put(s, "bus_id", busId);
        Res.put(s, "driver_id", driverId);
        Res.put(s, "conductor_id", conductorId);
        Res.put(s, "terminal_id", old != null ? old.optInt("terminal_id") : db.find("buses", busId).optInt("terminal_id"));
        Res.put(s, "shift_id", shiftId);
        times(s, day, start, end);
        if (req.form.containsKey("notes") || old == null) Res.put(s, "notes", req.param("notes"));
        String bus = busNumber(db, s);
        if (old != null) {
            Res.put(s, "updated_by", req.accountId());
            Res.put(s, "updated_at", Db.now());
            log(db, s.optInt("id"), "Schedule changed", req.account, req.param("reason").isEmpty() ? null : req.param("reason"));
            db.audit(req.account, "schedule", "Schedule changed", "Bus " + bus, day, false);
            return Res.ok("Schedule for bus " + bus + " on " + label(day) + " updated.",
                    Res.obj("schedule_id", s.optInt("id")));
        }
        db.insert("schedules", s);
        log(db, s.optInt("id"), "Scheduled", req.account, null);
        db.audit(req.account, "schedule", "Schedule created", "Bus " + bus, day, false);
        return Res.ok("Bus " + bus + " scheduled for " + label(day) + ".", Res.obj("schedule_id", s.optInt("id")));
    }

    /** start_at and end_at on the day; an end at or before the start runs into the next day. */
    private static void times(JSONObject s, String day, String start, String end) {
        Res.put(s, "start_at", day + " " + start + ":00");
        Res.put(s, "end_at", (end.compareTo(start) <= 0 ? LocalDate.parse(day).plusDays(1).toString() : day)
                + " " + end + ":00");
    }

    /** The first pick that can't take the day: {field, who ("" when unknown), why}, or null. */
    private static String[] problem(Db db, String day, int busId, int driverId, int conductorId, int exceptId,
                                    List<JSONObject> made) {
        String[][] picks = {{"bus_id", "buses"}, {"driver_id", "drivers"}, {"conductor_id", "conductors"}};
        int[] ids = {busId, driverId, conductorId};
        for (int i = 0; i < 3; i++) {
            String why = taken(db, picks[i][1], ids[i], day, exceptId, made);
            if (why == null) continue;
            JSONObject row = db.find(picks[i][1], ids[i]);
            return new String[]{picks[i][0], row == null ? "" : i == 0 ? "Bus " + row.optString("bus_number")
                    : row.optString("name"), why};
        }
        return null;
    }

    /** Why the bus, driver or conductor can't take a schedule on the day, or null when free. */
    private static String taken(Db db, String table, int id, String day, int exceptId, List<JSONObject> made) {
        JSONObject row = db.find(table, id);
        if (row == null) return "buses".equals(table) ? "Pick a bus" : "drivers".equals(table) ? "Pick a driver" : "Pick a conductor";
        if (!"Active".equals(row.optString("status"))) {
            return "buses".equals(table) ? "Not in service (" + row.optString("status") + ")" : "Inactive";
        }
        if (row.optBoolean("is_locked")) return "Locked";
        String key = "buses".equals(table) ? "bus_id" : "drivers".equals(table) ? "driver_id" : "conductor_id";
        for (JSONObject s : daySchedules(db, day, made)) {
            if (s.optInt(key) != id || (exceptId > 0 && s.optInt("id") == exceptId)) continue;
            return "buses".equals(table) ? "Already scheduled that day" : "On bus " + busNumber(db, s) + " that day";
        }
        return null;
    }

    /** The day's scheduled (not cancelled) schedules plus the rows a bulk run has made so far. */
    private static List<JSONObject> daySchedules(Db db, String day, List<JSONObject> made) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : db.where("schedules", "op_date", day)) {
            if ("scheduled".equals(s.optString("status"))) out.add(s);
        }
        for (JSONObject s : made) {
            if (day.equals(s.optString("op_date"))) out.add(s);
        }
        return out;
    }

    private static JSONArray people(Db db, String table, String day, int exceptId) {
        JSONArray out = new JSONArray();
        for (JSONObject p : db.where(table, "status", "Active")) {
            out.put(Res.obj("id", p.optInt("id"), "name", p.optString("name"),
                    "employee_id", p.isNull("employee_id") ? null : p.optString("employee_id"),
                    "unavailable_reason", taken(db, table, p.optInt("id"), day, exceptId, List.of())));
        }
        return out;
    }

    // ---- cancel ----

    /** Why a schedule can no longer be changed or cancelled, or null. */
    private static String settled(Db db, JSONObject s) {
        if (!"scheduled".equals(s.optString("status"))) return "This schedule is cancelled";
        if (DispatchApi.activeDispatch(db, s.optInt("id")) != null) return "Bus " + busNumber(db, s) + " is already dispatched";
        if (s.optString("op_date").compareTo(Db.today()) < 0) return "This schedule is in the past";
        return null;
    }

    private static void cancel(Req req, JSONObject s, String reason) {
        Res.put(s, "status", "cancelled");
        Res.put(s, "cancel_reason", reason);
        Res.put(s, "updated_by", req.accountId());
        Res.put(s, "updated_at", Db.now());
        log(req.db, s.optInt("id"), "Schedule cancelled", req.account, reason);
        req.db.audit(req.account, "schedule", "Schedule cancelled", "Bus " + busNumber(req.db, s), reason, false);
    }

    // ---- bulk ----

    /** copy (weekdays, source_date), repeat (weekdays, bus and crew) or fill (usual crews on open days). */
    private static MockResponse bulk(Req req) {
        req.needWrite("schedules.manage");
        Db db = req.db;
        String mode = req.param("mode");
        if (!Arrays.asList("copy", "repeat", "fill").contains(mode)) throw new Res.Fail(422, "Unknown mode.");
        List<String> days = range(req, "fill".equals(mode) ? "" : req.param("weekdays"));
        boolean preview = "1".equals(req.param("preview"));
        List<JSONObject> sources = new ArrayList<>();
        if ("copy".equals(mode)) {
            sources = daySchedules(db, day(req, "source_date", ""), List.of());
            if (sources.isEmpty()) {
                throw new Res.Fail(422, "There are no schedules to copy on that day.", Res.obj("field", "source_date"));
            }
        } else if ("repeat".equals(mode)) {
            sources.add(Res.obj("bus_id", req.intParam("bus_id"), "driver_id", req.intParam("driver_id"),
                    "conductor_id", req.intParam("conductor_id"), "shift_id", null));
        } else {
            for (JSONObject bus : db.where("buses", "status", "Active")) {
                if (req.intParam("bus_id") > 0 && bus.optInt("id") != req.intParam("bus_id")) continue;
                sources.add(Res.obj("bus_id", bus.optInt("id"), "driver_id", bus.optInt("usual_driver_id"),
                        "conductor_id", bus.optInt("usual_conductor_id"), "shift_id", null));
            }
        }
        sources.sort(Comparator.comparing(s -> busNumber(db, s)));
        List<JSONObject> made = new ArrayList<>();
        JSONArray skipped = new JSONArray();
        for (String day : days) {
            for (JSONObject src : sources) {
                int busId = src.optInt("bus_id");
                if ("fill".equals(mode) && taken(db, "buses", busId, day, 0, made) != null) continue;
                String[] problem = problem(db, day, busId, src.optInt("driver_id"), src.optInt("conductor_id"), 0, made);
                String why = "fill".equals(mode) && (src.optInt("driver_id") == 0 || src.optInt("conductor_id") == 0)
                        ? "No usual crew" : problem == null ? null
                        : problem[0].equals("bus_id") || problem[1].isEmpty() ? problem[2] : problem[1] + ": " + problem[2];
                if (why != null) {
                    skipped.put(Res.obj("bus_number", busNumber(db, src), "op_date", day, "reason", why));
                    continue;
                }
                JSONObject s = Res.obj("op_date", day, "bus_id", busId, "driver_id", src.optInt("driver_id"),
                        "conductor_id", src.optInt("conductor_id"),
                        "terminal_id", src.has("terminal_id") ? src.optInt("terminal_id")
                                : db.find("buses", busId).optInt("terminal_id"),
                        "shift_id", src.opt("shift_id"), "status", "scheduled", "notes", src.optString("notes"),
                        "cancel_reason", null,
                        "coverage_origin", src.isNull("coverage_origin") ? null : src.optString("coverage_origin"),
                        "coverage_destination", src.isNull("coverage_destination") ? null : src.optString("coverage_destination"),
                        "created_by", req.accountId(), "created_at", Db.now(), "updated_by", null, "updated_at", null);
                times(s, day, src.has("start_at") ? src.optString("start_at").substring(11, 16) : "00:00",
                        src.has("end_at") ? src.optString("end_at").substring(11, 16) : "23:59");
                made.add(s);
            }
        }
        if (!preview) {
            for (JSONObject s : made) {
                db.insert("schedules", s);
                log(db, s.optInt("id"), "Scheduled", req.account, null);
            }
            if (!made.isEmpty()) {
                db.audit(req.account, "schedule", "Schedules created in bulk", mode,
                        days.get(0) + " to " + days.get(days.size() - 1), false);
            }
        }
        String message = preview ? made.size() + " schedule(s) would be created."
                : made.size() + " schedule(s) created" + (skipped.length() > 0 ? ", " + skipped.length() + " skipped." : ".");
        return Res.ok(message, Res.obj("created", made.size(), "skipped", skipped));
    }

    /** The days date_from..date_to on the weekdays ("1,3,7"; null or "" means every day). */
    private static List<String> range(Req req, String weekdays) {
        String from = day(req, "date_from", "");
        String to = day(req, "date_to", "");
        if (from.isEmpty() || to.isEmpty()) throw new Res.Fail(422, "Pick the days.", Res.obj("field", "date_from"));
        if (from.compareTo(Db.today()) < 0) {
            throw new Res.Fail(422, "The range can't start before today.", Res.obj("field", "date_from"));
        }
        if (to.compareTo(from) < 0) throw new Res.Fail(422, "The range ends before it starts.", Res.obj("field", "date_to"));
        if (!LocalDate.parse(from).plusDays(MAX_DAYS).isAfter(LocalDate.parse(to))) {
            throw new Res.Fail(422, "A run can cover at most " + MAX_DAYS + " days.", Res.obj("field", "date_to"));
        }
        List<String> days = new ArrayList<>();
        for (LocalDate d = LocalDate.parse(from); !d.isAfter(LocalDate.parse(to)); d = d.plusDays(1)) {
            if (weekdays == null || weekdays.isEmpty()
                    || Arrays.asList(weekdays.split(",")).contains(String.valueOf(d.getDayOfWeek().getValue()))) {
                days.add(d.toString());
            }
        }
        if (days.isEmpty()) throw new Res.Fail(422, "No day in the range falls on the chosen weekdays.", Res.obj("field", "weekdays"));
        return days;
    }

    // ---- helpers ----

    /** A yyyy-MM-dd parameter, the fallback when absent; 422 when malformed. */
    private static String day(Req req, String name, String fallback) {
        String v = req.param(name);
        if (v.isEmpty()) return fallback;
        try {
            return LocalDate.parse(v).toString();
        } catch (DateTimeParseException e) {
            throw new Res.Fail(422, "Enter the date as yyyy-MM-dd.", Res.obj("field", name));
        }
    }

    /** The readiness code, with a dispatch split into awaiting_conductor and active_trip. */
    private static String facet(JSONObject item) {
        String code = item.optJSONObject("readiness").optString("code");
        if (!code.equals("dispatched")) return code;
        return "Departure".equals(item.optJSONObject("trip").optString("status")) ? "awaiting_conductor" : "active_trip";
    }

    private static String searchText(Db db, JSONObject s) {
        JSONObject bus = db.find("buses", s.optInt("bus_id"));
        return ((bus == null ? "" : bus.optString("bus_number") + " " + bus.optString("plate_number")) + " "
                + text(db.name("drivers", s.optInt("driver_id"))) + " "
                + text(db.name("conductors", s.optInt("conductor_id"))) + " "
                + text(db.name("terminals", s.optInt("terminal_id")))).toLowerCase(Locale.US);
    }

    private static void log(Db db, int scheduleId, String label, JSONObject actor, String reason) {
        db.insert("schedule_log", Res.obj("schedule_id", scheduleId, "created_at", Db.now(), "label", label,
                "actor_id", actor.optInt("id"), "reason", reason));
    }

    private static String busNumber(Db db, JSONObject schedule) {
        JSONObject bus = db.find("buses", schedule.optInt("bus_id"));
        return bus == null ? "?" : bus.optString("bus_number");
    }

    private static String label(String day) {
        return LocalDate.parse(day).format(DAY);
    }

    private static String first(String... values) {
        for (String v : values) {
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    private static String text(String name) {
        return name == null ? "" : name;
    }
}
