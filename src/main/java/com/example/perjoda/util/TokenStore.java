/*
 * Persists the signed-in session in the perjoda_prefs SharedPreferences file: save() at login
 * writes token, identity, role and read-only flag, while permissions, feature flags, organization
 * name and the forced-password flag each come through their own setter. has() and its relatives
 * read the permission set, applying the scheduling module gate first, and canWrite() adds the
 * read-only check. clear() drops session keys on sign-out; getters return defaults such as "", 0,
 * false or a null token when nothing is stored.
 */
package com.example.perjoda.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the logged-in session (token + the user's role, role label, permission set and
 * read-only flag) in SharedPreferences. The backend computes everything; the app stores it
 * and renders affordances via has().
 */
public final class TokenStore {

    /**
     * Shared with ServerConfig's resolved base URL; clear() removes named keys one by one, so that
     * URL survives sign-out.
     */
    private static final String PREFS_NAME = "perjoda_prefs";

    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USERNAME = "user_username";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_ROLE = "user_role";
    private static final String KEY_ROLE_LABEL = "user_role_label";
    private static final String KEY_READ_ONLY = "user_read_only";
    private static final String KEY_PERMISSIONS = "user_permissions";
    /**
     * Set by SessionGuard.handle() on a 403 reply flagged must_change_password; removed by
     * clear().
     */
    private static final String KEY_MUST_CHANGE_PASSWORD = "must_change_password";
    private static final String KEY_ORG_NAME = "org_name";
    /**
     * Feature flags are written only by saveFeatures() and are not removed by clear(), so they
     * keep the last server values across sign-out.
     */
    private static final String KEY_FEATURE_SCHEDULING = "feature_scheduling";
    private static final String KEY_FEATURE_DISPATCHER_FIRST = "feature_dispatcher_first_trip";

    // Canonical role codes.
    public static final String ROLE_SUPER_ADMIN = "super_admin";
    /**
     * Role code strings to compare with getRole(), which returns "" when no role is stored.
     */
    public static final String ROLE_CHAIRMAN = "chairman";
    public static final String ROLE_VICE_CHAIRMAN = "vice_chairman";
    public static final String ROLE_GM = "general_manager";
    public static final String ROLE_OPS_MANAGER = "operations_manager";
    public static final String ROLE_OPS_STAFF = "operations_staff";
    public static final String ROLE_STAFF = "staff";
    public static final String ROLE_DISPATCHER = "dispatcher";
    public static final String ROLE_CONDUCTOR = "conductor";

    private TokenStore() {
    }

    /** Store the session at login. */
    public static void save(Context context, String token, int userId, String userName,
                            String username, String userEmail, String role, String roleLabel,
                            boolean readOnly) {
        // Does not touch permissions, features or the password flag; a login flow must also call
        // savePermissions() and saveFeatures(), or has() answers from whatever set is already
        // stored.
        prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_USERNAME, username)
                .putString(KEY_USER_EMAIL, userEmail)
                .putString(KEY_ROLE, role)
                .putString(KEY_ROLE_LABEL, roleLabel)
                .putBoolean(KEY_READ_ONLY, readOnly)
                .apply();
    }

    /** Refresh the server-owned profile fields without rotating the bearer token. */
    public static void updateProfile(Context context, String userName, String username,
                                     String userEmail, String role, String roleLabel,
                                     boolean readOnly) {
        // Leaves token and user id alone, so an open session keeps authenticating while names,
        // role and read-only flag change.
        prefs(context).edit()
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_USERNAME, username)
                .putString(KEY_USER_EMAIL, userEmail)
                .putString(KEY_ROLE, role)
                .putString(KEY_ROLE_LABEL, roleLabel)
                .putBoolean(KEY_READ_ONLY, readOnly)
                .apply();
    }

    public static void savePermissions(Context context, JSONArray permissions) {
        // Builds a fresh set each time, replacing rather than merging the stored grants; a null
        // array stores an empty set, so has() then returns false for every key.
        Set<String> perms = new HashSet<>();
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                perms.add(permissions.optString(i));
            }
        }
        prefs(context).edit().putStringSet(KEY_PERMISSIONS, perms).apply();
    }

    /** Store module availability flags (scheduling, dispatcher first trip). */
    public static void saveFeatures(Context context, JSONObject features) {
        // A null object or missing key stores false, so scheduling-gated permissions stay hidden
        // until the server reports the module on.
        prefs(context).edit()
                .putBoolean(KEY_FEATURE_SCHEDULING, features != null && features.optBoolean("scheduling"))
                .putBoolean(KEY_FEATURE_DISPATCHER_FIRST,
                        features != null && features.optBoolean("dispatcher_first_trip"))
                .apply();
    }

    public static void setMustChangePassword(Context context, boolean required) {
        prefs(context).edit().putBoolean(KEY_MUST_CHANGE_PASSWORD, required).apply();
    }

    public static boolean mustChangePassword(Context context) {
        return prefs(context).getBoolean(KEY_MUST_CHANGE_PASSWORD, false);
    }

    /** Cache the organization display name. */
    public static void saveOrganization(Context context, JSONObject organization) {
        // A null object leaves the previous name in place; a missing name stores "".
        if (organization == null) return;
        prefs(context).edit()
                .putString(KEY_ORG_NAME, organization.optString("name", "").trim())
                .apply();
    }

    /** Cached organization name, or "" when not yet stored. */
    public static String organizationName(Context context) {
        return prefs(context).getString(KEY_ORG_NAME, "");
    }

    public static boolean schedulingOn(Context context) {
        return prefs(context).getBoolean(KEY_FEATURE_SCHEDULING, false);
    }

    /** Scheduling-family keys are additionally gated by the module toggle. */
    private static final Set<String> SCHEDULING_KEYS = new HashSet<>(Arrays.asList(
            "schedules.view", "schedules.manage",
            "dispatch.view", "dispatch.release", "dispatch.cancel",
            "driverattendance.manage",
            "dispatchers.view", "dispatchers.manage"));

    /** Does this user hold the permission (subject to the Scheduling module gate)? */
    public static boolean has(Context context, String permission) {
        // The gate runs first: with scheduling off, has("dispatch.view") returns false regardless
        // of the stored set.
        if (SCHEDULING_KEYS.contains(permission) && !schedulingOn(context)) return false;
        // The set returned by getStringSet must not be modified, so it is only read here; the
        // empty default covers a user with no saved permissions.
        Set<String> perms = prefs(context).getStringSet(KEY_PERMISSIONS, Collections.emptySet());
        return perms != null && perms.contains(permission);
    }

    /**
     * The raw grant, WITHOUT the Scheduling module gate, so "feature off" can be told
     * apart from "no grant".
     */
    public static boolean granted(Context context, String permission) {
        Set<String> perms = prefs(context).getStringSet(KEY_PERMISSIONS, Collections.emptySet());
        return perms != null && perms.contains(permission);
    }

    /** True if the user holds any of the given permissions. */
    public static boolean hasAny(Context context, String... permissions) {
        for (String permission : permissions) {
            // Goes through has(), so scheduling-gated keys count only with the module on; an empty
            // argument list returns false.
            if (has(context, permission)) return true;
        }
        return false;
    }

    /** Affordance gate: has the permission AND is not read-only (read-only hides every write). */
    public static boolean canWrite(Context context, String permission) {
        // For a read-only user holding expenses.manage, has() is true but this returns false.
        return !isReadOnly(context) && has(context, permission);
    }

    /** Read-only state from the server. */
    public static boolean isReadOnly(Context context) {
        return prefs(context).getBoolean(KEY_READ_ONLY, false);
    }

    public static String getRole(Context context) {
        return prefs(context).getString(KEY_ROLE, "");
    }

    public static String getRoleLabel(Context context) {
        return prefs(context).getString(KEY_ROLE_LABEL, "");
    }

    public static String getToken(Context context) {
        // null when no token is stored; isLoggedIn() also treats an empty token as signed out.
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static boolean isLoggedIn(Context context) {
        String token = getToken(context);
        return token != null && !token.isEmpty();
    }

    public static int getUserId(Context context) {
        // 0 means no user id is stored.
        return prefs(context).getInt(KEY_USER_ID, 0);
    }

    public static String getUserName(Context context) {
        return prefs(context).getString(KEY_USER_NAME, "");
    }

    public static String getUsername(Context context) {
        return prefs(context).getString(KEY_USERNAME, "");
    }

    public static String getUserEmail(Context context) {
        return prefs(context).getString(KEY_USER_EMAIL, "");
    }

    public static void clear(Context context) {
        // Removes session keys only: organization name and feature flags stay, as does anything
        // else in perjoda_prefs not listed here, such as ServerConfig's resolved URL.
        prefs(context).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_EMAIL)
                .remove(KEY_ROLE)
                .remove(KEY_ROLE_LABEL)
                .remove(KEY_READ_ONLY)
                .remove(KEY_PERMISSIONS)
                .remove(KEY_MUST_CHANGE_PASSWORD)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
