package com.callavia.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callavia.android.R;
import com.callavia.android.db.Prefs;
import com.callavia.android.dialogs.DialogSimpleMessage;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.PromptSetup;
import com.callavia.android.utilities.Utility;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Login through the site's own login page, shown in the web page screen. The site hands a login
 * to the app by sending the page to users/login/done?authtoken=TOKEN&expires=SECONDS on its own
 * host (the webservice stand-in does the same); the token and the user asked for with it are kept
 * as the native login keeps them, and the screen ends as LoginActivity does for its CALLED_FROM.
 */
public class WebLoginActivity extends ExternalWebViewActivity {
    private String calledFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", "https://" + Utility.getBaseUrlWithoutPrefix() + "users/login");
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(LoginActivity.CALLED_FROM))
            calledFrom = getIntent().getStringExtra(LoginActivity.CALLED_FROM);

        // The web page screen's own client handles every other page.
        WebViewClient page = webView.getWebViewClient();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                if (Utility.isDomainExist(url) && "/users/login/done".equals(uri.getPath()) && uri.getQueryParameter("authtoken") != null) {
                    view.stopLoading();
                    logIn(uri.getQueryParameter("authtoken"), Long.parseLong(uri.getQueryParameter("expires")));
                } else {
                    page.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return page.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                page.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                page.onReceivedError(view, request, error);
            }
        });
    }

    private void logIn(String token, long expires) {
        showProgressDialog();
        Prefs.setAuthToken(token, expires);
        APIService.getUser(new LoginStep() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Prefs.saveUser(response.optString("email"), response.optString("id"), response.optString("screen_name"));
                AnalyticsCollector.loginUser(WebLoginActivity.this, calledFrom);
                APIService.getUserEntitlements(new LoginStep() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        hideProgressDialog();
                        finishLogin();
                    }
                });
            }
        });
    }

    /** A request of the login: a failure, with a JSON or a plain body, shows the error. */
    private abstract class LoginStep extends JsonHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            showError(response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            showError(null);
        }
    }

    /**
     * As LoginActivity ends. A new-account purchase goes on with no password: after the purchase
     * the subscribe screen sends the user to log in again.
     */
    private void finishLogin() {
        if (calledFrom.equals(LoginActivity.FROM_SUBSCRIPTION_NEW_ACCOUNT)) {
            if (!AccessControl.isSubscriber())
                startActivity(new Intent(this, SubscribeActivity.class));
            finish();
        } else {
            new DialogSimpleMessage.Builder()
                    .setMessage(getString(calledFrom.equals(LoginActivity.FROM_SUBSCRIPTION) ? R.string.thank_you_for_purchase_again : R.string.login_successful))
                    .setYesListener(this::finish)
                    .show(getSupportFragmentManager());
            PromptSetup.INSTANCE.actionTriggered(5, this);
        }
    }

    private void showError(JSONObject response) {
        hideProgressDialog();
        String message = response == null ? "" : response.optString("message");
        DialogSimpleMessage.create(message.isEmpty() ? getString(R.string.login_unexpected_error) : message, getSupportFragmentManager());
    }
}
