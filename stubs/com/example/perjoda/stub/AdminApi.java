// Stand-in for the app's REST server: portal accounts, app accounts, locks, permissions, settings and the audit log.
package com.example.perjoda.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdminApi {

    /** What a reset password, and a conductor's first portal sign-in, start from. */
    static final String DEFAULT_PASSWORD = "Perjoda@123";
    private static final List<String> PORTAL_ROLES = List.of("chairman", "vice_chairman", "operations_manager", "dispatcher");
    private static final List<String> STATUSES = List.of("Active", "Inactive");
    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    private static final String TIME = "^([01]\\d|2[0-3]):[0-5]\\d$";
    private static final String[] SETTINGS = {"scheduling_enabled", "dispatcher_first_trip_enabled",
            "dispatch_required_for_first_trip"};

    private AdminApi() {
    }

    static void register(StubServer server) {
        List<String> keys = grantable(server.db());

        // ---- portal accounts ----

        server.route("GET", "api/portal/admin/portalaccounts/list.php", req -> {
            req.need("portal.accounts.manage");
            Db db = req.db;
            String role = req.param("role");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject a : db.table("accounts")) {
                if (PORTAL_ROLES.contains(a.optString("role")) && (role.isEmpty() || role.equals(a.optString("role")))
                        && CatalogApi.matches(req, a.optString("name"), a.optString("username"), a.optString("email"),
                        a.optString("employee_id"))) {
                    rows.add(portalRow(db, a));
                }
            }
            rows.sort(Comparator.comparing(r -> r.optString("name")));
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", Res.obj("total", rows.size(), "active", active(rows), "locked", locked(rows)));
            return Res.ok("OK", data);
        });

        server.route("GET", "api/portal/admin/portalaccounts/conductors.php", req -> {
            req.need("portal.accounts.manage");
            List<JSONObject> rows = new ArrayList<>();
            int with = 0;
            for (JSONObject c : req.db.table("conductors")) {
                if (!CatalogApi.matches(req, c.optString("name"), c.optString("email"), c.optString("employee_id"))) continue;
                rows.add(CatalogApi.fields(c, "id", "name", "email", "employee_id", "is_locked", "status", "portal_access"));
                if (c.optBoolean("portal_access")) with++;
            }
            rows.sort(Comparator.comparing(r -> r.optString("name")));
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", Res.obj("total", rows.size(), "with_access", with, "without_access", rows.size() - with));
            return Res.ok("OK", data);
        });

        server.route("POST", "api/portal/admin/portalaccounts/save.php", AdminApi::savePortal);

        server.route("POST", "api/portal/admin/portalaccounts/delete.php", req -> {
            req.needWrite("portal.accounts.manage");
            Db db = req.db;
            JSONObject a = portalAccount(req);
            db.table("sessions").removeIf(s -> s.optInt("account_id") == a.optInt("id"));
            db.delete("accounts", a.optInt("id"));
            Res.put(db.audit(req.account, "delete", "Portal account deleted", a.optString("username"),
                    a.optString("name"), true), "source", "accounts");
            return Res.ok(a.optString("name") + " is deleted.", null);
        });

        server.route("POST", "api/portal/admin/portalaccounts/resetPassword.php", req -> {
            req.needWrite("portal.accounts.manage");
            JSONObject a = portalAccount(req);
            Res.put(a, "password", DEFAULT_PASSWORD);
            Res.put(a, "must_change_password", true);
            req.db.audit(req.account, "account", "Password reset", a.optString("username"), a.optString("name"), false);
            return Res.ok(a.optString("name") + " signs in with the default password " + DEFAULT_PASSWORD
                    + " and must change it.", Res.obj("item", portalRow(req.db, a)));
        });

        server.route("POST", "api/portal/admin/portalaccounts/conductorAccess.php", req -> {
            req.needWrite("portal.accounts.manage");
            JSONObject c = req.db.find("conductors", req.intParam("id"));
            if (c == null) throw new Res.Fail(404, "Conductor not found.");
            if ("1".equals(req.param("enabled"))) {
                return Res.ok(grant(req, c), null);
            }
            Res.put(c, "portal_access", false);
            req.db.audit(req.account, "account", "Portal access turned off", c.optString("email"), c.optString("name"), false);
            return Res.ok(c.optString("name") + " can no longer sign in to the portal.", null);
        });

        server.route("POST", "api/portal/admin/portalaccounts/conductorAccessAll.php", req -> {
            req.needWrite("portal.accounts.manage");
            int granted = 0;
            for (JSONObject c : req.db.table("conductors")) {
                if (!c.optBoolean("portal_access") && !c.optString("email").isEmpty()) {
                    grant(req, c);
                    granted++;
                }
            }
            return Res.ok(granted == 0 ? "Every conductor with an email address already has portal access."
                    : "Portal access is on for " + granted + (granted == 1 ? " more conductor." : " more conductors."), null);
        });

        // ---- app accounts ----

        server.route("GET", "api/portal/admin/accounts.php", req -> {
            req.need("portal.accounts.manage");
            Db db = req.db;
            String role = req.param("role");
            List<JSONObject> rows = new ArrayList<>();
            int cantSignIn = 0;
            for (JSONObject a : db.table("accounts")) {
                if ("conductor".equals(a.optString("role")) || !(role.isEmpty() || role.equals(a.optString("role")))
                        || !CatalogApi.matches(req, a.optString("name"), a.optString("username"), a.optString("email"),
                        a.optString("employee_id"))) {
                    continue;
                }
                JSONObject row = CatalogApi.fields(a, "id", "name", "role", "username", "email", "is_locked", "status",
                        "employee_id", "created_at");
                Res.put(row, "role_label", db.role(a).optString("label"));
                Res.put(row, "has_access", hasAccess(db, a));
                if (a.optBoolean("is_locked") || a.optString("username").isEmpty() || !hasAccess(db, a)) cantSignIn++;
                rows.add(row);
            }
            rows.sort(Comparator.comparing(r -> r.optString("name")));
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", Res.obj("total", rows.size(), "active", active(rows), "locked", locked(rows),
                    "cant_sign_in", cantSignIn));
            return Res.ok("OK", data);
        });

        server.route("POST", "api/portal/admin/lock.php", req -> {
            req.needWrite("portal.accounts.manage");
            Db db = req.db;
            JSONObject a = db.find("accounts", req.intParam("id"));
            if (a == null) throw new Res.Fail(404, "Account not found.");
            if (a.optInt("id") == req.accountId()) throw new Res.Fail(409, "You can't lock your own account.");
            if ("super_admin".equals(a.optString("role"))) throw new Res.Fail(403, "Super admin accounts can't be locked.");
            boolean lock = !a.optBoolean("is_locked");
            Res.put(a, "is_locked", lock);
            if (lock) db.table("sessions").removeIf(s -> s.optInt("account_id") == a.optInt("id"));
            db.audit(req.account, lock ? "lock" : "unlock", lock ? "Account locked" : "Account unlocked",
                    a.optString("username"), a.optString("name"), lock);
            return Res.ok(a.optString("name") + (lock ? " is locked." : " is unlocked."), null);
        });

        // ---- permissions ----

        server.route("GET", "api/portal/admin/permissions.php", req -> {
            req.need("portal.accounts.manage");
            JSONObject a = account(req);
            return Res.ok("OK", Res.obj("keys", Res.arr(keys),
                    "permissions", Res.arr(new ArrayList<>(req.db.permissions(a))),
                    "role", a.optString("role"), "role_label", req.db.role(a).optString("label")));
        });

        server.route("POST", "api/portal/admin/permissions.php", req -> {
            req.needWrite("portal.accounts.manage");
            Db db = req.db;
            JSONObject a = account(req);
            Set<String> held = held(req, keys);
            Set<String> before = db.permissions(a);
            List<String> fromRole = strings(db.role(a).optJSONArray("permissions"));
            List<String> revoked = new ArrayList<>();
            for (String key : fromRole) {
                if (!held.contains(key)) revoked.add(key);
            }
            List<String> own = new ArrayList<>();
            for (String key : held) {
                if (!fromRole.contains(key)) own.add(key);
            }
            Res.put(a, "permissions", Res.arr(own));
            Res.put(a, "revoked", Res.arr(revoked));
            int changes = logChanges(req, before, held, a.optString("username"), a.optString("name"));
            return Res.ok(changes == 0 ? "No changes to save." : "Saved " + changes + (changes == 1 ? " change" : " changes")
                    + " for " + a.optString("name") + ".", null);
        });

        server.route("GET", "api/portal/admin/rolePermissions.php", req -> {
            req.need("portal.accounts.manage");
            JSONObject role = role(req);
            return Res.ok("OK", Res.obj("keys", Res.arr(keys),
                    "permissions", Res.arr(strings(role.optJSONArray("permissions"))),
                    "accounts", req.db.where("accounts", "role", role.optString("code")).size(),
                    "role_label", role.optString("label")));
        });

        server.route("POST", "api/portal/admin/rolePermissions.php", req -> {
            req.needWrite("portal.accounts.manage");
            JSONObject role = role(req);
            Set<String> held = held(req, keys);
            Set<String> before = new LinkedHashSet<>(strings(role.optJSONArray("permissions")));
            Res.put(role, "permissions", Res.arr(new ArrayList<>(held)));
            int accounts = req.db.where("accounts", "role", role.optString("code")).size();
            int changes = logChanges(req, before, held, role.optString("label"),
                    "Role · " + accounts + (accounts == 1 ? " account" : " accounts"));
            return Res.ok(changes == 0 ? "No changes to save." : "Saved " + changes + (changes == 1 ? " change" : " changes")
                    + " to the " + role.optString("label") + " role.", null);
        });

        // ---- settings and audit ----

        server.route("GET", "api/portal/admin/settings.php", req -> {
            req.need("portal.settings.manage");
            return Res.ok("OK", settings(req.db));
        });

        server.route("POST", "api/portal/admin/settings.php", req -> {
            req.needWrite("portal.settings.manage");
            Db db = req.db;
            String logout = req.param("mobile_auto_logout_time");
            if (!logout.isEmpty() && !logout.matches(TIME)) {
                throw new Res.Fail(422, "Enter the auto-logout time as HH:mm.", Res.obj("field", "mobile_auto_logout_time"));
            }
            JSONObject s = db.settings();
            for (String key : SETTINGS) {
                boolean on = "1".equals(req.param(key));
                if (on != s.optBoolean(key)) {
                    Res.put(s, key, on);
                    db.audit(req.account, "setting", "Setting changed", key, on ? "On" : "Off", false);
                }
            }
            String was = s.isNull("mobile_auto_logout_time") ? "" : s.optString("mobile_auto_logout_time");
            if (!logout.equals(was)) {
                Res.put(s, "mobile_auto_logout_time", logout.isEmpty() ? null : logout);
                db.audit(req.account, "setting", "Setting changed", "mobile_auto_logout_time",
                        logout.isEmpty() ? "Off" : logout, false);
            }
            return Res.ok("Settings saved.", settings(db));
        });

        server.route("GET", "api/portal/admin/audit.php", req -> {
            req.need("portal.audit.view");
            Db db = req.db;
            String source = req.param("source").isEmpty() ? "operations" : req.param("source");
            String from = req.param("date_from");
            String to = req.param("date_to");
            List<JSONObject> rows = new ArrayList<>();
            int today = 0;
            int attention = 0;
            for (JSONObject e : db.table("audit")) {
                String day = Db.opDayOf(e.optString("created_at"));
                boolean inSource = "attention".equals(source) ? e.optBoolean("attention") : source.equals(e.optString("source"));
                JSONObject actor = db.find("accounts", e.optInt("actor_id"));
                String actorName = actor == null ? "" : actor.optString("name");
                JSONObject subject = db.accountByUsername(e.optString("subject"));
                if (!inSource || (!from.isEmpty() && day.compareTo(from) < 0) || (!to.isEmpty() && day.compareTo(to) > 0)
                        || !CatalogApi.matches(req, e.optString("label"), e.optString("subject"), e.optString("detail"),
                        actorName, subject == null ? null : subject.optString("name"))) {
                    continue;
                }
                JSONObject row = CatalogApi.fields(e, "id", "kind", "label", "created_at", "subject", "permission_key",
                        "detail", "attention", "source");
                Res.put(row, "actor_name", actorName);
                Res.put(row, "actor_role", actor == null ? "" : db.role(actor).optString("label"));
                if (day.equals(Db.opDay(0))) today++;
                if (e.optBoolean("attention")) attention++;
                rows.add(row);
            }
            rows.sort(Comparator.comparing((JSONObject r) -> r.optString("created_at")).reversed());
            JSONObject data = Res.page(req, rows);
            Res.put(data, "summary", Res.obj("total", rows.size(), "today", today, "attention", attention));
            return Res.ok("OK", data);
        });
    }

    private static MockResponse savePortal(Req req) {
        req.needWrite("portal.accounts.manage");
        Db db = req.db;
        JSONObject a = req.intParam("id") > 0 ? portalAccount(req) : null;
        String role = req.param("role");
        String username = req.param("username").toLowerCase(Locale.US);
        String email = req.param("email").toLowerCase(Locale.US);
        String first = req.param("first_name");
        String last = req.param("last_name");
        String phone = req.param("phone");
        String status = a == null ? "Active" : req.param("status");
        if (!PORTAL_ROLES.contains(role)) throw new Res.Fail(422, "Select an account type.", Res.obj("field", "role"));
        if (!username.matches("^[a-z0-9._]{4,30}$")) {
            throw new Res.Fail(422, "Username must be 4 to 30 characters: lowercase letters, numbers, dots or underscores.",
                    Res.obj("field", "username"));
        }
        if (!email.matches(EMAIL)) throw new Res.Fail(422, "Enter a valid email address.", Res.obj("field", "email"));
        if (first.isEmpty()) throw new Res.Fail(422, "First name is required.", Res.obj("field", "first_name"));
        if (last.isEmpty()) throw new Res.Fail(422, "Last name is required.", Res.obj("field", "last_name"));
        if (db.find("sexes", req.intParam("sex_id")) == null) throw new Res.Fail(422, "Select a sex.", Res.obj("field", "sex_id"));
        if (!phone.isEmpty() && !phone.matches("^[0-9+()\\-\\s]{7,20}$")) {
            throw new Res.Fail(422, "Enter a valid phone number.", Res.obj("field", "phone"));
        }
        if (!STATUSES.contains(status)) throw new Res.Fail(422, "Status must be Active or Inactive.", Res.obj("field", "status"));
        for (JSONObject other : db.table("accounts")) {
            if (other == a) continue;
            if (username.equals(other.optString("username"))) {
                throw new Res.Fail(409, "The username " + username + " is already taken.", Res.obj("field", "username"));
            }
            if (email.equalsIgnoreCase(other.optString("email"))) {
                throw new Res.Fail(409, email + " is already used by " + other.optString("name") + ".", Res.obj("field", "email"));
            }
        }
        boolean create = a == null;
        if (create) {
            a = db.insert("accounts", Res.obj("password", DEFAULT_PASSWORD, "must_change_password", true,
                    "is_locked", false, "terminal_ids", new JSONArray(), "permissions", new JSONArray(),
                    "conductor_id", 0, "created_at", Db.now(), "created_by", req.accountId()));
            Res.put(a, "employee_id", String.format(Locale.US, "%s-%03d", "dispatcher".equals(role) ? "D" : "A",
                    a.optInt("id")));
        }
        Res.put(a, "role", role);
        Res.put(a, "read_only", role.endsWith("chairman"));
        Res.put(a, "username", username);
        Res.put(a, "email", email);
        Res.put(a, "first_name", first);
        Res.put(a, "middle_name", req.param("middle_name"));
        Res.put(a, "last_name", last);
        Res.put(a, "name", first + " " + last);
        Res.put(a, "sex_id", req.intParam("sex_id"));
        Res.put(a, "phone", phone);
        Res.put(a, "address", req.param("address"));
        Res.put(a, "status", status);
        db.audit(req.account, "account", create ? "Portal account created" : "Portal account updated", username,
                a.optString("name"), false);
        return Res.ok(create ? a.optString("name") + " signs in as " + username + " with the default password "
                + DEFAULT_PASSWORD + "." : a.optString("name") + " is saved.", Res.obj("item", portalRow(db, a)));
    }

    /** Turns on the conductor's portal access, opening a sign-in under their email when they have none. */
    private static String grant(Req req, JSONObject c) {
        Db db = req.db;
        String email = c.optString("email").toLowerCase(Locale.US);
        if (email.isEmpty()) throw new Res.Fail(422, c.optString("name") + " has no email address to sign in with.");
        List<JSONObject> own = db.where("accounts", "conductor_id", c.optInt("id"));
        String message = c.optString("name") + " can sign in to the portal as " + email + ".";
        if (own.isEmpty()) {
            JSONObject taken = db.accountByUsername(email);
            if (taken != null) throw new Res.Fail(409, email + " is already used by " + taken.optString("name") + ".");
            db.insert("accounts", Res.obj("username", email, "password", DEFAULT_PASSWORD, "name", c.optString("name"),
                    "first_name", c.optString("first_name"), "middle_name", c.optString("middle_name"),
                    "last_name", c.optString("last_name"), "sex_id", c.optInt("sex_id"), "email", email,
                    "role", "conductor", "read_only", true, "must_change_password", true, "is_locked", false,
                    "status", "Active", "employee_id", c.optString("employee_id"), "phone", c.optString("phone"),
                    "address", c.optString("address"), "terminal_ids", new JSONArray(), "permissions", new JSONArray(),
                    "conductor_id", c.optInt("id"), "created_at", Db.now(), "created_by", req.accountId()));
            message = c.optString("name") + " signs in to the portal as " + email + " with the default password "
                    + DEFAULT_PASSWORD + ".";
        }
        Res.put(c, "portal_access", true);
        db.audit(req.account, "account", "Portal access turned on", email, c.optString("name"), false);
        return message;
    }

    private static JSONObject portalRow(Db db, JSONObject a) {
        JSONObject row = CatalogApi.fields(a, "id", "name", "role", "username", "email", "must_change_password",
                "is_locked", "status", "phone", "address", "employee_id", "created_at", "first_name", "middle_name",
                "last_name", "sex_id");
        Res.put(row, "role_label", db.role(a).optString("label"));
        return row;
    }

    /** The posted "id" as a portal account; never the caller's own. */
    private static JSONObject portalAccount(Req req) {
        JSONObject a = req.db.find("accounts", req.intParam("id"));
        if (a == null || !PORTAL_ROLES.contains(a.optString("role"))) throw new Res.Fail(404, "Portal account not found.");
        if (a.optInt("id") == req.accountId()) throw new Res.Fail(409, "You can't change your own account here.");
        return a;
    }

    private static JSONObject account(Req req) {
        JSONObject a = req.db.find("accounts", req.intParam("account_id"));
        if (a == null) throw new Res.Fail(404, "Account not found.");
        return a;
    }

    private static JSONObject role(Req req) {
        List<JSONObject> rows = req.db.where("roles", "code", req.param("role"));
        if (rows.isEmpty()) throw new Res.Fail(404, "Role not found.");
        return rows.get(0);
    }

    /** Every key some role held at start-up, in role order: what an admin may hand out. */
    private static List<String> grantable(Db db) {
        Set<String> keys = new LinkedHashSet<>();
        for (JSONObject role : db.table("roles")) keys.addAll(strings(role.optJSONArray("permissions")));
        return new ArrayList<>(keys);
    }

    /** The posted "keys" CSV; every key must be grantable. */
    private static Set<String> held(Req req, List<String> keys) {
        Set<String> held = new LinkedHashSet<>();
        for (String key : req.param("keys").split(",")) {
            if (key.trim().isEmpty()) continue;
            if (!keys.contains(key.trim())) throw new Res.Fail(422, "Unknown permission " + key.trim() + ".");
            held.add(key.trim());
        }
        return held;
    }

    /** One audit row per key granted or removed; returns how many. */
    private static int logChanges(Req req, Set<String> before, Set<String> after, String subject, String detail) {
        int changes = 0;
        for (String key : after) {
            if (!before.contains(key)) {
                Res.put(req.db.audit(req.account, "permission", "Permission granted", subject, detail, false),
                        "permission_key", key);
                changes++;
            }
        }
        for (String key : before) {
            if (!after.contains(key)) {
                Res.put(req.db.audit(req.account, "permission", "Permission removed", subject, detail, false),
                        "permission_key", key);
                changes++;
            }
        }
        return changes;
    }

    /** Whether the account holds an app sign-in key (app.*.access). */
    private static boolean hasAccess(Db db, JSONObject account) {
        for (String key : db.permissions(account)) {
            if (key.startsWith("app.") && key.endsWith(".access")) return true;
        }
        return false;
    }

    private static JSONObject settings(Db db) {
        JSONObject s = db.settings();
        return Res.obj(
                "scheduling_enabled", s.optBoolean("scheduling_enabled"),
                "dispatcher_first_trip_enabled", s.optBoolean("dispatcher_first_trip_enabled"),
                "dispatch_required_for_first_trip", s.optBoolean("dispatch_required_for_first_trip"),
                "mobile_auto_logout_time", s.isNull("mobile_auto_logout_time") ? null : s.optString("mobile_auto_logout_time"));
    }

    private static int active(List<JSONObject> rows) {
        int n = 0;
        for (JSONObject r : rows) {
            if ("Active".equals(r.optString("status")) && !r.optBoolean("is_locked")) n++;
        }
        return n;
    }

    private static int locked(List<JSONObject> rows) {
        int n = 0;
        for (JSONObject r : rows) {
            if (r.optBoolean("is_locked")) n++;
        }
        return n;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
