// Stand-in for the app's REST server: the signed-in conductor's profile, schedules and attendance.
package com.example.perjoda.stub;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConductorApi {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d", Locale.US);
    private static final DateTimeFormatter DAY_YEAR = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    private static final DateTimeFormatter WEEKDAY = DateTimeFormatter.ofPattern("EEE", Locale.US);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US);
    private static final DateTimeFormatter MONTH_SHORT = DateTimeFormatter.ofPattern("MMM", Locale.US);

    private ConductorApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/conductor/me.php", req -> {
            Db db = req.db;
            JSONObject c = conductor(req);
            JSONObject open = null;
            for (JSONObject a : db.where("attendance", "conductor_id", c.optInt("id"))) {
                if (a.isNull("clock_out_at")) open = a;
            }
            LocalDate today = LocalDate.parse(Db.today());
            JSONArray todays = new JSONArray();
            JSONObject next = null;
            for (JSONObject s : schedules(db, c)) {
                if (s.optString("op_date").equals(Db.today())) todays.put(schedule(db, s));
                if (next == null && s.optString("op_date").compareTo(Db.today()) > 0 && "scheduled".equals(s.optString("status"))) {
                    next = schedule(db, s);
                }
            }
            return Res.ok("OK", Res.obj(
                    "user", AuthApi.user(db, req.account),
                    "permissions", Res.arr(new ArrayList<>(db.permissions(req.account))),
                    "on_duty", open != null,
                    "on_duty_since", open == null ? null : open.optString("clock_in_at"),
                    "week", presence(db, c, today.with(DayOfWeek.MONDAY), today.with(DayOfWeek.SUNDAY)),
                    "month", presence(db, c, today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth())),
                    "today", todays,
                    "next_schedule", next));
        });

        server.route("GET", "api/portal/conductor/schedules.php", req -> {
            Db db = req.db;
            JSONObject c = conductor(req);
            boolean past = "past".equals(req.param("scope"));
            String today = Db.today();
            String month = today.substring(0, 7);
            int todayCount = 0;
            int upcoming = 0;
            int thisMonth = 0;
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject s : schedules(db, c)) {
                String day = s.optString("op_date");
                boolean scheduled = "scheduled".equals(s.optString("status"));
                if (scheduled && day.equals(today)) todayCount++;
                if (scheduled && day.compareTo(today) > 0) upcoming++;
                if (scheduled && day.startsWith(month)) thisMonth++;
                if (past == day.compareTo(today) < 0) rows.add(schedule(db, s));
            }
            if (past) rows.sort(Comparator.comparing((JSONObject s) -> s.optString("start_at")).reversed());
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", Res.obj("today", todayCount, "upcoming", upcoming, "this_month", thisMonth));
            return Res.ok("OK", data);
        });

        server.route("GET", "api/portal/conductor/attendance.php", req -> {
            Db db = req.db;
            JSONObject c = conductor(req);
            String period = req.param("period").isEmpty() ? "week" : req.param("period");
            LocalDate today = LocalDate.parse(Db.today());
            LocalDate at;
            try {
                at = req.param("anchor").isEmpty() ? today : LocalDate.parse(req.param("anchor"));
            } catch (DateTimeParseException e) {
                throw new Res.Fail(422, "Unknown period.", Res.obj("field", "anchor"));
            }
            LocalDate from;
            LocalDate to;
            String label;
            JSONArray breakdown = new JSONArray();
            if ("week".equals(period)) {
                from = at.with(DayOfWeek.MONDAY);
                to = from.plusDays(6);
                label = from.format(DAY) + " – " + to.format(DAY_YEAR);
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                    breakdown.put(slice(db, c, d, d, d.format(WEEKDAY), d.format(DAY), today));
                }
            } else if ("month".equals(period)) {
                from = at.withDayOfMonth(1);
                to = at.withDayOfMonth(at.lengthOfMonth());
                label = from.format(MONTH);
                int n = 1;
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(7), n++) {
                    LocalDate end = d.plusDays(6).isAfter(to) ? to : d.plusDays(6);
                    breakdown.put(slice(db, c, d, end, "Week " + n, d.format(DAY) + " – " + end.format(DAY), today));
                }
            } else if ("year".equals(period)) {
                from = at.withDayOfYear(1);
                to = at.withDayOfYear(at.lengthOfYear());
                label = String.valueOf(from.getYear());
                for (LocalDate d = from; !d.isAfter(to); d = d.plusMonths(1)) {
                    breakdown.put(slice(db, c, d, d.withDayOfMonth(d.lengthOfMonth()), d.format(MONTH_SHORT),
                            String.valueOf(d.getYear()), today));
                }
            } else {
                throw new Res.Fail(422, "Period must be week, month or year.", Res.obj("field", "period"));
            }
            LocalDate first = LocalDate.parse(c.optString("created_at").substring(0, 10));
            List<JSONObject> sessions = sessions(db, c, from, to);
            sessions.sort(Comparator.comparing((JSONObject s) -> s.optString("clock_in_at")).reversed());
            JSONObject totals = presence(db, c, from, to);
            Res.put(totals, "sessions", sessions.size());
            return Res.ok("OK", Res.obj(
                    "period", period,
                    "from", from.toString(),
                    "to", to.toString(),
                    "label", label,
                    "totals", totals,
                    "prev_anchor", from.minusDays(1).isBefore(first) ? "" : from.minusDays(1).toString(),
                    "next_anchor", to.plusDays(1).isAfter(today) ? "" : to.plusDays(1).toString(),
                    "breakdown", breakdown,
                    "sessions", Res.arr(sessions)));
        });
    }

    /** The signed-in account's conductor row; 403 for anyone else or without portal access. */
    private static JSONObject conductor(Req req) {
        JSONObject c = req.db.find("conductors", req.account.optInt("conductor_id"));
        if (!"conductor".equals(req.account.optString("role")) || c == null) {
            throw new Res.Fail(403, "This is only for conductor accounts.");
        }
        if (!c.optBoolean("portal_access")) {
            throw new Res.Fail(403, "Portal access is off for your account. Ask the operations office.");
        }
        return c;
    }

    /** The conductor's schedules, earliest first. */
    private static List<JSONObject> schedules(Db db, JSONObject c) {
        List<JSONObject> rows = db.where("schedules", "conductor_id", c.optInt("id"));
        rows.sort(Comparator.comparing(s -> s.optString("start_at")));
        return rows;
    }

    private static JSONObject schedule(Db db, JSONObject s) {
        JSONObject bus = db.find("buses", s.optInt("bus_id"));
        JSONObject row = CatalogApi.fields(s, "id", "op_date", "start_at", "end_at", "status", "coverage_origin",
                "coverage_destination", "cancel_reason", "notes");
        Res.put(row, "bus_number", bus == null ? "" : bus.optString("bus_number"));
        Res.put(row, "plate_number", bus == null ? "" : bus.optString("plate_number"));
        Res.put(row, "driver_name", db.name("drivers", s.optInt("driver_id")));
        Res.put(row, "terminal_name", db.name("terminals", s.optInt("terminal_id")));
        Res.put(row, "shift_name", db.name("shifts", s.optInt("shift_id")));
        return row;
    }

    /** Clock-in sessions that started from..to, each with its minutes (an open one counts to now). */
    private static List<JSONObject> sessions(Db db, JSONObject c, LocalDate from, LocalDate to) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : db.where("attendance", "conductor_id", c.optInt("id"))) {
            String day = a.optString("clock_in_at").substring(0, 10);
            if (day.compareTo(from.toString()) < 0 || day.compareTo(to.toString()) > 0) continue;
            boolean onDuty = a.isNull("clock_out_at");
            long minutes = Duration.between(LocalDateTime.parse(a.optString("clock_in_at"), STAMP),
                    LocalDateTime.parse(onDuty ? Db.now() : a.optString("clock_out_at"), STAMP)).toMinutes();
            out.add(Res.obj("id", a.optInt("id"), "day", day, "clock_in_at", a.optString("clock_in_at"),
                    "clock_out_at", onDuty ? null : a.optString("clock_out_at"), "on_duty", onDuty,
                    "minutes", (int) Math.max(0, minutes)));
        }
        return out;
    }

    /** days_present and minutes from..to. */
    private static JSONObject presence(Db db, JSONObject c, LocalDate from, LocalDate to) {
        Set<String> days = new HashSet<>();
        int minutes = 0;
        for (JSONObject s : sessions(db, c, from, to)) {
            days.add(s.optString("day"));
            minutes += s.optInt("minutes");
        }
        return Res.obj("days_present", days.size(), "minutes", minutes);
    }

    private static JSONObject slice(Db db, JSONObject c, LocalDate from, LocalDate to, String label, String sub,
                                    LocalDate today) {
        JSONObject cell = presence(db, c, from, to);
        Res.put(cell, "label", label);
        Res.put(cell, "sub", sub);
        Res.put(cell, "future", from.isAfter(today));
        return cell;
    }
}
