package com.example.perjoda.printers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import com.example.perjoda.App;
import com.example.perjoda.printing.ThermalPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothDevice;

/** The phone's Bluetooth printer as Robolectric's stand-ins play it, and the ways into the printer screens. */
final class Phone {

    static final String MAC = "66:22:11:AA:01:01";
    static final String NAME = "XP-P323B";

    private Phone() {}

    static ThermalPrinter printer() {
        return ThermalPrinter.getInstance(App.context());
    }

    static BluetoothAdapter adapter() {
        return App.context().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Bluetooth on, BLUETOOTH_CONNECT granted and the printer paired with this phone. */
    static BluetoothDevice paired() {
        shadowOf(App.context()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter().getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(adapter()).setBondedDevices(Set.of(device));
        return device;
    }

    /** The socket the printer's next connect gets; returns what is written to it. */
    static Sink socket(BluetoothDevice device) throws IOException {
        ShadowBluetoothDevice.reset();
        Sink sink = new Sink(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        shadowOf(sink.socket).setOutputStream(sink);
        return sink;
    }

    /** Runs the main looper while the printer's own thread works, until done (10 s at most). */
    static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        App.settle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Signs in as admin and opens Operations, Printers. */
    static Activity printers() {
        Activity home = App.signIn("admin", "Admin@123");
        App.click(home, "Operations");
        App.click(home, "Printers");
        return App.next();
    }

    /** From Home, opens Account, Ticket printer. */
    static Activity setup(Activity home) {
        App.click(home, "Account");
        App.click(home, "Ticket printer");
        return App.next();
    }

    /** Picks a choice of a dropdown as a tap on it would. */
    static void pick(AutoCompleteTextView field, String label) {
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (label.equals(field.getAdapter().getItem(i))) {
                field.setText(label, false);
                field.getOnItemClickListener().onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** What reached the printer's socket. */
    static final class Sink extends PipedOutputStream {
        final BluetoothSocket socket;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Sink(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public synchronized void write(int b) {
            bytes.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            bytes.write(b, off, len);
        }

        synchronized byte[] bytes() {
            return bytes.toByteArray();
        }

        String text() {
            return new String(bytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
