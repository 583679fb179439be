/*
 * Holds one message, fixed at construction and shown only by toString.
 */
package com.velvonex.sdk.iapi.callback;

public class InitResult {

    private final String message;

    public InitResult(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "InitResult{message=" + message + "}";
    }
}
