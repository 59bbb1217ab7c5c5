// Stand-in for the app's REST server: the reports, analytics, voids and report export (PDF, Excel).
package com.example.perjoda.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONObject;

final class ReportsApi {

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    private static final String SHEET_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d", Locale.US);
    private static final DateTimeFormatter DAY_YEAR = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US);
    /** Data keys that describe the report rather than add it up. */
    private static final Set<String> NOT_FIGURES = Set.of("from", "to", "date", "period", "range_label", "bus_number",
            "plate_number", "can_void", "can_export");

    private ReportsApi() {
    }

    /** One report: its rows and the figures read beside them (always with "from" and "to"). */
    private static final class Report {
        final List<JSONObject> rows = new ArrayList<>();
        final JSONObject data = new JSONObject();
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/reports/busIncome.php", req -> {
            req.need("reports.view");
            return list(req, busIncome(req));
        });

        server.route("GET", "api/portal/reports/tripIncome.php", req -> {
            req.need("reports.view");
            return list(req, tripIncome(req));
        });

        server.route("GET", "api/portal/reports/dailyOperations.php", req -> {
            req.need("dailyops.view");
            return list(req, dailyOperations(req));
        });

        server.route("GET", "api/portal/reports/expenses.php", req -> {
            req.need("expensereport.view");
            Report r = expenses(req);
            Res.put(r.data, "can_void", req.canWrite("expenses.void"));
            Res.put(r.data, "can_export", req.has("expenses.manage"));
            return list(req, r);
        });

        server.route("GET", "api/portal/reports/cashCount.php", req -> {
            req.need("cashcountreport.view");
            Report r = cashCount(req, req.param("status"));
            Res.put(r.data, "can_void", req.canWrite("cashcount.void"));
            Res.put(r.data, "can_export", req.has("cashcount.manage"));
            return list(req, r);
        });

        server.route("GET", "api/portal/reports/fuelEnergy.php", req -> {
            req.need("fuelenergyreport.view");
            return list(req, fuel(req, req.param("tab")));
        });

        server.route("GET", "api/portal/reports/collectionDiscrepancy.php", req -> {
            req.need("collectiondiscrepancyreport.view");
            return list(req, discrepancy(req, req.param("view")));
        });

        server.route("GET", "api/portal/analytics.php", req -> {
            req.need("analytics.view");
            Db db = req.db;
            String from = date(req, "date_from", Db.opDay(-6));
            String to = date(req, "date_to", Db.opDay(0));
            LocalDate first = LocalDate.parse(from);
            LocalDate last = LocalDate.parse(to);
            long days = last.toEpochDay() - first.toEpochDay() + 1;
            if (days < 1 || days > 366) throw new Res.Fail(422, "Pick a range of 1 to 366 days.");
            List<JSONObject> rows = new ArrayList<>();
            for (LocalDate d = last; !d.isBefore(first); d = d.minusDays(1)) {
                JSONObject row = totals(db, d.toString(), d.toString());
                Res.put(row, "op_day", d.toString());
                rows.add(row);
            }
            Set<Integer> buses = new HashSet<>();
            for (JSONObject t : HomeApi.trips(db, from, to)) buses.add(t.optInt("bus_id"));
            JSONObject data = Res.page(req, rows);
            Res.put(data, "totals", totals(db, from, to));
            Res.put(data, "previous", Res.obj("from", first.minusDays(days).toString(), "to", first.minusDays(1).toString(),
                    "totals", totals(db, first.minusDays(days).toString(), first.minusDays(1).toString())));
            Res.put(data, "bus_count", buses.size());
            return Res.ok("OK", data);
        });

        server.route("POST", "api/portal/expenses/void.php", req -> {
            req.needWrite("expenses.void");
            JSONObject e = req.db.find("expenses", req.intParam("id"));
            if (e == null) throw new Res.Fail(404, "Expense not found.");
            if (!"Active".equals(e.optString("status"))) throw new Res.Fail(409, "This expense is already voided.");
            voidRow(req, e, "Expense voided", "expenses.void", money(e.optDouble("amount")) + " · " + e.optString("description"));
            return Res.ok("Expense voided.", null);
        });

        server.route("POST", "api/portal/cashcount/void.php", req -> {
            req.needWrite("cashcount.void");
            JSONObject c = req.db.find("cash_counts", req.intParam("id"));
            if (c == null) throw new Res.Fail(404, "Cash count not found.");
            if (!"Completed".equals(c.optString("status"))) throw new Res.Fail(409, "This cash count is already voided.");
            voidRow(req, c, "Cash count voided", "cashcount.void",
                    money(c.optDouble("total_amount")) + " · " + text(req.db.name("conductors", c.optInt("conductor_id"))));
            return Res.ok("Cash count voided.", null);
        });

        server.route("GET", "api/portal/reports/export.php", ReportsApi::export);
    }

    private static MockResponse list(Req req, Report r) {
        JSONObject data = Res.page(req, r.rows);
        for (Iterator<String> it = r.data.keys(); it.hasNext(); ) {
            String key = it.next();
            Res.put(data, key, r.data.opt(key));
        }
        return Res.ok("OK", data);
    }

    // ---- reports ----

    /** Income per bus for the day, week (Monday to Sunday) or month holding "date". */
    private static Report busIncome(Req req) {
        Db db = req.db;
        LocalDate day = LocalDate.parse(date(req, "date", Db.opDay(0)));
        String period = req.param("period").isEmpty() ? "daily" : req.param("period");
        LocalDate from;
        LocalDate to;
        String label;
        if ("weekly".equals(period)) {
            from = day.with(DayOfWeek.MONDAY);
            to = from.plusDays(6);
            label = from.format(DAY) + " - " + to.format(DAY_YEAR);
        } else if ("monthly".equals(period)) {
            from = day.withDayOfMonth(1);
            to = day.withDayOfMonth(day.lengthOfMonth());
            label = day.format(MONTH);
        } else if ("daily".equals(period)) {
            from = day;
            to = day;
            label = day.format(DAY_YEAR);
        } else {
            throw new Res.Fail(422, "Period must be daily, weekly or monthly.", Res.obj("field", "period"));
        }
        List<JSONObject> trips = HomeApi.trips(db, from.toString(), to.toString());
        Report r = new Report();
        for (JSONObject bus : db.table("buses")) {
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject t : trips) {
                if (t.optInt("bus_id") == bus.optInt("id")) own.add(t);
            }
            if (own.isEmpty()) continue;
            r.rows.add(Res.obj(
                    "id", bus.optInt("id"),
                    "bus_id", bus.optInt("id"),
                    "bus_number", bus.optString("bus_number"),
                    "plate_number", bus.optString("plate_number"),
                    "income", HomeApi.sum(own, "fare_total"),
                    "trip_count", own.size(),
                    "ticket_count", (int) HomeApi.sum(own, "ticket_count")));
        }
        r.rows.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble("income")).reversed());
        range(r, from.toString(), to.toString());
        Res.put(r.data, "period", period);
        Res.put(r.data, "range_label", label);
        Res.put(r.data, "total_income", HomeApi.sum(trips, "fare_total"));
        Res.put(r.data, "total_trips", trips.size());
        Res.put(r.data, "total_tickets", (int) HomeApi.sum(trips, "ticket_count"));
        return r;
    }

    /** One bus's trips of one day, earliest first. */
    private static Report tripIncome(Req req) {
        Db db = req.db;
        String day = date(req, "date", Db.opDay(0));
        JSONObject bus = db.find("buses", req.intParam("bus_id"));
        if (bus == null) throw new Res.Fail(404, "Bus not found.");
        Report r = new Report();
        for (JSONObject t : HomeApi.trips(db, day, day)) {
            if (t.optInt("bus_id") != bus.optInt("id")) continue;
            r.rows.add(CatalogApi.fields(t, "id", "trip_number", "fare_total", "net_total", "started_at", "ended_at",
                    "origin", "destination", "passenger_count", "terminal_count", "terminal_fare_total", "pickup_count",
                    "pickup_fare_total", "dispatch_total", "short_remit", "excess_remit", "actual"));
        }
        r.rows.sort(Comparator.comparing(t -> t.optString("started_at")));
        range(r, day, day);
        Res.put(r.data, "bus_number", bus.optString("bus_number"));
        Res.put(r.data, "plate_number", bus.optString("plate_number"));
        Res.put(r.data, "totalIncome", HomeApi.sum(r.rows, "fare_total"));
        Res.put(r.data, "totalPassengers", (int) HomeApi.sum(r.rows, "passenger_count"));
        Res.put(r.data, "totalReceived", HomeApi.sum(r.rows, "actual"));
        return r;
    }

    /** Per bus: fares, fees, expenses, remittances and times; with the fleet summary and roll-out counts. */
    private static Report dailyOperations(Req req) {
        Db db = req.db;
        String from = date(req, "date_from", Db.opDay(0));
        String to = date(req, "date_to", Db.opDay(0));
        List<JSONObject> trips = HomeApi.trips(db, from, to);
        List<JSONObject> expenses = expenses(db, from, to);
        Report r = new Report();
        for (JSONObject bus : db.table("buses")) {
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject t : trips) {
                if (t.optInt("bus_id") == bus.optInt("id")) own.add(t);
            }
            double spent = 0;
            for (JSONObject e : expenses) {
                if (e.optInt("bus_id") == bus.optInt("id")) spent += e.optDouble("amount", 0);
            }
            if (own.isEmpty() && spent == 0) continue;
            Set<String> drivers = new LinkedHashSet<>();
            Set<String> conductors = new LinkedHashSet<>();
            double morning = 0;
            double evening = 0;
            String in = "";
            String out = "";
            for (JSONObject t : own) {
                drivers.add(text(db.name("drivers", t.optInt("driver_id"))));
                conductors.add(text(db.name("conductors", t.optInt("conductor_id"))));
                if (t.optString("started_at").substring(11).compareTo("12:00:00") < 0) {
                    morning += t.optDouble("net_total", 0);
                } else {
                    evening += t.optDouble("net_total", 0);
                }
                if (in.isEmpty() || t.optString("started_at").compareTo(in) < 0) in = t.optString("started_at");
                if (!t.isNull("ended_at") && t.optString("ended_at").compareTo(out) > 0) out = t.optString("ended_at");
            }
            double net = HomeApi.sum(own, "net_total");
            r.rows.add(Res.obj(
                    "id", bus.optInt("id"),
                    "bus_id", bus.optInt("id"),
                    "bus_number", bus.optString("bus_number"),
                    "gross_income", HomeApi.sum(own, "fare_total"),
                    "total_daily_net", net,
                    "passenger_total", (int) HomeApi.sum(own, "passenger_count"),
                    "trips_count", own.size(),
                    "drivers", String.join(", ", drivers),
                    "conductors", String.join(", ", conductors),
                    "remittance_short", HomeApi.sum(own, "short_remit"),
                    "remittance_received", HomeApi.sum(own, "actual"),
                    "remittance_excess", HomeApi.sum(own, "excess_remit"),
                    "terminal_income", HomeApi.sum(own, "terminal_fare_total"),
                    "pickup_income", HomeApi.sum(own, "pickup_fare_total"),
                    "dispatch_total", HomeApi.sum(own, "dispatch_total"),
                    "expenses", spent,
                    "remaining_income", net - spent,
                    "morning_net", morning,
                    "evening_net", evening,
                    "time_in", in,
                    "time_out", out));
        }
        double spent = HomeApi.sum(expenses, "amount");
        range(r, from, to);
        Res.put(r.data, "summary", Res.obj(
                "gross_income", HomeApi.sum(trips, "fare_total"),
                "expenses", spent,
                "remaining_income", HomeApi.sum(trips, "net_total") - spent));
        Res.put(r.data, "rollout", rollout(db, from, to));
        return r;
    }

    /** Active expenses of the range, newest first. */
    private static Report expenses(Req req) {
        Db db = req.db;
        String from = date(req, "date_from", Db.opDay(0));
        String to = date(req, "date_to", Db.opDay(0));
        Report r = new Report();
        for (JSONObject e : expenses(db, from, to)) {
            JSONObject bus = db.find("buses", e.optInt("bus_id"));
            JSONObject row = CatalogApi.fields(e, "id", "amount", "description", "shift", "op_date", "remarks", "created_at");
            Res.put(row, "bus_number", bus == null ? "" : bus.optString("bus_number"));
            Res.put(row, "by_name", text(db.name("conductors", e.optInt("conductor_id"))));
            r.rows.add(row);
        }
        r.rows.sort(Comparator.comparing((JSONObject e) -> e.optString("created_at")).reversed());
        range(r, from, to);
        Res.put(r.data, "grand_total", HomeApi.sum(r.rows, "amount"));
        return r;
    }

    /** Completed cash counts of the range, or the voided ones; newest first. */
    private static Report cashCount(Req req, String status) {
        Db db = req.db;
        String from = date(req, "date_from", Db.opDay(0));
        String to = date(req, "date_to", Db.opDay(0));
        Report r = new Report();
        double total = 0;
        int voided = 0;
        for (JSONObject c : db.table("cash_counts")) {
            if (!within(c.optString("op_date"), from, to)) continue;
            boolean completed = "Completed".equals(c.optString("status"));
            if (completed) total += c.optDouble("total_amount", 0);
            if (!completed) voided++;
            if (completed == "voided".equals(status)) continue;
            JSONObject row = CatalogApi.fields(c, "id", "total_amount", "op_date", "shift", "status", "denoms", "created_at");
            Res.put(row, "owner_name", text(db.name("conductors", c.optInt("conductor_id"))));
            Res.put(row, "voided_by", text(db.name("accounts", c.optInt("voided_by"))));
            Res.put(row, "void_reason", c.isNull("void_reason") ? "" : c.optString("void_reason"));
            r.rows.add(row);
        }
        r.rows.sort(Comparator.comparing((JSONObject c) -> c.optString("created_at")).reversed());
        range(r, from, to);
        Res.put(r.data, "grand_total", total);
        Res.put(r.data, "voided_count", voided);
        return r;
    }

    /** "general": every fuel and charging log, newest first; "fuel" / "ev": those logs added up per bus. */
    private static Report fuel(Req req, String tab) {
        Db db = req.db;
        String from = date(req, "date_from", Db.opDay(-6));
        String to = date(req, "date_to", Db.opDay(0));
        boolean general = !"fuel".equals(tab) && !"ev".equals(tab);
        List<JSONObject> logs = new ArrayList<>();
        for (JSONObject f : db.table("fuel_logs")) {
            boolean ev = "ev".equals(f.optString("txn_type"));
            if (within(Db.opDayOf(f.optString("ts")), from, to) && (general || ev == "ev".equals(tab))) logs.add(f);
        }
        logs.sort(Comparator.comparing((JSONObject f) -> f.optString("ts")).reversed());
        Report r = new Report();
        Map<Integer, JSONObject> groups = new LinkedHashMap<>();
        int sessions = 0;
        for (JSONObject f : logs) {
            boolean ev = "ev".equals(f.optString("txn_type"));
            if (ev) sessions++;
            JSONObject bus = db.find("buses", f.optInt("bus_id"));
            String busNumber = bus == null ? "" : bus.optString("bus_number");
            if (general) {
                JSONObject row = CatalogApi.fields(f, "id", "txn_type", "duration_secs", "amount", "batt_before",
                        "batt_after", "liters", "station", "ts", "status", "price_per_liter", "notes");
                Res.put(row, "bus_number", busNumber);
                Res.put(row, "recorded_by", text(db.name("accounts", f.optInt("recorded_by"))));
                Res.put(row, "started_by", text(db.name("accounts", f.optInt("started_by"))));
                Res.put(row, "completed_by", text(db.name("accounts", f.optInt("completed_by"))));
                r.rows.add(row);
                continue;
            }
            JSONObject g = groups.computeIfAbsent(f.optInt("bus_id"), id -> Res.obj("id", id, "bus_id", id,
                    "group", "Bus " + busNumber, "total_cost", 0.0, "total_liters", 0.0, "fills", 0, "sessions", 0,
                    "total_secs", 0));
            Res.put(g, "total_cost", g.optDouble("total_cost") + f.optDouble("amount", 0));
            Res.put(g, "total_liters", g.optDouble("total_liters") + f.optDouble("liters", 0));
            Res.put(g, ev ? "sessions" : "fills", g.optInt(ev ? "sessions" : "fills") + 1);
            Res.put(g, "total_secs", g.optInt("total_secs") + f.optInt("duration_secs"));
        }
        List<JSONObject> perBus = new ArrayList<>(groups.values());
        perBus.sort(Comparator.comparingDouble((JSONObject g) -> g.optDouble("total_cost")).reversed());
        r.rows.addAll(perBus);
        int secs = 0;
        for (JSONObject f : logs) secs += f.optInt("duration_secs");
        range(r, from, to);
        Res.put(r.data, "totals", Res.obj("total_cost", HomeApi.sum(logs, "amount"), "total_liters", HomeApi.sum(logs, "liters"),
                "sessions", sessions, "total_secs", secs));
        return r;
    }

    /**
     * Short and excess remittances of the arrived trips: per trip ("trips") or per conductor, where a conductor's
     * excess offsets their short.
     */
    private static Report discrepancy(Req req, String view) {
        Db db = req.db;
        String from = date(req, "date_from", Db.opDay(0));
        String to = date(req, "date_to", Db.opDay(0));
        Map<Integer, List<JSONObject>> byConductor = new TreeMap<>();
        Report r = new Report();
        for (JSONObject t : HomeApi.trips(db, from, to)) {
            if (!"Arrived".equals(t.optString("status"))) continue;
            byConductor.computeIfAbsent(t.optInt("conductor_id"), k -> new ArrayList<>()).add(t);
            if (!"trips".equals(view) || (t.optDouble("short_remit") <= 0 && t.optDouble("excess_remit") <= 0)) continue;
            JSONObject bus = db.find("buses", t.optInt("bus_id"));
            JSONObject row = CatalogApi.fields(t, "id", "trip_number", "expected", "actual", "started_at", "origin",
                    "destination");
            Res.put(row, "short", t.optDouble("short_remit"));
            Res.put(row, "excess", t.optDouble("excess_remit"));
            Res.put(row, "conductor_name", text(db.name("conductors", t.optInt("conductor_id"))));
            Res.put(row, "driver_name", text(db.name("drivers", t.optInt("driver_id"))));
            Res.put(row, "bus_number", bus == null ? "" : bus.optString("bus_number"));
            r.rows.add(row);
        }
        double shortTotal = 0;
        double excessTotal = 0;
        double toPay = 0;
        for (Map.Entry<Integer, List<JSONObject>> e : byConductor.entrySet()) {
            List<JSONObject> own = e.getValue();
            double shortSum = HomeApi.sum(own, "short_remit");
            double excessSum = HomeApi.sum(own, "excess_remit");
            double offset = Math.min(shortSum, excessSum);
            shortTotal += shortSum;
            excessTotal += excessSum;
            toPay += shortSum - offset;
            if ("trips".equals(view) || (shortSum <= 0 && excessSum <= 0)) continue;
            JSONObject c = db.find("conductors", e.getKey());
            Set<String> buses = new LinkedHashSet<>();
            Set<String> drivers = new LinkedHashSet<>();
            for (JSONObject t : own) {
                JSONObject bus = db.find("buses", t.optInt("bus_id"));
                if (bus != null) buses.add(bus.optString("bus_number"));
                drivers.add(text(db.name("drivers", t.optInt("driver_id"))));
            }
            r.rows.add(Res.obj(
                    "id", e.getKey(),
                    "conductor_name", c == null ? "" : c.optString("name"),
                    "employee_id", c == null ? "" : c.optString("employee_id"),
                    "buses", String.join(", ", buses),
                    "drivers", String.join(", ", drivers),
                    "total_expected", HomeApi.sum(own, "expected"),
                    "total_actual", HomeApi.sum(own, "actual"),
                    "total_short", shortSum,
                    "total_excess", excessSum,
                    "offset_applied", offset,
                    "short_to_pay", shortSum - offset,
                    "remaining_excess", excessSum - offset));
        }
        r.rows.sort(Comparator.comparing((JSONObject o) -> o.optString("started_at")).reversed()
                .thenComparing(o -> -o.optDouble("short_to_pay")));
        range(r, from, to);
        Res.put(r.data, "totals", Res.obj("short", shortTotal, "excess", excessTotal, "short_to_pay", toPay));
        return r;
    }

    // ---- figures ----

    /** Income, expenses, fuel, net and trips of the days from..to. */
    private static JSONObject totals(Db db, String from, String to) {
        List<JSONObject> trips = HomeApi.trips(db, from, to);
        double income = HomeApi.sum(trips, "fare_total");
        double spent = HomeApi.sum(expenses(db, from, to), "amount");
        double fuel = 0;
        for (JSONObject f : db.table("fuel_logs")) {
            if (within(Db.opDayOf(f.optString("ts")), from, to)) fuel += f.optDouble("amount", 0);
        }
        return Res.obj("income", income, "expenses", spent, "fuel", fuel, "net", income - spent - fuel, "trips", trips.size());
    }

    /** Active expenses with an op day from..to. */
    private static List<JSONObject> expenses(Db db, String from, String to) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : db.where("expenses", "status", "Active")) {
            if (within(e.optString("op_date"), from, to)) out.add(e);
        }
        return out;
    }

    /** Active buses that had a first trip on each day up to today, how many did not, and how many were late. */
    private static JSONObject rollout(Db db, String from, String to) {
        int out = 0;
        int notOut = 0;
        int late = 0;
        String cutoff = BusOpsApi.cutoff(db);
        for (LocalDate d = LocalDate.parse(from); !d.isAfter(LocalDate.parse(to)) && d.toString().compareTo(Db.opDay(0)) <= 0;
             d = d.plusDays(1)) {
            for (JSONObject bus : db.where("buses", "status", "Active")) {
                String first = null;
                for (JSONObject e : db.where("busops", "bus_id", bus.optInt("id"))) {
                    if (d.toString().equals(e.optString("op_date")) && "first_trip".equals(e.optString("event_type"))
                            && (first == null || e.optString("event_time").compareTo(first) < 0)) {
                        first = e.optString("event_time");
                    }
                }
                if (first == null) {
                    notOut++;
                } else {
                    out++;
                    if (first.compareTo(d + " " + cutoff + ":00") > 0) late++;
                }
            }
        }
        return Res.obj("rolled_out", out, "not_rolled_out", notOut, "late", late);
    }

    // ---- voids ----

    /** Checks the reason and the voider's app PIN, marks the row voided and logs it. */
    private static void voidRow(Req req, JSONObject row, String label, String permission, String subject) {
        String reason = req.param("reason");
        if (reason.isEmpty()) throw new Res.Fail(422, "Enter a reason.", Res.obj("field", "reason"));
        List<JSONObject> pins = req.db.where("account_pins", "account_id", req.accountId());
        if (pins.isEmpty()) throw new Res.Fail(409, "You have no app PIN yet. Ask an administrator to set one.");
        if (!pins.get(0).optString("pin").equals(req.param("pin"))) {
            throw new Res.Fail(422, "Incorrect PIN.", Res.obj("field", "pin"));
        }
        Res.put(row, "status", "Voided");
        Res.put(row, "void_reason", reason);
        Res.put(row, "voided_by", req.accountId());
        Res.put(row, "voided_at", Db.now());
        Res.put(req.db.audit(req.account, "void", label, subject, reason, false), "permission_key", permission);
    }

    // ---- export ----

    /** The asked report built from the same figures: a workbook for busIncomeExcel, PDF otherwise. */
    private static MockResponse export(Req req) throws Exception {
        String name = req.param("report");
        Report r;
        String title;
        String[][] cols;
        switch (name) {
            case "busIncome":
            case "busIncomeExcel":
                req.need("reports.view");
                r = busIncome(req);
                title = "Bus income";
                cols = new String[][]{{"Bus", "bus_number", ""}, {"Plate", "plate_number", ""}, {"Trips", "trip_count", "i"},
                        {"Tickets", "ticket_count", "i"}, {"Income", "income", "n"}};
                break;
            case "tripIncome":
                req.need("reports.view");
                r = tripIncome(req);
                title = "Trip income, bus " + r.data.optString("bus_number");
                cols = new String[][]{{"Trip", "trip_number", ""}, {"Started", "started_at", ""}, {"Ended", "ended_at", ""},
                        {"Origin", "origin", ""}, {"Destination", "destination", ""}, {"Passengers", "passenger_count", "i"},
                        {"Fares", "fare_total", "n"}, {"Dispatch", "dispatch_total", "n"}, {"Net", "net_total", "n"},
                        {"Remitted", "actual", "n"}, {"Short", "short_remit", "n"}, {"Excess", "excess_remit", "n"}};
                break;
            case "dailyOperations":
                req.need("dailyops.view");
                req.need("dailyops.manage");
                r = dailyOperations(req);
                title = "Daily operations";
                cols = new String[][]{{"Bus", "bus_number", ""}, {"Trips", "trips_count", "i"},
                        {"Passengers", "passenger_total", "i"}, {"Gross", "gross_income", "n"},
                        {"Dispatch", "dispatch_total", "n"}, {"Net", "total_daily_net", "n"}, {"Expenses", "expenses", "n"},
                        {"Remaining", "remaining_income", "n"}, {"Remitted", "remittance_received", "n"},
                        {"Short", "remittance_short", "n"}, {"Excess", "remittance_excess", "n"}, {"Drivers", "drivers", ""},
                        {"Conductors", "conductors", ""}};
                break;
            case "expenses":
                req.need("expensereport.view");
                req.need("expenses.manage");
                r = expenses(req);
                title = "Expenses";
                cols = new String[][]{{"Day", "op_date", ""}, {"Bus", "bus_number", ""}, {"Shift", "shift", ""},
                        {"Description", "description", ""}, {"Recorded by", "by_name", ""}, {"Remarks", "remarks", ""},
                        {"Amount", "amount", "n"}};
                break;
            case "cashCount":
                req.need("cashcountreport.view");
                req.need("cashcount.manage");
                r = cashCount(req, "");
                title = "Cash count";
                cols = new String[][]{{"Day", "op_date", ""}, {"Conductor", "owner_name", ""}, {"Shift", "shift", ""},
                        {"Counted at", "created_at", ""}, {"Amount", "total_amount", "n"}};
                break;
            case "fuelGeneral":
                req.need("fuelenergyreport.view");
                r = fuel(req, "general");
                title = "Fuel and energy";
                cols = new String[][]{{"Time", "ts", ""}, {"Bus", "bus_number", ""}, {"Type", "txn_type", ""},
                        {"Station", "station", ""}, {"Status", "status", ""}, {"Liters", "liters", "n"},
                        {"Charging (s)", "duration_secs", "i"}, {"Amount", "amount", "n"}};
                break;
            case "fuelReport":
                req.need("fuelenergyreport.view");
                r = fuel(req, "fuel");
                title = "Fuel per bus";
                cols = new String[][]{{"Bus", "group", ""}, {"Fills", "fills", "i"}, {"Liters", "total_liters", "n"},
                        {"Cost", "total_cost", "n"}};
                break;
            case "evCharging":
                req.need("fuelenergyreport.view");
                r = fuel(req, "ev");
                title = "EV charging per bus";
                cols = new String[][]{{"Bus", "group", ""}, {"Sessions", "sessions", "i"}, {"Charging (s)", "total_secs", "i"},
                        {"Cost", "total_cost", "n"}};
                break;
            case "collectionDiscrepancy":
                req.need("collectiondiscrepancyreport.view");
                r = discrepancy(req, "");
                title = "Collection discrepancies";
                cols = new String[][]{{"Conductor", "conductor_name", ""}, {"Employee ID", "employee_id", ""},
                        {"Buses", "buses", ""}, {"Expected", "total_expected", "n"}, {"Actual", "total_actual", "n"},
                        {"Short", "total_short", "n"}, {"Excess", "total_excess", "n"}, {"Offset", "offset_applied", "n"},
                        {"Short to pay", "short_to_pay", "n"}, {"Remaining excess", "remaining_excess", "n"}};
                break;
            default:
                throw new Res.Fail(404, "There is no report called " + name + ".");
        }
        String from = r.data.optString("from");
        String to = r.data.optString("to");
        String period = r.data.has("range_label") ? r.data.optString("range_label") : from.equals(to) ? from : from + " to " + to;
        Map<String, String> figures = figures(r.data, "");
        return "busIncomeExcel".equals(name) ? xlsx(name, title, period, figures, r, cols)
                : pdf(req.db, name, title, period, figures, r, cols);
    }

    /** Every number in the report's data (nested ones too), labelled from its key. */
    private static Map<String, String> figures(JSONObject data, String prefix) {
        Map<String, String> out = new LinkedHashMap<>();
        Set<String> keys = new TreeSet<>();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) keys.add(it.next());
        for (String key : keys) {
            Object v = data.opt(key);
            String label = prefix + key.replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ').toLowerCase(Locale.US);
            if (v instanceof JSONObject && !"previous".equals(key)) {
                out.putAll(figures((JSONObject) v, label + ": "));
            } else if (v instanceof Number && !NOT_FIGURES.contains(key)) {
                out.put(Character.toUpperCase(label.charAt(0)) + label.substring(1), cell(v, v instanceof Double ? "n" : "i"));
            }
        }
        return out;
    }

    private static String cell(Object v, String kind) {
        if (v == null || v == JSONObject.NULL) return "";
        if ("n".equals(kind) && v instanceof Number) return money(((Number) v).doubleValue());
        if ("i".equals(kind) && v instanceof Number) return String.format(Locale.US, "%,d", ((Number) v).longValue());
        return String.valueOf(v);
    }

    private static MockResponse pdf(Db db, String name, String title, String period, Map<String, String> figures,
                                    Report r, String[][] cols) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4.rotate(), 28, 28, 28, 28);
        PdfWriter.getInstance(doc, out);
        Font small = FontFactory.getFont(FontFactory.HELVETICA, 9);
        Font bold = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9);
        doc.open();
        doc.add(new Paragraph(db.settings().optString("organization_name"), small));
        doc.add(new Paragraph(title, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16)));
        doc.add(new Paragraph(period + "   ·   Generated " + Db.now(), small));
        for (Map.Entry<String, String> f : figures.entrySet()) {
            doc.add(new Paragraph(f.getKey() + ": " + f.getValue(), small));
        }
        PdfPTable table = new PdfPTable(cols.length);
        table.setWidthPercentage(100);
        table.setSpacingBefore(10);
        table.setHeaderRows(1);
        for (String[] c : cols) {
            PdfPCell head = new PdfPCell(new Phrase(c[0], bold));
            head.setGrayFill(0.88f);
            table.addCell(head);
        }
        for (JSONObject row : r.rows) {
            for (String[] c : cols) {
                PdfPCell cell = new PdfPCell(new Phrase(cell(row.opt(c[1]), c[2]), small));
                if (!c[2].isEmpty()) cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(cell);
            }
        }
        if (r.rows.isEmpty()) {
            PdfPCell none = new PdfPCell(new Phrase("Nothing recorded for this period.", small));
            none.setColspan(cols.length);
            table.addCell(none);
        }
        doc.add(table);
        doc.close();
        return file(out.toByteArray(), "application/pdf", name + ".pdf");
    }

    /** A one-sheet workbook (.xlsx, inline strings): title, period and figures, then the table. */
    private static MockResponse xlsx(String name, String title, String period, Map<String, String> figures, Report r,
                                     String[][] cols) throws IOException {
        List<List<Object>> lines = new ArrayList<>();
        lines.add(List.of(title));
        lines.add(List.of(period));
        for (Map.Entry<String, String> f : figures.entrySet()) lines.add(List.of(f.getKey(), f.getValue()));
        lines.add(List.of());
        List<Object> head = new ArrayList<>();
        for (String[] c : cols) head.add(c[0]);
        lines.add(head);
        for (JSONObject row : r.rows) {
            List<Object> line = new ArrayList<>();
            for (String[] c : cols) {
                Object v = row.opt(c[1]);
                line.add(v instanceof Number && !c[2].isEmpty() ? v : cell(v, ""));
            }
            lines.add(line);
        }
        StringBuilder sheet = new StringBuilder(XML + "<worksheet xmlns=\"" + SHEET_NS + "\"><sheetData>");
        for (int i = 0; i < lines.size(); i++) {
            sheet.append("<row r=\"").append(i + 1).append("\">");
            for (int j = 0; j < lines.get(i).size(); j++) {
                Object v = lines.get(i).get(j);
                sheet.append("<c r=\"").append((char) ('A' + j)).append(i + 1).append(v instanceof Number
                        ? "\"><v>" + v + "</v></c>"
                        : "\" t=\"inlineStr\"><is><t>" + xml(String.valueOf(v)) + "</t></is></c>");
            }
            sheet.append("</row>");
        }
        sheet.append("</sheetData></worksheet>");
        String rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        String type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, "[Content_Types].xml", XML + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                    + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                    + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                    + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"" + type.replace(".sheet", ".sheet.main+xml") + "\"/>"
                    + "<Override PartName=\"/xl/worksheets/sheet1.xml\""
                    + " ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/></Types>");
            entry(zip, "_rels/.rels", XML + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + rel + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
            entry(zip, "xl/workbook.xml", XML + "<workbook xmlns=\"" + SHEET_NS + "\" xmlns:r=\"" + rel + "\"><sheets>"
                    + "<sheet name=\"" + xml(title.length() > 31 ? title.substring(0, 31) : title) + "\" sheetId=\"1\" r:id=\"rId1\"/>"
                    + "</sheets></workbook>");
            entry(zip, "xl/_rels/workbook.xml.rels", XML
                    + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + rel + "/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>");
            entry(zip, "xl/worksheets/sheet1.xml", sheet.toString());
        }
        return file(out.toByteArray(), type, name + ".xlsx");
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static MockResponse file(byte[] body, String type, String fileName) {
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", type)
                .setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"")
                .setBody(new Buffer().write(body));
    }

    // ---- helpers ----

    /** A yyyy-MM-dd parameter, or the fallback when absent. */
    private static String date(Req req, String name, String fallback) {
        if (req.param(name).isEmpty()) return fallback;
        try {
            return LocalDate.parse(req.param(name)).toString();
        } catch (DateTimeParseException e) {
            throw new Res.Fail(422, "Enter " + name + " as yyyy-MM-dd.", Res.obj("field", name));
        }
    }

    private static void range(Report r, String from, String to) {
        Res.put(r.data, "from", from);
        Res.put(r.data, "to", to);
    }

    private static boolean within(String day, String from, String to) {
        return day.compareTo(from) >= 0 && day.compareTo(to) <= 0;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }

    private static String text(String name) {
        return name == null ? "" : name;
    }
}
