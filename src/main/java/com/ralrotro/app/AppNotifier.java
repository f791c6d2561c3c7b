/*
 * Builds and posts one notification per call through the system NotificationManager, with a tap
 * that starts the passed intent in a new task. On Android O and later the shared high-importance
 * channel is registered before each post, and posting again with the same id replaces the earlier
 * notification.
 */
package com.ralrotro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Posts the app's alerts (messages, invites, updates); a tap opens the given screen. */
final class AppNotifier {
    private static final String CHANNEL_ID = "alerts";

    private AppNotifier() {
    }

    /**
     * id is both the notification id and the PendingIntent request code, so different ids keep
     * separate tap targets while a repeated id refreshes the existing one through
     * FLAG_UPDATE_CURRENT.
     */
    static void show(Context context, String title, String text, Intent open, int id, int icon) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "MapMates alerts", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // NEW_TASK is needed because the context may be a service rather than an activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(pending)
                .setAutoCancel(true);
        try {
            // When posting is not permitted the SecurityException is swallowed and the
            // notification is simply dropped.
            manager.notify(id, builder.build());
        } catch (SecurityException ignored) {
            // Notifications are not allowed yet.
        }
    }
}
