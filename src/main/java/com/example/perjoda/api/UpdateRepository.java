package com.example.perjoda.api;

import android.content.Context;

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
        // This is the fixed literal 18, not read from the installed package, so it changes only
        // when this line does.
        params.put("version_code", String.valueOf(18));
        ApiClient.get(context, "api/meta/check_update.php", params, cb);
    }
}
