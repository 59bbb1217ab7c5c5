/*
 * Builds, in code, a dialog with a multi-line reason field and a masked numeric PIN field, and
 * hands the trimmed values to the caller's callback only once both are filled. The positive
 * button's click handler is replaced after show(), so a failed check keeps the dialog open and
 * marks the empty fields instead.
 */
package com.example.perjoda.ui.common;

import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.example.perjoda.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Reason + PIN prompt for voiding a record.
 */
public final class VoidDialog {

    /**
     * Receives the trimmed, non-empty reason and PIN, after the dialog has already been dismissed.
     */
    public interface OnConfirm {
        void onConfirm(String reason, String pin);
    }

    private VoidDialog() {}

    public static void show(Context context, String subject, OnConfirm onConfirm) {
        float density = context.getResources().getDisplayMetrics().density;
        // 20dp in pixels; on a density-3 screen that is 60px side padding and 30px top padding,
        // and the PIN field's top margin is also half of it.
        int pad = Math.round(20 * density);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad / 2, pad, 0);

        TextInputLayout reasonLayout = field(context, R.string.void_reason);
        TextInputEditText reasonInput = new TextInputEditText(reasonLayout.getContext());
        reasonInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        reasonInput.setMaxLines(3);
        reasonLayout.addView(reasonInput);
        column.addView(reasonLayout);

        TextInputLayout pinLayout = field(context, R.string.void_pin);
        pinLayout.setHelperText(context.getString(R.string.void_pin_help));
        TextInputEditText pinInput = new TextInputEditText(pinLayout.getContext());
        // Digits-only keyboard with the typed input masked as a password.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinLayout.addView(pinInput);
        LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pinParams.topMargin = pad / 2;
        column.addView(pinLayout, pinParams);

        AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_PERJODA_Dialog)
                .setTitle(context.getString(R.string.void_title, subject))
                .setView(column)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.void_action, null)
                .show();
        // getButton only returns the button after show(), which is why the red styling and the
        // click hook come after the builder chain.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.brand_red));
        // Input errors must surface before the dialog dismisses — hence the
        // manual click hook instead of passing the listener to the builder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String reason = reasonInput.getText() == null ? "" : reasonInput.getText().toString().trim();
            String pin = pinInput.getText() == null ? "" : pinInput.getText().toString().trim();
            if (reason.isEmpty() || pin.isEmpty()) {
                // A field filled since the last try has its error cleared.
                reasonLayout.setError(reason.isEmpty() ? context.getString(R.string.void_reason_required) : null);
                // A single space is a non-null error, so the PIN field is flagged without any
                // error text.
                pinLayout.setError(pin.isEmpty() ? " " : null);
                return;
            }
            // Dismissed before the callback runs, so the callback always sees a closed dialog.
            dialog.dismiss();
            onConfirm.onConfirm(reason, pin);
        });
    }

    /**
     * Creates an outlined text field with the given string resource as its hint; the caller adds
     * the edit text to it.
     */
    private static TextInputLayout field(Context context, int hint) {
        TextInputLayout layout = new TextInputLayout(context, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        layout.setHint(context.getString(hint));
        return layout;
    }
}
