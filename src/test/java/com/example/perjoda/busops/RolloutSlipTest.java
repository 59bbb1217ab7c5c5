package com.example.perjoda.busops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.example.perjoda.App;
import com.example.perjoda.printing.ThermalPrinter;
import com.example.perjoda.ui.busops.RolloutSlip;
import com.example.perjoda.util.PrinterStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RolloutSlipTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    @Before
    public void setUp() throws Exception {
        App.start();
        shadowOf(App.context()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = App.context().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("PT-210");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /** Runs the main looper until the condition holds (the printer works on its own thread); true when it does. */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue(waitFor(done));
    }

    /** The ESC/POS bytes that reached the printer's socket, read until {@code last} has arrived. */
    private String printed(String last) throws Exception {
        // The stand-in hands every RFCOMM connect the same socket.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 5000;
        while (!out.toString(StandardCharsets.US_ASCII).contains(last) && System.currentTimeMillis() < deadline) {
            while (sink.available() > 0) out.write(sink.read());
            Thread.sleep(10);
        }
        return out.toString(StandardCharsets.US_ASCII);
    }

    private static void awaitText(Activity activity, String text) throws InterruptedException {
        assertTrue(App.screen(activity), waitFor(() -> App.screen(activity).contains(text)));
    }

    @Test
    public void printsRolloutSlipOnThePairedPrinter() throws Exception {
        Activity home = App.signIn("opsstaff", "Staff@123");
        App.click(home, "Account");
        App.click(home, "Ticket printer");
        Activity setup = App.next();
        App.click(setup, "PT-210");
        await(() -> ThermalPrinter.getInstance(App.context()).isConnected());
        awaitText(setup, "Connected");

        App.click(home, "Operations");
        App.click(home, "Bus operations");
        Activity board = App.next();
        App.click(board, "101");
        App.click(board, "Print roll-out slip");
        String slip = printed("Ref BO-6\n\u001bd\u0003");
        assertTrue(slip, slip.startsWith("\u001b@\u001ba\u0001\u001bE\u0001PERJODA\nFIRST TRIP\n"));
        assertTrue(slip, slip.contains("\u001d!\u0011101\n\u001d!\u0000"));
        assertTrue(slip, slip.contains("Time out   " + BusOpsTest.at(6) + "\nTerminal   Lucena Grand Terminal\nDriver     Andres Villar\n"
                + "Conductor  Juan Cruz\nOdometer   120655 km\nFuel       95%\nRecorded by Ramon Bautista\n"));
        awaitText(board, "Roll-out slip printed.");
    }

    @Test
    public void slipLeavesOutBlankFields() throws Exception {
        Activity login = App.launch();
        ThermalPrinter.getInstance(login).connect(printer);
        await(() -> ThermalPrinter.getInstance(App.context()).isConnected());
        JSONObject ev = new JSONObject().put("bus_number", "103").put("event_time", "2025-03-04 07:05:00")
                .put("terminal_name", "Cubao Terminal").put("driver_name", JSONObject.NULL)
                .put("conductor_name", "MARK REYES").put("odometer", JSONObject.NULL).put("remarks", "Late: flat tyre");
        RolloutSlip.print(login, login.findViewById(android.R.id.content), ev);
        String slip = printed("Ref BO-0\n");
        assertTrue(slip, slip.contains("Date       Mar 4, 2025\nTime out   7:05 am\nTerminal   Cubao Terminal\n"
                + "Conductor  Mark Reyes\nRemarks    Late: flat tyre\n--------------------------------\n"));
        assertFalse(slip, slip.contains("null") || slip.contains("Driver") || slip.contains("Fuel"));
    }

    @Test
    public void slipReportsWhyItCouldNotPrint() throws Exception {
        Activity login = App.launch();
        JSONObject ev = new JSONObject().put("id", 6).put("bus_number", "101");
        RolloutSlip.print(login, login.findViewById(android.R.id.content), ev);
        awaitText(login, "No printer set up. Open Printer Setup to connect one.");
        // Lets that snackbar time out, so the next message shows without replacing it.
        App.settle(Duration.ofSeconds(4));

        PrinterStore.save(login, ADDRESS, "PT-210");
        App.restartPrinter();
        assertTrue(RolloutSlip.available(login));
        assertEquals("PT-210", RolloutSlip.printerName(login));
        shadowOf(adapter).setEnabled(false);
        RolloutSlip.print(login, login.findViewById(android.R.id.content), ev);
        awaitText(login, "Printer not connected. Make sure it's on and in range.");
    }
}
