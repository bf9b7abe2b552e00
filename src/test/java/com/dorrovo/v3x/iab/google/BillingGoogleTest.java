/*
 * Drives BillingGoogle through the PurchaseAPI entry points against the store object
 * Engine.bindStore() returns, and reads the outcomes from the native callbacks Engine.calls()
 * records. Purchases that go through the store's own screen fail the signature check with -1003.
 * Each success path is therefore reached by calling one of BillingGoogle's listeners directly with
 * a Purchase built by bought(). The store's products must be added before the activity is set up,
 * because setup binds the store and queries it. Tests that need private listeners or the helper
 * reach them by reflection.
 */
package com.dorrovo.v3x.iab.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;
import com.dorrovo.v3x.iab.IabListener;
import com.dorrovo.v3x.iab.PurchaseAPI;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingGoogleTest {
    /**
     * Full store SKUs. Through PurchaseAPI the same items use the part after "com.dorrovo.aft.".
     * Success and owned-item callbacks carry that short key, while -1003 failures carry the full
     * SKU.
     */
    private static final String SMALL = "com.dorrovo.aft.coins_small", ADS = "com.dorrovo.aft.remove_ads", VIP = "com.dorrovo.aft.vip_monthly";
    private InAppBillingService store;
    private ActivityController<AftActivity> app;

    /** Engine.start(), the store offering two items and a subscription before the app binds it. */
    private BillingGoogle start() throws Exception {
        // Engine.reset comes first so no callbacks or store from an earlier test remain. Products
        // are added before setup() because setup binds the store and queries it, so products added
        // later would be missing from the first query.
        Engine.reset();
        store = Engine.bindStore();
        store.addProduct(SMALL, "inapp", "€0.99", "EUR");
        store.addProduct(ADS, "inapp", "€1.99", "EUR");
        store.addProduct(VIP, "subs", "€4.99", "EUR");
        app = Robolectric.buildActivity(AftActivity.class).setup();
        // Cast to reach the listener fields that tests call directly.
        return (BillingGoogle) app.get().billingAPI;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        Engine.await(done);
    }

    private static void await(String call) throws Exception {
        // Waits until this exact callback text has been recorded, however many other calls arrive
        // in between.
        await(() -> Engine.calls().contains(call));
    }

    private static String told(int request, int code, String item) {
        // Matches the recorded text character for character, so spacing and a null or empty item
        // must agree with what the activity logs.
        return "native_onIabQueueCallback(" + request + ", " + code + ", " + item + ")";
    }

    /** A purchase as a signed one would read, built behind the signature check. */
    private static Purchase bought(String sku) throws Exception {
        // An in-app purchase JSON with purchaseState 0, token "t" and signature "s". It is only
        // ever handed straight to a listener.
        return new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "s");
    }

    /** Opens the store's purchase screen for productKey and pays; the screen's answer. */
    private Intent pay(String productKey) throws Exception {
        PurchaseAPI.nativeStartPurchase(productKey, 0);
        // The idle lets the purchase request reach the store, so completePurchase finds a pending
        // purchase to answer.
        ShadowLooper.idleMainLooper();
        return store.completePurchase();
    }

    @Test
    public void setupQueriesPricesAndCurrencyAndReportsOwnedItems() throws Exception {
        BillingGoogle billing = start();
        // The currency is filled only once the setup query has finished, so its presence marks the
        // point where prices are readable.
        await(() -> !PurchaseAPI.nativeGetCurrency().isEmpty());
        assertEquals("€0.99", PurchaseAPI.nativeGetProductPrice("coins_small"));
        assertEquals("€1.99", PurchaseAPI.nativeGetProductPrice("remove_ads"));
        // A key the store does not offer reads as an empty price.
        assertEquals("", PurchaseAPI.nativeGetProductPrice("coins_large"));
        assertEquals("EUR", PurchaseAPI.nativeGetCurrency());
        assertTrue(shadowOf(app.get().getApplication()).hasReceiverForIntent(new Intent("com.android.vending.billing.PURCHASES_UPDATED")));

        Inventory owned = new Inventory();
        owned.addPurchase(bought(ADS));
        owned.addSkuDetails(new SkuDetails("inapp", "{\"productId\":\"" + ADS + "\",\"price\":\"€1.99\"}"));
        // An owned item in a finished inventory query is reported as code 5 on request 0, with the
        // short key.
        billing.inventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), owned);
        await(told(0, 5, "remove_ads"));
    }

    @Test
    public void purchaseFailsTheSignatureCheckAndSucceedsBehindIt() throws Exception {
        BillingGoogle billing = start();
        int id = PurchaseAPI.nativeStartPurchase("coins_small", 0);
        ShadowLooper.idleMainLooper();
        // As soon as the purchase request is launched, the callback reports code 0 on the returned
        // id.
        assertTrue(Engine.calls().contains(told(id, 0, "coins_small")));
        // The store's purchase screen is started with request code 9006, and every test routes the
        // screen's answer back with that code.
        assertEquals(9006, shadowOf(app.get()).getLastIntentSenderRequest().requestCode);
        Intent paid = store.completePurchase();
        assertTrue(paid.getStringExtra("INAPP_PURCHASE_DATA").contains("\"" + SMALL + "\""));

        // The store's answer carries purchase data, but the signature check rejects it, so the
        // callback gives -1003 with the full SKU.
        shadowOf(app.get()).callOnActivityResult(9006, Activity.RESULT_OK, paid);
        await(told(id, -1003, SMALL));
        await(() -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast())); // posted after the callback

        // Same request id as the failed attempt: the success callback reports code 2 on id with
        // the short key.
        billing.purchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), bought(SMALL));
        await(told(id, 2, "coins_small"));
        await(() -> "Purchase successful".equals(ShadowToast.getTextOfLatestToast())); // posted after the callback
    }

    @Test
    public void subscriptionsSplitFromItems() throws Exception {
        start();
        // Mode 3 buys the product as a subscription and opens the purchase screen. A cancelled
        // answer also ends in -1003.
        int sub = PurchaseAPI.nativeStartPurchase("vip_monthly", 3);
        ShadowLooper.idleMainLooper();
        assertEquals(9006, shadowOf(app.get()).getLastIntentSenderRequest().requestCode);
        shadowOf(app.get()).callOnActivityResult(9006, Activity.RESULT_CANCELED, new Intent());
        await(told(sub, -1003, VIP));
        // As an item the store does not sell it: no purchase screen opens.
        int item = PurchaseAPI.nativeStartPurchase("vip_monthly", 0);
        await(told(item, -1003, VIP));

        final AftActivity activity = app.get();
        // A second instance is set up with a listener that gives vip_monthly mode 3 and the parsed
        // AppFeatures.json. The wait ends only once that setup has published the subscription's
        // price.
        new BillingGoogle(activity).initialize(new IabListener() {
            public int getIabMode(String productKey) {
                return productKey.equals("vip_monthly") ? 3 : 0;
            }

            public void onIabCallback(int requestCode, int resultCode, String data) {
                activity.onIabCallback(requestCode, resultCode, data);
            }
        }, PurchaseAPI.parseJson(activity, "AppFeatures.json"), "");
        await(() -> PurchaseAPI.nativeGetProductPrice("vip_monthly").equals("€4.99"));
    }

    @Test
    public void restoreFindsNothingSignedAndRestoresBehindTheCheck() throws Exception {
        BillingGoogle billing = start();
        // This payment returns through 9006 and fails the signature check, so the restore that
        // follows finds no signed purchase, reports -1003 with an empty item and shows a zero
        // count.
        shadowOf(app.get()).callOnActivityResult(9006, Activity.RESULT_OK, pay("remove_ads"));
        int id = PurchaseAPI.nativeRestorePurchase();
        await(told(id, -1003, ""));
        assertEquals("0 purchases restored", ShadowToast.getTextOfLatestToast());

        Inventory restored = new Inventory();
        restored.addPurchase(bought(ADS));
        // restoreListener is private and is read by reflection so the test can deliver an
        // inventory holding one signed-looking item.
        Field listener = BillingGoogle.class.getDeclaredField("restoreListener");
        listener.setAccessible(true);
        ((IabHelper.QueryInventoryFinishedListener) listener.get(billing)).onQueryInventoryFinished(new IabResult(0, "ok"), restored);
        // A successful restore reports each owned item with code 5 and the short key, then code 2
        // with an empty item, and the toast counts one item.
        await(told(0, 5, "remove_ads"));
        assertTrue(Engine.calls().contains(told(0, 2, "")));
        assertEquals("1 purchases restored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consumeUsesUpAnOwnedItem() throws Exception {
        BillingGoogle billing = start();
        Intent paid = pay("coins_small");
        shadowOf(app.get()).callOnActivityResult(9006, Activity.RESULT_OK, paid);
        PurchaseAPI.nativeConsumePurchase("coins_small");
        ShadowLooper.idleMainLooper();
        // After an unsigned purchase, nativeConsumePurchase triggers no code-3 callback. The
        // substring check covers every recorded call, whatever its id.
        assertFalse(Engine.calls().toString().contains(", 3, "));

        Field helper = BillingGoogle.class.getDeclaredField("helper");
        helper.setAccessible(true);
        // The Purchase is built from the store's own purchase data with an empty signature, so
        // consumeAsync below acts on the item the store actually sold.
        Purchase owned = new Purchase("inapp", paid.getStringExtra("INAPP_PURCHASE_DATA"), "");
        ((IabHelper) helper.get(billing)).consumeAsync(owned, billing.consumeListener);
        // The first consume succeeds and reports code 3 on request 0 with the short key.
        await(told(0, 3, "coins_small"));
        ((IabHelper) helper.get(billing)).consumeAsync(owned, billing.consumeListener);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Error while consuming"));
    }

    @Test
    public void purchasesUpdatedAndLifecycleQueryAgain() throws Exception {
        start();
        Application application = app.get().getApplication();
        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // The receiver is registered only while the activity is resumed. The price changed during
        // the pause shows that resume queries the store again.
        app.pause();
        assertFalse(shadowOf(application).hasReceiverForIntent(updated));
        store.addProduct(SMALL, "inapp", "€0.89", "EUR");
        app.resume();
        assertTrue(shadowOf(application).hasReceiverForIntent(updated));
        await(() -> PurchaseAPI.nativeGetProductPrice("coins_small").equals("€0.89"));

        shadowOf(app.get()).callOnActivityResult(9006, Activity.RESULT_OK, pay("remove_ads"));
        store.addProduct(ADS, "inapp", "€1.49", "EUR");
        // The PURCHASES_UPDATED broadcast triggers another query, which picks up the new price.
        application.sendBroadcast(updated);
        await(() -> PurchaseAPI.nativeGetProductPrice("remove_ads").equals("€1.49"));
    }

    @Test
    public void failureCodes() throws Exception {
        // Binding is made to fail before the activity starts. Engine.start() is used instead of
        // start(), so no store is bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        AftActivity activity = Engine.start().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Problem setting up in-app billing"));
        int purchase = PurchaseAPI.nativeStartPurchase("coins_small", 0);
        int consume = PurchaseAPI.nativeConsumePurchase("coins_small");
        ShadowLooper.idleMainLooper();
        // While setup has failed, both purchase and consume report -1000 with the short key.
        assertTrue(Engine.calls().contains(told(purchase, -1000, "coins_small")));
        assertTrue(Engine.calls().contains(told(consume, -1000, "coins_small")));

        // Swapping in an instance that reports itself unavailable makes restore answer -1004 at
        // once.
        activity.billingAPI = new BillingGoogle(activity) {
            public Boolean isAvailable() {
                return false;
            }
        };
        int restore = PurchaseAPI.nativeRestorePurchase();
        assertTrue(Engine.calls().contains(told(restore, -1004, "")));
        // Without any billing object, a purchase returns -1 and the currency reads empty.
        activity.billingAPI = null;
        assertEquals(-1, PurchaseAPI.nativeStartPurchase("coins_small", 0));
        assertEquals("", PurchaseAPI.nativeGetCurrency());
    }
}
