/*
 * Forwards every broadcast it receives to UpdateListener.onPurchasesUpdated without reading the
 * intent; BillingGoogle registers it for purchase-update broadcasts, and a null listener makes it
 * ignore them.
 */
package com.dorrovo.v3x.iab.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchasesReceiver extends BroadcastReceiver {

    private final UpdateListener listener;

    public PurchasesReceiver(UpdateListener listener) {
        this.listener = listener;
    }

    public interface UpdateListener {

        void onPurchasesUpdated();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onPurchasesUpdated();
        }
    }
}
