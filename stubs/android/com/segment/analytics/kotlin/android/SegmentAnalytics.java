package com.segment.analytics.kotlin.android;

import android.util.Log;

import kotlinx.serialization.json.JsonObject;

/**
 * Stand-in for Segment's Android analytics client, which isn't served here (its core library, whose
 * JSON builders the app uses, uploads to Segment's servers): it logs each call with its payload.
 */
public class SegmentAnalytics {
    public static void identify(String userId, JsonObject traits) {
        Log.i("Segment", "identify " + userId + " " + traits);
    }

    public static void track(String event, JsonObject properties) {
        Log.i("Segment", "track " + event + " " + properties);
    }

    public static void screen(String title) {
        Log.i("Segment", "screen " + title);
    }
}
