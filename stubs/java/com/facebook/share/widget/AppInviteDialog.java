// Stand-in for the Facebook SDK's AppInviteDialog (the real one is not served here).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.AppInviteContent;

/** show starts an Intent "com.facebook.APP_INVITE" (extras "applink_url", "preview_image_url"). */
public class AppInviteDialog {

    /** The Activity passed to show hosts the dialog, so it can always be shown. */
    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent intent = new Intent("com.facebook.APP_INVITE");
        intent.putExtra("applink_url", content.getApplinkUrl());
        intent.putExtra("preview_image_url", content.getPreviewImageUrl());
        activity.startActivity(intent);
    }
}
