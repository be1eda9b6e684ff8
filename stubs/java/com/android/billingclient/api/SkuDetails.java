/* Stand-in for the Play Billing client library: the store service it talks to cannot run here. */
package com.android.billingclient.api;

/** A product the store holds; only a test puts one there. */
public final class SkuDetails {
    private final String sku, type, price, title, description;

    SkuDetails(String sku, String type, String price, String title, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
