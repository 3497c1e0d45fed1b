package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Billing's BillingClient (the Play Billing library isn't served here). It
 * connects at once, answers product queries from its own catalogue (products.json beside this
 * class) and answers every billing flow unpaid (USER_CANCELED) unless a test has set a purchase
 * with BillingStandIn.setPurchase. All answers are posted on the main looper.
 */
public final class BillingClient {
    private static final String TAG = "BillingStandIn";

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored; the library's builder needs it to bind to the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers OK on the next main-loop turn without any service. The library connects to Play and
     * may later call onBillingServiceDisconnected, which this stub never does.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(
                new BillingResult(BillingResponseCode.OK, "")));
    }

    /**
     * The SKU type is never read, so subscription and in-app queries answer alike, unlike the
     * library.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        Map<String, SkuDetails> catalogue;
        try {
            catalogue = loadCatalogue();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Product catalogue products.json could not be read", e);
            String message = "Product catalogue unavailable: " + e.getMessage();
            mainHandler.post(() -> listener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, message), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkus()) {
            SkuDetails details = catalogue.get(sku);
            if (details != null && !found.contains(details)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * The activity is ignored and no purchase screen is shown, unlike the library. The launch
     * result is OK every time, while the outcome goes to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        Purchase purchase = BillingStandIn.takePurchase(sku);
        if (purchase == null) {
            Log.i(TAG, "Billing flow for " + sku + " answered unpaid");
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            Log.i(TAG, "Billing flow for " + sku + " answered with " + purchase);
            List<Purchase> purchases = List.of(purchase);
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), purchases));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        if (!BillingStandIn.acknowledge(params.getPurchaseToken())) {
            Log.w(TAG, "Acknowledged an unknown purchase token: " + params.getPurchaseToken());
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.OK, "")));
    }

    /** Reads products.json, keyed by SKU in file order. */
    private static Map<String, SkuDetails> loadCatalogue() throws IOException, JSONException {
        String text;
        try (InputStream in = BillingClient.class.getResourceAsStream("products.json")) {
            if (in == null) {
                throw new IOException("products.json is not on the class path");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray products = new JSONArray(text);
        Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            String sku = product.getString("sku");
            catalogue.put(sku, new SkuDetails(sku, product.getString("title"),
                    product.getString("price"), product.getString("price_currency_code"),
                    product.getString("subscription_period")));
        }
        return catalogue;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted for the app's sake; the stand-in only ever makes PURCHASED purchases. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener must be set");
            }
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
