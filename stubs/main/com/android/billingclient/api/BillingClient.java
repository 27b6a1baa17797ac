/* Stand-in for the Google Play Billing Library (no registry serves it): only the members sapp calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The store holds no purchase and every billing flow ends unpaid (USER_CANCELED),
 * unless a test's own call {@link #payNextPurchase()} makes the next flow paid.
 * Answers come on the main looper, as the real client's do.
 */
public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /**
     * Owned purchases sit in one static list shared by every client in the process, where the real
     * library asks the Play Store.
     */
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static boolean sPayNext;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener mListener;
    private boolean mReady;

    /** For tests only: the next billing flow ends paid. */
    public static synchronized void payNextPurchase() {
        sPayNext = true;
    }

    private BillingClient(Context context) {
        mContext = context;
    }

    public static BillingClient newBuilder(Context context) {
        return new BillingClient(context);
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        mListener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup always succeeds here with no store service behind it, so onBillingSetupFinished
        // gets OK and onBillingServiceDisconnected is never called.
        mHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(sOwned));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        // Each requested sku gets details holding only the sku, with no price or title, unlike the
        // real store's answer.
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (sPayNext) {
                sPayNext = false;
                purchases.add(new Purchase(params.getSkuDetails().getSku(), mContext.getPackageName()));
                sOwned.addAll(purchases);
            }
        }
        final BillingResult result = purchases.isEmpty()
                ? new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled")
                : new BillingResult(BillingResponseCode.OK, "");
        mHandler.post(() -> mListener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        boolean owned;
        synchronized (BillingClient.class) {
            owned = sOwned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        final BillingResult result = owned
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        mHandler.post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
    }
}
