/*
 * Runs Porcupine wake-word detection as one app-wide instance and notifies registered listeners
 * when the keyword is heard. init builds the instance, whose constructor creates the
 * PorcupineManager from bundled model and keyword files and tries to start listening at once.
 * start and stop toggle detection through the started flag, and destroyInstance stops and releases
 * the manager.
 */
package com.zennoria.assistant.wakeword;

import ai.picovoice.porcupine.PorcupineManager;
import ai.picovoice.porcupine.PorcupineManagerCallback;
import ai.picovoice.porcupine.exception.PorcupineException;

import android.content.Context;
import android.util.Log;

import com.zennoria.settings.AppSettings;

import java.util.ArrayList;

public class OWakeWordRecognizer
{
    public final static String TAG = "OWakeWordRecognizer";
    private static OWakeWordRecognizer instance;

    /**
     * Returns null until init has been called.
     */
    public static OWakeWordRecognizer get()
    {
        return instance;
    }

    /**
     * Each call builds a new recognizer and replaces the stored one.
     */
    public static void init(Context ctx)
    {
        instance = new OWakeWordRecognizer(ctx);
    }

    private final Context context;
    public ArrayList<OWakeWordListener> listeners;
    private PorcupineManager porcupineManager;
    private boolean started;

    private OWakeWordRecognizer(final Context ctx)
    {
        this.context = ctx;
        listeners = new ArrayList<>();
        try {
           porcupineManager = new PorcupineManager.Builder()
                    .setAccessKey("YOUR_PICOVOICE_ACCESS_KEY")
                    .setModelPath("porcupine_params_it.pv")
                    .setKeywordPath("Zennoria_it_android_v2_1_0.ppn")
                    .build(ctx, wakeWordCallback);

            start();
        } catch (PorcupineException e) {
            e.printStackTrace();
            Log.d("TAG",e.getMessage());
        }
    }

    public void addListener(OWakeWordListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OWakeWordListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        // Does nothing when already running or when voice activation is off; started is set only
        // after success, so a failed start can be retried.
        if (started || !AppSettings.UseVoiceActivation )
            return;
        try {
            porcupineManager.start();
            started = true;
            Log.d(TAG,"Start");
        } catch (Exception e) {
            Log.d(TAG,"WakeWordRecognizer couldn't start");
            e.printStackTrace();
        }
    }

    PorcupineManagerCallback wakeWordCallback = new PorcupineManagerCallback() {
        @Override
        public void invoke(int keywordIndex) {
            Log.d("Keyword","Heard");
            // keywordIndex is ignored. A listener must not add or remove listeners here, or the
            // ArrayList iteration throws ConcurrentModificationException.
            for (OWakeWordListener listener : listeners)
                listener.onWakeWordDetected();
        }
    };

    public void stop() {
        if (!started)
            return;
        try {
            porcupineManager.stop();
        } catch (PorcupineException e) {
            e.printStackTrace();
        }
        // Cleared even if stopping threw, so a later start tries again.
        started = false;
        Log.d(TAG,"Stop");
    }

    public static void destroyInstance() {
        // instance is dereferenced without a check, so init must have run first.
        if (instance.porcupineManager != null) {
            instance.stop();
            instance.porcupineManager.delete();
        }
    }
}
