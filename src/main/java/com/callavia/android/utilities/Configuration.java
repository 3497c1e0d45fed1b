package com.callavia.android.utilities;

import com.callavia.android.models.AlertBanner;
import com.callavia.android.models.Topic;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app profile's settings, read once from assets/configuration.json.
 */
public class Configuration {
    private static Settings settings;

    /** The fields of assets/configuration.json. */
    private static class Settings {
        String site_host;
        boolean chartbeat_enabled;
        AlertBanner alert_banner;
        List<Topic> notification_topics = new ArrayList<>();
    }

    private static synchronized Settings settings() {
        if (settings == null) {
            try (Reader reader = new InputStreamReader(AppController.getInstance().getAssets().open("configuration.json"), StandardCharsets.UTF_8)) {
                settings = new Gson().fromJson(reader, Settings.class);
            } catch (IOException e) {
                throw new IllegalStateException("configuration.json is missing", e);
            }
        }
        return settings;
    }

    /** The site's host name, without scheme. */
    public static String getSiteHost() {
        return settings().site_host;
    }

    /** The same banner object on every call, so a loaded schedule stays on it. */
    public static AlertBanner getAlertBanner() {
        return settings().alert_banner;
    }

    public static List<Topic> getNotificationTopics() {
        return settings().notification_topics;
    }

    public static boolean enableChartBeatAnalytics() {
        return settings().chartbeat_enabled;
    }
}
