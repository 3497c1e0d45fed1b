package com.google.android.gms.ads.interstitial;

/**
 * Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (the Mobile Ads SDK isn't served
 * here): told when InterstitialAd.load has an ad. Both methods do nothing unless overridden.
 */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(String message) {
    }
}
