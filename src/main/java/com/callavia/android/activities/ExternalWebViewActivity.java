/*
 * Shows one web page in an in-app WebView under a custom action bar with back, close and share
 * buttons, and turns a paywall event fired by the page into a native restricted overlay. onCreate
 * sets up the bar, clears the cache, enables scripts and DOM storage and registers a JavaScript
 * bridge. It then loads the "url" extra, adding the header map when Utility.isDomainExist matches.
 * On each page start a script is injected that forwards the paywall event to the bridge, and the
 * bridge shows the overlay unless the user is subscribed. If the overlay is visible when the
 * screen resumes, it is hidden and the starting URL is reloaded.
 */
package com.callavia.android.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.shz.imagepicker.imagepicker.ImagePicker;
import com.shz.imagepicker.imagepicker.model.GalleryPicker;
import com.shz.imagepicker.imagepicker.model.PickedResult;
import com.callavia.android.R;
import com.callavia.android.db.Prefs;
import com.callavia.android.global.AppConfiguration;
import com.callavia.android.models.Card;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.Utility;

import java.util.HashMap;
import java.util.Objects;

public class ExternalWebViewActivity extends BaseActivity {
    WebView webView;
    ImageView backTopImageView, imageViewShare;
    private View layoutRestricted;
    /**
     * Extra HTTP headers sent with every load whose URL passes Utility.isDomainExist; fetched once
     * in onCreate and reused for the first load, link clicks and reloads on resume.
     */
    private HashMap<String,String> headerValue;


    /**
     * Static launcher; the "url" extra it stores is read both in onCreate and in onResume, so all
     * three places must use the same key.
     */
    public static void create(Context context, String url){
        Intent intent = new Intent(context, ExternalWebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_web_view);
        // Must run before the back button's click listener is set further down, because it is what
        // assigns backTopImageView; otherwise that field is still null there.
        setupConfiguration();
         webView = findViewById(R.id.webView);
         layoutRestricted = findViewById(R.id.clRestricted);
         // Passing true also drops cached files on disk, so each opening fetches the pages anew.
         webView.clearCache(true);
         webView.clearHistory();
         webView.getSettings().setJavaScriptEnabled(true); // enable javascript
         webView.getSettings().setDomStorageEnabled(true);
        // The dialog is hidden when a page finishes, when a load error is reported, or when the
        // paywall event reaches the bridge.
        showProgressDialog();

        headerValue = Utility.getInstance().getHeaderUrl();

        // A failure while setting up the banner ad is only logged, so the page still loads without
        // the ad.
        try {
            ViewGroup view = findViewById(android.R.id.content);
            Utility.getInstance().implementBottomBannerAds(this, view, AppConfiguration.INSTANCE.getBannerAdUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Page scripts reach this object under the name given as the second argument, and the
        // injected script calls it by that same name, so the two strings must stay equal.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void getPawWallEvent(String event) {
                Log.e("MYTAG", event);
                if(event != null && !event.equalsIgnoreCase("")){
                    // The injected script sends JSON.stringify('NativePaywall'), which arrives as
                    // the text NativePaywall wrapped in double quotes; removing the quotes first
                    // lets the case-insensitive compare match.
                    if(event.replaceAll("\"","").equalsIgnoreCase("NativePaywall")){
                        // Subscribers never get the overlay, even if the page fires the event.
                        if(!Prefs.isSubscribed()){
                            hideProgressDialog();
                            loadPaywallScreen();
                        }
                    }
                }

            }
        }, "interfaceName");


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Runs on every page start, including the links loaded by hand in
                // shouldOverrideUrlLoading. Non-subscribers get a listener that forwards the
                // paywall DOM event to the bridge. Subscribers get no listener, only a window flag
                // set to true.
                if(!Prefs.isSubscribed()) {
                    String jsCode = "javascript:document.addEventListener('ShowNowappPaywall', function(){var event_payWall = JSON.stringify('NativePaywall');interfaceName.getPawWallEvent(event_payWall);});";
                    webView.loadUrl("javascript:window.nowapp_event =(function() {" + jsCode + "})();");
                }else {
                    webView.loadUrl("javascript:window.nowapp_in_app_purchase = true;");
                }
            }
            // Every web navigation is loaded here by hand and true is returned, so links on
            // matching domains also carry the header map. Returning false would let the WebView
            // load them without it. Other schemes (phone, mail) open in the app that handles them.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Utility.isDomainExist(url)){
                    webView.loadUrl(url,headerValue);
                } else if (!URLUtil.isNetworkUrl(url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No app on the device takes the link.
                    }
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressDialog();

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The WebView also reports failed subresources such as images here, so the dialog
                // can close before the main page is done.
                hideProgressDialog();
            }


        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true takes over the page's file input, and the WebView then waits for
            // filePathCallback; each result branch therefore answers it, with an empty array
            // wherever no single image is available.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Camera and gallery are both offered with single selection off, which is why the
                // Multiple branch answers with an empty array.
                final ImagePicker imagePicker = new ImagePicker.Builder("com.billingsgazette.news.fileprovider", result -> {
                    if (result instanceof PickedResult.Empty) {
                        // nothing was selected
                       filePathCallback.onReceiveValue(new Uri[0]);
                    } else if (result instanceof PickedResult.Error) {
                        // an error occurred...
                        filePathCallback.onReceiveValue(new Uri[0]);
                    } else if (result instanceof PickedResult.Single) {
                        // we received a single image
                        PickedResult.Single singleResult = ((PickedResult.Single) result);
                        // The picked image is returned to the page as a file Uri built from the
                        // picker's file.
                        filePathCallback.onReceiveValue(new Uri[]{Uri.fromFile(singleResult.getImage().getFile())});

                    } else if (result instanceof PickedResult.Multiple){
                        // multiple images were selected
                        filePathCallback.onReceiveValue(new Uri[0]);
                    }
                }).useGallery(true).useCamera(true).multipleSelection(false).galleryPicker(GalleryPicker.NATIVE)
                        .build();
                imagePicker.launch(ExternalWebViewActivity.this);
                return true;

            }
        });

        // Back walks the WebView history first and hides the paywall overlay on the way; only when
        // there is no history left does it close the screen.
        backTopImageView.setOnClickListener(view -> {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                layoutRestricted.setVisibility(View.GONE);
            } else {
                finish();
            }
        });

        // An absent or empty extra leaves the WebView blank; the screen event below is sent in
        // every case, with the extra as it came.
        String url = getIntent().getStringExtra("url");
        if (url != null && !url.equals("")) {
            if (Utility.isDomainExist(url)){
                webView.loadUrl(url,headerValue);
            } else {
                webView.loadUrl(url);
            }
        }

        AnalyticsCollector.sendScreenEvent("Link: " + url);
    }
    private void loadPaywallScreen() {
        // Bridge methods are called on a WebView thread rather than the main thread, so the view
        // changes are posted to the UI thread.
        runOnUiThread(this::setRestricted);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For example, after the user comes back from the subscribe or login screen opened by the
        // overlay, the overlay is dropped and the starting URL from the intent, not the current
        // page, is loaded again with the same header rule.
        if (layoutRestricted.getVisibility() == View.VISIBLE) {
            layoutRestricted.setVisibility(View.GONE);
            String url = getIntent().getStringExtra("url");
            if (url != null && !url.equals("")) {
                if (Utility.isDomainExist(url)){
                    webView.loadUrl(url,headerValue);
                } else {
                    webView.loadUrl(url);
                }
            }
        }
    }

    private void setRestricted() {
        layoutRestricted.setVisibility(View.VISIBLE);
        TextView loginText = findViewById(R.id.tvLogin);
        Button button = findViewById(R.id.bSubscribe);
        // The subscribe button appears only when at least one subscribe product is configured; the
        // login link appears only for users who are logged out.
        button.setVisibility(Configuration.getSubscribeProducts().isEmpty() ? View.GONE : View.VISIBLE);
        Utility.setSelectedButtonColors(button);
        button.setOnClickListener(v -> SubscribeActivity.launchSubscribeFlow(this, LoginActivity.FROM_PAYWALL));
        if (Prefs.isLoggedIn()) {
            loginText.setVisibility(View.GONE);
        } else {
            loginText.setVisibility(View.VISIBLE);
            loginText.setOnClickListener(v -> LoginActivity.newInstance(this, LoginActivity.FROM_PAYWALL));

        }
    }

    public void setupConfiguration() {
        ActionBar actionbar = getSupportActionBar();
        // requireNonNull makes a missing action bar fail here with a clear exception rather than
        // at the next call.
        Objects.requireNonNull(actionbar).setBackgroundDrawable(new ColorDrawable(Configuration.getNavBarColor()));
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setCustomView(R.layout.actionbar_webview);
        actionbar.setDisplayOptions(actionbar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        View v = actionbar.getCustomView();
        ImageView ivAction = v.findViewById(R.id.ivAction);
        ivAction.setVisibility(View.GONE);
        backTopImageView = v.findViewById(R.id.ivBackImgTop);
        backTopImageView.setVisibility(View.VISIBLE);
        ImageView ivClose = v.findViewById(R.id.ic_close);
        ivClose.setVisibility(View.VISIBLE);
        ivClose.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        ivClose.setOnClickListener(v1 -> finish());

        imageViewShare =v.findViewById(R.id.ic_share);
        imageViewShare.setImageResource(R.drawable.share);
        imageViewShare.setVisibility(View.VISIBLE);
        // The title and URL are read when the button is clicked, so the page currently shown is
        // shared, wrapped as a link Card with an empty uuid.
        imageViewShare.setOnClickListener(v1 -> {
            Card card = new Card();
            card.uuid = "";
            card.title = webView.getTitle();
            card.url = webView.getUrl();
            card.type = "link";
            Utility.getInstance().shareArticle(card, this);
        });

        backTopImageView.setColorFilter(Configuration.getNavBarTextColor());
        imageViewShare.setColorFilter(Configuration.getNavBarTextColor());
        ivClose.setColorFilter(Configuration.getNavBarTextColor());

        getWindow().setStatusBarColor(Configuration.getNavBarColor());
    }


}
