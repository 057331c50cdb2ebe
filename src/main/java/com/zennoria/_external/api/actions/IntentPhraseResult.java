/*
 * One phrase from the intents list, tagging a phrase with its language code and the intent name it
 * triggers, as returned by getIntentPhraseResults.
 */
package com.zennoria._external.api.actions;

public class IntentPhraseResult {
    public String languageIso;
    public String intentName;
    public String phrase;

    public String getIntentName() {
        return intentName;
    }

    public void setIntentName(String intentName) {
        this.intentName = intentName;
    }

    public String getLanguageIso() {
        return languageIso;
    }

    public void setLanguageIso(String languageIso) {
        this.languageIso = languageIso;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }
}
