/*
 * Acknowledges a message without doing anything. process picks "Alright." or "Ok." at random and
 * translates it into the active language. executionMessage returns that reply. execute and init do
 * no work, and canExecute always reports true.
 */
package com.zennoria.assistant.processing.actions.conversation;

import android.content.Context;

import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;

import java.util.concurrent.ThreadLocalRandom;

public class NothingAction extends Action {

    public static final String R_ALRIGHT = "Alright.";
    public static final String R_OK = "Ok.";

    /**
     * Holds the reply chosen by process; it stays null until process has run at least once.
     */
    private String resultMessage;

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
    public void process(String message, Context appContext) {
        String[] replies = {
                R_ALRIGHT,
                R_OK,
        };
        // nextInt(0, 2) returns 0 or 1, so the two replies are equally likely. getExpression then
        // swaps in the translation if one is registered.
        this.resultMessage = getExpression(replies[ThreadLocalRandom.current().nextInt(0, replies.length)]);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute(Context context) {

    }

    @Override
    public String executionMessage() {
        // A reply from the previous message persists, because init does not clear this field.
        return resultMessage;
    }

    @Override
    public String intentName() {
        return "NOTHING";
    }

    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(R_ALRIGHT, "Bine.");
            // Romanian keeps "Ok." unchanged, and German does the same below.
            addTranslation(R_OK, "Ok.");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(R_ALRIGHT, "Rendben.");
            addTranslation(R_OK, "Oké.");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(R_ALRIGHT, "In Ordnung.");
            addTranslation(R_OK, "Ok.");
        }
    }
}
