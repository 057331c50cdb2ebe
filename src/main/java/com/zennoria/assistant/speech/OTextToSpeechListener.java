/*
 * Callbacks for speech start, end, errors and audio level changes.
 */
package com.zennoria.assistant.speech;

public interface OTextToSpeechListener {
    void onSpeechStarted();

    void onSpeechEnded();

    void onError(int errorCode);

    void onRmsChanged(float rmsDB);
}
