// Stand-in for the app's REST server: in-memory tables seeded from stubs/seed.json.
package com.example.perjoda.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Db {

    public static final ZoneId MANILA = ZoneId.of("Asia/Manila");
    /** Seed strings "@today", "@today-1", "@opday+2", each optionally followed by " HH:mm:ss": "@today" counts
     *  Manila calendar days, "@opday" the app's operational days, which start at 04:00. */
    private static final Pattern DAY = Pattern.compile("^@(today|opday)([+-]\\d+)?(?: (\\d\\d:\\d\\d:\\d\\d))?$");
    /** A seed key and its time of today: "key": "@today HH:mm:ss" or "@opday HH:mm:ss". */
    private static final Pattern TODAY_TIME = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"@(?:today|opday) (\\d\\d:\\d\\d:\\d\\d)\"");
    /** The hour at which an operational day starts. */
    private static final int OP_DAY_HOUR = 4;
    /** Seed keys that hold a planned time (a schedule's window), which may lie later than now. */
    private static final Set<String> PLANNED = Set.of("start_at", "end_at");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, Integer> nextIds = new HashMap<>();
    private JSONObject settings = new JSONObject();
    /** The open tracking sockets (each opened with a valid ticket). */
    final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    /** Loads stubs/seed.json from the working directory (the project root under mvn and in CI). */
    public static Db fromSeed() {
        try {
            return new Db(new String(Files.readAllBytes(Paths.get("stubs", "seed.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/seed.json not found from " + Paths.get("").toAbsolutePath(), e);
        }
    }

    /** Seed: {"settings": {...}, "<table>": [rows with int "id"], ...}. */
    public Db(String seedJson) {
        try {
            JSONObject seed = new JSONObject(seedJson);
            resolve(seed, null, latestToday(seedJson));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String name = it.next();
                if ("settings".equals(name)) {
                    settings = seed.getJSONObject(name);
                    continue;
                }
                JSONArray rows = seed.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    table(name).add(row);
                    nextIds.put(name, Math.max(nextIds.getOrDefault(name, 1), row.optInt("id") + 1));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad seed", e);
        }
    }

    /**
     * Replaces the seed's day strings in place. Seed times of today (from 04:00 on) lie on the day they name and not
     * later than now: when the seed's latest such time has not come yet, they are spread, in their order, over the
     * part of that day that has passed. Before 04:00 "@today" times go after midnight, where the calendar day and
     * the operational day of now meet.
     */
    private static void resolve(Object value, String key, Duration latest) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.get(k);
                if (v instanceof String) o.put(k, day((String) v, k, latest));
                else resolve(v, k, latest);
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                if (a.get(i) instanceof String) a.put(i, day(a.getString(i), key, latest));
                else resolve(a.get(i), key, latest);
            }
        }
    }

    /** The latest seed time of today ("@today HH:mm:ss" or "@opday HH:mm:ss", planned keys aside) after 04:00. */
    private static Duration latestToday(String seedJson) {
        Duration latest = Duration.ZERO;
        for (Matcher m = TODAY_TIME.matcher(seedJson); m.find(); ) {
            Duration d = Duration.between(LocalTime.of(OP_DAY_HOUR, 0), LocalTime.parse(m.group(2)));
            if (!PLANNED.contains(m.group(1)) && d.compareTo(latest) > 0) latest = d;
        }
        return latest;
    }

    private static String day(String value, String key, Duration latest) {
        Matcher m = DAY.matcher(value);
        if (!m.matches()) return value;
        int offset = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", ""));
        String day = m.group(1).equals("today") ? date(offset) : opDay(offset);
        if (m.group(3) == null) return day;
        LocalDateTime at = LocalDateTime.parse(day + " " + m.group(3), STAMP);
        if (offset != 0 || PLANNED.contains(key)) return at.format(STAMP);
        LocalDateTime now = LocalDateTime.now(MANILA);
        LocalDateTime start = m.group(1).equals("opday") || now.getHour() >= OP_DAY_HOUR
                ? LocalDate.parse(day).atTime(OP_DAY_HOUR, 0) : LocalDate.parse(day).atStartOfDay();
        if (!start.plus(latest).isAfter(now)) return at.format(STAMP);
        long passed = Math.max(0, Duration.between(start, now).getSeconds());
        long since = Duration.between(LocalTime.of(OP_DAY_HOUR, 0), at.toLocalTime()).getSeconds();
        return start.plusSeconds(since * passed / Math.max(1, latest.getSeconds())).format(STAMP);
    }

    // ---- time (Manila) ----

    /** Today in Manila, yyyy-MM-dd. */
    public static String today() {
        return date(0);
    }

    /** Today plus offset days, yyyy-MM-dd. */
    public static String date(int offset) {
        return LocalDate.now(MANILA).plusDays(offset).toString();
    }

    /** The operational day of now plus offset days (before 04:00 it is still the day before), yyyy-MM-dd. */
    public static String opDay(int offset) {
        return LocalDateTime.now(MANILA).minusHours(OP_DAY_HOUR).toLocalDate().plusDays(offset).toString();
    }

    /** The operational day of a yyyy-MM-dd HH:mm:ss time. */
    public static String opDayOf(String at) {
        return LocalDateTime.parse(at, STAMP).minusHours(OP_DAY_HOUR).toLocalDate().toString();
    }

    /** The yyyy-MM-dd HH:mm:ss time of HH:mm in an operational day (before 04:00 is the next calendar day). */
    public static String onOpDay(String opDay, String time) {
        LocalTime at = LocalTime.parse(time);
        return LocalDate.parse(opDay).plusDays(at.getHour() < OP_DAY_HOUR ? 1 : 0).atTime(at).format(STAMP);
    }

    /** Now in Manila, yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return LocalDateTime.now(MANILA).format(STAMP);
    }

    // ---- tables ----

    public JSONObject settings() {
        return settings;
    }

    /** The live rows of a table (created empty when unknown); changes are seen by every endpoint. */
    public List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Row by id, or null. */
    public JSONObject find(String table, int id) {
        for (JSONObject row : table(table)) {
            if (row.optInt("id") == id) return row;
        }
        return null;
    }

    /** Rows whose key equals the value (compared as text). */
    public List<JSONObject> where(String table, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (!row.isNull(key) && row.optString(key).equals(String.valueOf(value))) out.add(row);
        }
        return out;
    }

    /** Gives the row the table's next id, adds it and returns it. */
    public JSONObject insert(String table, JSONObject row) {
        int id = nextIds.getOrDefault(table, 1);
        nextIds.put(table, id + 1);
        Res.put(row, "id", id);
        table(table).add(row);
        return row;
    }

    public boolean delete(String table, int id) {
        return table(table).removeIf(row -> row.optInt("id") == id);
    }

    /** The "name" of a row, or null when the id is 0 or unknown. */
    public String name(String table, int id) {
        JSONObject row = find(table, id);
        return row == null ? null : row.optString("name");
    }

    /** Adds an audit row by the actor; account kinds go to the "accounts" source. */
    public JSONObject audit(JSONObject actor, String kind, String label, String subject, String detail,
                            boolean attention) {
        boolean accounts = kind.equals("account") || kind.equals("lock") || kind.equals("unlock")
                || kind.equals("permission");
        return insert("audit", Res.obj("kind", kind, "label", label, "actor_id", actor.optInt("id"),
                "created_at", now(), "subject", subject, "permission_key", null, "detail", detail,
                "attention", attention, "source", accounts ? "accounts" : "operations"));
    }

    /** Moves a bus as its GPS unit would and pushes the route_bus_locations frame to every open tracking socket;
     *  returns how many sockets it went to. */
    public int moveBus(int busId, double lat, double lng) {
        String frame;
        synchronized (this) {
            JSONObject bus = find("buses", busId);
            Res.put(bus, "lat", lat);
            Res.put(bus, "lng", lng);
            Res.put(bus, "location_at", now());
            frame = TrackingApi.frame(this);
        }
        for (WebSocket socket : sockets) socket.send(frame);
        return sockets.size();
    }

    // ---- accounts and sessions ----

    public JSONObject accountByUsername(String username) {
        List<JSONObject> rows = where("accounts", "username", username);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public JSONObject accountForToken(String token) {
        if (token == null) return null;
        List<JSONObject> sessions = where("sessions", "token", token);
        if (sessions.isEmpty()) return null;
        JSONObject account = find("accounts", sessions.get(0).optInt("account_id"));
        return account != null && "Active".equals(account.optString("status")) ? account : null;
    }

    /** Starts a session for the account and returns its bearer token. */
    public String signIn(JSONObject account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        insert("sessions", Res.obj("token", token, "account_id", account.optInt("id"), "created_at", now()));
        return token;
    }

    public JSONObject role(JSONObject account) {
        List<JSONObject> rows = where("roles", "code", account.optString("role"));
        return rows.isEmpty() ? new JSONObject() : rows.get(0);
    }

    /** The role's permission keys plus the account's own, less the role's keys revoked for the account. */
    public Set<String> permissions(JSONObject account) {
        Set<String> keys = new TreeSet<>();
        for (JSONArray a : new JSONArray[]{role(account).optJSONArray("permissions"), account.optJSONArray("permissions")}) {
            for (int i = 0; a != null && i < a.length(); i++) keys.add(a.optString(i));
        }
        JSONArray revoked = account.optJSONArray("revoked");
        for (int i = 0; revoked != null && i < revoked.length(); i++) keys.remove(revoked.optString(i));
        return keys;
    }

    /** Locked itself, or a conductor account whose conductor row is locked. */
    public boolean locked(JSONObject account) {
        JSONObject conductor = find("conductors", account.optInt("conductor_id"));
        return account.optBoolean("is_locked") || (conductor != null && conductor.optBoolean("is_locked"));
    }
}
