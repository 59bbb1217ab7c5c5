/*
 * Calls static helpers of the schedules UI package by reflection and checks their results for
 * fixed dates. CrewWindow.label must give an empty string when a bound is missing or has no time.
 * Otherwise it labels only the start's day as a whole day.
 */
package com.example.perjoda.schedules;

import static org.junit.Assert.assertEquals;

import com.example.perjoda.util.Format;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The day arithmetic and crew-window rules the planning screens rest on (package-private, so called by name). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void crewWindowReadsAsTheWholeStartDay() throws Exception {
        assertEquals("", call("CrewWindow", "label", null, "2026-03-02 05:00:00"));
        assertEquals("", call("CrewWindow", "label", "2026-03-01 20:00", "2026-03-02"));
        // A window from 20:00 to 05:00 the next day is labelled by its start day, 2026-03-01,
        // marked whole day.
        assertEquals(Format.calendarDayLabel("2026-03-01") + " · " + Format.date("2026-03-01 00:00:00") + " (whole day)",
                call("CrewWindow", "label", "2026-03-01 20:00:00", "2026-03-02 05:00:00"));
    }

    @Test
    public void daysCountAcrossMonthsYearsAndWeeks() throws Exception {
        // 2024 is a leap year, so two days after 28 February pass through the 29th and land on 1
        // March.
        assertEquals("2024-03-01", call("Days", "shift", "2024-02-28", 2));
        assertEquals("2024-12-31", call("Days", "shift", "2025-01-01", -1));
        // ISO numbering: 2024-01-01 was a Monday, giving 1, and 2024-01-07 a Sunday, giving 7.
        assertEquals(1, call("Days", "weekday", "2024-01-01"));
        assertEquals(7, call("Days", "weekday", "2024-01-07"));
        // between counts from the first date to the second, so a reversed pair gives -9. The leap
        // year 2024 gives 366.
        assertEquals(-9, call("Days", "between", "2024-03-10", "2024-03-01"));
        assertEquals(366, call("Days", "between", "2024-01-01", "2025-01-01"));
        assertEquals("Mon", call("Days", "weekdayName", 1));
        assertEquals("Sun", call("Days", "weekdayName", 7));
    }

    /**
     * Matches on name and argument count only, not on parameter types. The method is invoked with
     * a null target, so it must be static. setAccessible opens package-private methods from this
     * other package, and invoke unboxes the boxed ints.
     */
    private static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName("com.example.perjoda.ui.schedules." + cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
