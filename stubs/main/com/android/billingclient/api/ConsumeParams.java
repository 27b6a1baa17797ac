/* Stand-in for the Google Play Billing Library (no registry serves it): only the members sapp calls. */
package com.android.billingclient.api;

public class ConsumeParams {
    private String mPurchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }
}
