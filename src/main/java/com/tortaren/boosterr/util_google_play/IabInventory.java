/*
 * Filled by the query as verified purchases arrive. It is keyed by SKU, so a second purchase with
 * the same SKU replaces the first.
 */
package com.tortaren.boosterr.util_google_play;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that Play reports as owned, by SKU.
 */
public class IabInventory {
    Map<String, IabPurchase> mPurchaseMap = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public IabPurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(IabPurchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
