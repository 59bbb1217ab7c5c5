// Stand-in for the app's REST server: thermal printers and their printable QR label.
package com.example.perjoda.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

final class PrintersApi {

    private static final String MAC = "^([0-9A-F]{2}:){5}[0-9A-F]{2}$";
    private static final List<String> STATUSES = List.of("Active", "Inactive");

    private PrintersApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "api/portal/printers/list.php", req -> {
            req.need("thermalprinters.view");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : req.db.table("printers")) {
                JSONObject row = row(req.db, p);
                if (CatalogApi.status(req, p) && CatalogApi.matches(req, p.optString("code"), p.optString("model"),
                        p.optString("mac_address"), p.optString("device_id"), row.optString("bus_number"))) {
                    rows.add(row);
                }
            }
            rows.sort(Comparator.comparing(r -> r.optString("code")));
            return Res.ok("OK", Res.page(req, rows));
        });

        server.route("POST", "api/portal/printers/save.php", req -> {
            Db db = req.db;
            JSONObject p = null;
            if (req.intParam("id") > 0) {
                req.needWrite("thermalprinters.edit");
                p = printer(req);
            } else {
                req.needWrite("thermalprinters.create");
            }
            String model = req.param("model");
            String mac = req.param("mac_address").toUpperCase(Locale.US);
            String status = req.param("status").isEmpty() ? "Active" : req.param("status");
            int busId = req.intParam("bus_id");
            if (model.isEmpty()) throw new Res.Fail(422, "Printer model is required.", Res.obj("field", "model"));
            if (!mac.matches(MAC)) {
                throw new Res.Fail(422, "Enter the MAC address as 00:11:22:33:44:55.", Res.obj("field", "mac_address"));
            }
            if (!STATUSES.contains(status)) throw new Res.Fail(422, "Status must be Active or Inactive.", Res.obj("field", "status"));
            JSONObject bus = busId == 0 ? null : db.find("buses", busId);
            if (busId != 0 && bus == null) throw new Res.Fail(422, "Unknown bus.", Res.obj("field", "bus_id"));
            for (JSONObject other : db.table("printers")) {
                if (other != p && mac.equals(other.optString("mac_address"))) {
                    throw new Res.Fail(409, other.optString("code") + " already has the MAC address " + mac + ".",
                            Res.obj("field", "mac_address"));
                }
            }
            String moved = "";
            for (JSONObject other : db.where("printers", "bus_id", busId)) {
                if (other != p && busId != 0) {
                    Res.put(other, "bus_id", 0);
                    moved = " " + other.optString("code") + " is no longer on bus " + bus.optString("bus_number") + ".";
                }
            }
            boolean create = p == null;
            if (create) {
                p = db.insert("printers", Res.obj("created_at", Db.now()));
                Res.put(p, "code", String.format(Locale.US, "TP-%06d", p.optInt("id")));
                Res.put(p, "device_id", String.format(Locale.US, "PJ-PRN-%04d", p.optInt("id")));
            }
            Res.put(p, "model", model);
            Res.put(p, "mac_address", mac);
            Res.put(p, "status", status);
            Res.put(p, "bus_id", busId);
            db.audit(req.account, "printer", create ? "Printer registered" : "Printer updated", p.optString("code"),
                    mac, false);
            return Res.ok(p.optString("code") + (create ? " is registered." : " is saved.") + moved, row(db, p));
        });

        server.route("POST", "api/portal/printers/delete.php", req -> {
            req.needWrite("thermalprinters.delete");
            JSONObject p = printer(req);
            req.db.delete("printers", p.optInt("id"));
            req.db.audit(req.account, "delete", "Printer deleted", p.optString("code"), p.optString("mac_address"), false);
            return Res.ok(p.optString("code") + " is deleted.", null);
        });

        server.route("GET", "api/portal/printers/label.php", req -> {
            req.need("thermalprinters.print");
            JSONObject p = printer(req);
            JSONObject row = row(req.db, p);
            String bus = row.optString("bus_number").isEmpty() ? "No bus"
                    : "Bus " + row.optString("bus_number") + " · " + row.optString("plate_number");
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(p.optString("code"))
                    + " label</title><style>@page{size:40mm 20mm;margin:0}"
                    + "html,body{margin:0;width:40mm;height:20mm;overflow:hidden;font-family:sans-serif;color:#000;background:#fff}"
                    + ".l{display:flex;align-items:center;height:20mm;padding:0 1mm;box-sizing:border-box}"
                    + ".q{width:17mm;height:17mm;flex:none}.t{margin-left:1.2mm;font-size:1.9mm;line-height:1.25;overflow:hidden}"
                    + ".c{font-size:3mm;font-weight:bold}.o{font-size:1.6mm}</style></head><body><div class=\"l\">"
                    + qr(p.optString("mac_address")) + "<div class=\"t\"><div class=\"o\">"
                    + html(req.db.settings().optString("organization_name")) + "</div><div class=\"c\">"
                    + html(p.optString("code")) + "</div><div>" + html(p.optString("mac_address")) + "</div><div>"
                    + html(p.optString("device_id")) + "</div><div>" + html(p.optString("model")) + "</div><div>"
                    + html(bus) + "</div></div></div></body></html>";
            return new MockResponse().setResponseCode(200)
                    .setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody(html);
        });
    }

    /** The printer as the list, the form and the label read it. */
    private static JSONObject row(Db db, JSONObject p) {
        JSONObject bus = db.find("buses", p.optInt("bus_id"));
        JSONObject row = CatalogApi.fields(p, "id", "code", "model", "mac_address", "bus_id", "status", "device_id",
                "created_at");
        Res.put(row, "bus_number", bus == null ? "" : bus.optString("bus_number"));
        Res.put(row, "plate_number", bus == null ? "" : bus.optString("plate_number"));
        return row;
    }

    private static JSONObject printer(Req req) {
        JSONObject p = req.db.find("printers", req.intParam("id"));
        if (p == null) throw new Res.Fail(404, "Printer not found.");
        return p;
    }

    /** The text as a QR code in inline SVG, one square per dark module. */
    private static String qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 1));
        StringBuilder path = new StringBuilder();
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) path.append('M').append(x).append(' ').append(y).append("h1v1h-1z");
            }
        }
        return "<svg class=\"q\" xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + m.getWidth() + " " + m.getHeight()
                + "\" shape-rendering=\"crispEdges\"><rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path d=\""
                + path + "\" fill=\"#000\"/></svg>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
