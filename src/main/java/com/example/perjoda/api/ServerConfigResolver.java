package com.example.perjoda.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.perjoda.util.ServerConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Fetches the backend's server configuration and, when it returns a
 * {@code server_base_url}, saves it as the resolved base URL.
 *
 * <p>Resolution order: the bootstrap host first, then the fallback host if the
 * bootstrap host fails and differs from it. Failures are silent.
 */
public final class ServerConfigResolver {

    /**
     * One shared client serves both attempts. The 6-second connect and read timeouts bound how
     * long a dead bootstrap host delays the fallback attempt.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build();

    /**
     * OkHttp runs enqueue callbacks on a background thread, so onReached is posted through this
     * handler to run on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ServerConfigResolver() {
    }

    /**
     * Kicks off a background resolution.
     */
    public static void refresh(Context context) {
        // The application context is kept because the async callback can outlive the caller's
        // context.
        final Context appCtx = context.getApplicationContext();
        // Try the bootstrap host first; only if that fails do we try the fallback host.
        fetch(appCtx, ServerConfig.getBootstrapUrl(), /*fallBackOnFailure*/ true);
    }

    private static void fetch(final Context appCtx, String url, final boolean fallBackOnFailure) {
        // The URL is built by concatenation, so the url argument has to end with a slash.
        Request request = new Request.Builder()
                .url(url + Endpoints.SERVER_CONFIG)
                .get()
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Silent: try the fallback host only if this was the first attempt.
                if (fallBackOnFailure) {
                    tryFallback(appCtx);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response on every path, including the early return
                // and the parse failure.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        if (fallBackOnFailure) {
                            tryFallback(appCtx);
                        }
                        return;
                    }
                    String body = r.body() != null ? r.body().string() : "";
                    // An empty or non-JSON body throws here and lands in the catch below. In that
                    // case the fallback host is not tried and onReached is not posted.
                    JSONObject json = new JSONObject(body);
                    if (json.optBoolean("success", false)) {
                        JSONObject data = json.optJSONObject("data");
                        String discovered = "";
                        if (data != null) {
                            discovered = data.optString("server_base_url", "");
                        }
                        // The stored URL is left unchanged when success is false, data is absent
                        // or server_base_url is empty.
                        if (!discovered.isEmpty()) {
                            ServerConfig.saveResolvedBaseUrl(appCtx, discovered);
                        }
                    }
                    // The backend answered; report it, but only when this is
                    // the currently active host.
                    if (url.equals(ServerConfig.getBaseUrl(appCtx))) {
                        MAIN_HANDLER.post(ConnectionRetryHandler::onReached);
                    }
                } catch (Exception ignored) {
                    // Malformed response: ignored.
                }
            }
        });
    }

    private static void tryFallback(Context appCtx) {
        String fallback = ServerConfig.getFallbackUrl();
        // Skipping an identical host avoids a duplicate request. Passing false caps the chain at
        // two requests.
        if (!fallback.equals(ServerConfig.getBootstrapUrl())) {
            fetch(appCtx, fallback, false);
        }
    }
}
