// Stand-in for the app's REST server: in-memory tables seeded from stubs/seed.json.
package com.example.perjoda.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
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
    /** Seed strings "@today", "@today-1", "@today+2", each optionally followed by " HH:mm:ss". */
    private static final Pattern DAY = Pattern.compile("^@today([+-]\\d+)?(.*)$");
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
            JSONObject seed = (JSONObject) resolve(new JSONObject(seedJson));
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

    private static Object resolve(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                o.put(k, resolve(o.get(k)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) a.put(i, resolve(a.get(i)));
        } else if (value instanceof String) {
            Matcher m = DAY.matcher((String) value);
            if (m.matches()) {
                return date(m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""))) + m.group(2);
            }
        }
        return value;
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
