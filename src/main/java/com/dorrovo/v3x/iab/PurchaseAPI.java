/*
 * Static entry points for the rest of the program to drive in-app billing through the single
 * implementation held in AppActivity.instance.billingAPI. Each native request method takes a new
 * request id, then either reports failure at once through QueueCallback or posts the real store
 * call to the main looper and returns the id, with results arriving later through the shared
 * static listener. Implementations fill the price table with SetPriceForProduct, and
 * nativeGetProductPrice reads it back. parseJson builds the product-key to store-SKU map from an
 * asset file. The listener must be assigned, as BillingGoogle.initialize does, before any callback
 * is queued.
 */
package com.dorrovo.v3x.iab;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseAPI implements Application.ActivityLifecycleCallbacks
{
    /**
     * Shared by every subclass and by the static methods; BillingGoogle.initialize assigns it
     * through this.listener, and QueueCallback dereferences it directly.
     */
    public static IabListener listener;

    public abstract void initialize(IabListener listener, Map<String, String> productMap, String publicKey);
    public abstract Boolean restoreTransactions(final int requestId);
    public abstract Boolean startPurchase(final int requestId, final String productId, final boolean isSubscription);
    public abstract Boolean consumePurchase(final int requestId, final String identifier);
    public abstract Boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data);
    public abstract String getCurrency();
    public abstract Boolean isAvailable();

    static int requestCount;

    /**
     * Pre-increment makes the first id 1, so these ids differ from the 0 that BillingGoogle passes
     * for callbacks not tied to a caller's request.
     */
    static int nextRequestId() {
        return ++requestCount;
    }

    public static int nativeRestorePurchase()
    {
        // The counter advances even when the method then returns -1 because no billing API exists.
        final int id = nextRequestId();
        if (AppActivity.instance.billingAPI == null)
            return  -1;
        // When the store is unavailable the -1004 callback fires synchronously, before the caller
        // has received the id it refers to.
        if (!AppActivity.instance.billingAPI.isAvailable())
            QueueCallback(id, -1004, "");
        else {
            // Posting moves the store call onto the main thread; the id is returned immediately
            // and the outcome comes back later through the listener.
            new Handler(AppActivity.instance.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AppActivity.instance.billingAPI.restoreTransactions(id);
                }
            });
        }
        return id;
    }

    public static int nativeStartPurchase(final String sku, final int purchaseType)
    {
        final int id = nextRequestId();
        if (AppActivity.instance.billingAPI == null)
            return  -1;
        if (!AppActivity.instance.billingAPI.isAvailable())
            QueueCallback(id, -1004, "");
        else {
            // A code-0 callback carrying the product key is queued before the purchase flow is
            // posted.
            QueueCallback(id, 0, sku);
            new Handler(AppActivity.instance.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only purchaseType 3 is treated as a subscription; every other value starts
                    // an in-app purchase.
                    AppActivity.instance.billingAPI.startPurchase(id, sku, purchaseType == 3);
                }
            });
        }
        return id;
    }

    public static int nativeConsumePurchase(final String sku)
    {
        final int id = nextRequestId();
        if (AppActivity.instance.billingAPI == null)
            return  -1;
        if (!AppActivity.instance.billingAPI.isAvailable())
            QueueCallback(id, -1004, "");
        else {
            new Handler(AppActivity.instance.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AppActivity.instance.billingAPI.consumePurchase(id, sku);
                }
            });
        }
        return id;
    }

    /**
     * Keyed by the application's product key, not the store SKU, because BillingGoogle stores
     * prices under getProductKey of the store id.
     */
    static HashMap<String, String> productPrices = new HashMap<String, String>();

    public static void SetPriceForProduct(String sku, String price)
    {
        productPrices.put(sku, price);
    }

    /**
     * Returns an empty string for unknown products, which is also the result for every product
     * until an inventory query has filled the table.
     */
    public static String nativeGetProductPrice(String sku)
    {
        if (productPrices.containsKey(sku))
            return productPrices.get(sku);
        return "";
    }

    /**
     * Runs on the calling thread; nothing is queued despite the name, and the listener is invoked
     * before this returns.
     */
    public static void QueueCallback(final int requestId, final int responseCode, final String itemIdentifier)
    {
        Logger.v("PurchaseAPI", "QueueCallback: " + responseCode + ", "+itemIdentifier);
        listener.onIabCallback(requestId, responseCode, itemIdentifier);
    }

    public static String nativeGetCurrency() {
        // An empty string is returned when no billing API exists, matching what BillingGoogle
        // returns before any currency is known.
        return (AppActivity.instance.billingAPI == null) ? "" : AppActivity.instance.billingAPI.getCurrency();
    }

    /**
     * Reads the asset into a buffer sized by available(), decodes it as UTF-8 and copies each key
     * of the top-level "store" object with its string value; for example
     * {"store":{"coins":"sku_coins"}} gives {coins=sku_coins}. An IOException yields an empty map,
     * and a JSON error yields whatever entries were copied before it.
     */
    public static Map<String, String> parseJson(Context context, String filename) {
        Map<String, String> map = new HashMap<>();
        String json = null;

        try {
            InputStream is = context.getAssets().open(filename);

            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return map;
        }

        try {
            JSONObject reader = new JSONObject(json);
            JSONObject data = reader.getJSONObject("store");

            Iterator<?> keys = data.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = data.getString(key);
                map.put(key, value);
            }
            Logger.v("PurchaseAPI", map.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
