/*
 * Voice command that pauses playback through the shared MediaApp instance. process takes nothing
 * from the query and canExecute is always true. execute makes the single pause call.
 * executionMessage returns null, so no reply sentence is produced, and the language classes
 * register no translations because there is no text to speak.
 */
package com.zennoria.assistant.processing.actions.media;

import android.content.Context;

import com.zennoria.assistant.apps.media.MediaApp;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;

public class PauseMusicAction extends Action {

    public PauseMusicAction() {
        super();
    }

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void process(String aQuery, Context appContext) {

    }

    /**
     * MediaApp is fetched from the context on each call rather than kept in a field, so the action
     * holds no state between runs.
     */
    @Override
    public void execute(Context appContext) {
        MediaApp mediaApp = MediaApp.getInstance(appContext);
        mediaApp.pause();
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public String executionMessage() {
        return null;
    }

    @Override
    public void init() {

    }

    @Override
    public String intentName() {
        return "PAUSE_MUSIC";
    }


    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
        }
    }
}
