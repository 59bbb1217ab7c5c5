package com.example.perjoda.busops;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.example.perjoda.App;
import com.example.perjoda.R;

import java.util.List;

import org.robolectric.shadows.ShadowActivity;

/** Test helpers for the bus-operations screens. */
final class Board {

    private Board() {}

    /** From the app's start: signs in and opens Bus operations from the Home Operations tab. */
    static Activity open(String user, String password) {
        Activity home = App.signIn(user, password);
        App.click(home, "Operations");
        App.click(home, "Bus operations");
        return App.next();
    }

    /** The texts of the list row titled {@code title}, joined with " | ", or null. */
    static String row(Activity list, String title) {
        RecyclerView rv = list.findViewById(R.id.list_recycler);
        for (int i = 0; i < rv.getChildCount(); i++) {
            List<String> texts = App.texts(rv.getChildAt(i));
            if (!texts.isEmpty() && texts.get(0).equals(title)) return String.join(" | ", texts);
        }
        return null;
    }

    /** The texts of the dialog or sheet shown last. */
    static String dialog() {
        return String.join(" | ", App.texts(App.dialog().getWindow().getDecorView()));
    }

    /** Hands the finished form's result back to the list that opened it with {@code intent}. */
    static void returnTo(Activity list, Intent intent, Activity form) {
        assertTrue(App.screen(form), form.isFinishing());
        ShadowActivity shadow = shadowOf(form);
        shadowOf(list).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        App.settle();
    }
}
