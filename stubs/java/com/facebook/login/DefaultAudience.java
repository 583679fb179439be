// Stand-in for the Facebook SDK's DefaultAudience (the real one is not served here).
package com.facebook.login;

public enum DefaultAudience {
    /**
     * Only FRIENDS; the SDK also has NONE, ONLY_ME and EVERYONE.
     */
    FRIENDS
}
