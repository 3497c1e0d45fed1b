package com.chartbeat.androidsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Chartbeat's tracker, which isn't served here: it logs the reader's status and the
 * views it is told of.
 */
public class Tracker {
    public static void setUserPaid() {
        Log.i("Chartbeat", "user paid");
    }

    public static void setUserLoggedIn() {
        Log.i("Chartbeat", "user logged in");
    }

    public static void setUserAnonymous() {
        Log.i("Chartbeat", "user anonymous");
    }

    public static void trackView(Context context, String viewId, String title) {
        Log.i("Chartbeat", "view " + viewId + " " + title);
    }

    public static void userLeftView(String viewId) {
        Log.i("Chartbeat", "left " + viewId);
    }
}
