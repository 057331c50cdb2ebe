/*
 * Greets the user, or forwards what follows the greeting. When the message holds only the trigger
 * phrase, it shows a randomly chosen greeting, translated for the active language. When words
 * remain after the trigger is stripped, it hands them back to the shared MessageProcessor as a new
 * message and marks itself ready to execute. init must reset that flag before each use, because
 * process only ever sets it to true.
 */
package com.zennoria.assistant.processing.actions.conversation;

import android.content.Context;

import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.assistant.processing.actions.Action;

import java.util.concurrent.ThreadLocalRandom;

public class GreetingAction extends Action {

    /**
     * Each English constant is the default text and also the key that the language classes below
     * translate.
     */
    public static final String R_GREETING_1 = "Hi.\nWhat can I do for you?";
    public static final String R_GREETING_2 = "Hi.\nHow can I help?";
    public static final String R_GREETING_3 = "Hello.\nWhat can I do for you?";
    public static final String R_GREETING_4 = "Hello.\nHow can I help?";
    private boolean readyToExecute;

    @Override
    protected void initDictionaries() {
        // Registers a translation dictionary for each locale tag; getExpression uses it to replace
        // the English keys.
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {
        // Clears the flag so that a greeting-only message does not keep the true value left by an
        // earlier forwarded message.
        this.readyToExecute = false;
    }

    @Override
    public void process(String message, Context appContext) {
        String queryWithoutTriggerPhrase = getQueryWithoutTriggerPhrase(message);
        // An empty remainder means the trigger phrase was the whole message, so there is nothing
        // to forward and only a greeting is shown.
        if (queryWithoutTriggerPhrase.equals("")) {

            String[] greetings = {
                    R_GREETING_1,
                    R_GREETING_2,
                    R_GREETING_3,
                    R_GREETING_4,
            };
            // nextInt(0, 4) has an exclusive upper bound, so it picks index 0 to 3, each equally
            // likely. The greeting is sent here directly rather than through executionMessage.
            messageToUser(getExpression(greetings[ThreadLocalRandom.current().nextInt(0, greetings.length)]));
        } else {
            readyToExecute = true;
            // Queues the text after the trigger so that it is processed as if the user had sent it
            // alone.
            MessageProcessor.Instance().addMessage(queryWithoutTriggerPhrase);
        }
    }

    @Override
    public boolean canExecute() {
        return readyToExecute;
    }

    @Override
    public void execute(Context context) {

    }

    @Override
    public String executionMessage() {
        // Returns null because the greeting, if any, was already sent by messageToUser in process.
        return null;
    }

    @Override
    public String intentName() {
        return "GREETING";
    }

    /**
     * Maps the four English greetings to Romanian; the Hungarian and German classes below do the
     * same for their languages.
     */
    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(R_GREETING_1, "Salut.\nCu ce te pot ajuta?");
            addTranslation(R_GREETING_2, "Salut.\nCu ce pot să te ajut?");
            addTranslation(R_GREETING_3, "Bună.\nCu ce te pot ajuta?");
            addTranslation(R_GREETING_4, "Bună.\nCu ce pot să te ajut?");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(R_GREETING_1, "Szia.\nMit tehetek önért?");
            addTranslation(R_GREETING_2, "Szia.\nHogyan segíthetek?");
            addTranslation(R_GREETING_3, "Helló.\nHogyan tudok segíteni?");
            addTranslation(R_GREETING_4, "Helló.\nHogyan segíthetek?");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(R_GREETING_1, "Hi.\nWas kann ich für Dich tun?");
            addTranslation(R_GREETING_2, "Hi.\nWie kann ich helfen?");
            addTranslation(R_GREETING_3, "Hallo.\nWas kann ich für Dich tun?");
            addTranslation(R_GREETING_4, "Hallo.\nWie kann ich helfen?");
        }
    }
}
