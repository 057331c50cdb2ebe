/*
 * Registers the app's one notification channel when the process starts, so that notifications
 * posted under CHANNEL_ID have a channel to go to. The channel uses high importance, lights in
 * red, a fixed vibration pattern that is then switched off, and full content on the lock screen.
 */
package com.zennoria;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

public class App extends Application {
    public static final String CHANNEL_ID = "ZennoriaNotificationChannel";
    public static final String PACKAGE_NAME = "com.zennoria";

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before any notification is posted with CHANNEL_ID. Creating it
        // again on every launch keeps the settings the system already holds for an existing
        // channel.
        createNotificationChannel();
    }

    public void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID,
                "Veltor service notifications",
                NotificationManager.IMPORTANCE_HIGH
        );
        notificationChannel.setDescription("Handles notifications with the Veltor Service");
        notificationChannel.enableLights(true);
        notificationChannel.setVibrationPattern(new long[]{1000});
        // After the pattern, which turns vibration on when it is not empty.
        notificationChannel.enableVibration(false);
        notificationChannel.setLightColor(Color.RED);
        // VISIBILITY_PUBLIC shows the whole notification content on a locked screen, not a
        // redacted version.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

}
