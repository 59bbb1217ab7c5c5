/*
 * Robolectric tests of where the app goes at launch. setUp starts the App harness and tearDown
 * stops it. Each test first calls offer to write an update offer into the stub server's settings,
 * then launches the app and checks which activity comes up. The tests also check what the update
 * screen shows, which intent its buttons start, and where it leads next.
 */
package com.example.perjoda.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.perjoda.App;
import com.example.perjoda.R;
import com.example.perjoda.stub.Res;
import com.example.perjoda.ui.conductor.ConductorHomeActivity;
import com.example.perjoda.ui.login.LoginActivity;
import com.example.perjoda.ui.update.UpdateActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    /**
     * Overwrites the server's update settings. The text asserted in the second test shows the
     * installed build as 1.0.0.18. So 18 here offers nothing new and 19 offers an update.
     */
    private static void offer(int versionCode, boolean required) {
        JSONObject s = App.server.db().settings();
        Res.put(s, "latest_version_code", versionCode);
        Res.put(s, "latest_version", "1.0.1");
        Res.put(s, "update_required", required);
        Res.put(s, "release_notes", "Faster sign-in");
        Res.put(s, "download_url", "https://example.com/perjoda.apk");
    }

    @Test
    public void splashRoutesToLoginWithoutSessionAndToHomeRoutersPickWithOne() {
        // The offered code is the same as the installed one, so launch is expected to go straight
        // on. It reaches login without a session and the conductor home after signing in.
        offer(18, false);
        assertEquals(LoginActivity.class, App.launch().getClass());
        App.signIn("conductor", "Conductor@123");
        assertEquals(ConductorHomeActivity.class, App.launch().getClass());
    }

    @Test
    public void newerVersionOpensUpdateAndLaterGoesOn() {
        offer(19, false);
        Activity update = App.launch();
        assertEquals(UpdateActivity.class, update.getClass());
        String screen = App.screen(update);
        // The whole screen text is the assert message, so a failure prints what was shown. A
        // non-required offer must not show the "Required update" label.
        assertTrue(screen, screen.contains("PERJODA 1.0.1 is ready to install. You have 1.0.0.18.")
                && screen.contains("Faster sign-in") && !screen.contains("Required update"));
        App.click(update, "Update now");
        // Update now is expected to start a VIEW intent for the download URL from the settings.
        Intent download = App.started();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://example.com/perjoda.apk", download.getDataString());
        App.click(update, "Later");
        // With no session, Later continues to login.
        assertEquals(LoginActivity.class, App.next().getClass());
    }

    @Test
    public void requiredUpdateKeepsTheUserOnIt() {
        // Signing in first shows that even with a session, a required offer still shows the update
        // screen.
        App.signIn("opsmanager", "Ops@12345");
        offer(19, true);
        Activity update = App.launch();
        assertEquals(UpdateActivity.class, update.getClass());
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_required_badge).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.btn_later).getVisibility());
        // Back must leave nothing started: settle runs the posted work, and the null from started
        // shows that no next screen was opened.
        update.onBackPressed();
        App.settle();
        assertNull(App.started());
    }
}
