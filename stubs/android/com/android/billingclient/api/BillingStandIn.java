package com.android.billingclient.api;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Test hook of the Play Billing stand-in (the Play Billing library isn't served here). A test can
 * set a purchase for the next billing flow of a SKU, check whether the app acknowledged it, and
 * reset everything. The app itself never calls this class.
 */
public final class BillingStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Purchases waiting for the next billing flow, by SKU. */
    private static final Map<String, Purchase> pending = new HashMap<>();
    /** Every purchase token handed out, and whether it has been acknowledged. */
    private static final Map<String, Boolean> acknowledged = new HashMap<>();

    private BillingStandIn() {
    }

    /**
     * Makes the next billing flow for this SKU answer OK with one PURCHASED, unacknowledged
     * purchase. Returns that purchase's token.
     */
    public static synchronized String setPurchase(String sku) {
        String token = "standin-token-" + UUID.randomUUID();
        String orderId = String.format("GPA.%04d-%04d-%04d-%05d", RANDOM.nextInt(10000),
                RANDOM.nextInt(10000), RANDOM.nextInt(10000), RANDOM.nextInt(100000));
        pending.put(sku, new Purchase(sku, token, orderId, Purchase.PurchaseState.PURCHASED, false));
        acknowledged.put(token, false);
        return token;
    }

    /** Whether the purchase with this token has been acknowledged through the BillingClient. */
    public static synchronized boolean isAcknowledged(String purchaseToken) {
        return acknowledged.getOrDefault(purchaseToken, false);
    }

    /** Forgets all set purchases and acknowledgements. */
    public static synchronized void reset() {
        pending.clear();
        acknowledged.clear();
    }

    /** Removes and returns the purchase set for this SKU, or null when there is none. */
    static synchronized Purchase takePurchase(String sku) {
        return pending.remove(sku);
    }

    /** Marks the token acknowledged; false when no purchase has this token. */
    static synchronized boolean acknowledge(String purchaseToken) {
        if (!acknowledged.containsKey(purchaseToken)) {
            return false;
        }
        acknowledged.put(purchaseToken, true);
        return true;
    }
}
