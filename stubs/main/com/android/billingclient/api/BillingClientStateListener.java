/* Stand-in for the Google Play Billing Library (no registry serves it): only the members sapp calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
