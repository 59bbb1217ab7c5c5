/*
 * Drives the printer registry screens against the stub server's database: listing with status
 * chips and search, the add and edit form, the label screen opened after a create, and delete
 * behind a confirm dialog. Each test starts the app fresh and opens the list with
 * Phone.printers(). A form is reached by taking the intent the list started from App.started() and
 * opening it. The list only shows a saved change after the form's result intent is handed back to
 * it through receiveResult, as the register and edit tests do. The h1000dp qualifier runs every
 * test on a screen 1000dp tall.
 */
package com.example.perjoda.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.printers.LabelPrintActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 62, 63 and 64: the printer registry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PrintersTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void browsePrintersByStatusAndSearch() {
        Activity list = Phone.printers();
        String screen = App.screen(list);
        assertTrue(screen, screen.contains("TP-000001 | Active | Xprinter XP-P323B | 66:22:11:AA:01:01 | 101 · NBC 1011"));
        assertTrue(screen, screen.contains("TP-000003 | Inactive | Goojprt PT-210 | 86:67:7A:10:22:03 | Not assigned to a bus"));

        // The Inactive chip leaves TP-000003 and hides TP-000001, which the first check showed as
        // Active.
        App.find(list.findViewById(R.id.list_chips), "Inactive").performClick();
        App.settle();
        screen = App.screen(list);
        assertTrue(screen, screen.contains("TP-000003") && !screen.contains("TP-000001"));

        // Going back to All first means the search runs over every status, so a miss can only come
        // from the search text.
        App.find(list.findViewById(R.id.list_chips), "All").performClick();
        list.<TextView>findViewById(R.id.list_search).setText("102");
        // The 400 ms settle gives any delayed filtering time to run before the screen is read; the
        // "102" search keeps only TP-000002.
        App.settle(Duration.ofMillis(400));
        screen = App.screen(list);
        assertTrue(screen, screen.contains("TP-000002") && !screen.contains("TP-000001") && !screen.contains("TP-000003"));
    }

    @Test
    public void registerPrinterThenItsLabelOpens() throws Exception {
        Activity list = Phone.printers();
        list.findViewById(R.id.list_fab).performClick();
        // The form's intent is kept because receiveResult later needs that same intent to deliver
        // the form's result to the list.
        Intent open = App.started();
        Activity form = App.open(open);
        TextView model = form.findViewById(R.id.printer_model);
        TextView mac = form.findViewById(R.id.printer_mac);

        // Saving with every field empty stops at the model check first, so the model error is the
        // one shown.
        form.findViewById(R.id.form_save).performClick();
        assertEquals("Printer model is required.", form.<TextView>findViewById(R.id.form_error_text).getText().toString());
        model.setText("Goojprt PT-210");
        // The field rewrites dashes as colons and lowercase as uppercase while typing, but this
        // value has five pairs and one lone digit, so save rejects it with the format message.
        mac.setText("86-67-7a-10-22-0");
        assertEquals("86:67:7A:10:22:0", mac.getText().toString());
        form.findViewById(R.id.form_save).performClick();
        assertEquals("Enter the MAC address as 00:11:22:33:44:55.",
                form.<TextView>findViewById(R.id.form_error_text).getText().toString());
        // These are 14 hex digits, yet the stored address is 86:67:7A:10:22:04, so only the first
        // twelve are kept.
        mac.setText("86677a102204ff");
        AutoCompleteTextView bus = form.findViewById(R.id.printer_bus);
        // Bus 101 already carries TP-000001, as its label says.
        Phone.pick(bus, "101 · NBC 1011 · has TP-000001");
        form.findViewById(R.id.form_save).performClick();
        App.settle();

        JSONObject saved = App.server.db().find("printers", 4);
        assertEquals("TP-000004", saved.getString("code"));
        assertEquals("86:67:7A:10:22:04", saved.getString("mac_address"));
        assertEquals(1, saved.getInt("bus_id"));
        // Printer 1's bus_id drops to 0, so giving the bus to the new printer takes it away from
        // the old one.
        assertEquals(0, App.server.db().find("printers", 1).getInt("bus_id"));

        // A new printer goes straight to its label, read from the saved row (slip S5): code, not TP-000000.
        Intent label = App.started();
        // After a create, the app starts the label screen with auto-print set.
        assertTrue(label.getBooleanExtra(LabelPrintActivity.EXTRA_AUTO_PRINT, false));
        Activity print = App.open(label);
        assertEquals("TP-000004", print.<TextView>findViewById(R.id.header_subtitle).getText().toString());
        // No printer is connected in this test, so the auto-print attempt ends in the "No printer
        // connected" dialog.
        assertTrue(App.screen(print), App.texts(App.dialog().getWindow().getDecorView()).contains("No printer connected"));

        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        App.settle();
        assertTrue(App.screen(list), App.screen(list).contains("TP-000004 | Active | Goojprt PT-210 | 86:67:7A:10:22:04 | 101 · NBC 1011"));
    }

    @Test
    public void editPrinterMovesItToABus() throws Exception {
        Activity list = Phone.printers();
        App.click(list, "TP-000003");
        App.click(list, "Edit");
        Intent open = App.started();
        Activity form = App.open(open);
        assertEquals("86:67:7A:10:22:03", form.<TextView>findViewById(R.id.printer_mac).getText().toString());
        Phone.pick(form.findViewById(R.id.printer_status), "Active");
        Phone.pick(form.findViewById(R.id.printer_bus), "105 · NEV 3055");
        form.findViewById(R.id.form_save).performClick();
        App.settle();

        JSONObject saved = App.server.db().find("printers", 3);
        assertEquals("Active", saved.getString("status"));
        assertEquals(5, saved.getInt("bus_id"));
        // App.started() is null because an edit starts no label screen, unlike a create.
        assertNull("an edit opens no label", App.started());
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        App.settle();
        assertTrue(App.screen(list), App.screen(list).contains("TP-000003 | Active | Goojprt PT-210 | 86:67:7A:10:22:03 | 105 · NEV 3055"));
    }

    @Test
    public void deletePrinterAfterWarningAboutItsBus() {
        Activity list = Phone.printers();
        App.click(list, "TP-000002");
        App.click(list, "Delete");
        // The dialog names the bus the printer is on, here 102.
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains(
                "This can't be undone. 102 will be left without a printer."));
        // This second "Delete" click is the dialog's confirm button; row 2 is gone only after it.
        App.click(list, "Delete");

        assertNull(App.server.db().find("printers", 2));
        assertTrue(App.screen(list), App.screen(list).contains("2 records | All | Active | Inactive | TP-000001 | Active"
                + " | Xprinter XP-P323B | 66:22:11:AA:01:01 | 101 · NBC 1011 | TP-000003 | Inactive"));
    }
}
