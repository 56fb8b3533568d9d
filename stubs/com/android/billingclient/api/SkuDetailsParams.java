package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's SkuDetailsParams, which no registry serves.
 */
public final class SkuDetailsParams {

    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private List<String> m_Skus;
        private String m_Type;

        public Builder setSkusList(List<String> skus) {
            m_Skus = skus;
            return this;
        }

        public Builder setType(String type) {
            m_Type = type;
            return this;
        }

        /**
         * Accepts an unset type or id list; the library's build() throws then.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(m_Skus, m_Type);
        }
    }
}
