package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's SkuDetails (the Play Billing library isn't served here): one product
 * of the stand-in's catalogue (products.json). Two details are equal when their SKUs are.
 */
public final class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;
    private final String priceCurrencyCode;
    private final String subscriptionPeriod;

    SkuDetails(String sku, String title, String price, String priceCurrencyCode,
            String subscriptionPeriod) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SkuDetails && sku.equals(((SkuDetails) other).sku);
    }

    @Override
    public int hashCode() {
        return sku.hashCode();
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", price=" + price + ", period=" + subscriptionPeriod + "}";
    }
}
