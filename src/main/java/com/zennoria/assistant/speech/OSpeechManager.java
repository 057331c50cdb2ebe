/*
 * Connects the UI speech button to speech output and input. A press while text-to-speech is
 * talking stops it. Otherwise, if recognition is idle, the press stops the wake-word recognizer
 * and starts OSpeechRecognizer.
 */
package com.zennoria.assistant.speech;

import com.zennoria.assistant.wakeword.OWakeWordRecognizer;

public class OSpeechManager {
    public static boolean isSpeechRequested = false;

    /**
     * When the speech button in the UI has been pressed.
     */
    public static void speechButtonPressed() {
        if (OTextToSpeech.isSpeaking()) {
            OTextToSpeech.Instance().destroyTts();
        } else if (!OSpeechRecognizer.isListening()) {
            // The wake-word listener is stopped first, so it and speech recognition do not run at
            // the same time.
            OWakeWordRecognizer.get().stop();
            long end = System.currentTimeMillis();
            while (end > System.currentTimeMillis()) {

            }
            OSpeechRecognizer.start();
        }
    }

    public static void stopTextToSpeech() {
        if (OTextToSpeech.isSpeaking()) {
            OTextToSpeech.Instance().destroyTts();
        }
    }

    public static void requestSpeech() {
        // Only set here; this class never clears it.
        isSpeechRequested = true;
    }
}
