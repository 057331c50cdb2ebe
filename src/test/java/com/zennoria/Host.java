package com.zennoria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.assistant.AssistantService;
import com.zennoria.notification.NotificationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.BackendServer;

/**
 * The host's part of a run: what Android and the phone do around the app under Robolectric.
 */
public class Host {
    public static final String[] PERMISSIONS = {
            Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.CALL_PHONE, Manifest.permission.KILL_BACKGROUND_PROCESSES,
            Manifest.permission.WAKE_LOCK, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    private static BackendServer backend;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<AssistantMainActivity> main;
    public ServiceController<AssistantService> service;
    /** Intents for other apps and the texts spoken, in order, for the caller to take. */
    public final List<Intent> started = new ArrayList<>();
    public final List<String> spoken = new ArrayList<>();
    private TextToSpeech initialisedTts;
    private TextToSpeech seenTts;

    /**
     * Starts the backend replacement once per run and points the app's two address settings at it.
     */
    public static BackendServer backend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start();
            System.setProperty("zennoria.api.url", backend.baseUrl());
            System.setProperty("zennoria.search.url", backend.searchUrl());
        }
        return backend;
    }

    /**
     * The device state a phone has: permission labels, the grants and accesses the app checks, the
     * default assistant, media playback, a last known location and a speech engine.
     */
    public Host phone() {
        for (String permission : PERMISSIONS) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission;
            info.nonLocalizedLabel = permission.substring(permission.lastIndexOf('.') + 1).toLowerCase();
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        shadowOf(notificationManager).setNotificationListenerAccessGranted(
                new ComponentName(app, NotificationService.class), true);
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        Settings.Secure.putString(app.getContentResolver(), "assistant",
                "com.zennoria/com.zennoria.assistant.AssistantTriggerActivity");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // Android's runtime always has a default crash handler, which the app's own hands crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        for (String tag : new String[]{"en-US", "de-DE", "hu-HU", "ro-RO"}) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag));
        }
        return this;
    }

    /**
     * Starts the chat screen the way the launcher does.
     */
    public AssistantMainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AssistantMainActivity.class);
        main = Robolectric.buildActivity(AssistantMainActivity.class, intent).setup();
        return main.get();
    }

    /**
     * Does one round of Android's work: runs the main thread's queue, delivers the app's own
     * activity and service starts, and lets a new speech engine finish its start. Other started
     * activities are kept in started.
     */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine is reported ready one round after it appeared, once its owner holds it.
        if (tts != null && tts == seenTts && tts != initialisedTts) {
            initialisedTts = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            if (shadowOf(tts).getLastSpokenText() != null) spoken.add(shadowOf(tts).getLastSpokenText());
            shadowOf(Looper.getMainLooper()).idle();
        }
        seenTts = tts;

        Intent serviceIntent = shadowOf(app).getNextStartedService();
        if (serviceIntent != null && service == null
                && serviceIntent.getComponent().getClassName().equals(AssistantService.class.getName())) {
            service = Robolectric.buildService(AssistantService.class, serviceIntent).create().startCommand(0, 1);
        }

        Intent activity = shadowOf(app).getNextStartedActivity();
        if (activity != null && activity.getComponent() != null
                && activity.getComponent().getClassName().equals(AssistantMainActivity.class.getName())) {
            // singleTask: a running chat screen gets the intent, a finished one is started anew.
            if (main != null && !main.get().isFinishing()) {
                main.newIntent(activity);
            } else {
                if (main != null) main.pause().stop().destroy();
                main = Robolectric.buildActivity(AssistantMainActivity.class, activity).setup();
            }
        } else if (activity != null) {
            started.add(activity);
        }
    }

    /**
     * Steps until done holds; fails after timeoutMs.
     */
    public void until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Stops the service and the chat screen as Android would.
     */
    public void shutdown() {
        if (service != null) service.destroy();
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
