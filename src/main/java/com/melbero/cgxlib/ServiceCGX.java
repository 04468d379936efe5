/*
 * Foreground service that keeps the app running with a notification. onCreate registers
 * notification channel "1" on Android 8.0 and later, where posting needs a channel. It then builds
 * a notification in a locale-wrapped context, whose tap opens ActivityStream, and calls
 * startForeground with id 1. Destroying the service or removing its task removes the notification.
 * The service cannot be bound and is not restarted after being killed.
 */
package com.melbero.cgxlib;

import app.session.LocaleHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ServiceCGX extends Service {

    @Override
    public void onCreate() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This channel id must match the "1" passed to the notification builder below.
            final String channelId = "1";
            final String channelName = getString(R.string.channel_name);
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(getString(R.string.channel_description));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        final Context context = LocaleHelper.wrap(this);
        // pendingIntent helps redirect the user to the app when they open the notification
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "1");
        notification.setCategory("service");
        notification.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ActivityStream.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notification.setContentText(context.getString(R.string.notification_text));
        notification.setContentTitle(context.getString(R.string.notification_title));
        notification.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        notification.setLocalOnly(true);
        notification.setNumber(1);
        notification.setOngoing(false);
        notification.setOnlyAlertOnce(true);
        notification.setSmallIcon(R.drawable.notification);
        // Runs before super.onCreate(); the notification id 1 is separate from the channel id.
        startForeground(1, notification.build());

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopForeground(true);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }
}
