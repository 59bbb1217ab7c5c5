/*
 * Builds the single launch Intent for the signed-in user from stored session state, checking a
 * pending password change before role.
 */
package com.example.perjoda.ui.home;

import android.content.Context;
import android.content.Intent;

import com.example.perjoda.ui.conductor.ConductorHomeActivity;
import com.example.perjoda.ui.login.ChangePasswordActivity;
import com.example.perjoda.util.TokenStore;

/** Picks the landing screen for the signed-in user; a pending password change comes first. */
public final class HomeRouter {
    private HomeRouter() {}

    public static Intent home(Context ctx) {
        if (TokenStore.mustChangePassword(ctx)) {
            return new Intent(ctx, ChangePasswordActivity.class);
        }
        // A literal-first equals lets a missing role fall through to the general home instead of
        // throwing.
        if ("conductor".equals(TokenStore.getRole(ctx))) {
            return new Intent(ctx, ConductorHomeActivity.class);
        }
        return new Intent(ctx, HomeActivity.class);
    }
}
