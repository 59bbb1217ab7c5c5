// Stand-in for the app's REST server: live tracking (bus positions, socket tickets and the ws://<host>:8080/ socket).
package com.example.perjoda.stub;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrackingApi {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** A position older than this many minutes is "stale" rather than "live". */
    private static final int LIVE_MINUTES = 5;

    private TrackingApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/tracking/buses.php", req -> {
            req.need("tracking.view");
            JSONArray items = buses(req.db);
            return Res.ok("OK", Res.obj("page", 1, "total_pages", 1, "total", items.length(), "items", items));
        });

        server.route("GET", "api/portal/tracking/socketTicket.php", req -> {
            req.need("tracking.view");
            String ticket = UUID.randomUUID().toString().replace("-", "");
            req.db.insert("socket_tickets", Res.obj("ticket", ticket, "account_id", req.accountId(),
                    "created_at", Db.now()));
            return Res.ok("OK", Res.obj("ticket", ticket));
        });
    }

    /** The socket server's answer: a single-use ticket upgrades to the tracking socket, anything else is refused. */
    static Dispatcher socket(Db db) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                synchronized (db) {
                    if (!"/".equals(url.encodedPath())) return Res.fail(404, "Not found.", null);
                    List<JSONObject> tickets = db.where("socket_tickets", "ticket", url.queryParameter("ticket"));
                    if (tickets.isEmpty()) return Res.fail(403, "Unknown or used ticket.", null);
                    db.delete("socket_tickets", tickets.get(0).optInt("id"));
                }
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket ws, Response response) {
                        db.sockets.add(ws);
                        String frame;
                        synchronized (db) {
                            frame = frame(db);
                        }
                        ws.send(frame);
                    }

                    @Override
                    public void onClosing(WebSocket ws, int code, String reason) {
                        db.sockets.remove(ws);
                        ws.close(1000, null);
                    }

                    @Override
                    public void onClosed(WebSocket ws, int code, String reason) {
                        db.sockets.remove(ws);
                    }

                    @Override
                    public void onFailure(WebSocket ws, Throwable t, Response response) {
                        db.sockets.remove(ws);
                    }
                });
            }
        };
    }

    /** The frame TrackingActivity ingests: {"type": "route_bus_locations", "buses": [same items as buses.php]}. */
    static String frame(Db db) {
        return Res.obj("type", "route_bus_locations", "buses", buses(db)).toString();
    }

    /** Every bus with its last position and, while it runs a trip, the trip and its crew. */
    static JSONArray buses(Db db) {
        String liveSince = LocalDateTime.now(Db.MANILA).minusMinutes(LIVE_MINUTES).format(STAMP);
        JSONArray items = new JSONArray();
        for (JSONObject bus : db.table("buses")) {
            JSONObject trip = null;
            for (JSONObject t : db.where("trips", "bus_id", bus.optInt("id"))) {
                if (HomeApi.open(t)) trip = t;
            }
            JSONObject conductor = trip == null ? null : db.find("conductors", trip.optInt("conductor_id"));
            boolean fix = !bus.isNull("lat") && !bus.isNull("lng");
            String at = bus.isNull("location_at") ? null : bus.optString("location_at");
            items.put(Res.obj(
                    "id", bus.optInt("id"),
                    "bus_id", bus.optInt("id"),
                    "bus_number", bus.optString("bus_number"),
                    "plate_number", bus.optString("plate_number"),
                    "lat", fix ? bus.optDouble("lat") : null,
                    "lng", fix ? bus.optDouble("lng") : null,
                    "has_fix", fix,
                    "location_at", at,
                    "signal", !fix ? "none" : at != null && at.compareTo(liveSince) >= 0 ? "live" : "stale",
                    "state", trip != null ? trip.optString("status")
                            : "Active".equals(bus.optString("status")) ? "Idle" : bus.optString("status"),
                    "trip_id", trip == null ? null : trip.optInt("id"),
                    "trip_number", trip == null ? null : trip.optString("trip_number"),
                    "origin", trip == null ? null : trip.optString("origin"),
                    "destination", trip == null ? null : trip.optString("destination"),
                    "driver_name", trip == null ? null : db.name("drivers", trip.optInt("driver_id")),
                    "first_name", conductor == null ? null : conductor.optString("first_name"),
                    "last_name", conductor == null ? null : conductor.optString("last_name")));
        }
        return items;
    }
}
