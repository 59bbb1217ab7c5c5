/*
 * Tests the shared form machinery beneath the screens. The first two tests open
 * `DriverFormActivity` directly with a "record" extra; `answer` replaces the stub server's save
 * route to script its reply and logs every posted form into `posted`. The third test builds views
 * by hand inside a `LoginActivity` and checks the `FormKit` helpers: trimming, error marking,
 * multi-pick dialogs, dropdowns and searchable pickers.
 */
package com.example.perjoda.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Res;
import com.example.perjoda.ui.common.FormKit;
import com.example.perjoda.ui.drivers.DriverFormActivity;
import com.example.perjoda.ui.login.LoginActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    /**
     * Holds each save request's form fields in arrival order. JUnit makes a new instance per test,
     * so the list starts empty each time.
     */
    private final List<Map<String, String>> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    private Activity driverForm(String record) {
        // The record extra is either a row as JSON, which opens an edit form, or null or
        // unparseable text, which opens a new form.
        return App.open(new Intent(App.context(), DriverFormActivity.class).putExtra("record", record));
    }

    private void answer(int status, String message) {
        App.server.route("POST", "api/portal/drivers/save.php", req -> {
            posted.add(new HashMap<>(req.form));
            // A status of 200 replies with `Res.ok` carrying the message; any other status replies
            // with `Res.fail` using that status and message.
            return status == 200 ? Res.ok(message, null) : Res.fail(status, message, null);
        });
    }

    @Test
    public void baseFormPostsTheRecordIdOnlyWhenEditing() {
        // Signs in first, because a form opened without a session finishes at once and goes to
        // login, as the last test shows.
        App.signIn("opsmanager", "Ops@12345");
        answer(200, "Saved.");
        Activity form = driverForm("{\"id\":3,\"name\":\"Carlos Dizon\",\"status\":\"Inactive\"}");
        App.click(form, "Save");
        // Editing posts the record's id along with its name and status.
        assertEquals("3|Carlos Dizon|Inactive", posted.get(0).get("id") + "|" + posted.get(0).get("name") + "|"
                + posted.get(0).get("status"));
        // On success, the form finishes with RESULT_OK and puts the server's message in
        // "result_message" for the list to show.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Saved.", shadowOf(form).getResultIntent().getStringExtra("result_message"));
        // Both null and text that is not JSON fall back to a new-driver form, which posts no id.
        for (String record : new String[]{null, "not json"}) {
            form = driverForm(record);
            People.sees(form, "New driver");
            People.type(form, R.id.driver_name, "Gregorio Lim");
            App.click(form, "Save");
            assertFalse(posted.get(posted.size() - 1).containsKey("id"));
        }
        // One edit plus two adds gives three posts, so each Save sent exactly one request.
        assertEquals(3, posted.size());
    }

    @Test
    public void baseFormKeepsARefusalAndEndsAnEndedSession() {
        App.signIn("opsmanager", "Ops@12345");
        // A 422 refusal shows the server's message, keeps the form open and re-enables Save so the
        // user can retry.
        answer(422, "License number taken.");
        Activity form = driverForm(null);
        People.type(form, R.id.driver_name, "Gregorio Lim");
        App.click(form, "Save");
        People.sees(form, "License number taken.", "Save");
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.form_save).isEnabled());

        // A 401 finishes the form and starts `LoginActivity` with the session-ended message.
        answer(401, "Session ended.");
        App.click(form, "Save");
        assertTrue(form.isFinishing());
        Intent login = App.started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Your session has ended. Please sign in again.", login.getStringExtra("message"));

        // The session is gone after the 401, so a newly opened form also finishes and goes
        // straight to login.
        form = driverForm(null);
        assertTrue(form.isFinishing());
        assertEquals(LoginActivity.class.getName(), App.started().getComponent().getClassName());
    }

    @Test
    public void formKitFieldsDropdownsAndPickers() throws Exception {
        // `LoginActivity` only serves as a window to attach test views to.
        Activity host = App.open(LoginActivity.class);
        TextInputLayout layout = new TextInputLayout(host);
        EditText field = new TextInputEditText(layout.getContext());
        layout.addView(field);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(layout);
        field.setText("  Ana  ");
        assertEquals("Ana", FormKit.text(field));
        // `markError` sets a one-space error, so the layout shows error styling without text, and
        // focuses the field. Editing the text clears the error.
        FormKit.markError(layout);
        assertEquals(" ", String.valueOf(layout.getError()));
        assertTrue(field.hasFocus());
        field.setText("Ana Cruz");
        assertNull(layout.getError());

        String[] labels = {"Ana Cruz", "Ben Dizon", "Carla Cruz"};
        boolean[] checked = {true, false, false};
        // `summary` lists the checked labels. With none checked it returns the fallback text.
        assertEquals("Ana Cruz", FormKit.summary(labels, checked, "None"));
        assertEquals("None", FormKit.summary(labels, new boolean[3], "None"));
        int[] done = {0};
        // Cancel must leave `checked` unchanged and skip the callback. Done writes the toggled
        // choice into the same array and runs the callback once.
        FormKit.pickMany(host, "Pick", labels, checked, () -> done[0]++);
        App.settle();
        App.click(host, "Carla Cruz");
        App.click(host, "Cancel");
        assertEquals("[true, false, false]|0", Arrays.toString(checked) + "|" + done[0]);
        FormKit.pickMany(host, "Pick", labels, checked, () -> done[0]++);
        App.settle();
        App.click(host, "Carla Cruz");
        App.click(host, "Done");
        assertEquals("[true, false, true]|1", Arrays.toString(checked) + "|" + done[0]);

        AutoCompleteTextView drop = new AutoCompleteTextView(host);
        drop.setText("Keep");
        int[] picked = {-1};
        // Index 5 is out of range for three labels, so the existing text stays. Index 1 shows "Ben
        // Dizon".
        FormKit.dropdown(drop, Arrays.asList(labels), 5, i -> picked[0] = i);
        assertEquals("Keep", drop.getText().toString());
        FormKit.dropdown(drop, Arrays.asList(labels), 1, i -> picked[0] = i);
        assertEquals("Ben Dizon", drop.getText().toString());
        boolean[] filtered = {false};
        ((ArrayAdapter<?>) drop.getAdapter()).getFilter().filter("zzz", count -> filtered[0] = true);
        for (int i = 0; i < 200 && !filtered[0]; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, drop.getAdapter().getCount());

        AutoCompleteTextView search = new AutoCompleteTextView(host);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(search);
        // Passing -1 preselects nothing. Clicking opens a dialog titled "Driver" listing all three
        // labels.
        FormKit.searchable(search, "Driver", Arrays.asList(labels), -1, i -> picked[0] = i);
        search.performClick();
        People.sees(host, "Driver");
        ListView rows = ((AlertDialog) App.dialog()).getListView();
        assertEquals(3, rows.getCount());
        // The dialog's search box is found among its focusable views, and typing "CARLA" narrows
        // the list to one row regardless of case.
        for (View v : App.dialog().getWindow().getDecorView().getFocusables(View.FOCUS_DOWN)) {
            if (v instanceof EditText) ((EditText) v).setText("CARLA");
        }
        assertEquals(1, rows.getCount());
        App.settle();
        App.click(host, "Carla Cruz");
        // The callback gets 2, Carla Cruz's index in the full list, not her position 0 in the
        // filtered list.
        assertEquals("2|Carla Cruz", picked[0] + "|" + search.getText());
    }
}
