// Stand-in for the app's REST server: api/meta (server address and update check), open without a token.
package com.example.perjoda.stub;

import org.json.JSONObject;

final class MetaApi {

    private MetaApi() {
    }

    static void register(StubServer server) {
        server.open("GET", "api/meta/serverConfig.php", req ->
                Res.ok("OK", Res.obj("server_base_url", server.url())));

        server.open("GET", "api/meta/check_update.php", req -> {
            JSONObject s = req.db.settings();
            return Res.ok("OK", Res.obj(
                    "has_app", s.optString("update_app").equals(req.param("app")),
                    "latest_version_code", s.optInt("latest_version_code"),
                    "latest_version", s.optString("latest_version"),
                    "download_url", s.optString("download_url"),
                    "update_required", s.optBoolean("update_required"),
                    "release_notes", s.isNull("release_notes") ? null : s.optString("release_notes")));
        });
    }
}
