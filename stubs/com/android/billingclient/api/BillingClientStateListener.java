package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingClientStateListener, which no registry serves.
 */
public interface BillingClientStateListener {

    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
