package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's AcknowledgePurchaseResponseListener (the Play Billing library isn't
 * served here): receives the answer to an acknowledgement.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
