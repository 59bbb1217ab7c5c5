package com.example.perjoda.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.printing.ThermalPrinter;
import com.example.perjoda.util.PrinterStore;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.client.android.Intents;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 67 to 71: the printer on this phone, from Home, Account, Ticket printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSetupTest {

    private BluetoothDevice device;
    private Phone.Sink sink;

    @Before
    public void setUp() throws Exception {
        App.start();
        device = Phone.paired();
        sink = Phone.socket(device);
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    private Activity connected() {
        Activity setup = Phone.setup(App.signIn("admin", "Admin@123"));
        App.click(setup, Phone.NAME);
        Phone.await(() -> Phone.printer().isConnected());
        return setup;
    }

    @Test
    public void connectPairedPrinter() {
        Activity setup = Phone.setup(App.signIn("admin", "Admin@123"));
        assertTrue(App.screen(setup), App.screen(setup).contains("No printer | Connect a Bluetooth printer to print tickets and slips. | Not connected"));
        assertFalse(setup.findViewById(R.id.setup_test_print).isEnabled());

        App.click(setup, Phone.NAME);
        Phone.await(() -> Phone.printer().isConnected());
        String screen = App.screen(setup);
        assertTrue(screen, screen.contains("XP-P323B | Connected and ready to print | Connected"));
        assertTrue(screen, screen.contains("XP-P323B | 66:22:11:AA:01:01 | Connected"));
        assertTrue(screen, screen.contains("Connected to \"XP-P323B\"."));
        assertTrue(setup.findViewById(R.id.setup_test_print).isEnabled());
        assertEquals(Phone.MAC, PrinterStore.getLastAddress(App.context()));
    }

    @Test
    public void connectByTypingMac() {
        Activity setup = Phone.setup(App.signIn("admin", "Admin@123"));
        App.click(setup, "Enter address");
        Activity typing = App.next();
        TextView input = typing.findViewById(R.id.mac_input);
        TextInputLayout field = typing.findViewById(R.id.mac_field);
        View connect = typing.findViewById(R.id.mac_connect);

        input.setText("66:22:11:aa:01:0g");
        assertEquals("66:22:11:AA:01:0", input.getText().toString());
        assertEquals("Six pairs of letters or digits, like 00:11:22:AA:BB:CC", field.getHelperText().toString());
        assertFalse(connect.isEnabled());
        input.setText("662211aa0101");
        assertEquals("Address looks good", field.getHelperText().toString());
        connect.performClick();

        Phone.await(() -> Phone.printer().isConnected());
        assertTrue(App.screen(typing), App.screen(typing).contains("Connected to XP-P323B."));
        App.settle(Duration.ofMillis(1000));
        assertTrue(typing.isFinishing());
    }

    @Test
    public void connectByScanningQr() {
        Activity setup = Phone.setup(App.signIn("admin", "Admin@123"));
        App.click(setup, "Scan QR code");
        Activity scanning = App.next();
        Intent camera = App.started();
        assertEquals("QR_CODE", camera.getStringExtra(Intents.Scan.FORMATS));

        shadowOf(scanning).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "TP-000001"));
        App.settle();
        assertTrue(App.screen(scanning), App.screen(scanning).contains("That QR code doesn't contain a printer MAC address."
                + " Scan the printer's QR again, or type the address."));

        scanning.findViewById(R.id.mac_scan).performClick();
        camera = App.started();
        shadowOf(scanning).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "PERJODA TP-000001 66-22-11-aa-01-01"));
        Phone.await(() -> Phone.printer().isConnected());
        assertEquals(Phone.MAC, scanning.<TextView>findViewById(R.id.mac_input).getText().toString());
        assertTrue(App.screen(scanning), App.screen(scanning).contains("Connected to XP-P323B."));
    }

    @Test
    public void printTestPage() {
        Activity setup = connected();
        App.click(setup, "Test print");
        Phone.await(() -> sink.text().endsWith("\u001bd\u0003"));

        String sent = sink.text();
        assertTrue(sent, sent.startsWith("\u001b@\u001ba\u0001\u001bE\u0001PERJODA PORTAL TEST PRINT\n\u001bE\u0000"));
        assertTrue(sent, sent.contains("\u001ba\u0000Printer: XP-P323B\nStatus:  Connection OK\n"));
        assertTrue(App.screen(setup), App.screen(setup).contains("Print sent."));
    }

    @Test
    public void disconnectIsKeptAcrossARestartUntilReconnected() throws Exception {
        Activity setup = connected();
        App.click(setup, "Disconnect");
        Phone.await(() -> Phone.printer().getState() == ThermalPrinter.State.DISCONNECTED);
        assertTrue(App.screen(setup), App.screen(setup).contains("No printer"));
        assertFalse(sink.socket.isConnected());
        assertFalse(setup.findViewById(R.id.setup_test_print).isEnabled());
        assertNull(PrinterStore.getLastAddress(App.context()));

        // The next start of the app does not bring back the printer the user disconnected.
        App.restartPrinter();
        sink = Phone.socket(device);
        Activity home = App.launch();
        App.settle(Duration.ofSeconds(5));
        assertFalse(Phone.printer().hasRememberedPrinter());
        setup = Phone.setup(home);
        assertTrue(App.screen(setup), App.screen(setup).contains("No printer"));

        App.click(setup, Phone.NAME);
        Phone.await(() -> Phone.printer().isConnected());
        assertTrue(App.screen(setup), App.screen(setup).contains("XP-P323B | Connected and ready to print"));
    }
}
