package com.callavia.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavia.android.R;
import com.callavia.android.ScreenTest;
import com.callavia.android.databinding.ActivityArticleDetailBinding;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.DbUtil;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArticleDetailActivityTest extends ScreenTest {
    private static final String ARTICLE = "5f1c2a4e-1d2b-4c3a-9e10-00000000000";
    private static final String METERED = ARTICLE + 1, FREE = ARTICLE + 2, PHOTOS = ARTICLE + 3, RESTRICTED = ARTICLE + 4;

    /** Starts the screen as a list of articles does. */
    private static ArticleDetailActivity start(String id) {
        Activity caller = caller();
        // The extras copy what a list of articles sends: the id, the source screen "home" and the
        // row position 2.
        caller.startActivity(new Intent(caller, ArticleDetailActivity.class)
                .putExtra(ArticleDetailActivity.ARTICLE_ID, id)
                .putExtra(ArticleDetailActivity.WHERE_FROM, "home")
                .putExtra(ArticleDetailActivity.POSITION, 2));
        // launch checks that the intent started really names ArticleDetailActivity and then
        // creates, starts and resumes it from that intent.
        return launch(ArticleDetailActivity.class).get();
    }

    /** Waits until the screen's article loaded and is laid out. */
    private static ArticleDetailActivity loaded(ArticleDetailActivity screen) {
        // The progress bar going to GONE is the sign the load finished, whether with an article or
        // an error.
        waitFor(() -> screen.binding.progressBar.getVisibility() == View.GONE);
        // Also runs tasks posted with a delay of up to 100 ms, which a plain idle would leave
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    private static ArticleDetailActivity open(String id) {
        return loaded(start(id));
    }

    private static View bar(ArticleDetailActivity screen, int id) {
        // The toolbar buttons are looked up in the action bar's custom view.
        return screen.getSupportActionBar().getCustomView().findViewById(id);
    }

    private static String body(ArticleDetailActivity screen) {
        WebView body = screen.findViewById(R.id.wvBody);
        // The WebView does not render here; the shadow keeps the HTML last passed to
        // loadDataWithBaseURL, which is what the body checks read.
        return shadowOf(body).getLastLoadDataWithBaseURL().data;
    }

    private static String banner(ActivityArticleDetailBinding binding) {
        // The AdView is the first child of the ad container, so an empty container means no banner
        // and gives null.
        return binding.includeAd.adContainer.getChildCount() == 0 ? null
                : ((AdView) binding.includeAd.adContainer.getChildAt(0)).getAdUnitId();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int bookmarkIcon(ArticleDetailActivity screen) {
        // Returns the resource id the icon was made from, so it can be compared with R.drawable
        // ids.
        return shadowOf(((ImageView) bar(screen, R.id.ivBookmark)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void readsTheArticleTheIntentNames() {
        // The access rules are asked for first, so the article is still on its way.
        ArticleDetailActivity screen = start(FREE);
        // Still visible straight after setup, because the article request waits for the access
        // rules.
        assertEquals(View.VISIBLE, screen.binding.progressBar.getVisibility());
        loaded(screen);
        assertEquals("Highlights: Tigers win the regional final",
                ((TextView) screen.findViewById(R.id.tvHeadline)).getText().toString());
        // The viewport setting in the HTML makes the page fit the device width.
        assertTrue(body(screen).contains("width=device-width"));
        assertTrue(body(screen).contains("<p>Watch the key plays from the Tigers' 3-1 win in the regional final.</p>"));
        assertEquals(View.GONE, screen.binding.clRestricted.getRoot().getVisibility());
        assertEquals("banner-article", banner(screen.binding));

        bar(screen, R.id.ivShare).performClick();
        // Share starts a chooser; the SEND intent it wraps carries the headline and the article's
        // path in its text.
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Highlights: Tigers win the regional final"));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("/sports/video/tigers-regional-final/"));

        WebView body = screen.findViewById(R.id.wvBody);
        // Text size starts at 100% and one press of the size button raises it to 115.
        assertEquals(100, body.getSettings().getTextZoom());
        bar(screen, R.id.tvTextSize).performClick();
        idle();
        // Looked up again after the click, so the check reads whichever WebView the screen holds
        // after the change.
        body = screen.findViewById(R.id.wvBody);
        assertEquals(115, body.getSettings().getTextZoom());

        // Home closes this screen and every other article screen open under it.
        ArticleDetailActivity top = open(PHOTOS);
        // This article is shown on the collection background colour from the configuration.
        assertEquals(Configuration.getCollectionBgColor(), ((ColorDrawable) top.binding.getRoot().getBackground()).getColor());
        // Pressing Home on the top screen must finish it and the earlier article screen under it
        // too.
        bar(top, R.id.ivHome).performClick();
        idle();
        assertTrue(top.isFinishing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnknownArticleShowsItsErrorOnce() {
        ArticleDetailActivity screen = open(ARTICLE + 9);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("No asset with id " + ARTICLE + 9, ShadowToast.getTextOfLatestToast());
        // Running the looper again and still counting one toast shows the error is not shown a
        // second time.
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        // No WebView is in the layout when the article failed to load.
        assertNull(screen.findViewById(R.id.wvBody));
    }

    @Test
    public void noArticleWhenTheAccessRulesFailToLoad() {
        webservice.setFailing("/tncms/webservice/v1/access/rules", true);
        try {
            ArticleDetailActivity screen = open(RESTRICTED);
            waitFor(() -> "Service unavailable".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(screen.findViewById(R.id.wvBody));
            // A failed rules request leaves no rules stored, which is why the next article asks
            // for them again and loads.
            assertFalse(AccessControl.hasRules());
        } finally {
            webservice.setFailing("/tncms/webservice/v1/access/rules", false);
        }
        // The next article asks for the rules again.
        assertTrue(body(open(FREE)).contains("regional final"));
    }

    @Test
    public void bookmarkTogglesInTheDbAndTheServerList() throws Exception {
        webservice.addUser("bookmarks6@example.com", "bookmarks-pass", "Bookmarks");
        // Logging in first lets the bookmark be sent to this user's list on the server.
        login("bookmarks6@example.com", "bookmarks-pass");
        ArticleDetailActivity screen = open(METERED);
        assertEquals(R.drawable.bookmark, bookmarkIcon(screen));

        bar(screen, R.id.ivBookmark).performClick();
        // The icon and the local database change at once on the click; the server list follows
        // asynchronously.
        assertEquals(R.drawable.bookmark_fill, bookmarkIcon(screen));
        assertTrue(DbUtil.isBookmarked(METERED));
        waitFor(() -> webservice.bookmarkList("bookmarks6@example.com", "articles").contains(METERED));
        // Unsynced bookmarks are empty only once the server has acknowledged the change.
        waitFor(() -> DbUtil.getUnsyncedBookmarks().isEmpty());

        bar(screen, R.id.ivBookmark).performClick();
        assertEquals(R.drawable.bookmark, bookmarkIcon(screen));
        assertFalse(DbUtil.isBookmarked(METERED));
        waitFor(() -> !webservice.bookmarkList("bookmarks6@example.com", "articles").contains(METERED));
    }

    @Test
    public void accessRulesShowThePaywallTheMeterOrTheBanner() throws Exception {
        // Restricted, to a reader without an entitlement: the paywall, subscribe and login, no banner.
        ArticleDetailActivity screen = open(RESTRICTED);
        View paywall = screen.binding.clRestricted.getRoot();
        assertEquals(View.VISIBLE, paywall.getVisibility());
        assertEquals("Subscribe to keep reading.", ((TextView) paywall.findViewById(R.id.tvRestrictedMessage)).getText().toString());
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.bSubscribe).getVisibility());
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.tvLogin).getVisibility());
        // The paywall covers the whole screen: its height equals the root's height.
        assertEquals(screen.binding.getRoot().getHeight(), paywall.getHeight());
        // A restricted article shown to a non-subscriber carries no banner.
        assertNull(banner(screen.binding));
        paywall.findViewById(R.id.tvLogin).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Metered (limit 3): the meter text while free views remain, an article counting once.
        open(METERED);
        // With a limit of 3, the first metered view leaves 3 − 1 = 2 free articles.
        assertEquals("You have 2 free articles left.", ShadowToast.getTextOfLatestToast());
        screen = open(METERED);
        // Opening the same article again shows a second toast with the same count, since an
        // article is counted only once.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("You have 2 free articles left.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.binding.clRestricted.getRoot().getVisibility());
        // With the limit reached, a new metered article is paywalled (the app's own text when
        // the configuration has none) while a counted one stays open.
        Answer rules = new Answer();
        APIService.getRules(rules);
        rules.await().json.getJSONArray("rules").getJSONObject(1).put("limit", 1);
        AccessControl.setRules(rules.json);
        // An empty description makes the screen fall back to the app's own paywall_text string.
        Configuration.getPaywallSetup().paywall_description = "";
        paywall = open(PHOTOS).binding.clRestricted.getRoot();
        assertEquals(View.VISIBLE, paywall.getVisibility());
        assertEquals(string(R.string.paywall_text), ((TextView) paywall.findViewById(R.id.tvRestrictedMessage)).getText().toString());
        // An already counted article stays readable after the limit is reached.
        assertEquals(View.GONE, open(METERED).binding.clRestricted.getRoot().getVisibility());

        // A subscriber reads the restricted article, with the banner.
        login("subscriber@example.com", "subscriber-pass");
        APIService.getUserEntitlements(new Answer());
        // The entitlement answer arrives asynchronously, so the test waits until AccessControl
        // reports a subscriber.
        waitFor(AccessControl::isSubscriber);
        screen = open(RESTRICTED);
        assertEquals(View.GONE, screen.binding.clRestricted.getRoot().getVisibility());
        assertTrue(body(screen).contains("1,200 workers"));
        assertEquals("banner-article", banner(screen.binding));
    }

    @Test
    public void everyNthOpeningAsksForAnInterstitial() {
        // With an interval of 2 the ad is asked for on the second opening only: openings 1 and 3
        // show nothing, so after three opens one ad unit is recorded.
        Configuration.getAds().interstitial_interval = 2;
        open(FREE);
        assertTrue(InterstitialAd.getShownAdUnits().isEmpty());
        open(FREE);
        assertEquals(List.of("interstitial-article"), InterstitialAd.getShownAdUnits());
        open(FREE);
        assertEquals(1, InterstitialAd.getShownAdUnits().size());

        // An interval of zero turns the ad off.
        Configuration.getAds().interstitial_interval = 0;
        // With the interval at 0 this fourth opening, which an interval of 2 would have counted,
        // shows no ad.
        open(FREE);
        assertEquals(1, InterstitialAd.getShownAdUnits().size());
    }
}
