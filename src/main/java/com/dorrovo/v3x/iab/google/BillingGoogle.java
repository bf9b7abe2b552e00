/*
 * Google Play billing built on IabHelper. initialize stores the listener and the product-key to
 * store-SKU map and starts asynchronous setup; on success it creates a PurchasesReceiver and
 * queries SKU details, which fills prices, the currency code and re-reports owned purchases.
 * Purchase, restore and consume record the request id and SKU in shared fields that the helper
 * listeners read later, turning outcomes into QueueCallback codes, and verified purchases are
 * reported from a single-thread executor. Activity lifecycle callbacks register the receiver on
 * resume, unregister it on pause and dispose of the helper on destroy.
 */
package com.dorrovo.v3x.iab.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dorrovo.res.AppResources;
import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.iab.PurchaseAPI;
import com.dorrovo.v3x.iab.IabListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BillingGoogle extends PurchaseAPI implements PurchasesReceiver.UpdateListener {
    private Context context;
    /**
     * Keys are application product keys and values are store SKUs; getStoreSku maps forward and
     * getProductKey maps back.
     */
    private Map<String, String> productMap;
    /**
     * Set to null in initialize, so verifyAndNotify skips its payload comparison and startPurchase
     * sends an empty payload.
     */
    private String developerPayload;

    /**
     * Ensures unregisterReceiver only calls context.unregisterReceiver after a registration
     * succeeded.
     */
    private boolean receiverRegistered;

    private IabHelper helper;
    /**
     * pendingRequestId and currentSku hold one request at a time; each new request overwrites
     * them, and the helper listeners read whatever value is current when they fire.
     */
    private int pendingRequestId;
    private String currentSku;
    private PurchasesReceiver receiver;
    private String currencyCode;

    /**
     * Rebuilt from scratch on every successful inventory query.
     */
    private Hashtable<String, String> skuPrices;

    /**
     * Shared with the posted runnables in reportError and showErrorDialog, which read it when they
     * run, so a later error can replace the text before it is shown.
     */
    String errorMessage;

    private final static TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();

    /**
     * One core and one maximum thread with an unbounded queue, so notifyPurchase calls run one at
     * a time, in submission order, off the caller's thread.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, KEEP_ALIVE_UNIT, taskQueue);

    public BillingGoogle(Context activity) {
        context = activity;
    }

    /**
     * Returns null for a product key missing from productMap.
     */
    private String getStoreSku(String sku) {
        return productMap.get(sku);
    }

    /**
     * Collects store SKUs whose product mode is not 3, returning null instead of an empty list; it
     * calls the static listener, so initialize must have run.
     */
    private List<String> getInAppSkus() {

        List<String> skus = new ArrayList<String>();
        for (Map.Entry<String, String> entry : productMap.entrySet()) {
            if (listener.getIabMode(entry.getKey()) != 3)
                skus.add(entry.getValue());
        }
        return (skus.size() > 0) ? skus : null;
    }

    /**
     * Counterpart of getInAppSkus for mode 3, with the same null-when-empty result.
     */
    private List<String> getSubscriptionSkus() {
        List<String> skus = new ArrayList<String>();
        for (Map.Entry<String, String> entry : productMap.entrySet()) {
            if (listener.getIabMode(entry.getKey()) == 3)
                skus.add(entry.getValue());
        }
        return (skus.size() > 0) ? skus : null;
    }

    /**
     * Reverse lookup, case-insensitive, returning the first matching key in map order; with
     * {coins=sku_coins}, "SKU_COINS" gives "coins", while an unknown "other" is returned
     * unchanged.
     */
    private String getProductKey(String sku) {
        for (Map.Entry<String, String> entry : productMap.entrySet()) {
            if (sku.equalsIgnoreCase(entry.getValue())) {
                return entry.getKey();
            }
        }
        return sku;
    }

    @Override
    public void initialize(IabListener listener, Map<String, String> productMap, String ak) {
        Logger.i("BillingImplGoogle", "onCreate " + productMap.toString());

        // Assigns the static PurchaseAPI.listener, which every static callback path uses.
        this.listener = listener;
        this.productMap = productMap;
        this.developerPayload = null;

        // Create the helper, passing it our context and the public key to verify signatures with
        helper = new IabHelper(context, ak);

        // Enable debug logging when the log level is DEBUG.
        helper.enableDebugLogging(Logger.getLoglevel() == Log.DEBUG);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Logger.d("BillingImplGoogle", "Setup finished.");

                // On failure only a dialog is shown and receiver stays null, so onActivityResumed
                // never registers or queries later.
                if (!result.isSuccess()) {
                    reportError("Problem setting up in-app billing: " + result);
                    return;
                }
                // The receiver for purchase update broadcasts is registered in registerAndQueryInventory().
                receiver = new PurchasesReceiver(BillingGoogle.this);

                Logger.d("BillingImplGoogle", "Setup successful. Querying inventory.");
                registerAndQueryInventory();
            }
        });
    }

    /**
     * Success is reported as code 3 with request id 0, not the id the consume request was issued
     * with.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.d("BillingImplGoogle", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
                QueueCallback(0, 3, getProductKey(purchase.getSku()));
            } else {
                reportError("Error while consuming: " + result);
            }
            Logger.d("BillingImplGoogle", "End consumption flow.");
        }
    };

    /**
     * Runs on the executor thread, which is why the toast is posted to the main looper; a new
     * purchase reports code 2 with the request id and a toast, and a restored one reports code 5
     * silently.
     */
    private void notifyPurchase(int requestId, Purchase purchase, boolean restored) {
        if (!restored) {
            QueueCallback(requestId, 2, getProductKey(purchase.getSku()));
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, context.getString(AppResources.StringResources.text_iab_purchase_successful), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            QueueCallback(requestId, 5, getProductKey(purchase.getSku()));
        }
    }

    /**
     * Rejects with -1003 when a payload is configured and differs, or when the purchase state is
     * not 0; otherwise notifyPurchase is queued on the executor, so the success callback arrives
     * asynchronously and after any earlier queued notifications.
     */
    private void verifyAndNotify(final int requestId, final Purchase purchase, final boolean restored) {

        if (developerPayload!= null) {
            Logger.v("BillingImplGoogle", "Verify: "+developerPayload);

            if (!developerPayload.equals(purchase.getDeveloperPayload())){
                QueueCallback(requestId, -1003, getProductKey(purchase.getSku()));
                return;
            }
        }

        if (purchase.getPurchaseState() != 0) {
            QueueCallback(requestId, -1003, getProductKey(purchase.getSku()));
            return;
        }

        // On passe à la suite
        Runnable verifyTask = new Runnable() {
            @Override
            public void run() {
                notifyPurchase(requestId, purchase, restored);
            }
        };
        executor.execute(verifyTask);
    }

    /**
     * Failures are ignored without a callback. On success each detail's price is cached,
     * currencyCode ends up as the code of whichever detail comes last in map order, owned products
     * in state 0 are re-reported as restored with id 0, and prices are pushed to PurchaseAPI under
     * the product key.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (!result.isFailure()) {
                skuPrices = new Hashtable<String, String>();
                for (int i = 0; i < inventory.getAllSkuDetails().size(); i++) {
                    SkuDetails s = inventory.getAllSkuDetails().get(i);
                    Logger.v("BillingImplGoogle", "| SKU " + s.getProductId() + ":" + s.getDescription() + " : " + s.getPrice());
                    skuPrices.put(s.getProductId(), s.getPrice());
                    currencyCode = s.getPriceCurrencyCode();

                    Purchase purchase = inventory.getPurchase(s.getProductId());
                    if ((purchase != null) && (purchase.getPurchaseState() == 0)) {
                        Logger.v("BillingImplGoogle", "| Owned");
                        verifyAndNotify(0, purchase, true);
                    }
                    PurchaseAPI.SetPriceForProduct(getProductKey(s.getProductId()), s.getPrice());
                }
            }
        }
    };
    /**
     * Reads pendingRequestId, so it reports against the request that most recently called
     * restoreTransactions.
     */
    private IabHelper.QueryInventoryFinishedListener restoreListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                QueueCallback(pendingRequestId, -1003, "");
            } else {
                Logger.v("BillingImplGoogle","onQueryInventoryFinished: "+inventory.getAllPurchases().size() + " purchase");
                int restoredCount = 0;
                // Each state-0 purchase goes through verifyAndNotify as restored (code 5, id 0).
                // With three purchases of which two are in state 0, the toast reads "2 …" and two
                // code-5 callbacks are queued on the executor.
                for (Purchase purchase : inventory.getAllPurchases()) {
                    if (purchase.getPurchaseState() == 0) {
                        verifyAndNotify(0, purchase, true);
                        restoredCount++;
                    }
                }
                final int total = restoredCount;
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, total + " " + context.getString(AppResources.StringResources.text_iab_purchase_restored), Toast.LENGTH_SHORT).show();
                    }
                });

                // This final callback is queued synchronously, so it can reach the listener before
                // the restored notifications still waiting on the executor; it tests the total
                // purchase count, not restoredCount.
                if (inventory.getAllPurchases().size() == 0)
                    QueueCallback(pendingRequestId, -1003, "");
                else
                    QueueCallback(0, 2, "");
            }
        }
    };
    /**
     * On failure the callback carries currentSku, which is the store SKU rather than the product
     * key; success goes through verifyAndNotify with the pending request id.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.d("BillingImplGoogle","Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                QueueCallback(pendingRequestId, -1003, currentSku);
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getString(AppResources.StringResources.text_iab_purchase_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                verifyAndNotify(pendingRequestId, purchase, false);
            }
        }
    };

    // User-interface actions.

    @Override
    public Boolean isAvailable() {
        // Always true, so the static wrappers never take their -1004 path for this implementation.
        return true;
    }

    @Override
    public Boolean restoreTransactions(final int requestId) {

        Logger.d("BillingImplGoogle", "RestoreTransactions");

        // Stored for restoreListener, which reports failures under this id.
        pendingRequestId = requestId;

        // Any exception from starting the query is caught here, and true is returned regardless.
        helper.flagEndAsync();
        try {
            helper.queryInventoryAsync(restoreListener);
        } catch (Throwable t) {

        }
        return true;
    }

    @Override
    public Boolean consumePurchase(final int requestId, final String productId) {
        pendingRequestId = requestId;

        // Converts the product key to the store SKU; the runnable reads the shared currentSku
        // field when it runs, not this local value.
        currentSku = getStoreSku(productId);
        Logger.d("BillingImplGoogle", "Consume "+currentSku);
        android.os.Handler handler = new android.os.Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try
                {
                    // A synchronous inventory query on the main looper; if the SKU is not owned
                    // nothing is consumed and no callback is queued.
                    Inventory inv = helper.queryInventory(false, null, null);
                    Purchase purchase = inv.getPurchase(currentSku);
                    if (purchase != null)
                        helper.consumeAsync(purchase, consumeListener);
                }
                catch(Throwable t)	{
                    // The error callback reports the product key through getProductKey, which
                    // returns it unchanged unless it matches a store SKU.
                    QueueCallback(requestId, -1000, getProductKey(productId));
                }
            }
        });

        return true;
    }

    @Override
    public Boolean startPurchase(final int requestId, final String productId, final boolean isSubscription) {
        // pendingRequestId and currentSku are set before posting, so purchaseListener can map the
        // result back to this request.
        helper.flagEndAsync();
        pendingRequestId = requestId;

        currentSku = getStoreSku(productId);
        if (isSubscription)
            Logger.d("BillingImplGoogle","Subscribe "+currentSku);
        else
            Logger.d("BillingImplGoogle","Purchase "+currentSku);

        android.os.Handler handler = new android.os.Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    // Reports code 0 with the product key before the purchase flow launches.
                    QueueCallback(requestId, 0, getProductKey(currentSku));

                    String devPayload = developerPayload != null ? developerPayload : "";

                    // The context must be an Activity for the cast; a non-Activity context throws
                    // and produces the -1000 callback. Request code 9006 comes back through
                    // handleActivityResult to the helper.
                    if (isSubscription)
                        helper.launchSubscriptionPurchaseFlow((Activity) context, currentSku, 9006, purchaseListener, devPayload);
                    else
                        helper.launchPurchaseFlow((Activity) context, currentSku, 9006, purchaseListener, devPayload);
                } catch (Throwable t) {
                    QueueCallback(requestId, -1000, getProductKey(currentSku));
                }
            }
        });

        return true;
    }

    /**
     * The flag is cleared before unregistering, so a second call is a no-op.
     */
    private void unregisterReceiver() {
        if (receiverRegistered && receiver != null)  {
            receiverRegistered = false;
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public Boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("BillingImplGoogle", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        Boolean result;
        if (helper != null) {
            result = helper.handleActivityResult(requestCode, resultCode, data);
        }
        else {
            Logger.e("BillingImplGoogle", "Helper is null !");
            result = false;
        }
        return result;
    }

    /**
     * The message is posted to showErrorDialog, which posts once more, so the dialog appears two
     * main-loop turns later with an "Error: " prefix.
     */
    private void reportError(String error) {
        this.errorMessage = error;

        android.os.Handler handler = new android.os.Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                showErrorDialog("Error: " + errorMessage);
            }
        });
    }

    private void showErrorDialog(String message)
    {
        errorMessage = message;
        android.os.Handler handler = new android.os.Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // Skipped below Honeycomb because the themed AlertDialog.Builder constructor needs
                // API 11.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(context, AppResources.StyleResources.AppCompatAlertDialogStyle);

                builder.setMessage(errorMessage);
                builder.setNeutralButton(context.getString(AppResources.StringResources.text_ok), null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    // Receiver

    @Override
    public void onPurchasesUpdated() {
        Logger.d("BillingImplGoogle","Received broadcast notification. Querying inventory.");
        try {
            helper.queryInventoryAsync(inventoryListener);
        } catch (Throwable t) {
            reportError("Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    public String getCurrency() {
        return (currencyCode == null) ? "" : currencyCode;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Marks the receiver registered only when registration succeeds, then requests details for
     * both SKU lists, either of which may be null; it runs after successful setup and on every
     * resume of AppActivity.instance.
     */
    private void registerAndQueryInventory()
    {
        try {
            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            Logger.v("BillingImplGoogle", "queryInventoryAsync(mGotInventoryListener)");
            helper.queryInventoryDetailsAsync(true, getInAppSkus(), getSubscriptionSkus(), inventoryListener);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == AppActivity.instance) {
            Logger.v("BillingImplGoogle", "onActivityResumed");
            // receiver is non-null only after setup succeeded and before destruction, so a resume
            // does nothing in any other state.
            if (receiver != null) {
                registerAndQueryInventory();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == AppActivity.instance) {
            Logger.v("BillingImplGoogle", "onPause");
            unregisterReceiver();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Clearing helper and receiver makes later resumes skip registration and makes
     * handleActivityResult return false.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == AppActivity.instance) {
            // Dispose of the helper when the activity is destroyed.
            Logger.v("BillingImplGoogle", "Destroying helper.");

            try {
                unregisterReceiver();

                if (helper != null) {
                    helper.dispose();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            helper = null;
            receiver = null;
        }
    }
}
