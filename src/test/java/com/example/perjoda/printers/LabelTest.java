package com.example.perjoda.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.printers.LabelPrintActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 65 and 66: a printer's QR label, on the Bluetooth printer and through the Android print dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
public class LabelTest {

    /** PrintManager, where Robolectric stops: keeps the job the app hands it. */
    @Implements(PrintManager.class)
    public static class Print {
        static String job;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            job = name;
            attributes = attrs;
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        App.start();
        Print.job = null;
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void printLabelOnTheBluetoothPrinter() throws Exception {
        BluetoothDevice device = Phone.paired();
        Phone.Sink sink = Phone.socket(device);
        Activity list = Phone.printers();
        App.click(list, "TP-000001");
        App.click(list, "Print QR label");
        ActivityController<LabelPrintActivity> label =
                Robolectric.buildActivity(LabelPrintActivity.class, App.started()).setup();
        Activity print = label.get();
        App.settle();

        // No printer on this phone yet: setup opens, and the label prints once the printer is connected.
        App.click(print, "Print via Bluetooth");
        App.click(print, "Set up printer");
        label.pause().stop();
        Activity setup = App.next();
        App.click(setup, Phone.NAME);
        Phone.await(() -> Phone.printer().isConnected());
        App.settle(Duration.ofMillis(1000));
        assertTrue(setup.isFinishing());
        label.restart().resume();

        Phone.await(() -> App.screen(print).contains("Label printed."));
        assertTrue(App.screen(print), App.screen(print).contains("Printer: XP-P323B | Connected and ready to print"));
        assertEquals(Phone.MAC, scan(sink.bytes()));
    }

    @Test
    public void labelOfAPrinterWithoutACodeIsNamedAfterItsId() throws Exception {
        App.server.db().find("printers", 2).put("code", JSONObject.NULL);
        Activity list = Phone.printers();
        App.click(list, "66:22:11:AA:01:02");
        App.click(list, "Print QR label");
        Activity print = App.next();
        assertEquals("TP-000002", print.<TextView>findViewById(R.id.header_subtitle).getText().toString());
    }

    /** Reads the ESC/POS raster job (ESC @, ESC a 1, GS v 0 bands, ESC a 0, ESC d 3) back as an image and scans its QR. */
    private static String scan(byte[] job) throws Exception {
        int at = 5;
        int width = 0;
        int height = 0;
        int[] pixels = new int[384 * 1000];
        while (job[at] == 0x1D && job[at + 1] == 'v') {
            int bytesPerRow = job[at + 4] & 0xFF;
            int rows = job[at + 6] & 0xFF;
            at += 8;
            width = bytesPerRow * 8;
            for (int y = 0; y < rows; y++, height++) {
                for (int x = 0; x < width; x++) {
                    boolean dot = (job[at + y * bytesPerRow + (x >> 3)] & (0x80 >> (x & 7))) != 0;
                    pixels[height * width + x] = dot ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            at += rows * bytesPerRow;
        }
        assertEquals(384, width);
        assertEquals(job.length - 6, at);
        assertEquals("\u001ba\u0000\u001bd\u0003", new String(job, at, 6, "ISO-8859-1"));
        RGBLuminanceSource image = new RGBLuminanceSource(width, height, pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(image)),
                Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    @Test
    @Config(shadows = Print.class)
    public void printLabelThroughTheAndroidPrintDialog() throws Exception {
        Activity list = Phone.printers();
        App.click(list, "TP-000002");
        App.click(list, "Print QR label");
        Activity print = App.next();
        App.click(print, "Print with another printer");

        WebView web = ReflectionHelpers.getField(print, "systemPrintWeb");
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(App.server.url() + "api/portal/printers/label.php?id=2", url);
        Request page = new Request.Builder().url(url).headers(Headers.of(shadowOf(web).getLastAdditionalHttpHeaders())).build();
        try (Response label = new OkHttpClient().newCall(page).execute()) {
            assertEquals(200, label.code());
            assertTrue(label.body().string().contains("<title>TP-000002 label</title>"));
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        App.settle(Duration.ofMillis(500));

        assertEquals("TP-000002 label", Print.job);
        assertEquals(1575, Print.attributes.getMediaSize().getWidthMils());
        assertEquals(787, Print.attributes.getMediaSize().getHeightMils());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, Print.attributes.getMinMargins());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, Print.attributes.getColorMode());
    }
}
