/*
 * Wraps Android's SpeechRecognizer in one shared instance that turns each listening session into
 * an OSpeechResult for registered listeners. init stores the context and audio manager and must
 * run before start or stop, which use the instance field directly. startListening creates a fresh
 * recognizer for each session, and the RecognitionListener callbacks drive it from there. Very
 * short utterances without partial results are retried up to MAX_RETRY_COUNT times. The
 * notification stream is muted during speech and unmuted when it ends. Each final result or error
 * goes through speechResult, which notifies the listeners and destroys the recognizer so that a
 * new session can start.
 */
package com.zennoria.assistant.speech;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;

import com.zennoria.R;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Speech to text recognizer of the assistant
 */
public class OSpeechRecognizer implements RecognitionListener {
    /**
     * Number of automatic restarts allowed for too-short utterances; onEndOfSpeech compares
     * retryCount with it.
     */
    public final static int MAX_RETRY_COUNT = 4;
    public static final String TAG = "OSpeechRecognizer";
    private static OSpeechRecognizer instance;
    /**
     * Notified in list order for each event; add does not filter duplicates, so a listener
     * registered twice gets every event twice.
     */
    private final ArrayList<OSpeechRecognizerListener> listeners = new ArrayList<>();
    private SpeechRecognizer recognizer;
    private Context context;
    private AudioManager audioManager;
    /**
     * Counts consecutive short-utterance restarts; reset to 0 by onResults and after the no-speech
     * report.
     */
    private int retryCount = 0;
    /**
     * Set in onBeginningOfSpeech; onEndOfSpeech subtracts it from the current time to get the
     * utterance length.
     */
    private long beginningOfSpeechTimeStamp;
    /**
     * Cleared in startListening for each session and set by onPartialResults; any partial result
     * rules out the short-utterance retry.
     */
    private boolean obtainedPartialResults;
    /**
     * Guards startListening against a second session; set after the recognizer is created and
     * cleared by destroySr.
     */
    private boolean isListening = false;
    /**
     * Last accepted final result, kept across sessions for the two-second duplicate check in
     * onResults.
     */
    private OSpeechResult lastResult;
    private boolean firstRmsdb10;

    /**
     * @return singleton instance
     */
    public static OSpeechRecognizer Instance() {
        if (instance == null) {
            instance = new OSpeechRecognizer();
        }
        return instance;
    }

    /**
     * Initialize
     *
     * @param context
     */
    public static void init(Context context) {
        Instance().context = context;
        Instance().audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Instance().createSr(context);
    }

    /**
     * Getter for the instance
     *
     * @return instance
     */
    public static OSpeechRecognizer getInstance() {
        // Unlike Instance, returns null instead of creating an instance when none exists.
        return instance;
    }

    /**
     * Destroys this instance
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.destroySr();
            // The next Instance call then builds a new object without a context, so init has to
            // run again.
            instance = null;
        }
    }

    /**
     * Starts the Speech Recognizer
     */
    public static void start() {
        // Requires init to have run, since it uses the instance field and its stored context
        // directly.
        instance.startListening(instance.context);
    }

    /**
     * Stops the Speech Recognizer
     */
    public static void stop() {
        instance.stopListening();
    }

    /**
     * Adds a listener to the listeners
     *
     * @param listener to be added
     */
    public static void addListener(OSpeechRecognizerListener listener) {
        Instance().registerListener(listener);
    }

    /**
     * Removes a listener from the listeners
     *
     * @param listener to be removed
     */
    public static void removeListener(OSpeechRecognizerListener listener) {
        Instance().unregisterListener(listener);
    }

    /**
     * @return if there is a running listening process
     */
    public static synchronized boolean isListening() {
        // Reports false before init or after destroyInstance instead of touching a missing
        // instance.
        if (instance == null) return false;
        else
            return instance.isListening;
    }

    /**
     * Create SpeechRecognizer
     *
     * @param context to use
     */
    public void createSr(Context context) {
        if (recognizer != null) {
            destroySr();
        }
        // Built from the application context stored by init, not from the context parameter.
        recognizer = SpeechRecognizer.createSpeechRecognizer(this.context.getApplicationContext());
        recognizer.setRecognitionListener(this);
    }

    /**
     * Destructor for the SpeechRecognizer
     */
    public void destroySr() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        isListening = false;
    }

    /**
     * Passes a result (or error) of the SpeechRecognizer to the listeners, then destroys the recognizer
     *
     * @param result
     */
    public void speechResult(OSpeechResult result) {
        // Listeners run before destroySr, so isListening is still true during their callbacks;
        // after this method a new session may start.
        for (OSpeechRecognizerListener listener : listeners) {
            listener.onSpeechResult(result);
        }
        destroySr();
    }

    public void registerListener(OSpeechRecognizerListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(OSpeechRecognizerListener listener) {
        listeners.remove(listener);
    }

    /**
     * This function starts the speech to text functionality.
     */
    public void startListening(Context context) {
        // Refuses to start while a session is active or while MessageProcessor is still handling a
        // message; in that case no listener is notified.
        if (!isListening && !MessageProcessor.Instance().isProcessing()) {
            for (OSpeechRecognizerListener listener : listeners) {
                listener.onSpeechStart();
            }

            obtainedPartialResults = false;
            firstRmsdb10 = true;

            // Only on a fresh start; retries from onEndOfSpeech have retryCount above 0 and skip
            // this.
            if (retryCount == 0) {
                adjustNotificationsVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
            }

            createSr(context);
            // Set after createSr, whose destroySr clears it.
            isListening = true;

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, AppSettings.AssistantLanguage);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, AppSettings.AssistantLanguage);
            // Asks for at least 2 s of input and allows up to 5 s of silence before the input
            // counts as complete.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 2000L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 5000L);
            // The dictation-mode extra has no constant in the current SDK, so its key is written out.
            intent.putExtra("android.speech.extra.DICTATION_MODE", true);
            // Partial results only set obtainedPartialResults; their text is never used.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 100);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice recognition!");
            recognizer.startListening(intent);
        }
    }

    public void stopListening() {
        for (OSpeechRecognizerListener listener : listeners) {
            listener.onSpeechStop();
        }
        // Listeners get onSpeechStop before the recognizer is told to stop, and a result or error
        // can still arrive afterwards through onResults or onError.
        recognizer.stopListening();
    }

    public void adjustNotificationsVolume(int direction) {
        try {

            // A flags value of 0 changes the volume without showing the system volume UI; any
            // exception is logged and the change is skipped.
            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, direction, 0);

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(TAG, "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(TAG, "onBeginningOfSpeech");
        beginningOfSpeechTimeStamp = System.currentTimeMillis();

        //Mute the notification stream
        if (!AppSettings.UseNoSpeechDetectedSound && audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0) {
            adjustNotificationsVolume(AudioManager.ADJUST_MUTE);
        }

        for (OSpeechRecognizerListener listener : listeners) {
            // Fires when speech is detected, which is later than onSpeechStart sent from
            // startListening.
            listener.onSpeechStarted();
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.d(TAG, "onRmsChanged: " + rmsdB);
        // Skip the first reading if it is 10
        if (!firstRmsdb10 || rmsdB != 10) {
            for (OSpeechRecognizerListener listener : listeners) {
                listener.onRmsChanged(rmsdB);
            }
        } else {
            firstRmsdb10 = false;
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d(TAG, "onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(TAG, "onEndOfSpeech");

        // Example: speech that ends 1200 ms after it began, with no partial results and retryCount
        // 2, raises retryCount to 3 and listens again; destroySr clears isListening, so the guard
        // in startListening lets the restart through.
        if ((System.currentTimeMillis() - beginningOfSpeechTimeStamp) < 1500 &&
                retryCount < MAX_RETRY_COUNT && !obtainedPartialResults) {
            destroySr();

            retryCount++;
            startListening(context);
        } else if ((System.currentTimeMillis() - beginningOfSpeechTimeStamp) < 2000 &&
                retryCount == MAX_RETRY_COUNT && !obtainedPartialResults) {
            adjustNotificationsVolume(AudioManager.ADJUST_UNMUTE);
            Toast.makeText(context, context.getResources().getString(R.string.noSpeechDetectedError), Toast.LENGTH_SHORT).show();
            speechResult(new OSpeechResult("No speech", new Date(), true));
            retryCount = 0;
        } else {
            // Normal end of speech: the text comes later through onResults or onError, and
            // retryCount stays as it is until onResults resets it.
            adjustNotificationsVolume(AudioManager.ADJUST_UNMUTE);
            for (OSpeechRecognizerListener listener : listeners) {
                listener.onSpeechEnded();
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        Log.d(TAG, "onError: " + errorCode);
        // Codes not handled by the switch keep this fallback text with the numeric code.
        String errorMessage = "untreated error message " + errorCode;

        switch (errorCode) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "Network error";
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "error from server";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMessage = "Client side error";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech input";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No speech detected";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMessage = "Insufficient permissions";
                break;
        }
        // Sent as an error result, which also destroys the recognizer before the toast appears.
        speechResult(new OSpeechResult(errorMessage, new Date(), true));
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResults(Bundle results) {
        Log.d(TAG, "onResults: " + results.size());
        retryCount = 0;
        ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (data != null) {
            // Only the first hypothesis is used, which the recognizer ranks as the most likely.
            String res = data.get(0);

            OSpeechResult result = new OSpeechResult(res, new Date(), false);

            Date earliestAcceptedDateTime;
            if (lastResult != null) {
                earliestAcceptedDateTime = DateUtil.addSecondsToDate(lastResult.getDateTime(), 2);
            } else {
                // With no earlier result, the earliest accepted time is the minimum date, so the
                // first result is always accepted.
                earliestAcceptedDateTime = new Date(Long.MIN_VALUE);
            }
            //Prevent duplicates by checking last result date time
            if (lastResult == null || earliestAcceptedDateTime.compareTo(result.getDateTime()) <= 0) {
                speechResult(result);
                lastResult = result;
            }
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.d(TAG, "onPartialResults");
        obtainedPartialResults = true;
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.d(TAG, "onEvent");
    }
}
