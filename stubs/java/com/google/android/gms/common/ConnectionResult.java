// Stand-in for Google Play services' ConnectionResult (the real one is not served here).
package com.google.android.gms.common;

/**
 * Only a message is kept; the Play services class also carries an error code, read through
 * getErrorCode.
 */
public class ConnectionResult {

    private final String mErrorMessage;

    public ConnectionResult(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
