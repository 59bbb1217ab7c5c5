/*
 * Checks report export from the share side. The admin exports a PDF from daily operations and an
 * .xlsx from income monitoring. For each, shared() checks that the started chooser wraps an
 * ACTION_SEND with the right MIME type and a read grant. It checks the content uri under the
 * fileprovider's exports path, and that the size the provider reports matches the file in the
 * cache. It then returns the file's first bytes. The manager account shows the other outcomes: a
 * report without an export, one whose export action is hidden, and a denied export that starts
 * nothing and writes no file.
 */
package com.example.perjoda.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.util.Format;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 96: a report is saved under the cache's exports folder and handed to the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Before
    public void setUp() throws Exception {
        App.start();
        // FileProvider keeps its paths in a static cache; starting the provider renews them for this test's cache dir.
        App.context().getContentResolver().acquireContentProviderClient("com.example.perjoda.fileprovider").close();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void reportIsSavedAndHandedToAShareIntent() throws Exception {
        Activity home = Screens.reports("admin", "Admin@123");
        Activity ops = Screens.open(home, "Daily operations");
        ops.findViewById(R.id.header_action).performClick();
        App.settle();
        // Four bytes are read because a PDF file begins with "%PDF".
        assertEquals("%PDF", shared("daily-operations-" + Format.opDate(0) + ".pdf", "application/pdf", 4));

        Activity income = Screens.open(home, "Income monitoring");
        income.findViewById(R.id.header_action).performClick();
        App.settle();
        // The income screen asks for a format before exporting; picking Excel produces the .xlsx.
        App.click(income, "Excel (.xlsx)");
        // An .xlsx is a ZIP archive, so its first two bytes are "PK". Its name uses Format.apiDate
        // while the PDF uses Format.opDate.
        assertEquals("PK", shared("bus-income-daily-" + Format.apiDate(0) + ".xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 2));
    }

    @Test
    public void aReportWithoutAnExportOrAGrantIsNotShared() {
        Activity home = Screens.reports("gm", "Manager@123");
        Activity analytics = Screens.open(home, "Analytics");
        analytics.findViewById(R.id.header_action).performClick();
        App.settle();
        assertTrue(App.screen(analytics), App.screen(analytics).contains("This report can't be exported."));

        Activity expenses = Screens.open(home, "Expenses");
        assertEquals(View.GONE, expenses.findViewById(R.id.header_action).getVisibility());

        Activity ops = Screens.open(home, "Daily operations");
        ops.findViewById(R.id.header_action).performClick();
        App.settle();
        assertTrue(App.screen(ops), App.screen(ops).contains("You don't have access to this."));
        // A null here means no chooser or other intent was started after the denial.
        assertNull(App.started());
        // The denied export also leaves no file in the exports folder.
        assertFalse(new File(ops.getCacheDir(), "exports/daily-operations-" + Format.opDate(0) + ".pdf").exists());
    }

    /** Checks the chooser the app started and returns the first bytes of the file the uri serves. */
    private static String shared(String name, String type, int magic) throws Exception {
        Intent chooser = App.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        // Without the read-grant flag, the app picked in the chooser could not open the content
        // uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.perjoda.fileprovider/exports/" + name, uri.toString());
        File file = new File(App.context().getCacheDir(), "exports/" + name);
        // The size is read through the provider's OpenableColumns.SIZE and must equal the length
        // of the file on disk.
        try (Cursor c = App.context().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = new FileInputStream(file)) {
            // ISO-8859-1 maps each byte to one char, so the magic bytes compare as text;
            // readNBytes returns fewer bytes if the file is shorter.
            return new String(in.readNBytes(magic), "ISO-8859-1");
        }
    }
}
