package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingClientStateListener (the Play Billing library isn't served
 * here): told when the stand-in billing connection is set up or lost.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
