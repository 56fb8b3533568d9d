package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's Purchase, which no registry serves. It carries the JSON and
 * signature that were handed to BillingClient.payNextFlow as they are, and parses neither.
 */
public final class Purchase {

    private final String m_ProductId;
    private final String m_PurchaseToken;
    private final String m_OriginalJson;
    private final String m_Signature;

    /**
     * The library reads id and token from the JSON, rejecting non-JSON; here they come separately.
     */
    Purchase(String productId, String purchaseToken, String originalJson, String signature) {
        m_ProductId = productId;
        m_PurchaseToken = purchaseToken;
        m_OriginalJson = originalJson;
        m_Signature = signature;
    }

    public List<String> getSkus() {
        return Collections.singletonList(m_ProductId);
    }

    public String getPurchaseToken() {
        return m_PurchaseToken;
    }

    public String getOriginalJson() {
        return m_OriginalJson;
    }

    public String getSignature() {
        return m_Signature;
    }
}
