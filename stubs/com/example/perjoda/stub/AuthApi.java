// Stand-in for the app's REST server: sign-in, sign-out and the password change.
package com.example.perjoda.stub;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

final class AuthApi {

    private static final String PASSWORD_RULE = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[^A-Za-z0-9]).{8,}$";

    private AuthApi() {
    }

    static void register(StubServer server) {
        server.open("POST", "api/auth/appLogin.php", AuthApi::login);

        server.route("POST", "api/auth/logout.php", req -> {
            for (JSONObject s : req.db.where("sessions", "token", req.token)) {
                req.db.delete("sessions", s.optInt("id"));
            }
            return Res.ok("Signed out.", null);
        });

        server.route("POST", "api/portal/account/changePassword.php", req -> {
            String current = req.form.getOrDefault("current_password", "");
            String next = req.form.getOrDefault("new_password", "");
            if (!current.equals(req.account.optString("password"))) {
                throw new Res.Fail(422, "Your current password is incorrect.", Res.obj("field", "current_password"));
            }
            if (!next.matches(PASSWORD_RULE)) {
                throw new Res.Fail(422, "Use at least 8 characters with upper and lower case letters, a number and a symbol.",
                        Res.obj("field", "new_password"));
            }
            if (!next.equals(req.form.get("confirm_password"))) {
                throw new Res.Fail(422, "The new passwords don't match.", Res.obj("field", "confirm_password"));
            }
            if (next.equals(current)) {
                throw new Res.Fail(422, "Choose a password different from the current one.", Res.obj("field", "new_password"));
            }
            Res.put(req.account, "password", next);
            Res.put(req.account, "must_change_password", false);
            return Res.ok("Password changed.", null);
        });
    }

    private static MockResponse login(Req req) {
        JSONObject account = req.db.accountByUsername(req.param("username").toLowerCase(Locale.US));
        if (account == null || !account.optString("password").equals(req.form.get("password"))) {
            return Res.fail(401, "Incorrect username or password.", null);
        }
        if (req.db.locked(account)) {
            return Res.fail(423, "This account is locked. Contact your administrator.", null);
        }
        if (!"Active".equals(account.optString("status"))) {
            return Res.fail(403, "This account is inactive.", null);
        }
        String token = req.db.signIn(account);
        return Res.ok("Welcome, " + account.optString("name") + ".", Res.obj(
                "token", token,
                "user", user(req.db, account),
                "permissions", Res.arr(new ArrayList<>(req.db.permissions(account)))));
    }

    /** The user object of login and me.php. */
    static JSONObject user(Db db, JSONObject account) {
        return Res.obj(
                "id", account.optInt("id"),
                "name", account.optString("name"),
                "username", account.optString("username"),
                "email", account.optString("email"),
                "role", account.optString("role"),
                "role_label", db.role(account).optString("label"),
                "read_only", account.optBoolean("read_only"),
                "must_change_password", account.optBoolean("must_change_password"),
                "employee_id", account.optString("employee_id"));
    }
}
