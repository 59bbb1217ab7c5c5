/*
 * Lets the user replace their password: collect() checks the three fields on the device and fills
 * the form map with them, posted to saveEndpoint(). After a save, onSaved() clears the must-change
 * flag and opens home. Back from the header or the system instead signs out through SessionGuard.
 * collect() reads the views that bind() looks up, so bind() has to run first.
 */
package com.example.perjoda.ui.login;

import android.content.Intent;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.common.BaseFormActivity;
import com.example.perjoda.ui.common.FormKit;
import com.example.perjoda.ui.home.HomeRouter;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

/**
 * The password change step: the user chooses a new password before going on.
 * Leaving the screen signs out.
 */
public class ChangePasswordActivity extends BaseFormActivity {

    // At least 8 characters with a lowercase letter, an uppercase letter, a digit and a symbol.
    private static final String PASSWORD_PATTERN =
            "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[^A-Za-z0-9]).{8,}$";

    private TextInputLayout currentLayout;
    private TextInputLayout newLayout;
    private TextInputLayout confirmLayout;

    private EditText current;
    private EditText newPassword;
    private EditText confirm;

    @Override
    protected int contentLayout() {
        return R.layout.form_change_password;
    }

    @Override
    protected String titleForCreate() {
        return getString(R.string.change_password_title);
    }

    @Override
    protected String titleForEdit() {
        return titleForCreate();
    }

    @Override
    protected String saveEndpoint() {
        return "api/portal/account/changePassword.php";
    }

    @Override
    protected void bind() {
        // Shows "@" plus the stored username as the subtitle, e.g. "ana" becomes "@ana", and
        // clears the subtitle when no username is stored.
        setSubtitle(TokenStore.getUsername(this).isEmpty()
                ? null : "@" + TokenStore.getUsername(this));
        currentLayout = findViewById(R.id.cp_current_layout);
        newLayout = findViewById(R.id.cp_new_layout);
        confirmLayout = findViewById(R.id.cp_confirm_layout);
        current = findViewById(R.id.cp_current);
        newPassword = findViewById(R.id.cp_new);
        confirm = findViewById(R.id.cp_confirm);

        // Back means out: both the header button and the system back sign out.
        findViewById(R.id.header_back).setOnClickListener(v -> SessionGuard.signOut(this, null));
        // The callback is enabled from the start and tied to this activity's lifecycle, so system
        // back signs out instead of just closing the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SessionGuard.signOut(ChangePasswordActivity.this, null);
            }
        });
    }

    /** Validates the fields locally, with one message per problem. */
    @Override
    protected String collect(Map<String, String> fields) {
        // A null Editable is read as "", so the checks below never see null.
        String currentPassword = current.getText() == null ? "" : current.getText().toString();
        String newPass = newPassword.getText() == null ? "" : newPassword.getText().toString();
        String confirmPass = confirm.getText() == null ? "" : confirm.getText().toString();

        // The checks stop at the first failure, so only one field is marked at a time. An empty
        // current password with a mismatched confirmation marks only the current field.
        if (currentPassword.isEmpty()) {
            FormKit.markError(currentLayout);
            return getString(R.string.change_password_current);
        }
        // matches() tests the whole string against the pattern. "Passw0rd!" passes, and
        // "password1" fails because it has no uppercase letter and no symbol.
        if (!newPass.matches(PASSWORD_PATTERN)) {
            FormKit.markError(newLayout);
            return getString(R.string.change_password_rule);
        }
        // An exact, case-sensitive comparison with no trimming, so a trailing space in either
        // field counts as a mismatch.
        if (!newPass.equals(confirmPass)) {
            FormKit.markError(confirmLayout);
            return getString(R.string.change_password_mismatch);
        }

        // The confirmation is sent too, even though it has already been checked here.
        fields.put("current_password", currentPassword);
        fields.put("new_password", newPass);
        fields.put("confirm_password", confirmPass);
        return null;
    }

    @Override
    protected boolean onSaved(ApiResult result) {
        // Clear the flag now, then head home.
        TokenStore.setMustChangePassword(this, false);
        // Calling finish() after starting home removes this screen from the back stack, so back
        // from home cannot return here.
        Intent home = HomeRouter.home(this);
        startActivity(home);
        finish();
        return false;
    }
}
