package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Billing's client, which no registry serves; billing is not rebuilt.
 * Behind it stands one small in-memory store, shared by every client: it offers the ids that
 * offer() names and sells nothing unless a test's payNextFlow() hands it the purchase that the next
 * billing flow returns; that purchase is then owned under the product type of its flow. Every
 * listener is called later on the main looper, never inside the call that started it.
 */
public final class BillingClient {

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * This static store and the hooks reset, offer, failSetup, payNextFlow and dropConnection have
     * no counterpart in the library, where each client talks to the Play service.
     */
    private static final Set<String> s_Offered = new HashSet<>();
    // Owned purchases by product type, each keyed by its purchase token.
    private static final Map<String, Map<String, Purchase>> s_Owned = new HashMap<>();
    private static Purchase s_NextPurchase;
    private static boolean s_SetupUnavailable;
    private static BillingClient s_Latest;

    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener m_Listener;
    private int m_State = ConnectionState.DISCONNECTED;
    private BillingClientStateListener m_StateListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_Listener = listener;
        s_Latest = this;
    }

    /**
     * The context is ignored here, while the library's client needs it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener m_Listener;

        /**
         * This does nothing and build() checks nothing, while the library's build() throws when
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_Listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(m_Listener);
        }
    }

    /** Empties the store: nothing offered or owned, no payment waiting, setup answers OK. */
    public static void reset() {
        s_Offered.clear();
        s_Owned.clear();
        s_NextPurchase = null;
        s_SetupUnavailable = false;
    }

    public static void offer(String... productIds) {
        Collections.addAll(s_Offered, productIds);
    }

    /** From now on, a connection's setup answers BILLING_UNAVAILABLE. */
    public static void failSetup() {
        s_SetupUnavailable = true;
    }

    /** Pays the next billing flow: it returns this purchase, which the store then owns. */
    public static void payNextFlow(String productId, String purchaseToken, String originalJson, String signature) {
        s_NextPurchase = new Purchase(productId, purchaseToken, originalJson, signature);
    }

    /** Drops the connection of the client built last. */
    public static void dropConnection() {
        BillingClient client = s_Latest;
        client.m_State = ConnectionState.DISCONNECTED;
        client.m_MainHandler.post(client.m_StateListener::onBillingServiceDisconnected);
    }

    public int getConnectionState() {
        return m_State;
    }

    public void startConnection(BillingClientStateListener listener) {
        m_State = ConnectionState.CONNECTING;
        m_StateListener = listener;
        m_MainHandler.post(() -> {
            if (s_SetupUnavailable) {
                m_State = ConnectionState.DISCONNECTED;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is unavailable."));
            } else {
                m_State = ConnectionState.CONNECTED;
                listener.onBillingSetupFinished(ok());
            }
        });
    }

    /**
     * Calls ignore the connection state here; the library answers SERVICE_DISCONNECTED when the
     * client is not connected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (s_Offered.contains(sku)) {
                details.add(new SkuDetails(sku, params.type));
            }
        }
        m_MainHandler.post(() -> listener.onSkuDetailsResponse(ok(), details));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(owned(productType).values());
        m_MainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
    }

    /**
     * No purchase screen opens and the returned result is always OK; the outcome comes only from
     * payNextFlow and what is owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Map<String, Purchase> owned = owned(params.skuDetails.type);
        Purchase purchase = s_NextPurchase;
        if (owned.values().stream().anyMatch(p -> p.getSkus().contains(params.skuDetails.getSku()))) {
            m_MainHandler.post(() -> m_Listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null));
        } else if (purchase == null) {
            m_MainHandler.post(() -> m_Listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        } else {
            s_NextPurchase = null;
            owned.put(purchase.getPurchaseToken(), purchase);
            m_MainHandler.post(() -> m_Listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = ownerOf(params.purchaseToken) != null ? ok() : notOwned();
        m_MainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Map<String, Purchase> owner = ownerOf(params.purchaseToken);
        BillingResult result = owner != null ? ok() : notOwned();
        if (owner != null) {
            owner.remove(params.purchaseToken);
        }
        m_MainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    private static Map<String, Purchase> owned(String productType) {
        return s_Owned.computeIfAbsent(productType, type -> new LinkedHashMap<>());
    }

    private static Map<String, Purchase> ownerOf(String purchaseToken) {
        for (Map<String, Purchase> purchases : s_Owned.values()) {
            if (purchases.containsKey(purchaseToken)) {
                return purchases;
            }
        }
        return null;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
    }
}
