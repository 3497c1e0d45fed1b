package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (the Mobile Ads SDK isn't served here): load
 * always answers onAdLoaded (posted on the main looper) and show only logs and records the ad
 * unit, which tests read with getShownAdUnits.
 */
public final class InterstitialAd {
    private static final String TAG = "AdsStandIn";
    private static final List<String> shownAdUnits = new ArrayList<>();

    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback callback) {
        Log.i(TAG, "InterstitialAd load for unit " + adUnitId);
        InterstitialAd ad = new InterstitialAd(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(ad));
    }

    public void show(Activity activity) {
        Log.i(TAG, "InterstitialAd shown for unit " + adUnitId);
        synchronized (shownAdUnits) {
            shownAdUnits.add(adUnitId);
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** Test hook: the ad units shown so far, oldest first. */
    public static List<String> getShownAdUnits() {
        synchronized (shownAdUnits) {
            return Collections.unmodifiableList(new ArrayList<>(shownAdUnits));
        }
    }

    /** Test hook: forgets the ad units shown so far. */
    public static void clearShown() {
        synchronized (shownAdUnits) {
            shownAdUnits.clear();
        }
    }
}
