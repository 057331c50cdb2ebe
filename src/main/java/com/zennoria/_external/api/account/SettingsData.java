/*
 * Holds a user's account settings, a name, an API key and seven on/off flags. AccountApi uses it
 * both as the reply of getSettings and as the body sent by updateSettings. An update therefore
 * sends every field at once, including the key.
 */
package com.zennoria._external.api.account;

public class SettingsData {
    /**
     * Named to match the api_key query parameter that getSettings takes. Fields are public and the
     * accessors add no checks, so either form of access behaves the same.
     */
    public String api_key;
    public String name;
    /**
     * Boolean fields default to false in a new instance, so a locally built object posted to
     * updateSettings sends false for every flag not set explicitly.
     */
    public boolean useVoiceActivation;
    public boolean useVolumeActivation;
    public boolean activateResponseManually;
    public boolean useActivationButton;
    public boolean usePhoneSpeakerOnCalls;
    public boolean useNoSpeechSound;
    public boolean useWebResults;

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUseVoiceActivation() {
        return useVoiceActivation;
    }

    public void setUseVoiceActivation(boolean useVoiceActivation) {
        this.useVoiceActivation = useVoiceActivation;
    }

    public boolean isUseVolumeActivation() {
        return useVolumeActivation;
    }

    public void setUseVolumeActivation(boolean useVolumeActivation) {
        this.useVolumeActivation = useVolumeActivation;
    }

    public boolean isUseActivationButton() {
        return useActivationButton;
    }

    public void setUseActivationButton(boolean useActivationButton) {
        this.useActivationButton = useActivationButton;
    }

    public boolean isUsePhoneSpeakerOnCalls() {
        return usePhoneSpeakerOnCalls;
    }

    public void setUsePhoneSpeakerOnCalls(boolean usePhoneSpeakerOnCalls) {
        this.usePhoneSpeakerOnCalls = usePhoneSpeakerOnCalls;
    }

    public boolean isUseNoSpeechSound() {
        return useNoSpeechSound;
    }

    public void setUseNoSpeechSound(boolean useNoSpeechSound) {
        this.useNoSpeechSound = useNoSpeechSound;
    }

    public boolean isUseWebResults() {
        return useWebResults;
    }

    public void setUseWebResults(boolean useWebResults) {
        this.useWebResults = useWebResults;
    }

    /**
     * This accessor pair sits after the others although its field is declared third. Field order
     * is independent of accessor order.
     */
    public boolean isActivateResponseManually() {
        return activateResponseManually;
    }

    public void setActivateResponseManually(boolean activateResponseManually) {
        this.activateResponseManually = activateResponseManually;
    }
}
