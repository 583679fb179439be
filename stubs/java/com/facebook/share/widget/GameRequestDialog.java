// Stand-in for the Facebook SDK's GameRequestDialog (the real one is not served here).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

/**
 * show starts an Intent "com.facebook.GAME_REQUEST" for result (extras "title", "message",
 * "recipients" as a String list). The result Intent: an "error" extra gives onError, RESULT_OK
 * gives onSuccess with "request_id", anything else gives onCancel.
 */
public class GameRequestDialog {

    /**
     * Only the request id is kept; the SDK's Result also gives the recipients through
     * getRequestRecipients.
     */
    public static class Result {

        private final String mRequestId;

        public Result(String requestId) {
            mRequestId = requestId;
        }

        public String getRequestId() {
            return mRequestId;
        }
    }

    private final Activity mActivity;
    private int mRequestCode;

    public GameRequestDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback, int requestCode) {
        mRequestCode = requestCode;
        callbackManager.registerCallback(requestCode, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Result(data == null ? null : data.getStringExtra("request_id")));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent("com.facebook.GAME_REQUEST");
        intent.putExtra("title", content.getTitle());
        intent.putExtra("message", content.getMessage());
        intent.putStringArrayListExtra("recipients",
                content.getRecipients() == null ? null : new ArrayList<>(content.getRecipients()));
        mActivity.startActivityForResult(intent, mRequestCode);
    }
}
