// Stand-in for the app's REST server: drivers, conductors, operations staff and dispatchers.
package com.example.perjoda.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class PeopleApi {

    private static final List<String> BUSOPS_KEYS = List.of("busops.view", "busops.record", "busops.correct");
    private static final List<String> STATUSES = List.of("Active", "Inactive");
    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    private static final String PHONE = "^[0-9+()\\-\\s]{7,20}$";
    private static final Random RANDOM = new Random();

    private PeopleApi() {
    }

    static void register(StubServer server) {
        // ---- drivers ----

        server.route("GET", "api/portal/drivers/list.php", req -> {
            req.need("drivers.view");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject d : req.db.table("drivers")) {
                if (CatalogApi.status(req, d) && CatalogApi.matches(req, d.optString("name"),
                        d.optString("license_number"), d.optString("employee_id"))) {
                    rows.add(CatalogApi.fields(d, "id", "name", "employee_id", "license_number", "contact_number", "status"));
                }
            }
            rows.sort(Comparator.comparing(r -> r.optString("name")));
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("POST", "api/portal/drivers/save.php", req -> {
            Db db = req.db;
            JSONObject driver = null;
            if (req.intParam("id") > 0) {
                req.needWrite("drivers.edit");
                driver = found(db.find("drivers", req.intParam("id")), "Driver");
            } else {
                req.needWrite("drivers.create");
            }
            String name = req.param("name");
            String license = req.param("license_number");
            String contact = req.param("contact_number");
            if (name.isEmpty()) throw new Res.Fail(422, "Driver's name is required.", Res.obj("field", "name"));
            if (!contact.isEmpty() && !contact.matches(PHONE)) {
                throw new Res.Fail(422, "Enter a valid contact number.", Res.obj("field", "contact_number"));
            }
            String status = status(req);
            for (JSONObject d : db.table("drivers")) {
                if (d != driver && !license.isEmpty() && license.equalsIgnoreCase(d.optString("license_number"))) {
                    throw new Res.Fail(409, "License number " + license + " is already registered to "
                            + d.optString("name") + ".", Res.obj("field", "license_number"));
                }
            }
            boolean create = driver == null;
            if (create) {
                driver = db.insert("drivers", new JSONObject());
                Res.put(driver, "employee_id", String.format(Locale.US, "DR-%03d", driver.optInt("id")));
            }
            Res.put(driver, "name", name);
            Res.put(driver, "license_number", license);
            Res.put(driver, "contact_number", contact);
            Res.put(driver, "status", status);
            db.audit(req.account, "driver", create ? "Driver registered" : "Driver updated", name,
                    driver.optString("employee_id"), false);
            return Res.ok(create ? name + " is registered." : name + " is saved.",
                    Res.obj("item", CatalogApi.fields(driver, "id", "name", "employee_id", "license_number",
                            "contact_number", "status")));
        });

        server.route("POST", "api/portal/drivers/delete.php", req -> {
            req.needWrite("drivers.delete");
            Db db = req.db;
            JSONObject driver = found(db.find("drivers", req.intParam("id")), "Driver");
            notOnTrip(db, "driver_id", driver);
            db.delete("drivers", driver.optInt("id"));
            db.audit(req.account, "delete", "Driver deleted", driver.optString("name"), driver.optString("employee_id"), false);
            return Res.ok(driver.optString("name") + " is deleted.", null);
        });

        // ---- conductors ----

        server.route("GET", "api/portal/conductors/list.php", req -> {
            req.need("conductors.view");
            Db db = req.db;
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : db.table("conductors")) {
                if (lockOrStatus(req, c) && CatalogApi.matches(req, c.optString("name"), c.optString("email"),
                        c.optString("employee_id"))) {
                    rows.add(conductor(db, c));
                }
            }
            rows.sort(Comparator.comparing(r -> r.optString("name")));
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("POST", "api/portal/conductors/save.php", PeopleApi::saveConductor);

        server.route("POST", "api/portal/conductors/lock.php", req -> {
            req.needWrite("conductors.lock");
            Db db = req.db;
            JSONObject c = found(db.find("conductors", req.intParam("id")), "Conductor");
            boolean lock = !c.optBoolean("is_locked");
            Res.put(c, "is_locked", lock);
            Res.put(c, "lock_message", lock ? "Locked by " + req.account.optString("name") : "");
            db.audit(req.account, lock ? "lock" : "unlock", lock ? "Conductor locked" : "Conductor unlocked",
                    c.optString("name"), c.optString("employee_id"), lock);
            return Res.ok(c.optString("name") + (lock ? " is locked." : " is unlocked."), Res.obj("item", conductor(db, c)));
        });

        server.route("POST", "api/portal/conductors/delete.php", req -> {
            req.needWrite("conductors.delete");
            Db db = req.db;
            JSONObject c = found(db.find("conductors", req.intParam("id")), "Conductor");
            notOnTrip(db, "conductor_id", c);
            for (JSONObject a : db.where("accounts", "conductor_id", c.optInt("id"))) removeAccount(db, a);
            db.delete("conductors", c.optInt("id"));
            db.audit(req.account, "delete", "Conductor deleted", c.optString("name"), c.optString("employee_id"), false);
            return Res.ok(c.optString("name") + " is deleted.", null);
        });

        // ---- operations staff ----

        server.route("GET", "api/portal/opsstaff/list.php", req -> {
            req.need("opsstaff.view");
            return Res.ok("OK", Res.page(req, staff(req, "operations_staff")));
        });

        server.route("POST", "api/portal/opsstaff/save.php", req -> {
            req.needWrite("opsstaff.manage");
            return saveStaff(req, "operations_staff", "S");
        });

        server.route("POST", "api/portal/opsstaff/lock.php", req -> {
            req.needWrite("opsstaff.manage");
            return lockStaff(req, "operations_staff");
        });

        server.route("POST", "api/portal/opsstaff/delete.php", req -> {
            req.needWrite("opsstaff.manage");
            JSONObject a = account(req, "operations_staff");
            removeAccount(req.db, a);
            req.db.audit(req.account, "delete", "Account deleted", a.optString("username"), a.optString("name"), false);
            return Res.ok(a.optString("name") + " is deleted.", null);
        });

        server.route("POST", "api/portal/opsstaff/permissions.php", req -> {
            req.needWrite("opsstaff.manage");
            JSONObject a = account(req, "operations_staff");
            List<String> keys = new ArrayList<>();
            for (String k : req.param("keys").split(",")) {
                if (k.trim().isEmpty()) continue;
                if (!BUSOPS_KEYS.contains(k.trim())) throw new Res.Fail(422, "Unknown permission " + k.trim() + ".");
                if (!keys.contains(k.trim())) keys.add(k.trim());
            }
            JSONArray held = new JSONArray();
            JSONArray old = a.optJSONArray("permissions");
            for (int i = 0; old != null && i < old.length(); i++) {
                if (!BUSOPS_KEYS.contains(old.optString(i))) held.put(old.optString(i));
            }
            for (String k : keys) held.put(k);
            Res.put(a, "permissions", held);
            req.db.audit(req.account, "permission", "Permissions changed", a.optString("username"),
                    keys.isEmpty() ? "No bus operations keys" : String.join(", ", keys), false);
            return Res.ok("Permissions saved for " + a.optString("name") + ".", Res.obj("item", staffRow(req.db, a)));
        });

        // ---- dispatchers ----

        server.route("GET", "api/portal/dispatchers/list.php", req -> {
            req.need("dispatchers.view");
            JSONObject summary = Res.obj("active", 0, "inactive", 0, "locked", 0);
            for (JSONObject a : req.db.where("accounts", "role", "dispatcher")) {
                String key = a.optBoolean("is_locked") ? "locked" : "Active".equals(a.optString("status")) ? "active" : "inactive";
                Res.put(summary, key, summary.optInt(key) + 1);
            }
            JSONObject data = Res.page(req, staff(req, "dispatcher"));
            Res.put(data, "summary", summary);
            return Res.ok("OK", data);
        });

        server.route("POST", "api/portal/dispatchers/save.php", req -> {
            req.needWrite("dispatchers.manage");
            return saveStaff(req, "dispatcher", "D");
        });

        server.route("POST", "api/portal/dispatchers/lock.php", req -> {
            req.needWrite("dispatchers.manage");
            return lockStaff(req, "dispatcher");
        });
    }

    // ---- conductors ----

    private static MockResponse saveConductor(Req req) {
        Db db = req.db;
        JSONObject c = null;
        if (req.intParam("id") > 0) {
            req.needWrite("conductors.edit");
            c = found(db.find("conductors", req.intParam("id")), "Conductor");
        } else {
            req.needWrite("conductors.create");
        }
        List<JSONObject> own = c == null ? new ArrayList<>() : db.where("accounts", "conductor_id", c.optInt("id"));
        JSONObject account = own.isEmpty() ? null : own.get(0);
        String first = req.param("first_name");
        String last = req.param("last_name");
        String email = req.param("email");
        String phone = req.param("phone");
        if (first.isEmpty()) throw new Res.Fail(422, "First name is required.", Res.obj("field", "first_name"));
        if (last.isEmpty()) throw new Res.Fail(422, "Last name is required.", Res.obj("field", "last_name"));
        if (db.find("sexes", req.intParam("sex_id")) == null) throw new Res.Fail(422, "Select a sex.", Res.obj("field", "sex_id"));
        if (!email.matches(EMAIL)) throw new Res.Fail(422, "Enter a valid email address.", Res.obj("field", "email"));
        if (!phone.isEmpty() && !phone.matches(PHONE)) {
            throw new Res.Fail(422, "Enter a valid contact number.", Res.obj("field", "phone"));
        }
        JSONArray buses = ids(req, "bus_ids", "buses", "bus");
        JSONArray franchises = ids(req, "franchise_ids", "franchises", "franchise");
        for (JSONObject other : db.table("conductors")) {
            if (other != c && email.equalsIgnoreCase(other.optString("email"))) {
                throw new Res.Fail(409, "The email " + email + " is already used by " + other.optString("name") + ".",
                        Res.obj("field", "email"));
            }
        }
        JSONObject taken = db.accountByUsername(email.toLowerCase(Locale.US));
        if (taken != null && taken != account) {
            throw new Res.Fail(409, "The username " + email.toLowerCase(Locale.US) + " is already taken.", Res.obj("field", "email"));
        }
        String password = null;
        String status = c == null ? "Active" : status(req);
        if (c != null && (req.form.containsKey("new_password") || req.form.containsKey("confirm_password"))) {
            password = req.form.getOrDefault("new_password", "");
            checkPassword(password, req.form.getOrDefault("confirm_password", ""), "new_password");
        }
        if (c != null && req.form.containsKey("pin") && !req.param("pin").matches("^\\d{4}$")) {
            throw new Res.Fail(422, "The app PIN must be exactly 4 digits.", Res.obj("field", "pin"));
        }

        boolean create = c == null;
        String pin = null;
        if (create) {
            c = db.insert("conductors", Res.obj("is_locked", false, "lock_message", "", "portal_access", false,
                    "created_at", Db.now()));
            Res.put(c, "employee_id", String.format(Locale.US, "C-%03d", c.optInt("id")));
            pin = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
            password = String.format(Locale.US, "Perjoda@%04d", RANDOM.nextInt(10000));
            Res.put(c, "pin", pin);
        } else if (req.form.containsKey("pin")) {
            Res.put(c, "pin", req.param("pin"));
        }
        if (account == null && password != null) {
            account = db.insert("accounts", Res.obj("username", email.toLowerCase(Locale.US), "role", "conductor",
                    "read_only", true, "is_locked", false, "employee_id", c.optString("employee_id"),
                    "terminal_ids", new JSONArray(), "permissions", new JSONArray(), "conductor_id", c.optInt("id"),
                    "created_at", Db.now(), "created_by", req.accountId()));
        }
        String name = first + " " + last;
        if (account != null && account.optString("username").equalsIgnoreCase(c.optString("email"))) {
            Res.put(account, "username", email.toLowerCase(Locale.US));
        }
        for (JSONObject row : account == null ? new JSONObject[]{c} : new JSONObject[]{c, account}) {
            Res.put(row, "first_name", first);
            Res.put(row, "middle_name", req.param("middle_name"));
            Res.put(row, "last_name", last);
            Res.put(row, "name", name);
            Res.put(row, "sex_id", req.intParam("sex_id"));
            Res.put(row, "email", email);
            Res.put(row, "phone", phone);
            Res.put(row, "address", req.param("address"));
            Res.put(row, "status", status);
        }
        Res.put(c, "bus_ids", buses);
        Res.put(c, "franchise_ids", franchises);
        if (account != null && password != null) {
            Res.put(account, "password", password);
            Res.put(account, "must_change_password", true);
        }
        db.audit(req.account, "account", create ? "Conductor registered" : "Conductor updated", name,
                c.optString("employee_id"), false);
        JSONObject data = Res.obj("item", conductor(db, c));
        if (create) {
            Res.put(data, "default_password", password);
            Res.put(data, "default_pin", pin);
        }
        return Res.ok(create ? name + " is registered." : name + " is saved.", data);
    }

    /** A conductor as the list and the edit form read it. */
    private static JSONObject conductor(Db db, JSONObject c) {
        JSONObject row = CatalogApi.fields(c, "id", "name", "first_name", "middle_name", "last_name", "sex_id", "email",
                "employee_id", "phone", "address", "status", "is_locked", "lock_message", "created_at");
        JSONArray buses = new JSONArray();
        JSONArray ids = c.optJSONArray("bus_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject bus = db.find("buses", ids.optInt(i));
            if (bus != null) buses.put(Res.obj("id", bus.optInt("id"), "bus_number", bus.optString("bus_number")));
        }
        JSONArray franchises = new JSONArray();
        ids = c.optJSONArray("franchise_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String name = db.name("franchises", ids.optInt(i));
            if (name != null) franchises.put(Res.obj("id", ids.optInt(i), "name", name));
        }
        Res.put(row, "buses", buses);
        Res.put(row, "franchises", franchises);
        return row;
    }

    // ---- operations staff and dispatchers ----

    /** The role's accounts, filtered by "status" (Active, Inactive or Locked) and "search", by name. */
    private static List<JSONObject> staff(Req req, String role) {
        Db db = req.db;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject a : db.where("accounts", "role", role)) {
            if (lockOrStatus(req, a) && CatalogApi.matches(req, a.optString("name"), a.optString("username"),
                    a.optString("email"), a.optString("employee_id"), String.join(", ", terminalNames(db, a)))) {
                rows.add(staffRow(db, a));
            }
        }
        rows.sort(Comparator.comparing(r -> r.optString("name")));
        return rows;
    }

    private static JSONObject staffRow(Db db, JSONObject a) {
        JSONObject row = CatalogApi.fields(a, "id", "name", "username", "email", "employee_id", "sex_id", "phone",
                "is_locked", "status", "created_at");
        String by = db.name("accounts", a.optInt("created_by"));
        Res.put(row, "created_by_name", by == null ? "" : by);
        Res.put(row, "terminal_ids", a.optJSONArray("terminal_ids") == null ? new JSONArray() : a.optJSONArray("terminal_ids"));
        Res.put(row, "terminal_names", Res.arr(terminalNames(db, a)));
        if ("dispatcher".equals(a.optString("role"))) {
            int today = 0;
            String last = "";
            for (JSONObject d : db.where("dispatches", "released_by", a.optInt("id"))) {
                if (d.optString("released_at").startsWith(Db.today())) today++;
                if (d.optString("released_at").compareTo(last) > 0) last = d.optString("released_at");
            }
            Res.put(row, "dispatched_today", today);
            Res.put(row, "last_dispatch_at", last);
        } else {
            List<String> keys = new ArrayList<>();
            JSONArray held = a.optJSONArray("permissions");
            for (int i = 0; held != null && i < held.length(); i++) {
                if (BUSOPS_KEYS.contains(held.optString(i))) keys.add(held.optString(i));
            }
            Res.put(row, "busops_keys", Res.arr(keys));
        }
        return row;
    }

    private static MockResponse saveStaff(Req req, String role, String prefix) {
        Db db = req.db;
        JSONObject a = req.intParam("id") > 0 ? account(req, role) : null;
        String name = req.param("full_name");
        String email = req.param("email");
        String username = req.param("username").toLowerCase(Locale.US);
        String password = req.form.getOrDefault("password", "");
        if (name.isEmpty()) throw new Res.Fail(422, "Full name is required.", Res.obj("field", "full_name"));
        if (db.find("sexes", req.intParam("sex_id")) == null) throw new Res.Fail(422, "Select a sex.", Res.obj("field", "sex_id"));
        if (!email.matches(EMAIL)) throw new Res.Fail(422, "Enter a valid email address.", Res.obj("field", "email"));
        if (!username.matches("^[a-z0-9._]{4,30}$")) {
            throw new Res.Fail(422, "Username must be 4 to 30 characters: lowercase letters, numbers, dots or underscores.",
                    Res.obj("field", "username"));
        }
        if (a == null && password.isEmpty()) {
            throw new Res.Fail(422, "Set a password for the new account.", Res.obj("field", "password"));
        }
        if (!password.isEmpty()) checkPassword(password, req.form.getOrDefault("confirm_password", ""), "password");
        String status = a == null ? "Active" : status(req);
        JSONArray terminals = ids(req, "terminal_ids", "terminals", "terminal");
        JSONObject taken = db.accountByUsername(username);
        if (taken != null && taken != a) {
            throw new Res.Fail(409, "The username " + username + " is already taken.", Res.obj("field", "username"));
        }
        boolean create = a == null;
        if (create) {
            a = db.insert("accounts", Res.obj("role", role, "read_only", false, "is_locked", false, "phone", "",
                    "address", "", "permissions", new JSONArray(), "conductor_id", 0,
                    "created_at", Db.now(), "created_by", req.accountId()));
            Res.put(a, "employee_id", String.format(Locale.US, "%s-%03d", prefix, a.optInt("id")));
        }
        int space = name.indexOf(' ');
        Res.put(a, "username", username);
        Res.put(a, "name", name);
        Res.put(a, "first_name", space < 0 ? name : name.substring(0, space));
        Res.put(a, "middle_name", "");
        Res.put(a, "last_name", space < 0 ? "" : name.substring(space + 1).trim());
        Res.put(a, "sex_id", req.intParam("sex_id"));
        Res.put(a, "email", email);
        Res.put(a, "status", status);
        Res.put(a, "terminal_ids", terminals);
        if (!password.isEmpty()) {
            Res.put(a, "password", password);
            Res.put(a, "must_change_password", true);
        }
        db.audit(req.account, "account", create ? "Account created" : "Account updated", username, name, false);
        return Res.ok(create ? name + " can now sign in as " + username + "." : name + " is saved.",
                Res.obj("item", staffRow(db, a)));
    }

    private static MockResponse lockStaff(Req req, String role) {
        JSONObject a = account(req, role);
        boolean lock = !a.optBoolean("is_locked");
        Res.put(a, "is_locked", lock);
        req.db.audit(req.account, lock ? "lock" : "unlock", lock ? "Account locked" : "Account unlocked",
                a.optString("username"), a.optString("name"), lock);
        return Res.ok(a.optString("name") + (lock ? " is locked." : " is unlocked."), Res.obj("item", staffRow(req.db, a)));
    }

    /** The posted "id" as an account of the role; never the caller's own. */
    private static JSONObject account(Req req, String role) {
        JSONObject a = req.db.find("accounts", req.intParam("id"));
        if (a == null || !role.equals(a.optString("role"))) throw new Res.Fail(404, "Account not found.");
        if (a.optInt("id") == req.accountId()) throw new Res.Fail(409, "You can't change your own account here.");
        return a;
    }

    private static void removeAccount(Db db, JSONObject a) {
        db.table("sessions").removeIf(s -> s.optInt("account_id") == a.optInt("id"));
        db.delete("accounts", a.optInt("id"));
    }

    /** Names of the account's terminals; empty means any terminal. */
    static List<String> terminalNames(Db db, JSONObject account) {
        List<String> names = new ArrayList<>();
        JSONArray ids = account.optJSONArray("terminal_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String name = db.name("terminals", ids.optInt(i));
            if (name != null) names.add(name);
        }
        return names;
    }

    // ---- shared checks ----

    private static JSONObject found(JSONObject row, String what) {
        if (row == null) throw new Res.Fail(404, what + " not found.");
        return row;
    }

    /** Refuses (409) while the person, matched on the trips' column, is on an open trip. */
    private static void notOnTrip(Db db, String column, JSONObject person) {
        for (JSONObject t : db.where("trips", column, person.optInt("id"))) {
            if (HomeApi.open(t)) {
                throw new Res.Fail(409, person.optString("name") + " is on trip " + t.optString("trip_number")
                        + ". End the trip first.");
            }
        }
    }

    /** The "status" filter: "" all, "Locked" locked ones, else that status. */
    private static boolean lockOrStatus(Req req, JSONObject row) {
        return "Locked".equals(req.param("status")) ? row.optBoolean("is_locked") : CatalogApi.status(req, row);
    }

    /** The posted status, Active when absent. */
    private static String status(Req req) {
        String status = req.param("status").isEmpty() ? "Active" : req.param("status");
        if (!STATUSES.contains(status)) throw new Res.Fail(422, "Status must be Active or Inactive.", Res.obj("field", "status"));
        return status;
    }

    private static void checkPassword(String password, String confirm, String field) {
        if (password.length() < 8) {
            throw new Res.Fail(422, "Use at least 8 characters for the password.", Res.obj("field", field));
        }
        if (!password.equals(confirm)) {
            throw new Res.Fail(422, "The passwords do not match.", Res.obj("field", "confirm_password"));
        }
    }

    /** A CSV of ids that must all exist in the table. */
    private static JSONArray ids(Req req, String param, String table, String what) {
        JSONArray out = new JSONArray();
        for (String s : req.param(param).split(",")) {
            if (s.trim().isEmpty()) continue;
            int id;
            try {
                id = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                id = 0;
            }
            if (req.db.find(table, id) == null) throw new Res.Fail(422, "Unknown " + what + " " + s.trim() + ".", Res.obj("field", param));
            out.put(id);
        }
        return out;
    }
}
