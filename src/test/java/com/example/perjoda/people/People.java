package com.example.perjoda.people;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.util.TokenStore;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/** Steps the people tests share: open a module from Home, fill a form, return it to its list. */
final class People {

    private People() {}

    /** Signs in from the app's start and opens the Operations tile with this title. */
    static Activity module(String user, String password, String tile) {
        Activity home = App.signIn(user, password);
        App.click(home, "Operations");
        App.click(home, tile);
        return App.next();
    }

    /** Types into the list's search box and waits out its debounce. */
    static void search(Activity list, String text) {
        type(list, R.id.list_search, text);
        App.settle(Duration.ofMillis(400));
    }

    /** Taps the sheet's action row with this label, not a detail row of the same text. */
    static void action(String label) {
        // Touchables list children before their parents: the first one holding the label is the row.
        for (View v : App.dialog().getWindow().getDecorView().getTouchables()) {
            if (App.find(v, label) != null) {
                v.performClick();
                App.settle();
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }

    /** Asserts the screen (or the dialog over it) shows each text. */
    static void sees(Activity activity, String... texts) {
        View root = App.dialog() != null ? App.dialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
        List<String> shown = App.texts(root);
        for (String text : texts) assertTrue(text + " not in " + shown, shown.contains(text));
    }

    /** Taps the FAB, or the sheet's action, and returns the form it opens. */
    static Activity form(Activity list, String action) {
        App.click(list, action);
        return App.next();
    }

    static void type(Activity form, int id, String text) {
        form.<TextView>findViewById(id).setText(text);
    }

    /** Picks the dropdown choice as a tap on it would. */
    static void pick(Activity form, int id, String label) {
        AutoCompleteTextView view = form.findViewById(id);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (label.equals(view.getAdapter().getItem(i))) {
                view.setText(label, false);
                view.getOnItemClickListener().onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** Taps Save on the form; if it finished, hands its result back to the list as the system would. */
    static void save(Activity list, Activity form) {
        App.click(form, "Save");
        if (form.isFinishing()) back(list, form);
    }

    static void back(Activity list, Activity form) {
        ShadowActivity shadow = shadowOf(form);
        shadowOf(list).receiveResult(form.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        App.settle();
    }

    /** Clears the stored session, as a fresh install would, and signs in; returns the login screen if refused. */
    static Activity signInAgain(String user, String password) {
        TokenStore.clear(App.context());
        Activity login = App.launch();
        login.<TextView>findViewById(R.id.login_username).setText(user);
        login.<TextView>findViewById(R.id.login_password).setText(password);
        login.findViewById(R.id.login_button).performClick();
        App.settle();
        return login.isFinishing() ? App.next() : login;
    }

    static JSONObject byName(String table, String name) {
        for (JSONObject row : App.server.db().table(table)) {
            if (name.equals(row.optString("name"))) return row;
        }
        return null;
    }

    static JSONObject account(String username) {
        JSONObject a = App.server.db().accountByUsername(username);
        assertNotNull(username, a);
        return a;
    }
}
