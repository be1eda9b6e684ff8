package com.android.billingclient.api;

/** A test's own hand in the stand-in store: only tests put products there or pay. */
public final class TestStore {
    private TestStore() {
    }

    public static void addProduct(String sku, String price, String title, String description) {
        BillingClient.products.put(sku, new SkuDetails(sku, BillingClient.ProductType.INAPP, price, title, description));
    }

    public static void payNextPurchase() {
        BillingClient.nextPurchasePaid = true;
    }

    public static boolean acknowledged(String sku) {
        for (Purchase purchase : BillingClient.owned.values()) {
            if (purchase.getSkus().contains(sku) && purchase.isAcknowledged()) return true;
        }
        return false;
    }
}
