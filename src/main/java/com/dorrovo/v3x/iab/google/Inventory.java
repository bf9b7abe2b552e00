/*
 * Holds the SKU details and purchases from one query, each keyed by SKU, so adding a second entry
 * for the same SKU replaces the first. The add methods are package-private and fill it, while the
 * getters return new lists in map order.
 */
package com.dorrovo.v3x.iab.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() { }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
	
	public List<SkuDetails> getAllSkuDetails(){
		List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (SkuDetails skuDetail : skuDetails.values()) {
			details.add(skuDetail);
		}
		
		return details;
	}

    /**
     * Collects getSku() values, so the list holds the SKUs of purchases whose item type equals
     * itemType exactly, case included.
     */
    public List<String> getPurchaseTokens(String itemType) {
        List<String> tokens = new ArrayList<String>();

        for (Purchase purchase : purchases.values()) {
            if (purchase.getItemType().equals(itemType)){
                tokens.add( purchase.getSku() );
            }
        }

		return tokens;
	}

    public List<Purchase> getAllPurchases(){
        return new ArrayList<Purchase>(purchases.values());
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getProductId(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
