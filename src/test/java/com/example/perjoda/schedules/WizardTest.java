/*
 * Drives the five-step schedule wizard and checks what the stub server stores when it saves. The
 * first test reaches the wizard for a new schedule from the quick-assign sheet. It sets times
 * across midnight, checks that the wizard will not advance without a driver or with a busy one,
 * and expects start and end on consecutive days with no shift. The second test edits a schedule
 * from its detail sheet and picks a shift. It lets the stub gain a clashing schedule just before
 * saving and expects the wizard to return to the driver step with the reason. It then saves
 * another driver with a change reason. App.result passes the finished wizard's result back to the
 * list.
 */
package com.example.perjoda.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Db;
import com.example.perjoda.stub.Res;
import com.google.android.material.timepicker.MaterialTimePicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WizardTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stepByStepFromQuickAssignSavesTheChosenTimes() {
        Activity list = Screens.fromHome("Schedules");
        App.click(list, "New schedule");
        Screens.field(list, "Bus").performClick();
        App.settle();
        App.click(list, "104");
        // Step by step hands the bus picked on the sheet, 104, to a new wizard activity.
        App.click(list, "Step by step");
        Activity wizard = App.next();

        // An 8 PM start with a 5 AM end puts the end earlier in the day than the start, so the
        // wizard notes that it ends the next day.
        time(wizard, R.id.wiz_start, "PM", 20, 0);
        time(wizard, R.id.wiz_end, "AM", 5, 0);
        assertTrue(App.screen(wizard).contains("Ends the next day"));
        App.click(wizard, "Next");
        assertTrue(App.screen(wizard), App.screen(wizard).contains("Step 2 of 5 · Bus"));
        // Step 2 shows the crew window with the "(whole day)" label that CrewWindow.label builds.
        assertTrue(App.screen(wizard).contains("(whole day)"));
        App.click(wizard, "Next");
        // The first Next moves to the driver step. The second, with no driver picked, is refused
        // with a prompt.
        App.click(wizard, "Next");
        assertTrue(App.screen(wizard).contains("Pick a driver to continue."));
        App.click(wizard, "Andres Villar");
        App.click(wizard, "Next");
        // The busy driver cannot be picked, so Next leaves the wizard on step 3. Back and Next
        // then return to the same step.
        assertTrue("a busy driver can't be picked", App.screen(wizard).contains("Step 3 of 5 · Driver"));
        App.click(wizard, "Back");
        assertTrue(App.screen(wizard).contains("Step 2 of 5 · Bus"));
        App.click(wizard, "Next");
        App.click(wizard, "Danilo Ocampo");
        App.click(wizard, "Next");
        App.click(wizard, "Rosa Domingo");
        App.click(wizard, "Next");
        String review = App.screen(wizard);
        assertTrue(review, review.contains("104") && review.contains("Danilo Ocampo") && review.contains("Rosa Domingo"));
        App.click(wizard, "Save schedule");
        // Saving finishes the wizard, and App.result then delivers its result to the list, which
        // shows the snackbar.
        assertTrue(wizard.isFinishing());

        App.result(wizard, list);
        assertTrue(Screens.snack(list).contains("Bus 104 scheduled for"));
        assertTrue(App.screen(list).contains("Bus 104"));
        JSONObject saved = Screens.last("schedules");
        assertEquals(4, saved.optInt("bus_id"));
        // The start is 20:00 today and the end is 05:00 on Db.date(1), the next day. shift_id
        // stays null because the times were set by hand.
        assertEquals(Db.today() + " 20:00:00", saved.optString("start_at"));
        assertEquals(Db.date(1) + " 05:00:00", saved.optString("end_at"));
        assertTrue(saved.isNull("shift_id"));
    }

    @Test
    public void editReturnsToTheStepTheServerRefusesAndSavesTheShift() {
        Activity list = Screens.fromHome("Schedules");
        // Bus 102's schedule is on tomorrow, so the range is switched first.
        list.findViewById(R.id.list_range).performClick();
        App.settle();
        App.click(list, "Tomorrow");
        App.click(list, "Bus 102");
        App.click(list, "Edit schedule");
        Activity wizard = App.next();
        assertTrue(App.screen(wizard).contains("Edit schedule"));

        AutoCompleteTextView shift = wizard.findViewById(R.id.wiz_shift);
        // The dropdown's item listener is called directly with position 1. Going by the saved row,
        // that entry is shift 2, which runs from 12:00 to 22:00.
        shift.showDropDown();
        shift.getOnItemClickListener().onItemClick(null, null, 1, 1);
        // Four Nexts move from step 1 to the review, step 5.
        App.click(wizard, "Next");
        App.click(wizard, "Next");
        App.click(wizard, "Next");
        App.click(wizard, "Next");
        // Meanwhile another manager puts this driver on bus 104 that day.
        App.server.db().insert("schedules", Res.obj("op_date", Db.date(1), "bus_id", 4, "driver_id", 2,
                "conductor_id", 4, "status", "scheduled", "start_at", Db.date(1) + " 04:00:00",
                "end_at", Db.date(1) + " 14:00:00"));
        // The inserted row puts driver 2 on another bus that day, so the save is refused. The
        // wizard returns to step 3 with the reason naming that driver.
        App.click(wizard, "Save schedule");
        assertTrue(App.screen(wizard), App.screen(wizard).contains("Step 3 of 5 · Driver"));
        assertTrue(App.screen(wizard).contains("Benjamin Tolentino: On bus 104 that day."));

        App.click(wizard, "Danilo Ocampo");
        App.click(wizard, "Next");
        App.click(wizard, "Next");
        // The first text field in the review section takes the change reason, which ends up in the
        // newest schedule_log row.
        Screens.all(wizard.findViewById(R.id.wiz_review), android.widget.EditText.class).get(0).setText("Driver swap");
        App.click(wizard, "Save schedule");
        App.result(wizard, list);
        assertTrue(Screens.snack(list).contains("Schedule for bus 102 on"));
        // The edited schedule is stub row 6. Its driver is now 4, and its shift and times come
        // from the shift picked above.
        JSONObject saved = App.server.db().find("schedules", 6);
        assertEquals(4, saved.optInt("driver_id"));
        assertEquals(2, saved.optInt("shift_id"));
        assertEquals(Db.date(1) + " 12:00:00", saved.optString("start_at"));
        assertEquals(Db.date(1) + " 22:00:00", saved.optString("end_at"));
        assertEquals("Driver swap", Screens.last("schedule_log").optString("reason"));
    }

    /**
     * Opens the time picker from the field and finds its fragment by the tag "time". The AM/PM
     * toggle is tapped before the values are set, and setHour takes the 24-hour value, such as 20
     * for 8 PM.
     */
    private static void time(Activity wizard, int field, String period, int hour, int minute) {
        wizard.findViewById(field).performClick();
        App.settle();
        MaterialTimePicker picker = (MaterialTimePicker) ((AppCompatActivity) wizard).getSupportFragmentManager()
                .findFragmentByTag("time");
        App.click(wizard, period);
        picker.setHour(hour);
        picker.setMinute(minute);
        App.click(wizard, "OK");
    }
}
