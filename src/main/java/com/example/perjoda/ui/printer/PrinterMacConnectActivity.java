/*
 * Connects the shared ThermalPrinter to a Bluetooth printer by a MAC address that is typed in or
 * read from a QR code. As the user types, MacAddressFormatter reformats the field and
 * renderValidation enables Connect once the text matches. connect() checks the permission, the
 * adapter and the address, sets the connecting flag, starts a 20-second timeout and calls
 * printer.connect. The printer listener acts only while that flag is set: CONNECTED cancels the
 * timeout, shows success and closes the screen after 900 ms. If the timeout fires first, it
 * disconnects and shows a failure. One main-thread handler holds every delayed callback, so
 * removeCallbacksAndMessages(null) cancels the timeout and the pending close together.
 */
package com.example.perjoda.ui.printer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.perjoda.R;
import com.example.perjoda.printing.ThermalPrinter;
import com.example.perjoda.ui.common.SystemBars;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Locale;

/**
 * Connects the shared {@link ThermalPrinter} to a Bluetooth printer by MAC address, typed
 * directly or read from the printer's QR code.
 */
public class PrinterMacConnectActivity extends AppCompatActivity {

    /**
     * When the launching intent sets this to true, the scanner opens straight away instead of
     * focusing the field.
     */
    public static final String EXTRA_START_SCAN = "start_scan";

    private static final long CONNECT_TIMEOUT_MS = 20_000;

    private TextInputLayout macField;
    private TextInputEditText macInput;
    private MaterialButton connectButton;
    private View statusRow, statusProgress;
    private ImageView statusIcon;
    private TextView statusText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ThermalPrinter printer;
    /**
     * Kept so onDestroy can remove this exact listener from the shared printer.
     */
    private ThermalPrinter.Listener printerListener;

    /** True from the moment connect() is tapped until it succeeds, fails or times out. */
    private boolean connecting;
    /** True when the screen was opened to scan; cancelling the scan with no address then closes it. */
    private boolean launchedForScan;

    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                String contents = result.getContents();
                if (contents == null) {
                    // Null contents means the scan was cancelled.
                    if (launchedForScan && address().isEmpty()) finish(); // cancelled before a MAC was found
                    return;
                }
                // extractMac accepts colon, hyphen or bare-hex forms in either case; for example,
                // "aa-bb-cc-dd-ee-ff" and "AABBCCDDEEFF" both become "AA:BB:CC:DD:EE:FF".
                String mac = MacAddressFormatter.extractMac(contents);
                if (mac == null) {
                    showFailure("That QR code doesn't contain a printer MAC address. Scan the printer's QR again, or type the address.");
                    return;
                }
                macInput.setText(mac); // fires the formatter; isValid() then lights up Connect
                // connect() re-checks validity itself, so it does not depend on the button state.
                connect();
            });

    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // A granted permission goes back through connect(), which now passes the
                // permission check.
                if (granted) connect();
                else showFailure("Bluetooth permission is needed to connect. Allow Nearby devices for this app in Android Settings.");
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
        setContentView(R.layout.activity_printer_mac_connect);
        SystemBars.padSplit(findViewById(R.id.mac_root), findViewById(R.id.mac_header));

        ((TextView) findViewById(R.id.header_title)).setText(R.string.printer_mac_title);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());

        macField = findViewById(R.id.mac_field);
        macInput = findViewById(R.id.mac_input);
        statusRow = findViewById(R.id.mac_status);
        statusProgress = findViewById(R.id.mac_status_progress);
        statusIcon = findViewById(R.id.mac_status_icon);
        statusText = findViewById(R.id.mac_status_text);
        connectButton = findViewById(R.id.mac_connect);
        connectButton.setOnClickListener(v -> connect());
        findViewById(R.id.mac_scan).setOnClickListener(v -> startScan());

        // The formatter is added first, so the text is already normalised by the time the second
        // watcher validates it.
        macInput.addTextChangedListener(new MacAddressFormatter(macInput));
        macInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                if (!connecting) statusRow.setVisibility(View.GONE); // editing supersedes a stale message
                renderValidation();
            }
        });
        macInput.setOnEditorActionListener((v, actionId, event) -> {
            // Done only connects for a valid address; returning false otherwise leaves the
            // keyboard's default handling in place.
            if (actionId == EditorInfo.IME_ACTION_DONE && isValid()) {
                connect();
                return true;
            }
            return false;
        });

        printer = ThermalPrinter.getInstance(this);
        printerListener = new ThermalPrinter.Listener() {
            @Override public void onStatusChanged(ThermalPrinter.State state, String deviceName) {
                if (!connecting) return; // only react to a connection this screen started
                // Only CONNECTED is handled; a failed attempt shows up through the timeout.
                if (state == ThermalPrinter.State.CONNECTED) onConnected(deviceName);
            }
            @Override public void onLog(String message, String level) { }
        };
        printer.addListener(printerListener);

        renderValidation();

        launchedForScan = getIntent().getBooleanExtra(EXTRA_START_SCAN, false);
        // Checking savedInstanceState keeps a recreated screen, such as after rotation, from
        // opening the scanner again.
        if (launchedForScan && savedInstanceState == null) startScan();
        else macInput.requestFocus();
    }

    // ── Scanning ──────────────────────────────────────────────────────────────

    private void startScan() {
        if (connecting) return;
        scanLauncher.launch(new ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(getString(R.string.printer_scan_prompt))
                .setBeepEnabled(true)
                .setOrientationLocked(false));
    }

    // ── Connecting ────────────────────────────────────────────────────────────

    private String address() {
        // Upper-cased because BluetoothAdapter.getRemoteDevice rejects lowercase hex digits.
        return macInput.getText() == null ? "" : macInput.getText().toString().trim().toUpperCase(Locale.US);
    }

    private boolean isValid() {
        return MacAddressFormatter.MAC_ADDRESS_PATTERN.matcher(address()).matches();
    }

    /** Keeps the helper/error text and the Connect button in step with the field. */
    private void renderValidation() {
        boolean valid = isValid();
        int typed = address().length();

        String fieldError = null;
        // 17 is 12 hex digits plus 5 colons, so the error appears only once the field is full;
        // partial input such as "AA:BB" shows the helper text instead.
        if (typed == 17 && !valid) fieldError = getString(R.string.printer_mac_invalid);
        macField.setError(fieldError);
        if (fieldError == null) {
            macField.setErrorEnabled(false); // drop the error row
            macField.setHelperText(getString(valid ? R.string.printer_mac_valid : R.string.printer_mac_helper));
        }

        // Connect stays disabled during an attempt even for a valid address.
        connectButton.setEnabled(valid && !connecting);
    }

    private void connect() {
        // Stops a double tap, or a repeat call from the scan or permission result, from starting a
        // second attempt.
        if (connecting || !isValid()) return;

        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S) on; older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }

        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Falls back to the default adapter when the system service gives none.
        if (adapter == null) adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            showFailure("This device doesn't support Bluetooth.");
            return;
        }
        if (!adapter.isEnabled()) {
            showFailure("Bluetooth is off. Turn it on, then tap Connect again.");
            return;
        }

        BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for an address it does not accept.
            device = adapter.getRemoteDevice(address());
        } catch (IllegalArgumentException e) {
            macField.setError(getString(R.string.printer_mac_invalid));
            return;
        }

        // The flag is set before printer.connect so that a CONNECTED callback during the call is
        // not ignored, and the timeout is posted first so it covers the whole attempt.
        setConnecting(true);
        showStatus(true, 0, 0, "Connecting to " + address() + "…");
        handler.postDelayed(this::onTimeout, CONNECT_TIMEOUT_MS);
        try {
            printer.connect(device);
        } catch (SecurityException e) {
            // Cancels the timeout that was just posted, since no attempt is running.
            handler.removeCallbacksAndMessages(null);
            setConnecting(false);
            showFailure("Bluetooth permission is needed to connect. Allow Nearby devices for this app in Android Settings.");
        }
    }

    private void onConnected(String deviceName) {
        // Cancels the timeout before the delayed close is posted; onDestroy clears that close if
        // the screen goes away first.
        handler.removeCallbacksAndMessages(null);
        setConnecting(false);
        showStatus(false, R.drawable.ic_check_circle, R.color.pill_success_fg,
                "Connected" + (deviceName != null ? " to " + deviceName : "") + ".");
        // Close shortly after showing the confirmation.
        handler.postDelayed(() -> { if (!isFinishing()) finish(); }, 900);
    }

    private void onTimeout() {
        // The attempt may already have ended by the time this runs.
        if (!connecting) return;
        // Abandon the pending connection.
        printer.disconnect();
        setConnecting(false);
        showFailure("Couldn't connect. Check that the printer is switched on, charged and close to "
                + "this phone, and that the address is right — then try again.");
    }

    private void setConnecting(boolean on) {
        connecting = on;
        // Locking the field keeps the address from changing mid-attempt, and renderValidation then
        // disables Connect.
        macInput.setEnabled(!on);
        connectButton.setText(on ? R.string.printer_connecting_button : R.string.printer_connect);
        renderValidation();
    }

    private void showFailure(String message) {
        showStatus(false, R.drawable.ic_error_outline, R.color.perjoda_danger, message);
    }

    private void showStatus(boolean spinning, int iconRes, int tintRes, String message) {
        statusRow.setVisibility(View.VISIBLE);
        // Shows either the spinner or the icon, never both.
        statusProgress.setVisibility(spinning ? View.VISIBLE : View.GONE);
        statusIcon.setVisibility(spinning ? View.GONE : View.VISIBLE);
        if (!spinning) {
            statusIcon.setImageResource(iconRes);
            statusIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, tintRes)));
        }
        statusText.setText(message);
        // The text stays neutral while spinning and otherwise takes the icon's tint.
        statusText.setTextColor(ContextCompat.getColor(this,
                spinning ? R.color.perjoda_text : tintRes));
    }

    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Drops an attempt still in progress when the screen closes; a finished connection is left
        // in place.
        if (connecting && printer != null && !printer.isConnected()) printer.disconnect();
        // Without this, the shared printer would keep calling a listener that belongs to a
        // destroyed activity.
        if (printer != null && printerListener != null) printer.removeListener(printerListener);
        super.onDestroy();
    }
}
