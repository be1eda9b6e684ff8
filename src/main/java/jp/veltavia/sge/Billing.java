/*
 * Wraps the Play Billing client for in-app products and passes every outcome to native code
 * through JNI.onListenerResult. Each report carries an int key: the two halves of the native
 * handle, an event code, and sometimes a response code or purchase fields, with optional string
 * values. setup creates the client and connects; when the connection succeeds, owned purchases are
 * queried and reported as OnSetupFinish. startProductDetails fetches and caches SkuDetails, which
 * startPurchase needs. Purchase results arrive through purchasesUpdatedListener, which caches the
 * purchase that startConsume looks up. Most client calls are posted to the UI thread through
 * sge.runOnUiThread.
 */
package jp.veltavia.sge;

import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Billing {
    /**
     * Event codes sent as key[2]; error events put the billing response code in key[3].
     */
    private static final int OnSetupError = 0;
    private static final int OnSetupFinish = 1;
    private static final int OnProductDetailsError = 2;
    private static final int OnProductDetailsFinish = 3;
    private static final int OnPurchaseError = 4;
    private static final int OnPurchaseFinish = 5;
    private static final int OnConsumeError = 6;
    private static final int OnConsumeFinish = 7;

    private final SGE sge;
    private final int nativeClassL;
    private final int nativeClassH;
    private final int requestCode;
    private BillingClient billingClient;
    private String purchaseProductId;
    /**
     * Holds only the most recent purchase: setOnPurchaseFinish replaces it with a one-element list
     * each time, so startConsume can find only the last purchased product.
     */
    private List<Purchase> purchaseList;
    /**
     * Null until a product-details query succeeds, and replaced by each later success; while null,
     * startPurchase fails with -1.
     */
    private List<SkuDetails> mySkuDetailsList;

    /**
     * Compares only the first SKU of each purchase and scans from the end; returns null when
     * nothing is cached or nothing matches.
     */
    private Purchase getPurchaseFromPurchaseList(String productId) {
        if(purchaseList != null) {
            for(int i = purchaseList.size(); --i >= 0;) {
                Purchase purchase = purchaseList.get(i);
                if(productId.equals(purchase.getSkus().get(0))) return purchase;
            }
        }
        return null;
    }

    /**
     * Called from the setup callback; the query itself runs on the UI thread.
     */
    private void queryOwned() {
        sge.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                queryOwned_();
            }
        });
    }

    private void queryOwned_() {
        billingClient.isReady();
        QueryPurchasesParams myPurchasesParams = QueryPurchasesParams.newBuilder().
                                                    setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(myPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                int resultCodeL = billingResult.getResponseCode();
                if(resultCodeL == BillingClient.BillingResponseCode.OK) {
                    Debug.logD("Query Success");
                    int[] key = {nativeClassL, nativeClassH, OnSetupFinish};
                    // An empty result and a result with no PURCHASED entries both report a bare
                    // OnSetupFinish key with no values.
                    if (purchases.isEmpty()) {
                        Debug.logD("Owned Nothing");
                        JNI.onListenerResult(key);
                    } else {
                        // Purchases are counted first so the array fits exactly; pending ones are
                        // left out. E.g. three purchases, two PURCHASED, give 6 strings: type,
                        // signature and JSON for each.
                        int count = 0;
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) ++count;
                        }
                        if(count == 0) {
                            Debug.logD("Owned Nothing");
                            JNI.onListenerResult(key);
                        } else {
                            String[] value = new String[count * 3];
                            int index = 0;
                            for (Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    value[index * 3]     = BillingClient.ProductType.INAPP;
                                    value[index * 3 + 1] = purchase.getSignature();
                                    value[index * 3 + 2] = purchase.getOriginalJson();
                                    ++index;
                                }
                            }
                            JNI.onListenerResult(key, value);
                        }
                    }
                } else {
                    Debug.logD("Query Failed");
                    // Query failure is reported under the setup error code, so native code sees it
                    // the same way as a failed connection.
                    int[] key = {nativeClassL, nativeClassH, OnSetupError, resultCodeL};
                    JNI.onListenerResult(key);
                }
            }
        });
    }
    /**
     * Reports purchase history under the same OnSetupFinish and OnSetupError codes, with the same
     * triples of type, signature and JSON as queryOwned_.
     */
    private void queryPurchaseHistory() {
        PurchaseHistoryResponseListener myPHRL = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord>purchasesList) {
                Debug.logD("onPurchaseHistoryResponse");
                int resultCodeL = billingResult.getResponseCode();
                if(resultCodeL == BillingClient.BillingResponseCode.OK) {
                    Debug.logD("Successful : ");
                    int[] key = {nativeClassL, nativeClassH, OnSetupFinish};
                    if (purchasesList == null || purchasesList.size() == 0) {
                        Debug.logD("No History ");
                        JNI.onListenerResult(key);
                    } else {
                        String[] value = new String[purchasesList.size() * 3];
                        // Record i fills slots 3i to 3i+2, so the record order is kept even though
                        // the loop runs backwards.
                        for (int i = purchasesList.size(); --i >= 0;) {
                            PurchaseHistoryRecord history = purchasesList.get(i);
                            Debug.logD("Purchase History=" + history.toString());
                            value[i * 3 ] = BillingClient.ProductType.INAPP;
                            value[i * 3 + 1] = history.getSignature();
                            value[i * 3 + 2] = history.getOriginalJson();
                        }
                        JNI.onListenerResult(key, value);
                    }
                } else {
                    Debug.logE("Failed : " + billingResult);
                    int[] key = {nativeClassL, nativeClassH, OnSetupError, resultCodeL};
                    JNI.onListenerResult(key);
                }
            }
        };
        billingClient.queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP, myPHRL);
    }
    /**
     * The result goes to native code as OnConsumeFinish, or OnConsumeError with the response code;
     * purchaseList is not changed here.
     */
    private void startConsume_(Purchase o) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(o.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int resultCodeL = billingResult.getResponseCode();
                if(resultCodeL == BillingClient.BillingResponseCode.OK) {
                    JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnConsumeFinish});
                } else {
                    int[] key = {nativeClassL, nativeClassH, OnConsumeError, resultCodeL};
                    JNI.onListenerResult(key);
                }
            }
        });
    }
    /**
     * Caches the purchase, acknowledges it when PURCHASED and not yet acknowledged, then reports
     * it to native code whatever its state.
     */
    private void setOnPurchaseFinish(Purchase o) {
        purchaseList = new ArrayList<>();
        purchaseList.add(o);
        int purchaseState = o.getPurchaseState();
        if(purchaseState == Purchase.PurchaseState.PURCHASED) {
            Debug.logD("purchased");
            if(!o.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(o.getPurchaseToken())
                    .build();
                // Acknowledgement is asynchronous and its result is only logged, so the native
                // report below is sent without waiting for it.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        } else if(purchaseState == Purchase.PurchaseState.PENDING) {
            Debug.logD("pending");
        } else if(purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            Debug.logD("unspecified state");
        }
        // The purchase state goes in key[3] and the purchase time in milliseconds is split into
        // low and high ints, e.g. 0x0000000100000005 gives key[4]=5, key[5]=1.
        int[] key = new int[6];
        long purchaseTime = o.getPurchaseTime();
        key[0] = nativeClassL;
        key[1] = nativeClassH;
        key[2] = OnPurchaseFinish;
        key[3] = o.getPurchaseState();
        key[4] = (int)purchaseTime;
        key[5] = (int)(purchaseTime >> 32);
        // Eight strings in fixed positions; index 5 holds only the first SKU of the purchase.
        String[] values = new String[8];
        values[0] = BillingClient.ProductType.INAPP;
        values[1] = o.getSignature();
        values[2] = o.getOriginalJson();
        values[3] = o.getOrderId();
        values[4] = o.getPackageName();
        values[5] = o.getSkus().get(0);
        values[6] = o.getDeveloperPayload();
        values[7] = o.getPurchaseToken();
        JNI.onListenerResult(key, values);
    }

    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Debug.logE("onAcknowledgePurchaseResponse Failed : " + billingResult);
            }
        }
    };

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int resultCodeL = billingResult.getResponseCode();
            // An OK result with a null list falls into the error branch and is reported as
            // OnPurchaseError with the OK code; user cancellation and other failures also land
            // there with their own codes.
            if (resultCodeL == BillingClient.BillingResponseCode.OK && purchases != null) {
                Debug.logD("Purchase successful.");
                // Each purchase is reported separately, and each call replaces purchaseList, so
                // only the last one stays cached.
                for (Purchase purchase : purchases) {
                    setOnPurchaseFinish(purchase);
                }
            } else {
                String msg = billingResult.getDebugMessage();
                if(msg != null) Debug.logE("onPurchasesUpdated Error : " + msg);
                int[] key = {nativeClassL, nativeClassH, OnPurchaseError, resultCodeL};
                JNI.onListenerResult(key);
            }
        }
    };


    private void startProductDetails_(String[] items) {
        List<String> skuList = Arrays.asList(items);
        SkuDetailsParams.Builder myskuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        myskuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.ProductType.INAPP);

        billingClient.querySkuDetailsAsync(myskuDetailsParamsBuilder.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList){
                    // Process the result.
                    int resultCodeL = billingResult.getResponseCode();
                    // The list is cached even when null, which clears any details from an earlier
                    // query.
                    if(resultCodeL == BillingClient.BillingResponseCode.OK) {
                        int[] key = {nativeClassL, nativeClassH, OnProductDetailsFinish};
                        mySkuDetailsList = skuDetailsList;
                        if(skuDetailsList != null) {
                            // Five strings per product: id, type, price, title and description;
                            // two products give 10 strings.
                            String[] value = new String[skuDetailsList.size() * 5];
                            for (int i = skuDetailsList.size(); --i >= 0; ) {
                                SkuDetails skuDetails = skuDetailsList.get(i);
                                value[i * 5] = skuDetails.getSku();
                                value[i * 5 + 1] = skuDetails.getType();
                                value[i * 5 + 2] = skuDetails.getPrice();
                                value[i * 5 + 3] = skuDetails.getTitle();
                                value[i * 5 + 4] = skuDetails.getDescription();
                            }
                            JNI.onListenerResult(key, value);
                        } else {
                            // A null list still reports success, but with no values.
                            JNI.onListenerResult(key);
                        }
                    } else {
                        Debug.logE("Failed : " + billingResult);
                        int[] key = {nativeClassL, nativeClassH, OnProductDetailsError, resultCodeL};
                        JNI.onListenerResult(key);
                    }
                }
            });
    }

    /**
     * Connection listener: success goes on to queryOwned, so native code gets OnSetupFinish only
     * after the owned-purchase query answers.
     */
    private BillingClientStateListener listener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Debug.logD("Billing Setup Finished.");
            int resultCodeL = billingResult.getResponseCode();
            if(resultCodeL == BillingClient.BillingResponseCode.OK) {
                // The BillingClient is ready. You can query purchases here.
                queryOwned();
            } else {
                String msg = billingResult.getDebugMessage();
                if(msg != null) Debug.logE("onBillingSetupFinished Error : " + msg);
                int[] key = {nativeClassL, nativeClassH, OnSetupError, resultCodeL};
                JNI.onListenerResult(key);
            }
        }
        @Override
        public void onBillingServiceDisconnected() {
            Debug.logD("Billing Servise Disconnected.");
        }
    };

    /**
     * Always false, as the purchase flow here does not use activity results.
     */
    boolean handleActivityResult(int requestCode_, int resultCode, Intent data) {
        return false;
    }

    public Billing(SGE sge, long nativeClass, int requestCode) {
        this.sge = sge;
        this.nativeClassL = (int)nativeClass;
        this.nativeClassH = (int)(nativeClass >> 32);
        this.requestCode = requestCode;
    }
    /**
     * Requires setup to have run first, since billingClient is created there.
     */
    public void dispose() {
        billingClient.endConnection();
    }

    /**
     * The loop does not stop at a match, so with duplicates the last one wins; returns null when
     * details were never fetched.
     */
    SkuDetails getSkuDetails(String productId) {
        SkuDetails skuDetails = null;
        // Search the list of SkuDetails for the product
        if(mySkuDetailsList != null) {
            for(SkuDetails o: mySkuDetailsList) {
                if(o.getSku().equals(productId)) skuDetails = o;
            }
        }
        return skuDetails;
    }
    /**
     * Returns false at once when no cached purchase matches; true only means the consume was
     * posted, and its result arrives later as OnConsumeFinish or OnConsumeError.
     */
    public boolean startConsume(String productId) {
        final Purchase purchase = getPurchaseFromPurchaseList(productId);
        if(purchase == null) {
            return false;
        }
        sge.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startConsume_(purchase);
            }
        });
        return true;
    }
    public void startProductDetails(String[] items) {
        sge.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startProductDetails_(items);
            }
        });
    }
    /**
     * Must be called before the other methods: it creates the client that every later call uses
     * and routes purchase updates to purchasesUpdatedListener.
     */
    public void setup(String base64EncodedPublicKey) {
        billingClient = BillingClient.newBuilder(sge.getContext())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases().build();
        billingClient.startConnection(listener);
    }

    public void startPurchase(final String productId, final String base64EncodedPublicKey) {
        sge.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                purchaseProductId = productId;
                SkuDetails skuDetails = getSkuDetails(productId);
                // Details must have come from startProductDetails; without them the flow is not
                // launched and OnPurchaseError is reported with -1.
                if(skuDetails == null) {
                    // Product Details が取れていない場合のエラー
                    int[] key = {nativeClassL, nativeClassH, OnPurchaseError, -1};
                    JNI.onListenerResult(key);
                } else {
                    BillingFlowParams myBillingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                    // The launch result is only logged; the purchase outcome comes later through
                    // purchasesUpdatedListener.
                    BillingResult result = billingClient.launchBillingFlow(sge.getActivity(), myBillingFlowParams);
                    Debug.logD("launchBillingFlow:" + result.getResponseCode());
                }
            }
        });
    }
}
