/*
 * Signs the user in. If a session already exists it goes straight home. Otherwise it checks that
 * both fields are filled and posts them to the login endpoint. A reply only counts as a sign-in
 * when it has both a user object and a token. It then stores the token, the profile, the
 * permissions and the must-change flag before HomeRouter picks the next screen. setLoading() and
 * showError() share the button, the inputs, the loader and the error banner: starting a request
 * hides the banner, and a failure shows it again.
 */
package com.example.perjoda.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.example.perjoda.BuildConfig;
import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.ui.home.HomeRouter;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Username and password sign-in. */
public class LoginActivity extends AppCompatActivity {

    /** Optional extra: a message to show at once. */
    public static final String EXTRA_MESSAGE = "message";

    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private EditText usernameInput;
    private EditText passwordInput;
    private MaterialButton loginButton;
    private BrandLoaderView loader;
    private View errorBanner;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Already signed in — skip straight to home.
        if (TokenStore.isLoggedIn(this)) {
            openHome();
            return;
        }
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_login);
        SystemBars.padSplit(findViewById(R.id.login_root), findViewById(R.id.login_header));

        usernameLayout = findViewById(R.id.login_username_layout);
        passwordLayout = findViewById(R.id.login_password_layout);
        usernameInput = findViewById(R.id.login_username);
        passwordInput = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_button);
        loader = BrandLoaderView.attachToScreen(this, getString(R.string.login_signing_in));
        errorBanner = findViewById(R.id.login_error);
        errorText = findViewById(R.id.login_error_text);

        ((TextView) findViewById(R.id.login_version)).setText(getString(R.string.splash_footer,
                BuildConfig.VERSION_NAME, Calendar.getInstance().get(Calendar.YEAR),
                getString(R.string.org_name)));

        // A message passed in by the caller uses the same banner as sign-in errors.
        String notice = getIntent().getStringExtra(EXTRA_MESSAGE);
        if (notice != null && !notice.isEmpty()) showError(notice);

        // A remembered username is put back in its field and focus moves to the password, so only
        // the password needs typing.
        String lastUsername = TokenStore.getUsername(this);
        if (!lastUsername.isEmpty()) {
            usernameInput.setText(lastUsername);
            passwordInput.requestFocus();
        }

        // One watcher is shared by both fields: any edit in either field clears the error on both
        // layouts. setErrorEnabled(false) also removes the space reserved for the error.
        TextWatcher clearErrors = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                usernameLayout.setError(null);
                usernameLayout.setErrorEnabled(false);
                passwordLayout.setError(null);
                passwordLayout.setErrorEnabled(false);
            }
            @Override public void afterTextChanged(Editable s) { }
        };
        usernameInput.addTextChangedListener(clearErrors);
        passwordInput.addTextChangedListener(clearErrors);

        loginButton.setOnClickListener(v -> attemptLogin());
        // The keyboard's Done action takes the same path as the button, and returning true
        // consumes the action. Other actions fall through to the default handling.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();
                return true;
            }
            return false;
        });

        // The entrance animation runs only on a fresh start, not when the activity is recreated
        // with saved state, such as after rotation.
        if (savedInstanceState == null) animateIn();
    }

    private void animateIn() {
        // 28 dp converted to pixels: at density 3.0 the card starts 84 px below its place.
        float rise = 28f * getResources().getDisplayMetrics().density;
        View brand = findViewById(R.id.login_brand);
        View card = findViewById(R.id.login_card);
        brand.setAlpha(0f);
        brand.animate().alpha(1f).setDuration(360).start();
        card.setAlpha(0f);
        card.setTranslationY(rise);
        // The card starts 120 ms after the brand and fades and rises over 460 ms, slowing as it
        // lands.
        card.animate().alpha(1f).translationY(0f).setStartDelay(120)
                .setInterpolator(new DecelerateInterpolator(2f)).setDuration(460).start();
    }

    private void attemptLogin() {
        // The username is trimmed and lower-cased with Locale.US, so "  Ana " is sent as "ana".
        // The password is sent exactly as typed.
        String username = usernameInput.getText().toString().trim().toLowerCase(Locale.US);
        String password = passwordInput.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            // A single-space error turns the field to its error state without showing text under
            // it. The wording goes to the banner instead.
            if (username.isEmpty()) usernameLayout.setError(" ");
            if (password.isEmpty()) passwordLayout.setError(" ");
            showError(getString(R.string.login_required));
            return;
        }
        // Hides the keyboard, then setLoading(true) disables the button and inputs so the request
        // cannot be sent twice.
        hideKeyboard();
        setLoading(true);

        Map<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);

        ApiClient.post(this, "api/auth/appLogin.php", body, result -> {
            // The reply can arrive after the screen has closed, and is then ignored so no view is
            // touched.
            if (isFinishing() || isDestroyed()) return;
            JSONObject user = result.data != null ? result.data.optJSONObject("user") : null;
            String token = result.data != null ? result.data.optString("token", "") : "";
            // A success flag alone is not enough: a missing user object or an empty token is
            // handled like a failure. Loading is turned off and the message from Ui.message() is
            // shown.
            if (!result.success || user == null || token.isEmpty()) {
                setLoading(false);
                showError(Ui.message(this, result));
                return;
            }
            // Fields missing from the user object fall back to the opt defaults: 0 for the id, ""
            // for strings, and false for read_only.
            TokenStore.save(this, token,
                    user.optInt("id"),
                    user.optString("name"),
                    user.optString("username"),
                    user.optString("email"),
                    user.optString("role"),
                    user.optString("role_label"),
                    user.optBoolean("read_only"));
            // result.data cannot be null here, because a non-null user was read from it.
            TokenStore.savePermissions(this, result.data.optJSONArray("permissions"));
            TokenStore.setMustChangePassword(this, user.optBoolean("must_change_password"));
            openHome();
        });
    }

    private void openHome() {
        Intent intent = HomeRouter.home(this);
        // Opens home with a fade, and finish() takes the sign-in screen off the back stack.
        startActivity(intent, ActivityOptionsCompat
                .makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out)
                .toBundle());
        finish();
    }

    private void setLoading(boolean loading) {
        loginButton.setEnabled(!loading);
        usernameInput.setEnabled(!loading);
        passwordInput.setEnabled(!loading);
        loginButton.setText(loading ? R.string.login_signing_in : R.string.login_button);
        // The arrow icon is hidden while loading.
        loginButton.setIconResource(loading ? 0 : R.drawable.ic_arrow_forward);
        // The full-screen loader follows the same state as the button.
        loader.setLoading(loading);
        // Starting a new attempt hides the previous error, and showError() fades it back in if the
        // attempt fails.
        if (loading) errorBanner.setVisibility(View.GONE);
    }

    private void showError(String message) {
        errorText.setText(message);
        // The banner fades in only when it is not already showing. A second error just replaces
        // the text.
        if (errorBanner.getVisibility() != View.VISIBLE) {
            errorBanner.setAlpha(0f);
            errorBanner.setVisibility(View.VISIBLE);
            errorBanner.animate().alpha(1f).setDuration(200).start();
        }
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        // With nothing focused there is no window token to use, so it returns early.
        if (focused == null) return;
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        focused.clearFocus();
    }
}
