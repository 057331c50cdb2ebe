/*
 * Tests of features the assistant service runs in the background: the floating activation button
 * and the safety overlay, listening started by a volume key, the speakerphone during calls,
 * restoring recorded volume levels, opening an app through a kept notification intent, and crash
 * reporting. overlays() finds the app's overlay windows among all the views Robolectric's window
 * manager holds, and recognizerStarted() is the condition the tests wait on. Most tests sign in
 * and start the service through Host before changing settings, since several features react to
 * settings while the service is already running.
 */
package com.zennoria.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.zennoria.Host;
import com.zennoria.R;
import com.zennoria.assistant.media.MediaManager;
import com.zennoria.assistant.speech.OSpeechRecognizer;
import com.zennoria.notification.NotificationService;
import com.zennoria.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServiceFeaturesTest {
    private final Host host = new Host().phone();
    /**
     * Field initializers run in the order they are written, so host.app already exists when this
     * line runs.
     */
    private final AudioManager audio = host.app.getSystemService(AudioManager.class);

    @After
    public void tearDown() {
        host.shutdown();
    }

    private List<View> overlays() {
        // A new list is built on every call, so a call made after a setting change sees the
        // windows as they are now.
        List<View> views = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            // Only windows of the application-overlay type are counted, so other windows the
            // shadow holds, such as activity windows, are left out.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) views.add(view);
        }
        return views;
    }

    /** Whether the app's newest speech recognizer was asked to listen. */
    public static boolean recognizerStarted() {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Null when no recognizer exists yet. The intent is only recorded once the app asks the
        // recognizer to start listening.
        return recognizer != null && shadowOf(recognizer).getLastRecognizerIntent() != null;
    }

    @Test
    public void activationButtonOverlayStartsListening() {
        host.account("Ann").service();
        // The service is already running when the setting is turned on, so the overlay must appear
        // at once, and it must go away as soon as the setting is turned off.
        AppSettings.setUseActivationButton(true, host.app);
        assertEquals(1, overlays().size());
        overlays().get(0).performClick();
        host.until(ServiceFeaturesTest::recognizerStarted, 10000);
        assertTrue(OSpeechRecognizer.isListening());

        AppSettings.setUseActivationButton(false, host.app);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void safetyOverlayCoversScreenUntilTurnedOff() {
        host.account("Ann").service();
        // The button in the launched activity turns the safety overlay on, and the overlay must
        // cover the full height of the screen.
        host.launch().findViewById(R.id.safetyOverlayButton).performClick();
        assertEquals(1, overlays().size());
        ViewGroup overlay = (ViewGroup) overlays().get(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);

        ((Button) overlay.getChildAt(1)).performClick();
        // The overlay's second child is a button that both clears the saved setting and removes
        // the overlay.
        assertFalse(AppSettings.getUseSafetyOverlay(host.app));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void savedOverlaysComeWithTheServiceAndGoWithIt() {
        host.account("Ann");
        // Both settings are saved before the service starts, so both overlays must be built when
        // it starts and removed when Host shuts it down.
        AppSettings.setUseSafetyOverlay(true, host.app);
        AppSettings.setUseActivationButton(true, host.app);
        host.service();
        assertEquals(2, overlays().size());

        host.shutdown();
        assertTrue(overlays().isEmpty());
    }

    /** The user presses a volume key: the system changes the level and its volume setting. */
    private void pressVolume(int level) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        // The test sets the level directly, so the change is announced by hand on the music volume
        // setting's URI, which is what an observer of that setting would be notified about.
        host.app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        host.step();
    }

    @Test
    public void volumeKeysListenOnlyWithVolumeActivation() {
        host.account("Ann").service();
        // Worked case: starting from level v, a press to v+2 is kept while volume activation is
        // off. Once activation is on, a press to v+3 starts listening and the level is put back to
        // v+2.
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 2;
        pressVolume(level);
        assertFalse(recognizerStarted());
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // With activation off, the app must not treat the press as a volume change of its own.
        assertFalse(MediaManager.Instance().volumesChanged());

        AppSettings.setUseVolumeActivation(true, host.app);
        pressVolume(level + 1);
        host.until(ServiceFeaturesTest::recognizerStarted, 10000);
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void speakerIsOnDuringCalls() {
        host.account("Ann").service();
        AppSettings.setUsePhoneSpeakerOnCalls(true, host.app);
        // Entering call mode must turn the speakerphone on and raise the voice-call stream to its
        // maximum. Going back to normal mode must turn the speakerphone off.
        audio.setMode(AudioManager.MODE_IN_CALL);
        host.until(audio::isSpeakerphoneOn, 10000);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        audio.setMode(AudioManager.MODE_NORMAL);
        host.until(() -> !audio.isSpeakerphoneOn(), 10000);
    }

    @Test
    public void resetVolumesRestoresRecordedLevels() {
        // The manager records the stream levels when it is created, and resetVolumes() compares
        // the current levels against that record.
        MediaManager media = MediaManager.create(host.app);
        int ring = audio.getStreamVolume(AudioManager.STREAM_RING);
        int call = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // A change to the alarm stream alone makes resetVolumes() return false.
        assertFalse(media.resetVolumes());

        audio.setStreamVolume(AudioManager.STREAM_RING, ring + 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, call - 1, 0);
        // With the ring stream one step up and the voice-call stream one step down, the reset
        // restores both and returns true. A second call finds nothing to restore and returns
        // false.
        assertTrue(media.resetVolumes());
        assertEquals(ring, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(call, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertFalse(media.resetVolumes());
    }

    @Test
    public void openAppFiresKeptNotificationIntent() {
        host.account("Ann").service();
        ComponentName waze = new ComponentName("com.waze", "com.waze.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The package is registered with a launcher activity, so the app also has a plain way to
        // start it.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(waze);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(waze, launcher);
        Notification notification = new Notification.Builder(host.app, "drive")
                .setContentIntent(PendingIntent.getActivity(host.app, 0,
                        new Intent("com.waze.OPEN_DRIVE"), PendingIntent.FLAG_IMMUTABLE)).build();
        StatusBarNotification posted = new StatusBarNotification("com.waze", "com.waze", 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0);
        // The notification listener is built on its own and fed the posted notification by hand.
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();

        listener.onNotificationPosted(posted);
        host.say("open waze");
        // While the notification is kept, the open command fires its content intent, whose action
        // is checked here.
        assertEquals("com.waze.OPEN_DRIVE", host.started.get(0).getAction());

        listener.onNotificationRemoved(posted);
        host.say("open waze");
        // Once the notification is removed, the same command falls back to the launcher activity's
        // component.
        assertEquals(waze, host.started.get(1).getComponent());
    }

    @Test
    public void crashIsReportedThenHandedOn() {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // The test's handler is installed before the service starts, so the app's own crash
        // handling can hand the exception on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        host.account("Ann").service();
        // System.nanoTime() makes the message unique, so crash reports left over from other tests
        // cannot match it.
        RuntimeException crash = new IllegalStateException("crash " + System.nanoTime());
        new Thread(() -> {
            throw crash;
        }).start();

        host.until(() -> handedOn.contains(crash), 10000);
        // The report must reach the backend, as well as being handed on to the test's handler.
        assertTrue(Host.backend().crashReports().stream().anyMatch(report -> report.contains(crash.getMessage())));
    }
}
