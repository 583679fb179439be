/*
 * Broadcast receiver whose only action on any received intent is writing a debug log line; it
 * reads neither the context nor the intent.
 */
package com.velvonex.sdk.framework.business.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvonex.sdk.utils.Log;

public class InstallReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("InstallReceiver onReceive");
    }
}
