package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's SkuDetails, which no registry serves: the details of an
 * offered product, whose JSON carries its id and the product type it was queried with.
 */
public final class SkuDetails {

    private final String m_Sku;
    final String type;

    /**
     * Only id and type; Play's details JSON also carries price and title.
     */
    SkuDetails(String sku, String type) {
        m_Sku = sku;
        this.type = type;
    }

    public String getSku() {
        return m_Sku;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", m_Sku).put("type", type).toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
