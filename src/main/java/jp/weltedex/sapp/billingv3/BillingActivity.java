/*
 * Base Activity that runs Play Billing in-app purchases and records them. onCreate builds a
 * BillingClient with this activity as purchase listener; once setup finishes, it handles every
 * in-app purchase the client reports as owned. execBilling logs a start entry, looks up the SKU
 * and launches the purchase flow. Each PURCHASED result, new or restored, is consumed, recorded in
 * BillingDatabase on success, and followed by a BillingTask sent to the subclass's finish URL. A
 * receiver registered between onResume and onPause calls updateUi when an IapTask.ACTION broadcast
 * carries a non-null result. Subclasses supply the URLs, the public key and the UI refresh.
 */
package jp.weltedex.sapp.billingv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.appmart.iap.IapTask;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Preferences;

/**
 * In-App BillingのベースActivityクラス
 */
@SuppressWarnings("WeakerAccess")
public abstract class BillingActivity extends Activity implements PurchasesUpdatedListener {
    /**
     * Built in onCreate; every billing call below goes through this one client, and onDestroy ends
     * its connection.
     */
    private BillingClient billingClient;

    // request code
    protected static final int RC_REQUEST = 10001;
    /**
     * A fresh 32-hex-character value for each execBilling call, stored with that call's start
     * history row.
     */
    protected String mPayload;

    protected BillingDatabase mBillingDatabase;
    protected LocalBroadcastManager mLocalBroadcastManager;

    protected BroadcastReceiver billingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("billingReceiver onReceive");

            // IapTask sends null when no purchase was acknowledged, so nothing is refreshed in
            // that case.
            String result = intent.getStringExtra(IapTask.RESULT);

            if (result == null) {
                return;
            }

            updateUi();
        }
    };

    /**
     * Called when the activity is starting
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns false nothing below is set up, and the lifecycle methods check
        // isAvailableStore again before using these fields.
        if (!isAvailableStore()) return;

        getBase64EncodedPublicKey();

        // LocalBroadcastManager to receive update notifications from the purchase task
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Set up the billing DB.
        mBillingDatabase = new BillingDatabase(this);

        Logger.d("Creating IAB helper.");
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        // Setup is asynchronous; onPurchaseRetry runs whatever the setup response code was, and it
        // returns early itself if the client is not ready.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                onPurchaseRetry();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * 消耗できていない残存商品を復旧するための処理。
     */
    public void onPurchaseRetry() {

        if (!billingClient.isReady()) {
            Log.e("TopActivity", "queryPurchases: BillingClient is not ready");
            return;
        }

        Log.d("TopActivity", "queryPurchases: SUBS");
        // Takes the in-app purchases the client reports as owned and sends each through
        // handlePurchase, so anything bought but never consumed is consumed and recorded now.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if(purchasesResult == null) {
            Log.i("TopActivity", "queryPurchases: null purchase result");
            return;
        }

        List<Purchase> purchases = purchasesResult.getPurchasesList();

        if (purchases == null) {
            Log.i("TopActivity", "queryPurchases: null purchase list");
            return;
        }

        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK code with a null list falls through to the generic error alert below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            alert(getString(R.string.iab_msgs_1));
        } else {
            // Handle any other error codes.
            alert(getString(R.string.iab_msgs_5));
        }
    }

    protected abstract String getBase64EncodedPublicKey();

    void handlePurchase(Purchase purchase) {
        // Purchases in any other state, such as pending, are left untouched here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Consume the purchase.
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            ConsumeResponseListener listener = new ConsumeResponseListener()  {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // The purchase is recorded only after consumption succeeds; on failure it
                    // stays owned, and the next onPurchaseRetry handles it again.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the consume operation.
                        // 破棄後に届いた場合も消費済みの購入を記録する
                        BillingDatabase billingDatabase = mBillingDatabase != null ? mBillingDatabase : new BillingDatabase(getApplicationContext());
                        billingDatabase.insertNew(getUUID(), purchase, billingResult, BillingDatabase.BILLING_STATE_BILLING_OK, "onConsumeFinished");
                        // Only the temporary instance is closed; the activity's own one stays open
                        // for later calls.
                        if (billingDatabase != mBillingDatabase) billingDatabase.close();
                        // Runs after each successful consume, with the subclass's finish URL.
                        new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();
                    } else {
                        alert(getString(R.string.iab_msgs_5));
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    protected abstract String getBillingFinishUrl();

    public void launchPurchaseFlow(final Activity activity, final String sku) {
        // Asks for details of exactly this one SKU; the answer arrives in the listener below.
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)  {
                        // A null result, a non-OK code or a SKU missing from the list each end the
                        // flow quietly, with no alert shown.
                        if (billingResult == null) {
                            return;
                        }
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            return;
                        }

                        // Indexes the returned details by SKU, so the one requested is found even
                        // if the list holds others.
                        Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }

                        SkuDetails skuDetails = skuDetailsMap.get(sku);
                        if (skuDetails == null) {
                            return;
                        }

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();

                        // The outcome of the flow arrives later in onPurchasesUpdated.
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                });
    }

    protected void execBillingSubs(String sku) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isAvailableStore()) {
            // The receiver is registered only while resumed, so broadcasts sent while paused are
            // missed and updateUi does not run for them.
            mLocalBroadcastManager.registerReceiver(billingReceiver, new IntentFilter(IapTask.ACTION));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isAvailableStore()) {
            mLocalBroadcastManager.unregisterReceiver(billingReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isAvailableStore()) {
            // The field is cleared after vacuum, so a consume callback that arrives later opens
            // its own temporary BillingDatabase instead.
            if (mBillingDatabase != null) mBillingDatabase.vacuum();
            mBillingDatabase = null;
            billingClient.endConnection();
        }
    }

    protected void execInventory() {
        onPurchaseRetry();
    }

    protected void execBilling(String sku) {
        if (isAvailableStore()) {
            Logger.d("Launching purchase flow for " + sku + ".");
            // A random UUID with its dashes removed, i.e. 32 hex characters.
            mPayload = UUID.randomUUID().toString().replaceAll("-", "");
            // The start is logged before the SKU lookup, so this history row exists even if the
            // flow never launches.
            mBillingDatabase.insertHistory(getUUID(), null, BillingDatabase.BILLING_STATE_BILLING_START, "execBilling", mPayload);

            launchPurchaseFlow(this, sku);
        }
    }

    protected void execBillingRetry() {
        if (isAvailableStore()) {
            Logger.d("Launching execBillingRetry");
            new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();
        }
    }

    protected void sendBillingReport() {
        if (isAvailableStore()) {
            Logger.d("Launching sendBillingReport");
            new BillingReportTask(getApplicationContext(), getBillingReportUrl()).execute();
        }
    }

    protected abstract String getBillingReportUrl();

    protected abstract void updateUi();

    protected SparseArray<String> mResMessages;

    /**
     * Always true here; a subclass that overrides it to false skips billing setup and every
     * guarded lifecycle step.
     */
    public boolean isAvailableStore() {
        return true;
    }

    /**
     * 保存済みのUIDを返す。存在しない場合はnull。
     */
    public String getUUID() {
        // The same value is passed with every BillingDatabase record written here, and it can be
        // null.
        return Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
    }

    /**
     * Shows a message with a single OK button that just closes the dialog.
     */
    protected void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Logger.d("Showing alert dialog: " + message);
        bld.create().show();
    }
}
