/*
 * Callback for code that reacts when the wake word is heard.
 */
package com.zennoria.assistant.wakeword;

public interface OWakeWordListener {
    void onWakeWordDetected();
}
