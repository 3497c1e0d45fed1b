/*
 * Walks the first-run activity, which shows one step at a time in fragmentContainer: login,
 * notification topics, reading experience, and a subscribe step reached from the topics prompt.
 * Tests begin from the launcher intent and move between steps by clicking bound views. step and
 * row idle the main looper in 100 ms slices until the wanted fragment is resumed or the list row
 * is laid out. Registration and topic changes are checked both on the webservice and in
 * NotificationConfig or Prefs. The @Before method clears subscribed topics, so each test starts
 * with no topic marked as subscribed.
 */
package com.callavia.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.callavia.android.R;
import com.callavia.android.ScreenTest;
import com.callavia.android.databinding.ActivityLoginBinding;
import com.callavia.android.databinding.FragmentLoginBinding;
import com.callavia.android.databinding.FragmentNotificationsListBinding;
import com.callavia.android.databinding.FragmentReadingExperienceBinding;
import com.callavia.android.databinding.FragmentSubscribeBinding;
import com.callavia.android.databinding.ItemNotificationBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.fragments.onboarding.LoginFragment;
import com.callavia.android.fragments.onboarding.NotificationsListFragment;
import com.callavia.android.fragments.onboarding.ReadingExperienceFragment;
import com.callavia.android.fragments.onboarding.SubscribeFragment;
import com.callavia.android.global.NotificationConfig;
import com.callavia.android.models.Topic;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.Configuration;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingActivityTest extends ScreenTest {
    /**
     * Set by start; tests pause, resume or destroy it to drive lifecycle paths, such as the topic
     * reload on resume or answers that arrive after the screen has closed.
     */
    private ActivityController<OnboardingActivity> controller;

    @Before
    public void noSubscribedTopics() {
        // Unsubscribing every configured topic id stops a topic checked in one test from showing
        // as checked in the next.
        for (Topic topic : NotificationConfig.INSTANCE.getNotificationTopics())
            NotificationConfig.INSTANCE.removeSubscribedTopic(topic.getId());
    }

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    private void start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.callavia.android");
        // Fails early if the launcher entry names another activity, since every test here depends
        // on start.
        assertEquals(OnboardingActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so the first step can begin
        // loading at once.
        controller = Robolectric.buildActivity(OnboardingActivity.class, intent).setup();
    }

    /** Starts the app and skips the login step. */
    private FragmentNotificationsListBinding skipToNotifications() {
        start();
        FragmentLoginBinding.bind(step(LoginFragment.class)).bSkip.performClick();
        return FragmentNotificationsListBinding.bind(step(NotificationsListFragment.class));
    }

    /** Waits, letting the clock run, until the step shown is of the type; returns its view. */
    private View step(Class<? extends Fragment> type) {
        // The one-element array lets the lambda pass the found fragment back out, because captured
        // locals must be effectively final.
        Fragment[] shown = new Fragment[1];
        waitFor(() -> {
            // Advancing the looper clock lets pending fragment transactions and delayed posts run
            // between checks.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown[0] = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            // Requiring isResumed waits out the transition, so the returned view belongs to a step
            // that is fully shown.
            return type.isInstance(shown[0]) && shown[0].isResumed();
        });
        return shown[0].requireView();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String token() {
        // Reads the messaging token synchronously; getResult expects the task to have completed
        // already.
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    /** The row of the topic list at the position, once the list is loaded and laid out. */
    private static ItemNotificationBinding row(FragmentNotificationsListBinding list, int position) {
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The holder stays null until the adapter has its data and the list has laid out that
            // position.
            holder[0] = list.rvNotifications.findViewHolderForAdapterPosition(position);
            return holder[0] != null;
        });
        return ItemNotificationBinding.bind(holder[0].itemView);
    }

    @Test
    public void walksTheOnboardingFromTheLauncher() {
        start();
        FragmentLoginBinding login = FragmentLoginBinding.bind(step(LoginFragment.class));
        login.etEmail.setText("reader@example.com");
        login.etPassword.setText("reader-pass");
        login.bLogin.performClick();
        waitFor(() -> string(R.string.login_successful).equals(dialogMessage()));
        assertTrue(Prefs.isLoggedIn());
        // Dismissing the success dialog is what moves onboarding on to the topics step.
        pressDialogButton();

        FragmentNotificationsListBinding list = FragmentNotificationsListBinding.bind(step(NotificationsListFragment.class));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // With no stored token, the topics step asks before registering the device.
        assertEquals(string(R.string.not_registered_firebase_message), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Registration counts as done once the server knows the token and Prefs stores the same
        // one.
        waitFor(() -> webservice.isRegistered(token()) && token().equals(Prefs.getFirebaseToken()));
        // Position 1 is Sports in the configured list, and the @Before reset leaves it unchecked.
        ItemNotificationBinding sports = row(list, 1);
        assertEquals("Sports", sports.tvTopicName.getText().toString());
        assertFalse(sports.swTopic.isChecked());
        sports.swTopic.performClick();
        // The server subscription and the local subscribed state are awaited separately, because
        // they update at different times.
        waitFor(() -> webservice.topicsOf(token()).contains("sports"));
        waitFor(() -> NotificationConfig.INSTANCE.isSubscribed("sports"));

        list.bSave.performClick();
        FragmentReadingExperienceBinding reading = FragmentReadingExperienceBinding.bind(step(ReadingExperienceFragment.class));
        // Each reading choice writes Prefs at once. The 500 ms idle lets the first image swap
        // finish before the second tap.
        reading.tvEEdition.performClick();
        assertTrue(Prefs.isEEdition());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        reading.ivDigital.performClick();
        assertFalse(Prefs.isEEdition());
        // Saved within the image's 300 ms swap: the swap doesn't run on the closed screen.
        reading.bSave.performClick();
        assertTrue(controller.get().isFinishing());
        // Tearing the screen down and then idling lets any pending swap run against the destroyed
        // activity; the test only needs that run not to throw.
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void notificationRequestsFailingAfterTheStepClosedAreIgnored() {
        skipToNotifications();
        // Failing the notification endpoint makes both the registration and the topics reload come
        // back as errors.
        webservice.setFailing("/tncms/webservice/v1/app/notification", true);
        try {
            // Agreeing to register, then a topics reload on resume; both answers come after the
            // screen is gone.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // pause then resume triggers the topics reload, and the immediate teardown means both
            // error answers arrive after destroy.
            controller.pause().resume().pause().stop().destroy();
            // There is no state to wait for, so the test simply lets two seconds pass so that late
            // callbacks can land.
            long settled = System.currentTimeMillis() + 2000;
            waitFor(() -> System.currentTimeMillis() > settled);
        } finally {
            // Reset in finally so later tests get a working endpoint even if this one fails.
            webservice.setFailing("/tncms/webservice/v1/app/notification", false);
        }
    }

    @Test
    public void loginStepRequestsALinkAndOpensSignUp() {
        // Created here so that the link key and the later login use an account no other test has
        // touched.
        webservice.addUser("onboarding-link@example.com", "link-pass", "Link Reader");
        start();
        FragmentLoginBinding login = FragmentLoginBinding.bind(step(LoginFragment.class));
        login.etEmail.setText("onboarding-link@example.com");
        login.tvEmailLogin.performClick();
        waitFor(() -> string(R.string.email_link_success).equals(dialogMessage()));
        assertNotNull(webservice.instantLoginKey("onboarding-link@example.com"));
        pressDialogButton();

        // Sign-up opens the login screen; back with an account, the login step moves on by itself.
        login.tvSignUp.performClick();
        // The sign-up click has started LoginActivity; pausing onboarding puts it behind that
        // screen while launch builds it.
        controller.pause();
        ActivityController<LoginActivity> signUp = launch(LoginActivity.class);
        // The extra tells LoginActivity it was opened from onboarding.
        assertEquals(LoginActivity.FROM_ONBOARDING, signUp.get().getIntent().getStringExtra(LoginActivity.CALLED_FROM));
        ActivityLoginBinding screen = ActivityLoginBinding.bind(signUp.get().findViewById(R.id.clMain));
        screen.etEmail.setText("onboarding-link@example.com");
        screen.etPassword.setText("link-pass");
        screen.bLogin.performClick();
        waitFor(() -> string(R.string.login_successful).equals(dialogMessage()));
        pressDialogButton();
        assertTrue(signUp.get().isFinishing());
        // Resuming with an account now logged in makes the login step move on with no further
        // clicks.
        controller.resume();
        step(NotificationsListFragment.class);
    }

    @Test
    public void onlyHigherSegmentTopicsPromptSubscribingThroughLoginOrSubscribeStep() throws Exception {
        // Replaces the configured topics with one subscriber-segment topic, so the step can only
        // show that row or the subscribe prompt.
        List<Topic> topics = Configuration.getNotificationTopics();
        topics.clear();
        topics.add(new Gson().fromJson("{\"id\":\"premium\",\"name\":\"Premium\",\"segment\":\"subscriber\"}", Topic.class));
        // The device is registered and subscribed to premium on the server before onboarding
        // starts, so the list can later reflect the server's state.
        Prefs.setFirebaseToken("onboarding-device");
        APIService.registerADeviceToFirebase("onboarding-device", new Answer());
        waitFor(() -> webservice.isRegistered("onboarding-device"));
        APIService.subscribeUnSubscribeTopics("subscribe", "onboarding-device", "premium", new Answer());
        waitFor(() -> webservice.topicsOf("onboarding-device").contains("premium"));
        FragmentNotificationsListBinding list = skipToNotifications();
        // A reader who is not logged in gets the subscribe prompt instead of the premium row.
        waitFor(() -> list.clSubscribe.getVisibility() == View.VISIBLE);

        // Logged out, the prompt leads to the login step; going back returns to the topics step,
        // which shows the prompt again.
        list.bSubscribe.performClick();
        step(LoginFragment.class);
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        FragmentNotificationsListBinding back = FragmentNotificationsListBinding.bind(step(NotificationsListFragment.class));
        waitFor(() -> back.clSubscribe.getVisibility() == View.VISIBLE);

        // Once logged in, the same button leads to the subscribe step, which lists the two
        // configured offers.
        login("reader@example.com", "reader-pass");
        back.bSubscribe.performClick();
        FragmentSubscribeBinding subscribe = FragmentSubscribeBinding.bind(step(SubscribeFragment.class));
        waitFor(() -> subscribe.rvOffers.getAdapter() != null);
        assertEquals(2, subscribe.rvOffers.getAdapter().getItemCount());
        subscribe.bSkip.performClick();
        FragmentNotificationsListBinding again = FragmentNotificationsListBinding.bind(step(NotificationsListFragment.class));

        // A subscriber has the topic: the list shows instead of the prompt, with the server's state.
        AccessControl.setUserAccess(new JSONObject("{\"entitlements\":[{\"service_id\":\"digital\"}]}"));
        controller.pause().resume();
        ItemNotificationBinding premium = row(again, 0);
        assertEquals("Premium", premium.tvTopicName.getText().toString());
        // The checked state comes from the server subscription made at the start of the test.
        assertTrue(premium.swTopic.isChecked());
        assertEquals(View.GONE, again.clSubscribe.getVisibility());
    }

    @Test
    public void noConfiguredTopicsShowTheErrorAndMoveOn() {
        // With no topics configured, the step shows an error dialog and then moves on to reading
        // experience.
        Configuration.getNotificationTopics().clear();
        // A stored token is why no registration question appears in this test.
        Prefs.setFirebaseToken("onboarding-empty");
        skipToNotifications();
        waitFor(() -> string(R.string.no_notification_found).equals(dialogMessage()));
        pressDialogButton();
        step(ReadingExperienceFragment.class);
        // With a stored token the step asked nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
