/* Stand-in for the Play Billing client library: the store service it talks to cannot run here. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A completed purchase of one product, made by the stand-in store. */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productId, packageName, orderId, purchaseToken, originalJson, signature;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String productId, String packageName) {
        this.productId = productId;
        this.packageName = packageName;
        orderId = UUID.randomUUID().toString();
        purchaseToken = UUID.randomUUID().toString();
        purchaseTime = System.currentTimeMillis();
        try {
            originalJson = new JSONObject().put("orderId", orderId).put("packageName", packageName)
                    .put("productId", productId).put("purchaseTime", purchaseTime)
                    .put("purchaseToken", purchaseToken).toString();
            // The store's signature over the JSON: here a digest, as no signing key exists.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(digest);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> getSkus() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeveloperPayload() {
        return "";
    }
}
