/*
 * Runs the login step of onboarding: the user enters an email and password, the fragment validates
 * them, calls the authentication API, stores the returned user, auth token and assertion URL in
 * Prefs, sends login analytics, then fetches entitlements before showing a success dialog that
 * moves the host to position 3. Skip jumps to position 3 without logging in, sign-up goes to
 * position 1, and a separate button asks the server to email a login link. A progress indicator
 * stays up from the login request until the entitlements call returns or any step fails. On
 * resume, a user who is already subscribed or logged in is moved on automatically.
 */
package com.callavia.android.fragments.onboarding;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.segment.analytics.kotlin.core.compat.Builders;
import com.callavia.android.R;
import com.callavia.android.activities.ExternalWebViewActivity;
import com.callavia.android.activities.LoginActivity;
import com.callavia.android.databinding.FragmentLoginBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.dialogs.DialogSimpleMessage;
import com.callavia.android.models.Navigation;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.AppController;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.PromptSetup;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LoginFragment extends OnboardingFragment {

    /**
     * Set in onCreateView; every click handler and network callback reads the input fields and
     * views through it.
     */
    private FragmentLoginBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentLoginBinding.inflate(inflater, container, false);

        // Starts from an empty default so the description falls back to the formatted string
        // resource when the remote navigation config, or its login_subscribe part, is absent.
        Navigation.LoginSubscribe loginSubscribe = new Navigation.LoginSubscribe();
        if (Configuration.getNavigation() != null && Configuration.getNavigation().login_subscribe != null) {
            loginSubscribe = Configuration.getNavigation().login_subscribe;
        }

        if (loginSubscribe.login_description != null && !loginSubscribe.login_description.isEmpty()) {
            binding.tvLoginDescription.setText(loginSubscribe.login_description);
        } else {
            // The description template gets the app name as its format argument.
            binding.tvLoginDescription.setText(String.format(Locale.getDefault(), getString(R.string.login_description), getString(R.string.app_name)));
        }

        // ORs the underline flag into the existing paint flags so other text flags are kept.
        binding.tvForgotPassword.setPaintFlags(binding.tvForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        binding.tvForgotPassword.setOnClickListener(v -> {
            String url = "https://newspaper.example//users/forgot";
            ExternalWebViewActivity.create(requireActivity(), url);
        });

        binding.tvSignUp.setPaintFlags(binding.tvSignUp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        binding.tvSignUp.setOnClickListener(v -> showNextFragment(1));

        binding.ivTop.setBackgroundTintList(ColorStateList.valueOf(Configuration.getButtonColor()));
        binding.ivTop.setColorFilter(Configuration.getButtonTextColor());

        Utility.setSelectedButtonColors(binding.bLogin);
        Utility.setUnselectedButtonColors(binding.bSkip);

        // Skipping reports a tutorial completion with af_success false and moves straight to
        // position 3 without any login.
        binding.bSkip.setOnClickListener(v -> {
            Map<String,Object> payload = new HashMap<>();
            payload.put("af_success", false);
            payload.put("af_tutorial_id", 0);
            payload.put("af_content", "User login");
            AnalyticsCollector.sendAppsFlyerEvent(requireContext(), "af_tutorial_completion", payload);
            showNextFragment(3);
        });

        // The af_success true event is sent before authenticate() validates the fields, so it is
        // also reported when validation rejects the input and no request is made.
        binding.bLogin.setOnClickListener(v -> {

            Map<String,Object> payload = new HashMap<>();
            payload.put("af_success", true);
            payload.put("af_tutorial_id", 0);
            payload.put("af_content", "User login");
            AnalyticsCollector.sendAppsFlyerEvent(requireContext(), "af_tutorial_completion", payload);

            authenticate();
        });

        binding.tvEmailLogin.setOnClickListener(v -> sendEmailLoginLink());
        // The email-link option is shown only when the site experiment model enables it.
        binding.tvEmailLogin.setVisibility(Configuration.getSiteExpModel().showRequestLoginLinkButton() ? View.VISIBLE : View.GONE);

        return binding.getRoot();
    }

    /**
     * Checks run in order: an empty email or password stops first, then a badly formed email, each
     * with its own message and no request. Progress is shown before the call and is hidden only by
     * a failure path here or by loadUserEntitlements.
     */
    private void authenticate() {

        String username = binding.etEmail.getText().toString();
        String password = binding.etPassword.getText().toString();

        if (username.isEmpty() || password.isEmpty()) {
            showErrorDialog(getString(R.string.complete_fields));
            return;
        }

        if (!Utility.isValidEmail(username)) {
            showErrorDialog(getString(R.string.email_invalid));
            return;
        }

        showProgress();
        Utility.hideKeyboard(requireActivity());

        // Any missing key in the response throws and lands in the catch below; values saved to
        // Prefs before that point stay saved, so a response without "authtoken" still leaves the
        // user and assertion URL stored.
        APIService.authenticateUser(username, password, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    String id = response.getString("id");
                    String screenName = response.getString("screen_name");
                    String authAssertionUrl = response.getString("auth_assertion_url");

                    Prefs.saveUser(username, id, screenName);
                    Prefs.setAuthAssertionUrl(authAssertionUrl);
                    // Runs only after the assertion URL has been written to Prefs.
                    Utility.loadAssertionUrlInBackground(requireContext());

                    //cache authToken
                    JSONObject authTokenJson = response.getJSONObject("authtoken");
                    Prefs.setAuthToken(
                            authTokenJson.getString("value"),
                            authTokenJson.getLong("expires")
                    );

                    //send a login event
                    AnalyticsCollector.loginUser(requireContext(), LoginActivity.FROM_ONBOARDING);
                    AnalyticsCollector.sendGoogleEvent("user_action", "login", "onboarding");
                    AnalyticsCollector.sendSegmentEvent("Logged In", Builders.buildJsonObject(builder -> builder
                            .put("username", screenName)
                            .put("email", username)
                            .put("context", AppController.getSessionId())
                    ));

                    // Progress stays visible here; the entitlements request finishes the login
                    // flow and hides it.
                    loadUserEntitlements();
                }
                catch (Exception e) {
                    // Parsing or storage failures hide progress, are recorded in Crashlytics and
                    // show a generic error rather than a server message.
                    hideProgress();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // errorResponse can be null, as when the text-body overload delegates here;
                // getString then throws and the generic message is shown, as it is when the JSON
                // has no "message".
                hideProgress();
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();

                try {
                    showErrorDialog(errorResponse.getString("message"));
                }
                catch (Exception e) {
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text-body failures pass a null JSON object so they share the path above and end
                // with the generic error.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    /**
     * The entitlements body is only logged; success is taken from the callback alone. Dismissing
     * the success dialog moves to position 3, and the prompt action uses the activity held by the
     * weak reference.
     */
    private void loadUserEntitlements() {

        APIService.getUserEntitlements(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                hideProgress();
                Log.d("user", response.toString());
                DialogSimpleMessage.create(getString(R.string.success), getString(R.string.login_successful), () -> showNextFragment(3), getChildFragmentManager());
                PromptSetup.INSTANCE.actionTriggered(5, onboardingActivity.get());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                hideProgress();
                throwable.printStackTrace();

                try {
                    showErrorDialog(response.getString("message"));
                }
                catch (Exception e) {
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Unlike authenticate(), only emptiness is checked here, not the email format.
     */
    private void sendEmailLoginLink() {

        String email = binding.etEmail.getText().toString();
        if (email.isEmpty()) {
            showErrorDialog(getString(R.string.enter_email_login_link));
            return;
        }

        showProgress();

        APIService.sendLoginEmail(email, new JsonHttpResponseHandler(false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                hideProgress();
                // Only a raw body of exactly "true" counts as success; "false", a null body or "
                // true" with a space all show the failure message.
                if (responseString != null && responseString.equals("true")) {
                    // Both outcomes use the plain message dialog, despite the method name.
                    showErrorDialog(getString(R.string.email_link_success));
                } else {
                    showErrorDialog(getString(R.string.email_link_failure));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideProgress();
                throwable.printStackTrace();
                showErrorDialog(getString(R.string.email_link_failure));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                showErrorDialog(getString(R.string.email_link_failure));
            }
        });
    }

    /**
     * Dialogs go on the child fragment manager, so they belong to this fragment rather than to the
     * activity.
     */
    private void showErrorDialog(String message) {
        DialogSimpleMessage.create(message, getChildFragmentManager());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The move to position 3 is posted to the main looper with a 200 ms delay instead of
        // running during onResume itself.
        if (Prefs.isSubscribed() || Prefs.isLoggedIn()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> showNextFragment(3), 200);
        }
    }
}
