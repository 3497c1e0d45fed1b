/*
 * Shows the notification topics screen, used both inside onboarding and from elsewhere: the header
 * text comes from remote navigation config when present, and each resume checks whether a Firebase
 * token is registered. Without one it offers registration in a dialog; either way it requests the
 * subscribed topics, then updateUI chooses between a subscribe prompt, an error dialog for no
 * topics, and a topic list, all based on NotificationConfig. A progress dialog on the BaseActivity
 * host is shown when topics are requested and hidden in updateUI or on failure. When the host is
 * not an OnboardingActivity, the save button is hidden and the adapter is told through
 * isFromProfile.
 */
package com.callavia.android.fragments.onboarding;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.callavia.android.R;
import com.callavia.android.activities.BaseActivity;
import com.callavia.android.activities.LoginActivity;
import com.callavia.android.activities.SubscribeActivity;
import com.callavia.android.adapters.NotificationAdapter;
import com.callavia.android.databinding.FragmentNotificationsListBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.dialogs.DialogSimpleMessage;
import com.callavia.android.global.NotificationConfig;
import com.callavia.android.models.Navigation;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class NotificationsListFragment extends OnboardingFragment {

    private FragmentNotificationsListBinding binding;
    /**
     * Recomputed on every resume from whether an OnboardingActivity is attached; it picks the
     * screen name and is passed to the adapter.
     */
    private boolean isFromProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = FragmentNotificationsListBinding.inflate(inflater, container, false);

        Navigation.NotificationPage navigation = new Navigation.NotificationPage();
        if (Configuration.getNavigation() != null && Configuration.getNavigation().notification != null) {
            navigation = Configuration.getNavigation().notification;
        }

        if (navigation.header_title != null && !navigation.header_title.isEmpty()) {
            binding.tvHeader.setText(navigation.header_title);
        }

        if (navigation.header_description != null && !navigation.header_description.isEmpty()) {
            binding.tvHeaderDescription.setText(navigation.header_description);
        }

        // Save appears only inside onboarding and advances to position 5.
        binding.bSave.setVisibility(onboardingActivity == null ? View.GONE : View.VISIBLE);
        binding.bSave.setOnClickListener(v -> showNextFragment(5));

        binding.rvNotifications.setLayoutManager(new LinearLayoutManager(requireContext()));

        binding.tvHeader.setTextColor(Configuration.getSectionHeaderColor());
        binding.tvHeaderDescription.setTextColor(Configuration.getSectionTextColor());

        Utility.setSelectedButtonColors(binding.bSave);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        isFromProfile = onboardingActivity == null;

        AnalyticsCollector.sendScreenEvent(isFromProfile ? "Settings (Notifications)" : "Notifications");
        // Checked on each resume, so the registration dialog returns every time the screen comes
        // back while no token is registered.
        if (!Prefs.isFirebaseTokenRegistered()) {
            showNotRegisteredDialog();
        } else {
            loadSubscribedTopics();
        }
    }

    private void showNotRegisteredDialog() {
        // Not cancelable, so the dialog is closed only by choosing yes or no.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
        alertDialog.setMessage(R.string.not_registered_firebase_message);
        alertDialog.setCancelable(false);
        // Yes fetches the messaging token asynchronously; a failed fetch shows the exception text
        // in a toast, a fetched token is registered with the backend, stored in Prefs on success,
        // and the topics are requested again.
        alertDialog.setPositiveButton(R.string.yes, (dialog, which) ->
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                if (getActivity() != null) requireActivity().runOnUiThread(() ->
                                        Toast.makeText(requireContext(),
                                                task.getException().getLocalizedMessage(),
                                                Toast.LENGTH_SHORT).show());
                                return;
                            }

                            // Get the messaging token
                            final String token = task.getResult();
                            APIService.registerADeviceToFirebase(token, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                                    Prefs.setFirebaseToken(token);
                                    loadSubscribedTopics();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                                    if (getActivity() != null) requireActivity().runOnUiThread(() ->
                                            Toast.makeText(requireContext(),
                                                            throwable.getLocalizedMessage(),
                                                            Toast.LENGTH_SHORT)
                                                    .show());
                                }
                            });
                        }));

        // No just closes the dialog without registering.
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.show();

        // Topics are requested at once whatever the user picks, with the token Prefs holds now;
        // the yes path requests them a second time after registering.
        loadSubscribedTopics();
    }

    /**
     * Hides the progress shown by loadSubscribedTopics, then tests three cases in order: only
     * higher-segment topics, no topics at all, otherwise the list.
     */
    private void updateUI() {
        ((BaseActivity) getActivity()).hideProgressDialog();

        if (NotificationConfig.INSTANCE.hasOnlyHigherSegmentTopics()) {
            binding.clSubscribe.setVisibility(View.VISIBLE);
            Utility.setSelectedButtonColors(binding.bSubscribe);

            binding.ivSubscribe.setBackgroundTintList(ColorStateList.valueOf(Configuration.getButtonColor()));
            binding.ivSubscribe.setColorFilter(Configuration.getButtonTextColor());

            // Outside onboarding this launches the subscribe flow; inside it goes to position 2
            // for a logged-in user and position 0 otherwise.
            binding.bSubscribe.setOnClickListener(v -> {
                if (onboardingActivity == null) {
                    SubscribeActivity.launchSubscribeFlow(requireContext(), LoginActivity.FROM_PAYWALL);
                } else {
                    showNextFragment(Prefs.isLoggedIn() ? 2 : 0);
                }
            });
        } else if (NotificationConfig.INSTANCE.getNotificationTopics().isEmpty()) {
            binding.clSubscribe.setVisibility(View.GONE);
            // The dismiss callback targets position 5, but showNextFragment does nothing when the
            // host is not an OnboardingActivity.
            DialogSimpleMessage.create(getString(R.string.error), getString(R.string.no_notification_found), () -> showNextFragment(5), getChildFragmentManager());
        } else {
            binding.clSubscribe.setVisibility(View.GONE);
            // A new adapter is attached on each successful load, so every resume rebuilds the
            // list.
            binding.rvNotifications.setAdapter(new NotificationAdapter(requireContext(), isFromProfile));
        }
    }

    private void loadSubscribedTopics() {
        if (getActivity() != null) ((BaseActivity) getActivity()).showProgressDialog();
        // The response body is not read; updateUI works from NotificationConfig. Updates are
        // posted to the UI thread and skipped once the fragment has no activity.
        APIService.getSubscribedTopics("topics", Prefs.getFirebaseToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                if (getActivity() != null) {
                    requireActivity().runOnUiThread(() -> updateUI());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                // As on success, nothing is shown once the fragment has detached.
                if (getActivity() != null) requireActivity().runOnUiThread(() -> {
                    Toast.makeText(requireContext(),
                                    throwable.getLocalizedMessage(),
                                    Toast.LENGTH_SHORT)
                            .show();
                    // Checked again because the runnable runs later, after the outer check.
                    if (getActivity() != null)
                        ((BaseActivity) getActivity()).hideProgressDialog();
                });
            }
        });
    }
}
