package com.zennoria.assistant.speech;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.zennoria.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Singleton around the platform TextToSpeech. A new engine is built for each utterance in
 * startSpeaking and shut down when the utterance ends. Engine callbacks set the three flags, and
 * the calling thread polls them.
 */
public class OTextToSpeech implements TextToSpeech.OnInitListener {
    public static final String TAG = "OTextToSpeech";
    private static OTextToSpeech instance;

    private final List<OTextToSpeechListener> listeners = new ArrayList<>();
    private TextToSpeech textToSpeech;
    private String message;
    private volatile boolean encounteredError;
    private volatile boolean speechStarted;
    private volatile boolean speechEnded;
    private volatile boolean waitUntilEnded;

    private OTextToSpeech() {

    }

    /**
     * Creates the shared instance, so speak finds it even when no screen has asked for it.
     */
    public static void init() {
        Instance();
    }

    /**
     * Creates the shared instance on first call and returns the same one afterwards.
     */
    public static OTextToSpeech Instance() {
        if (instance == null) instance = new OTextToSpeech();

        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance.destroyTts();
            instance = null;
        }
    }

    /**
     * Reads the field directly, so Instance() must have run first.
     */
    public static void speak(Context context, String message, boolean waitUntilEnded) {
        instance.startSpeaking(context, message, waitUntilEnded);
    }

    /**
     * True only between onStart and either onDone or destroyTts.
     */
    public static synchronized boolean isSpeaking() {
        if (instance == null) return false;
        return instance.speechStarted && !instance.speechEnded;
    }

    public void addListener(OTextToSpeechListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OTextToSpeechListener listener) {
        listeners.remove(listener);
    }

    public void createTts(Context context, String message) {
        // While an engine exists, further calls are ignored and their message is dropped.
        if (textToSpeech != null) return;

        this.message = message;

        // Cleared before the engine is built so the polling loop does not see the previous
        // utterance's flags.
        encounteredError = speechStarted = speechEnded = false;
        textToSpeech = new TextToSpeech(context, this,
                "com.google.android.tts");
    }

    public synchronized void destroyTts() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
            // Marking the speech as ended lets isSpeaking report false after an early stop.
            speechEnded = true;
        }
    }

    /**
     * Blocks the caller, polling every 100 ms. It returns once speech starts, or once it ends if
     * waitUntilEnded is set, or on any error or interruption. A null message returns before an
     * engine is created.
     */
    public void startSpeaking(Context context, String message, boolean waitUntilEnded) {
        if (message == null) return;

        this.waitUntilEnded = waitUntilEnded;
        createTts(context, message);

        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        } while ((!speechStarted || (waitUntilEnded && !speechEnded)) && !encounteredError);

        // With waitUntilEnded false a started utterance goes on; onDone or onError releases the
        // engine.
        if (waitUntilEnded || !speechStarted) destroyTts();
    }

    @Override
    public void onInit(int status) {
        // Any status other than ERROR counts as success.
        if (status != TextToSpeech.ERROR) {
            Log.d(TAG, "onInit success");

            final int result = textToSpeech.setLanguage(new Locale(AppSettings.AssistantLanguage));

            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d(TAG, "onStart");
                    speechStarted = true;

                    for (OTextToSpeechListener listener : listeners)
                        listener.onSpeechStarted();
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d(TAG, "onDone");
                    speechEnded = true;

                    for (OTextToSpeechListener listener : listeners)
                        listener.onSpeechEnded();
                    if (!waitUntilEnded) destroyTts();
                }

                @Override
                public void onError(String utteranceId) {
                    Log.d(TAG, "UtteranceProgressListener onError");
                    encounteredError = true;
                    if (!waitUntilEnded) destroyTts();
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    // A stopped utterance releases the waiting caller as an error does.
                    encounteredError = true;
                }

                @Override
                public void onAudioAvailable(String utteranceId, byte[] audio) {
                    // Little-endian value of the first four bytes, summed as float
                    float rmsValue = (float) (audio[0] & 0xff) + ((audio[1] & 0xff) << 8) +
                            ((audio[2] & 0xff) << 16) + ((audio[3] & 0xff) << 24);

                    for (OTextToSpeechListener listener : listeners)
                        listener.onRmsChanged(rmsValue);
                }
            });

            // Speech only starts if the language is usable. Otherwise listeners get the
            // setLanguage code, and the error flag releases the waiting caller.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.d(TAG, "onInit LANG_MISSING_DATA");

                encounteredError = true;

                for (OTextToSpeechListener listener : listeners)
                    listener.onError(result);
            }
            else {
                // The remainder keeps the sign of nextInt, so the id can be negative, e.g.
                // "-4821". The callbacks ignore the id.
                String utteranceId = "" + new Random().nextInt() % 9999999;

                Bundle bundle = new Bundle();
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

                // QUEUE_FLUSH discards anything already queued on this engine. A refused utterance
                // gets no callback, so the error flag releases the waiting caller.
                if (textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId) == TextToSpeech.ERROR)
                    encounteredError = true;
            }
        }
        else {
            Log.d(TAG, "onInit error");
            encounteredError = true;
        }
    }
}
