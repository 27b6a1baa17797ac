/* Stand-in for the Google Play Billing Library (no registry serves it): only the members sapp calls. */
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails mSkuDetails;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        mSkuDetails = skuDetails;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    SkuDetails getSkuDetails() {
        return mSkuDetails;
    }
}
