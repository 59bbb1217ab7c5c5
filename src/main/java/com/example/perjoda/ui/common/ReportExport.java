package com.example.perjoda.ui.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.api.Endpoints;
import com.example.perjoda.util.SessionGuard;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads a server-rendered report (PDF or Excel) into the cache's exports folder and hands it
 * to the share sheet.
 */
public final class ReportExport {

    private ReportExport() {}

    /**
     * @param report   the server's report name
     * @param params   the report's filters, e.g. date_from and date_to
     * @param fileStem the shared file's name without extension
     */
    public static void share(Activity activity, View anchor, String report,
                             Map<String, String> params, String fileStem) {
        Map<String, String> query = new HashMap<>(params);
        query.put("report", report);
        // The folder is the FileProvider's "exports" cache path (xml/export_paths).
        File dir = new File(activity.getCacheDir(), "exports");
        dir.mkdirs();
        // The extension is only known from the reply, so the body lands under the bare stem.
        File target = new File(dir, fileStem);
        Ui.snack(anchor, activity.getString(R.string.export_preparing));
        ApiClient.download(activity, Endpoints.REPORT_EXPORT, query, target,
                (file, contentType, httpStatus, errorMessage) -> {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (file == null) {
                        // Downloads bypass the session check of the other requests.
                        if (SessionGuard.handle(activity, new ApiResult(false,
                                errorMessage == null ? "" : errorMessage, null, httpStatus))) {
                            return;
                        }
                        Ui.snack(anchor, httpStatus == 0 ? activity.getString(R.string.network_error)
                                : errorMessage != null && !errorMessage.isEmpty() ? errorMessage
                                : activity.getString(R.string.export_failed));
                        return;
                    }
                    // "application/pdf; charset=binary" gives "application/pdf".
                    String mime = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                    File named = new File(dir, ext == null ? fileStem : fileStem + "." + ext);
                    if (!file.equals(named) && !file.renameTo(named)) {
                        Ui.snack(anchor, activity.getString(R.string.export_failed));
                        return;
                    }
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider", named);
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType(mime)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The clip carries the read grant over to the chooser and the chosen app.
                    send.setClipData(ClipData.newRawUri(named.getName(), uri));
                    activity.startActivity(Intent.createChooser(send,
                            activity.getString(R.string.export_share)));
                });
    }
}
