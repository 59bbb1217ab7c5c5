package com.example.perjoda.schedules;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.perjoda.App;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Steps the schedules tests share: reaching the screens as the ops manager, and finding fields by their hint. */
final class Screens {

    private Screens() {}

    /** Signs in as the ops manager and opens the Home tile with this title. */
    static Activity fromHome(String tile) {
        Activity home = App.signIn("opsmanager", "Ops@12345");
        App.click(home, tile);
        return App.next();
    }

    /** Opens Schedules from Home, then the planning tool with this title from its "More" menu. */
    static Activity fromSchedules(String tool) {
        Activity list = fromHome("Schedules");
        list.findViewById(com.example.perjoda.R.id.header_action2).performClick();
        App.settle();
        App.click(list, tool);
        return App.next();
    }

    /** The text field under the TextInputLayout with this hint, in the latest dialog or else the activity. */
    static EditText field(Activity activity, String hint) {
        for (TextInputLayout layout : all(root(activity), TextInputLayout.class)) {
            if (layout.isShown() && hint.contentEquals(layout.getHint())) return layout.getEditText();
        }
        throw new AssertionError("no field " + hint + " on " + screen(activity));
    }

    /** The activity's texts once a snackbar has had time to show: one left from before may first slide away. */
    static String snack(Activity activity) {
        App.settle(Duration.ofSeconds(1));
        return App.screen(activity);
    }

    /** Closes the sheet or dialog on top, as the back key does. */
    static void close() {
        App.dialog().cancel();
        App.settle();
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static View root(Activity activity) {
        Dialog dialog = App.dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** What the user reads: the latest dialog if one shows, else the activity. */
    static String screen(Activity activity) {
        return String.join(" | ", App.texts(root(activity)));
    }

    static JSONObject last(String table) {
        List<JSONObject> rows = App.server.db().table(table);
        assertNotNull(rows);
        return rows.get(rows.size() - 1);
    }
}
