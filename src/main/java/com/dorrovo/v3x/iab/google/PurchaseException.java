/*
 * Checked exception with an optional message.
 */
package com.dorrovo.v3x.iab.google;

public class PurchaseException extends Exception {
    public PurchaseException() { super(); }
    public PurchaseException(String message) { super(message); }
}
