/*
 * Signs in as an operations manager and walks the read-only catalogue screens through the App
 * driver. Each tile opens a list activity, its chips and search box narrow the rows, and a tapped
 * row opens a detail sheet in a dialog. The second test goes two levels deep: from the franchise
 * list of the fare matrix to one franchise's fares and then a fare's sheet. The search and sheet
 * helpers are package-visible because ListRulesTest reuses them.
 */
package com.example.perjoda.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.catalog.FareMatrixActivity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CatalogTest {

    /**
     * Paired with App.stop in tearDown, so each test gets its own start and stop of the app.
     */
    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * Sets the query, then advances 400 ms of looper time so the list's response to the new text
     * has run before callers read the rows.
     */
    static void search(Activity list, String text) {
        ((TextView) list.findViewById(R.id.list_search)).setText(text);
        App.settle(Duration.ofMillis(400));
    }

    /**
     * Reads whichever dialog is showing at call time, so callers call it again after each click
     * instead of keeping the list.
     */
    static List<String> sheet() {
        return App.texts(App.dialog().getWindow().getDecorView());
    }

    /** Jobs 37 and 39-44: each read-only catalogue, its chip and search, and the detail sheet of a row. */
    @Test
    public void browsesEachCatalogueWithFilterSearchAndDetail() {
        // A null chip skips the filter step. The dropped row (w[4]) must be visible before
        // filtering, so it comes from the unfiltered first page.
        String[][] walks = {
                // tile, chip, search, row kept, row dropped, detail in the sheet
                {"Routes", "Inactive", "Lucena", "Lucena - Alabang", "Lucena - Cubao", "₱250.00"},
                {"Route stops", null, "Pablo", "San Pablo", "Lucena", "Stop no. 5"},
                {"Terminals", "Active", "Cubao", "Cubao Terminal", "Lucena Grand Terminal", "Terminal Only"},
                {"Buses", "Diesel", "Daewoo", "103", "101", "NBD 2033"},
                {"Passenger types", "Active", "bag", "Baggage", "Regular", "₱50.00"},
                {"Terminal dispatchers", "Active", "Ramon", "Ramon Bautista", "Liza Navarro", "D-008"},
                {"Devices", null, "Realme", "Realme C55", "Samsung Galaxy A14", "a1b2c3d4e5f60003"},
        };
        Activity home = App.signIn("opsmanager", "Ops@12345");
        App.click(home, "Operations");
        for (String[] w : walks) {
            App.click(home, w[0]);
            Activity list = App.next();
            // App.screen joins a screen's texts with " | ", so this checks that the list's title
            // is the first text.
            assertTrue(App.screen(list), App.screen(list).startsWith(w[0] + " | "));
            // Seeing the dropped row first proves its later absence comes from the chip and search
            // and not from the seed.
            assertTrue(w[0], App.texts(list.findViewById(R.id.list_recycler)).contains(w[4]));
            if (w[1] != null) {
                // Settling after the chip click lets the filtered reload finish before the search
                // is typed.
                App.find(list.findViewById(R.id.list_chips), w[1]).performClick();
                App.settle();
            }
            search(list, w[2]);
            List<String> rows = App.texts(list.findViewById(R.id.list_recycler));
            assertTrue(w[0] + ": " + rows, rows.contains(w[3]));
            assertFalse(w[0] + ": " + rows, rows.contains(w[4]));
            App.click(list, w[3]);
            assertTrue(w[0] + ": " + sheet(), sheet().contains(w[5]));
            // Closing the sheet and finishing the list returns to home, so the next tile click
            // lands on the home activity.
            App.dialog().dismiss();
            list.finish();
        }
    }

    /** Job 38: the franchises with their fare counts, then one franchise's fares and a fare's sheet. */
    @Test
    public void browsesFareMatrixByFranchiseThenFares() {
        Activity home = App.signIn("opsmanager", "Ops@12345");
        App.click(home, "Operations");
        App.click(home, "Fare matrix");
        Activity franchises = App.next();
        String screen = App.screen(franchises);
        // One franchise row packs its name, status, endpoints, stop count and set fares into a
        // single " | "-joined run of texts.
        assertTrue(screen, screen.contains("Lucena City - Cubao, Quezon City | Incomplete | Lucena → Cubao | 9 stops · 4 of 36 fares set"));
        search(franchises, "Buendia");
        // The Buendia query hides the Cubao franchise, so search on this screen filters franchises
        // by name.
        assertFalse(App.screen(franchises).contains("Lucena City - Cubao, Quezon City"));
        App.click(franchises, "Lucena City - Buendia, Pasay City");

        Activity fares = App.next();
        assertEquals(FareMatrixActivity.class, fares.getClass());
        screen = App.screen(fares);
        // The header counts this franchise's fares: three records, plural.
        assertTrue(screen, screen.startsWith("Lucena City - Buendia, Pasay City | 3 records"));
        assertTrue(screen, screen.contains("Lucena → Buendia | ₱320.00 | Discounted ₱256.00"));
        search(fares, "Pablo");
        // With one match the header switches to the singular "1 record".
        assertTrue(App.screen(fares).contains("1 record"));
        App.click(fares, "San Pablo → Buendia");
        // indexOf returns -1 when no text equals "Discounted fare", so this sheet has no
        // discounted row, unlike the Lucena → Buendia fare in the list.
        assertEquals("no discounted fare row", -1, sheet().indexOf("Discounted fare"));
        assertTrue(sheet().toString(), sheet().contains("₱200.00"));
    }
}
