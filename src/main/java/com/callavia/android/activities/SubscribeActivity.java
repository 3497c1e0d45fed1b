/*
 * Shows a subscription paywall backed by Google Play Billing. onCreate styles the screen and calls
 * getSubscriptions, which connects the billing client and queries the configured subscription
 * products; populateButtons then shows them and picks a default. The subscribe button calls
 * launchBillingFlow, and Play reports the outcome to onPurchasesUpdated. From there handlePurchase
 * acknowledges each new purchase, validatePurchase checks it with the backend, and
 * completePurchase either signs in again with a password from the intent or sends the user to log
 * in. selectedProduct and selectedPosition are shared by the list adapter, the billing calls and
 * every analytics payload, and each stage reports events through AnalyticsCollector to Segment,
 * Firebase and AppsFlyer.
 */
package com.callavia.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.segment.analytics.kotlin.core.compat.Builders;
import com.squareup.picasso.Picasso;
import com.callavia.android.R;
import com.callavia.android.databinding.FragmentSubscribeBinding;
import com.callavia.android.databinding.ItemPurchaseBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.dialogs.DialogSimpleMessage;
import com.callavia.android.models.Navigation;
import com.callavia.android.models.PaywallSetup;
import com.callavia.android.services.APIService;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.AppController;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.PromptSetup;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeActivity extends BaseActivity implements PurchasesUpdatedListener {
    /**
     * Intent extra key for the account password. continueSubscribeFlow is the only method here
     * that writes it, and completePurchase checks for it to choose between signing in directly and
     * opening the login screen.
     */
    private static final String PASSWORD = "password";
    /**
     * Static, so it outlives any one activity instance. launchSubscribeFlow sets it before either
     * branch, and continueSubscribeFlow leaves it alone, so the value from the last
     * launchSubscribeFlow call reaches the "Product List Viewed" event in populateButtons.
     */
    private static String calledFrom = null;
    private BillingClient billingClient;
    private FragmentSubscribeBinding binding;
    /**
     * One-based list position of the selected product. The first product is 1, and the adapter's
     * click handler stores the adapter position plus one, so tapping the third row gives 3.
     */
    private int selectedPosition = 1;
    /**
     * Stays null until populateButtons or a row tap sets it. While it is null, launchBillingFlow
     * does nothing and onPurchasesUpdated sends no analytics.
     */
    private SkuDetails selectedProduct;

    /**
     * Sets calledFrom, then opens the paywall straight away only for a logged-in user; otherwise
     * the user is sent to create an account first. This path never adds the password extra, so
     * after a purchase completePurchase will ask the user to log in.
     */
    public static void launchSubscribeFlow(Context context, String from) {
        calledFrom = from;

        //If the user is already logged in, just go
        if (Prefs.isLoggedIn()) {
            Intent intent = new Intent(context, SubscribeActivity.class);
            context.startActivity(intent);
        } else {
            //I need to create an account first.
            LoginActivity.newInstance(context, LoginActivity.FROM_SUBSCRIPTION_NEW_ACCOUNT);
        }
    }

    /**
     * Opens the paywall with the password as an intent extra, so that after a successful purchase
     * completePurchase can sign in with the stored user name and this password, without showing
     * the login screen.
     */
    public static void continueSubscribeFlow(Context context, String password) {
        Intent intent = new Intent(context, SubscribeActivity.class);
        intent.putExtra(PASSWORD, password);
        context.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = FragmentSubscribeBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRoot());

        // Runs after setContentView because it writes to views in the binding. It needs the
        // binding to exist.
        this.setupConfiguration();

        this.binding.rvOffers.setLayoutManager(
                new LinearLayoutManager(this));

        // Default header description, built by inserting the app name into the
        // subscribe_description string. A non-empty subscribe_subtitle from the navigation config
        // replaces it below.
        this.binding.tvHeaderDescription.setText(
                String.format(getString(R.string.subscribe_description), getString(R.string.app_name))
        );
        // Registering this activity as the listener routes every purchase result from
        // launchBillingFlow to onPurchasesUpdated. Once pending purchases are enabled, Play can
        // report purchases that are not yet paid; handlePurchase skips those.
        this.billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        this.binding.clMain.setBackgroundColor(Configuration.getSectionBackgroundColor());
        TextView[] textViews = new TextView[]{
                this.binding.tvHeader, this.binding.tvHeaderDescription,
                this.binding.tvPrice, this.binding.tvPriceDescription
        };
        for (TextView textView : textViews) {
            textView.setTextColor(Configuration.getSectionTextColor());
        }
        Utility.setSelectedButtonColors(this.binding.bSubscribe);
        // Safe to wire before the products load, because launchBillingFlow returns at once while
        // selectedProduct is null.
        this.binding.bSubscribe.setOnClickListener(v -> launchBillingFlow());
        this.binding.bSkip.setVisibility(View.GONE);
        this.binding.divider.setVisibility(View.GONE);

        // Each config value is applied only when it is non-null and non-empty, so the layout
        // defaults and the text set above stay when the config leaves a field blank.
        if (Configuration.getNavigation() != null
                && Configuration.getNavigation().subscription != null) {
            Navigation.Subscription subscriptionConfig = Configuration.getNavigation().subscription;
            if (subscriptionConfig.cover_image != null && !subscriptionConfig.cover_image.isEmpty()) {
                Picasso.get().load(subscriptionConfig.cover_image).into(this.binding.ivTop);
            }
            if (subscriptionConfig.subscribe_title != null && !subscriptionConfig.subscribe_title.isEmpty()) {
                this.binding.tvHeader.setText(subscriptionConfig.subscribe_title);
            }
            if (subscriptionConfig.subscribe_subtitle != null && !subscriptionConfig.subscribe_subtitle.isEmpty()) {
                binding.tvHeaderDescription.setText(subscriptionConfig.subscribe_subtitle);
            }
        }

        // Called last, after billingClient is built, because getSubscriptions uses it straight
        // away.
        this.getSubscriptions();
    }

    /**
     * Shows the progress bar and connects to Play Billing. On a successful setup it asks for
     * subscription details for the SKUs in Configuration.getSubscribeProducts, and hands the
     * result to populateButtons on the UI thread. Any failure is shown as a toast with the billing
     * library's debug message.
     */
    private void getSubscriptions() {
        this.binding.progressBar.setVisibility(View.VISIBLE);
        this.billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Configuration.getSubscribeProducts()).setType(BillingClient.SkuType.SUBS).build();
                    // The details callback touches views only inside runOnUiThread, so the
                    // progress bar and the list are updated on the main thread whichever thread
                    // delivers the result.
                    SubscribeActivity.this.billingClient.querySkuDetailsAsync(params, (queryResult, list) -> SubscribeActivity.this.runOnUiThread(() -> {
                        SubscribeActivity.this.binding.progressBar.setVisibility(View.GONE);
                        // A non-OK code or a null list both end in a toast, and populateButtons is
                        // not called. The progress bar is hidden just before, in both cases.
                        if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                            Toast.makeText(SubscribeActivity.this, queryResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            SubscribeActivity.this.populateButtons(list);
                        }
                    }));
                    return;
                }
                Toast.makeText(SubscribeActivity.this, billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
            }

            public void onBillingServiceDisconnected() {
                Log.w("Billing", "Disconnected");
                // When the billing service drops, the whole connect-then-query sequence runs
                // again. The progress bar shows once more and the product list is rebuilt when the
                // new query succeeds.
                SubscribeActivity.this.getSubscriptions();
            }
        });
    }

    /**
     * Chooses the layout by product count. With none, the list is emptied and the subscribe button
     * is hidden. With one, the list stays empty and a single price line is shown instead. With
     * several, the full list is shown with the first product preselected. The "Product List
     * Viewed" analytics then run in all three cases, including the empty one.
     */
    private void populateButtons(List<SkuDetails> products) {
        if (products.isEmpty()) {
            this.binding.rvOffers.setAdapter(new ProductAdapter(new ArrayList<>()));
            this.binding.bSubscribe.setVisibility(View.GONE);
        } else if (products.size() == 1) {
            this.binding.rvOffers.setAdapter(new ProductAdapter(new ArrayList<>()));
            this.selectedPosition = 1;
            // With one product no row can be tapped, so this is the only place the product gets
            // selected. The price line reads price, slash, length, so a price of "$4.99" and a
            // length text L show as "$4.99/L".
            this.selectedProduct = products.get(0);
            this.binding.tvPrice.setVisibility(View.VISIBLE);
            this.binding.tvPrice.setText(
                    String.format("%s/%s", this.selectedProduct.getPrice(),
                            Utility.getSubscriptionLength(this, this.selectedProduct.getSubscriptionPeriod())));
            this.binding.tvPriceDescription.setVisibility(View.VISIBLE);
        } else {
            this.selectedPosition = 1;
            this.selectedProduct = products.get(0);
            this.binding.rvOffers.setAdapter(new ProductAdapter(products));
        }

        StringBuilder skuList = new StringBuilder();
        ArrayList<Bundle> items = new ArrayList<>();
        AnalyticsCollector.sendSegmentEvent("Product List Viewed",
                Builders.buildJsonObject(properties -> {
                    // Maps the launch origin to the reported method. It stays empty when
                    // calledFrom is null or matches none of the three cases.
                    String source = "";
                    if (calledFrom != null) {
                        switch (calledFrom) {
                            case LoginActivity.FROM_PAYWALL:
                                source = "paywall";
                                break;
                            case LoginActivity.FROM_ONBOARDING:
                                source = "landing_page";
                                break;
                            case LoginActivity.FROM_PROFILE:
                                source = "organic";
                                break;
                        }
                    }
                    // skuList and items are filled only inside this builder lambda. The Firebase
                    // and AppsFlyer events below depend on it having run before buildJsonObject
                    // returns.
                    JSONArray productArray = new JSONArray();
                    try {
                        for (int i = 0; i < products.size(); i++) {
                            SkuDetails productDetails = products.get(i);
                            JSONObject skuJson = new JSONObject();
                            skuJson.put("product_id", productDetails.getSku());
                            skuJson.put("sku", productDetails.getSku());
                            skuJson.put("name", productDetails.getTitle());
                            // This position is the zero-based loop index, unlike selectedPosition,
                            // which the other events report one-based.
                            skuJson.put("position", i);
                            skuJson.put("quantity", 1);
                            skuJson.put("category", "in_app_purchase");
                            skuJson.put("price", productDetails.getPrice());
                            skuJson.put("variant", productDetails.getSubscriptionPeriod());
                            skuJson.put("brand", getString(R.string.app_name));
                            skuJson.put("currency", productDetails.getPriceCurrencyCode());
                            productArray.put(skuJson);

                            skuList.append(productDetails.getSku()).append(",");
                            Bundle appBundle = new Bundle();
                            appBundle.putString(FirebaseAnalytics.Param.ITEM_ID, productDetails.getSku());
                            appBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, productDetails.getTitle());
                            appBundle.putString(FirebaseAnalytics.Param.AFFILIATION, "Google Store");
                            appBundle.putInt(FirebaseAnalytics.Param.INDEX, i);
                            appBundle.putInt(FirebaseAnalytics.Param.QUANTITY, 1);
                            appBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "in_app_purchase");
                            appBundle.putString(FirebaseAnalytics.Param.PRICE, productDetails.getPrice());
                            appBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, productDetails.getSubscriptionPeriod());
                            appBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, getString(R.string.app_name));
                            appBundle.putString(FirebaseAnalytics.Param.CURRENCY, productDetails.getPriceCurrencyCode());
                            items.add(appBundle);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The product array goes in as a JSON string, not as a nested structure.
                    properties.put("list_id", "appman_android_offers_3.0")
                            .put("category", "in_app_purchase")
                            .put("paywall_display", "inline")
                            .put("method", source)
                            .put("product", productArray.toString());
                })
        );

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, "appman_android_offers_3.0");
        bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, "Product List Viewed");
        bundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, items);
        AnalyticsCollector.sendFirebaseEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);

        Map<String, Object> eventValues = new HashMap<>();
        String productIds = skuList.toString();
        // Drops the trailing comma the loop leaves behind, so SKUs "a" and "b" give "a,b," and
        // then "a,b". An empty list gives an empty string, which has no comma and is left as is.
        if (productIds.endsWith(",")) {
            productIds = productIds.substring(0, productIds.length() - 1);
        }
        eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "IAP");
        eventValues.put(AFInAppEventParameterName.CONTENT_LIST, productIds);
        AnalyticsCollector.sendAppsFlyerEvent(this, AFInAppEventType.LIST_VIEW, eventValues);
    }

    /**
     * Does nothing until a product is selected. It sends the cart analytics (three Segment events
     * with one payload, then Firebase add_to_cart and AppsFlyer add-to-cart), then opens the Play
     * purchase sheet for selectedProduct. The outcome does not come back here; it goes to
     * onPurchasesUpdated.
     */
    private void launchBillingFlow() {
        if (this.selectedProduct == null) {
            return;
        }

        JsonObject cartObject = Builders.buildJsonObject(
                builder ->
                        builder.put("product_id", this.selectedProduct.getSku())
                                .put("sku", this.selectedProduct.getSku())
                                .put("name", this.selectedProduct.getTitle())
                                .put("position", this.selectedPosition)
                                .put("quantity", 1)
                                .put("category", "in_app_purchase")
                                .put("price", this.selectedProduct.getPrice())
                                .put("variant", this.selectedProduct.getSubscriptionPeriod())
                                .put("brand", getString(R.string.app_name))
                                .put("currency", this.selectedProduct.getPriceCurrencyCode())
                                .put("cart_id", AppController.getSessionId())
        );
        AnalyticsCollector.sendSegmentEvent("Product Clicked", cartObject);
        AnalyticsCollector.sendSegmentEvent("Product Viewed", cartObject);
        AnalyticsCollector.sendSegmentEvent("Product Added", cartObject);

        Bundle bundle = new Bundle();
        Bundle appBundle = new Bundle();
        appBundle.putString(FirebaseAnalytics.Param.ITEM_ID, this.selectedProduct.getSku());
        appBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, this.selectedProduct.getTitle());
        appBundle.putString(FirebaseAnalytics.Param.AFFILIATION, "Google Store");
        appBundle.putInt(FirebaseAnalytics.Param.INDEX, this.selectedPosition);
        appBundle.putInt(FirebaseAnalytics.Param.QUANTITY, 1);
        appBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "in_app_purchase");
        appBundle.putString(FirebaseAnalytics.Param.PRICE, this.selectedProduct.getPrice());
        appBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, this.selectedProduct.getSubscriptionPeriod());
        appBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, getString(R.string.app_name));
        appBundle.putString(FirebaseAnalytics.Param.CURRENCY, this.selectedProduct.getPriceCurrencyCode());
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, this.selectedProduct.getPriceCurrencyCode());
        // The purchase-level currency and value sit on the outer bundle, while the inner item
        // bundle repeats the product fields and goes in as the single entry of ITEMS.
        bundle.putString(FirebaseAnalytics.Param.VALUE, this.selectedProduct.getPrice());
        bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{appBundle});
        AnalyticsCollector.sendFirebaseEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);

        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(AFInAppEventParameterName.PRICE, this.selectedProduct.getPrice());
        eventValues.put(AFInAppEventParameterName.CONTENT, this.selectedProduct.getSku());
        eventValues.put(AFInAppEventParameterName.CONTENT_ID, this.selectedProduct.getSku());
        eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "Subscription");
        eventValues.put(AFInAppEventParameterName.CURRENCY, this.selectedProduct.getPriceCurrencyCode());
        eventValues.put(AFInAppEventParameterName.QUANTITY, 1);
        AnalyticsCollector.sendAppsFlyerEvent(this, AFInAppEventType.ADD_TO_CART, eventValues);

        // The params carry only the SkuDetails chosen in the list, so the purchase is for whatever
        // selectedProduct holds at the moment of the tap.
        BillingFlowParams request = BillingFlowParams.newBuilder().setSkuDetails(this.selectedProduct).build();
        this.billingClient.launchBillingFlow(this, request);
    }

    /**
     * Called by the billing client for each purchase result. When a product is selected, a cancel
     * sends "Product Removed" analytics, and OK or BILLING_UNAVAILABLE sends "Checkout Started";
     * other codes send nothing. Purchases are then handled whatever the code was, as long as the
     * list is not null.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (this.selectedProduct != null) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                try {
                    AnalyticsCollector.sendSegmentEvent("Product Removed",
                            Builders.buildJsonObject(builder -> {
                                builder.put("cart_id", AppController.getSessionId())
                                        .put("product_id", this.selectedProduct.getSku())
                                        .put("sku", this.selectedProduct.getSku())
                                        .put("name", this.selectedProduct.getTitle())
                                        .put("position", this.selectedPosition)
                                        .put("quantity", 1)
                                        .put("category", "in_app_purchase")
                                        .put("price", this.selectedProduct.getPrice())
                                        .put("variant", this.selectedProduct.getSubscriptionPeriod())
                                        .put("brand", getString(R.string.app_name))
                                        .put("currency", this.selectedProduct.getPriceCurrencyCode());
                            })
                    );
                    // The remove event is sent to AppsFlyer under a custom name with only the SKU
                    // and the content type, not the full product set used elsewhere.
                    Map<String, Object> eventValues = new HashMap<>();
                    eventValues.put(AFInAppEventParameterName.CONTENT_ID, this.selectedProduct.getSku());
                    eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "Subscription");
                    AnalyticsCollector.sendAppsFlyerEvent(this, "remove_from_cart", eventValues);

                    Bundle bundle = new Bundle();
                    Bundle appBundle = new Bundle();
                    appBundle.putString(FirebaseAnalytics.Param.ITEM_ID, this.selectedProduct.getSku());
                    appBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, this.selectedProduct.getTitle());
                    appBundle.putString(FirebaseAnalytics.Param.AFFILIATION, "Google Store");
                    appBundle.putInt(FirebaseAnalytics.Param.INDEX, this.selectedPosition);
                    appBundle.putInt(FirebaseAnalytics.Param.QUANTITY, 1);
                    appBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "in_app_purchase");
                    appBundle.putString(FirebaseAnalytics.Param.PRICE, this.selectedProduct.getPrice());
                    appBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, this.selectedProduct.getSubscriptionPeriod());
                    appBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, getString(R.string.app_name));
                    appBundle.putString(FirebaseAnalytics.Param.CURRENCY, this.selectedProduct.getPriceCurrencyCode());
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, this.selectedProduct.getPriceCurrencyCode());
                    bundle.putString(FirebaseAnalytics.Param.VALUE, this.selectedProduct.getPrice());
                    bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{appBundle});
                    AnalyticsCollector.sendFirebaseEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                AnalyticsCollector.sendSegmentEvent("Checkout Started",
                        Builders.buildJsonObject(builder -> {
                            JSONArray productArray = new JSONArray();
                            try {
                                JSONObject skuJson = new JSONObject();
                                skuJson.put("product_id", this.selectedProduct.getSku());
                                skuJson.put("sku", this.selectedProduct.getSku());
                                skuJson.put("name", this.selectedProduct.getTitle());
                                skuJson.put("position", this.selectedPosition);
                                skuJson.put("quantity", 1);
                                skuJson.put("category", "in_app_purchase");
                                skuJson.put("price", this.selectedProduct.getPrice());
                                skuJson.put("variant", this.selectedProduct.getSubscriptionPeriod());
                                skuJson.put("brand", getString(R.string.app_name));
                                skuJson.put("currency", this.selectedProduct.getPriceCurrencyCode());
                                productArray.put(skuJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Checkout uses the same session id as order_id, with the price as
                            // both value and revenue, and the single product as a JSON string.
                            builder.put("order_id", AppController.getSessionId())
                                    .put("affiliation", "Play Store")
                                    .put("value", this.selectedProduct.getPrice())
                                    .put("revenue", this.selectedProduct.getPrice())
                                    .put("products", productArray.toString());
                        })
                );
            }
        }

        // Runs outside the selectedProduct check, so purchases are still acknowledged and
        // validated even when no product is selected in this instance.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Pending and acknowledged purchases are skipped, so only newly completed purchases get
        // validated.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            // Validation starts only from the acknowledge callback, so the backend sees a purchase
            // only after the acknowledge call has returned. It is posted to the UI thread because
            // validatePurchase updates views.
            this.billingClient.acknowledgePurchase(params, billingResult -> SubscribeActivity.this.runOnUiThread(() -> SubscribeActivity.this.validatePurchase(purchase)));
        }
    }

    /**
     * First sends "Order Completed", built from selectedProduct rather than from the purchase
     * itself. Then it posts the purchase's first SKU and token to the backend. On success it
     * stores the SKU as the user's subscription, sends the Google and Firebase purchase events,
     * and calls completePurchase; on failure it shows the server message.
     */
    private void validatePurchase(Purchase purchase) {
        AnalyticsCollector.sendSegmentEvent("Order Completed",
                Builders.buildJsonObject(builder -> {
                    JSONArray productArray = new JSONArray();
                    try {
                        JSONObject skuJson = new JSONObject();
                        // These fields are read from selectedProduct with no null check, unlike
                        // the guarded use in onPurchasesUpdated.
                        skuJson.put("product_id", selectedProduct.getSku());
                        skuJson.put("sku", selectedProduct.getSku());
                        skuJson.put("name", selectedProduct.getTitle());
                        skuJson.put("position", selectedPosition);
                        skuJson.put("quantity", 1);
                        skuJson.put("category", "in_app_purchase");
                        skuJson.put("price", selectedProduct.getPrice());
                        skuJson.put("variant", selectedProduct.getSubscriptionPeriod());
                        skuJson.put("brand", getString(R.string.app_name));
                        skuJson.put("currency", selectedProduct.getPriceCurrencyCode());
                        productArray.put(skuJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    builder.put("order_id", AppController.getSessionId())
                            .put("affiliation", "Play Store")
                            .put("value", this.selectedProduct.getPrice())
                            .put("revenue", this.selectedProduct.getPrice())
                            .put("products", productArray.toString());
                })
        );

        this.binding.progressBar.setVisibility(View.VISIBLE);
        // Only the first SKU of the purchase is sent and stored, so a purchase with several SKUs
        // is recorded under its first one.
        APIService.validatePurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(), new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                Log.d("response", responseBody.toString());
                SubscribeActivity.this.binding.progressBar.setVisibility(View.GONE);
                Prefs.setSubscription(purchase.getSkus().get(0));
                AnalyticsCollector.sendGoogleEvent("user_action", "subscribe", purchase.getSkus().get(0));

                Bundle bundle = new Bundle();
                Bundle appBundle = new Bundle();
                appBundle.putString(FirebaseAnalytics.Param.ITEM_ID, selectedProduct.getSku());
                appBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, selectedProduct.getTitle());
                appBundle.putString(FirebaseAnalytics.Param.AFFILIATION, "Google Store");
                appBundle.putInt(FirebaseAnalytics.Param.INDEX, selectedPosition);
                appBundle.putInt(FirebaseAnalytics.Param.QUANTITY, 1);
                appBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "in_app_purchase");
                appBundle.putString(FirebaseAnalytics.Param.PRICE, selectedProduct.getPrice());
                appBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, selectedProduct.getSubscriptionPeriod());
                appBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, getString(R.string.app_name));
                appBundle.putString(FirebaseAnalytics.Param.CURRENCY, selectedProduct.getPriceCurrencyCode());
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, selectedProduct.getPriceCurrencyCode());
                // Only the purchase event carries a transaction id, which is the order id Play
                // gives the purchase.
                bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, purchase.getOrderId());
                bundle.putString(FirebaseAnalytics.Param.VALUE, selectedProduct.getPrice());
                bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{appBundle});
                AnalyticsCollector.sendFirebaseEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
                // Runs after Prefs.setSubscription, so the subscription is already stored when the
                // user is signed in or sent to log in.
                SubscribeActivity.this.completePurchase();
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                SubscribeActivity.this.binding.progressBar.setVisibility(View.GONE);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                try {
                    // The catch also covers a null response or one without a message field.
                    // getString throws in both cases, and the generic unexpected-error text is
                    // shown instead.
                    SubscribeActivity.this.showErrorDialog(response.getString("message"));
                } catch (Exception e) {
                    SubscribeActivity.this.showErrorDialog(SubscribeActivity.this.getString(R.string.login_unexpected_error));
                }
            }
        });
    }

    /**
     * Signs in with the stored user name and the password from the intent. The progress bar stays
     * visible on success, because loadUserEntitlements hides it when it finishes.
     */
    private void authenticate(String password) {
        this.binding.progressBar.setVisibility(View.VISIBLE);
        APIService.authenticateUser(Prefs.getUserName(), password, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SubscribeActivity.this.loadUserEntitlements();
            }

            // On failure the flow stops here with an error dialog, and the activity stays open.
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                SubscribeActivity.this.binding.progressBar.setVisibility(View.GONE);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                try {
                    SubscribeActivity.this.showErrorDialog(errorResponse.getString("message"));
                } catch (Exception e) {
                    SubscribeActivity.this.showErrorDialog(SubscribeActivity.this.getString(R.string.login_unexpected_error));
                }
            }
        });
    }

    /**
     * Fetches the user's entitlements after sign-in. On success it shows a thank-you dialog that
     * closes the activity when dismissed, and reports prompt action 6 to PromptSetup. Failures are
     * printed and shown, but unlike the other handlers they are not recorded to Crashlytics.
     */
    private void loadUserEntitlements() {
        APIService.getUserEntitlements(new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SubscribeActivity.this.binding.progressBar.setVisibility(View.GONE);
                Log.d("user", response.toString());
                new DialogSimpleMessage.Builder()
                        .setMessage(SubscribeActivity.this.getString(R.string.thank_you_for_purchase_again))
                        .setDismissListener(() -> SubscribeActivity.this.finish())
                        .show(SubscribeActivity.this.getSupportFragmentManager());

                PromptSetup.INSTANCE.actionTriggered(6, SubscribeActivity.this);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                SubscribeActivity.this.binding.progressBar.setVisibility(View.GONE);
                throwable.printStackTrace();
                try {
                    SubscribeActivity.this.showErrorDialog(errorResponse.getString("message"));
                } catch (Exception e) {
                    SubscribeActivity.this.showErrorDialog(SubscribeActivity.this.getString(R.string.login_unexpected_error));
                }
            }
        });
    }

    /**
     * The end of the purchase flow. An intent with the password extra, which comes from
     * continueSubscribeFlow, is signed in directly. Otherwise a dialog that cannot be dismissed
     * asks the user to log in, then opens LoginActivity in subscription mode and closes this
     * screen.
     */
    private void completePurchase() {
        if (getIntent().hasExtra(PASSWORD)) {
            authenticate(getIntent().getStringExtra(PASSWORD));
        } else {
            new DialogSimpleMessage.Builder()
                    .setMessage(getString(R.string.complete_purchase))
                    .setYesListener(() -> {
                        LoginActivity.newInstance(SubscribeActivity.this, LoginActivity.FROM_SUBSCRIPTION);
                        finish();
                    })
                    .setCancellable(false)
                    .show(getSupportFragmentManager());
        }
    }

    //region UI
    public void setupConfiguration() {
        // Sets up the action bar with a custom view: the action icon is hidden and a back arrow
        // that closes the screen is shown, tinted with the nav bar text color. The status bar
        // color is set inside the same null check, so it is skipped when there is no action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Configuration.getNavBarColor()));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar);
            // OR-ing the custom-view flag into the current options keeps the flags already set,
            // including the hidden title from two lines up.
            actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
            View customView = actionBar.getCustomView();
            customView.findViewById(R.id.ivAction).setVisibility(View.GONE);
            ImageView imageView = customView.findViewById(R.id.ivBackImgTop);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(view -> finish());
            imageView.setColorFilter(Configuration.getNavBarTextColor());
            getWindow().setStatusBarColor(Configuration.getNavBarColor());
        }

        // A non-empty paywall_description from the config is written to the header description,
        // and the check does nothing when there is no paywall setup.
        PaywallSetup paywallSetup = Configuration.getPaywallSetup();
        if (paywallSetup != null) {
            if (paywallSetup.paywall_description != null && !paywallSetup.paywall_description.isEmpty()) {
                this.binding.tvHeaderDescription.setText(paywallSetup.paywall_description);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Sent on every resume, not only on first creation, so each return to the screen counts as
        // another view.
        AnalyticsCollector.sendScreenEvent("Subscribe");
    }

    private void showErrorDialog(String message) {
        DialogSimpleMessage.create(message, getSupportFragmentManager());
    }
    //endregion

    //region ProductAdapter
    public class ProductAdapter extends RecyclerView.Adapter<ProductHolder> {
        /**
         * Holds the product list for the multi-product layout. The one-product and empty cases
         * give it an empty list. Row selection lives in the activity's selectedProduct and
         * selectedPosition, not in the adapter.
         */
        private final List<SkuDetails> products;

        public ProductAdapter(List<SkuDetails> list) {
            // Stores the given list itself, not a copy.
            this.products = list;
        }

        public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProductHolder(
                    ItemPurchaseBinding.inflate(
                            SubscribeActivity.this.getLayoutInflater(),
                            parent,
                            false
                    )
            );
        }

        /**
         * A row is marked selected when its SkuDetails equals selectedProduct. A tap stores that
         * product and its one-based position, then rebinds every row, so the previous selection
         * loses its marker and only the tapped row shows the selected circle.
         */
        public void onBindViewHolder(ProductHolder holder, int position) {
            SkuDetails productDetails = this.products.get(position);
            holder.binding.tvDescription.setText(Utility.getSubscriptionDescription(SubscribeActivity.this, productDetails.getSubscriptionPeriod()));
            holder.binding.tvPrice.setText(String.format("%s/%s", productDetails.getPrice(), Utility.getSubscriptionLength(SubscribeActivity.this, productDetails.getSubscriptionPeriod())));
            holder.binding.ivCircle.setImageResource(productDetails.equals(SubscribeActivity.this.selectedProduct) ? R.drawable.circle_selected : R.drawable.circle_not_selected);
            holder.itemView.setOnClickListener(v -> {
                SubscribeActivity.this.selectedProduct = productDetails;
                // The position is read from the holder at tap time rather than from the bind-time
                // argument. Tapping the third row gives adapter position 2, so selectedPosition
                // becomes 3.
                SubscribeActivity.this.selectedPosition = holder.getAbsoluteAdapterPosition() + 1;
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return this.products.size();
        }
    }

    /**
     * Static so it holds no reference to the activity. It keeps the row binding, so
     * onBindViewHolder can reach the row's views directly.
     */
    public static class ProductHolder extends RecyclerView.ViewHolder {
        private final ItemPurchaseBinding binding;

        public ProductHolder(ItemPurchaseBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
    //endregion
}
