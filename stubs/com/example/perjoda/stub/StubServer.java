// Stand-in for the app's REST server: serves the API paths on loopback from the in-memory Db.
package com.example.perjoda.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StubServer {

    /** One endpoint: gets the parsed request, answers with Res.ok / Res.fail or throws Res.Fail. */
    public interface Handler {
        MockResponse handle(Req req) throws Exception;
    }

    /** Paths a signed-in account may still call while it must change its password. */
    private static final Set<String> BEFORE_PASSWORD_CHANGE = new HashSet<>(Arrays.asList(
            "api/portal/me.php", "api/portal/conductor/me.php",
            "api/portal/account/changePassword.php", "api/auth/logout.php"));

    private final Db db;
    /** "METHOD path" -> handler. */
    private final Map<String, Handler> routes = new HashMap<>();
    /** "METHOD path" keys that need no bearer token. */
    private final Set<String> open = new HashSet<>();
    /** Requests served per path, for tests that check what the app sent. */
    private final Map<String, Integer> hits = new HashMap<>();
    private final MockWebServer http = new MockWebServer();
    /** The tracking socket on 127.0.0.1:8080, or null while it is stopped. */
    private MockWebServer socket;

    public StubServer() {
        this(Db.fromSeed());
    }

    public StubServer(Db db) {
        this.db = db;
        MetaApi.register(this);
        AuthApi.register(this);
        HomeApi.register(this);
        BusOpsApi.register(this);
        DispatchApi.register(this);
        SchedulesApi.register(this);
        TrackingApi.register(this);
        CatalogApi.register(this);
        TripsApi.register(this);
        AttendanceApi.register(this);
        PeopleApi.register(this);
        AdminApi.register(this);
        ReportsApi.register(this);
        PrintersApi.register(this);
        ConductorApi.register(this);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** Registers an endpoint that needs a valid bearer token. */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** Registers an endpoint that answers without a token. */
    public void open(String method, String path, Handler handler) {
        route(method, path, handler);
        open.add(method + " " + path);
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public StubServer start(int port) throws IOException {
        http.start(InetAddress.getByName("127.0.0.1"), port);
        startSocket();
        return this;
    }

    public void stop() throws IOException {
        stopSocket();
        http.shutdown();
    }

    /** Starts the tracking socket at ws://127.0.0.1:8080/?ticket=…; false when port 8080 is taken. */
    public boolean startSocket() {
        if (socket != null) return true;
        MockWebServer server = new MockWebServer();
        server.setDispatcher(TrackingApi.socket(db));
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 8080);
        } catch (IOException e) {
            return false;
        }
        socket = server;
        return true;
    }

    /** Stops the tracking socket; open sockets fail and the app falls back to polling buses.php. */
    public void stopSocket() throws IOException {
        if (socket == null) return;
        socket.shutdown();
        socket = null;
    }

    /** Base URL ending in "/", e.g. http://127.0.0.1:40123/ */
    public String url() {
        return "http://127.0.0.1:" + http.getPort() + "/";
    }

    public Db db() {
        return db;
    }

    /** How many requests for the path (e.g. "api/auth/appLogin.php") the server has answered. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    private MockResponse answer(RecordedRequest request) {
        synchronized (db) {
            Req req = new Req(db, request);
            hits.merge(req.path, 1, Integer::sum);
            String key = req.method + " " + req.path;
            Handler handler = routes.get(key);
            if (handler == null) {
                boolean otherMethod = routes.containsKey("GET " + req.path) || routes.containsKey("POST " + req.path);
                return otherMethod ? Res.fail(405, "Method not allowed.", null) : Res.fail(404, "Not found.", null);
            }
            try {
                if (!open.contains(key)) {
                    if (req.account == null) {
                        return Res.fail(401, "Your session has ended. Please sign in again.", null);
                    }
                    if (db.locked(req.account)) {
                        return Res.fail(423, "Your account is locked. Contact your administrator.", null);
                    }
                    if (req.account.optBoolean("must_change_password") && !BEFORE_PASSWORD_CHANGE.contains(req.path)) {
                        return Res.fail(403, "Change your password to continue.",
                                Res.obj("must_change_password", true));
                    }
                }
                return handler.handle(req);
            } catch (Res.Fail f) {
                return Res.fail(f.status, f.getMessage(), f.data);
            } catch (Exception e) {
                return Res.fail(500, "Server error: " + e, null);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }
}
