package com.example.perjoda.ui.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.example.perjoda.BuildConfig;
import com.example.perjoda.R;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.home.HomeRouter;
import com.example.perjoda.ui.login.LoginActivity;
import com.example.perjoda.util.TokenStore;

/**
 * "New version" screen the splash routes to. Update now opens the download link; Later goes on
 * as the splash would have. A required update offers no Later, so the app stays closed to it.
 */
public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_update);
        SystemBars.padSplit(findViewById(R.id.update_root), findViewById(R.id.update_header));

        Intent intent = getIntent();
        boolean required = intent.getBooleanExtra("update_required", false);
        // The splash turns a JSON null into "", so empty notes hide the card.
        String notes = intent.getStringExtra("release_notes");

        ((TextView) findViewById(R.id.update_subtitle)).setText(getString(R.string.update_subtitle,
                intent.getStringExtra("latest_version"), BuildConfig.VERSION_NAME));
        findViewById(R.id.update_required_badge).setVisibility(required ? View.VISIBLE : View.GONE);
        if (notes != null && !notes.isEmpty()) {
            ((TextView) findViewById(R.id.update_notes)).setText(notes);
            findViewById(R.id.update_notes_card).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.btn_update_now).setOnClickListener(
                v -> openDownload(intent.getStringExtra("download_url")));
        // Back on this task root leaves the app, so without Later a required update has no way in.
        View later = findViewById(R.id.btn_later);
        later.setVisibility(required ? View.GONE : View.VISIBLE);
        later.setOnClickListener(v -> later());
    }

    private void openDownload(String url) {
        TextView status = findViewById(R.id.update_status);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            status.setVisibility(View.GONE);
        } catch (ActivityNotFoundException e) {
            // No browser, or an empty or malformed link.
            status.setText(R.string.update_no_link);
            status.setVisibility(View.VISIBLE);
        }
    }

    /** The splash's own route without the update: home if logged in, otherwise login. */
    private void later() {
        Intent next = TokenStore.isLoggedIn(this)
                ? HomeRouter.home(this)
                : new Intent(this, LoginActivity.class);
        startActivity(next, ActivityOptionsCompat.makeCustomAnimation(this,
                android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
        finish();
    }
}
