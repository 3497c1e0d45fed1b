/*
 * Forwards app analytics to vendor SDKs. Firebase gets screen views, named events, logins,
 * sign-ups and article opens. Segment gets screens, tracked events, identify calls, sign-ups and
 * article views. AppsFlyer gets marketing events. Chartbeat gets article views and the reader's
 * status, both only when the configuration enables it. Login and article-open calls reach several
 * vendors in one call. Subscriber status comes from AccessControl's entitlements, so identify and
 * the Chartbeat status reflect whichever entitlements were last set.
 */
package com.callavia.android.utilities;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.callavia.android.db.Prefs;
import com.callavia.android.models.Article;
import com.chartbeat.androidsdk.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.segment.analytics.kotlin.android.SegmentAnalytics;
import com.segment.analytics.kotlin.core.compat.Builders;

import org.json.JSONObject;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;

/**
 * Hands the app's analytics to each vendor's SDK: screens and Google events to Firebase Analytics,
 * Segment events to Segment, marketing events to AppsFlyer, the reader's status to Chartbeat.
 */
public class AnalyticsCollector {
    /**
     * Looked up on each call from the application instance, so it depends on
     * AppController.onCreate having run.
     */
    private static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(AppController.getInstance());
    }

    public static void sendScreenEvent(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        firebase().logEvent("screen_view", bundle);
    }

    public static void sendGoogleEvent(String category, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        // The category becomes the Firebase event name, and action and label travel as its
        // parameters; for example, category "share" logs an event named share.
        firebase().logEvent(category, bundle);
    }

    public static void sendFirebaseEvent(String event, Bundle bundle) {
        firebase().logEvent(event, bundle);
    }

    public static void sendSegmentScreenEvent(String screenName) {
        SegmentAnalytics.screen(screenName);
    }

    public static void sendSegmentEvent(String event, JsonObject properties) {
        SegmentAnalytics.track(event, properties);
    }

    public static void sendAppsFlyerEvent(Context context, String event, Map<String, Object> values) {
        AppsFlyerLib.getInstance().logEvent(context, event, values);
    }

    /**
     * Tells Segment who the signed-in user is.
     */
    public static void segmentIdentify() {
        // Without a login there is no user name to identify by, so nothing is sent.
        if (!Prefs.isLoggedIn())
            return;
        // The user name serves both as Segment's user id and as the email trait, and subscriber is
        // true once any entitlement is held.
        SegmentAnalytics.identify(Prefs.getUserName(), Builders.buildJsonObject(builder -> builder
                .put("email", Prefs.getUserName())
                .put("subscriber", AccessControl.isSubscriber())));
    }

    public static void loginUser(Context context, String from) {
        Bundle bundle = new Bundle();
        bundle.putString("method", from);
        firebase().logEvent("login", bundle);
        // Identify follows the login event, so Segment learns the user right after the login is
        // logged.
        segmentIdentify();
    }

    public static void signupUser(Context context, String from, String username, JSONObject response) {
        Bundle bundle = new Bundle();
        bundle.putString("method", from);
        firebase().logEvent("sign_up", bundle);
        // response must not be null; a missing id is sent as an empty string, which is what
        // optString returns.
        sendSegmentEvent("Signed Up", Builders.buildJsonObject(builder -> builder
                .put("email", username)
                .put("user_id", response.optString("id"))
                .put("source", from)));
    }

    /**
     * An article was opened: from where, at which position of that list.
     */
    public static void sendArticleEvent(Context context, Article article, String whereFrom, int position) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, article.id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, article.title);
        bundle.putString("content_type", article.type);
        bundle.putString("source", whereFrom);
        bundle.putInt(FirebaseAnalytics.Param.INDEX, position);
        firebase().logEvent("select_content", bundle);
        sendSegmentEvent("Article Viewed", Builders.buildJsonObject(builder -> builder
                .put("id", article.id)
                .put("title", article.title)
                .put("source", whereFrom)
                .put("position", position)));
        // The Chartbeat view uses the article's url as the page path and is sent only when the
        // configuration enables Chartbeat.
        if (Configuration.enableChartBeatAnalytics())
            Tracker.trackView(context, article.url, article.title);
    }

    public static void sendChartBeatUserStatus() {
        if (!Configuration.enableChartBeatAnalytics())
            return;
        // Checked in this order, so a subscriber is reported as paid rather than as logged in.
        if (AccessControl.isSubscriber())
            Tracker.setUserPaid();
        else if (Prefs.isLoggedIn())
            Tracker.setUserLoggedIn();
        else
            Tracker.setUserAnonymous();
    }
}
