// Stand-in for the Play Store app's in-app billing service that the billing helper binds; not
// the store. It answers unpaid: it knows only the products its caller gives it, owns nothing,
// and completes a purchase only when its caller says so. It holds no signing key, so the
// purchase data it answers carries no signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> products = new HashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private JSONObject pending;
    private int orders;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** Offers sku, of type "inapp" or "subs", at price in currencyCode. */
    public synchronized void addProduct(String sku, String type, String price, String currencyCode) throws JSONException {
        // No price_amount_micros is set, although the store's own SKU details carry it beside the
        // formatted price.
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_currency_code", currencyCode).put("title", sku).put("description", ""));
    }

    /** The buyer pays on the open purchase screen: the item is owned and the screen's result data answered. */
    public synchronized Intent completePurchase() {
        if (pending == null)
            throw new IllegalStateException("No purchase screen is open");
        owned.put(pending.optString("productId"), pending);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", pending.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
        pending = null;
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type")))
                details.add(product.toString());
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = products.get(sku);
        if (product == null || !type.equals(product.optString("type")))
            return response(4);
        if (owned.containsKey(sku))
            return response(7);
        try {
            orders++;
            // The purchase data built here has no orderId, which the store's own purchase data
            // includes.
            pending = new JSONObject().put("packageName", packageName).put("productId", sku).put("type", type)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", packageName + ".token." + orders);
        } catch (JSONException e) {
            return response(6);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("productId", sku);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is ever answered, so every
        // owned item of the type comes back in one page; the store pages large lists with that
        // token.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (type.equals(purchase.optString("type"))) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add("");
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("purchaseToken").equals(purchaseToken) && "inapp".equals(purchase.optString("type"))) {
                owned.remove(purchase.optString("productId"));
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
