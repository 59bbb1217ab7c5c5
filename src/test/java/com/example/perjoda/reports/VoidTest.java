/*
 * Signs in as gm, opens an expense or a cash count from its report list, and voids it through the
 * Void dialog, which asks for a reason and a PIN. Each test fetches the row object from the
 * server's data before voiding and reads it again afterwards. It expects the void to update that
 * same object and to change the screen's totals.
 */
package com.example.perjoda.reports;

import static com.example.perjoda.reports.Screens.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.util.Format;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 90 and 92: voiding with a reason and the voider's PIN takes the row out of the totals. */
@RunWith(RobolectricTestRunner.class)
public class VoidTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void voidAnExpenseWithItsReason() {
        Activity expenses = Screens.open(Screens.reports("gm", "Manager@123"), "Expenses");
        // Expense 2 is the Meal allowance row. Its status is read before and after the void.
        JSONObject meal = App.server.db().find("expenses", 2);
        App.click(expenses, "Meal allowance");
        // The first Void opens the dialog from the row's sheet. The second presses the dialog's
        // own Void while the reason is still empty.
        App.click(expenses, "Void");
        App.click(expenses, "Void");
        assertNotNull("an empty reason closed the dialog", App.dialog());
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains("Enter a reason."));
        assertEquals("Active", meal.optString("status"));

        // Fields are filled in dialog order: the reason first, then the PIN.
        Screens.type("Entered twice", "2222");
        App.click(expenses, "Void");
        assertTrue(App.screen(expenses), App.screen(expenses).contains("Expense voided."));
        assertEquals("Voided", meal.optString("status"));
        assertEquals("Entered twice", meal.optString("void_reason"));
        assertEquals(2, meal.optInt("voided_by"));
        assertFalse(App.screen(expenses), App.screen(expenses).contains("Meal allowance"));
        // With the voided row gone, Total is expected to equal expense 1 alone, so these two are
        // the only active expenses in the default range.
        assertEquals(Format.pesoShort(App.server.db().find("expenses", 1).optDouble("amount")), tile(expenses, "Total"));
    }

    @Test
    public void voidACashCountChecksTheVoidersPin() {
        Activity counts = Screens.open(Screens.reports("gm", "Manager@123"), "Cash count");
        JSONObject count = App.server.db().find("cash_counts", 1);
        App.click(counts, "₱10,580.00");
        // The count's detail lists each denomination with its multiplier, such as × 8.
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains("× 8"));
        App.click(counts, "Void");
        Screens.type("Recounted", "1111");
        App.click(counts, "Void");
        // A PIN that doesn't match leaves the count Completed. The sheet has to be opened again
        // for the next try.
        assertTrue(App.screen(counts), App.screen(counts).contains("Incorrect PIN."));
        assertEquals("Completed", count.optString("status"));

        App.click(counts, "₱10,580.00");
        App.click(counts, "Void");
        Screens.type("Recounted", "2222");
        App.click(counts, "Void");
        assertTrue(App.screen(counts), App.screen(counts).contains("Cash count voided."));
        assertEquals("Voided", count.optString("status"));
        assertEquals(Format.pesoShort(App.server.db().find("cash_counts", 2).optDouble("total_amount")), tile(counts, "Total"));
        // The Voided tile counts the one voided row, and its chip shows who voided it along with
        // the reason.
        assertEquals("1", tile(counts, "Voided"));
        Screens.chip(counts, "Voided");
        assertTrue(App.screen(counts), App.screen(counts).contains("Voided by Roberto Dela Cruz: Recounted"));
    }
}
