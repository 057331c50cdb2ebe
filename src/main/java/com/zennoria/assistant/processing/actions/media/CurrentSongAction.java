/*
 * Answers a question about what is playing by reading the media description from the MediaApp
 * instance and turning it into a localized sentence. process does all the work and stores the
 * sentence in resultMessage. executionMessage only hands that sentence back, so process must run
 * first or the message is null. execute does nothing, and canExecute is always true. The English
 * constants double as keys that each nested language class maps to its own wording through
 * addTranslation.
 */
package com.zennoria.assistant.processing.actions.media;

import android.content.Context;
import android.media.MediaDescription;

import com.zennoria.assistant.apps.media.MediaApp;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;

public class CurrentSongAction extends Action {
    /**
     * Set only by process; holds the spoken answer until executionMessage reads it.
     */
    private String resultMessage;

    public static final String R_NO_SONG_PLAYING = "I haven't played any song yet.";
    public static final String R_LISTENING_TO = "You are listening to %s by %s.";

    public CurrentSongAction() {
        super();
    }

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {

    }

    @Override
    public void process(String aQuery, Context appContext) {
        MediaDescription currentMediaDescription = MediaApp.getInstance(appContext).getMediaDescription();

        // A null description is treated as nothing having played, so the no-song sentence is
        // chosen.
        if (currentMediaDescription != null) {
            CharSequence songName = currentMediaDescription.getTitle();
            CharSequence artistName = currentMediaDescription.getSubtitle();

            // The title fills the first %s and the subtitle the second; for example, title "Song
            // A" and subtitle "Artist B" give "You are listening to Song A by Artist B." in
            // English.
            resultMessage = String.format(getExpression(R_LISTENING_TO), songName, artistName);
        } else {
            resultMessage = getExpression(R_NO_SONG_PLAYING);
        }

    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public String executionMessage() {
        return resultMessage;
    }

    @Override
    public void execute(Context appContext) {
    }

    @Override
    public String intentName() {
        return "CURRENT_SONG_INFO";
    }

    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(R_LISTENING_TO, "Asculți %s de %s.");
            addTranslation(R_NO_SONG_PLAYING, "Nu am redat nicio melodie.");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(R_LISTENING_TO, "Hallgatod, %s %s alatt.");
            addTranslation(R_NO_SONG_PLAYING, "Még nem zenéltem.");
        }
    }

    public static class LanguageGerman extends GermanLanguage {

        @Override
        public void init() {
            addTranslation(R_LISTENING_TO, "Sie hören das Lied %s von %s.");
            addTranslation(R_NO_SONG_PLAYING, "Ich habe noch kein Lied gespielt.");
        }
    }
}
