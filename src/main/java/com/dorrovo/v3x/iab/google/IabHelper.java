/*
 * Wraps the store's in-app billing service, version 3, behind callbacks. startSetup must bind the
 * service first; every other operation then checks that the service is bound and that the helper
 * is not disposed. Purchase, inventory and consume share a single in-progress flag, so only one of
 * them may run at a time. A purchase runs from launchPurchaseFlow through the store's screen and
 * back into handleActivityResult, which the hosting activity has to call. Inventory queries and
 * consumption run on worker threads and post their results to the main thread.
 */
package com.dorrovo.v3x.iab.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dorrovo.v3x.Logger;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3): binds it, queries products and
 * purchases, launches purchase flows and consumes items. Purchase data is trusted only when its
 * signature verifies against the app's public key.
 */
public class IabHelper {
    /**
     * Codes 0 and up come from the billing service; the negative codes below are created only
     * here, for failures on this side of the service.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;
    private static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    private static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Passed to the service and stored in each Purchase; consumeAsync accepts only the inapp type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String TAG = "IabHelper";

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so results from worker threads reach their listeners on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean subscriptionsSupported;
    /**
     * Worker threads clear asyncInProgress, and posted callbacks read disposed, which may be set
     * after they were queued; volatile makes each write visible across threads.
     */
    private volatile boolean disposed;
    private volatile boolean asyncInProgress;
    /**
     * Used only in the message thrown when a second operation tries to start.
     */
    private String asyncOperation = "";

    /**
     * Non-null only from a successful onServiceConnected until a disconnect or dispose;
     * checkSetupDone depends on this.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;

    /**
     * requestCode, purchasingItemType and purchaseListener describe the one open purchase flow.
     * They are set only once a buy intent has actually been launched.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeping the application context means a passed activity is not held alive, and bind and
        // unbind use the same context.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String message) {
        if (debugLog)
            Logger.d(TAG, message);
    }

    /**
     * Binds the store's billing service; listener hears whether in-app billing can be used.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        logDebug("Starting in-app billing setup.");
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener never hears
                // about it.
                if (disposed)
                    return;
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        String packageName = context.getPackageName();
                        // The 3 is the API version requested on every call. If subs answers
                        // non-zero, setup still succeeds on inapp 0, but subscription purchases
                        // fail with -1009 and queryInventory skips subs.
                        int response = service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                        subscriptionsSupported = service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK)
                                ? "Setup successful." : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                logDebug(result.toString());
                if (listener != null)
                    listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // checkSetupDone throws from here until onServiceConnected runs again, which also
                // calls the setup listener again.
                service = null;
            }
        };
        // The explicit package means only the store's app can accept the bind.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound; the
            // listener hears code 3 at once, on the calling thread.
            connection = null;
            if (listener != null)
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // After this, checkNotDisposed makes startSetup and every operation throw, and results
        // already posted are dropped.
        if (connection != null)
            context.unbindService(connection);
        disposed = true;
        connection = null;
        service = null;
        purchaseListener = null;
    }

    private void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (service == null)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void flagStartAsync(String operation) {
        // A second operation throws instead of waiting; calling consumeAsync during an inventory
        // refresh names "refresh inventory" in the message.
        if (asyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation("
                    + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        asyncInProgress = true;
    }

    /**
     * Public, so a caller can clear the flag itself if a purchase result never reaches
     * handleActivityResult.
     */
    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Opens the store's purchase screen for sku; its answer comes back through handleActivityResult.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Both checks come before the flag is set, so a failed check leaves the flag untouched.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            flagEndAsync();
            // Here the listener hears about the failure synchronously, with a null purchase.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        IabResult failure;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // extraData is sent with the request unchanged.
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // Any other response, such as 7 for an item already owned, becomes the failure below
            // with that same code.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Set only now, just before the screen opens, so a failed attempt leaves no open
                // flow for handleActivityResult to match.
                this.requestCode = requestCode;
                purchaseListener = listener;
                purchasingItemType = itemType;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        logDebug(failure.toString());
        // Every failure path ends the flag, so the next operation can start.
        flagEndAsync();
        if (listener != null)
            listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's answer; false when the result belongs to another request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code or when no flow is open; the async flag then
        // stays set.
        if (requestCode != this.requestCode || purchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The flow is cleared and the flag ended before any callback, so a listener may start a
        // new purchase from its callback, and a repeated result returns false.
        purchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK, and the outcome then depends on resultCode and on
        // the data.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // For example, RESULT_OK with response 0 and valid signed data gives "Success", while
        // RESULT_CANCELED gives -1005 whatever the response code is.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // The purchase is parsed before it is verified, so a verification failure still hands
            // the listener the purchase and its sku.
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * The owned items and, when querySkuDetails, the details of them and of the SKUs named.
     * Blocks on the store; call it off the main thread where possible.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        // inapp is always queried and subs only when setup found it supported. An IabException
        // from queryType passes through with the service's code, while remote and JSON errors
        // become helper codes.
        checkSetupDone("queryInventory");
        try {
            Inventory inv = new Inventory();
            queryType(inv, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
            if (subscriptionsSupported)
                queryType(inv, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
            return inv;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    private void queryType(Inventory inv, String itemType, boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException, IabException {
        String packageName = context.getPackageName();
        ArrayList<String> skus = new ArrayList<String>();
        String continueToken = null;
        // Owned items come back in pages; each continuation token is fed to the next call until it
        // is null or empty.
        do {
            Bundle owned = service.getPurchases(3, packageName, itemType, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists line up by index.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
                // Every owned sku is collected, verified or not, so details are fetched for all of
                // them, but only purchases whose signature verifies go into the inventory.
                skus.add(purchase.getSku());
                if (verifyPurchase(data.get(i), signatures.get(i)))
                    inv.addPurchase(purchase);
                else
                    Logger.w(TAG, "Purchase signature verification failed, not adding " + purchase.getSku());
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);

        if (!querySkuDetails)
            return;
        // Extra SKUs are merged without duplicates: owned ["a"] plus extras ["a","b"] gives a
        // query for ["a","b"].
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku))
                    skus.add(sku);
            }
        }
        // When there is nothing to look up, the details call is skipped and the inventory holds
        // purchases only.
        if (skus.isEmpty())
            return;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(3, packageName, itemType, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(response, "Error refreshing inventory (querying prices of items).");
        for (String json : details.getStringArrayList("DETAILS_LIST"))
            inv.addSkuDetails(new SkuDetails(itemType, json));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryDetailsAsync(true, null, null, listener);
    }

    /**
     * queryInventory on a worker thread; listener hears the result on the main thread.
     */
    public void queryInventoryDetailsAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                           final QueryInventoryFinishedListener listener) {
        // The checks run on the calling thread, so misuse throws there instead of on the worker.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // The flag is ended on the worker before posting, so when the listener runs,
                // another operation can already start.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                handler.post(new Runnable() {
                    public void run() {
                        // After dispose the result is dropped; on failure the inventory is null.
                        if (!disposed && listener != null)
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes purchase on a worker thread; listener hears the result on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Subscriptions are rejected with -1010 without contacting the service.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else {
                    try {
                        // The purchase is identified to the service by its token.
                        int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK)
                                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                    }
                }
                flagEndAsync();
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        if (!disposed && listener != null)
                            listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * True only when signature is the SHA1withRSA signature of signedData by the app's key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // A missing or empty key or signature always fails, so without a key no owned purchase
        // ever enters the inventory.
        if (publicKey == null || publicKey.length() == 0 || signature == null || signature.length() == 0)
            return false;
        try {
            // The key is a base64 X.509-encoded RSA public key and is decoded again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A bad base64 string, a bad key or any other exception counts as a failed
            // verification.
            Logger.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
