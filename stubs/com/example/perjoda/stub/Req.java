// Stand-in for the app's REST server: one parsed request and the account signed in with its token.
package com.example.perjoda.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class Req {

    /** Keys the server withholds while scheduling is off, as TokenStore does. */
    private static final Set<String> SCHEDULING_KEYS = new HashSet<>(Arrays.asList(
            "schedules.view", "schedules.manage",
            "dispatch.view", "dispatch.release", "dispatch.cancel",
            "driverattendance.manage",
            "dispatchers.view", "dispatchers.manage"));

    public final Db db;
    public final String method;
    /** Without the leading "/", e.g. "api/portal/me.php". */
    public final String path;
    public final Map<String, String> query = new HashMap<>();
    public final Map<String, String> form = new HashMap<>();
    /** The bearer token, or null. */
    public final String token;
    /** The signed-in account row, or null. */
    public final JSONObject account;

    Req(Db db, RecordedRequest request) {
        this.db = db;
        method = request.getMethod();
        HttpUrl url = request.getRequestUrl();
        path = url.encodedPath().substring(1);
        for (String name : url.queryParameterNames()) {
            query.put(name, url.queryParameter(name));
        }
        String body = request.getBody().readUtf8();
        String type = request.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded") && !body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        String auth = request.getHeader("Authorization");
        token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        account = db.accountForToken(token);
    }

    /** Form value, else query value, trimmed; "" when absent. */
    public String param(String name) {
        String v = form.containsKey(name) ? form.get(name) : query.get(name);
        return v == null ? "" : v.trim();
    }

    /** The parameter as an int; 0 when absent or not a number. */
    public int intParam(String name) {
        try {
            return Integer.parseInt(param(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Does the signed-in account hold the permission (scheduling keys only while scheduling is on)? */
    public boolean has(String permission) {
        if (account == null) return false;
        if (SCHEDULING_KEYS.contains(permission) && !db.settings().optBoolean("scheduling_enabled")) return false;
        return db.permissions(account).contains(permission);
    }

    public boolean readOnly() {
        return account != null && account.optBoolean("read_only");
    }

    public boolean canWrite(String permission) {
        return !readOnly() && has(permission);
    }

    /** Throws a 403 unless the account holds at least one of the permissions. */
    public void need(String... permissions) {
        for (String p : permissions) {
            if (has(p)) return;
        }
        throw new Res.Fail(403, "You don't have access to this.");
    }

    /** Throws a 403 unless the account may write with the permission. */
    public void needWrite(String permission) {
        if (!canWrite(permission)) throw new Res.Fail(403, "You don't have access to this.");
    }

    public int accountId() {
        return account == null ? 0 : account.optInt("id");
    }
}
