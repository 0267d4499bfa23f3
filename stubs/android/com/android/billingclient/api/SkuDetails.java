// Stand-in for Google Play Billing's SkuDetails: one entry of the local store's catalogue.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    final String type;
    final String price;
    final String priceCurrencyCode;

    SkuDetails(String sku, String type, String price, String priceCurrencyCode) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
