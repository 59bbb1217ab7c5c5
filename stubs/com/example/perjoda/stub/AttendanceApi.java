// Stand-in for the app's REST server: conductor attendance (clock-ins list and clock-out from the office).
package com.example.perjoda.stub;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AttendanceApi {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private AttendanceApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/attendance/list.php", req -> {
            req.need("attendance.view");
            Db db = req.db;
            String from = req.param("date_from").isEmpty() ? Db.date(-6) : req.param("date_from");
            String to = req.param("date_to").isEmpty() ? Db.today() : req.param("date_to");
            int conductorId = req.intParam("conductor_id");
            boolean onDutyOnly = "1".equals(req.param("on_duty"));
            int onDuty = 0;
            int clockInsToday = 0;
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject a : db.table("attendance")) {
                String day = a.optString("clock_in_at").substring(0, 10);
                if (a.isNull("clock_out_at")) onDuty++;
                if (Db.today().equals(day)) clockInsToday++;
                if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                if (conductorId > 0 && a.optInt("conductor_id") != conductorId) continue;
                if (onDutyOnly && !a.isNull("clock_out_at")) continue;
                rows.add(row(db, a));
            }
            rows.sort(Comparator.comparing((JSONObject r) -> r.optString("clock_in_at")).reversed());
            JSONArray conductors = new JSONArray();
            for (JSONObject c : db.table("conductors")) {
                conductors.put(Res.obj("id", c.optInt("id"), "name", c.optString("name")));
            }
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", Res.obj("on_duty_now", onDuty, "clock_ins_today", clockInsToday));
            Res.put(data, "conductors", conductors);
            return Res.ok("OK", data);
        });

        server.route("POST", "api/portal/attendance/clockOut.php", req -> {
            req.needWrite("attendance.manage");
            Db db = req.db;
            JSONObject a = db.find("attendance", req.intParam("id"));
            if (a == null) throw new Res.Fail(404, "Clock-in not found.");
            String name = db.name("conductors", a.optInt("conductor_id"));
            if (!a.isNull("clock_out_at")) throw new Res.Fail(409, name + " is already clocked out.");
            String bus = runningTripBus(db, a.optInt("conductor_id"));
            if (!bus.isEmpty()) {
                throw new Res.Fail(409, "Bus " + bus + " is still on a trip. The conductor can clock out after the trip ends.");
            }
            Res.put(a, "clock_out_at", Db.now());
            Res.put(a, "clock_out_source", "portal");
            db.audit(req.account, "checkin", "Conductor clocked out", name, "By the office", false);
            return Res.ok(name + " is clocked out.", Res.obj("item", row(db, a)));
        });
    }

    private static JSONObject row(Db db, JSONObject a) {
        boolean onDuty = a.isNull("clock_out_at");
        String name = db.name("conductors", a.optInt("conductor_id"));
        String end = onDuty ? Db.now() : a.optString("clock_out_at");
        long minutes = Duration.between(LocalDateTime.parse(a.optString("clock_in_at"), STAMP),
                LocalDateTime.parse(end, STAMP)).toMinutes();
        return Res.obj(
                "id", a.optInt("id"),
                "conductor_id", a.optInt("conductor_id"),
                "conductor_name", name == null ? "" : name,
                "on_duty", onDuty,
                "clock_in_at", a.optString("clock_in_at"),
                "clock_out_at", onDuty ? null : a.optString("clock_out_at"),
                "clock_in_source", a.optString("clock_in_source"),
                "clock_out_source", a.isNull("clock_out_source") ? null : a.optString("clock_out_source"),
                "running_trip_bus", onDuty ? runningTripBus(db, a.optInt("conductor_id")) : "",
                "minutes", (int) Math.max(0, minutes));
    }

    /** The bus number of the conductor's open trip, or "". */
    private static String runningTripBus(Db db, int conductorId) {
        for (JSONObject t : db.where("trips", "conductor_id", conductorId)) {
            if (HomeApi.open(t)) {
                JSONObject bus = db.find("buses", t.optInt("bus_id"));
                return bus == null ? "" : bus.optString("bus_number");
            }
        }
        return "";
    }
}
