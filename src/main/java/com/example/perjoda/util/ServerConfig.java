/*
 * Picks the server base URL: a resolved URL saved in preferences wins, else the build-time
 * bootstrap URL; a fallback URL from the build is also exposed, and each returned URL ends in a
 * slash so paths can be appended.
 */
package com.example.perjoda.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class ServerConfig {

    private static final String PREFS = "perjoda_prefs";
    /**
     * Lives in perjoda_prefs alongside TokenStore's keys; TokenStore.clear() does not remove it,
     * so it survives sign-out.
     */
    private static final String KEY_RESOLVED_BASE_URL = "resolved_server_base_url";

    private ServerConfig() {
    }

    public static String getBootstrapUrl() {
        String url = com.example.perjoda.BuildConfig.SERVER_BASE_URL;
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getFallbackUrl() {
        String url = com.example.perjoda.BuildConfig.FALLBACK_BASE_URL;
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getBaseUrl(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String resolved = prefs.getString(KEY_RESOLVED_BASE_URL, null);
        return resolved != null && !resolved.isEmpty() ? resolved : getBootstrapUrl();
    }

    public static void saveResolvedBaseUrl(Context context, String baseUrl) {
        // Null or empty input is ignored, so an earlier saved URL stays in use.
        if (baseUrl == null || baseUrl.isEmpty()) return;
        String normalized = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_RESOLVED_BASE_URL, normalized)
                .apply();
    }
}
