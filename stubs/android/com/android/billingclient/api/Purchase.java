package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's Purchase (the Play Billing library isn't served here): a snapshot of
 * a purchase made through the stand-in, which only exists when a test set one up with
 * BillingStandIn.setPurchase.
 */
public final class Purchase {
    private final List<String> skus;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;
    private final boolean acknowledged;

    Purchase(String sku, String purchaseToken, String orderId, int purchaseState,
            boolean acknowledged) {
        this.skus = List.of(sku);
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Purchase{skus=" + skus + ", orderId=" + orderId + ", state=" + purchaseState
                + ", acknowledged=" + acknowledged + "}";
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
