/*
 * Receives volume changes that SettingsContentObserver has filtered by audio mode.
 */
package com.zennoria.assistant.observers;

public interface SettingsContentObserverListener {

    void onVolumeChanged();
}
