/*
 * Immutable pair of a response code and a message; isSuccess holds only for code 0, and isFailure
 * holds for every other value, negative ones included.
 */
package com.dorrovo.v3x.iab.google;

/**
 * The outcome of a billing operation: a response code of the store (0 is success) or of the
 * helper (negative), and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // With response 3 and message m, this prints "IabResult: m (response 3)".
        return "IabResult: " + message + " (response " + response + ")";
    }
}
