package jp.co.obraria.app.android.lib.iab.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reported it: the fields are read from the signed purchase JSON,
 * which is kept unchanged with its signature.
 */
public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final int mPurchaseState;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.optString("productId");
        mOrderId = json.optString("orderId");
        mToken = json.optString("purchaseToken");
        mPurchaseState = json.optInt("purchaseState");
    }

    public String getSku() { return mSku; }
    public String getOrderId() { return mOrderId; }
    /** The purchase token, which a consume sends back to the store. */
    public String getToken() { return mToken; }
    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() { return mPurchaseState; }
    public String getSignature() { return mSignature; }
    public String getOriginalJson() { return mOriginalJson; }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + mOriginalJson;
    }
}
