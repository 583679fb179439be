// Stand-in for Google Play services' GoogleSignInResult (the real one is not served here).
package com.google.android.gms.auth.api.signin;

/** Successful exactly when it holds an account. */
public class GoogleSignInResult {

    private final GoogleSignInAccount mSignInAccount;

    public GoogleSignInResult(GoogleSignInAccount signInAccount) {
        mSignInAccount = signInAccount;
    }

    public boolean isSuccess() {
        return mSignInAccount != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mSignInAccount;
    }
}
