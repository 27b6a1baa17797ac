/* Stand-in for the Amazon In-App Purchasing API (no registry serves it): only the members sapp calls. */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the registered listener and the fulfilment results. Nothing is bought here:
 * a test's own call hands the kept listener a response.
 */
public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener sListener;
    private static final Map<String, FulfillmentResult> sFulfillments = new HashMap<>();

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        sFulfillments.put(receiptId, result);
    }

    /** For tests: the listener the app registered. */
    public static PurchasingListener getListener() {
        return sListener;
    }

    /** For tests: the result notified for a receipt, or null. */
    public static synchronized FulfillmentResult getFulfillment(String receiptId) {
        return sFulfillments.get(receiptId);
    }
}
