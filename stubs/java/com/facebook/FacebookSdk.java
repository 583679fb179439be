// Stand-in for the Facebook SDK's FacebookSdk (the real one is not served here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean sInitialized;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        // The context is ignored; the real SDK also reads the app ID from the manifest.
        sInitialized = true;
    }
}
