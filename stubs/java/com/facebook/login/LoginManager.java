// Stand-in for the Facebook SDK's LoginManager (the real one is not served here).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Login starts an Intent "com.facebook.LOGIN" for result with {@link #REQUEST_CODE}; the run answers
 * with a result Intent: an "error" extra gives onError, RESULT_OK with "user_id" (and
 * "access_token") makes that token current and gives onSuccess, anything else gives onCancel.
 */
public class LoginManager {

    public static final int REQUEST_CODE = 64206;

    private static LoginManager sInstance;

    private DefaultAudience mDefaultAudience;
    private LoginBehavior mLoginBehavior;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void logOut() {
        // Only the current access token is cleared in this stub, while the Facebook SDK's logOut
        // also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        mDefaultAudience = defaultAudience;
        return this;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        mLoginBehavior = loginBehavior;
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        intent.putExtra("default_audience", mDefaultAudience == null ? null : mDefaultAudience.name());
        intent.putExtra("login_behavior", mLoginBehavior == null ? null : mLoginBehavior.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("user_id")) {
                    AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
