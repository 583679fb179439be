// Stand-in for the Facebook SDK's ShareDialog (the real one is not served here).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * show starts an Intent "com.facebook.SHARE" for result (extras "content_url", "content_title",
 * "content_description", "image_url"). The result Intent: an "error" extra gives onError,
 * RESULT_OK gives onSuccess with "post_id", anything else gives onCancel.
 */
public class ShareDialog {

    private final Activity mActivity;
    private int mRequestCode;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    /** The Activity given to the constructor hosts the dialog, so every content type can be shown. */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback, int requestCode) {
        mRequestCode = requestCode;
        callbackManager.registerCallback(requestCode, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("post_id")));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent("com.facebook.SHARE");
        intent.putExtra("content_url", content.getContentUrl() == null ? null : content.getContentUrl().toString());
        intent.putExtra("content_title", content.getContentTitle());
        intent.putExtra("content_description", content.getContentDescription());
        intent.putExtra("image_url", content.getImageUrl() == null ? null : content.getImageUrl().toString());
        mActivity.startActivityForResult(intent, mRequestCode);
    }
}
