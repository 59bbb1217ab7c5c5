package com.example.perjoda.api;

import org.json.JSONObject;

/**
 * Result of an API call, mirroring the backend's response envelope.
 * The fields are final and cannot be changed once set.
 */
public class ApiResult {
    public final boolean success;
    public final String message;
    /** May be null depending on the endpoint. */
    public final JSONObject data;
    /** HTTP status code, or 0 when there was no HTTP response at all (transport failure). */
    public final int httpStatus;

    public ApiResult(boolean success, String message, JSONObject data, int httpStatus) {
        this.success = success;
        this.message = message;
        this.data = data;
        this.httpStatus = httpStatus;
    }

    /**
     * Status 0 and null data mark a transport failure, which callers can tell apart from any HTTP
     * error by httpStatus alone.
     */
    static ApiResult networkError(String message) {
        return new ApiResult(false, message, null, 0);
    }
}
