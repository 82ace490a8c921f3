/*
 * Stand-in for the store app's billing service behind IInAppBillingService. It answers as a store
 * where nothing is paid: in-app items are supported, every buy request is declined, and only the
 * purchases and item details a caller adds with addOwnedPurchase / addSkuDetails exist. Owned
 * purchases are listed in pages and a consume removes one by its purchase token.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    /** Owned purchases listed per getPurchases call; the rest follow a continuation token. */
    public static final int PAGE_SIZE = 2;

    /** Each entry: sku, purchase JSON, signature. */
    private final List<String[]> mOwned = new ArrayList<String[]>();
    private final Map<String, String> mDetails = new LinkedHashMap<String, String>();

    public synchronized void addOwnedPurchase(String sku, String purchaseJson, String signature) {
        mOwned.add(new String[] {sku, purchaseJson, signature});
    }

    public synchronized void addSkuDetails(String sku, String detailsJson) {
        mDetails.put(sku, detailsJson);
    }

    public synchronized List<String> getOwnedSkus() {
        List<String> skus = new ArrayList<String>();
        for (String[] purchase : mOwned) {
            skus.add(purchase[0]);
        }
        return skus;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (mDetails.containsKey(sku)) {
                details.add(mDetails.get(sku));
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** Nothing can be paid here: the request is declined and no buy intent is given. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!"inapp".equals(type)) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int end = Math.min(start + PAGE_SIZE, mOwned.size());
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = start; i < end; i++) {
            skus.add(mOwned.get(i)[0]);
            data.add(mOwned.get(i)[1]);
            signatures.add(mOwned.get(i)[2]);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (end < mOwned.size()) {
            bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(end));
        }
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < mOwned.size(); i++) {
            try {
                if (new JSONObject(mOwned.get(i)[1]).optString("purchaseToken").equals(purchaseToken)) {
                    mOwned.remove(i);
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                // a purchase whose JSON does not parse has no token to match
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
