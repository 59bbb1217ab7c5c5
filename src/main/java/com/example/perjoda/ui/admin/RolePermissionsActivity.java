package com.example.perjoda.ui.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.perjoda.R;
import com.example.perjoda.api.ApiClient;
import com.example.perjoda.api.Endpoints;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.DetailCards;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Permission editor. With an "account_id" extra it edits one account's keys and returns
 * RESULT_OK with "result_message" once saved; without one it edits the keys of a role, picked
 * from chips, for every account holding that role.
 */
public class RolePermissionsActivity extends AppCompatActivity {

    /** The roles AdminAccountsActivity filters by, in the same order, with their labels. */
    private static final String[] ROLES = {"operations_manager", "dispatcher", "operations_staff",
            "staff", "general_manager", "chairman", "vice_chairman", "super_admin"};
    private static final int[] ROLE_LABELS = {R.string.role_operations_manager,
            R.string.role_dispatcher, R.string.role_operations_staff, R.string.role_staff,
            R.string.role_general_manager, R.string.role_chairman, R.string.role_vice_chairman,
            R.string.role_super_admin};

    /** 0 means role mode. */
    private int accountId;
    private String role = ROLES[0];

    private View root;
    private SwipeRefreshLayout refresh;
    private BrandLoaderView loader;
    private LinearLayout body;
    private MaterialButton save;
    private TextView barHint;

    /** Every key the server offers, in its order. */
    private final List<String> keys = new ArrayList<>();
    /** The keys as loaded and as edited; the difference is the unsaved change. */
    private final Set<String> loaded = new HashSet<>();
    private final Set<String> held = new HashSet<>();
    /** Role mode: how many accounts hold the role. */
    private int accounts;
    /** Refreshes each group's on/off summary after a toggle. */
    private final List<Runnable> groupStates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!TokenStore.isLoggedIn(this)) {
            SessionGuard.signOut(this, null);
            return;
        }
        accountId = getIntent().getIntExtra("account_id", 0);

        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_detail);
        root = findViewById(R.id.detail_root);
        SystemBars.padSplit(root, findViewById(R.id.detail_header));

        ((TextView) findViewById(R.id.header_title)).setText(accountId > 0
                ? R.string.perm_editor_account_title : R.string.module_role_permissions);
        findViewById(R.id.header_back).setOnClickListener(v -> leave(this::finish));
        // Unsaved toggles are confirmed before any way out of the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leave(RolePermissionsActivity.this::finish);
            }
        });

        refresh = findViewById(R.id.detail_refresh);
        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_blue));
        refresh.setOnRefreshListener(() -> {
            // A reload drops the toggles, so it asks first like leaving does.
            refresh.setRefreshing(false);
            leave(this::load);
        });

        body = findViewById(R.id.detail_body);
        barHint = findViewById(R.id.detail_bar_hint);
        save = findViewById(R.id.detail_primary);
        save.setOnClickListener(v -> save());
        findViewById(R.id.detail_secondary).setVisibility(View.GONE);

        loader = BrandLoaderView.attach(this, findViewById(R.id.detail_header),
                getString(R.string.loader_loading));
        load();
    }

    private String roleLabel() {
        for (int i = 0; i < ROLES.length; i++) {
            if (ROLES[i].equals(role)) return getString(ROLE_LABELS[i]);
        }
        return role;
    }

    private String endpoint() {
        return accountId > 0 ? Endpoints.ADMIN_PERMISSIONS : Endpoints.ADMIN_ROLE_PERMISSIONS;
    }

    /** The account or role the request is about. */
    private Map<String, String> subject() {
        Map<String, String> params = new HashMap<>();
        if (accountId > 0) {
            params.put("account_id", String.valueOf(accountId));
        } else {
            params.put("role", role);
        }
        return params;
    }

    private void load() {
        if (!refresh.isRefreshing()) {
            loader.setLabel(getString(R.string.loader_loading));
            loader.setLoading(true);
        }
        ApiClient.get(this, endpoint(), subject(), result -> {
            if (isFinishing() || isDestroyed()) return;
            refresh.setRefreshing(false);
            loader.setLoading(false);
            if (SessionGuard.handle(this, result)) return;
            if (!result.success || result.data == null) {
                // The role chips stay, so another role can still be picked.
                body.removeAllViews();
                addRoleChips();
                DetailCards.text(DetailCards.card(body, null), Ui.message(this, result)
                        + "\n" + getString(R.string.perm_editor_pull_retry), R.color.perjoda_danger, 14);
                findViewById(R.id.detail_bar).setVisibility(View.GONE);
                return;
            }
            JSONObject data = result.data;
            keys.clear();
            loaded.clear();
            JSONArray all = data.optJSONArray("keys");
            for (int i = 0; all != null && i < all.length(); i++) keys.add(all.optString(i));
            JSONArray granted = data.optJSONArray("permissions");
            for (int i = 0; granted != null && i < granted.length(); i++) loaded.add(granted.optString(i));
            held.clear();
            held.addAll(loaded);
            accounts = data.optInt("accounts");
            render();
        });
    }

    private void render() {
        TextView sub = findViewById(R.id.header_subtitle);
        sub.setText(accountId > 0 ? getIntent().getStringExtra("account_name") : roleLabel());
        sub.setVisibility(View.VISIBLE);

        body.removeAllViews();
        groupStates.clear();
        addRoleChips();

        LinearLayout intro = DetailCards.card(body, null);
        if (accountId > 0) {
            DetailCards.text(intro, getString(R.string.perm_editor_account_intro,
                    getIntent().getStringExtra("account_name")), R.color.perjoda_muted, 13.5f);
        } else {
            DetailCards.text(intro, getString(R.string.perm_editor_role_intro, roleLabel()),
                    R.color.perjoda_muted, 13.5f);
            DetailCards.text(intro, accounts == 0 ? getString(R.string.role_perms_no_accounts)
                    : getString(R.string.role_perms_accounts, accounts), R.color.perjoda_text, 14);
            if (loaded.isEmpty()) {
                DetailCards.text(intro, getString(R.string.role_perms_empty, roleLabel()),
                        R.color.perjoda_text, 14);
            }
        }

        // Groups in PermissionLabels order. A group it does not list goes under "Other".
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String group : PermissionLabels.GROUPS) groups.put(group, new ArrayList<>());
        for (String key : keys) {
            List<String> group = groups.get(PermissionLabels.info(key).group);
            (group != null ? group : groups.get("Other")).add(key);
        }
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            if (group.getValue().isEmpty()) continue;
            LinearLayout card = DetailCards.card(body, group.getKey());
            TextView summary = DetailCards.text(card, "", R.color.perjoda_muted, 12.5f);
            Runnable update = () -> summary.setText(groupState(group.getValue()));
            update.run();
            groupStates.add(update);
            for (String key : group.getValue()) addToggle(card, key);
        }
        renderBar();
    }

    /** Role mode only: one chip per role; picking another asks first when toggles are unsaved. */
    private void addRoleChips() {
        if (accountId > 0) return;
        ChipGroup chips = new ChipGroup(this);
        chips.setSingleLine(true);
        chips.setSingleSelection(true);
        chips.setSelectionRequired(true);
        for (int i = 0; i < ROLES.length; i++) {
            String value = ROLES[i];
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.item_filter_chip, chips, false);
            chip.setText(ROLE_LABELS[i]);
            chip.setCheckable(true);
            // ChipGroup tracks selection by view id, so every chip needs a unique one.
            chip.setId(View.generateViewId());
            chips.addView(chip);
            chip.setChecked(value.equals(role));
            chip.setOnClickListener(v -> {
                if (value.equals(role)) return;
                // The shown role stays checked until the switch happens; a switch reloads and
                // rebuilds the chips.
                for (int c = 0; c < chips.getChildCount(); c++) {
                    Chip other = (Chip) chips.getChildAt(c);
                    other.setChecked(ROLES[c].equals(role));
                }
                leave(() -> {
                    role = value;
                    load();
                });
            });
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(chips);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = DetailCards.dp(this, 12);
        body.addView(scroll, lp);
    }

    private void addToggle(LinearLayout card, String key) {
        MaterialSwitch toggle = new MaterialSwitch(this);
        toggle.setText(PermissionLabels.label(this, key));
        toggle.setTextColor(ContextCompat.getColor(this, R.color.perjoda_text));
        toggle.setChecked(held.contains(key));
        toggle.setOnCheckedChangeListener((button, on) -> {
            if (on) {
                held.add(key);
            } else {
                held.remove(key);
            }
            for (Runnable update : groupStates) update.run();
            renderBar();
        });
        card.addView(toggle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        String description = PermissionLabels.info(key).description;
        if (!description.isEmpty()) {
            DetailCards.text(card, description, R.color.perjoda_muted, 12.5f);
        }
    }

    /** All, none or some of the group's keys are on. */
    private String groupState(List<String> group) {
        int on = 0;
        for (String key : group) {
            if (held.contains(key)) on++;
        }
        int res = on == group.size() ? R.string.perm_editor_all
                : on == 0 ? R.string.perm_editor_none : R.string.perm_editor_some;
        return getString(res, on, group.size());
    }

    /** Keys switched on or off since the load. */
    private int changes() {
        int n = 0;
        for (String key : held) {
            if (!loaded.contains(key)) n++;
        }
        for (String key : loaded) {
            if (!held.contains(key)) n++;
        }
        return n;
    }

    private void renderBar() {
        int n = changes();
        findViewById(R.id.detail_bar).setVisibility(View.VISIBLE);
        barHint.setText(n == 0 ? getString(R.string.perm_editor_no_changes)
                : getString(R.string.perm_editor_changed, n));
        barHint.setVisibility(View.VISIBLE);
        save.setText(n == 0 ? getString(R.string.perm_editor_save)
                : getString(R.string.perm_editor_save_n, n));
        save.setEnabled(n > 0);
    }

    /** Runs {@code next} at once, or after the user agrees to drop unsaved toggles. */
    private void leave(Runnable next) {
        if (changes() == 0) {
            next.run();
            return;
        }
        Ui.confirm(this, getString(R.string.perm_editor_discard_title),
                getString(R.string.perm_editor_discard_body),
                getString(R.string.perm_editor_discard), true, next);
    }

    /** Sends the whole held set as one comma-separated "keys" field, as OpsStaffActivity does. */
    private void save() {
        Map<String, String> form = subject();
        form.put("keys", String.join(",", held));
        save.setEnabled(false);
        loader.setLabel(getString(R.string.loader_working));
        loader.setLoading(true);
        ApiClient.post(this, endpoint(), form, result -> {
            if (isFinishing() || isDestroyed()) return;
            loader.setLoading(false);
            if (SessionGuard.handle(this, result)) return;
            if (!result.success) {
                Ui.snack(root, Ui.message(this, result));
                renderBar();
                return;
            }
            if (accountId > 0) {
                setResult(RESULT_OK, new Intent().putExtra("result_message", result.message));
                finish();
                return;
            }
            Ui.snack(root, Ui.message(this, result));
            load();
        });
    }
}
