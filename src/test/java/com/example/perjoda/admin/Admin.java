package com.example.perjoda.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.util.TokenStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** Steps the administration tests share. */
final class Admin {

    private Admin() {}

    /** Signs in as the admin and opens the Administration tile of the Operations tab. */
    static Activity open(String tile) {
        Activity home = App.signIn("admin", "Admin@123");
        App.click(home, "Operations");
        App.click(home, tile);
        return App.next();
    }

    /** Signs out and goes from the app's start through LoginActivity; returns the login screen. */
    static Activity login(String username, String password) {
        TokenStore.clear(App.context());
        while (App.started() != null) { }
        Activity login = App.launch();
        login.<TextView>findViewById(R.id.login_username).setText(username);
        login.<TextView>findViewById(R.id.login_password).setText(password);
        login.findViewById(R.id.login_button).performClick();
        App.settle();
        return login;
    }

    /** Signs in as another account at its next sign-in and returns where the app lands. */
    static Activity signIn(String username, String password) {
        login(username, password);
        return App.next();
    }

    /** Types into the list's search box and waits out its debounce. */
    static void search(Activity list, String text) {
        list.<TextView>findViewById(R.id.list_search).setText(text);
        App.settle(Duration.ofMillis(400));
    }

    /** Picks the option from an exposed dropdown as a tap on its list would. */
    static void pick(Activity form, int id, String label) {
        AutoCompleteTextView view = form.findViewById(id);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (!label.equals(String.valueOf(view.getAdapter().getItem(i)))) continue;
            view.setText(label, false);
            view.getOnItemClickListener().onItemClick(null, null, i, i);
            App.settle();
            return;
        }
        throw new AssertionError("no " + label);
    }

    /** Asserts that the screen (or, given a dialog, the dialog) shows each text. */
    static void has(Activity activity, String... texts) {
        String screen = App.dialog() != null ? dialog() : App.screen(activity);
        for (String text : texts) assertTrue(text + " not in " + screen, screen.contains(text));
    }

    /** The "when" the activity log shows for an audit row. */
    static String when(Activity log, int auditId) {
        return ReflectionHelpers.callInstanceMethod(log, "when", ReflectionHelpers.ClassParameter.from(String.class,
                App.server.db().find("audit", auditId).optString("created_at")));
    }

    static void lacks(Activity activity, String text) {
        assertFalse(text + " in " + App.screen(activity), App.screen(activity).contains(text));
    }

    static void type(Activity activity, int id, String text) {
        activity.<TextView>findViewById(id).setText(text);
    }

    static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /** The texts of the sheet or dialog shown last. */
    static String dialog() {
        return String.join(" | ", App.texts(App.dialog().getWindow().getDecorView()));
    }

    static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    static JSONObject account(String username) {
        return App.server.db().accountByUsername(username);
    }
}
