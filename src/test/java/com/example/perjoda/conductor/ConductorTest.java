/*
 * Signs in as the conductor and checks the home, schedules, attendance and account screens.
 * Expected counts and durations are computed from the attendance and schedule rows in the server's
 * database and from the server's date, so they follow the seed rather than fixed numbers. Some
 * tests edit database rows before signing in, which is how they reach the cancelled-run, off-duty
 * and refused-access cases. The totals helper mirrors the app's sums: distinct days, minutes of
 * closed sessions and clock-ins.
 */
package com.example.perjoda.conductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Db;
import com.example.perjoda.ui.conductor.ConductorHomeActivity;
import com.example.perjoda.ui.home.HomeActivity;
import com.example.perjoda.ui.login.LoginActivity;
import com.example.perjoda.util.Format;
import com.example.perjoda.util.TokenStore;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ConductorTest {

    /**
     * The card text of today's run, shared by the home screen and the upcoming list.
     */
    private static final String TODAY_RUN = "Bus 101 · NBC 1011 | Scheduled | Today · 4:00 am – 10:00 pm | "
            + "Driver Andres Villar · Lucena Grand Terminal | Lucena → Cubao";

    /**
     * Taken from the server's date rather than the device clock, so "today" agrees with what the
     * server returns.
     */
    private final LocalDate today = LocalDate.parse(Db.today());
    /**
     * Monday of the same Monday-to-Sunday week; for a Sunday 9 March this gives Monday 3 March.
     */
    private final LocalDate monday = today.with(DayOfWeek.MONDAY);

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /** {days present, minutes of the closed sessions, clock-ins} of Juan Cruz's stored attendance rows from..to. */
    private static int[] totals(LocalDate from, LocalDate to) {
        // A set, so two sessions on one day count as one day present.
        Set<String> days = new HashSet<>();
        int minutes = 0;
        int sessions = 0;
        for (JSONObject a : App.server.db().where("attendance", "conductor_id", 1)) {
            String in = a.optString("clock_in_at");
            // The first ten characters of "yyyy-MM-dd HH:mm:ss" are the date, and both bounds are
            // inclusive.
            LocalDate day = LocalDate.parse(in.substring(0, 10));
            if (day.isBefore(from) || day.isAfter(to)) continue;
            days.add(day.toString());
            sessions++;
            // An open session counts as a day and a clock-in but adds no minutes. Sessions
            // 08:00–12:00 and 13:00–14:30 on one day give {1, 330, 2}.
            if (!a.isNull("clock_out_at")) minutes += (int) Duration.between(stamp(in), stamp(a.optString("clock_out_at"))).toMinutes();
        }
        return new int[] {days.size(), minutes, sessions};
    }

    /** Juan Cruz's open clock-in of today in the seed. */
    private static String clockIn() {
        // The seed's attendance row 1 is today's open clock-in.
        return App.server.db().find("attendance", 1).optString("clock_in_at");
    }

    private static LocalDateTime stamp(String s) {
        // Replacing the space with 'T' makes the stored timestamp parse in ISO form.
        return LocalDateTime.parse(s.replace(' ', 'T'));
    }

    /**
     * Plural except for exactly one: 0 clock-ins, 1 clock-in, 2 clock-ins.
     */
    private static String count(int n, String word) {
        return n + " " + word + (n == 1 ? "" : "s");
    }

    /**
     * Finds an icon button by its content description; get(0) throws if nothing matches, which
     * fails the test.
     */
    private static View described(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static String dialog() {
        return String.join(" | ", App.texts(App.dialog().getWindow().getDecorView()));
    }

    /** Job 97: duty status, the week and month tiles, today's and the next schedule, a schedule's details. */
    @Test
    public void seesDutyStatusAndTodaysAndNextSchedule() {
        Activity home = App.signIn("conductor", "Conductor@123");
        // A conductor lands on the conductor home rather than the general home.
        assertEquals(ConductorHomeActivity.class, home.getClass());
        String screen = App.screen(home);
        // While the seed's session is open, the status shows on duty since the clock-in time, and
        // the week tile counts days from Monday through today.
        assertTrue(screen, screen.contains("Juan | Conductor | juan.cruz@perjoda.example | On duty | Since " + Format.dateTime(clockIn()) + " | On duty | "
                + "My attendance | " + totals(monday, today)[0] + " | Days this week | "));
        assertTrue(screen, screen.contains(" | " + totals(today.withDayOfMonth(1), today)[0] + " | Days this month | "));
        assertTrue(screen, screen.contains("Today | " + TODAY_RUN + " | Next schedule | Bus 101 · NBC 1011 | Scheduled | "
                + "Tomorrow · 4:00 am – 10:00 pm | "));

        // Clicking the time on today's card opens its detail dialog, whose fields sit in one text
        // separated by newlines.
        App.click(home, "Today · 4:00 am – 10:00 pm");
        assertEquals("Bus 101 | Date: Today\nTime: 4:00 am – 10:00 pm\nShift: Whole day\nBus: 101 · NBC 1011\n"
                + "Driver: Andres Villar\nTerminal: Lucena Grand Terminal\nRoute: Lucena → Cubao | Done", dialog());
        App.click(home, "Done");

        // The month tile opens attendance in its month view, broken down week by week.
        App.click(home, "Days this month");
        screen = App.screen(home);
        assertTrue(screen, screen.contains(today.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)) + " | "
                + totals(today.withDayOfMonth(1), today)[0] + " | Days present") && screen.contains("Week by week | Week 1 | "));
    }

    /** Job 98: upcoming and past schedules with their pills and counts; a cancelled run shows its reason. */
    @Test
    public void browsesUpcomingAndPastSchedules() throws Exception {
        // The office cancels tomorrow's run.
        App.server.db().find("schedules", 5).put("status", "cancelled").put("cancel_reason", "Bus in repair");
        // Once tomorrow's run is cancelled, the home screen has no next schedule, so cancelled
        // runs are not offered as next.
        Activity home = App.signIn("conductor", "Conductor@123");
        assertTrue(App.screen(home), App.screen(home).contains("Next schedule | No upcoming schedule yet."));
        App.click(home, "Schedules");
        int thisMonth = 0;
        // Counts this month's runs still scheduled by matching the "yyyy-MM" prefix of op_date;
        // the cancelled run drops out.
        for (JSONObject s : App.server.db().where("schedules", "conductor_id", 1)) {
            if ("scheduled".equals(s.optString("status")) && s.optString("op_date").startsWith(Db.today().substring(0, 7))) thisMonth++;
        }
        String screen = App.screen(home);
        // The pills show 1 for today and 0 upcoming, while the list still shows the cancelled run
        // with its reason.
        assertTrue(screen, screen.contains("Upcoming | Past | 1 | Today | 0 | Upcoming | " + thisMonth + " this month | "
                + "Upcoming schedules | " + TODAY_RUN + " | Bus 101 · NBC 1011 | Cancelled | Tomorrow · 4:00 am – 10:00 pm | "
                + "Driver Andres Villar · Lucena Grand Terminal | Cancelled: Bus in repair | v"));

        App.click(home, "Past");
        screen = App.screen(home);
        assertTrue(screen, screen.contains("Past schedules | Bus 101 · NBC 1011 | Done | Yesterday · 4:00 am – 10:00 pm | "
                + "Driver Andres Villar · Lucena Grand Terminal | Lucena → Cubao | v"));
        // Past runs open the same detail dialog, labelled relative to today.
        App.click(home, "Yesterday · 4:00 am – 10:00 pm");
        assertTrue(dialog(), dialog().startsWith("Bus 101 | Date: Yesterday\nTime: 4:00 am – 10:00 pm\nShift: Whole day"));
    }

    /** Job 99: this week (on duty now), the week before, then the month and the year, against the stored rows. */
    @Test
    public void reviewsAttendanceByWeekMonthAndYear() {
        Activity home = App.signIn("conductor", "Conductor@123");
        App.click(home, "Attendance");
        int[] week = totals(monday, today);
        String screen = App.screen(home);
        // With today's session open, the clock-in row ends in "now" and the day average follows
        // "About ".
        assertTrue(screen, screen.contains(week[0] + " | Days present | About ")
                && screen.contains(" | Time on duty | " + count(week[2], "clock-in") + " | Day by day | Mon | ")
                && screen.contains("Clock-ins | Today | " + Format.time(clockIn()) + " – now | On duty | "));
        // The current week is the latest period, so the forward button starts disabled.
        assertFalse(described(home, "Next period").isEnabled());

        described(home, "Previous period").performClick();
        App.settle();
        // The week before runs from the previous Monday through the previous Sunday.
        int[] last = totals(monday.minusDays(7), monday.minusDays(1));
        screen = App.screen(home);
        // The day average shows only when there are days present, and uses integer division: 3
        // days with 1000 minutes gives 333 minutes a day.
        assertTrue(screen, screen.contains(last[0] + " | Days present | "
                + (last[0] > 0 ? "About " + Format.duration(last[1] / last[0]) + " a day | " : "") + Format.duration(last[1])
                + " | Time on duty | " + count(last[2], "clock-in") + " | Day by day | Mon | "));
        // After stepping back, a later period exists, so the forward button turns on.
        assertTrue(described(home, "Next period").isEnabled());

        App.click(home, "Month");
        int[] month = totals(today.withDayOfMonth(1), today);
        screen = App.screen(home);
        assertTrue(screen, screen.contains(month[0] + " | Days present")
                && screen.contains(count(month[2], "clock-in") + " | Week by week | Week 1 | "));

        App.click(home, "Year");
        int[] year = totals(today.withDayOfYear(1), today);
        screen = App.screen(home);
        // The offset of 7 skips "Year | ", so the text right after the tab must start with the
        // year and the days present. The year view lists months and no clock-ins.
        assertTrue(screen, screen.startsWith(today.getYear() + " | " + year[0] + " | Days present", screen.indexOf("Year | ") + 7)
                && screen.contains(count(year[2], "clock-in") + " | Month by month | Jan | ") && !screen.contains("Clock-ins"));
    }

    /** Job 100 and sign-out: the account card, then Sign out ends the token in the stand-in and returns to Login. */
    @Test
    public void viewsAccountAndSignsOut() {
        Activity home = App.signIn("conductor", "Conductor@123");
        // The avatar opens the account card with the sign-out button.
        home.findViewById(R.id.home_avatar).performClick();
        App.settle();
        assertTrue(App.screen(home), App.screen(home).contains("Role | Conductor | Email | juan.cruz@perjoda.example | "
                + "Employee ID | C-001 | To change your password or PIN, ask the operations office. | Sign out"));

        // Kept before signing out, to check that the server has deleted the session.
        String token = TokenStore.getToken(home);
        App.click(home, "Sign out");
        // Cancelling the confirmation keeps the token, so only the second Sign out in the dialog
        // ends the session.
        App.click(home, "Cancel");
        assertTrue(TokenStore.isLoggedIn(home));
        App.click(home, "Sign out");
        assertEquals("Sign out? | You will need to sign in again to use PERJODA on this phone. | Cancel | Sign out", dialog());
        App.click(home, "Sign out");
        // Signing out removed the token's row from the sessions table.
        assertTrue(App.server.db().where("sessions", "token", token).isEmpty());
        Activity login = App.next();
        assertEquals(LoginActivity.class, login.getClass());
        // The login screen comes back with the last username filled in.
        assertEquals("conductor", App.texts(login.findViewById(R.id.login_username)).get(0));
        assertFalse(TokenStore.isLoggedIn(login));
    }

    /** The duty status and period totals once the conductor has clocked out: off duty, exact hours, empty and future slices. */
    @Test
    public void offDutyStatusAndPeriodTotals() throws Exception {
        // Clocked out a whole number of minutes after the seed's clock-in, and not later than now.
        LocalDateTime in = stamp(clockIn());
        // Adds whole minutes only, dropping seconds, so the clock-out is never after now and the
        // minute total is exact.
        LocalDateTime out = in.plusMinutes(Duration.between(in, stamp(Db.now())).toMinutes());
        String outAt = out.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Edited before signing in, so the first home load already sees the closed session.
        App.server.db().find("attendance", 1).put("clock_out_at", outAt);
        Activity home = App.signIn("conductor", "Conductor@123");
        int[] week = totals(monday, today);
        int[] month = totals(today.withDayOfMonth(1), today);
        String screen = App.screen(home);
        // When off duty, the week and month tiles also show the time on duty.
        assertTrue(screen, screen.contains("Off duty | You're not clocked in right now. | Off duty | My attendance | "
                + week[0] + " | Days this week | " + Format.duration(week[1]) + " | "
                + month[0] + " | Days this month | " + Format.duration(month[1]) + " | Today"));

        App.click(home, "Attendance");
        screen = App.screen(home);
        // A closed session shows its time range and its length.
        assertTrue(screen, screen.contains(" | " + Format.duration(week[1]) + " | Time on duty | ")
                && screen.contains("Clock-ins | Today | " + Format.time(clockIn()) + " – " + Format.time(outAt)
                + " | " + Format.duration((int) Duration.between(in, out).toMinutes()) + " | "));

        App.click(home, "Year");
        StringBuilder rows = new StringBuilder("Month by month");
        // Steps through every month of this year and stops when plusMonths reaches January of the
        // next year.
        for (LocalDate m = today.withDayOfYear(1); m.getYear() == today.getYear(); m = m.plusMonths(1)) {
            int[] t = totals(m, m.withDayOfMonth(m.lengthOfMonth()));
            // Future months show a dash, months with no closed minutes show Absent, and the rest
            // show days and time.
            rows.append(" | ").append(m.format(DateTimeFormatter.ofPattern("MMM", Locale.US))).append(" | ").append(m.getYear())
                    .append(" | ").append(m.isAfter(today) ? "—" : t[1] == 0 ? "Absent"
                            : count(t[0], "day") + " · " + Format.duration(t[1]));
        }
        assertTrue(App.screen(home), App.screen(home).contains(rows + " | v"));
    }

    /** conductor/me.php refuses a non-conductor with 403, and any 403 signs a conductor out with the server's message. */
    @Test
    public void forbiddenRepliesSignOut() throws Exception {
        // An operations manager gets the general home; opening the conductor home directly is
        // refused, which returns to login with the server's message.
        assertEquals(HomeActivity.class, App.signIn("opsmanager", "Ops@12345").getClass());
        App.open(ConductorHomeActivity.class);
        Activity login = App.next();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(App.screen(login), App.screen(login).contains("This is only for conductor accounts."));
        assertFalse(TokenStore.isLoggedIn(login));

        Activity home = App.signIn("conductor", "Conductor@123");
        // Turning off portal access after sign-in makes the next request, opening Schedules,
        // refused and signs the conductor out.
        App.server.db().find("conductors", 1).put("portal_access", false);
        App.click(home, "Schedules");
        login = App.next();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(App.screen(login), App.screen(login).contains("Portal access is off for your account. Ask the operations office."));
        assertFalse(TokenStore.isLoggedIn(login));
    }
}
