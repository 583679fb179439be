package com.velvonex.sdk.utils.google.pay;

/**
 * Outcome of a billing operation: the billing response code (0 is success; the helper's own
 * errors are negative) and a message.
 */
public class IabResult {
    /**
     * Code the helper itself reports when the user cancels the purchase screen; it is negative so
     * it cannot clash with service codes.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only 0 is success; every helper code, including a cancel, counts as a failure.
     */
    public boolean isSuccess() {
        return mResponse == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
