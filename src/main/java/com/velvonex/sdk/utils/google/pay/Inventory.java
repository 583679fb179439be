package com.velvonex.sdk.utils.google.pay;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned, unconsumed purchases by sku, as read from the billing service.
 */
public class Inventory {
    /**
     * One purchase per sku; adding a second purchase for the same sku replaces the first.
     */
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    /**
     * Returns null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
