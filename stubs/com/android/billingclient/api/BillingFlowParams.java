package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingFlowParams, which no registry serves.
 */
public final class BillingFlowParams {

    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only a SkuDetails setter exists here, unlike the library's builder, which offers further
     * setters.
     */
    public static final class Builder {

        private SkuDetails m_SkuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            m_SkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(m_SkuDetails);
        }
    }
}
