/*
 * Drives one shared list screen through paging, a case-insensitive search, a blank query, an
 * unmatched query, the clear button, filter chips and a failed load. Rows are checked through the
 * adapter's item count, and states through the texts of the state panel. It runs as one long test
 * because each step starts from the screen the previous step left.
 */
package com.example.perjoda.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.catalog.FareMatrixActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** BaseListActivity's paging, search, filter chips and its empty and error states. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ListRulesTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * The adapter's count is the number of rows loaded so far, not the total shown in the header,
     * which is how paging is observed.
     */
    private static int count(Activity list) {
        return ((RecyclerView) list.findViewById(R.id.list_recycler)).getAdapter().getItemCount();
    }

    /**
     * Empty when the panel is hidden, so an empty string means the list shows rows with no empty
     * or error message.
     */
    private static String state(Activity list) {
        return list.findViewById(R.id.list_state).getVisibility() == View.VISIBLE
                ? String.join(" | ", App.texts(list.findViewById(R.id.list_state))) : "";
    }

    @Test
    public void pagesOnScrollRequeriesOnSearchAndShowsEmptyAndErrorStates() {
        Activity home = App.signIn("opsmanager", "Ops@12345");
        App.click(home, "Operations");
        App.click(home, "Route stops");
        Activity stops = App.next();
        RecyclerView recycler = stops.findViewById(R.id.list_recycler);
        assertTrue(App.screen(stops), App.screen(stops).contains("26 records"));
        // The header reports all 26 stops while only the first page of 20 is loaded.
        assertEquals(20, count(stops));

        // Scrolling far past the end triggers loading the next page, which brings the remaining 6
        // and makes the count 26.
        recycler.scrollBy(0, 100000);
        App.settle();
        assertEquals(26, count(stops));
        recycler.scrollToPosition(0);
        App.settle();
        // After the appended page, the top of the list still begins with the first stops, so
        // paging appends and does not reorder.
        assertTrue(App.texts(recycler).toString(), App.texts(recycler).subList(0, 3).contains("Lucena"));

        // A lowercase query matches stops whose names are capitalised, so the search ignores case.
        CatalogTest.search(stops, "tiaong");
        assertEquals(3, count(stops));
        // A whitespace-only query acts like no query: the list returns to the first page of 20 and
        // the full total of 26.
        CatalogTest.search(stops, "   ");
        assertEquals(20, count(stops));
        assertTrue(App.screen(stops), App.screen(stops).contains("26 records"));
        CatalogTest.search(stops, "zzz");
        assertEquals(0, count(stops));
        assertEquals("Nothing here yet | Nothing matches your search or filter.", state(stops));
        // The clear button empties the query; waiting 400 ms matches the search helper, after
        // which the first page is back and the panel hides.
        stops.findViewById(R.id.list_search_clear).performClick();
        App.settle(java.time.Duration.ofMillis(400));
        assertEquals(20, count(stops));
        assertEquals("", state(stops));

        App.click(home, "Buses");
        Activity buses = App.next();
        App.find(buses.findViewById(R.id.list_chips), "Electric").performClick();
        App.settle();
        // The Electric chip leaves a single bus.
        assertEquals(1, count(buses));
        App.find(buses.findViewById(R.id.list_chips), "Gasoline").performClick();
        App.settle();
        // A chip that matches nothing gives the same empty panel as an unmatched search.
        assertEquals("Nothing here yet | Nothing matches your search or filter.", state(buses));

        // Franchise id 99 does not exist in the seed, so the fares screen shows its error panel
        // with a retry button.
        Activity gone = App.open(new Intent(App.context(), FareMatrixActivity.class)
                .putExtra(FareMatrixActivity.EXTRA_FRANCHISE_ID, 99));
        assertEquals("Couldn't load | Franchise not found. | Try again", state(gone));
        App.click(gone, "Try again");
        // Retrying repeats the failing request, so the same error panel comes back.
        assertEquals("Couldn't load | Franchise not found. | Try again", state(gone));
    }
}
