/*
 * Keeps one shared instance, and getInstance returns it without using its context, whereas the
 * real library needs that context to start collecting and uploading events.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for Firebase Analytics, an analytics service that isn't served here: logEvent writes
 * the event and its parameters to the log and sends nothing.
 */
public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Takes any event name as given, whereas the real library rejects names that break its naming
     * rules and queues valid events for upload.
     */
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + describe(params));
    }

    /** Bundle contents with keys sorted, nested bundles and arrays/lists of them spelled out. */
    @SuppressWarnings("deprecation")
    private static String describe(Object value) {
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            List<String> entries = new ArrayList<>();
            for (String key : new TreeSet<>(bundle.keySet())) {
                entries.add(key + "=" + describe(bundle.get(key)));
            }
            return "{" + String.join(", ", entries) + "}";
        }
        if (value instanceof Object[] || value instanceof List) {
            List<?> items = value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value);
            List<String> entries = new ArrayList<>();
            for (Object item : items) {
                entries.add(describe(item));
            }
            return "[" + String.join(", ", entries) + "]";
        }
        return String.valueOf(value);
    }

    public static final class Event {
        public static final String ADD_TO_CART = "add_to_cart";
        public static final String PURCHASE = "purchase";
        public static final String REMOVE_FROM_CART = "remove_from_cart";
        public static final String VIEW_ITEM_LIST = "view_item_list";

        private Event() {
        }
    }

    public static final class Param {
        public static final String AFFILIATION = "affiliation";
        public static final String CURRENCY = "currency";
        public static final String INDEX = "index";
        public static final String ITEMS = "items";
        public static final String ITEM_BRAND = "item_brand";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_LIST_ID = "item_list_id";
        public static final String ITEM_LIST_NAME = "item_list_name";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";

        private Param() {
        }
    }
}
