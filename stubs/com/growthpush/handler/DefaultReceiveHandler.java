package com.growthpush.handler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Stand-in for the GrowthPush receive handler: a delivered push becomes a notification, built by
 * defaultNotificationBuilder, which an app may override, and posted as a new notification.
 */
public class DefaultReceiveHandler {
    private int notificationId;

    /** Called for each push that the service delivers; the push's data are the intent's extras. */
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = defaultNotificationBuilder(context, bundle, openPendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId++, builder.getNotification());
    }

    public NotificationCompat.Builder defaultNotificationBuilder(Context context, Bundle bundle, PendingIntent openPendingIntent) {
        return defaultNotificationBuilder(getBuilder(context), context, bundle, openPendingIntent);
    }

    public NotificationCompat.Builder defaultNotificationBuilder(NotificationCompat.Builder builder, Context context, Bundle bundle, PendingIntent openPendingIntent) {
        String message = bundle.getString("message");
        return builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setTicker(message)
                .setContentIntent(openPendingIntent)
                .setAutoCancel(true);
    }

    public NotificationCompat.Builder getBuilder(Context context) {
        return new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.stat_notify_chat);
    }
}
