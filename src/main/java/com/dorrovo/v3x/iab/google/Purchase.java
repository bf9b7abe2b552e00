/*
 * Parses a purchase's JSON once, in the constructor, into its SKU, state, developer payload and
 * token, and keeps the raw JSON, item type and signature beside them. A string that is not valid
 * JSON throws JSONException, but a missing key does not.
 */
package com.dorrovo.v3x.iab.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought in the store, as the store's purchase data describes it.
 */
public class Purchase {
    final String itemType;
    final String json;
    final String signature;
    final String sku;
    final int purchaseState;
    final String developerPayload;
    final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(json);
        // optString yields an empty string and optInt yields 0 for a missing key, so a purchase
        // without purchaseState reads as state 0.
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    /**
     * 0 purchased, 1 canceled, 2 refunded.
     */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // The raw JSON is printed, not the parsed fields.
        return "Purchase(" + itemType + "):" + json;
    }
}
