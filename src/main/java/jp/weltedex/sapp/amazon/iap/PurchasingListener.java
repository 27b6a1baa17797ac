/*
 * Receives Amazon purchase callbacks and forwards them to the IapManager given at construction. A
 * successful purchase passes its single receipt and its user data to handleReceipt, and any other
 * status calls purchaseFailed. A successful updates response passes each of its receipts in turn
 * to handleReceipt, together with the response's one user data.
 */
package jp.weltedex.sapp.amazon.iap;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import jp.weltedex.sapp.common.Logger;

/**
 * Amazon IAPの応答をIapManagerに渡すリスナー
 */
public class PurchasingListener implements com.amazon.device.iap.PurchasingListener {

    private final IapManager iapManager;

    public PurchasingListener(final IapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        Logger.d("onPurchaseResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            iapManager.handleReceipt(response.getReceipt(), response.getUserData());
        } else {
            iapManager.purchaseFailed();
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Logger.d("onPurchaseUpdatesResponse: " + response.getRequestStatus());
        // A non-successful updates response is dropped here and, unlike in onPurchaseResponse,
        // purchaseFailed is not called.
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (final Receipt receipt : response.getReceipts()) {
                iapManager.handleReceipt(receipt, response.getUserData());
            }
        }
    }
}
