package com.callavia.android.activities;

import android.content.Intent;
import android.view.View;

import com.callavia.android.R;
import com.callavia.android.ScreenTest;
import com.callavia.android.databinding.ActivityLoginBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.utilities.AccessControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends ScreenTest {
    private ActivityController<LoginActivity> controller;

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
        waitFor(() -> string(R.string.login_successful).equals(dialogMessage()));
        assertTrue(Prefs.isLoggedIn());
        assertEquals("subscriber@example.com", Prefs.getUserName());
        assertTrue(AccessControl.isSubscriber());
        pressDialogButton();
        assertTrue(controller.get().isFinishing());
    }
}
