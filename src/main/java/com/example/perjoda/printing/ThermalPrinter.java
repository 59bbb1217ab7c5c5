package com.example.perjoda.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.example.perjoda.util.PrinterStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth Classic (RFCOMM / SPP) client for sending ESC/POS bytes to a
 * thermal receipt printer, with automatic reconnection.
 *
 * Reliability strategy:
 *  1) A process-wide singleton, so every activity/fragment shares ONE
 *     connection instead of opening competing RFCOMM sockets.
 *  2) Print-on-demand, but with a validated connection: before writing we
 *     confirm the socket is alive (with one automatic reconnect if not).
 *  3) Self-healing reconnect: a BluetoothAdapter broadcast receiver detects
 *     ACL disconnect / adapter state changes, and a back-off retry loop
 *     re-establishes the printer link whenever it drops.
 *  4) Keep-alive: a tiny ESC/POS command is sent on an interval while
 *     connected and in the foreground.
 *  5) Connection resolution: the remembered target is resolved by ADDRESS
 *     lookup on the adapter.
 *
 * Threading model:
 *  - A single background HandlerThread, {@link #io}, owns all socket work so
 *    nothing there can ever block onto the main thread.
 *  - Listener callbacks fired from here and every user-supplied
 *    {@link PrintCallback} are delivered on the main thread.
 */
public final class ThermalPrinter {

    /**
     * The standard Serial Port Profile UUID, used for the SDP lookup in the first two socket
     * strategies.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** ESC = 1 (select printer), sent periodically to keep the link warm. */
    private static final byte[] KEEPALIVE = new byte[]{0x1B, '=', 0x01};

    /**
     * Stream large payloads in chunks with a tiny pause so the printer's
     * buffer can't overflow.
     */
    private static final int WRITE_CHUNK = 256;
    private static final long WRITE_PAUSE_MS = 15;

    /** How long between keep-alive commands once idle-connected. */
    private static final long KEEPALIVE_INTERVAL_MS = 15_000;

    /** Reconnect back-off: fast at first, then easing off to ~30 s. */
    private static final long[] RECONNECT_BACKOFF_MS = {1_500, 3_000, 6_000, 12_000, 20_000, 30_000};

    /** After this many consecutive failed reconnects, surface a one-time hint
     *  that the user should check the printer (still retrying forever). */
    private static final int RECONNECT_ATTEMPTS_BEFORE_NOTICE = 5;

    public enum State { DISCONNECTED, CONNECTING, CONNECTED }

    public interface Listener {
        void onLog(String message, String level);
        void onStatusChanged(State state, String deviceName);
    }

    public interface PrintCallback {
        void onResult(boolean success, String message);
    }

    private static ThermalPrinter instance;

    public static synchronized ThermalPrinter getInstance(Context context) {
        if (instance == null) {
            // Holds only the application context, so the process-wide instance never pins an
            // Activity.
            instance = new ThermalPrinter(context.getApplicationContext());
        }
        return instance;
    }

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler io;

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Read from caller threads (getState, isConnected) while written on io, hence volatile.
     */
    private volatile State state = State.DISCONNECTED;
    private volatile BluetoothSocket socket;
    private volatile OutputStream outputStream;

    /** The printer the user selected (or last connected to). Persisted so we
     *  can auto-reconnect across process death. */
    private volatile String targetAddress;
    private volatile String targetName;
    private volatile String connectedDeviceName;
    private volatile String lastConnectError;

    /**
     * Starts true, so reconnect and keep-alive run before the first lifecycle hint arrives.
     */
    private volatile boolean appInForeground = true;
    private volatile boolean autoReconnectEnabled = true;

    /**
     * Only read and written on the io thread, so these two are not volatile.
     */
    private int reconnectAttempts = 0;
    private boolean reconnectNoticeShown = false;

    private final Runnable reconnectRunnable = new Runnable() {
        @Override public void run() {
            if (!autoReconnectEnabled || state == State.CONNECTED || targetAddress == null) return;
            // Only churn the link while the app is foreground; on background we
            // simply stop and let the next foreground transition resume us.
            if (!appInForeground) return;

            // Counted before scheduling so the back-off grows and maybeShowReconnectNotice can
            // trip after five failures, even when the address cannot be resolved at all.
            reconnectAttempts++;
            BluetoothDevice device = resolveTargetDevice();
            if (device == null) {
                maybeShowReconnectNotice();
                scheduleReconnect();
                return;
            }
            setState(State.CONNECTING, targetName);
            if (!connectNow(device, /*reconnecting=*/true)) {
                maybeShowReconnectNotice();
                scheduleReconnect();
            }
            // connectNow() resets attempts/notice and reschedules keep-alive on success.
        }
    };

    private final Runnable keepAliveRunnable = new Runnable() {
        @Override public void run() {
            // A chain left over from an earlier connection stops here once the state has changed.
            if (state != State.CONNECTED) return;
            BluetoothSocket s = socket;
            OutputStream os = outputStream;
            // A socket that is already closed is caught here without attempting a write.
            if (s == null || os == null || !s.isConnected()) {
                handleLinkLost("connection lost");
                return;
            }
            // Skip while backgrounded; onAppForeground() restarts the keep-alive.
            if (!appInForeground) return;
            try {
                os.write(KEEPALIVE);
                os.flush();
                // Discard any pending bytes on the read side.
                drainInput();
                // Rescheduled only after a successful write. A failure goes through
                // handleLinkLost, which ends the chain.
                io.postDelayed(this, KEEPALIVE_INTERVAL_MS);
            } catch (IOException e) {
                handleLinkLost("no response from printer");
            }
        }
    };

    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        // Runs on the main thread. Anything touching the socket is posted to io so socket work
        // stays on one thread.
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int adapterState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (adapterState == BluetoothAdapter.STATE_ON) {
                    if (autoReconnectEnabled && targetAddress != null) kickReconnectNow();
                } else if (adapterState == BluetoothAdapter.STATE_TURNING_OFF
                        || adapterState == BluetoothAdapter.STATE_OFF) {
                    // Covers TURNING_OFF as well, so the socket is released before the adapter is
                    // fully down.
                    io.post(() -> handleLinkLost("Bluetooth turned off"));
                }
                return;
            }

            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String addr = d != null ? safeAddress(d) : null;
            // Broadcasts for every other device are ignored.
            if (addr == null || !addr.equals(targetAddress)) return;

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                // State is checked again on io, because a disconnect() or link loss queued earlier
                // may already have run.
                io.post(() -> { if (state != State.DISCONNECTED) handleLinkLost("device link dropped"); });
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (state != State.CONNECTED && autoReconnectEnabled) kickReconnectNow();
            }
        }
    };

    private ThermalPrinter(Context appContext) {
        this.appContext = appContext;
        HandlerThread t = new HandlerThread("perjoda-printer-io");
        t.start();
        this.io = new Handler(t.getLooper());
        // Restores the persisted target so an auto-reconnect can start without a fresh connect()
        // call.
        this.targetAddress = PrinterStore.getLastAddress(appContext);
        this.targetName = PrinterStore.getLastName(appContext);
        registerBluetoothReceivers();
    }

    // ---------------------------------------------------------------------
    // Listener management
    // ---------------------------------------------------------------------

    public void addListener(Listener l) {
        if (l == null) return;
        // A listener added twice still receives each event once.
        listeners.addIfAbsent(l);
        // Delivers the current status immediately on the calling thread, so the new listener does
        // not wait for the next change.
        l.onStatusChanged(state, currentName());
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public boolean isConnected() {
        BluetoothSocket s = socket;
        // Checks the socket as well as state, because state can still say CONNECTED after the link
        // dropped but before the loss is handled.
        return state == State.CONNECTED && s != null && s.isConnected() && outputStream != null;
    }

    public State getState() {
        return state;
    }

    public boolean isAutoReconnecting() {
        return autoReconnectEnabled && targetAddress != null && state != State.CONNECTED;
    }

    public boolean hasRememberedPrinter() {
        return targetAddress != null;
    }

    public String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    // ---------------------------------------------------------------------
    // Connect / disconnect  (requires BLUETOOTH_CONNECT already granted)
    // ---------------------------------------------------------------------

    /**
     * Connects (or reconnects) to the chosen printer and makes it the
     * remembered target for self-healing. Result is reported via logs/status.
     */
    public void connect(BluetoothDevice device) {
        if (device == null) return;
        String address = safeAddress(device);
        if (address == null) {
            log("That device has no Bluetooth address.", "error");
            return;
        }
        // Set on the calling thread so hasRememberedPrinter and isAutoReconnecting reflect the new
        // target at once. Re-enabling undoes an earlier disconnect().
        this.targetAddress = address;
        this.targetName = safeName(device);
        this.autoReconnectEnabled = true;
        setState(State.CONNECTING, targetName);
        log("Connecting to \"" + targetName + "\"…", null);
        io.post(() -> {
            reconnectAttempts = 0;
            reconnectNoticeShown = false;
            io.removeCallbacks(reconnectRunnable);
            // Non-reconnecting mode, so a failure here is logged to the user.
            connectNow(device, /*reconnecting=*/false);
        });
    }

    /**
     * Best-effort: restore the last remembered printer connection. Never logs
     * an error — it just kicks off a background reconnect and lets the
     * status/listeners reflect truth.
     */
    public void ensureConnected() {
        autoReconnectEnabled = true;
        io.post(() -> {
            // An existing live link is left alone and the back-off is not reset.
            if (state == State.CONNECTED) return;
            reconnectAttempts = 0;
            reconnectNoticeShown = false;
            io.removeCallbacks(reconnectRunnable);

            BluetoothDevice device = resolveTargetDevice();
            if (device != null) {
                setState(State.CONNECTING, targetName);
                connectNow(device, /*reconnecting=*/true);
            } else {
                // With no resolvable device (no permission, Bluetooth off, bad address) this still
                // queues a retry. A BLUETOOTH_ON broadcast also restarts it via kickReconnectNow.
                scheduleReconnect();
            }
        });
    }

    /** @deprecated delegates to {@link #ensureConnected()}. */
    @Deprecated
    public void autoReconnectIfNeeded(Context ignored) {
        ensureConnected();
    }

    public void disconnect() {
        autoReconnectEnabled = false;
        // Cleared before posting, so any retry already queued on io sees no target and does
        // nothing.
        targetAddress = null;
        targetName = null;
        PrinterStore.save(appContext, null, null);
        io.post(() -> {
            io.removeCallbacks(reconnectRunnable);
            io.removeCallbacks(keepAliveRunnable);
            closeSocketQuietly(socket);
            socket = null;
            outputStream = null;
            connectedDeviceName = null;
            setState(State.DISCONNECTED, null);
            log("Disconnected.", "warn");
        });
    }

    // ---------------------------------------------------------------------
    // Printing
    // ---------------------------------------------------------------------

    /** Fire-and-forget print; errors are surfaced through the listener log. */
    public void print(byte[] bytes) {
        print(bytes, null);
    }

    public void print(byte[] bytes, PrintCallback callback) {
        io.post(() -> {
            String error = attemptPrint(bytes, /*retries=*/2);
            if (error == null) {
                log("Print sent.", "success");
                deliver(callback, true, "Printed.");
            } else {
                log(error, "error");
                deliver(callback, false, error);
            }
        });
    }

    /**
     * Sends the bytes, making sure we have a live socket first. On a write
     * failure it drops the dead link, reconnects, and tries again (up to
     * {@code retries} attempts in total) before giving up.
     *
     * @return null on success, otherwise a user-facing failure message.
     */
    private String attemptPrint(byte[] bytes, int retries) {
        // 1) Make sure we have a validated connection.
        if (state != State.CONNECTED || outputStream == null) {
            BluetoothDevice device = resolveTargetDevice();
            if (device == null) {
                // Tells "never set up" apart from "set up but unreachable" for the user message.
                if (targetAddress == null) {
                    return "No printer set up. Open Printer Setup to connect one.";
                }
                return "Printer not connected. Make sure it's on and in range.";
            }
            setState(State.CONNECTING, targetName);
            if (!connectNow(device, /*reconnecting=*/true)) {
                return "Couldn't reach the printer. It may be off or out of range.";
            }
        }

        // 2) Write with chunking + retry-on-failure.
        try {
            // A local copy, so a concurrent clear of the field cannot swap streams mid-payload.
            OutputStream os = outputStream;
            // Example: 1 000 bytes go out as 256, 256, 256 and 232, with a 15 ms pause after each,
            // about 60 ms in all. Payloads of 256 bytes or fewer are never paused. An empty array
            // writes nothing and still reports success.
            for (int offset = 0; offset < bytes.length; offset += WRITE_CHUNK) {
                int len = Math.min(WRITE_CHUNK, bytes.length - offset);
                os.write(bytes, offset, len);
                os.flush();
                if (bytes.length > WRITE_CHUNK) {
                    // Restores the interrupt flag instead of swallowing it. The loop keeps writing
                    // the remaining chunks.
                    try { Thread.sleep(WRITE_PAUSE_MS); } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return null; // success
        } catch (IOException e) {
            handleLinkLost("write failed");
            // retries counts total write attempts, so print()'s 2 means one retry. handleLinkLost
            // has just set DISCONNECTED, so the recursive call goes through step 1 and reconnects
            // before writing again.
            if (retries > 1) {
                return attemptPrint(bytes, retries - 1);
            }
            return "Print failed: " + e.getMessage();
        }
    }

    /** Prints a small verification page. */
    public void testPrint() {
        // Uses "-" when no printer name is known.
        print(EscPos.testPage(connectedDeviceName != null ? connectedDeviceName : "-"));
    }

    // ---------------------------------------------------------------------
    // Lifecycle hints from the Activity (foreground/background)
    // ---------------------------------------------------------------------

    public void onAppForeground() {
        appInForeground = true;
        io.post(() -> {
            if (state == State.CONNECTED) {
                // Removed and then posted, so exactly one keep-alive chain runs, starting now with
                // a liveness check.
                io.removeCallbacks(keepAliveRunnable);
                io.post(keepAliveRunnable);
            } else if (autoReconnectEnabled && targetAddress != null) {
                // Resets the back-off so the first retry after returning is immediate.
                reconnectAttempts = 0;
                reconnectNoticeShown = false;
                io.removeCallbacks(reconnectRunnable);
                io.post(reconnectRunnable);
            }
        });
    }

    public void onAppBackground() {
        appInForeground = false;
        // Reconnect and keep-alive are gated on appInForeground, so anything
        // already queued no-ops. We deliberately keep the remembered target so
        // we resume automatically when the user returns.
    }

    // ---------------------------------------------------------------------
    // Internals: link supervision + reconnect engine (all on io thread)
    // ---------------------------------------------------------------------

    /** Schedules the next reconnect attempt with back-off.
     *  Skipped while in the background (the foreground transition restarts us). */
    private void scheduleReconnect() {
        if (!autoReconnectEnabled || targetAddress == null || state == State.CONNECTED) return;
        // Cancels any queued attempt before the background check, so going to the background also
        // drops a pending retry. It also means at most one reconnect is ever queued.
        io.removeCallbacks(reconnectRunnable);
        if (!appInForeground) return;
        // reconnectRunnable increments reconnectAttempts before this runs, so the first retry
        // after a failed attempt waits 3 000 ms. Only a direct call with zero attempts waits 1 500
        // ms. From attempt 5 onward the index is clamped to the last entry, so every later wait is
        // 30 000 ms and retries never stop.
        int idx = Math.min(reconnectAttempts, RECONNECT_BACKOFF_MS.length - 1);
        io.postDelayed(reconnectRunnable, RECONNECT_BACKOFF_MS[idx]);
    }

    /** One-time user-facing note once we've been trying for a while, so an
     *  operator knows to check the printer while we keep retrying silently. */
    private void maybeShowReconnectNotice() {
        if (reconnectNoticeShown) return;
        // Shown once per run of failures. connectNow() and the reset paths clear the flag.
        if (reconnectAttempts >= RECONNECT_ATTEMPTS_BEFORE_NOTICE) {
            reconnectNoticeShown = true;
            String name = targetName != null ? targetName : "printer";
            log("Still trying to reconnect to \"" + name + "\". Check it's switched on and in range,"
                    + " or use Reconnect Printer.", "error");
        }
    }

    /** The printer link is gone — mark disconnected and start healing. */
    private void handleLinkLost(String reason) {
        // Captured before the state change, so a second loss report for the same drop (keep-alive
        // failure plus ACL broadcast) logs nothing. A reconnect is still scheduled.
        boolean wasConnected = state == State.CONNECTED;
        closeSocketQuietly(socket);
        socket = null;
        outputStream = null;
        io.removeCallbacks(keepAliveRunnable);
        setState(State.DISCONNECTED, targetName);
        if (wasConnected) {
            log("Printer disconnected (" + reason + "). Reconnecting…", "warn");
        }
        scheduleReconnect();
    }

    /** Best-effort read that discards any pending bytes from the printer. */
    private void drainInput() {
        try {
            BluetoothSocket s = socket;
            if (s == null) return;
            InputStream is = s.getInputStream();
            // Reads at most the bytes already available, so read() never blocks the io thread
            // waiting for the printer.
            int avail = is.available();
            while (avail-- > 0) {
                if (is.read() == -1) return;
            }
        } catch (IOException ignored) {
            // The keep-alive write is the real liveness check.
        }
    }

    /** Performs a blocking connect. Returns true on success (also logs). */
    private boolean connectNow(BluetoothDevice device, boolean reconnecting) {
        // Skips a redundant reconnect only if the live socket belongs to the same address. Any
        // other device falls through and replaces the current link.
        if (isConnected() && device.getAddress().equals(targetAddress)) {
            return true;
        }
        // The old socket is closed before a new one is opened, so this client never holds two
        // RFCOMM connections at once.
        closeSocketQuietly(socket);
        socket = null;
        outputStream = null;

        // An ongoing discovery scan slows or breaks RFCOMM connects, so it is stopped first.
        cancelDiscoveryIfActive();

        BluetoothSocket s = openSocket(device);
        if (s == null) {
            setState(State.DISCONNECTED, targetName);
            // Silent when reconnecting, because background retries report through status and the
            // one-time notice, not through per-attempt errors.
            if (!reconnecting) log("Connection failed: " + (lastConnectError != null ? lastConnectError : "Connection failed."), "error");
            return false;
        }

        try {
            OutputStream os = s.getOutputStream();
            socket = s;
            outputStream = os;
            connectedDeviceName = safeName(device);
            // Target fields are re-read from the connected device, so the remembered address
            // matches what actually connected.
            targetAddress = safeAddress(device);
            targetName = connectedDeviceName;
            // Every successful connect persists the target, which the constructor reloads to
            // auto-reconnect in a new process.
            PrinterStore.save(appContext, targetAddress, connectedDeviceName);

            reconnectAttempts = 0;
            reconnectNoticeShown = false;
            setState(State.CONNECTED, connectedDeviceName);
            log((reconnecting ? "Reconnected to \"" : "Connected to \"")
                    + connectedDeviceName + "\".", "success");

            io.removeCallbacks(keepAliveRunnable);
            // The first keep-alive fires a full interval after connecting, not immediately. Any
            // earlier chain is removed so only one runs.
            io.postDelayed(keepAliveRunnable, KEEPALIVE_INTERVAL_MS);
            return true;
        } catch (IOException e) {
            closeSocketQuietly(s);
            socket = null;
            outputStream = null;
            setState(State.DISCONNECTED, targetName);
            if (!reconnecting) log("Connection failed: " + e.getMessage(), "error");
            return false;
        }
    }

    /**
     * Tries every socket strategy until one connects: the documented SPP secure
     * RFCOMM socket first, then an insecure RFCOMM socket, then the
     * hidden-method fallback on channel 1.
     *
     * @return a connected socket whose {@code connect()} succeeded, or null.
     */
    private BluetoothSocket openSocket(BluetoothDevice device) {
        // Cleared per call. After a failed call it holds the message from the last strategy tried.
        lastConnectError = null;

        // Attempt 1 — documented SPP, secure (channel lookup via SDP).
        BluetoothSocket s = tryOpen(() ->
                device.createRfcommSocketToServiceRecord(SPP_UUID));
        if (s != null) return s;

        // Attempt 2 — documented SPP UUID, insecure (no pairing gate).
        s = tryOpen(() ->
                device.createInsecureRfcommSocketToServiceRecord(SPP_UUID));
        if (s != null) return s;

        // Attempt 3 — last resort: hidden secure channel-1 socket via reflection.
        s = tryOpen(() -> (BluetoothSocket) device.getClass()
                .getMethod("createRfcommSocket", int.class).invoke(device, 1));
        return s;
    }

    private interface SocketFactory {
        BluetoothSocket create() throws Exception;
    }

    private BluetoothSocket tryOpen(SocketFactory factory) {
        BluetoothSocket s = null;
        try {
            s = factory.create();
            // Blocking call on the io thread. Every queued print, keep-alive and retry waits
            // behind it.
            s.connect();
            return s;
        } catch (Exception e) {
            lastConnectError = e.getMessage();
            // s is still null if the factory itself threw. The catch of Exception also covers
            // reflection failures.
            closeSocketQuietly(s);
            return null;
        }
    }

    private void cancelDiscoveryIfActive() {
        try {
            BluetoothAdapter a = adapter();
            if (a != null && a.isDiscovering()) a.cancelDiscovery();
        } catch (SecurityException ignored) {
            // Best-effort; the connect may still succeed.
        }
    }

    // ---------------------------------------------------------------------
    // Device resolution
    // ---------------------------------------------------------------------

    /**
     * Resolves the target printer to a connectable device via a
     * {@link BluetoothAdapter#getRemoteDevice} ADDRESS lookup, which needs no
     * discovery of its own.
     *
     * Returns null if there's no remembered target, no permission, BT is off,
     * or the stored address is malformed.
     */
    private BluetoothDevice resolveTargetDevice() {
        String address = targetAddress;
        if (address == null) return null;
        if (!hasConnectPermission()) return null;

        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) return null;

        try {
            // Returns a device object for any well-formed address, whether or not it is paired or
            // in range. Reachability is only learned in connectNow().
            return adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException bad) {
            // Thrown for a malformed address string.
            return null; // malformed stored address; user must re-pair
        }
    }

    // ---------------------------------------------------------------------
    // Broadcast registration
    // ---------------------------------------------------------------------

    private void registerBluetoothReceivers() {
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // System-dispatched broadcasts only, so the receiver is registered
        // NOT_EXPORTED via ContextCompat.
        ContextCompat.registerReceiver(appContext, btReceiver, f,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** Cancels any pending retry backoff and reconnects on the io thread. */
    private void kickReconnectNow() {
        io.post(() -> {
            if (state == State.CONNECTED) return;
            reconnectAttempts = 0;
            reconnectNoticeShown = false;
            io.removeCallbacks(reconnectRunnable);
            io.post(reconnectRunnable);
        });
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private boolean hasConnectPermission() {
        // Before Android 12 there is no runtime BLUETOOTH_CONNECT permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ContextCompat.checkSelfPermission(
                appContext, android.Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = appContext.getSystemService(BluetoothManager.class);
        BluetoothAdapter a = manager != null ? manager.getAdapter() : null;
        if (a != null) return a;
        // Fallback when BluetoothManager gives no adapter. Returns null on a device without
        // Bluetooth.
        return BluetoothAdapter.getDefaultAdapter();
    }

    private String currentName() {
        return connectedDeviceName != null ? connectedDeviceName : targetName;
    }

    private String safeName(BluetoothDevice device) {
        try {
            String n = device.getName();
            // Falls back to the address so the UI never shows a blank or null name.
            return (n == null || n.isEmpty()) ? device.getAddress() : n;
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    private String safeAddress(BluetoothDevice device) {
        try {
            return device.getAddress();
        } catch (Exception e) {
            return null;
        }
    }

    private void closeSocketQuietly(BluetoothSocket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }

    private void setState(State newState, String name) {
        state = newState;
        // CONNECTED keeps the old name when given null. DISCONNECTED always clears it.
        if (newState == State.CONNECTED && name != null) {
            connectedDeviceName = name;
        } else if (newState == State.DISCONNECTED) {
            connectedDeviceName = null;
        }
        // A null name falls back to the connected or remembered name for display.
        String shown = name != null ? name : currentName();
        notifyStatus(newState, shown);
    }

    private void log(String message, String level) {
        mainHandler.post(() -> {
            // CopyOnWriteArrayList lets a listener add or remove listeners from inside a callback
            // without breaking the iteration.
            for (Listener l : listeners) l.onLog(message, level);
        });
    }

    private void notifyStatus(State s, String name) {
        mainHandler.post(() -> {
            for (Listener l : listeners) l.onStatusChanged(s, name);
        });
    }

    private void deliver(PrintCallback callback, boolean ok, String message) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onResult(ok, message));
    }
}
