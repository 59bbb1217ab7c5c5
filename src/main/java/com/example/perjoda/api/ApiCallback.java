package com.example.perjoda.api;

/** Callback for request outcomes. Always delivered on the main (UI) thread. */
public interface ApiCallback {
    /**
     * Receives a non-null result, including for transport failures, which arrive with httpStatus
     * 0.
     */
    void onComplete(ApiResult result);
}
