package com.example.perjoda.ui.printer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.example.perjoda.R;
import com.example.perjoda.printing.ThermalPrinter;
import com.example.perjoda.ui.common.StatusPill;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.util.PrinterStore;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The printer hub. One screen to choose a printer, show whether one is connected, run a test, and
 * disconnect. Each way to pick a printer is its own option (picking one opens the dedicated Bluetooth
 * flow); below them, the paired devices to tap straight to.
 *
 * <p>When the Bluetooth permission is denied, tapping the message sends the user to the app's Settings
 * so they can allow it again.
 *
 * <p>If opened with {@link #EXTRA_RETURN_WHEN_CONNECTED}, the screen closes itself shortly after a
 * printer connects.
 */
public class PrinterSetupActivity extends AppCompatActivity {

    public static final String EXTRA_RETURN_WHEN_CONNECTED = "return_when_connected";

    private static final String NO_DEVICES_TEXT = "No paired Bluetooth devices yet. Tap \"Pair a new printer\" to open Bluetooth settings.";
    private static final String PERMISSION_DENIED_TEXT = "Bluetooth permission was denied. Tap here to open this app's Settings, then allow Nearby devices.";
    private static final String BLUETOOTH_OFF_TEXT = "Bluetooth looks off. Turn it on (or toggle it off and on), then tap Refresh.";
    private static final String UNSUPPORTED_TEXT = "This device doesn't support Bluetooth.";
    private static final String READ_FAILED_TEXT = "Couldn't read paired devices. Toggle Bluetooth off and back on, then tap Refresh.";

    private final List<BluetoothDevice> devices = new ArrayList<>();

    private ThermalPrinter printer;
    private ThermalPrinter.Listener printerListener;
    private View statusTile;
    private ImageView statusIcon;
    private TextView statusName;
    private TextView statusDetail;
    private TextView statusPill;
    private MaterialButton testPrint;
    private MaterialButton disconnect;
    private LinearLayout deviceList;
    private TextView devicesEmpty;

    /** When true, close this screen by itself once a printer connects (see {@link #returnIfConnected}). */
    private boolean returnWhenConnected;
    /** Guards against posting the auto-close more than once while the connected state persists. */
    private boolean returning;

    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires. The same launcher serves onCreate, Refresh and device
     * taps.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    loadPairedDevices();
                    // Permission just granted - reconnect a remembered printer now that the socket can be opened.
                    printer.ensureConnected();
                } else {
                    // After a denial, true means the system will still show the prompt next time,
                    // so a neutral message is enough. False means it will not prompt again, so the
                    // message links to the app's Settings instead.
                    boolean stillAsked = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.BLUETOOTH_CONNECT);
                    setEmptyState(stillAsked ? NO_DEVICES_TEXT : PERMISSION_DENIED_TEXT, !stillAsked);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_printer_setup);
        SystemBars.padSplit(findViewById(R.id.setup_root), findViewById(R.id.setup_header));

        ((TextView) findViewById(R.id.header_title)).setText(R.string.printer_setup);
        TextView subtitle = findViewById(R.id.header_subtitle);
        subtitle.setText(R.string.printer_setup_subtitle);
        subtitle.setVisibility(View.VISIBLE);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());

        statusTile = findViewById(R.id.setup_status_tile);
        statusIcon = findViewById(R.id.setup_status_icon);
        statusName = findViewById(R.id.setup_status_name);
        statusDetail = findViewById(R.id.setup_status_detail);
        statusPill = findViewById(R.id.setup_status_pill);
        testPrint = findViewById(R.id.setup_test_print);
        disconnect = findViewById(R.id.setup_disconnect);
        deviceList = findViewById(R.id.setup_devices);
        devicesEmpty = findViewById(R.id.setup_devices_empty);

        // Option 1: scan the printer's Bluetooth QR. Opens the dedicated flow straight into its scanner.
        bindAction(findViewById(R.id.setup_scan_qr), R.drawable.ic_qr_scan, R.string.printer_scan_qr,
                R.string.printer_scan_qr_desc,
                v -> startActivity(new Intent(this, PrinterMacConnectActivity.class)
                        .putExtra(PrinterMacConnectActivity.EXTRA_START_SCAN, true)));

        // Option 2: type the printer's address instead (for when there's no QR to scan).
        bindAction(findViewById(R.id.setup_enter_mac), R.drawable.ic_bluetooth, R.string.printer_enter_mac,
                R.string.printer_enter_mac_desc,
                v -> startActivity(new Intent(this, PrinterMacConnectActivity.class)));

        // Option 3: open Android's own Bluetooth settings to pair a brand-new printer.
        bindAction(findViewById(R.id.setup_pair_new), R.drawable.ic_settings, R.string.printer_pair_new,
                R.string.printer_pair_new_desc,
                v -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));

        findViewById(R.id.setup_refresh).setOnClickListener(v -> ensurePermissionThenLoad());

        printer = ThermalPrinter.getInstance(this);
        testPrint.setOnClickListener(v -> printer.testPrint());
        printerListener = new ThermalPrinter.Listener() {
            @Override public void onLog(String message, String level) {
                Ui.snack(findViewById(R.id.setup_root), message);
            }
            @Override public void onStatusChanged(ThermalPrinter.State state, String name) {
                updateStatusUi(state, name);
                renderDevices();
                returnIfConnected(state);
            }
        };

        // Return to the caller as soon as a printer connects, when asked to.
        returnWhenConnected = getIntent().getBooleanExtra(EXTRA_RETURN_WHEN_CONNECTED, false);

        // The listener is added after returnWhenConnected is read, so the very first status
        // callback already sees the flag.
        printer.addListener(printerListener);
        ensurePermissionThenLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission, onResume does not re-request it. That only happens from
        // onCreate, Refresh or a device tap, so returning from Settings does not re-prompt.
        if (hasBluetoothPermission()) {
            // Re-read paired devices on every return, so a device paired in system settings shows up.
            loadPairedDevices();
            // Coming back from pairing may mean a printer is now reachable - try to reconnect.
            if (!printer.isConnected() && printer.hasRememberedPrinter()) printer.ensureConnected();
        }
        // Runs even without the permission, so the status tile always matches the printer's
        // current state.
        updateStatusUi(printer.getState(), printer.getConnectedDeviceName());
    }

    @Override
    protected void onDestroy() {
        // The null checks cover an onCreate that stopped before these fields were assigned.
        if (printer != null && printerListener != null) printer.removeListener(printerListener);
        super.onDestroy();
    }

    /** Wires one of the three "how to connect" options (icon + title + description). */
    private void bindAction(View row, int iconRes, int titleRes, int descRes, View.OnClickListener onClick) {
        tint(row.findViewById(R.id.action_tile), row.findViewById(R.id.action_icon),
                iconRes, R.color.perjoda_accent);
        ((TextView) row.findViewById(R.id.action_title)).setText(titleRes);
        ((TextView) row.findViewById(R.id.action_desc)).setText(descRes);
        row.setOnClickListener(onClick);
    }

    /** Tints a tile's background (translucent) and its icon (solid) from one color. */
    private void tint(View tile, ImageView icon, int iconRes, int colorRes) {
        int color = ContextCompat.getColor(this, colorRes);
        ViewCompat.setBackgroundTintList(tile,
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(color, 38)));
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(color));
    }

    // ---- Permission & devices ----

    private boolean hasBluetoothPermission() {
        // BLUETOOTH_CONNECT only exists from API 31. Below that, Bluetooth access needs no runtime
        // grant, so this is always true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void ensurePermissionThenLoad() {
        if (hasBluetoothPermission()) {
            loadPairedDevices();
        } else {
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
        }
    }

    private void loadPairedDevices() {
        // Cleared first so every early return below leaves the list empty. A later renderDevices()
        // from a status callback then draws no stale rows over the message.
        devices.clear();
        BluetoothAdapter adapter = null;
        BluetoothManager bm = getSystemService(BluetoothManager.class);
        if (bm != null) adapter = bm.getAdapter();
        if (adapter == null) adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            setEmptyState(UNSUPPORTED_TEXT, false);
            return;
        }
        try {
            // These checks sit inside the try so a SecurityException from any adapter call lands
            // on the denied message rather than crashing.
            if (!adapter.isEnabled()) {
                setEmptyState(BLUETOOTH_OFF_TEXT, false);
                return;
            }
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            // A null set means the read failed, which is different from an empty set meaning
            // nothing is paired.
            if (bonded == null) {
                setEmptyState(READ_FAILED_TEXT, false);
                return;
            }
            devices.addAll(bonded);
            // Touch each name here so a missing permission surfaces inside this try.
            for (BluetoothDevice device : devices) {
                device.getName();
            }
        } catch (SecurityException exception) {
            setEmptyState(PERMISSION_DENIED_TEXT, true);
            return;
        }
        if (devices.isEmpty()) {
            setEmptyState(NO_DEVICES_TEXT, false);
        } else {
            // The message is hidden only when there are rows to show. Every other path above keeps
            // it visible.
            devicesEmpty.setVisibility(View.GONE);
        }
        renderDevices();
    }

    /** Rebuilds the "Your printers" card; the connected device (if any) is tagged, not moved. */
    private void renderDevices() {
        deviceList.removeAllViews();
        // The stored address is only used while connected. When disconnected this is null, and no
        // address equals null, so no row gets tagged.
        String connectedAddr = printer.isConnected() ? PrinterStore.getLastAddress(this) : null;
        for (int i = 0; i < devices.size(); i++) {
            BluetoothDevice device = devices.get(i);
            View row = LayoutInflater.from(this)
                    .inflate(R.layout.item_setup_action, deviceList, false);
            boolean isConnected = device.getAddress().equals(connectedAddr);
            tint(row.findViewById(R.id.action_tile), row.findViewById(R.id.action_icon),
                    R.drawable.ic_print,
                    isConnected ? R.color.pill_success_fg : R.color.accent_printers);
            ((TextView) row.findViewById(R.id.action_title)).setText(safeName(device));
            ((TextView) row.findViewById(R.id.action_desc)).setText(device.getAddress());
            if (isConnected) {
                StatusPill.apply(row.findViewById(R.id.action_badge),
                        getString(R.string.printer_connected_badge), StatusPill.SUCCESS);
                row.findViewById(R.id.action_chevron).setVisibility(View.GONE);
            }
            row.setOnClickListener(v -> connectTo(device));
            // Dividers go only between rows, never above the first one.
            if (i > 0) {
                // A thin inset divider between devices.
                View divider = new View(this);
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.perjoda_border));
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // A 72 dp inset converted to pixels. For example, at density 2.0 this is 144 px.
                dlp.leftMargin = Math.round(72 * getResources().getDisplayMetrics().density);
                deviceList.addView(divider, dlp);
            }
            deviceList.addView(row);
        }
    }

    private void connectTo(BluetoothDevice device) {
        if (!hasBluetoothPermission()) {
            // After a grant, the callback reloads the list and reconnects a remembered printer,
            // not this device. The user taps the device again to connect to it.
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }
        printer.connect(device);
    }

    /** Shows a single full-width message in the devices card instead of the list. */
    private void setEmptyState(String message, boolean openSettingsOnTap) {
        deviceList.removeAllViews();
        devicesEmpty.setText(message);
        devicesEmpty.setVisibility(View.VISIBLE);
        // Passing null removes any earlier tap handler, so only the denied message opens Settings.
        devicesEmpty.setOnClickListener(openSettingsOnTap ? v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a "package:<this app>" URI so the system opens this app's own details page.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } : null);
    }

    private String safeName(BluetoothDevice device) {
        try {
            String name = device.getName();
            // Null and empty names both fall back to the same label. A SecurityException below
            // does too.
            return name == null || name.isEmpty() ? "Unknown device" : name;
        } catch (SecurityException exception) {
            return "Unknown device";
        }
    }

    /** Returns to the caller once a printer actually connects, but only when asked to (see the extra). */
    private void returnIfConnected(ThermalPrinter.State state) {
        // The returning flag is never cleared, so each instance of this screen posts the
        // auto-close at most once, even if the state flips back to CONNECTED later.
        if (!returnWhenConnected || returning || state != ThermalPrinter.State.CONNECTED) return;
        returning = true;
        // Let the connected state show for a beat before closing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing()) finish();
        }, 800);
    }

    // ---- Connection status ----

    private void updateStatusUi(ThermalPrinter.State state, String connectedName) {
        boolean connected = state == ThermalPrinter.State.CONNECTED;
        // A DISCONNECTED state while the printer is auto-reconnecting counts as busy, so it shows
        // "reconnecting" rather than "no printer".
        boolean busy = state == ThermalPrinter.State.CONNECTING
                || (state == ThermalPrinter.State.DISCONNECTED && printer.isAutoReconnecting());

        // The name falls back from the live connected name, to the last stored name, to a generic
        // label, so it is never null below.
        String name = connectedName != null ? connectedName : PrinterStore.getLastName(this);
        if (name == null) name = getString(R.string.printer_generic_name);
        if (connected) {
            statusName.setText(name);
            statusDetail.setText(R.string.printer_ready);
        } else if (busy) {
            statusName.setText(name);
            statusDetail.setText(state == ThermalPrinter.State.CONNECTING
                    ? R.string.printer_connecting : R.string.printer_reconnecting);
        } else {
            statusName.setText(R.string.printer_none);
            statusDetail.setText(R.string.printer_none_detail);
        }

        tint(statusTile, statusIcon, R.drawable.ic_print,
                connected ? R.color.pill_success_fg
                        : busy ? R.color.pill_warning_fg : R.color.perjoda_muted);
        // Connected uses the same style value, 0, as the "connected" badge on device rows.
        StatusPill.apply(statusPill,
                getString(connected ? R.string.printer_state_connected
                        : busy ? R.string.printer_state_connecting
                        : R.string.printer_state_disconnected),
                connected ? StatusPill.SUCCESS
                        : busy ? StatusPill.WARNING : StatusPill.MUTED);

        // Test print is only possible while connected. The busy and idle states both disable it.
        testPrint.setEnabled(connected);
        int red = ContextCompat.getColor(this, R.color.brand_red);
        int accent = ContextCompat.getColor(this, R.color.perjoda_accent);
        if (connected) {
            disconnect.setEnabled(true);
            disconnect.setText(R.string.printer_disconnect);
            disconnect.setTextColor(red);
            disconnect.setStrokeColor(ColorStateList.valueOf(red));
            // Each status update replaces the button's click handler, so its action always matches
            // the state just drawn.
            disconnect.setOnClickListener(v -> printer.disconnect());
        } else if (busy) {
            disconnect.setEnabled(false);
            disconnect.setText(R.string.printer_reconnecting);
            disconnect.setOnClickListener(null);
        } else if (printer.hasRememberedPrinter()) {
            // Not connected but a printer is remembered - let the user reconnect it in one tap.
            disconnect.setEnabled(true);
            disconnect.setText(R.string.printer_reconnect);
            disconnect.setTextColor(accent);
            disconnect.setStrokeColor(ColorStateList.valueOf(accent));
            // Reconnects the remembered printer rather than opening a picker.
            disconnect.setOnClickListener(v -> printer.ensureConnected());
        } else {
            disconnect.setEnabled(false);
            disconnect.setText(R.string.printer_disconnect);
            disconnect.setOnClickListener(null);
        }
    }
}
