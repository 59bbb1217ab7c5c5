package com.example.perjoda.ui.common;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiResult;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

/**
 * Lightweight UI helpers shared across fragments.
 */
public final class Ui {

    private Ui() {}

    /** Themed confirmation dialog; a destructive action gets a red positive button. */
    public static void confirm(Context context, String title, String message,
                               String positiveText, boolean destructive, Runnable onConfirm) {
        // Built and shown in one step because getButton only returns a button once the dialog is
        // showing.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(positiveText, (d, which) -> onConfirm.run())
                .show();
        if (destructive) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(context, R.color.brand_red));
        }
    }

    /** Themed dialog with a single Done button. */
    public static void inform(Context context, String title, String message) {
        new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.action_done, null)
                .show();
    }

    /** A snackbar tinted to the app's navy. */
    public static void snack(View view, String message) {
        // Null or empty messages show nothing.
        if (message == null || message.isEmpty()) return;
        Snackbar bar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        bar.setBackgroundTint(ContextCompat.getColor(view.getContext(), R.color.brand_navy));
        bar.setTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
        // Long messages wrap to at most four lines.
        bar.setTextMaxLines(4);
        bar.show();
    }

    /**
     * Error-dialog body: the server's message when the request actually
     * reached the server, the generic network error when it never did.
     */
    public static String message(Context context, ApiResult result) {
        // A status of 0 means no response arrived; an empty server message also falls back to the
        // generic text.
        if (result.httpStatus == 0 || result.message == null || result.message.isEmpty()) {
            return context.getString(R.string.network_error);
        }
        return result.message;
    }
}
