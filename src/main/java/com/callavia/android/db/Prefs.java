/*
 * Wraps one private SharedPreferences file named prefs with static getters and setters, looked up
 * through the application instance on each call. It holds the login (user fields, the auth token
 * and its expiry, an assertion url) and a purchased subscription. It also holds the push token,
 * per-topic unsubscribe times, the For You sections, the text-size step, an article view count and
 * the set of metered articles read. Writes use apply, so they return before reaching disk.
 */
package com.callavia.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.AppController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's stored settings and the signed-in user, kept in SharedPreferences.
 */
public class Prefs {
    private static final String USER_NAME = "user_name";
    private static final String USER_ID = "user_id";
    private static final String SCREEN_NAME = "screen_name";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String AUTH_TOKEN_EXPIRES = "auth_token_expires";
    private static final String AUTH_ASSERTION_URL = "auth_assertion_url";
    private static final String SUBSCRIPTION = "subscription";
    private static final String FIREBASE_TOKEN = "firebase_token";
    private static final String UNSUBSCRIBE_TOPIC_TIME = "unsubscribe_topic_time_";
    private static final String FOR_YOU_SECTIONS = "for_you_sections";
    private static final String CONTINUE_WATCHING = "continue_watching";
    private static final String EEDITION = "eedition";
    private static final String FONT_SETTING = "font_setting";
    private static final String ARTICLE_VIEW_COUNT = "article_view_count";
    private static final String METERED_ARTICLES = "metered_articles";
    /** Text sizes, in percent, that increaseFontSetting steps through. */
    private static final int[] FONT_VALUES = {100, 115, 130, 85};

    public enum LogoutReason {
        AUTH_TOKEN_INVALID
    }

    private static SharedPreferences prefs() {
        // Looked up again on every call; the same name gives the same file, so all methods share
        // its values.
        return AppController.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    //region user
    public static void saveUser(String userName, String userId, String screenName) {
        prefs().edit().putString(USER_NAME, userName).putString(USER_ID, userId).putString(SCREEN_NAME, screenName).apply();
    }

    public static String getUserName() {
        return prefs().getString(USER_NAME, "");
    }

    public static void setScreenName(String screenName) {
        prefs().edit().putString(SCREEN_NAME, screenName).apply();
    }

    /**
     * expires is the token's end in epoch seconds.
     */
    public static void setAuthToken(String token, long expires) {
        prefs().edit().putString(AUTH_TOKEN, token).putLong(AUTH_TOKEN_EXPIRES, expires).apply();
    }

    public static String getAuthToken() {
        return prefs().getString(AUTH_TOKEN, "");
    }

    /**
     * Logged in while a token is stored and its expiry has not passed.
     */
    public static boolean isLoggedIn() {
        // The expiry is stored in seconds and multiplied by 1000 to compare with millisecond time,
        // so an expiry of 5 compares as 5000. A missing expiry reads as 0, which has always
        // passed.
        return !getAuthToken().isEmpty() && prefs().getLong(AUTH_TOKEN_EXPIRES, 0L) * 1000L > System.currentTimeMillis();
    }

    public static void setAuthAssertionUrl(String url) {
        prefs().edit().putString(AUTH_ASSERTION_URL, url).apply();
    }

    public static String getAuthAssertionUrl() {
        return prefs().getString(AUTH_ASSERTION_URL, "");
    }

    /**
     * Forgets the user, the token and the user's entitlements. A purchase made on this device stays.
     */
    public static void logout(LogoutReason reason) {
        Log.i("Prefs", "logout: " + reason);
        // SUBSCRIPTION is not removed, so isSubscribed stays true after logout. The push token and
        // the content settings also stay.
        prefs().edit().remove(USER_NAME).remove(USER_ID).remove(SCREEN_NAME).remove(AUTH_TOKEN)
                .remove(AUTH_TOKEN_EXPIRES).remove(AUTH_ASSERTION_URL).apply();
        AccessControl.setUserAccess(null);
    }

    public static void setSubscription(String sku) {
        prefs().edit().putString(SUBSCRIPTION, sku).apply();
    }

    public static boolean isSubscribed() {
        return !prefs().getString(SUBSCRIPTION, "").isEmpty();
    }
    //endregion

    //region notifications
    public static void setFirebaseToken(String token) {
        prefs().edit().putString(FIREBASE_TOKEN, token).apply();
    }

    public static String getFirebaseToken() {
        return prefs().getString(FIREBASE_TOKEN, "");
    }

    public static boolean isFirebaseTokenRegistered() {
        return !getFirebaseToken().isEmpty();
    }

    /**
     * 0 means no unsubscribe timer runs for the topic.
     */
    public static void saveUnsubscribeTopicTime(String topicId, long time) {
        prefs().edit().putLong(UNSUBSCRIBE_TOPIC_TIME + topicId, time).apply();
    }

    public static long getUnsubscribeTopicTime(String topicId) {
        return prefs().getLong(UNSUBSCRIBE_TOPIC_TIME + topicId, 0L);
    }
    //endregion

    //region content
    /**
     * The sections chosen for the For You feed, in the order they were chosen.
     */
    public static List<String> getForYouSections() {
        String sections = prefs().getString(FOR_YOU_SECTIONS, "");
        // The sections are stored as one comma-joined string, and nothing stored gives an empty
        // list. The result is wrapped in a new ArrayList because Arrays.asList alone is
        // fixed-size.
        return sections.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(sections.split(",")));
    }

    public static void setContinueWatchingConfig(String json) {
        prefs().edit().putString(CONTINUE_WATCHING, json).apply();
    }

    public static boolean isEEdition() {
        return prefs().getBoolean(EEDITION, false);
    }

    public static void setEEdition(boolean isEEdition) {
        prefs().edit().putBoolean(EEDITION, isEEdition).apply();
    }

    /**
     * The article text size in percent.
     */
    public static int getFontValue() {
        // The stored number is an index into FONT_VALUES, taken modulo its length so any
        // non-negative index lands in range. The default 0 gives 100.
        return FONT_VALUES[prefs().getInt(FONT_SETTING, 0) % FONT_VALUES.length];
    }

    public static void increaseFontSetting() {
        // The step advances and wraps: 0, 1, 2, 3, 0 gives 100, 115, 130, 85, then 100 again.
        prefs().edit().putInt(FONT_SETTING, (prefs().getInt(FONT_SETTING, 0) + 1) % FONT_VALUES.length).apply();
    }

    public static int getArticleViewCount() {
        return prefs().getInt(ARTICLE_VIEW_COUNT, 0);
    }

    public static void setArticleViewCount(int count) {
        prefs().edit().putInt(ARTICLE_VIEW_COUNT, count).apply();
    }

    /**
     * Counts a metered article once. False when it is new and limit articles are counted already.
     */
    public static boolean countMeteredArticle(String articleId, int limit) {
        // The set is copied because the set SharedPreferences returns must not be changed in
        // place.
        Set<String> articles = new HashSet<>(prefs().getStringSet(METERED_ARTICLES, new HashSet<>()));
        // An article already counted is allowed again and doesn't count twice.
        if (articles.contains(articleId))
            return true;
        // With limit 3 and three ids stored, a fourth new id returns false and is not stored. A
        // limit of 0 or less refuses every new article.
        if (articles.size() >= limit)
            return false;
        articles.add(articleId);
        prefs().edit().putStringSet(METERED_ARTICLES, articles).apply();
        return true;
    }

    public static int getMeteredArticleCount() {
        return prefs().getStringSet(METERED_ARTICLES, new HashSet<>()).size();
    }
    //endregion
}
