package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's ConsumeParams, which no registry serves.
 */
public final class ConsumeParams {

    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private String m_PurchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            m_PurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Accepts an unset token, where the library's build() throws IllegalArgumentException.
         */
        public ConsumeParams build() {
            return new ConsumeParams(m_PurchaseToken);
        }
    }
}
