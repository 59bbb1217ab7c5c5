package com.example.perjoda.printers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.SplashActivity;
import com.example.perjoda.printing.EscPos;
import com.example.perjoda.ui.printer.MacAddressFormatter;
import com.example.perjoda.ui.printer.PrinterMacConnectActivity;
import com.example.perjoda.ui.printer.PrinterSetupActivity;
import com.example.perjoda.util.PrinterStore;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The rules the printer jobs rest on: ESC/POS commands, MAC addresses, the reconnect PerjodaApp drives, setup's checks. */
@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    private static String ascii(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void escPosCommands() {
        String rule = "--------------------------------\n";
        assertEquals("\u001b@\u001ba\u0001\u001bE\u0001PERJODA PORTAL TEST PRINT\n\u001bE\u0000" + rule
                + "\u001ba\u0000Printer: XP\nStatus:  Connection OK\n\u001bd\u0003", ascii(EscPos.testPage("XP")));

        String slip = ascii(EscPos.rolloutSlip("Pe\u00f1a Lines", "06:15 \u00b7 Bus 101",
                new String[][] {{"Driver", "Jos\u00e9"}, {"Conductor", " "}, {"Route", null}, {"Odometer km", "1200"}}, "RO\u20147"));
        assertTrue(slip, slip.startsWith("\u001b@\u001ba\u0001\u001bE\u0001PERJODA\nPENA LINES\n\u001bE\u0000" + rule
                + "\u001d!\u001106:15 - Bus 101\n\u001d!\u0000" + rule + "\u001ba\u0000Driver     Jose\nOdometer km 1200\n"));
        assertTrue(slip, slip.endsWith(rule + "\u001ba\u0001RO-7\n\u001bd\u0003"));

        // 400 dots wide: clipped to 384 (48 bytes a row); 30 rows: bands of 24 and 6; dark and opaque prints.
        Bitmap image = Bitmap.createBitmap(400, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(9, 0, Color.rgb(128, 128, 128));
        image.setPixel(10, 0, Color.rgb(127, 127, 127));
        image.setPixel(11, 0, Color.TRANSPARENT);
        image.setPixel(399, 0, Color.BLACK);
        image.setPixel(383, 29, Color.BLUE);
        byte[] job = EscPos.image(image, 300);
        assertEquals(5 + 8 + 24 * 48 + 8 + 6 * 48 + 6, job.length);
        assertEquals("\u001b@\u001ba\u0001\u001dv0\u0000\u0030\u0000\u0018\u0000\u0080\u0020", ascii(Arrays.copyOf(job, 15)));
        assertEquals(0, job[13 + 47]);
        assertEquals("\u001dv0\u0000\u0030\u0000\u0006\u0000", ascii(Arrays.copyOfRange(job, 1165, 1173)));
        assertEquals("\u0001\u001ba\u0000\u001bd\u00ff", ascii(Arrays.copyOfRange(job, job.length - 7, job.length)));
        assertEquals(0, EscPos.image(image, -2)[job.length - 1]);
    }

    @Test
    public void macAddresses() {
        assertEquals(Phone.MAC, MacAddressFormatter.extractMac("66:22:11:aa:01:01"));
        assertEquals(Phone.MAC, MacAddressFormatter.extractMac("BT 66-22-11-AA-01-01 TP-000001"));
        assertEquals(Phone.MAC, MacAddressFormatter.extractMac("mac=662211aa0101;"));
        assertNull(MacAddressFormatter.extractMac("662211AA010101"));
        assertNull(MacAddressFormatter.extractMac("66 22 11 AA 01 01"));
        assertNull(MacAddressFormatter.extractMac("TP-000001"));
        assertNull(MacAddressFormatter.extractMac(null));

        assertTrue(MacAddressFormatter.MAC_ADDRESS_PATTERN.matcher("66:22:11:aa:01:01").matches());
        assertFalse(MacAddressFormatter.MAC_ADDRESS_PATTERN.matcher("66-22-11-AA-01-01").matches());
        EditText field = new EditText(App.context());
        field.addTextChangedListener(new MacAddressFormatter(field));
        field.setText("66 22 11 aa 01 0g1z23");
        assertEquals(Phone.MAC, field.getText().toString());
        assertEquals(17, field.getSelectionStart());
    }

    @Test
    public void appComingToTheForegroundReconnectsTheRememberedPrinter() throws Exception {
        BluetoothDevice device = Phone.paired();
        Phone.Sink sink = Phone.socket(device);
        PrinterStore.save(App.context(), Phone.MAC, Phone.NAME);

        ActivityController<SplashActivity> app = Robolectric.buildActivity(SplashActivity.class).setup();
        Phone.await(() -> Phone.printer().isConnected());
        assertTrue(sink.socket.isConnected());

        // The link drops while the app is in the background: no retry until it comes back.
        app.pause().stop();
        sink = Phone.socket(device);
        App.context().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        App.settle(Duration.ofSeconds(5));
        assertFalse(Phone.printer().isConnected());
        assertFalse(sink.socket.isConnected());
        assertTrue(Phone.printer().isAutoReconnecting());

        app.restart().resume();
        Phone.await(() -> Phone.printer().isConnected());
        assertTrue(sink.socket.isConnected());
    }

    @Test
    public void setupSaysWhyItCannotConnect() throws Exception {
        BluetoothAdapter adapter = Phone.adapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Activity setup = App.open(PrinterSetupActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(setup).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, asked.requestedPermissions);
        setup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        TextView devices = setup.findViewById(R.id.setup_devices_empty);
        assertEquals("Bluetooth permission was denied. Tap here to open this app's Settings, then allow Nearby devices.",
                devices.getText().toString());
        devices.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, App.started().getAction());

        BluetoothDevice device = Phone.paired();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        App.click(setup, "Refresh");
        assertEquals("Bluetooth looks off. Turn it on (or toggle it off and on), then tap Refresh.", devices.getText().toString());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setBondedDevices(Set.of());
        App.click(setup, "Refresh");
        assertEquals("No paired Bluetooth devices yet. Tap \"Pair a new printer\" to open Bluetooth settings.", devices.getText().toString());

        // Typing the address: Bluetooth off, then a printer that never answers within 20 s.
        Activity typing = App.open(PrinterMacConnectActivity.class);
        typing.<TextView>findViewById(R.id.mac_input).setText(Phone.MAC);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        App.click(typing, "Connect");
        assertTrue(App.screen(typing), App.screen(typing).contains("Bluetooth is off. Turn it on, then tap Connect again."));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothSocket silent = Phone.socket(device).socket;
        shadowOf(silent).blockConnect();
        App.click(typing, "Connect");
        App.settle(Duration.ofSeconds(21));
        assertTrue(App.screen(typing), App.screen(typing).contains("Couldn't connect. Check that the printer is switched on"));
        assertFalse(Phone.printer().hasRememberedPrinter());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        silent.close();

        // A scan cancelled before any address closes the screen opened to scan.
        Activity scanning = App.open(new Intent(App.context(), PrinterMacConnectActivity.class)
                .putExtra(PrinterMacConnectActivity.EXTRA_START_SCAN, true));
        shadowOf(scanning).receiveResult(App.started(), Activity.RESULT_CANCELED, null);
        assertTrue(scanning.isFinishing());
    }
}
