package com.example.perjoda.ui.schedules;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day arithmetic on {@code yyyy-MM-dd} strings for the planning screens, and a one-day picker.
 * Everything runs in UTC midnights, as the Material picker does, so no day shifts on the way.
 */
final class Days {

    interface OnDay { void onDay(String day); }

    private Days() {}

    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static Calendar cal(String day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        try {
            c.setTime(utc().parse(day));
        } catch (Exception ignored) {}
        return c;
    }

    /** {@code day} moved by {@code n} days. */
    static String shift(String day, int n) {
        Calendar c = cal(day);
        c.add(Calendar.DAY_OF_YEAR, n);
        return utc().format(c.getTime());
    }

    /** 1 = Monday … 7 = Sunday. */
    static int weekday(String day) {
        return (cal(day).get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /** Days from {@code from} to {@code to}; negative when {@code to} is earlier. */
    static int between(String from, String to) {
        return (int) Math.round((cal(to).getTimeInMillis() - cal(from).getTimeInMillis()) / 86_400_000d);
    }

    /** "Mon" … "Sun" for 1 … 7. */
    static String weekdayName(int weekday) {
        return new DateFormatSymbols(Locale.US).getShortWeekdays()[weekday % 7 + 1];
    }

    /** A one-day picker opened on {@code current}; {@code min} (or null) is the earliest day offered. */
    static void pick(AppCompatActivity activity, int titleRes, String current, String min, OnDay onDay) {
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker()
                .setTitleText(titleRes)
                .setSelection(cal(current).getTimeInMillis());
        if (min != null) {
            builder.setCalendarConstraints(new CalendarConstraints.Builder()
                    .setValidator(DateValidatorPointForward.from(cal(min).getTimeInMillis()))
                    .build());
        }
        MaterialDatePicker<Long> picker = builder.build();
        picker.addOnPositiveButtonClickListener(time -> {
            if (time != null) onDay.onDay(utc().format(new Date(time)));
        });
        picker.show(activity.getSupportFragmentManager(), "day");
    }
}
