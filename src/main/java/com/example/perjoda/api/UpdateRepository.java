package com.example.perjoda.api;

import android.content.Context;

import com.example.perjoda.BuildConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls {@code api/meta/check_update.php} through {@link ApiClient#get}.
 */
public final class UpdateRepository {

    /** This app's key for the update check. */
    public static final String APP_KEY = "perjoda";

    private UpdateRepository() {}

    /** Asks the server whether a newer release than the installed build exists. */
    public static void check(Context context, ApiCallback cb) {
        Map<String, String> params = new HashMap<>();
        params.put("app", APP_KEY);
        // The version code this build was compiled with, not read from the installed package.
        params.put("version_code", String.valueOf(BuildConfig.VERSION_CODE));
        ApiClient.get(context, "api/meta/check_update.php", params, cb);
    }
}
