package com.chartbeat.androidsdk;

import android.util.Log;

/**
 * Stand-in for Chartbeat's tracker, which isn't served here: it logs the reader's status.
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
}
