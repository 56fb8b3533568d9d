/*
 * Connects the Google Play billing client to native code. Each of the five request methods
 * (product query, purchase, consume, purchase details, restore) checks the connection, rejects a
 * second request of its kind while one is running, records an in-progress token and starts an
 * asynchronous billing call. Billing callbacks go through synchronized handle* methods, which log,
 * clear the token when a request ends and pass the result, with the request's token, to a native
 * notify* method. A per-product cache of parsed purchase data, filled by purchase queries,
 * supplies the purchase token that consume needs and the data that purchase details returns.
 * Connection changes reach native code as ready, not-ready or not-supported notifications.
 */
package com.dravaren.sparkpromo.google.store;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dravaren.sparkpromo.IStoreEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import unnamed.Strings;

/**
 * Public request methods and the handle* methods synchronize on this instance, so checking,
 * setting and clearing the in-progress tokens happen under one lock.
 */
@SuppressWarnings("unused")
public class GooglePlayStore implements IStoreEventListener,
        PurchasesUpdatedListener {

    /**
     * Type values stored per product by setProductType. Only SUBSCRIPTION changes routing: such
     * products are looked up with the type string Strings.get(1072), and every other value,
     * including UNDEFINED, uses Strings.get(1073).
     */
    private final int PRODUCT_TYPE_SUBSCRIPTION = 2;
    /**
     * getProductType returns this for any product with no recorded type.
     */
    private final int PRODUCT_TYPE_UNDEFINED = 3; // Undefined product type.

    private final String TAG = Strings.get(1471);
    /**
     * It only picks which log line handleServiceReady writes, and it is set to false after the
     * first successful setup.
     */
    private boolean m_IsFirstRun = true;        // Indicates whether the next "handleServiceReady" call is the first or not.

    // Used to eliminate parallel requests. Since we work with one item at a time
    // any request (query, purchase, restore, consume) has to be processed through tokens.
    private String m_PurchaseToken = null;
    /**
     * Both tokens hold a product id rather than a fresh object. consume rejects any new consume
     * while m_ConsumeToken is set, and purchase also rejects a purchase of that same product.
     */
    private String m_ConsumeToken = null;

    // A restore call can have multiple products to restore; this token is unique to a restore call.
    private Object m_RestoreToken = null;
    // Same goes for this token as "m_RestoreToken"
    private Object m_PurchaseDetailsToken = null;

    /**
     * A fresh object that identifies the product-details query in flight. getProductDetails sets
     * it, and handleQuerySucceeded or handleQueryFailed sets it back to null.
     */
    private Object m_QueryToken = null;
    /**
     * Used to post results with runOnUiThread and as the host activity of the billing flow.
     */
    private final Activity m_Activity;

    /**
     * Cache of the last known purchase for each product id, filled by every purchase query. It is
     * read and written only inside synchronized(m_PurchaseInfo) blocks.
     */
    private final Map<String, PurchaseInfo> m_PurchaseInfo;
    /**
     * Filled by setProductType and read by getProductType and selectProductsWithGivenTypes. A
     * product with no entry is treated as UNDEFINED.
     */
    private final Map<String, Integer> m_ProductTypes;

    private final BillingClient m_BillingClient;
    /**
     * Set by pause and resume.
     */
    private boolean m_IsPaused;

    /**
     * Builds the billing client and starts connecting at once. Readiness arrives later through
     * notifyServiceReady, and a request made before then fails with the not-connected error.
     */
    public GooglePlayStore(Activity activity) {
        m_PurchaseInfo = new HashMap<>();
        m_ProductTypes = new HashMap<>();
        m_IsPaused = false;
        m_Activity = activity;

        var billingBuilder = BillingClient.newBuilder(activity);
        // This object is registered as the PurchasesUpdatedListener, so onPurchasesUpdated
        // receives the outcome of every billing flow that purchase launches.
        billingBuilder.enablePendingPurchases();
        billingBuilder.setListener(this);
        m_BillingClient = billingBuilder.build();

        startConnection();
    }

    /**
     * Consumes the cached purchase of productId so it can be bought again. Every path returns
     * productId, which is also the token passed to the consume notifications.
     */
    public synchronized Object consume(String productId) {
        int currentState = m_BillingClient.getConnectionState();
        // When not connected, the failure runs on the UI thread (Activity.runOnUiThread runs it at
        // once if already there). A reconnect starts only in the DISCONNECTED state, the one state
        // that is neither CONNECTING nor CLOSED, so an attempt already under way is not repeated.
        if (currentState != BillingClient.ConnectionState.CONNECTED) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleConsumeFailed(productId, productId, BillingClient.BillingResponseCode.ERROR,
                            Strings.get(1462));
                    if (currentState != BillingClient.ConnectionState.CONNECTING && currentState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
            return productId;
        }

        // Any consume in flight blocks this one, but a purchase in flight blocks it only for the
        // same product. For example, purchasing "a" while consuming "b" is allowed.
        boolean isConsumeInProgress = m_ConsumeToken != null;
        boolean isPurchaseInProgress = m_PurchaseToken != null && m_PurchaseToken.equals(productId);

        if (isConsumeInProgress || isPurchaseInProgress) {
            // Another consume or purchase is already in progress.
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isConsumeInProgress) {
                        notifyConsumeFailed(productId, productId, BillingClient.BillingResponseCode.ERROR,
                                Strings.get(1466));
                    } else {
                        // The purchase-conflict case goes through handleConsumeFailed, which also
                        // logs and sets m_ConsumeToken to null.
                        handleConsumeFailed(productId, productId, BillingClient.BillingResponseCode.ERROR,
                                Strings.get(1467));
                    }
                }
            });
            return productId;
        }

        m_ConsumeToken = productId;
        // Consume needs the purchase token from the cache. If the product is not cached yet, both
        // purchase types are queried first and the cache is read again. startConsume then reports
        // a failure if the entry is still missing.
        PurchaseInfo pi = getPurchaseInfo(productId);
        if (pi == null) {
            updatePurchaseInfoAsync(new IUpdatePurchaseInfoListener() {
                @Override
                public void onReady(BillingResult billingResult) {
                    PurchaseInfo pi = getPurchaseInfo(productId);
                    startConsume(productId, pi, true);
                }
            });
        } else {
            startConsume(productId, pi, true);
        }

        return m_ConsumeToken;
    }

    @Override
    public void destroy() {
    }

    /**
     * Looks up store details for the given products and delivers their raw JSON strings as one
     * array through notifyQuerySucceeded. The returned token object identifies this query in every
     * notification about it.
     */
    public synchronized Object getProductDetails(String[] productsId) {

        Object queryToken = new Object();

        int currentState = m_BillingClient.getConnectionState();
        if (currentState != BillingClient.ConnectionState.CONNECTED) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleQueryFailed(queryToken, BillingClient.BillingResponseCode.ERROR,
                            Strings.get(1462));
                    if (currentState != BillingClient.ConnectionState.CONNECTING && currentState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
            return queryToken;
        }

        if (m_QueryToken != null) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyQueryFailed(queryToken, BillingClient.BillingResponseCode.ERROR,
                            Strings.get(1463));
                }
            });
            return queryToken;
        }

        // Makes sure that only one call is in progress.
        m_QueryToken = queryToken;

        List<String> iapSkuList = new ArrayList<>();
        List<String> subsSkuList = new ArrayList<>();

        // Classifies products based on their type.
        for (String item : productsId) {
            // A product with no recorded type counts as a non-subscription here.
            if (getProductType(item) == PRODUCT_TYPE_SUBSCRIPTION) {
                subsSkuList.add(item);
            } else {
                iapSkuList.add(item);
            }
        }

        /* Since BillingClient can only handle one type of product at a time we have to make
         * multiple queries based on the found product types.
         */
        int expectedResponseCount = 0;
        expectedResponseCount += iapSkuList.isEmpty() ? 0 : 1;
        expectedResponseCount += subsSkuList.isEmpty() ? 0 : 1;

        // Example: for ["a","b","c"] with only "b" set to 2, the lists are [a, c] and [b], two
        // queries are sent and two responses are expected. With no subscriptions the count is 1,
        // so the single response finishes the query.
        final int finalExpectedResponseCount = expectedResponseCount;

        // A new listener is created for each call, so a count from an earlier query never carries
        // into this one.
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {

            private int m_ResponseCount = 0;
            private Object m_SyncToken = new Object();
            // Only an OK result is ever assigned to this field, so once set it stays OK. It stays
            // null only when no response has succeeded.
            private BillingResult m_LastResult = null;
            private List<String> m_Result = new ArrayList<>();

            @Override
            public void onSkuDetailsResponse(@NonNull @NotNull BillingResult billingResult, @Nullable @org.jetbrains.annotations.Nullable List<SkuDetails> list) {

                // The counter and the collected results are shared by up to two asynchronous
                // responses, so they are only changed under m_SyncToken. isLastResponse becomes
                // true only for the response that completes the expected count.
                boolean isLastResponse;
                synchronized (m_SyncToken) {
                    ++m_ResponseCount;
                    isLastResponse = m_ResponseCount == finalExpectedResponseCount;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (SkuDetails item : list) {
                            // Each detail is passed on as its raw JSON, without parsing.
                            m_Result.add(item.getOriginalJson());
                        }
                        if (m_LastResult == null || m_LastResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            m_LastResult = billingResult;
                    }
                } // synchronized(m_SyncToken)

                // If any response succeeded, the query succeeds with all details collected. For
                // example, in-app OK with 3 items and subscriptions failing gives success with 3
                // strings. If none succeeded, the failure carries the code and message of the
                // response that arrived last.
                if (isLastResponse) {
                    if (m_LastResult != null) {
                        if (m_LastResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Succeeded.
                            String[] details = new String[m_Result.size()];
                            details = m_Result.toArray(details);
                            handleQuerySucceeded(m_QueryToken, details);
                        } else {
                            // Failed.
                            handleQueryFailed(m_QueryToken, m_LastResult.getResponseCode(),
                                    m_LastResult.getDebugMessage());
                        }
                    } else {
                        handleQueryFailed(m_QueryToken, billingResult.getResponseCode(),
                                billingResult.getDebugMessage());
                    }
                } // if(isLastResponse)
            } // SkuDetailsResponseListener.onSkuDetailsResponse(...)
        };

        // Each non-empty list gets its own query with the matching type string. Both queries share
        // the one listener, which counts their responses.
        if (!iapSkuList.isEmpty()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(iapSkuList).setType(Strings.get(1073));
            m_BillingClient.querySkuDetailsAsync(params.build(), listener);
        }

        if (!subsSkuList.isEmpty()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(subsSkuList).setType(Strings.get(1072));
            m_BillingClient.querySkuDetailsAsync(params.build(), listener);
        }

        return m_QueryToken;
    }

    /**
     * Returns the stored purchase JSON and signature of itemId after refreshing the cache, keyed
     * by a fresh token object.
     */
    public synchronized Object getPurchaseDetails(String itemId) {
        Object purchaseDetailsToken = new Object();

        int currentState = m_BillingClient.getConnectionState();
        if (currentState != BillingClient.ConnectionState.CONNECTED) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePurchaseDetailsFailed(purchaseDetailsToken, itemId,
                            BillingClient.BillingResponseCode.ERROR,
                            Strings.get(1462));
                    if (currentState != BillingClient.ConnectionState.CONNECTING && currentState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
            return purchaseDetailsToken;
        }

        if (m_PurchaseDetailsToken != null) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyPurchaseDetailsFailed(purchaseDetailsToken, itemId,
                            BillingClient.BillingResponseCode.ERROR,
                            Strings.get(1463));
                }
            });
            return purchaseDetailsToken;
        }

        m_PurchaseDetailsToken = purchaseDetailsToken;

        // Only purchases of the Strings.get(1073) type are queried here, not subscriptions.
        m_BillingClient.queryPurchasesAsync(Strings.get(1073), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult billingResult, @Nullable @org.jetbrains.annotations.Nullable List<Purchase> list) {
                // Every purchase returned is cached, not only itemId, so later consume or details
                // calls can find the others too.
                if (list != null) {
                    for (Purchase item : list) {
                        addPurchaseInfo(item.getOriginalJson(), item.getSignature());
                    }
                }
                PurchaseInfo pi = getPurchaseInfo(itemId);
                // Success needs an OK result, a non-null list and a cached entry with data and
                // signature. That entry may come from this response or from an earlier fill, such
                // as one made by restoreProducts.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && pi != null && pi.purchaseData != null && pi.purchaseSignature != null) {
                    handlePurchaseDetailsSucceeded(m_PurchaseDetailsToken, itemId, pi.purchaseData, pi.purchaseSignature);
                } else {
                    handlePurchaseDetailsFailed(m_PurchaseDetailsToken, itemId,
                            billingResult.getResponseCode(),
                            billingResult.getDebugMessage());
                }
            }
        });

        return m_PurchaseDetailsToken;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Receives the outcome of the billing flow started by purchase. m_PurchaseToken holds the
     * product id, so it is passed both as the token and as the product id.
     */
    @Override
    public void onPurchasesUpdated(@NonNull @NotNull BillingResult billingResult, @Nullable @org.jetbrains.annotations.Nullable List<Purchase> list) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            // Only the first purchase in the list is acknowledged and reported. Success is
            // reported only after the acknowledgement comes back OK, and an acknowledgement error
            // is reported as a purchase failure.
            Purchase purchase = list.get(0);
            final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull @NotNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // m_PurchaseToken is read when the acknowledgement callback runs, not when
                        // the purchase arrived.
                        handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken, purchase.getOriginalJson(), purchase.getSignature());
                    } else {
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken,
                                billingResult.getResponseCode(),
                                billingResult.getDebugMessage());
                    }
                }
            });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An item the user already owns is reported as restored, not as failed.
            handlePurchaseRestored(m_PurchaseToken, m_PurchaseToken);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);
        } else {
            // Handle any other error codes.
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken,
                    billingResult.getResponseCode(),
                    billingResult.getDebugMessage());
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, Strings.get(1492));
        m_IsPaused = true;
    }

    /**
     * Buys one product in two asynchronous steps. It first looks up the product's store details,
     * then launches the billing flow, and the final result arrives in onPurchasesUpdated. Every
     * path returns productId.
     */
    public synchronized Object purchase(String productId) {
        int currentState = m_BillingClient.getConnectionState();
        if (currentState != BillingClient.ConnectionState.CONNECTED) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePurchaseFailed(productId, productId, BillingClient.BillingResponseCode.ERROR,
                            Strings.get(1462));
                    if (currentState != BillingClient.ConnectionState.CONNECTING && currentState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
            return productId;
        }

        // Any purchase in flight blocks a new one, but a consume in flight blocks only a purchase
        // of the same product.
        boolean isPurchaseInProgress = m_PurchaseToken != null;
        boolean isConsumeInProgress = m_ConsumeToken != null && m_ConsumeToken.equals(productId);

        if (isPurchaseInProgress || isConsumeInProgress) {
            // Prevent parallel requests.
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPurchaseInProgress) {
                        notifyPurchaseFailed(productId, productId, BillingClient.BillingResponseCode.ERROR,
                                Strings.get(1469));
                    } else {
                        // Only the consume-conflict case goes through handlePurchaseFailed, which
                        // logs and sets m_PurchaseToken to null.
                        handlePurchaseFailed(productId, productId, BillingClient.BillingResponseCode.ERROR,
                                Strings.get(1470));
                    }
                }
            });
            return productId;
        }

        m_PurchaseToken = productId;

        List<String> skuList = new ArrayList<>();
        skuList.add(productId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // The type decides which catalog is queried. A product never passed to setProductType is
        // looked up with the non-subscription type string.
        int productType = getProductType(productId);
        if (productType == PRODUCT_TYPE_SUBSCRIPTION) {
            params.setSkusList(skuList).setType(Strings.get(1072));
        } else {
            params.setSkusList(skuList).setType(Strings.get(1073));
        }

        m_BillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull @NotNull BillingResult billingResult, @Nullable @org.jetbrains.annotations.Nullable List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The details must belong to exactly the requested product. An empty list or a
                    // different SKU is reported as ITEM_UNAVAILABLE with a fixed message.
                    if (list != null && list.size() != 0 && list.get(0).getSku().equals(productId)) {
                        SkuDetails skuDetails = list.get(0);
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        // This result only covers starting the flow. On OK nothing is reported
                        // here, and m_PurchaseToken stays set until onPurchasesUpdated reports the
                        // outcome.
                        BillingResult launchResult = m_BillingClient.launchBillingFlow(m_Activity, billingFlowParams);
                        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                handlePurchaseRestored(m_PurchaseToken, productId);
                            } else {
                                handlePurchaseFailed(m_PurchaseToken, productId,
                                        launchResult.getResponseCode(),
                                        launchResult.getDebugMessage());
                            }
                        }
                    } else {
                        handlePurchaseFailed(m_PurchaseToken, productId, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                                Strings.get(1468));
                    }
                } else {
                    handlePurchaseFailed(m_PurchaseToken, productId,
                            billingResult.getResponseCode(),
                            billingResult.getDebugMessage());
                }
            }
        });

        return m_PurchaseToken;
    }

    /**
     * Reports every owned non-subscription purchase. Each one is cached and announced through
     * handleRestoreProduct, then handleRestoreSucceeded ends the restore. If the query fails,
     * nothing is announced and the restore fails with the billing code.
     */
    public Object restoreProducts() {
        Object restoreToken = new Object();

        int currentState = m_BillingClient.getConnectionState();
        if (currentState != BillingClient.ConnectionState.CONNECTED) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleRestoreFailed(restoreToken, BillingClient.BillingResponseCode.ERROR,
                            Strings.get(1462));
                    if (currentState != BillingClient.ConnectionState.CONNECTING && currentState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
            return restoreToken;
        }

        if (m_RestoreToken != null) {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyRestoreFailed(restoreToken, BillingClient.BillingResponseCode.ERROR,
                            Strings.get(1464));
                }
            });
            return restoreToken;
        }

        m_RestoreToken = restoreToken;
        m_BillingClient.queryPurchasesAsync(Strings.get(1073), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase item : list) {
                        addPurchaseInfo(item.getOriginalJson(), item.getSignature());
                        // Only the first SKU of each purchase is reported, so a purchase that
                        // covers several SKUs gives one restore notification.
                        handleRestoreProduct(m_RestoreToken, item.getSkus().get(0));
                    }
                    handleRestoreSucceeded(m_RestoreToken);
                } else {
                    handleRestoreFailed(m_RestoreToken, billingResult.getResponseCode(),
                            billingResult.getDebugMessage());
                }
            }
        });

        return m_RestoreToken;
    }

    @Override
    public void resume() {
        Log.d(TAG, Strings.get(1493));
        m_IsPaused = false;
    }

    /**
     * Records the type used to route productId in later queries and purchases, replacing any
     * earlier type for the same id. It affects only calls to getProductDetails or purchase made
     * after it.
     */
    public synchronized void setProductType(String productId, int productType) {
        m_ProductTypes.put(productId, productType);
    }

    /**
     * Parses a purchase's JSON, stores it under its product id (replacing any earlier entry) and
     * returns that id. If parsing or reading a field throws, the exception is swallowed, null is
     * returned and the cache is left unchanged.
     */
    private String addPurchaseInfo(String infoJson, String signature) {

        String skuId = null;
        try {
            PurchaseInfo pi = new PurchaseInfo();
            JSONObject o = new JSONObject(infoJson);
            // JSONObject.getString throws when a key is missing, so a purchase lacking either
            // field is never cached.
            pi.productId = o.getString(Strings.get(1138));
            pi.purchaseToken = o.getString(Strings.get(1135));
            pi.purchaseData = infoJson;
            pi.purchaseSignature = signature;

            synchronized (m_PurchaseInfo) {
                if (m_PurchaseInfo.containsKey(pi.productId)) {
                    m_PurchaseInfo.remove(pi.productId);
                }

                m_PurchaseInfo.put(pi.productId, pi);
            } // synchronized(m_PurchaseInfo)

            skuId = pi.productId;

        } catch (Exception ex) {
        }

        return skuId;
    }

    /**
     * Falls back to PRODUCT_TYPE_UNDEFINED (3) for a product with no recorded type, so callers
     * never receive null.
     */
    private Integer getProductType(String productId) {
        Integer productType = m_ProductTypes.get(productId);
        if (productType == null) {
            productType = PRODUCT_TYPE_UNDEFINED;
        }
        return productType;
    }

    /**
     * Returns null when productId has no cached purchase.
     */
    private PurchaseInfo getPurchaseInfo(String productId) {
        synchronized (m_PurchaseInfo) {
            if (m_PurchaseInfo.containsKey(productId)) {
                return m_PurchaseInfo.get(productId);
            }
            return null;
        }
    }

    /**
     * Each handler clears its in-progress token before notifying, so a new request started from
     * the notification passes the in-progress check. A request rejected because another of its
     * kind is in progress is notified directly, so the request in flight keeps its token.
     */
    private synchronized void handleConsumeFailed(Object consumeToken, String productId, int errorCode,
                                                  String message) {
        Log.e(TAG, String.format("%s: Consume failed with code '%s'. Reason: %s", productId, resultToString(errorCode), message));
        m_ConsumeToken = null;
        notifyConsumeFailed(consumeToken, productId, errorCode, message);
    }

    /**
     * A successful consume also drops the cached purchase, so the next consume of the same product
     * queries the store before consuming.
     */
    private synchronized void handleConsumeSucceeded(Object consumeToken, String productId) {
        Log.i(TAG, String.format("Consume succeeded: %s", productId));
        m_ConsumeToken = null;
        removePurchaseInfo(productId);
        notifyConsumeSucceeded(consumeToken, productId);
    }

    private synchronized void handlePurchaseCancelled(Object purchaseToken, String productId) {
        Log.i(TAG, String.format("%s: Purchase cancelled.", productId));
        m_PurchaseToken = null;
        notifyPurchaseCancelled(purchaseToken, productId);
    }

    private synchronized void handlePurchaseDetailsFailed(Object purchaseDetailsToken,
                                                          String productId,
                                                          int errorCode,
                                                          String message) {
        Log.e(TAG, String.format("Purchase details query failed with code '%s'. Reason: %s", resultToString(errorCode), message));
        m_PurchaseDetailsToken = null;
        notifyPurchaseDetailsFailed(purchaseDetailsToken, productId, errorCode, message);
    }

    private synchronized void handlePurchaseDetailsSucceeded(Object purchaseDetailsToken,
                                                             String productId,
                                                             String purchaseData,
                                                             String purchaseSignature) {
        Log.i(TAG, String.format(Strings.get(1472)));
        m_PurchaseDetailsToken = null;
        notifyPurchaseDetailsSucceeded(purchaseDetailsToken, productId, purchaseData, purchaseSignature);
    }

    private synchronized void handlePurchaseFailed(Object purchaseToken, String productId, int errorCode,
                                                   String message) {
        Log.e(TAG, String.format("%s: Purchase failed with code '%s'. Reason: %s", productId, resultToString(errorCode), message));
        m_PurchaseToken = null;
        notifyPurchaseFailed(purchaseToken, productId, errorCode, message);
    }

    /**
     * Used for ITEM_ALREADY_OWNED responses. Like success or failure, it ends the purchase by
     * setting m_PurchaseToken to null.
     */
    private synchronized void handlePurchaseRestored(Object purchaseToken, String productId) {
        Log.i(TAG, String.format("%s: Purchase restored.", productId));
        m_PurchaseToken = null;
        notifyPurchaseRestored(purchaseToken, productId);
    }

    private synchronized void handlePurchaseSucceeded(Object purchaseToken, String productId, String purchaseData,
                                                      String purchaseSignature) {
        Log.i(TAG, String.format("%s: Purchase succeeded.", productId));
        m_PurchaseToken = null;
        notifyPurchaseSucceeded(purchaseToken, productId, purchaseData, purchaseSignature);
    }

    private synchronized void handleQueryFailed(Object queryToken, int errorCode, String message) {
        Log.e(TAG, String.format("Query failed with code '%s'. Reason: %s", resultToString(errorCode), message));
        m_QueryToken = null;
        notifyQueryFailed(queryToken, errorCode, message);
    }

    private synchronized void handleQuerySucceeded(Object queryToken, String[] result) {
        Log.i(TAG, String.format(Strings.get(1473)));
        m_QueryToken = null;
        notifyQuerySucceeded(queryToken, result);
    }

    private synchronized void handleRestoreFailed(Object restoreToken, int errorCode, String message) {
        Log.e(TAG, String.format("Restore failed with code '%s'. Reason: %s", resultToString(errorCode), message));
        m_RestoreToken = null;
        notifyRestoreFailed(restoreToken, errorCode, message);
    }

    /**
     * This handler clears no token, since several of these can arrive for one restore before
     * handleRestoreSucceeded ends it. updatePurchaseInfoAsync also calls it for each purchase it
     * finds.
     */
    private synchronized void handleRestoreProduct(Object restoreToken, String productId) {
        Log.i(TAG, String.format("Product restored: %s", productId));
        notifyRestoreProduct(restoreToken, productId);
    }

    private synchronized void handleRestoreSucceeded(Object restoreToken) {
        Log.i(TAG, String.format(Strings.get(1474)));
        m_RestoreToken = null;
        notifyRestoreSucceeded(restoreToken);
    }

    /**
     * No reconnect starts here. The next request made while DISCONNECTED starts one.
     */
    private void handleServiceNotReady() {
        Log.d(TAG, Strings.get(1475));
        notifyServiceNotReady();
    }

    /**
     * Setup finished with a non-OK code. The code and debug message go to native code unchanged.
     */
    private void handleServiceNotSupported(int resultCode, String message) {
        Log.d(TAG, Strings.get(1476));
        notifyServiceNotSupported(resultCode, message);
    }

    private void handleServiceReady() {
        if (m_IsFirstRun) {
            Log.d(TAG, Strings.get(1477));
        } else {
            // Not the first run: the service has been set up again after an earlier connection.
            Log.d(TAG, Strings.get(1478));
        }

        m_IsFirstRun = false;

        notifyServiceReady();
    }

    /**
     * The native keyword means these are implemented in native code. The handle* methods call them
     * after logging and any token clearing, passing the request's token first.
     */
    private native void notifyConsumeFailed(Object consumeToken, String productId, int errorCode,
                                            String errorMessage);

    private native void notifyConsumeSucceeded(Object consumeToken, String productId);

    private native void notifyPurchaseCancelled(Object purchaseToken, String productId);

    private native void notifyPurchaseDetailsFailed(Object purchaseDetailsToken,
                                                    String productId,
                                                    int errorCode,
                                                    String message);

    private native void notifyPurchaseDetailsSucceeded(Object purchaseDetailsToken,
                                                       String productId,
                                                       String purchaseData,
                                                       String purchaseSignature);

    private native void notifyPurchaseFailed(Object purchaseToken, String productId, int errorCode,
                                             String errorMessage);

    private native void notifyPurchaseRestored(Object purchaseToken, String productId);

    private native void notifyPurchaseSucceeded(Object purchaseToken, String productId, String purchaseData, String purchaseSignature);

    private native void notifyQueryFailed(Object queryToken, int errorCode, String errorMessage);

    private native void notifyQuerySucceeded(Object queryToken, String[] productsList);

    private native void notifyRestoreFailed(Object restoreToken, int errorCode, String errorMessage);

    private native void notifyRestoreProduct(Object restoreToken, String productId);

    private native void notifyRestoreSucceeded(Object restoreToken);

    // Needs to be defined by NDK.

    private native void notifyServiceNotReady();

    private native void notifyServiceNotSupported(int errorCode, String message);

    private native void notifyServiceReady();

    /**
     * An id that is not in the cache is ignored.
     */
    private void removePurchaseInfo(String productId) {
        synchronized (m_PurchaseInfo) {
            if (m_PurchaseInfo.containsKey(productId)) {
                m_PurchaseInfo.remove(productId);
            }
        } // synchronized(m_PurchaseInfo)
    }

    /**
     * Maps a billing response code to its log text. Codes outside the listed cases fall to the
     * default, for example 42 gives "Unknown result code 42.".
     */
    private String resultToString(int errorCode) {
        String result;

        switch (errorCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                result = Strings.get(1479);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                result = Strings.get(1480);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                result = Strings.get(1481);
                break;
            case BillingClient.BillingResponseCode.OK:
                result = Strings.get(1479);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                result = Strings.get(1482);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                result = Strings.get(1483);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                result = Strings.get(1484);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                result = Strings.get(1485);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                result = Strings.get(1486);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                result = Strings.get(1487);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                result = Strings.get(1488);
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                result = Strings.get(1489);
                break;
            default:
                result = String.format("Unknown result code %d.", errorCode);
                break;
        }

        return result;
    }

    /**
     * Builds a list ordered by productTypes. For each type in turn it adds the products recorded
     * with that type, then appends every product with no recorded type. For types [2, 3] and
     * products a (2), b (3) and c (none), the result is [a, b, c].
     */
    private ArrayList<String> selectProductsWithGivenTypes(String[] productsId, Integer[] productTypes) {

        ArrayList<String> productIdList = new ArrayList<>();

        for (Integer i : productTypes) {
            for (String product : productsId) {
                Integer pt = m_ProductTypes.get(product);

                if (pt != null && pt == i) {
                    productIdList.add(product);
                }
            }
        }

        for (String product : productsId) {
            if (!m_ProductTypes.containsKey(product)) {
                productIdList.add(product);
            }
        }

        return productIdList;
    }

    /**
     * Each call registers a new state listener. A disconnect reports not-ready, a setup result of
     * OK reports ready, and any other setup code reports not supported.
     */
    private void startConnection() {
        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                handleServiceNotReady();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handleServiceReady();
                } else {
                    handleServiceNotSupported(billingResult.getResponseCode(),
                            billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Consumes using the cached purchase token. allowRetry permits one refresh: an ITEM_NOT_OWNED
     * response refreshes the cache from both purchase types and calls startConsume again with
     * allowRetry false. A second ITEM_NOT_OWNED then fails with a fixed message instead of
     * looping.
     */
    private void startConsume(final String productId, PurchaseInfo pi, boolean allowRetry) {
        if (pi != null && pi.purchaseToken != null) {
            ConsumeResponseListener responseListener = new ConsumeResponseListener() {

                private boolean m_ConsumeRetried = false;

                @Override
                public void onConsumeResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED && allowRetry) {
                        updatePurchaseInfoAsync(new IUpdatePurchaseInfoListener() {
                            @Override
                            public void onReady(BillingResult billingResult) {
                                PurchaseInfo pi = getPurchaseInfo(productId);
                                startConsume(productId, pi, false);
                            }
                        });
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        handleConsumeSucceeded(m_ConsumeToken, productId);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        handleConsumeFailed(m_ConsumeToken, productId, billingResult.getResponseCode(), Strings.get(1465));
                    } else {
                        handleConsumeFailed(m_ConsumeToken, productId,
                                billingResult.getResponseCode(),
                                billingResult.getDebugMessage());
                    }
                }
            };

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(pi.purchaseToken)
                            .build();

            m_BillingClient.consumeAsync(consumeParams, responseListener);
        } else if (pi != null && pi.purchaseToken == null) {
            handleConsumeFailed(m_ConsumeToken, productId, BillingClient.BillingResponseCode.ERROR, Strings.get(1490));
        } else {
            handleConsumeFailed(m_ConsumeToken, productId, BillingClient.BillingResponseCode.ERROR, Strings.get(1491));
        }
    }

    /**
     * Refreshes the purchase cache from both purchase types. The handler first gets the
     * non-subscription query, then sends the subscription query with itself as listener.
     * listener.onReady runs once: after the second OK response, or right after the first non-OK
     * response, in which case subscriptions are never queried. Each purchase found is also passed
     * to handleRestoreProduct with whatever m_RestoreToken holds at that time.
     */
    private void updatePurchaseInfoAsync(final IUpdatePurchaseInfoListener listener) {

        PurchasesResponseListener handler = new PurchasesResponseListener() {

            // The same handler object receives both responses, so this field tells the first
            // response from the second.
            boolean m_FirstPass = true;

            @Override
            public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<Purchase> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase item : list) {
                        addPurchaseInfo(item.getOriginalJson(), item.getSignature());
                        handleRestoreProduct(m_RestoreToken, item.getSkus().get(0));
                    }

                    // The second pass queries the other product type with the same handler.
                    if (m_FirstPass) {
                        m_FirstPass = false;
                        m_BillingClient.queryPurchasesAsync(Strings.get(1072), this);
                    } else {
                        listener.onReady(billingResult);
                    }
                } else {
                    listener.onReady(billingResult);
                }
            }
        };

        m_BillingClient.queryPurchasesAsync(Strings.get(1073), handler);
    }

    /**
     * Both callers ignore billingResult and read the cache again, so a failed refresh shows up as
     * a missing entry in startConsume.
     */
    private interface IUpdatePurchaseInfoListener {
        void onReady(BillingResult billingResult);
    }

    /**
     * One cached purchase: the raw JSON in purchaseData, the signature that came with it, and the
     * productId and purchaseToken parsed from that JSON.
     */
    private static class PurchaseInfo {
        public String productId;
        public String purchaseData;
        public String purchaseSignature;
        public String purchaseToken;
    }

}
