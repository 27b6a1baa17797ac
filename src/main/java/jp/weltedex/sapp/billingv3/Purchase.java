/*
 * An immutable purchase built from the purchase JSON and its signature. The constructor parses the
 * JSON once, and each getter then reads one key from that parsed object.
 */
package jp.weltedex.sapp.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金履歴に記録する購入情報。購入時のJSONと署名から作ります。
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // A malformed string fails here with JSONException, so no getter can fail on parsing
        // later. The raw text stays unchanged in mOriginalJson alongside the parsed object.
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        // The opt getters never throw on a missing key. optString gives an empty string, optLong
        // and optInt give 0, and optBoolean gives false.
        return mJson.optString("orderId");
    }

    public String getPackageName() {
        return mJson.optString("packageName");
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return mJson.optString("developerPayload");
    }

    public String getToken() {
        return mJson.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public boolean isAutoRenewing() {
        return mJson.optBoolean("autoRenewing");
    }
}
