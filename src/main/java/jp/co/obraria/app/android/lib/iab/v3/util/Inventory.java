package jp.co.obraria.app.android.lib.iab.v3.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases whose signature verified, by sku, in the order the store listed them.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /** Null when the sku is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }
}
