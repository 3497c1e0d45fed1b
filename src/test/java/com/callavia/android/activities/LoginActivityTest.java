/*
 * Drives the login screen under Robolectric. Each test opens the screen for a chosen caller, fills
 * the bound fields and clicks, then waits for the dialog text before checking what Prefs and
 * AccessControl now hold. Field checks show their dialog as soon as the click is made. Server
 * answers arrive later, so those tests poll with waitFor. The controller kept by open is what the
 * tests check for finishing, and what they tear down before reopening the screen.
 */
package com.callavia.android.activities;

import android.view.View;
import android.widget.TextView;

import com.callavia.android.R;
import com.callavia.android.ScreenTest;
import com.callavia.android.databinding.ActivityLoginBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.Configuration;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends ScreenTest {
    /**
     * Replaced by every open call, so isFinishing and the lifecycle calls always act on the screen
     * opened last.
     */
    private ActivityController<LoginActivity> controller;

    /**
     * Asks LoginActivity to start from caller() with the given origin, then builds it. The binding
     * comes from the clMain root so tests reach the fields by their generated names. The origin
     * changes what the screen shows, as opensAsTheCallerAsks checks with FROM_PROFILE and
     * FROM_SUBSCRIPTION.
     */
    private ActivityLoginBinding open(String from) {
        LoginActivity.newInstance(caller(), from);
        controller = launch(LoginActivity.class);
        return ActivityLoginBinding.bind(controller.get().findViewById(R.id.clMain));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void logsInAKnownAccount() {
        ActivityLoginBinding binding = open(LoginActivity.FROM_PROFILE);
        binding.etEmail.setText("subscriber@example.com");
        binding.etPassword.setText("subscriber-pass");
        binding.bLogin.performClick();
        // The success dialog only appears after the server has answered, so the test polls for its
        // text instead of asserting right after the click.
        waitFor(() -> string(R.string.login_successful).equals(dialogMessage()));
        assertTrue(Prefs.isLoggedIn());
        assertEquals("subscriber@example.com", Prefs.getUserName());
        // The login also loads this account's access, so subscriber status is already known when
        // the success dialog shows.
        assertTrue(AccessControl.isSubscriber());
        // The screen only finishes once the success dialog is dismissed, so isFinishing is checked
        // after the press.
        pressDialogButton();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void checksTheFieldsThenShowsTheServersMessage() {
        ActivityLoginBinding binding = open(LoginActivity.FROM_PROFILE);
        binding.etEmail.setText("reader@example.com");
        // The checks run in order: a missing password gives complete_fields, then a malformed
        // email gives email_invalid, and only a well-formed pair is sent to the server.
        binding.bLogin.performClick();
        assertEquals(string(R.string.complete_fields), dialogMessage());
        binding.etEmail.setText("reader.example.com");
        binding.etPassword.setText("reader-pass");
        binding.bLogin.performClick();
        assertEquals(string(R.string.email_invalid), dialogMessage());
        binding.etEmail.setText("reader@example.com");
        binding.etPassword.setText("wrong-pass");
        binding.bLogin.performClick();
        // A server-side refusal shows the server's own message text rather than a string resource,
        // and stores no login.
        waitFor(() -> "Invalid username or password".equals(dialogMessage()));
        assertFalse(Prefs.isLoggedIn());
    }

    @Test
    public void signsUpThenLogsIn() {
        ActivityLoginBinding binding = open(LoginActivity.FROM_PROFILE);
        // Tapping create account switches the screen to sign-up mode, which shows the
        // confirm-password field.
        binding.tvCreateAccount.performClick();
        assertEquals(View.VISIBLE, binding.layoutTextInputConfirmPassword.getVisibility());
        binding.etEmail.setText("signup@example.com");
        binding.etPassword.setText("signup-pass");
        // A confirm value one letter short trips the match check before any request is made.
        binding.etConfirmPassword.setText("signup-pas");
        binding.bLogin.performClick();
        assertEquals(string(R.string.fields_dont_match), dialogMessage());
        binding.etConfirmPassword.setText("signup-pass");
        binding.bLogin.performClick();
        waitFor(() -> string(R.string.login_successful).equals(dialogMessage()));
        assertEquals("signup@example.com", Prefs.getUserName());
        // A freshly created account has no entitlement, so it is not treated as a subscriber.
        assertFalse(AccessControl.isSubscriber());
    }

    @Test
    public void sendsALoginLink() {
        ActivityLoginBinding binding = open(LoginActivity.FROM_PROFILE);
        assertEquals(View.VISIBLE, binding.tvEmailLogin.getVisibility());
        // With the email field empty, the link button only asks for an email.
        binding.tvEmailLogin.performClick();
        assertEquals(string(R.string.enter_email_login_link), dialogMessage());
        binding.etEmail.setText("reader@example.com");
        binding.tvEmailLogin.performClick();
        waitFor(() -> string(R.string.email_link_success).equals(dialogMessage()));
        // The request leaves a login key on the server for that address, which shows the call
        // reached the service.
        assertTrue(webservice.instantLoginKey("reader@example.com") != null);
    }

    @Test
    public void opensAsTheCallerAsks() throws Exception {
        // The configuration ties a prompt to the login action (5).
        Configuration.getPrompts().add(new Gson().fromJson("{\"action_id\":5,\"message\":\"Turn on alerts\"}", Configuration.Prompt.class));
        // Logging in first means the profile-origin screen opens straight into its logged-in state
        // rather than the form.
        login("reader@example.com", "reader-pass");
        open(LoginActivity.FROM_PROFILE);
        assertEquals("Turn on alerts", dialogMessage());
        // The first dialog shown is the login success message and the latest is the configured
        // prompt, so the prompt is stacked over it.
        assertEquals(string(R.string.login_successful), ((TextView) ShadowDialog.getShownDialogs().get(0).findViewById(android.R.id.message)).getText().toString());
        // The first screen is taken down fully before reopening, so its dialogs and controller do
        // not leak into the second half.
        controller.pause().stop().destroy();

        ActivityLoginBinding binding = open(LoginActivity.FROM_SUBSCRIPTION);
        // When opened from subscription, the email is prefilled with the logged-in user, sign-up
        // is hidden and no dialog is shown.
        assertEquals("reader@example.com", binding.etEmail.getText().toString());
        assertEquals(View.GONE, binding.tvCreateAccount.getVisibility());
        assertEquals(null, dialogMessage());
    }
}
