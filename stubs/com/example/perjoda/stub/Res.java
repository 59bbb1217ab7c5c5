// Stand-in for the app's REST server: the {success, message, data} envelope and JSON helpers.
package com.example.perjoda.stub;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Res {

    /** Rows per page of every paged list. */
    public static final int PAGE_SIZE = 20;

    private Res() {
    }

    /** An error answer; the dispatcher turns it into the envelope with this status. */
    public static final class Fail extends RuntimeException {
        public final int status;
        public final JSONObject data;

        public Fail(int status, String message) {
            this(status, message, null);
        }

        public Fail(int status, String message, JSONObject data) {
            super(message);
            this.status = status;
            this.data = data;
        }
    }

    public static MockResponse ok(String message, JSONObject data) {
        return envelope(200, true, message, data);
    }

    public static MockResponse fail(int status, String message, JSONObject data) {
        return envelope(status, false, message, data);
    }

    private static MockResponse envelope(int status, boolean success, String message, JSONObject data) {
        JSONObject body = obj("success", success, "message", message, "data", data);
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    /** {page, total_pages, total, items} for the requested page of rows. */
    public static JSONObject page(Req req, List<JSONObject> rows) {
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, req.intParam("page"));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            items.put(rows.get(i));
        }
        return obj("page", page, "total_pages", pages, "total", rows.size(), "items", items);
    }

    /** A JSONObject from key, value pairs; a Java null becomes JSON null. */
    public static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    public static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    public static JSONArray arr(List<?> values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }
}
