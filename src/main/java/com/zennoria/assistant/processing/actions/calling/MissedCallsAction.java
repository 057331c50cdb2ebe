/*
 * Reports the numbers of today's missed calls, taken from Phone, as a spoken reply. init empties
 * the result text, process appends each number, and executionMessage picks either the no-calls
 * reply or the list reply. execute does nothing, so the whole result reaches the user through
 * executionMessage.
 */
package com.zennoria.assistant.processing.actions.calling;

import android.content.Context;

import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.phone.Phone;
import com.zennoria.assistant.processing.actions.Action;

import java.util.ArrayList;

public class MissedCallsAction extends Action {

    public static final String R_NO_MISSED_CALLS = "You haven't missed any calls today.";
    public static final String R_MISSED_CALLS_FROM = "You have missed calls from: %s";

    private String missedCallsResultString;

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {
        // Must run before process, because process concatenates onto this field instead of
        // starting a fresh string.
        missedCallsResultString = "";
    }

    @Override
    public void process(String query, Context context) {
        ArrayList<String> missedCalls = Phone.getTodaysMissedCalls(context);

        // Each number is prefixed with a newline, so for the numbers 111 and 222 the field becomes
        // "\n111\n222" and the list reply shows one number per line after the colon.
        for (String number : missedCalls) {
            missedCallsResultString = missedCallsResultString.concat("\n" + number);
        }
    }

    @Override
    public String executionMessage() {
        // An empty string means no missed call was returned; otherwise the collected lines fill
        // the %s placeholder of the translated template.
        if (missedCallsResultString.equals(""))
            return getExpression(R_NO_MISSED_CALLS);
        else
            return String.format(getExpression(R_MISSED_CALLS_FROM), missedCallsResultString);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute(Context context) {

    }

    @Override
    public String intentName() {
        return "MISSED_CALLS";
    }

    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            // Keys repeat the English constants literally, so they must stay identical to those
            // constants for getExpression to find the translation.
            addTranslation("You haven't missed any calls today.", "Nu a\u021bi ratat niciun apel ast\u0103zi.");
            addTranslation("You have missed calls from: %s", "A\u021bi pierdut apeluri de la: %s");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation("You haven't missed any calls today.", "Sie haben heute keine Anrufe verpasst.");
            addTranslation("You have missed calls from: %s", "Sie haben Anrufe verpasst von: %s");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation("You haven't missed any calls today.", "Ma nem hagyott ki egyetlen hívást sem.");
            addTranslation("You have missed calls from: %s", "Nem fogadott hívásai: %s");
        }
    }
}
