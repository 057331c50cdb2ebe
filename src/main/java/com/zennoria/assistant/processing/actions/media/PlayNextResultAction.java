/*
 * Voice command that moves to the next search result in the shared MediaApp instance. It reads
 * nothing from the query and is always executable. It produces no reply text because
 * executionMessage returns null, so its language classes add no translations. All the work happens
 * in execute, as one call on the instance returned for the given context.
 */
package com.zennoria.assistant.processing.actions.media;

import android.content.Context;

import com.zennoria.assistant.apps.media.MediaApp;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;

public class PlayNextResultAction extends Action {

    public PlayNextResultAction() {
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
     * The action keeps no reference of its own; the MediaApp instance is looked up from the
     * context on each run and told to advance.
     */
    @Override
    public void execute(Context appContext) {
        MediaApp mediaApp = MediaApp.getInstance(appContext);
        mediaApp.playNextResult();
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
        return "PLAY_NEXT_RESULT";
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
