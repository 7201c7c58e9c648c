/*
 * Maps products and purchases by sku; nothing here adds entries, so a subclass or same-package
 * code fills them.
 */
package com.android.vending.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the billing helper's inventory: the products described and the purchases owned. */
public class Inventory {
    protected final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    protected final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase purchase : purchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) skus.add(purchase.getSku());
        }
        return skus;
    }
}
