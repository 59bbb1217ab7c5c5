/*
 * Tests the static Readiness helpers and BusReadinessAdapter's crew-row binder against
 * hand-written JSON payloads. Tone strings map to a pill style index and a matching accent colour.
 * The code is read from a nested readiness object, and blockers are joined into a bulleted string.
 * The crew binder is reached through reflection and exercised on one inflated row that is reused
 * for every case.
 */
package com.example.perjoda.dispatch;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.dispatch.Readiness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadinessTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void toneMapsToPillAndMatchingAccent() throws Exception {
        // The three arrays are parallel by index. The unknown tone "purple" falls back to muted
        // style 4 and the muted accent, the same as a null or empty payload.
        String[] tones = {"success", "danger", "warning", "info", "muted", "purple"};
        int[] styles = {0, 1, 2, 3, 4, 4};
        int[] accents = {R.color.pill_success_fg, R.color.pill_danger_fg, R.color.pill_warning_fg,
                R.color.pill_info_fg, R.color.pill_muted_fg, R.color.pill_muted_fg};
        for (int i = 0; i < tones.length; i++) {
            JSONObject r = json("{\"tone\":\"" + tones[i] + "\"}");
            assertEquals(tones[i], styles[i], Readiness.pillStyle(r));
            assertEquals(tones[i], accents[i], Readiness.accent(r));
        }
        assertEquals(4, Readiness.pillStyle(null));
        assertEquals(4, Readiness.pillStyle(json("{}")));
        assertEquals(R.color.pill_muted_fg, Readiness.accent(null));
    }

    @Test
    public void codeAndBlockersReadTheReadinessPayload() throws Exception {
        assertEquals("waiting_driver", Readiness.code(json("{\"readiness\":{\"code\":\"waiting_driver\"}}")));
        // The code is read only from the nested readiness object, so a top-level "code" yields an
        // empty string.
        assertEquals("", Readiness.code(json("{\"code\":\"ready\"}")));
        // Each blocker gets a "• " prefix and the lines are joined with newlines. An empty array,
        // a missing key and a null payload all give "".
        assertEquals("• Driver not checked in\n• Conductor not clocked in",
                Readiness.blockers(json("{\"blockers\":[\"Driver not checked in\",\"Conductor not clocked in\"]}")));
        assertEquals("", Readiness.blockers(json("{\"blockers\":[]}")));
        assertEquals("", Readiness.blockers(json("{}")));
        assertEquals("", Readiness.blockers(null));
    }

    @Test
    public void crewRowShowsPresenceOnlyWhenPresent() throws Exception {
        // One row serves every case, so each bind must overwrite both texts; a value left over
        // from an earlier case would fail the next comparison.
        View row = LayoutInflater.from(App.context()).inflate(R.layout.view_crew_row, null);
        // Each case is payload, expected name line, and expected status line. "ANA LOPEZ" is shown
        // title-cased and joined to the employee id with "  ·  ". A null id or time drops that
        // part. present false shows the absent label even when a time is stored. A null person
        // shows "—".
        String[][] cases = {
                {"{\"name\":\"ANA LOPEZ\",\"employee_id\":\"C-002\",\"present\":true,\"clocked_in_at\":\"2026-01-05 05:12:00\"}",
                        "Ana Lopez  ·  C-002", "Clocked in 5:12 am"},
                {"{\"name\":\"Ana Lopez\",\"employee_id\":null,\"present\":true,\"clocked_in_at\":null}",
                        "Ana Lopez", "Clocked in"},
                {"{\"name\":\"Ana Lopez\",\"present\":false,\"clocked_in_at\":\"2026-01-05 05:12:00\"}",
                        "Ana Lopez", "Not clocked in"},
                {null, "—", "Not clocked in"}};
        for (String[] c : cases) {
            callBindCrew(row, c[0] == null ? null : json(c[0]));
            assertEquals(c[1], ((TextView) row.findViewById(R.id.crew_name)).getText().toString());
            assertEquals(c[2], ((TextView) row.findViewById(R.id.crew_status)).getText().toString());
        }
    }

    /**
     * bindCrew is looked up with getDeclaredMethod and made accessible because it is not public.
     * It is invoked with a null target, so it must be static. The four strings are the role label,
     * the payload key holding the time, and the present and absent labels.
     */
    private static void callBindCrew(View row, JSONObject person) throws Exception {
        java.lang.reflect.Method bind = com.example.perjoda.ui.dispatch.BusReadinessAdapter.class.getDeclaredMethod(
                "bindCrew", View.class, JSONObject.class, String.class, String.class, String.class, String.class);
        bind.setAccessible(true);
        bind.invoke(null, row, person, "Conductor", "clocked_in_at", "Clocked in", "Not clocked in");
    }
}
