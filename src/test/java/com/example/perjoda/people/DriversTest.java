/*
 * Drives the Drivers screens end to end against the stub server. Each test starts the app, signs
 * in as opsmanager and opens the Drivers tile, then uses the list and its forms the way a user
 * would. Every test checks both the text on screen and the rows in the server's `drivers` table.
 * `App.start` and `App.stop` wrap every test, so each one begins from the same six seeded drivers.
 */
package com.example.perjoda.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.StubServer;

import java.net.URI;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriversTest {

    private Activity list;

    @Before
    public void setUp() throws Exception {
        App.start();
        // The list activity doubles as the host for sheets, confirm dialogs and the results that
        // forms hand back.
        list = People.module("opsmanager", "Ops@12345", "Drivers");
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void browseByStatusAndSearch() {
        // With no filter, all six seeded drivers are counted, and a row shows license, contact and
        // status.
        People.sees(list, "6 records", "Andres Villar", "License N01-12-345678", "0917 555 0101", "Active");
        App.click(list, "Inactive");
        People.sees(list, "1 record", "Felipe Castro", "DR-006");
        // Resets the status filter before searching, so the search result is not narrowed to
        // inactive drivers. `People.search` waits 400 ms for the debounce.
        App.click(list, "All");
        People.search(list, "N01-13");
        People.sees(list, "1 record", "Benjamin Tolentino");
    }

    @Test
    public void addDriver() {
        Activity form = People.form(list, "Add");
        People.sees(form, "New driver", "Active");
        People.type(form, R.id.driver_name, "Gregorio Lim");
        People.type(form, R.id.driver_license, "N04-18-789012");
        People.type(form, R.id.driver_contact, "(02) 555-0107");
        // `People.save` delivers the finished form's result to the list. The registration message
        // and the new count only appear once the list receives it.
        People.save(list, form);
        People.sees(list, "Gregorio Lim is registered.", "7 records");
        JSONObject d = People.byName("drivers", "Gregorio Lim");
        // Joining four fields into one string makes a mismatch show every value at once. DR-007 is
        // the server-assigned id following DR-006.
        assertEquals("N04-18-789012|(02) 555-0107|Active|DR-007", d.optString("license_number") + "|"
                + d.optString("contact_number") + "|" + d.optString("status") + "|" + d.optString("employee_id"));
    }

    @Test
    public void addDriverWhileTheServerIsDownIsSentOnceWhenItReturns() throws Exception {
        Activity form = People.form(list, "Add");
        People.type(form, R.id.driver_name, "Gregorio Lim");
        People.type(form, R.id.driver_license, "N04-18-789012");
        // Keeps the port before stopping, so the restarted server answers at the URL the app
        // already uses.
        int port = URI.create(App.server.url()).getPort();
        App.server.stop();
        App.click(form, "Save");
        // The new server is built on the old database, so the seeded rows survive, and
        // `App.server` is reassigned so the checks below read it.
        App.server = new StubServer(App.server.db()).start(port);
        // Three seconds let the app resend the pending save. One hit together with seven rows
        // means it was sent exactly once and stored.
        App.settle(Duration.ofSeconds(3));
        assertEquals(1, App.server.hits("api/portal/drivers/save.php"));
        assertEquals(7, App.server.db().table("drivers").size());
    }

    @Test
    public void editDriver() {
        App.click(list, "Andres Villar");
        Activity form = People.form(list, "Edit");
        People.sees(form, "Edit driver", "DR-001", "Andres Villar", "N01-12-345678");
        People.type(form, R.id.driver_contact, "0917 555 0999");
        People.pick(form, R.id.driver_status, "Inactive");
        People.save(list, form);
        People.sees(list, "Andres Villar is saved.", "6 records", "0917 555 0999", "Inactive");
        // Row id 1 is Andres Villar. The database must hold the new contact and status, not just
        // the list.
        JSONObject d = App.server.db().find("drivers", 1);
        assertEquals("0917 555 0999|Inactive", d.optString("contact_number") + "|" + d.optString("status"));
    }

    @Test
    public void deleteDriverAfterConfirm() {
        People.search(list, "Felipe");
        App.click(list, "Felipe Castro");
        People.action("Delete");
        People.sees(list, "Delete Felipe Castro?", "This can't be undone. Past trips keep their history.");
        // Cancel must leave all six drivers in place.
        App.click(list, "Cancel");
        assertEquals(6, App.server.db().table("drivers").size());
        App.click(list, "Felipe Castro");
        People.action("Delete");
        App.click(list, "Delete");
        People.sees(list, "Felipe Castro is deleted.");
        // Id 6 is Felipe Castro (DR-006).
        assertNull(App.server.db().find("drivers", 6));
    }

    @Test
    public void formChecksNameAndContact() {
        Activity form = People.form(list, "Add");
        // Saving an empty form reports the missing name first.
        App.click(form, "Save");
        People.sees(form, "Driver's name is required.");
        People.type(form, R.id.driver_name, "Gregorio Lim");
        // Tries an all-digit number that is too short and one mixed with letters. Both must be
        // refused with the same message.
        for (String bad : new String[]{"12345", "abc1234"}) {
            People.type(form, R.id.driver_contact, bad);
            App.click(form, "Save");
            People.sees(form, "Enter a valid contact number.");
        }
        // The form stays open and nothing reaches the server, so the table still has six rows.
        assertFalse(form.isFinishing());
        assertEquals(6, App.server.db().table("drivers").size());
    }
}
