/* Stand-in for the Google Play Billing Library (no registry serves it): only the members sapp calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/** A purchase made through the stand-in's billing flow. */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            mPurchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }

    private final String mSku;
    private final String mPackageName;
    private final String mOrderId = "GPA." + UUID.randomUUID();
    private final String mPurchaseToken = UUID.randomUUID().toString();
    private final long mPurchaseTime = System.currentTimeMillis();

    Purchase(String sku, String packageName) {
        mSku = sku;
        mPackageName = packageName;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getDeveloperPayload() {
        return "";
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /**
     * This stub always returns an empty signature, unlike the Play Billing Library, where Google
     * Play supplies a signature of the purchase JSON.
     */
    public String getSignature() {
        return "";
    }

    public boolean isAutoRenewing() {
        return false;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("orderId", mOrderId).put("packageName", mPackageName)
                    .put("productId", mSku).put("purchaseTime", mPurchaseTime)
                    .put("purchaseState", 0).put("purchaseToken", mPurchaseToken).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
