/*
 * Pins down the formatting, date-range and chart rules that the report screens are built from,
 * with each test exercising one helper without signing in. The Format test checks money, counts,
 * durations, names and day labels, including the operational day that lasts until 4 AM Manila
 * time. The DateRange test opens the range chooser on a bare themed activity and collects the
 * ranges handed to its callback. The chart test draws onto a recording canvas and reads back the
 * rounded bars and texts drawn.
 */
package com.example.perjoda.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import androidx.appcompat.app.AppCompatActivity;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.ui.common.DateRange;
import com.example.perjoda.ui.dashboard.BarChartView;
import com.example.perjoda.util.Format;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The rules the reports rest on: Format, DateRange and BarChartView's scaling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class RulesTest {

    /**
     * Operational and calendar days are taken in this zone, whatever the device default is.
     */
    private static final ZoneId MANILA = ZoneId.of("Asia/Manila");

    @Test
    public void formatWordsAmountsCountsAndDays() {
        // peso always shows two decimals. pesoShort stays in full up to 9,999.99, then scales to K
        // or M with one decimal, drops a whole value's .0 (12K), and puts the minus sign before
        // the peso sign.
        assertEquals("₱1,234.50", Format.peso(1234.5));
        assertEquals("₱9,999.99", Format.pesoShort(9999.99));
        assertEquals("₱12K", Format.pesoShort(12_000));
        assertEquals("₱12.3K", Format.pesoShort(12_345));
        assertEquals("-₱2.5M", Format.pesoShort(-2_500_000));
        assertEquals("1,234,567", Format.count(1_234_567));
        // duration takes minutes, and negative input clamps to 0m.
        assertEquals("1h 15m", Format.duration(75));
        assertEquals("45m", Format.duration(45));
        assertEquals("0m", Format.duration(-5));
        // initials uses only the first and last words, so a middle word is skipped. Blank text
        // gives a question mark.
        assertEquals("JC", Format.initials("juan dela cruz"));
        assertEquals("?", Format.initials("  "));
        // titleCase starts a new capital after a space, dot or hyphen and lowers the rest of each
        // part.
        assertEquals("O.Reilly-Smith Jr", Format.titleCase("O.REILLY-SMITH jr"));
        assertEquals("May 9, 2026", Format.date("2026-05-09 13:05:00"));
        // Only the prefix is checked, leaving whatever marker follows the space unchecked.
        assertTrue(Format.time("2026-05-09 13:05:00").startsWith("1:05 "));
        // Text that isn't a full date-time, such as the word null or a bare date, gives an empty
        // string.
        assertEquals("", Format.time("null"));
        assertEquals("", Format.date("2026-05-09"));
        String today = LocalDate.now(MANILA).toString();
        assertTrue(Format.dateTime(today + " 09:05:00").endsWith(", Today"));
        assertEquals(today, Format.calendarDate(0));
        assertEquals("Tomorrow", Format.calendarDayLabel(Format.calendarDate(1)));
        // Before 4 AM in Manila the operational day is still the previous one.
        assertEquals(LocalDateTime.now(MANILA).minusHours(4).toLocalDate().toString(), Format.opDate(0));
        assertEquals("Today", Format.dayLabel(Format.opDate(0)));
        assertEquals("Yesterday", Format.dayLabel(Format.opDate(-1)));
        assertEquals("Jan 5", Format.dayLabel("2020-01-05"));
        // dayLabel returns text that isn't a date unchanged.
        assertEquals("soon", Format.dayLabel("soon"));
    }

    @Test
    public void dateRangePresetsSpanWholeOperationalDays() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so that the activity is created with the app's theme.
        controller.get().setTheme(R.style.Theme_PERJODA);
        AppCompatActivity act = controller.setup().get();
        DateRange day = DateRange.today(act);
        assertEquals(Format.opDate(0), day.from);
        // Today spans one operational day, so from and to are equal.
        assertEquals(day.from, day.to);
        assertEquals("Today", day.spanText());
        DateRange week = DateRange.lastDays(act, 7);
        assertEquals(Format.opDate(-6), week.from);
        assertEquals(Format.opDate(0), week.to);
        assertEquals("Last 7 days", week.label);
        // spanText names the first day by dayLabel and the last day as Today.
        assertEquals(Format.dayLabel(week.from) + " – Today", week.spanText());
        DateRange ahead = DateRange.nextDays(act, 7);
        // Ranges ahead use calendar days, not operational ones: seven days end at calendarDate(6),
        // counting today as the first.
        assertEquals(Format.calendarDate(6), ahead.to);

        List<DateRange> picked = new ArrayList<>();
        // Each pick opens the chooser, settle lets it show, and tapping a preset hands the range
        // to the callback. So picked fills in the order of the three taps.
        DateRange.pick(act, week, picked::add);
        App.settle();
        App.click(act, "Yesterday");
        DateRange.pick(act, week, picked::add);
        App.settle();
        App.click(act, "This month");
        DateRange.pickAhead(act, week, picked::add);
        App.settle();
        App.click(act, "Tomorrow");
        assertEquals(Format.opDate(-1), picked.get(0).from);
        assertEquals(Format.opDate(-1), picked.get(0).to);
        // This month starts on the 1st: the first eight characters of yyyy-MM-dd keep the year,
        // month and dash, and 01 is appended.
        assertEquals(Format.opDate(0).substring(0, 8) + "01", picked.get(1).from);
        assertEquals(Format.opDate(0), picked.get(1).to);
        // pickAhead offers future presets, and Tomorrow resolves to the next calendar day.
        assertEquals(Format.calendarDate(1), picked.get(2).from);

        // The custom picker's UTC days come back unchanged in a zone behind UTC.
        TimeZone zone = TimeZone.getDefault();
        // In a zone behind UTC, UTC midnight falls on the previous local evening, so turning the
        // picker's UTC days into local dates would shift them back by one. The default zone is
        // restored in finally so later tests run in their usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            DateRange.pick(act, week, picked::add);
        App.settle();
            App.click(act, "Custom range…");
            // Saving without touching the dates should return the range the picker opened on.
            App.click(act, "Save");
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Custom range", picked.get(3).label);
        assertEquals(week.from, picked.get(3).from);
        assertEquals(week.to, picked.get(3).to);
    }

    @Test
    public void barChartScalesBarsToTheTallestAndThinsLabels() {
        // Laid out at 400 by 200 pixels. bottom is the baseline 20 dp above the view's foot.
        BarChartView chart = new BarChartView(App.context(), null);
        chart.layout(0, 0, 400, 200);
        float dp = App.context().getResources().getDisplayMetrics().density;
        float bottom = 200 - 20 * dp;
        chart.setData(List.of(50f, 100f, 0f, 100f), List.of("a", "b", "c", "d"));
        Screens.Recorder canvas = new Screens.Recorder();
        chart.draw(canvas);
        List<RectF> bars = canvas.bars;
        // The tallest bar starts 22 dp below the top, and a value of 50 reaches half the height
        // between there and the baseline.
        assertEquals(22 * dp, bars.get(1).top, 0.01);
        assertEquals((bottom - 22 * dp) / 2, bars.get(0).height(), 0.01);
        // A zero value still gets a 1.5 dp bar, so every slot draws one.
        assertEquals(1.5f * dp, bars.get(2).height(), 0.01);
        assertEquals(50, bars.get(0).width(), 0.01);
        // Only one value label is drawn, for the first of the two tallest bars, and it follows
        // that bar's own label.
        assertEquals(List.of("a", "b", Format.pesoShort(100), "c", "d"), canvas.texts);

        List<String> days = new ArrayList<>();
        for (int i = 1; i <= 30; i++) days.add(String.valueOf(i));
        // With thirty zero values no value label is drawn, and the day labels thin to every fifth.
        chart.setData(Collections.nCopies(30, 0f), days);
        canvas = new Screens.Recorder();
        chart.draw(canvas);
        assertEquals(30, canvas.bars.size());
        assertEquals(List.of("5", "10", "15", "20", "25", "30"), canvas.texts);
        // Each of thirty slots is 400/30 px wide and the bar takes 60% of it. With four 100 px
        // slots the bar was 50 px, narrower than 60% of its slot.
        assertEquals(400 / 30f * 0.6f, canvas.bars.get(0).width(), 0.01);
    }
}
