/*
 * Native email and password form that either logs in or creates an account and then logs in.
 * newInstance opens a web login screen instead when the customization asks for it. The calledFrom
 * extra picks the starting mode, the prefilled email and how the flow ends, while isSignup and
 * toggleSignup decide which handler the main button runs. Signup calls createNewUser, whose
 * success fills the fields and calls authenticate. authenticate stores the user and token and
 * calls loadUserEntitlements, which either continues a subscribe flow or shows a success dialog
 * that closes the screen. The progress bar stays up through these chained requests until the last
 * callback or a failure hides it.
 */
package com.callavia.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.segment.analytics.kotlin.core.compat.Builders;
import com.callavia.android.R;
import com.callavia.android.databinding.ActivityLoginBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.dialogs.DialogSimpleMessage;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.AppController;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.PromptSetup;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * Caller tags passed under CALLED_FROM; they change the start mode, whether signup is offered,
     * the prefilled email and what happens after entitlements load.
     */
    public static final String FROM_SUBSCRIPTION = "subscription";
    public static final String FROM_SUBSCRIPTION_NEW_ACCOUNT = "subscription_new_account";
    public static final String FROM_PROFILE = "profile";
    public static final String FROM_ONBOARDING = "onboarding";
    public static final String FROM_PAYWALL = "paywall";
    public static final String CALLED_FROM = "called_from";
    private ActivityLoginBinding binding;
    /**
     * True means the main button runs createNewUser, false means it runs authenticate; onCreate
     * always overwrites this default through toggleSignup.
     */
    private boolean isSignup = true;
    /**
     * Empty rather than null by default, so the equals checks work when no extra was passed.
     */
    private String calledFrom = "";

    /**
     * The screen event is sent before choosing the web or native login, so both routes record it.
     */
    public static void newInstance(Context context, String from) {
        AnalyticsCollector.sendScreenEvent("Login");
        if (Configuration.getCustomization().showWebLogin()) {
            Intent authIntent = new Intent(context, WebLoginActivity.class);
            authIntent.putExtra(CALLED_FROM, from);
            context.startActivity(authIntent);
        } else {
            Intent authIntent = new Intent(context, LoginActivity.class);
            authIntent.putExtra(CALLED_FROM, from);
            context.startActivity(authIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupConfiguration();

        if (getIntent().hasExtra(CALLED_FROM)) {
            calledFrom = getIntent().getStringExtra(CALLED_FROM);
        }

        binding.clMain.setBackgroundColor(Configuration.getSectionBackgroundColor());
        // Users coming from a purchase cannot switch to signup.
        binding.tvCreateAccount.setVisibility(calledFrom.equals(FROM_SUBSCRIPTION) ? View.GONE : View.VISIBLE);
        binding.tvCreateAccount.setOnClickListener(view -> toggleSignup(!isSignup));
        // For example, FROM_PROFILE gives toggleSignup(false), a login form with the
        // create-account link shown, while FROM_SUBSCRIPTION_NEW_ACCOUNT starts in signup mode.
        toggleSignup(calledFrom.equals(FROM_SUBSCRIPTION_NEW_ACCOUNT));

        Utility.setSelectedButtonColors(binding.bLogin);
        binding.tvLogin.setTextColor(Configuration.getSectionHeaderColor());
        TextView labels[] = {binding.labelEmail, binding.labelConfirmPassword, binding.labelPassword};
        for (TextView textView : labels) {
            textView.setTextColor(Configuration.getSectionTextColor());
        }

        if (calledFrom.equals(FROM_SUBSCRIPTION)) {
            binding.etEmail.setText(Prefs.getUserName());
        }

        binding.tvEmailLogin.setOnClickListener(view -> sendEmailLoginLink());
        binding.tvEmailLogin.setVisibility(Configuration.getSiteExpModel().showRequestLoginLinkButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * Each call replaces the button's click listener, so exactly one of createNewUser or
     * authenticate runs per press; the confirm field is emptied so an earlier entry is not reused.
     */
    private void toggleSignup(boolean signup) {
        isSignup = signup;
        if (isSignup) {
            binding.tvCreateAccount.setText(R.string.login_with_existing_account);
            binding.bLogin.setText(R.string.signup);
            binding.layoutTextInputConfirmPassword.setVisibility(View.VISIBLE);
            binding.etConfirmPassword.setText("");
            binding.labelConfirmPassword.setVisibility(View.VISIBLE);
            binding.bLogin.setOnClickListener(view -> createNewUser());
            AnalyticsCollector.sendSegmentScreenEvent("Signup");
        } else {
            binding.tvCreateAccount.setText(R.string.create_an_account);
            binding.bLogin.setText(R.string.log_in);
            binding.layoutTextInputConfirmPassword.setVisibility(View.GONE);
            binding.labelConfirmPassword.setVisibility(View.GONE);
            binding.bLogin.setOnClickListener(view -> authenticate());
            AnalyticsCollector.sendSegmentScreenEvent("Login");
        }
    }

    public void setupConfiguration() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setBackgroundDrawable(new ColorDrawable(Configuration.getNavBarColor()));
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setCustomView(R.layout.actionbar_title);
        actionbar.setDisplayOptions(actionbar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        View v = actionbar.getCustomView();
        TextView titleBar = v.findViewById(R.id.text_title);
        titleBar.setText(R.string.login);
        ImageView ivBackImgTop = v.findViewById(R.id.ivBackImgTop);
        ivBackImgTop.setVisibility(View.VISIBLE);
        ivBackImgTop.setOnClickListener(view -> finish());
        ivBackImgTop.setColorFilter(Configuration.getNavBarTextColor());
        titleBar.setTextColor(Configuration.getNavBarTextColor());
        getWindow().setStatusBarColor(Configuration.getNavBarColor());
    }

    private void authenticate() {
        String username = binding.etEmail.getText().toString();
        String password = binding.etPassword.getText().toString();
        // Checks run in order, empty fields first and then email format; the first failure shows a
        // dialog and no request is sent.
        if (username.isEmpty() || password.isEmpty()) {
            showErrorDialog(getString(R.string.complete_fields));
            return;
        }
        if (!Utility.isValidEmail(username)) {
            showErrorDialog(getString(R.string.email_invalid));
            return;
        }

        binding.progressBar.setVisibility(View.VISIBLE);
        Utility.hideKeyboard(this);

        APIService.authenticateUser(username, password, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any missing key throws and lands in the catch below. The user and assertion
                    // URL are saved before the token is parsed, so a failure at the token step
                    // leaves them already stored.
                    String userId = response.getString("id");
                    String screenName = response.getString("screen_name");
                    String assertionURL = response.getString("auth_assertion_url");
                    Prefs.saveUser(username, userId, screenName);
                    Prefs.setAuthAssertionUrl(assertionURL);
                    Utility.loadAssertionUrlInBackground(LoginActivity.this);

                    JSONObject jsonObject = response.getJSONObject("authtoken");
                    String token = jsonObject.getString("value");
                    long expires = jsonObject.getLong("expires");
                    Prefs.setAuthToken(token, expires);

                    AnalyticsCollector.loginUser(LoginActivity.this, calledFrom);
                    AnalyticsCollector.sendSegmentEvent("Logged In", Builders.buildJsonObject(builder -> {
                        builder.put("username", screenName);
                        builder.put("email", username);
                        builder.put("context", AppController.getSessionId());
                    }));
                    // The progress bar is left visible on purpose; loadUserEntitlements hides it.
                    // The password is handed on for a continued subscribe flow.
                    loadUserEntitlements(password);
                } catch (Exception e) {
                    binding.progressBar.setVisibility(View.GONE);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                binding.progressBar.setVisibility(View.GONE);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                try {
                    // errorResponse is null when the string failure variant delegates here, so
                    // getString throws and the generic message is shown instead.
                    showErrorDialog(errorResponse.getString("message"));
                } catch (Exception e) {
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON error bodies are routed to the JSON handler with null, so both failure
                // paths share one dialog logic.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void createNewUser() {
        String username = binding.etEmail.getText().toString();
        String password = binding.etPassword.getText().toString();
        String confirmPassword = binding.etConfirmPassword.getText().toString();
        // Three checks in order; for example, a valid email with password x1 and confirmation x2
        // passes the first two and stops at the match check.
        if (username.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            showErrorDialog(getString(R.string.complete_fields));
            return;
        }
        if (!Utility.isValidEmail(username)) {
            showErrorDialog(getString(R.string.email_invalid));
            return;
        }
        if (!password.equals(confirmPassword)) {
            showErrorDialog(getString(R.string.fields_dont_match));
            return;
        }

        binding.progressBar.setVisibility(View.VISIBLE);
        Utility.hideKeyboard(this);

        APIService.createUser(username, password, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Switching to login mode and refilling the fields is needed because authenticate
                // reads the credentials from the fields, not from parameters; the progress bar
                // stays up into the login request.
                toggleSignup(false);
                binding.tvCreateAccount.setVisibility(View.GONE);
                binding.etEmail.setText(username);
                binding.etPassword.setText(password);
                AnalyticsCollector.signupUser(LoginActivity.this, calledFrom, username, response);
                authenticate();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                binding.progressBar.setVisibility(View.GONE);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                try {
                    showErrorDialog(errorResponse.getString("message"));
                } catch (Exception e) {
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void loadUserEntitlements(String password) {
        APIService.getUserEntitlements(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                binding.progressBar.setVisibility(View.GONE);
                Log.d("user", response.toString());
                // New accounts made during a purchase go straight back to subscribing unless the
                // loaded entitlements already grant access; the screen closes either way with no
                // dialog.
                if (calledFrom.equals(FROM_SUBSCRIPTION_NEW_ACCOUNT)) {
                    if (!AccessControl.isSubscriber()) {
                        SubscribeActivity.continueSubscribeFlow(LoginActivity.this, password);
                    }
                    finish();
                } else {
                    String successMsg = getString(R.string.login_successful);
                    // A returning buyer gets a thank-you message instead of the plain login
                    // success.
                    if (calledFrom.equals(FROM_SUBSCRIPTION)) {
                        successMsg = getString(R.string.thank_you_for_purchase_again);
                    }
                    new DialogSimpleMessage.Builder()
                            .setMessage(successMsg)
                            .setYesListener(() -> finish())
                            .show(getSupportFragmentManager());
                    // Reported right after the dialog is shown, not when it is dismissed.
                    PromptSetup.INSTANCE.actionTriggered(5, LoginActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Unlike the login and signup failures, this one is not sent to Crashlytics.
                binding.progressBar.setVisibility(View.GONE);
                throwable.printStackTrace();
                try {
                    showErrorDialog(response.getString("message"));
                } catch (Exception e) {
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void sendEmailLoginLink() {
        String email = binding.etEmail.getText().toString();
        // Only emptiness is checked here; the email format is not validated before the request.
        if (email.isEmpty()) {
            showErrorDialog(getString(R.string.enter_email_login_link));
            return;
        }

        binding.progressBar.setVisibility(View.VISIBLE);

        // The reply is read as plain text: only the exact string true counts as sent, and anything
        // else, null included, shows the failure message.
        APIService.sendLoginEmail(email, new JsonHttpResponseHandler(false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                binding.progressBar.setVisibility(View.GONE);
                if (response != null && response.equals("true")) {
                    // showErrorDialog is just the simple message dialog, so it also carries
                    // success text.
                    showErrorDialog(getString(R.string.email_link_success));
                } else {
                    showErrorDialog(getString(R.string.email_link_failure));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                binding.progressBar.setVisibility(View.GONE);
                throwable.printStackTrace();
                showErrorDialog(getString(R.string.email_link_failure));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                binding.progressBar.setVisibility(View.GONE);
                throwable.printStackTrace();
                showErrorDialog(getString(R.string.email_link_failure));
            }
        });
    }

    private void showErrorDialog(String message) {
        DialogSimpleMessage.create(message, getSupportFragmentManager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so opening this screen while already logged in
        // shows the success dialog at once; tapping yes closes the screen. The purchase route
        // never gets this dialog.
        if (Prefs.isLoggedIn() && !calledFrom.equals(FROM_SUBSCRIPTION)) {
            new DialogSimpleMessage.Builder()
                    .setMessage(getString(R.string.login_successful))
                    .setYesListener(() -> finish())
                    .show(getSupportFragmentManager());
            PromptSetup.INSTANCE.actionTriggered(5, this);
        }
    }
}
