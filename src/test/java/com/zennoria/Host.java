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
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zennoria._external.api.ApiConnector;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.assistant.AssistantService;
import com.zennoria.assistant.apps.location.CarApp;
import com.zennoria.assistant.apps.media.MediaApp;
import com.zennoria.assistant.apps.media.Youtube;
import com.zennoria.assistant.apps.media.YoutubeMusic;
import com.zennoria.assistant.processing.IntentsManager;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.assistant.processing.MessageProcessorListener;
import com.zennoria.assistant.speech.OSpeechManager;
import com.zennoria.assistant.speech.OSpeechRecognizer;
import com.zennoria.assistant.speech.OTextToSpeech;
import com.zennoria.auth.LoginFragment;
import com.zennoria.notification.NotificationService;
import com.zennoria.settings.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.BackendServer;

/**
 * The host's part of a run under Robolectric: what Android and the phone do around the app. It
 * also records what the assistant says, as a listener of the app's message processor.
 */
public class Host implements MessageProcessorListener {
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
    /** What happened, in order, for the caller to read: transcript lines, assistant replies with
     *  their urls, spoken texts and the activities of other apps that were started. */
    public final List<String> transcript = new ArrayList<>();
    public final List<String> replies = new ArrayList<>();
    public final List<String> urls = new ArrayList<>();
    public final List<String> spoken = new ArrayList<>();
    public final List<Intent> started = new ArrayList<>();
    /** What the media sessions of other apps were asked to do, in order, as "youtube: pause". */
    public final List<String> sessionCalls = Collections.synchronizedList(new ArrayList<>());
    /** When on, a video or song the app opens in YouTube or YouTube Music plays there with a media
     *  session, as on a phone; off, the phone has only the sessions a caller gives it. */
    public boolean appsPlayMedia;
    public volatile int executions;
    private volatile int executionsRunning;
    public volatile int speechRequests;
    private TextToSpeech initialisedTts;
    private TextToSpeech seenTts;
    private long lastSpeechResultAt;

    /**
     * A new app process: the app's static state left by an earlier run in this JVM is cleared.
     */
    public Host() {
        try {
            for (Object[] field : new Object[][]{{MessageProcessor.class, "instance"},
                    {MediaApp.class, "lastMediaAppName"}, {CarApp.class, "lastCarAppName"}}) {
                Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        OSpeechRecognizer.destroyInstance();
        OTextToSpeech.destroyInstance();
        OSpeechManager.isSpeechRequested = false;
        AssistantService.isRunning = false;
        AssistantMainActivity.IsInForeground = false;
        IntentsManager.lastUpdateCheckTimeStamp = 0;
        IntentsManager.customActions = null;
        AppSettings.init(app);
        MessageProcessor.Instance().addListener(this, MessageProcessor.ListenerPriorityLevel.LOW);
    }

    /**
     * Starts the backend replacement once per JVM and points the app's two address settings at it.
     */
    public static BackendServer backend() {
        if (backend == null) {
            try {
                backend = BackendServer.start();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("zennoria.api.url", backend.baseUrl());
            System.setProperty("zennoria.search.url", backend.searchUrl());
        }
        return backend;
    }

    /**
     * Runs the steps as the phone finds no server: a fresh app process whose backend address is a
     * closed port.
     */
    public static void withoutServer(Runnable steps) throws Exception {
        Field connector = ApiConnector.class.getDeclaredField("instance");
        connector.setAccessible(true);
        Object reachable = connector.get(null);
        String url = System.getProperty("zennoria.api.url");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("zennoria.api.url", "http://127.0.0.1:" + socket.getLocalPort() + "/api/");
        }
        connector.set(null, null);
        try {
            steps.run();
        } finally {
            System.setProperty("zennoria.api.url", url);
            connector.set(null, reachable);
        }
    }

    /**
     * The device state a phone has: permission labels, the grants and accesses the app checks, the
     * default assistant, media playback, a last known location, a speech engine and a crash handler.
     */
    public Host phone() {
        backend();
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

        for (String tag : new String[]{"en-US", "de-DE", "hu-HU", "ro-RO"}) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag));
        }
        // Android's runtime always has a default crash handler, which the app's own hands crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        return this;
    }

    /**
     * Makes an account on the backend and signs in with it through the app's own sign-in.
     */
    public Host account(String name) {
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        ApiConnector.get().getRegisterResponse(email, "secret", name);
        AppSettings.setEmail(email, app);
        AppSettings.setPassword("secret", app);
        LoginFragment.Authenticate(app);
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
     * Starts the assistant service as Android does for startForegroundService, and waits for its
     * first phrase and custom action sync.
     */
    public Host service() {
        Intent intent = new Intent(app, AssistantService.class).setAction(AssistantService.ACTION_START_SERVICE);
        service = Robolectric.buildService(AssistantService.class, intent).create().startCommand(0, 1);
        until(() -> IntentsManager.customActions != null, 10000);
        return this;
    }

    /**
     * Types a message into the assistant and waits until it has answered; returns the replies.
     */
    public List<String> say(String message) {
        int before = replies.size();
        int executed = executions;
        MessageProcessor.Instance().addMessage(message);
        answered(executed);
        return new ArrayList<>(replies.subList(before, replies.size()));
    }

    /**
     * Waits until an execution after the given count has ended and nothing is left to process or
     * execute.
     */
    public void answered(int executed) {
        BooleanSupplier done = () -> executions > executed && MessageProcessor.Instance().messageQueueIsEmpty()
                && !MessageProcessor.Instance().isProcessing() && executionsRunning == 0;
        // Checked twice, as a queued follow-up is briefly neither queued nor processing.
        do {
            until(done, 30000);
            sleep(50);
        } while (!done.getAsBoolean());
        for (int i = 0; i < 5; i++) {
            step();
            sleep(20);
        }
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
            String player = activity.getPackage();
            if (appsPlayMedia && Intent.ACTION_VIEW.equals(activity.getAction())
                    && (Youtube.PackageName.equals(player) || YoutubeMusic.PackageName.equals(player))) {
                // The app plays the opened item in its session, a new one if it has none yet.
                MediaController session = app.getSystemService(MediaSessionManager.class).getActiveSessions(null)
                        .stream().filter(controller -> player.equals(controller.getPackageName())).findFirst()
                        .orElseGet(() -> mediaSession(player));
                shadowOf(session).setMetadata(video(activity.getData().getQueryParameter("v")));
            }
        }
    }

    /**
     * The title and channel of a video of the backend's videos.tsv, as a playing app's metadata.
     */
    private static MediaMetadata video(String videoId) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Host.class.getResourceAsStream("/videos.tsv"), StandardCharsets.UTF_8))) {
            String[] video = reader.lines().map(line -> line.split("\t")).filter(row -> row[0].equals(videoId))
                    .findFirst().orElseThrow(() -> new AssertionError("no video " + videoId));
            return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, video[1])
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, video[2]).build();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An active media session of the given app on the phone; it records what it is asked to do in
     * sessionCalls.
     */
    public MediaController mediaSession(String packageName) {
        String name = (Youtube.PackageName.equals(packageName) ? Youtube.AppName : YoutubeMusic.AppName).toLowerCase();
        ISessionController binder = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendMediaButton")) {
                        int key = ((KeyEvent) args[1]).getKeyCode();
                        sessionCalls.add(name + ": " + (key == KeyEvent.KEYCODE_MEDIA_PAUSE ? "pause"
                                : key == KeyEvent.KEYCODE_MEDIA_PLAY ? "play" : "key " + key));
                        return true;
                    }
                    if (method.getName().equals("next") || method.getName().equals("previous")) {
                        sessionCalls.add(name + ": " + method.getName());
                    }
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        MediaController controller = new MediaController(app, new MediaSession.Token(Process.myUid(), binder));
        shadowOf(controller).setPackageName(packageName);
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        return controller;
    }

    /**
     * Presses the microphone button of the chat screen and lets the recognizer hear text, no sooner
     * than 2 s after the text it heard before, as saying something takes a person that long.
     */
    public void speak(String text) {
        SpeechRecognizer previous = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A recognizer the assistant already opened hears the text as it is; else the button opens one.
        boolean listening = OSpeechRecognizer.isListening();
        press(R.id.inputLayout, ImageButton.class);
        if (!listening) until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != previous, 5000);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        until(() -> System.currentTimeMillis() >= lastSpeechResultAt + 2000, 5000);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        lastSpeechResultAt = System.currentTimeMillis();
    }

    /**
     * Clicks the first child of the given type in the chat screen's view group.
     */
    public void press(int groupId, Class<? extends View> type) {
        ViewGroup group = main.get().findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                group.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public void type(int id, String text) {
        ((EditText) main.get().findViewById(id)).setText(text);
    }

    public boolean visible(int id) {
        View view = main.get().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Steps until done holds; fails after timeoutMs.
     */
    public void until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; so far: " + transcript);
            step();
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stops the service and the chat screen as Android would.
     */
    public void shutdown() {
        MessageProcessor.Instance().removeListener(this);
        if (service != null) {
            service.destroy();
            // The process ends here: the service's loop thread finishes its round, so it cannot
            // run on into the next test once a new service sets isRunning again.
            try {
                Field loop = AssistantService.class.getDeclaredField("runningThread");
                loop.setAccessible(true);
                ((Thread) loop.get(service.get())).join(30000);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new AssertionError(e);
            }
            service = null;
        }
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void onMessageFromUser(String text) {
        transcript.add("user: " + text);
    }

    @Override
    public void onMessageFromAssistant(String text, String url) {
        transcript.add("assistant: " + text + (url != null ? " [" + url + "]" : ""));
        replies.add(text);
        urls.add(url);
    }

    @Override
    public void onExecutionEnded() {
        executionsRunning--;
        executions++;
    }

    @Override
    public void onSpeechRequest() {
        speechRequests++;
    }

    @Override
    public void onProcessingStarted() {
    }

    @Override
    public void onProcessingEnded() {
    }

    @Override
    public void onExecutionStarted() {
        executionsRunning++;
    }

    @Override
    public void onActionStarted() {
    }

    @Override
    public void onActionEnded() {
    }
}
