/*
 * Callbacks that OSpeechRecognizer sends to every registered listener over one speech session.
 */
package com.zennoria.assistant.speech;

public interface OSpeechRecognizerListener {
    void onSpeechStart();

    void onSpeechStarted();

    void onSpeechStop();

    void onSpeechEnded();

    void onSpeechResult(OSpeechResult result);

    void onRmsChanged(float rmsdB);
}
