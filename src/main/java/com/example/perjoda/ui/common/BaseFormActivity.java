package com.example.perjoda.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared base for create/edit forms on activity_form. Subclasses supply the content layout,
 * titles and endpoint, bind their fields and collect them; validation errors, loading, the save
 * request and the result back to the opener live here once. Edit mode comes from the "record"
 * extra (the row as JSON), and its "id" is posted with the fields.
 */
public abstract class BaseFormActivity extends AppCompatActivity {

    /** The row being edited; null when creating. */
    protected JSONObject record;

    private TextView subtitle;
    private View errorBanner;
    private TextView errorText;
    private MaterialButton save;
    private BrandLoaderView loader;

    protected abstract int contentLayout();

    protected abstract String titleForCreate();

    protected abstract String titleForEdit();

    protected abstract String saveEndpoint();

    /** Called once, after the content layout is inflated and the header is wired. */
    protected abstract void bind();

    /** Fills {@code fields}; returns null when valid, otherwise the message to show. */
    protected abstract String collect(Map<String, String> fields);

    /** True finishes the form with the server's message; false leaves the next step to the subclass. */
    protected boolean onSaved(ApiResult result) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TokenStore.isLoggedIn(this)) {
            SessionGuard.signOut(this, null);
            return;
        }
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_form);
        SystemBars.padSplit(findViewById(R.id.form_root), findViewById(R.id.form_header));

        String json = getIntent().getStringExtra("record");
        if (json != null) {
            try {
                record = new JSONObject(json);
            } catch (JSONException ignored) {
                record = null;
            }
        }

        ((TextView) findViewById(R.id.header_title))
                .setText(isEdit() ? titleForEdit() : titleForCreate());
        subtitle = findViewById(R.id.header_subtitle);
        // Wired before bind(), so a subclass can replace it.
        findViewById(R.id.header_back).setOnClickListener(v -> finish());

        getLayoutInflater().inflate(contentLayout(), findViewById(R.id.form_content), true);
        errorBanner = findViewById(R.id.form_error);
        errorText = findViewById(R.id.form_error_text);
        save = findViewById(R.id.form_save);
        save.setOnClickListener(v -> submit());
        loader = BrandLoaderView.attach(this, findViewById(R.id.form_header),
                getString(R.string.loader_loading));

        bind();
    }

    protected boolean isEdit() {
        return record != null;
    }

    /** Null or empty hides the header subtitle. */
    protected void setSubtitle(String text) {
        subtitle.setText(text);
        subtitle.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The loader also blocks saving while it runs. */
    protected void showLoading(boolean loading) {
        loader.setLoading(loading);
        save.setEnabled(!loading);
    }

    protected void showError(String message) {
        errorText.setText(message);
        errorBanner.setVisibility(View.VISIBLE);
    }

    /** Returns RESULT_OK to the opener, which shows {@code message}. */
    protected void finishWithMessage(String message) {
        setResult(RESULT_OK, new Intent().putExtra(BaseListActivity.EXTRA_RESULT_MESSAGE, message));
        finish();
    }

    private void submit() {
        errorBanner.setVisibility(View.GONE);
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) {
            imm.hideSoftInputFromWindow(save.getWindowToken(), 0);
        }
        Map<String, String> fields = new HashMap<>();
        // The subclasses never send the id themselves; the server needs it to update the row.
        if (isEdit()) {
            fields.put("id", String.valueOf(record.optInt("id")));
        }
        String error = collect(fields);
        if (error != null) {
            showError(error);
            return;
        }
        save.setText(R.string.action_saving);
        loader.setLabel(getString(R.string.action_saving));
        showLoading(true);
        ApiClient.post(this, saveEndpoint(), fields, result -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            showLoading(false);
            save.setText(R.string.action_save);
            if (SessionGuard.handle(this, result)) {
                return;
            }
            if (!result.success) {
                showError(Ui.message(this, result));
                return;
            }
            if (onSaved(result)) {
                finishWithMessage(result.message);
            }
        });
    }

    protected static String str(JSONObject o, String key) {
        // A JSON null gives "", not org.json's "null".
        return o.isNull(key) ? "" : o.optString(key, "");
    }
}
