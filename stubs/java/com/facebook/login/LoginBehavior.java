// Stand-in for the Facebook SDK's LoginBehavior (the real one is not served here).
package com.facebook.login;

public enum LoginBehavior {
    /**
     * Only NATIVE_WITH_FALLBACK; the SDK has other behaviors too, such as WEB_ONLY.
     */
    NATIVE_WITH_FALLBACK
}
