/*
 * Tests TokenStore, HomeRouter and SessionGuard directly on the Robolectric context, using
 * sessions saved by hand. It checks four rules. A permission key counts for has only once the
 * scheduling feature is on. A read-only session keeps its keys but loses write rights. A pending
 * password change is routed ahead of Home. SessionGuard takes a 403 only when its data flags a
 * password change, while a 423 signs out with a lock message.
 */
package com.example.perjoda.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.example.perjoda.App;
import com.example.perjoda.api.ApiResult;
import com.example.perjoda.ui.home.HomeActivity;
import com.example.perjoda.ui.home.HomeRouter;
import com.example.perjoda.ui.login.ChangePasswordActivity;
import com.example.perjoda.ui.login.LoginActivity;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    private final Context ctx = App.context();

    private void session(String role, boolean readOnly) {
        // Only the role and the read-only flag vary between sessions. The token, id, names and
        // remaining field are fixed.
        TokenStore.save(ctx, "t", 1, "A B", "ab", "", role, role, readOnly);
    }

    @Test
    public void permissionsFollowTheSchedulingFlagAndReadOnly() throws Exception {
        session("dispatcher", false);
        TokenStore.savePermissions(ctx, new JSONArray(List.of("dispatch.view", "busops.record")));
        TokenStore.saveFeatures(ctx, new JSONObject());
        // Without the scheduling feature, has rejects the key while granted and canWrite accept
        // it.
        assertFalse(TokenStore.has(ctx, "dispatch.view"));
        assertTrue(TokenStore.granted(ctx, "dispatch.view"));
        assertTrue(TokenStore.canWrite(ctx, "busops.record"));
        TokenStore.saveFeatures(ctx, new JSONObject("{\"scheduling\":true}"));
        assertTrue(TokenStore.has(ctx, "dispatch.view"));
        session("dispatcher", true);
        // Read-only keeps the key for has but refuses writes.
        assertFalse(TokenStore.canWrite(ctx, "busops.record"));
        assertTrue(TokenStore.has(ctx, "busops.record"));
        // Saving null permissions leaves the session with no keys.
        TokenStore.savePermissions(ctx, null);
        assertFalse(TokenStore.has(ctx, "busops.record"));
    }

    @Test
    public void homeRouterPutsThePasswordChangeFirst() {
        session("conductor", false);
        TokenStore.setMustChangePassword(ctx, true);
        assertEquals(ChangePasswordActivity.class.getName(), HomeRouter.home(ctx).getComponent().getClassName());
        // With an empty role and no pending change, the router sends the user to HomeActivity.
        session("", false);
        TokenStore.setMustChangePassword(ctx, false);
        assertEquals(HomeActivity.class.getName(), HomeRouter.home(ctx).getComponent().getClassName());
    }

    @Test
    public void guardForcesThePasswordChangeOnlyOn403WithTheFlag() throws Exception {
        session("staff", false);
        Activity host = Robolectric.setupActivity(LoginActivity.class);
        // Takes the intent left by setting up the login activity, so the null check below sees
        // only what the guard starts.
        App.started();
        // A plain 403 is not handled: the guard returns false and starts nothing.
        assertFalse(SessionGuard.handle(host, new ApiResult(false, "No access", new JSONObject(), 403)));
        assertNull(App.started());
        // With must_change_password set, the guard handles the 403, opens the change-password
        // screen and stores the flag.
        assertTrue(SessionGuard.handle(host, new ApiResult(false, "Change it",
                new JSONObject("{\"must_change_password\":true}"), 403)));
        assertEquals(ChangePasswordActivity.class.getName(), App.started().getComponent().getClassName());
        assertTrue(TokenStore.mustChangePassword(ctx));
        // A 423 with no message and no data is still handled. The login intent carries the lock
        // text, and the session is cleared.
        assertTrue(SessionGuard.handle(host, new ApiResult(false, "", null, 423)));
        assertEquals("Your account has been locked. Contact your administrator.",
                App.started().getStringExtra(LoginActivity.EXTRA_MESSAGE));
        assertFalse(TokenStore.isLoggedIn(ctx));
    }
}
