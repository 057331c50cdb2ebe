/*
 * Keeps the assistant alive as a foreground service. onCreate holds a partial wake lock and builds
 * the overlays, speech, wake-word, media and settings objects. It applies the current settings,
 * then starts a background thread that every 500 ms drives the media manager, the message
 * processor and the intents manager, and turns a pending speech request into listening. Wake
 * words, the activation button, volume changes and message-processor requests all lead to
 * startSpeechListening, which hops to the main thread. The static isRunning flag is true between
 * onCreate and onDestroy and also ends the loop, and onDestroy undoes the setup.
 */
package com.zennoria.assistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.zennoria.App;
import com.zennoria.R;
import com.zennoria.assistant.media.MediaManager;
import com.zennoria.assistant.observers.SettingsContentObserver;
import com.zennoria.assistant.observers.SettingsContentObserverListener;
import com.zennoria.assistant.processing.IntentsManager;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.assistant.processing.MessageProcessorListener;
import com.zennoria.assistant.speech.OSpeechManager;
import com.zennoria.assistant.speech.OSpeechRecognizer;
import com.zennoria.assistant.speech.OTextToSpeech;
import com.zennoria.assistant.ui.overlays.ActivationButtonOverlay;
import com.zennoria.assistant.ui.overlays.SafetyOverlay;
import com.zennoria.assistant.wakeword.OWakeWordListener;
import com.zennoria.assistant.wakeword.OWakeWordRecognizer;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.CustomExceptionHandler;

import java.util.List;
import java.util.Set;

public class AssistantService extends Service {
    public static final String TAG = "ZENNORIA:SERVICE";
    public static final String ACTION_START_SERVICE = "com.assistant.trigger.start_service";

    //region Attributes

    //Concurrency
    private PowerManager.WakeLock wakeLock; //locks CPU ON
    /**
     * Runs the polling loop started at the end of onCreate; onDestroy interrupts it so that a
     * pending 500 ms sleep ends at once and the loop breaks.
     */
    private Thread runningThread;
    private Handler mainHandler; //used to call runnables on the UI thread

    /**
     * Static so that AssistantTriggerActivity can tell whether an instance exists without binding
     * to it; it is set true in onCreate and false in onDestroy, and it is also the loop condition,
     * so clearing it stops the loop at its next check.
     */
    public static boolean isRunning = false;
    private MessageProcessor messageProcessor;

    /**
     * Built in onCreate without a window; the window appears only when
     * setShowActivationButtonOverlay calls create with a context.
     */
    private ActivationButtonOverlay activationButtonOverlay;

    private SafetyOverlay safetyOverlay;

    private SettingsContentObserver settingsContentObserver;

    private MediaManager mediaManager;
    //endregion

    //region Listeners
    private final OWakeWordListener wakeWordListener = this::startSpeechListening;
    //endregion

    //region View Listeners
    private final View.OnClickListener activationButtonOverlayOnClickListener = v -> startSpeechListening();
    //endregion

    //region Helpers
    private void runOnMainThread(Runnable runnable){
        // Looper.myLooper() is null on a plain thread such as the polling loop, so that case posts
        // too; mainHandler therefore has to exist before any background call, which onCreate
        // ensures by creating it before the loop starts. On the main thread the runnable runs
        // synchronously, so callers such as onDestroy see its effect before they continue.
        if(Looper.myLooper() != Looper.getMainLooper()){
            mainHandler.post(runnable);
        }
        else{
            runnable.run();
        }
    }
    //endregion

    public void bringTaskToFront(){
        // Walks this app's tasks in the order getAppTasks returns them and brings forward the
        // first one whose base intent has the launcher category, then stops; if no task matches,
        // nothing moves.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = manager.getAppTasks() ;
        Set<String> categories;
        for (ActivityManager.AppTask task : tasks) {
            categories = task.getTaskInfo().baseIntent.getCategories();
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                task.moveToFront();
                break;
            }
        }
    }

    //region Callable Methods
    public void startSpeechListening(){
        // Runs on the main thread whichever thread calls it, and does nothing while
        // OSpeechRecognizer has no instance.
        runOnMainThread(() -> {
            if(OSpeechRecognizer.getInstance() != null) OSpeechManager.speechButtonPressed();
        });
    }

    public void setUseWakeWordDetection(boolean use){
        // Starts or stops the wake word recognizer on the main thread; here only
        // appSettingsChangeListener calls it, when the voice activation setting changes.
        runOnMainThread(() -> {
            if(use){
                OWakeWordRecognizer.get().start();
            }
            else {
                OWakeWordRecognizer.get().stop();
            }
        });
    }

    public void setShowActivationButtonOverlay(boolean show){
        runOnMainThread(() -> {
            // The early return keeps create from running on an overlay that already has a window,
            // and destroy from running on one that has none, so onDestroy and the settings
            // listener can call this unconditionally.
            if(show == activationButtonOverlay.isActive()) return;
            if(show){
                activationButtonOverlay.create(getApplicationContext());
                // The click listener is attached after each create, so a re-created overlay gets
                // it again.
                activationButtonOverlay.setOnClickListener(activationButtonOverlayOnClickListener);
            }
            else {
                activationButtonOverlay.destroy();
            }
        });
    }

    public void setUseSafetyOverlay(boolean show){
        runOnMainThread(() -> {
            // Same guard as the activation button: the call does nothing when the requested state
            // already holds.
            if(show == safetyOverlay.isActive()) return;
            if(show){
                safetyOverlay.create(getApplicationContext());
            }
            else{
                safetyOverlay.destroy();
            }
        });
    }
    //endregion

    //region Overridden Methods

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind, so the service runs only as a started service.
        return null;
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate() {
        super.onCreate();

        //region Non UI Thread Handling

        //Initialize exception handler
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

        //Create WakeLock instance so the CPU isn't stopped when in sleep mode.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired with no timeout, so it stays held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZENNORIA:SERVICE");
        wakeLock.acquire();

        //Initialize boolean
        isRunning = true;

        //Initialize Overlays
        activationButtonOverlay = new ActivationButtonOverlay();
        safetyOverlay = new SafetyOverlay();

        //Create main thread Handler
        mainHandler = new Handler(Looper.getMainLooper());

        //Create MessageProcessor instance, add listener and set low priority
        messageProcessor = MessageProcessor.Instance();
        // The listener fields are set up as the instance is built, before onCreate runs, even
        // though they are declared further down, so passing them here is valid. The service
        // registers at LOW priority, while AssistantTriggerActivity registers at HIGH on the same
        // instance.
        messageProcessor.addListener(messageProcessorListener, MessageProcessor.ListenerPriorityLevel.LOW);

        //Initialize AppSettings
        AppSettings.init(this);

        //Initialize OTextToSpeech and OSpeechRecognizer
        OTextToSpeech.init();

        OSpeechRecognizer.init(this);
        // The message processor itself listens to the speech recognizer, so recognizer events
        // reach it directly rather than through this service.
        OSpeechRecognizer.addListener(messageProcessor);
        //endregion

        OWakeWordRecognizer.init(this);
        // Every detected wake word calls startSpeechListening through wakeWordListener.
        OWakeWordRecognizer.get().addListener(wakeWordListener);

        mediaManager = MediaManager.create(this);

        //Initialize content observer (volume changes)
        settingsContentObserver = new SettingsContentObserver(this, new Handler(Looper.getMainLooper()), mediaManager);
        settingsContentObserver.setListener(settingsContentObserverListener);

        // Applies the current settings before the change listener is registered (the wake word
        // recognizer starts itself when voice activation is on). Later changes arrive through
        // appSettingsChangeListener.
        setShowActivationButtonOverlay(AppSettings.UseActivationButton);
        setUseSafetyOverlay(AppSettings.UseSafetyOverlay);
        AppSettings.registerChangeListener(appSettingsChangeListener);

        // notifyForDescendants is true, so a change to any URI under Settings.System reaches the
        // observer.
        getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsContentObserver);

        //Initialize intents manager
        IntentsManager.init(this);

        //MAIN LOOP
        runningThread = new Thread(() -> {
            // Each pass runs the three managers in order on this background thread and then sleeps
            // 500 ms, so a speech request raised elsewhere is picked up within about half a
            // second.
            while (isRunning) {
                mediaManager.run();

                messageProcessor.run(getApplicationContext());

                IntentsManager.run(getApplicationContext());

                // The flag is cleared before listening starts, so one request leads to one start;
                // startSpeechListening then posts the work to the main thread.
                if(OSpeechManager.isSpeechRequested){
                    OSpeechManager.isSpeechRequested = false;
                    startSpeechListening();
                }

                try {
                    // onDestroy interrupts before clearing isRunning. If the interrupt arrives
                    // while a manager is running, the thread's interrupt flag stays set and this
                    // sleep throws at once, so the loop still ends here.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        });
        runningThread.start();
    }

    @Override
    public void onDestroy()
    {
        runningThread.interrupt();

        wakeLock.release();
        // Clearing the flag lets AssistantTriggerActivity start the service again.
        isRunning = false;

        OSpeechRecognizer.destroyInstance();
        OTextToSpeech.destroyInstance();
        OWakeWordRecognizer.destroyInstance();

        // The overlays' windows go with the service.
        setShowActivationButtonOverlay(false);
        setUseSafetyOverlay(false);

        // Unregistering stops settings and volume changes from reaching this destroyed instance.
        AppSettings.unregisterListener(appSettingsChangeListener);
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including a sticky restart, so the notification is rebuilt
        // and startForeground is repeated each time.
        createAssistantNotification();

        // START_STICKY asks the system to recreate the service after killing it; onStartCommand
        // then runs again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }
    //endregion

    //region Methods

    private void createAssistantNotification(){
        // Android 12 and later require a PendingIntent to state its mutability, so FLAG_IMMUTABLE
        // is set there and older releases get no flags.
        final int pendingIntentFlags =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE
                        : 0;
        Intent triggerIntent = new Intent(this, AssistantMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, triggerIntent, pendingIntentFlags);
        // Ongoing, silent and not auto-cancelled, so the notification stays up while the service
        // is in the foreground; tapping it opens AssistantMainActivity.
        Notification notification = new NotificationCompat.Builder(this, App.CHANNEL_ID)
                .setContentTitle("Zennoria")
                .setContentText("Digital assistant")
                .setSmallIcon(R.drawable.ic_mic_black_24dp)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setSilent(true)
                .setAutoCancel(false)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The microphone and camera types exist only from Android 11, so Android 10 declares
            // location alone. For example, on Android 11 or later with both camera and coarse
            // location denied, the two clears below leave only MICROPHONE in the mask.
            int types = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            // Android 14 refuses the start for a type whose permission is not granted: camera is
            // never asked for, and location may be denied.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                types &= ~ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                types &= ~ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            // Notification id 1 is used on every call, so repeated starts update one notification
            // instead of adding another.
            startForeground(1, notification, types);
        } else {
            startForeground(1, notification);
        }
    }


    /**
     * Only these three settings lead to any work, and any other key falls through the switch. Each
     * case reads the current AppSettings value rather than a value carried with the event.
     */
    private final AppSettings.ChangeListener appSettingsChangeListener = setting -> {
        switch (setting){
            case AppSettings.USE_SAFETY_OVERLAY:
                setUseSafetyOverlay(AppSettings.UseSafetyOverlay);
                break;
            case AppSettings.USE_ACTIVATION_BUTTON:
                setShowActivationButtonOverlay(AppSettings.UseActivationButton);
                break;
            case AppSettings.USE_VOICE_ACTIVATION:
                setUseWakeWordDetection(AppSettings.UseVoiceActivation);
                break;
        }
    };


    //endregion

    private final SettingsContentObserverListener settingsContentObserverListener = new SettingsContentObserverListener() {
        @Override
        public void onVolumeChanged() {
            // Because && short-circuits, resetVolumes is called only when volume activation is on,
            // and its result decides between listening and adjusting. With volume activation off,
            // every volume change takes the adjust path.
            if(AppSettings.UseVolumeActivation && mediaManager.resetVolumes()) {
                startSpeechListening();
            }
            else{
                mediaManager.adjustInternalVolumes();
            }
        }
    };

    //region Listeners declaration
    private final MessageProcessorListener messageProcessorListener = new MessageProcessorListener() {
        @Override
        public void onMessageFromAssistant(String message, String link) {
            // The page opens only when web results are enabled and the message came with a link.
            // FLAG_ACTIVITY_NEW_TASK is needed because a Service is not an Activity context.
            if(AppSettings.UseWebResults && link != null){
                Intent intent = new Intent(getApplicationContext(), AssistantMainActivity.class);
                intent.putExtra(AssistantMainActivity.EXTRA_URL, link);
                intent.putExtra(AssistantMainActivity.EXTRA_MESSAGE, message);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }

            // The message is spoken in every case, with or without a link.
            OTextToSpeech.speak(getApplicationContext(), message, true);
        }

        @Override
        public void onSpeechRequest() {
            startSpeechListening();
        }

        @Override
        public void onActionStarted() {

        }

        @Override
        public void onActionEnded() {
            //Resume wake word listening
            OWakeWordRecognizer.get().start();
        }

        @Override
        public void onProcessingStarted() {

        }

        @Override
        public void onProcessingEnded() {

        }

        @Override
        public void onExecutionStarted() {

        }

        @Override
        public void onExecutionEnded() {

        }

        @Override
        public void onMessageFromUser(String message) {

        }
    };
    //endregion

}
