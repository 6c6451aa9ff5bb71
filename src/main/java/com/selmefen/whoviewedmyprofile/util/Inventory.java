/*
 * Two maps keyed by productId, one for prices and one for owned purchases. Only code in this
 * package can add entries, and adding the same id again replaces the earlier entry. Getters return
 * null for an unknown id.
 */
package com.selmefen.whoviewedmyprofile.util;

import java.util.HashMap;
import java.util.Map;

// SKU details and owned purchases found by IabHelper.queryInventoryAsync.
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
