/*
 * Shows a subscription paywall during onboarding: it loads subscription offers from Google Play
 * Billing and lets the user buy one or skip. onCreateView builds the billing client with this
 * fragment as the purchase listener, then connects and queries subscription details. The results
 * fill a selectable list, or a single price line when there is only one offer. Subscribe launches
 * Play's purchase flow for the selected product, and the result returns through
 * onPurchasesUpdated. That method acknowledges a new purchase, validates it with the backend,
 * re-authenticates with the password given to newInstance and loads entitlements before a
 * thank-you dialog moves onboarding on. selectedProduct and selectedPosition are shared by every
 * step and feed the Segment, Firebase and AppsFlyer events sent along the way.
 */
package com.callavia.android.fragments.onboarding;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class SubscribeFragment extends OnboardingFragment implements PurchasesUpdatedListener {
    /**
     * Argument key under which newInstance stores the password that authenticate later reads back.
     */
    private static final String PASSWORD = "password";
    private FragmentSubscribeBinding binding;
    /**
     * Created in onCreateView before getSubscriptions runs, because every billing call here goes
     * through this client and purchase results come back to this fragment as its listener.
     */
    private BillingClient billingClient;
    /**
     * Null until populateButtons picks the first returned product; launchBillingFlow does nothing
     * while it is null, and every later analytics payload reads from it.
     */
    private SkuDetails selectedProduct;
    /**
     * One-based position of the selected offer: the first product is 1, and tapping the row at
     * adapter position 1 sets it to 2.
     */
    private int selectedPosition = 1;

    /**
     * Passes the password through the fragment arguments, so it survives fragment recreation and
     * is still there when authenticate runs after a purchase.
     */
    public static SubscribeFragment newInstance(String password) {
        SubscribeFragment subscribeFragment = new SubscribeFragment();
        Bundle args = new Bundle();
        args.putString(PASSWORD, password);
        subscribeFragment.setArguments(args);
        return subscribeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The binding is kept in a field because populateButtons and the dialogs update these
        // views later, from billing callbacks.
        binding = FragmentSubscribeBinding.inflate(inflater, container, false);
        Utility.setSelectedButtonColors(binding.bSubscribe);
        Utility.setUnselectedButtonColors(binding.bSkip);
        binding.tvHeaderDescription.setText(String.format(getString(R.string.subscribe_description), getString(R.string.app_name)));
        binding.rvOffers.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // Skip and a finished purchase both leave through the same showNextFragment(3) call.
        binding.bSkip.setOnClickListener(v -> showNextFragment(3));
        binding.bSubscribe.setOnClickListener(v -> launchBillingFlow());
        // enablePendingPurchases is set on the builder, and the client is built before
        // getSubscriptions because that method starts the connection on it.
        billingClient = BillingClient.newBuilder(requireActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Offer loading starts as soon as the view is created. The server-driven overrides below
        // only replace the default header texts, which were set above, and only when a non-empty
        // value is configured.
        getSubscriptions();
        if (Configuration.getNavigation() != null && Configuration.getNavigation().subscription != null) {
            Navigation.Subscription subscription = Configuration.getNavigation().subscription;
            if (subscription.cover_image != null && !subscription.cover_image.isEmpty()) {
                Picasso.get()
                        .load(subscription.cover_image)
                        .into(binding.ivTop);
            }
            if (subscription.subscribe_title != null && !subscription.subscribe_title.isEmpty()) {
                binding.tvHeader.setText(subscription.subscribe_title);
            }
            if (subscription.subscribe_subtitle != null && !subscription.subscribe_subtitle.isEmpty()) {
                binding.tvHeaderDescription.setText(subscription.subscribe_subtitle);
            }
        }
        return binding.getRoot();
    }

    /**
     * Connects to Play Billing and asks for the configured subscription SKUs. The progress
     * indicator shown here is hidden only when the SKU query answers.
     */
    private void getSubscriptions() {
        showProgress();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // A failed setup only shows the billing debug message as a toast; no query is
                // made.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(Configuration.getSubscribeProducts())
                            .setType(BillingClient.SkuType.SUBS)
                            .build();
                    // The query answer is posted to the UI thread so that the RecyclerView, text
                    // views and toasts are touched only from the main thread.
                    billingClient.querySkuDetailsAsync(params, (br, list) ->
                            requireActivity().runOnUiThread(() -> {
                                hideProgress();
                                // A null list is treated like an error response, so
                                // populateButtons always gets a non-null list.
                                if (br.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                    populateButtons(list);
                                } else {
                                    Toast.makeText(requireActivity(), br.getDebugMessage(), Toast.LENGTH_LONG).show();
                                }
                            }));
                } else {
                    Toast.makeText(requireActivity(), billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("Billing", "Disconnected");
                getSubscriptions();
            }
        });
    }

    /**
     * Chooses how the offers appear, preselects the first one and sends the list-view analytics
     * events. With no products the list is empty and nothing is selected. With one product the
     * rows stay empty and that product's price is shown in tvPrice instead. With two or more,
     * every product gets a row.
     */
    private void populateButtons(List<SkuDetails> products) {
        if (products.isEmpty()) {
            binding.rvOffers.setAdapter(new ProductAdapter(new ArrayList<>()));
        } else if (products.size() == 1) {
            binding.rvOffers.setAdapter(new ProductAdapter(new ArrayList<>()));
            selectedPosition = 1;
            selectedProduct = products.get(0);
            binding.tvPrice.setVisibility(View.VISIBLE);
            // The price line is the store price, a slash, and the period text that Utility derives
            // from the subscription period string.
            binding.tvPrice.setText(String.format("%s/%s", selectedProduct.getPrice(), Utility.getSubscriptionLength(requireContext(), selectedProduct.getSubscriptionPeriod())));
            binding.tvPriceDescription.setVisibility(View.VISIBLE);
        } else {
            // The first product starts out selected, so Subscribe works without a tap. Position 1
            // matches the one-based numbering the row taps use.
            selectedPosition = 1;
            selectedProduct = products.get(0);
            binding.rvOffers.setAdapter(new ProductAdapter(products));
        }

        // listBuilder and extras are filled inside the Segment builder lambda.
        // buildJsonObject returns the finished object, so the lambda has run before the Firebase
        // and AppsFlyer blocks below read these values. Moving those blocks above the Segment call
        // would send empty data.
        final StringBuilder listBuilder = new StringBuilder();
        final ArrayList<Bundle> extras = new ArrayList<>();

        //region Segment
        AnalyticsCollector.sendSegmentEvent("Product List Viewed",
                Builders.buildJsonObject(jsonObjectBuilder -> {
                    // Builds one item per product for Segment. It also fills listBuilder and
                    // extras as it goes, so all three analytics services describe the same
                    // products in the same order.
                    final JSONArray items = new JSONArray();
                    try {
                        for (int i = 0; i < products.size(); i++) {
                            final SkuDetails product = products.get(i);

                            JSONObject item = new JSONObject();
                            item.put("product_id", product.getSku());
                            item.put("sku", product.getSku());
                            item.put("name", product.getTitle());
                            // This index counts from 0, while selectedPosition counts from 1.
                            item.put("position", i);
                            item.put("quantity", 1);
                            item.put("category", "in_app_purchase");
                            item.put("price", product.getPrice());
                            item.put("variant", product.getSubscriptionPeriod());
                            item.put("brand", getString(R.string.app_name));
                            item.put("currency", product.getPriceCurrencyCode());

                            items.put(item);

                            // Each SKU is followed by a comma, and the AppsFlyer block below
                            // strips the last one.
                            listBuilder.append(product.getSku()).append(",");

                            Bundle itemBundle = new Bundle();
                            itemBundle.putString("item_id", product.getSku());
                            itemBundle.putString("item_name", product.getTitle());
                            itemBundle.putString("affiliation", "Google Store");
                            itemBundle.putInt("index", i);
                            itemBundle.putInt("quantity", 1);
                            itemBundle.putString("item_category", "in_app_purchase");
                            itemBundle.putString("price", product.getPrice());
                            itemBundle.putString("item_variant", product.getSubscriptionPeriod());
                            itemBundle.putString("item_brand", getString(R.string.app_name));
                            itemBundle.putString("currency", product.getPriceCurrencyCode());

                            extras.add(itemBundle);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    jsonObjectBuilder.put("list_id", "appman_android_offers_3.0")
                            .put("category", "in_app_purchase")
                            .put("paywall_display", "inline")
                            .put("method", "landing_page")
                            .put("product", items.toString());
                }));
        //endregion

        //region Firebase

        Bundle bundle = new Bundle();
        bundle.putString("item_list_id", "appman_android_offers_3.0");
        bundle.putString("item_list_name", "Product List Viewed");
        // The bundles filled inside the Segment lambda above become the Firebase item list.
        bundle.putParcelableArrayList("items", extras);

        AnalyticsCollector.sendFirebaseEvent("view_item_list", bundle);
        //endregion

        //region AppsFlyer
        Map<String, Object> multiItems = new HashMap<>();
        String productIds = listBuilder.toString();
        // Removes the single trailing comma, so "a,b," becomes "a,b". An empty list leaves "",
        // which has no comma to remove.
        if (productIds.endsWith(",")) {
            productIds = productIds.substring(0, productIds.length() - 1);
        }

        multiItems.put("af_content_type", "IAP");
        multiItems.put("af_content_list", productIds);
        AnalyticsCollector.sendAppsFlyerEvent(requireContext(), "af_list_view", multiItems);
        //endregion
    }

    /**
     * Records the add-to-cart step with each analytics service, then opens Play's purchase sheet
     * for the selected product. The outcome arrives later in onPurchasesUpdated, not here.
     */
    private void launchBillingFlow() {
        if (selectedProduct == null) {
            return;
        }
        // The session id is used as the cart_id. The same id is later sent as order_id, which
        // links the cart, checkout and order events.
        JsonObject jsonObject = Builders.buildJsonObject(jsonObjectBuilder -> jsonObjectBuilder.put("product_id", selectedProduct.getSku())
                .put("sku", selectedProduct.getSku())
                .put("name", selectedProduct.getTitle())
                .put("position", selectedPosition)
                .put("quantity", 1)
                .put("category", "in_app_purchase")
                .put("price", selectedProduct.getPrice())
                .put("variant", selectedProduct.getSubscriptionPeriod())
                .put("brand", getString(R.string.app_name))
                .put("currency", selectedProduct.getPriceCurrencyCode())
                .put("cart_id", AppController.getSessionId())
        );
        // The same payload is sent three times, as clicked, viewed and added events.
        AnalyticsCollector.sendSegmentEvent("Product Clicked", jsonObject);
        AnalyticsCollector.sendSegmentEvent("Product Viewed", jsonObject);
        AnalyticsCollector.sendSegmentEvent("Product Added", jsonObject);

        Bundle bundle = new Bundle();
        Bundle itemBundle = new Bundle();
        itemBundle.putString("item_id", selectedProduct.getSku());
        itemBundle.putString("item_name", selectedProduct.getTitle());
        itemBundle.putString("affiliation", "Google Store");
        itemBundle.putInt("index", selectedPosition);
        itemBundle.putInt("quantity", 1);
        itemBundle.putString("item_category", "in_app_purchase");
        itemBundle.putString("price", selectedProduct.getPrice());
        itemBundle.putString("item_variant", selectedProduct.getSubscriptionPeriod());
        itemBundle.putString("item_brand", getString(R.string.app_name));
        itemBundle.putString("currency", selectedProduct.getPriceCurrencyCode());

        bundle.putString("currency", selectedProduct.getPriceCurrencyCode());
        bundle.putString("value", selectedProduct.getPrice());
        // Firebase gets an array holding one item bundle, plus currency and value at the top
        // level.
        bundle.putParcelableArray("items", new Parcelable[]{itemBundle});

        AnalyticsCollector.sendFirebaseEvent("add_to_cart", bundle);

        Map<String, Object> multiItems = new HashMap<>();
        String sku = selectedProduct.getSku();

        multiItems.put("af_price", selectedProduct.getPrice());
        multiItems.put("af_content", sku);
        multiItems.put("af_content_id", sku);
        multiItems.put("af_content_type", "Subscription");
        multiItems.put("af_currency", selectedProduct.getPriceCurrencyCode());
        multiItems.put("af_quantity", 1);
        AnalyticsCollector.sendAppsFlyerEvent(requireContext(), "af_add_to_cart", multiItems);
        BillingFlowParams flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(selectedProduct)
                .build();
        // Launching happens last, after every add-to-cart event has been queued.
        billingClient.launchBillingFlow(requireActivity(), flowParams);
    }

    /**
     * Only completed purchases that Play does not yet mark as acknowledged are acted on. Pending
     * purchases and ones already acknowledged pass through without validation.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Validation starts on the UI thread once the acknowledgement call answers. The
                // callback does not check the acknowledgement result, so validation runs whatever
                // that result is.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        billingResult -> requireActivity().runOnUiThread(() ->
                                validatePurchase(purchase)
                        ));
            }
        }
    }

    /**
     * Sends the Order Completed event, then asks the backend to validate the purchase token. On
     * success it stores the subscription and starts authenticate; on failure it shows an error
     * dialog.
     */
    private void validatePurchase(Purchase purchase) {
        AnalyticsCollector.sendSegmentEvent("Order Completed", Builders.buildJsonObject(jsonObjectBuilder -> {
            final JSONArray items = new JSONArray();
            try {
                JSONObject item = new JSONObject();
                item.put("product_id", selectedProduct.getSku());
                item.put("sku", selectedProduct.getSku());
                item.put("name", selectedProduct.getTitle());
                item.put("position", selectedPosition);
                item.put("quantity", 1);
                item.put("category", "in_app_purchase");
                item.put("price", selectedProduct.getPrice());
                item.put("variant", selectedProduct.getSubscriptionPeriod());
                item.put("brand", getString(R.string.app_name));
                item.put("currency", selectedProduct.getPriceCurrencyCode());

                items.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonObjectBuilder.put("order_id", AppController.getSessionId())
                    .put("affiliation", "Play Store")
                    .put("value", selectedProduct.getPrice())
                    .put("revenue", selectedProduct.getPrice())
                    .put("products", items.toString());
        }));
        showProgress();
        // Only the first SKU of the purchase is sent. It is also stored and reported below, while
        // the product details in the events come from selectedProduct.
        APIService.validatePurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("response", response.toString());
                hideProgress();
                // Stores the subscription locally before the network steps that follow, so it is
                // saved even if re-authentication fails.
                Prefs.setSubscription(purchase.getSkus().get(0));
                AnalyticsCollector.sendGoogleEvent("user_action", "subscribe", purchase.getSkus().get(0));

                //GA
                Bundle bundle = new Bundle();
                Bundle itemBundle = new Bundle();
                itemBundle.putString("item_id", selectedProduct.getSku());
                itemBundle.putString("item_name", selectedProduct.getTitle());
                itemBundle.putString("affiliation", "Google Store");
                itemBundle.putInt("index", selectedPosition);
                itemBundle.putInt("quantity", 1);
                itemBundle.putString("item_category", "in_app_purchase");
                itemBundle.putString("price", selectedProduct.getPrice());
                itemBundle.putString("item_variant", selectedProduct.getSubscriptionPeriod());
                itemBundle.putString("item_brand", getString(R.string.app_name));
                itemBundle.putString("currency", selectedProduct.getPriceCurrencyCode());

                bundle.putString("currency", selectedProduct.getPriceCurrencyCode());
                bundle.putString("transaction_id", purchase.getOrderId());
                bundle.putString("value", selectedProduct.getPrice());
                bundle.putParcelableArray("items", new Parcelable[]{itemBundle});
                AnalyticsCollector.sendFirebaseEvent("purchase", bundle);

                // The progress shown before validation stays visible through authenticate and is
                // hidden only when the entitlement request finishes.
                authenticate();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideProgress();
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                try {
                    // If errorResponse is null or has no message, the exception is caught and the
                    // generic unexpected-error text is shown instead.
                    String errorMessage = errorResponse.getString("message");
                    showErrorDialog(errorMessage);
                } catch (Exception e) {
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }
        });
    }

    /**
     * Logs in again with the stored user name and the password from the arguments, defaulting to
     * an empty string when none was given. On success it goes straight on to loading entitlements
     * without hiding the progress.
     */
    private void authenticate() {
        showProgress();
        APIService.authenticateUser(Prefs.getUserName(), getArguments().getString(PASSWORD, ""), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                loadUserEntitlements();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideProgress();
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                try {
                    String errorMessage = errorResponse.getString("message");
                    showErrorDialog(errorMessage);
                } catch (Exception e) {
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }
        });
    }

    /**
     * Last step of the purchase chain; both outcomes hide the progress left over from validation.
     * On success, a thank-you dialog is shown, and dismissing it advances onboarding just as Skip
     * does.
     */
    private void loadUserEntitlements() {
        APIService.getUserEntitlements(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideProgress();
                Log.d("user", response.toString());
                new DialogSimpleMessage.Builder()
                        .setMessage(getString(R.string.thank_you_for_purchase_again))
                        .setDismissListener(() -> showNextFragment(3))
                        .show(requireActivity().getSupportFragmentManager());
                // Reports action 6 to PromptSetup against the onboarding activity held by the base
                // class.
                PromptSetup.INSTANCE.actionTriggered(6, onboardingActivity.get());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                hideProgress();
                throwable.printStackTrace();
                try {
                    String errorMessage = response.getString("message");
                    showErrorDialog(errorMessage);
                } catch (Exception e) {
                    showErrorDialog(getString(R.string.login_unexpected_error));
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The whole cancellation report is inside one catch-all block, so any exception here,
            // including a null selectedProduct, is printed and does not stop the purchase loop
            // below.
            try {
                AnalyticsCollector.sendSegmentEvent("Product Removed",
                        Builders.buildJsonObject(jsonObjectBuilder -> jsonObjectBuilder.put("cart_id", AppController.getSessionId())
                                .put("product_id", selectedProduct.getSku())
                                .put("sku", selectedProduct.getSku())
                                .put("name", selectedProduct.getTitle())
                                .put("position", selectedPosition)
                                .put("quantity", 1)
                                .put("category", "in_app_purchase")
                                .put("price", selectedProduct.getPrice())
                                .put("variant", selectedProduct.getSubscriptionPeriod())
                                .put("brand", getString(R.string.app_name))
                                .put("currency", selectedProduct.getPriceCurrencyCode())
                        ));

                Map<String, Object> multiItems = new HashMap<>();
                multiItems.put("af_content_id", selectedProduct.getSku());
                multiItems.put("af_content_type", "Subscription");

                // AppsFlyer gets only the SKU and content type for a removal, not the price.
                AnalyticsCollector.sendAppsFlyerEvent(requireContext(), "remove_from_cart", multiItems);

                Bundle bundle = new Bundle();
                Bundle itemBundle = new Bundle();
                itemBundle.putString("item_id", selectedProduct.getSku());
                itemBundle.putString("item_name", selectedProduct.getTitle());
                itemBundle.putString("affiliation", "Google Store");
                itemBundle.putInt("index", selectedPosition);
                itemBundle.putInt("quantity", 1);
                itemBundle.putString("item_category", "in_app_purchase");
                itemBundle.putString("price", selectedProduct.getPrice());
                itemBundle.putString("item_variant", selectedProduct.getSubscriptionPeriod());
                itemBundle.putString("item_brand", getString(R.string.app_name));
                itemBundle.putString("currency", selectedProduct.getPriceCurrencyCode());


                bundle.putString("currency", selectedProduct.getPriceCurrencyCode());
                bundle.putString("value", selectedProduct.getPrice());
                bundle.putParcelableArray("items", new Parcelable[]{itemBundle});
                AnalyticsCollector.sendFirebaseEvent("remove_from_cart", bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ||
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            // OK and BILLING_UNAVAILABLE both send this same Checkout Started payload, with the
            // session id as order_id.
            AnalyticsCollector.sendSegmentEvent("Checkout Started", Builders.buildJsonObject(jsonObjectBuilder -> {
                final JSONArray items = new JSONArray();
                try {
                    JSONObject item = new JSONObject();
                    item.put("product_id", selectedProduct.getSku());
                    item.put("sku", selectedProduct.getSku());
                    item.put("name", selectedProduct.getTitle());
                    item.put("position", selectedPosition);
                    item.put("quantity", 1);
                    item.put("category", "in_app_purchase");
                    item.put("price", selectedProduct.getPrice());
                    item.put("variant", selectedProduct.getSubscriptionPeriod());
                    item.put("brand", getString(R.string.app_name));
                    item.put("currency", selectedProduct.getPriceCurrencyCode());

                    items.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonObjectBuilder.put("order_id", AppController.getSessionId())
                        .put("affiliation", "Play Store")
                        .put("value", selectedProduct.getPrice())
                        .put("revenue", selectedProduct.getPrice())
                        .put("products", items.toString());

            }));
        }
        // Purchases are handled after the analytics branch, whatever the response code was; a null
        // list means there is nothing to process.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so returning from the Play purchase sheet records another screen
        // view.
        AnalyticsCollector.sendScreenEvent("Subscribe");
    }

    private void showErrorDialog(String errorMessage) {
        // Error dialogs use the child fragment manager, while the thank-you dialog uses the
        // activity's support fragment manager.
        DialogSimpleMessage.create(errorMessage, getChildFragmentManager());
    }

    /**
     * Keeps the row binding so onBindViewHolder can set the text and circle views without looking
     * them up again.
     */
    public static class ProductHolder extends RecyclerView.ViewHolder {
        private final ItemPurchaseBinding binding;

        public ProductHolder(ItemPurchaseBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * An inner class because rows read and change the fragment's selectedProduct and
     * selectedPosition, and use its inflater and context.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductHolder> {
        private final List<SkuDetails> products;

        public ProductAdapter(List<SkuDetails> products) {
            this.products = products;
        }

        @NonNull
        @Override
        public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ProductHolder(ItemPurchaseBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProductHolder holder, int position) {
            SkuDetails product = products.get(position);
            holder.binding.tvDescription.setText(Utility.getSubscriptionDescription(requireContext(), product.getSubscriptionPeriod()));
            holder.binding.tvPrice.setText(String.format("%s/%s", product.getPrice(), Utility.getSubscriptionLength(requireContext(), product.getSubscriptionPeriod())));
            // A row shows the selected circle only when its product equals selectedProduct, so at
            // most one row appears selected.
            holder.binding.ivCircle.setImageResource(product.equals(selectedProduct) ? R.drawable.circle_selected : R.drawable.circle_not_selected);
            holder.itemView.setOnClickListener(v -> {
                selectedProduct = product;
                // The adapter position is shifted to one-based, matching the default of 1 for the
                // first offer.
                selectedPosition = holder.getAbsoluteAdapterPosition() + 1;
                // Rebinds every row so the old selection's circle is cleared and the new one is
                // filled.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 for the empty list that populateButtons passes when there are no products
            // or just one.
            return products.size();
        }
    }
}
