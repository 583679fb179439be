/*
 * Acts only on push-received broadcasts that carry a non-empty alert. The alert is always stored
 * through NotificationInfoUtil first; only after that does PushNotificationCenter decide whether a
 * status-bar notification is built as well. The notification uses the app's label and icon, is
 * tied to one channel on Android 8 and later, and opens the app's launch activity when tapped.
 */
package com.veltevio.jni.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

/**
 * The push client's receiver: an arriving push's alert is stored (the game shows it on resume)
 * and, while the game is in the background, also posted to the status bar.
 */
public class JPushReceiver extends BroadcastReceiver {
    /**
     * This channel id is passed on every call; creating a channel whose id already exists does not
     * add a second channel.
     */
    private static final String CHANNEL_ID = "jpush";
    /**
     * Counts up for the life of the process, so each notification gets its own id and does not
     * replace the previous one.
     */
    private static int sNotificationId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts from the push client are ignored.
        if (!JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            return;
        }
        String alert = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
        // A null or empty alert never overwrites the stored one.
        if (alert == null || alert.isEmpty()) {
            return;
        }
        NotificationInfoUtil.shareNotificationInfoUtil(context).setJPushAlert(alert);
        // The alert is already stored, so the game still gets it when it is in the foreground.
        if (PushNotificationCenter.getInstance().isInBackstage()) {
            showNotification(context, alert);
        }
    }

    private void showNotification(Context context, String alert) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());

        Notification.Builder builder;
        // From Android 8 on, a notification needs a channel, and the builder must be given its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(appName)
                .setContentText(alert)
                .setAutoCancel(true);

        // Tapping the notification brings the game to the front.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent can be null; the notification is then shown without a tap action.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Pre-increment: the first notification gets id 1.
        manager.notify(++sNotificationId, builder.build());
    }
}
