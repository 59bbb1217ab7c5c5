package com.example.perjoda.ui.schedules;

import com.example.perjoda.util.Format;

/**
 * How an assigned crew slot reads — always the whole day of the window's start date. Empty when
 * either end is missing or too short to hold a date and time.
 */
final class CrewWindow {

    private CrewWindow() {}

    static String label(String start, String end) {
        if (start == null || start.length() < 16 || end == null || end.length() < 16) return "";
        String day = start.substring(0, 10);
        return Format.calendarDayLabel(day) + " · " + Format.date(day + " 00:00:00") + " (whole day)";
    }
}
