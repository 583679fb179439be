package com.velvonex.sdk.utils.google.pay;

/**
 * Thrown by the synchronous IabHelper calls; carries the failing IabResult.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(IabResult result) {
        // result must not be null; its message becomes the exception's message.
        super(result.getMessage());
        mResult = result;
    }

    public IabException(int response, String message) {
        // Lets callers throw with a code and a message without building an IabResult first.
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return mResult;
    }
}
