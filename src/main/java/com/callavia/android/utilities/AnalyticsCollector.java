package com.callavia.android.utilities;

import com.callavia.android.db.Prefs;
import com.chartbeat.androidsdk.Tracker;
import com.segment.analytics.kotlin.android.SegmentAnalytics;
import com.segment.analytics.kotlin.core.compat.Builders;

/**
 * Hands the app's analytics to each vendor's SDK.
 */
public class AnalyticsCollector {
    /**
     * Tells Segment who the signed-in user is.
     */
    public static void segmentIdentify() {
        if (!Prefs.isLoggedIn())
            return;
        SegmentAnalytics.identify(Prefs.getUserName(), Builders.buildJsonObject(builder -> builder
                .put("email", Prefs.getUserName())
                .put("subscriber", AccessControl.isSubscriber())));
    }

    public static void sendChartBeatUserStatus() {
        if (!Configuration.enableChartBeatAnalytics())
            return;
        if (AccessControl.isSubscriber())
            Tracker.setUserPaid();
        else if (Prefs.isLoggedIn())
            Tracker.setUserLoggedIn();
        else
            Tracker.setUserAnonymous();
    }
}
