package com.example.perjoda.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.perjoda.util.ServerConfig;
import com.example.perjoda.util.TokenStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single entry point for all network calls.
 * <ul>
 *   <li>Sends form-encoded POST and query-string GET requests.</li>
 *   <li>Automatically attaches the stored bearer token.</li>
 *   <li>Reads the backend's {success, message, data} JSON envelope.</li>
 *   <li>Hands transport failures (server unreachable, timed out) to
 *   {@link ConnectionRetryHandler}, which re-probes the server and resends pending requests
 *   once it answers again. Only when it gives up does the caller get a
 *   "Couldn't reach the server" result.</li>
 * </ul>
 * Requests run on OkHttp's background threads; results are posted to the UI thread.
 */
public final class ApiClient {

    /**
     * Built on first use and then reused by every call, so OkHttp's connection pool and dispatcher
     * threads are shared.
     */
    private static OkHttpClient httpClient;
    private static OkHttpClient fastHttpClient;

    /**
     * Every callback in this class is posted through this handler, so callers and
     * ConnectionRetryHandler only see results on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ApiClient() {}

    private static OkHttpClient client() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * Short-timeout client (6 seconds instead of 15), used for reachability probes and
     * {@link #postFast}, so a server that is down is noticed quickly.
     */
    private static OkHttpClient fastClient() {
        if (fastHttpClient == null) {
            fastHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(6, TimeUnit.SECONDS)
                    .writeTimeout(6, TimeUnit.SECONDS)
                    .build();
        }
        return fastHttpClient;
    }

    /**
     * GET with query parameters.
     */
    public static void get(Context ctx, String path,
                           Map<String, String> query, ApiCallback callback) {
        // The path is appended to the configured base URL as plain text, so exactly one of them
        // must supply the slash between them.
        HttpUrl url = HttpUrl.parse(ServerConfig.getBaseUrl(ctx) + path);
        HttpUrl.Builder builder = url.newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }

        Request.Builder req = new Request.Builder().url(builder.build()).get();
        attachAuth(ctx, req);

        // GETs are read-only, so they may be resent after any transport failure, even one that
        // happened after the request reached the server.
        enqueue(ctx, client(), req.build(), callback, ResendPolicy.ANY_FAILURE);
    }

    /**
     * POST with form fields, sent url-encoded. Null values are sent as "".
     */
    public static void post(Context ctx, String path,
                            Map<String, String> form, ApiCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                // OkHttp's FormBody rejects null values, coerce to ""
                String val = e.getValue() == null ? "" : e.getValue();
                body.add(e.getKey(), val);
            }
        }

        Request.Builder req = new Request.Builder()
                .url(ServerConfig.getBaseUrl(ctx) + path)
                .post(body.build());
        attachAuth(ctx, req);

        // BEFORE_SENT_ONLY: only resent if the request never left the device, so the server
        // cannot end up applying the same write twice.
        enqueue(ctx, client(), req.build(), callback, ResendPolicy.BEFORE_SENT_ONLY);
    }

    /**
     * Like {@link #post}, but uses the short-timeout {@link #fastClient()} and never resends
     * the request ({@link ResendPolicy#NEVER}): any transport failure is reported to the
     * caller right away.
     */
    public static void postFast(Context ctx, String path,
                                Map<String, String> form, ApiCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                String val = e.getValue() == null ? "" : e.getValue();
                body.add(e.getKey(), val);
            }
        }

        Request.Builder req = new Request.Builder()
                .url(ServerConfig.getBaseUrl(ctx) + path)
                .post(body.build());
        attachAuth(ctx, req);

        enqueue(ctx, fastClient(), req.build(), callback, ResendPolicy.NEVER);
    }

    /** Outcome of a download request, can be null {@code file} on failure. */
    public interface DownloadCallback {
        void onDone(File file, String contentType, int httpStatus, String errorMessage);
    }

    /**
     * Streams a GET response into target. On success the callback gets target and the HTTP status.
     * On a transport or write failure it gets a null file and status 0. On an error reply it gets
     * a null file, the status (422 for a 2xx JSON or HTML reply) and the envelope's message if the
     * body parses. Downloads bypass ConnectionRetryHandler.
     */
    public static void download(Context ctx, String path, Map<String, String> query,
                                File target, DownloadCallback callback) {
        HttpUrl url = HttpUrl.parse(ServerConfig.getBaseUrl(ctx) + path);
        HttpUrl.Builder builder = url.newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }

        Request.Builder req = new Request.Builder().url(builder.build()).get();
        attachAuth(ctx, req);

        // newBuilder keeps the connection pool and dispatcher of client(); only the read timeout
        // is raised, to 60 seconds, so a slow export body is not cut off at 15.
        OkHttpClient slow = client().newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        slow.newCall(req.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                MAIN_HANDLER.post(() -> callback.onDone(null, null, 0, null));
            }

            @Override public void onResponse(Call call, Response resp) {
                // Read before the try block so the IOException branch can still report it; the ""
                // default keeps startsWith from seeing null.
                String contentType = resp.header("Content-Type", "");
                try (Response response = resp) {
                    // JSON or HTML here means the export failed server-side.
                    if (!response.isSuccessful() || contentType.startsWith("application/json")
                            || contentType.startsWith("text/html") || response.body() == null) {
                        String message = null;
                        try {
                            JSONObject json = new JSONObject(
                                    response.body() != null ? response.body().string() : "");
                            message = json.optString("message", null);
                        } catch (Exception ignored) {}
                        // A 2xx carrying JSON or HTML is reported as 422, so callers cannot
                        // mistake the failure for a successful download.
                        final int status = response.isSuccessful() ? 422 : response.code();
                        final String msg = message;
                        MAIN_HANDLER.post(() -> callback.onDone(null, contentType, status, msg));
                        return;
                    }
                    // FileOutputStream truncates any existing target. An IOException mid-copy
                    // leaves a partial file there while the callback gets a null file.
                    try (InputStream in = response.body().byteStream();
                         FileOutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    }
                    final int status = response.code();
                    MAIN_HANDLER.post(() -> callback.onDone(target, contentType, status, null));
                } catch (IOException e) {
                    MAIN_HANDLER.post(() -> callback.onDone(null, contentType, 0, null));
                }
            }
        });
    }

    /**
     * A {@link ConnectionRetryHandler.Resendable} that does nothing except re-probe the server
     * ({@link #checkServerReachable}).
     */
    public static ConnectionRetryHandler.Resendable serverProbe(Context ctx) {
        // Application context, because ConnectionRetryHandler may hold the probe across delayed
        // retries.
        return new ServerProbe(ctx.getApplicationContext());
    }

    private static final class ServerProbe implements ConnectionRetryHandler.Resendable {
        private final Context appContext;

        ServerProbe(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public boolean isProbe() {
            return true;
        }

        @Override
        public void resend(ConnectionRetryHandler.Outcome outcome) {
            checkServerReachable(appContext, reachable -> {
                if (reachable) {
                    outcome.reached();
                } else {
                    outcome.unreachable(this);
                }
            });
        }

        @Override
        public ConnectionRetryHandler.Resendable asProbe() {
            return this;
        }

        @Override
        public void giveUp() {
            // Nothing to deliver for a reachability probe.
        }
    }

    /**
     * Result of {@link #checkServerReachable}, which bypasses {@link ConnectionRetryHandler}.
     *
     * <p>Any HTTP response at all from the server (including 404/500) counts as
     * reachable. Only a transport-level failure counts as not reachable.
     */
    public interface ReachabilityCallback {
        void onResult(boolean reachable);
    }

    public static void checkServerReachable(Context ctx, ReachabilityCallback callback) {
        // Probes the base URL itself without an Authorization header, so an expired token does not
        // affect the result.
        Request req = new Request.Builder()
                .url(ServerConfig.getBaseUrl(ctx))
                .get()
                .build();
        // Short-timeout client: this runs while the connection is presumed broken. Any reply,
        // whatever its HTTP status, counts as reachable.
        fastClient().newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                MAIN_HANDLER.post(() -> callback.onResult(false));
            }

            @Override public void onResponse(Call call, Response resp) {
                // The body is not read; closing releases the connection back to the pool.
                resp.close();
                MAIN_HANDLER.post(() -> callback.onResult(true));
            }
        });
    }

    // --- internals ---------------------------------------------------------

    private static void attachAuth(Context ctx, Request.Builder req) {
        // With no stored token, or an empty one, the request goes out without an Authorization
        // header.
        String token = TokenStore.getToken(ctx);
        if (token != null && !token.isEmpty()) {
            req.addHeader("Authorization", "Bearer " + token);
        }
    }

    /**
     * Whether a given request may be transparently re-sent if it fails.
     * <ul>
     *   <li>{@code ANY_FAILURE} ({@link #get}): resent on any transport failure.</li>
     *   <li>{@code BEFORE_SENT_ONLY} ({@link #post}): resent only if
     *   {@link #failedBeforeSending} says the request never left this device; otherwise the
     *   caller gets the network error so the server cannot act on the request twice.</li>
     *   <li>{@code NEVER} ({@link #postFast}): never resent; the caller gets the network
     *   error right away.</li>
     * </ul>
     */
    private enum ResendPolicy { ANY_FAILURE, BEFORE_SENT_ONLY, NEVER }

    /**
     * Enqueues {@code request} and delivers the {@link ApiResult} to {@code callback} on the main
     * thread. A resendable transport failure is handed to {@link ConnectionRetryHandler}, which
     * re-probes and re-sends this request once the server answers again; if it gives up,
     * {@code callback} gets the "couldn't reach the server" {@link ApiResult}.
     */
    private static void enqueue(Context ctx, OkHttpClient okHttp, Request request,
                                ApiCallback callback, ResendPolicy policy) {
        // Application context, since ConnectionRetryHandler may keep the request across delayed
        // retries. The fresh outcome has no session, so a failed first attempt starts a session or
        // is parked in the running one rather than advancing it.
        new PendingRequest(ctx.getApplicationContext(), okHttp, request, callback, policy)
                .resend(ConnectionRetryHandler.freshOutcome());
    }

    /**
     * One API call that can be replayed: the Request is kept, and each resend builds a new OkHttp
     * Call from it, since a Call can run only once.
     */
    private static final class PendingRequest implements ConnectionRetryHandler.Resendable {
        private final Context appContext;
        private final OkHttpClient okHttpClient;
        private final Request request;
        private final ApiCallback callback;
        private final ResendPolicy policy;

        PendingRequest(Context appContext, OkHttpClient okHttpClient, Request request,
                       ApiCallback callback, ResendPolicy policy) {
            this.appContext = appContext;
            this.okHttpClient = okHttpClient;
            this.request = request;
            this.callback = callback;
            this.policy = policy;
        }

        @Override
        public boolean isProbe() {
            return false;
        }

        @Override
        public void resend(ConnectionRetryHandler.Outcome outcome) {
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    boolean retryable = policy == ResendPolicy.ANY_FAILURE
                            || (policy == ResendPolicy.BEFORE_SENT_ONLY
                            && failedBeforeSending(e));
                    // Outcome methods change ConnectionRetryHandler's unsynchronized state, so
                    // they are only called from the main thread.
                    MAIN_HANDLER.post(() -> {
                        if (retryable) {
                            // Connection outage handling layer takes it from here
                            outcome.unreachable(PendingRequest.this);
                        } else {
                            // Not resent: report the failure now, but still let a probe
                            // signal the possible connection loss.
                            callback.onComplete(networkError());
                            outcome.unreachable(new ServerProbe(appContext));
                        }
                    });
                }

                @Override public void onResponse(Call call, Response resp) {
                    ApiResult result;
                    try (Response response = resp) {
                        // Any HTTP status is parsed the same way; a 4xx or 5xx with a valid
                        // envelope keeps its message and status code.
                        String bodyText = response.body() != null ? response.body().string() : "";
                        // An empty body throws JSONException and ends up as "Unexpected response
                        // from the server.".
                        JSONObject json = new JSONObject(bodyText);
                        boolean success = json.optBoolean("success", false);
                        String message = json.optString("message", "");
                        // An absent "data", a JSON null or a non-object value all give null.
                        JSONObject data = json.isNull("data") ? null : json.optJSONObject("data");
                        result = new ApiResult(success, message, data, response.code());
                    } catch (IOException | JSONException e) {
                        // Body wasn't the JSON envelope we expect (HTML error page, etc.)
                        result = new ApiResult(false,
                                "Unexpected response from the server.", null, resp.code());
                    }
                    final ApiResult delivered = result;
                    // Callback first, then reached(): reached() may end a session and resend
                    // parked requests, whose results then arrive after this one. Parsed and
                    // unparsed replies both count as reached.
                    MAIN_HANDLER.post(() -> {
                        callback.onComplete(delivered);
                        outcome.reached();
                    });
                }
            });
        }

        @Override
        public void giveUp() {
            callback.onComplete(networkError());
        }

        @Override
        public ConnectionRetryHandler.Resendable asProbe() {
            // In later cycles a probe drives the retries in place of this request, which
            // startNextCycle gives up.
            return new ServerProbe(appContext);
        }
    }

    /**
     * Whether an {@link IOException} reported by {@link Callback#onFailure} means the request
     * never left this device: the host could not be resolved, the connection was refused,
     * there was no route, or the connect itself timed out. Everything else returns false
     * (treated as "possibly sent").
     */
    private static boolean failedBeforeSending(IOException e) {
        // These are raised while resolving or connecting, before any request bytes are written.
        if (e instanceof UnknownHostException
                || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {
            return true;
        }
        // Only a timeout whose message mentions "connect" counts as not sent. A read or write
        // timeout, or a null message, is treated as possibly sent. Locale.US keeps the lowercasing
        // independent of the device language.
        if (e instanceof SocketTimeoutException) {
            String msg = e.getMessage();
            return msg != null && msg.toLowerCase(Locale.US).contains("connect");
        }
        return false;
    }

    private static ApiResult networkError() {
        return ApiResult.networkError(
                "Couldn't reach the server. Check the server address and your connection. ");
    }
}
