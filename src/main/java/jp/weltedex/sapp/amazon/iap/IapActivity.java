/*
 * Connects the shared BillingActivity purchase flow to Amazon's PurchasingService. On creation it
 * builds an IapManager, wraps it in a PurchasingListener and registers that listener, so Amazon
 * purchase callbacks are handled through the manager. The report URL, public key and finish URL
 * all come back null. A broadcast receiver refreshes the UI when a result arrives.
 */
package jp.weltedex.sapp.amazon.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;

import jp.app_mart.AppmartPlugin;
import jp.weltedex.sapp.billingv3.BillingActivity;
import jp.weltedex.sapp.common.Logger;

public class IapActivity extends BillingActivity {

    protected IapManager iapManager;
    protected AppmartPlugin plugin;
    protected LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so each recreation of the activity registers a new listener
        // bound to a new IapManager.
        setupIAPOnCreate();
    }

    @Override
    protected void updateUi() {
    }

    @Override
    protected String getBillingReportUrl() {
        // Returns null, as do getBase64EncodedPublicKey and getBillingFinishUrl, so the base class
        // gets no value from any of them.
        return null;
    }

    @Override
    protected String getBase64EncodedPublicKey() {
        return null;
    }

    @Override
    protected String getBillingFinishUrl() {
        return null;
    }

    private void setupIAPOnCreate() {
        iapManager = new IapManager(this);
        final PurchasingListener purchasingListener = new PurchasingListener(iapManager);
        Logger.d("onCreate: registering PurchasingListener");
        // Registers with the application context rather than the activity itself.
        PurchasingService.registerListener(this.getApplicationContext(), purchasingListener);
        Logger.d("IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    protected void execBilling(String sku) {
        super.execBilling(sku);
    }

    protected void execBillingRetry() {
        super.execBillingRetry();
    }

    public void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    protected BroadcastReceiver billingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("billingReceiver onReceive");
            // Only intents that carry an IapTask.RESULT extra trigger updateUi, which does nothing
            // in this class unless a subclass overrides it.
            if (intent.getStringExtra(IapTask.RESULT) != null) {
                updateUi();
            }
        }
    };

}
