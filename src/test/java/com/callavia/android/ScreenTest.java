package com.callavia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingStandIn;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.Configuration;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: each test starts from the shipped configuration, no access rules or
 * entitlements, and no billing purchase or ad shown.
 */
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ScreenTest extends WebserviceTest {
    @Before
    public void freshState() throws Exception {
        reset(Configuration.class, "settings");
        reset(AccessControl.class, "rules");
        AccessControl.setUserAccess(null);
        BillingStandIn.reset();
        InterstitialAd.clearShown();
    }

    private static void reset(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The message of the dialog shown last, once the main looper has run. */
    public static String dialogMessage() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses the button of the dialog shown last. */
    public static void pressDialogButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A screen of another app part, to start the screen under test from. */
    public static Activity caller() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the activity that the last startActivity asked for, as Android would. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
