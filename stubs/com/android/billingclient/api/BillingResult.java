package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingResult, which no registry serves.
 */
public final class BillingResult {

    private final int m_ResponseCode;
    private final String m_DebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        m_ResponseCode = responseCode;
        m_DebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return m_ResponseCode;
    }

    public String getDebugMessage() {
        return m_DebugMessage;
    }
}
