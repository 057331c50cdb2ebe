/*
 * Remembers, for a fixed set of apps, the content PendingIntent of each one's latest notification,
 * so that other code can later open that app's notification by package name through
 * executeNotification. The intents sit in one static ConcurrentHashMap keyed by package name,
 * shared between the listener callbacks and any caller. A removal drops the app's entry and then
 * rebuilds it from any notification of that app still shown.
 */
package com.zennoria.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationService extends NotificationListenerService {
    public static final String SERVICE_NAME = "com.zennoria.notification.NotificationService";

    private static final ConcurrentHashMap<String, PendingIntent> notifications = new ConcurrentHashMap<>();
    /**
     * Returns true only when an intent is stored for the package and send succeeds. A missing
     * entry makes requireNonNull throw, which is caught, printed and reported as false.
     */
    public static boolean executeNotification(String packageName) {
        try {
            Objects.requireNonNull(notifications.get(packageName)).send();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        switch (sbn.getPackageName()) {
            case "com.facebook.orca":
            case "com.google.android.apps.youtube.music":
            case "com.google.android.youtube":
            case "com.google.android.apps.maps":
            case "com.whatsapp":
            case "com.waze":
                // A notification without a content intent leaves any earlier entry for the app
                // unchanged.
                if (sbn.getNotification() != null && sbn.getNotification().contentIntent != null) {
                    // A newer notification of the same app replaces the stored intent.
                    notifications.put(sbn.getPackageName(), sbn.getNotification().contentIntent);
                }
                break;
        }
    }
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        notifications.remove(sbn.getPackageName());
        // A notification of the app that is still shown keeps its intent.
        StatusBarNotification[] shown = getActiveNotifications();
        // The null check keeps the loop from running on a null array.
        if (shown != null)
            for (StatusBarNotification active : shown)
                if (active.getPackageName().equals(sbn.getPackageName())) onNotificationPosted(active);
    }
}
