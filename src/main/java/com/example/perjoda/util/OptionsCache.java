/*
 * Holds the options.php response in static state for the whole process: get() answers from the
 * cache at once, or queues the callback and lets the first queued caller start the one fetch whose
 * reply serves them all.
 */
package com.example.perjoda.util;

import android.content.Context;

import com.example.perjoda.api.ApiClient;
import com.example.perjoda.api.ApiResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Single-flight, app-lifetime cache for api/portal/options.php. Concurrent requests
 * share one fetch. Invalidate via refresh().
 */
public final class OptionsCache {

    public interface Callback { void onOptions(JSONObject options, ApiResult error); }

    private static JSONObject cached;
    private static final List<Callback> waiting = new ArrayList<>();

    private OptionsCache() {
    }

    public static void get(Context context, Callback cb) {
        if (cached != null) {
            cb.onOptions(cached, null);
            return;
        }
        waiting.add(cb);
        if (waiting.size() > 1) return;  // a fetch is already in flight; piggyback
        ApiClient.get(context, "api/portal/options.php", null, result -> {
            if (result.success && result.data != null) cached = result.data;
            // Copied then cleared before callbacks run, so one that calls get() again starts a new
            // queue; after a failed fetch callers get null options plus the error.
            List<Callback> pending = new ArrayList<>(waiting);
            waiting.clear();
            for (Callback c : pending) c.onOptions(cached, result);
        });
    }

    public static void refresh() {
        cached = null;
    }

    public static void clear() {
        cached = null;
        waiting.clear();
    }
}
