/*
 * Reads assets/configuration.json once, lazily, into a Settings tree using Gson, and serves its
 * parts through static getters. Fields the file omits keep the defaults set in these classes, such
 * as a white nav bar and empty ad units. In contrast, navigation, paywall_setup and alert_banner
 * stay null when absent. Color getters parse the stored hex strings on every call. The alert
 * banner getter rewrites its feed host to the host Utility reports, changing the shared banner
 * object in place.
 */
package com.callavia.android.utilities;

import android.graphics.Color;

import com.callavia.android.models.AlertBanner;
import com.callavia.android.models.Navigation;
import com.callavia.android.models.PaywallSetup;
import com.callavia.android.models.Topic;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app profile's settings, read once from assets/configuration.json. The getters hand out the
 * same objects on every call.
 */
public class Configuration {
    /**
     * Null until the first getter call; after that, all getters share it.
     */
    private static Settings settings;

    /** The fields of assets/configuration.json. */
    private static class Settings {
        String site_host;
        /**
         * Gson builds these classes through their no-argument constructors, so the initializers
         * stand when the file leaves a section out. An explicit null in the file still replaces
         * them.
         */
        Colors colors = new Colors();
        boolean serif_font;
        boolean chartbeat_enabled;
        Customization customization = new Customization();
        SiteExpModel site_exp_model = new SiteExpModel();
        List<String> subscribe_products = new ArrayList<>();
        Navigation navigation;
        PaywallSetup paywall_setup;
        AlertBanner alert_banner;
        List<Topic> notification_topics = new ArrayList<>();
        Ads ads = new Ads();
        List<Prompt> prompts = new ArrayList<>();
    }

    public static class Ads {
        /**
         * Empty when the file names no unit.
         */
        public String banner_unit = "";
        public String interstitial_unit = "";
        public int interstitial_interval;
    }

    /** A message shown when the action with its id happens. */
    public static class Prompt {
        public int action_id;
        public String title;
        public String message;
    }

    private static class Colors {
        /**
         * Hex strings for Color.parseColor; a value it cannot parse makes the matching getter
         * throw IllegalArgumentException.
         */
        String nav_bar = "#FFFFFF";
        String nav_bar_text = "#000000";
        String section_background = "#FFFFFF";
        String section_header = "#000000";
        String section_text = "#000000";
        String button = "#000000";
        String button_text = "#FFFFFF";
        String collection_background = "#FFFFFF";
    }

    public static class Customization {
        public boolean web_login;

        /** Login goes through the site's web page instead of the native screen. */
        public boolean showWebLogin() {
            return web_login;
        }
    }

    public static class SiteExpModel {
        public boolean request_login_link_button;
        public boolean article_home_button;
        public boolean nativeArticleShoppingCartEvent;

        public boolean showRequestLoginLinkButton() {
            return request_login_link_button;
        }

        public boolean showArticleHomeButton() {
            return article_home_button;
        }
    }

    private static synchronized Settings settings() {
        if (settings == null) {
            // The assets come from AppController's instance, so this must run after onCreate. The
            // method is synchronized so that two first callers parse the file only once.
            try (Reader reader = new InputStreamReader(AppController.getInstance().getAssets().open("configuration.json"), StandardCharsets.UTF_8)) {
                settings = new Gson().fromJson(reader, Settings.class);
            } catch (IOException e) {
                // A missing or unreadable asset ends in an unchecked exception rather than an
                // empty configuration.
                throw new IllegalStateException("configuration.json is missing", e);
            }
        }
        return settings;
    }

    /** The site's host name, without scheme. */
    public static String getSiteHost() {
        return settings().site_host;
    }

    public static int getNavBarColor() {
        return Color.parseColor(settings().colors.nav_bar);
    }

    public static int getNavBarTextColor() {
        return Color.parseColor(settings().colors.nav_bar_text);
    }

    public static int getSectionBackgroundColor() {
        return Color.parseColor(settings().colors.section_background);
    }

    public static int getSectionHeaderColor() {
        return Color.parseColor(settings().colors.section_header);
    }

    public static int getSectionTextColor() {
        return Color.parseColor(settings().colors.section_text);
    }

    public static int getButtonColor() {
        return Color.parseColor(settings().colors.button);
    }

    public static int getButtonTextColor() {
        return Color.parseColor(settings().colors.button_text);
    }

    public static int getCollectionBgColor() {
        return Color.parseColor(settings().colors.collection_background);
    }

    public static boolean isSerifFont() {
        return settings().serif_font;
    }

    public static Customization getCustomization() {
        return settings().customization;
    }

    public static SiteExpModel getSiteExpModel() {
        return settings().site_exp_model;
    }

    /** The Play Billing SKUs offered. */
    public static List<String> getSubscribeProducts() {
        // An empty list when absent; the paywall overlay then hides its subscribe button.
        return settings().subscribe_products;
    }

    public static Navigation getNavigation() {
        return settings().navigation;
    }

    public static PaywallSetup getPaywallSetup() {
        return settings().paywall_setup;
    }

    /**
     * The same banner object on every call, so a loaded schedule stays on it. A feed on the site's
     * own host follows the host setting, as the other site URLs do.
     */
    public static AlertBanner getAlertBanner() {
        AlertBanner banner = settings().alert_banner;
        if (banner != null && banner.feed != null)
            banner.feed = banner.feed.replace("https://" + getSiteHost() + "/", "https://" + Utility.getBaseUrlWithoutPrefix());
        return banner;
    }

    public static List<Topic> getNotificationTopics() {
        return settings().notification_topics;
    }

    public static Ads getAds() {
        return settings().ads;
    }

    public static List<Prompt> getPrompts() {
        return settings().prompts;
    }

    public static boolean enableChartBeatAnalytics() {
        return settings().chartbeat_enabled;
    }
}
