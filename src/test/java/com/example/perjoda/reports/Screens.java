package com.example.perjoda.reports;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Db;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

/** Steps and sums shared by the report tests. */
final class Screens {

    private Screens() {}

    /** Signs in and opens the Reports tab of Home. */
    static Activity reports(String user, String pass) {
        Activity home = App.signIn(user, pass);
        App.click(home, "Reports");
        return home;
    }

    /** Taps a tile of Home's Reports tab and opens the screen it starts. */
    static Activity open(Activity home, String tile) {
        App.click(home, tile);
        return App.next();
    }

    /** Picks a preset of the screen's date range. */
    static void range(Activity screen, String preset) {
        screen.findViewById(R.id.list_range).performClick();
        App.settle();
        App.click(screen, preset);
    }

    /** Taps the filter chip with this label. */
    static void chip(Activity screen, String label) {
        App.find(screen.findViewById(R.id.list_chips), label).performClick();
        App.settle();
    }

    /** The value shown by the summary tile with this label. */
    static String tile(Activity screen, String label) {
        View view = App.find(screen.findViewById(R.id.list_summary), label);
        assertNotNull("no tile " + label + " on " + App.screen(screen), view);
        return ((TextView) ((View) view.getParent()).findViewById(R.id.tile_value)).getText().toString();
    }

    /** Types into the text fields of the dialog shown last, in order. */
    static void type(String... values) {
        List<EditText> fields = new ArrayList<>();
        inputs(App.dialog().getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    private static void inputs(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) inputs(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static List<JSONObject> rows(String table, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : App.server.db().table(table)) {
            if (keep.test(row)) out.add(row);
        }
        return out;
    }

    static double sum(List<JSONObject> rows, String key) {
        double total = 0;
        for (JSONObject row : rows) total += row.optDouble(key, 0);
        return total;
    }

    /** Rows whose day (the key's date, or the operational day of its time) lies within from..to. */
    static Predicate<JSONObject> within(String key, String from, String to) {
        return row -> {
            String day = row.optString(key);
            day = day.length() > 10 ? Db.opDayOf(day) : day;
            return day.compareTo(from) >= 0 && day.compareTo(to) <= 0;
        };
    }

    /** A canvas that keeps the rounded rectangles and texts drawn on it. */
    static final class Recorder extends Canvas {
        final List<RectF> bars = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            bars.add(new RectF(rect));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        }
    }
}
