/*
 * Gives every screen that extends it two helpers. The first is a modal spinner dialog that can't
 * be cancelled; it is built on first show and reused after that. The second loads an interstitial
 * ad and shows it only if the screen is still open when the ad arrives.
 */
package com.callavia.android.activities;

import android.app.Dialog;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Base of the app's screens: a modal progress indicator and interstitial ads.
 */
public class BaseActivity extends AppCompatActivity {
    private Dialog progressDialog;

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(this)
                    .setView(new ProgressBar(this))
                    .setCancelable(false)
                    .create();
        }
        // The show is skipped once the activity is finishing, because its window is going away.
        // The dialog object stays built for a later call.
        if (!isFinishing())
            progressDialog.show();
    }

    /** Loads an interstitial of the ad unit and shows it once loaded. */
    public void showInterstitalAd(String adUnit) {
        InterstitialAd.load(this, adUnit, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The load is asynchronous, so the screen may have closed before the ad arrives. A
                // failed load has no override here and shows nothing.
                if (!isFinishing())
                    ad.show(BaseActivity.this);
            }
        });
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
