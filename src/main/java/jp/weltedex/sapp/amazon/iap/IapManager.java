package jp.weltedex.sapp.amazon.iap;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import jp.weltedex.sapp.R;
import jp.weltedex.sapp.amazon.iap.PurchaseDao.PurchaseStatus;
import jp.weltedex.sapp.common.Logger;
import jp.weltedex.sapp.common.Util;

/**
 * Bridges Appstore receipts to the local purchase table and the server grant. The DAO and the
 * grant task are given the application context.
 */
public class IapManager {

    private final IapActivity iapActivity;
    private final PurchaseDao dataSource;
    private final Context context;

    public IapManager(final IapActivity mainActivity) {
        iapActivity = mainActivity;
        context = iapActivity.getApplicationContext();
        dataSource = new PurchaseDao(context);
    }

    /**
     * Receipt handler.
     *
     * @param receipt receipt to handle
     * @param userData current user data
     */
    public void handleConsumablePurchase(final Receipt receipt, final UserData userData) {
        try {
            // A canceled receipt is dropped without notifying fulfillment and without touching the
            // database.
            if (receipt.isCanceled()) {
                return;
            }

            // check if the receipt is already fulfilled.
            if (receiptAlreadyFulfilled(receipt.getReceiptId(), userData)) {
                // This acknowledges a receipt already handled locally without granting it a second
                // time.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                return;
            }

            // grant purchase
            grantConsumablePurchase(receipt, userData);


        } catch (Throwable throwable) {
            throwable.printStackTrace();
            iapActivity.showMessage("Purchase cannot be completed, please retry");
            return;
        }


    }

    /**
     * Handles Receipt
     *
     * @param receipt receipt to handle
     * @param userData UserData for current user
     */
    public void handleReceipt(final Receipt receipt, final UserData userData) {
        // Only CONSUMABLE receipts are handled; other product types are ignored.
        switch (receipt.getProductType()) {
            case CONSUMABLE:
                handleConsumablePurchase(receipt, userData);
                break;
        }
    }

    public void purchaseFailed() {
        iapActivity.showMessage(iapActivity.getString(R.string.iabhelper_msgs_minus_1001));
    }

    /**
     * Grant consumable item to given user and update database.
     */
    private void grantConsumablePurchase(Receipt receipt, UserData userData) {
        try {
            // The row is saved as PAID before the server call. If the request fails, the row stays
            // PAID and is sent again on the next IapTask run.
            dataSource.createPurchase(iapActivity.getUUID(), receipt, userData.getUserId(), PurchaseStatus.PAID);
            Logger.d(receipt.toString());
            IapTask task = new IapTask(context, Util.filterDomain("https://app-server.example/rewrite/index.php?rewrite=api/purchase_platinum_android.php"));
            // This runs asynchronously. The outcome arrives through the IapTask.ACTION local
            // broadcast, not through this method.
            task.execute();
        } catch (Throwable throwable) {
            Logger.e("Failed to grant consumable purchase, with error " + throwable.getMessage());
            throw throwable;
        }
    }

    /**
     * Returns true if local storage has a record for receiptId whose userId matches userData
     * and whose status is FULFILLED or UNAVAILABLE; otherwise returns false.
     */
    private boolean receiptAlreadyFulfilled(String receiptId, UserData userData) {
        final Purchase purchase = dataSource.findByReceiptId(receiptId, userData.getUserId());
        if (purchase == null) {
            return false;
        }

        return PurchaseStatus.FULFILLED == purchase.getStatus()
                || PurchaseStatus.UNAVAILABLE == purchase.getStatus();
    }

}
