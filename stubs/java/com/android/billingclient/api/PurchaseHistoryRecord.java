/* Stand-in for the Play Billing client library: the store service it talks to cannot run here. */
package com.android.billingclient.api;

/** One past purchase, as the store's history keeps it. */
public final class PurchaseHistoryRecord {
    private final String originalJson, signature;

    PurchaseHistoryRecord(Purchase purchase) {
        originalJson = purchase.getOriginalJson();
        signature = purchase.getSignature();
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
