/*
 * Callback side of billing: it tells the billing code each product's purchase type and receives
 * the result of every request.
 */
package com.dorrovo.v3x.iab;

/**
 * Receives the results of billing requests.
 */
public interface IabListener {
    /**
     * The purchase type of a product key; 3 is a subscription.
     */
    int getIabMode(String productKey);

    void onIabCallback(int requestCode, int resultCode, String data);
}
