package com.example.perjoda.util;

import android.app.Activity;
import android.content.Intent;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.login.ChangePasswordActivity;
import com.example.perjoda.ui.login.LoginActivity;

/**
 * Handles session-ending API responses uniformly across authenticated screens:
 * 401 and 423 both sign the user out back to Login.
 * 403 + must_change_password routes to the mandatory ChangePasswordActivity instead.
 */
public final class SessionGuard {

    private SessionGuard() {
    }

    /** @return true if the response ended the session (caller should stop rendering). */
    public static boolean handle(Activity activity, ApiResult result) {
        // Checked before the 401/423 test, which would otherwise return false for a 403.
        if (result.httpStatus == 403 && result.data != null
                && result.data.optBoolean("must_change_password")) {
            // Persisted so the forced password change still applies after a restart.
            TokenStore.setMustChangePassword(activity, true);
            Intent forced = new Intent(activity, ChangePasswordActivity.class);
            // CLEAR_TASK empties the back stack, so Back cannot return to the screen the user was
            // forced out of.
            forced.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(forced);
            activity.finish();
            return true;
        }
        if (result.httpStatus != 401 && result.httpStatus != 423) return false;
        // A 423 shows the server's message when it has one. A 401 always shows the generic text.
        signOut(activity, result.httpStatus == 423
                ? (result.message.isEmpty() ? activity.getString(R.string.session_locked) : result.message)
                : activity.getString(R.string.session_ended));
        return true;
    }

    /** Clear the session and return to Login with an optional reason banner. */
    public static void signOut(Activity activity, String message) {
        TokenStore.clear(activity);
        // Dropping the cached options keeps them from being served to the next user.
        OptionsCache.clear();
        Intent intent = new Intent(activity, LoginActivity.class);
        if (message != null) intent.putExtra("message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
