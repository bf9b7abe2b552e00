/*
 * Parses one product's JSON description into fields and keeps the raw text for toString.
 */
package com.dorrovo.v3x.iab.google;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    final String itemType;
    final String json;
    final String productId;
    final String type;
    final String price;
    final String title;
    final String description;
    final String priceCurrencyCode;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        // optString turns a missing field into an empty string instead of throwing, so only
        // malformed JSON makes the constructor throw JSONException, for example {"productId":"a"}
        // gives an empty price.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
