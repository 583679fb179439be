// Stand-in for Google Play services' GoogleSignInOptions (the real one is not served here).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /**
     * Play services' DEFAULT_SIGN_IN requests the user id and basic profile; this stub's requests
     * neither.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false);

    private final boolean mRequestEmail;
    private final boolean mRequestProfile;

    private GoogleSignInOptions(boolean requestEmail, boolean requestProfile) {
        mRequestEmail = requestEmail;
        mRequestProfile = requestProfile;
    }

    public static final class Builder {

        private boolean mRequestEmail;
        private boolean mRequestProfile;

        public Builder(GoogleSignInOptions options) {
            mRequestEmail = options.mRequestEmail;
            mRequestProfile = options.mRequestProfile;
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public Builder requestProfile() {
            mRequestProfile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mRequestEmail, mRequestProfile);
        }
    }
}
