/*
 * Callback contract for audio focus requests and media button presses.
 */
package com.zennoria.assistant.media;

public interface MediaManagerListener {

    void onAudioFocusRequested();

    void onMediaButtonPressed();
}
