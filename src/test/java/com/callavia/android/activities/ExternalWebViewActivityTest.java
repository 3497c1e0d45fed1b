/*
 * Tests ExternalWebViewActivity, and at the end WebLoginActivity, through Robolectric's WebView
 * shadow, which records loads instead of rendering them. Tests read the last URL and extra headers
 * the shadow saw, call the WebViewClient and WebChromeClient callbacks directly as a page would
 * trigger them, and reach the page's JavaScript bridge by reflection to fire the paywall event
 * from a background thread. Each open starts the screen from a caller through the class's create
 * method, and the controller of the latest one is kept so a test can drive pause and resume. Site
 * pages are built from the app's base URL, while other.example stands for any other host.
 */
package com.callavia.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.callavia.android.R;
import com.callavia.android.ScreenTest;
import com.callavia.android.db.Prefs;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.Utility;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExternalWebViewActivityTest extends ScreenTest {
    /**
     * Replaced by every open, so lifecycle calls always act on the screen opened last.
     */
    private ActivityController<ExternalWebViewActivity> controller;

    private String sitePage() {
        // A page on the app's own site, which is what earns the API header and the paywall
        // handling.
        return "https://" + Utility.getBaseUrlWithoutPrefix() + "news/story.html";
    }

    private ExternalWebViewActivity open(String url) {
        // create only starts the screen through startActivity; launch then builds it from the
        // intent that was recorded.
        ExternalWebViewActivity.create(caller(), url);
        controller = launch(ExternalWebViewActivity.class);
        return controller.get();
    }

    private static ShadowWebView web(ExternalWebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** The page's script fires the paywall event, on a WebView thread as Android would. */
    private static void paywallEvent(ExternalWebViewActivity activity) throws Exception {
        // The bridge is the object the screen registered under "interfaceName".
        Object bridge = web(activity).getJavascriptInterface("interfaceName");
        Method method = bridge.getClass().getMethod("getPawWallEvent", String.class);
        // Makes invoke work even when the bridge's class is not public.
        method.setAccessible(true);
        // Called on its own thread, as a page's script calls a bridge, so the screen must move its
        // work to the main thread.
        Thread thread = new Thread(() -> {
            try {
                // The argument arrives JSON-quoted, as a string passed from page script would.
                method.invoke(bridge, "\"NativePaywall\"");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        // join waits for the bridge call, then idle runs what it posted to the main looper.
        thread.join();
        idle();
    }

    private static int shown(ExternalWebViewActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void click(ExternalWebViewActivity activity, int id) {
        // These buttons sit in the action bar's custom view.
        activity.getSupportActionBar().getCustomView().findViewById(id).performClick();
    }

    @Test
    public void showsASitePageWithTheAppHeaderAndItsPaywall() throws Exception {
        ExternalWebViewActivity activity = open(sitePage());
        assertEquals(sitePage(), web(activity).getLastLoadedUrl());
        // Pages of the site are loaded with the API version header set to 3.0.
        assertEquals("3.0", web(activity).getLastAdditionalHttpHeaders().get("X-Callavia-Now-API-Version"));
        assertEquals(View.GONE, shown(activity, R.id.clRestricted));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is added as the last child of the content view.
        assertEquals("banner-article", ((AdView) content.getChildAt(content.getChildCount() - 1)).getAdUnitId());

        // The page starts: the paywall listener goes in, and the page fires it.
        web(activity).getWebViewClient().onPageStarted(activity.findViewById(R.id.webView), sitePage(), null);
        // The paywall listener is injected as a javascript URL, so it shows up as the last loaded
        // URL.
        assertTrue(web(activity).getLastLoadedUrl().contains("ShowNowappPaywall"));
        paywallEvent(activity);
        assertEquals(View.VISIBLE, shown(activity, R.id.clRestricted));
        activity.findViewById(R.id.tvLogin).performClick();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login from the overlay is marked as coming from the paywall.
        assertEquals(LoginActivity.FROM_PAYWALL, login.getStringExtra(LoginActivity.CALLED_FROM));

        // Back from logging in: the overlay goes and the page loads again.
        controller.pause().resume();
        assertEquals(View.GONE, shown(activity, R.id.clRestricted));
        assertEquals(sitePage(), web(activity).getLastLoadedUrl());
    }

    @Test
    public void onlyTheSitesOwnPagesGetTheHeader() {
        ExternalWebViewActivity activity = open("https://other.example/page");
        assertEquals("https://other.example/page", web(activity).getLastLoadedUrl());
        // A page on another host is loaded without any extra headers.
        assertNull(web(activity).getLastAdditionalHttpHeaders());

        WebView view = activity.findViewById(R.id.webView);
        // Returning true means the screen loads the site link itself, so it can add the header map
        // from Utility.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(view, sitePage()));
        assertEquals(sitePage(), web(activity).getLastLoadedUrl());
        assertEquals(Utility.getInstance().getHeaderUrl(), web(activity).getLastAdditionalHttpHeaders());
    }

    @Test
    public void overlayOffersSubscribingOnlyWithProductsAndLoginOnlyWhenLoggedOut() throws Exception {
        ExternalWebViewActivity activity = open(sitePage());
        paywallEvent(activity);
        assertEquals(View.VISIBLE, shown(activity, R.id.bSubscribe));
        assertEquals(View.VISIBLE, shown(activity, R.id.tvLogin));

        login("reader@example.com", "reader-pass");
        activity = open(sitePage());
        paywallEvent(activity);
        assertEquals(View.GONE, shown(activity, R.id.tvLogin));
        // The static calledFrom field is cleared first, so the check below proves this click set
        // it.
        Field from = SubscribeActivity.class.getDeclaredField("calledFrom");
        from.setAccessible(true);
        from.set(null, null);
        activity.findViewById(R.id.bSubscribe).performClick();
        assertEquals(SubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(LoginActivity.FROM_PAYWALL, from.get(null));

        // With no subscription products the overlay still appears, but without its subscribe
        // button.
        Configuration.getSubscribeProducts().clear();
        activity = open(sitePage());
        paywallEvent(activity);
        assertEquals(View.VISIBLE, shown(activity, R.id.clRestricted));
        assertEquals(View.GONE, shown(activity, R.id.bSubscribe));
    }

    @Test
    public void aSubscriberNeverGetsThePaywall() throws Exception {
        Prefs.setSubscription("digital_monthly");
        ExternalWebViewActivity activity = open(sitePage());
        WebView view = activity.findViewById(R.id.webView);
        web(activity).getWebViewClient().onPageStarted(view, sitePage(), null);
        // For a subscriber the page start injects the purchase flag instead of the paywall
        // listener.
        assertEquals("javascript:window.nowapp_in_app_purchase = true;", web(activity).getLastLoadedUrl());
        paywallEvent(activity);
        // The paywall event is ignored for a subscriber, so the overlay stays hidden.
        assertEquals(View.GONE, shown(activity, R.id.clRestricted));
    }

    @Test
    public void backWalksHistoryAndHidesTheOverlayElseCloses() throws Exception {
        ExternalWebViewActivity activity = open(sitePage());
        // Two history entries let the first back press step back once; after that one entry
        // remains, so the second press closes the screen.
        web(activity).pushEntryToHistory(sitePage());
        web(activity).pushEntryToHistory("https://other.example/page");
        paywallEvent(activity);
        click(activity, R.id.ivBackImgTop);
        assertEquals(1, web(activity).getGoBackInvocations());
        // Going back also hides a paywall overlay that was showing.
        assertEquals(View.GONE, shown(activity, R.id.clRestricted));
        assertFalse(activity.isFinishing());
        click(activity, R.id.ivBackImgTop);
        assertTrue(activity.isFinishing());

        activity = open(sitePage());
        // The close button finishes the screen without walking the history.
        click(activity, R.id.ic_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesThePageShown() {
        ExternalWebViewActivity activity = open(sitePage());
        click(activity, R.id.ic_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String title = activity.<WebView>findViewById(R.id.webView).getTitle();
        assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the page title, a newline, then the URL shown.
        assertEquals(title + "\n" + sitePage(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileChooserAnswersWithThePickedImageOrNothing() throws Exception {
        ExternalWebViewActivity activity = open(sitePage());
        WebView view = activity.findViewById(R.id.webView);
        AtomicReference<Uri[]> answer = new AtomicReference<>();
        // Returning true tells the WebView the screen handles the file chooser and will answer
        // through the callback.
        assertTrue(web(activity).getWebChromeClient().onShowFileChooser(view, answer::set, null));
        idle();
        // With no image in the public Pictures folder, the answer is an empty array rather than
        // null.
        assertArrayEquals(new Uri[0], answer.get());

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File photo = new File(pictures, "photo.jpg");
        // mkdirs returns false when the folder already exists, so isDirectory accepts that case.
        assertTrue(pictures.mkdirs() || pictures.isDirectory());
        assertTrue(photo.createNewFile());
        web(activity).getWebChromeClient().onShowFileChooser(view, answer::set, null);
        idle();
        // Once an image exists, its file Uri is the answer.
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, answer.get());
    }

    /** Posts the site's login form as the WebView would; the URL the page then goes to. */
    private static String postLoginForm(String email, String password) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("https://" + Utility.getBaseUrlWithoutPrefix() + "users/login/submit").openConnection();
        // Redirects are not followed, so the Location header names the page the site sends the
        // WebView to after the form.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        String location = post.getHeaderField("Location");
        // Without a redirect the posted URL itself is returned.
        return location != null ? location : post.getURL().toString();
    }

    @Test
    public void webLoginKeepsTheUserAndGoesOnWithThePurchase() throws Exception {
        // With web login on, starting the subscribe flow while logged out opens WebLoginActivity,
        // as launch checks.
        Configuration.getCustomization().web_login = true;
        webservice.addUser("web-login@example.com", "web-pass", "Web");
        SubscribeActivity.launchSubscribeFlow(caller(), "paywall");
        WebLoginActivity activity = launch(WebLoginActivity.class).get();
        WebView view = activity.findViewById(R.id.webView);
        assertEquals("https://" + Utility.getBaseUrlWithoutPrefix() + "users/login", shadowOf(view).getLastLoadedUrl());
        assertEquals(Utility.getInstance().getHeaderUrl(), shadowOf(view).getLastAdditionalHttpHeaders());

        shadowOf(view).getWebViewClient().onPageStarted(view, postLoginForm("web-login@example.com", "wrong"), null);
        idle();
        // A wrong password's result page must not log the user in.
        assertFalse(Prefs.isLoggedIn());

        String done = postLoginForm("web-login@example.com", "web-pass");
        shadowOf(view).getWebViewClient().onPageStarted(view, done, null);
        waitFor(activity::isFinishing);
        assertTrue(Prefs.isLoggedIn());
        assertEquals("web-login@example.com", Prefs.getUserName());
        // The auth token saved is the authtoken query parameter of the page the site redirected
        // to.
        assertEquals(Uri.parse(done).getQueryParameter("authtoken"), Prefs.getAuthToken());
        // After logging in, the screen finishes and continues with the subscribe screen.
        assertEquals(SubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
