/*
 * Recognises a request to switch the assistant's language, resolves the named language to a
 * canonical keyword and applies it through AppSettings. process strips the trigger phrase from the
 * query. Outside en-US it matches the rest against the current language's translations; in en-US
 * it needs an exact keyword. canExecute, executionMessage and execute then read the languageInput
 * and languageName fields that process leaves behind, and init clears them for a new request.
 * Nested Language subclasses supply the localized prompts and the names each language accepts for
 * the four keywords.
 */
package com.zennoria.assistant.processing.actions.language;

import android.content.Context;

import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.Language;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.StringUtil;

import java.util.Map;

public class ChangeLanguageAction extends Action {

    /**
     * English texts double as lookup keys: getExpression and the nested dictionaries translate
     * them for the active language.
     */
    public static final String Q_WHAT_IS_THE_DESIRED_LANGUAGE = "What is the desired language?";
    public static final String R_THE_LANGUAGE_HAS_BEEN_CHANGED = "The language has been changed.";
    public static final String R_THE_LANGUAGE_IS_NOT_SUPPORTED = "The language is not supported";

    /**
     * Canonical language names; languageName ends up as one of these (or another dictionary key)
     * and is later passed to AppSettings.getLanguageISOByName.
     */
    public static  final String KW_ENGLISH = "English";
    public static  final String KW_ROMANIAN = "Romanian";
    public static  final String KW_HUNGARIAN = "Hungarian";
    public static  final String KW_GERMAN = "German";

    /**
     * Matched dictionary key or keyword, not the user's wording; null means no supported language
     * was matched, and only init resets it.
     */
    private String languageName;
    /**
     * Language words left after the trigger phrase; empty means the user has not named a language
     * yet.
     */
    private String languageInput;

    @Override
    protected void initDictionaries() {
        // Only these three codes get a dictionary; getLanguageFromQuery and process look up the
        // current AssistantLanguage here whenever it is not en-US.
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public String intentName() { return "CHANGE_LANGUAGE"; }

    @Override
    public void init() {
        this.languageName = null;
        this.languageInput = "";
    }

    /**
     * Outside en-US the stripped text goes through the dictionary's getNormalizedName, so process
     * can compare it with normalized translations; in en-US the stripped text is returned
     * unchanged.
     */
    public String getLanguageFromQuery(String query) {
        // Remove the trigger phrase from the query
        if(!AppSettings.AssistantLanguage.equals("en-US"))
            return dictionaries.get(AppSettings.AssistantLanguage).getNormalizedName(getQueryWithoutTriggerPhrase(query));
        else
            return getQueryWithoutTriggerPhrase(query);
    }

    @Override
    public void process(String query, Context context) {
        // Get the desired language
        languageInput = getLanguageFromQuery(query);

        // Empty input makes the assistant ask for the language; canExecute stays false, so nothing
        // is changed yet.
        if(languageInput.equals(""))
            messageToUser(getExpression(Q_WHAT_IS_THE_DESIRED_LANGUAGE));
        else { // Check if input is available
            if(!AppSettings.AssistantLanguage.equals("en-US")) {
                // Scans every registered expression, prompt strings included, and compares the
                // input, ignoring case, both to the English key and to each normalized translation
                // of it.
                for (Map.Entry<String, Language.Translations> entry : dictionaries.get(AppSettings.AssistantLanguage).getExpressions().entrySet()) {
                    String key = entry.getKey();
                    Language.Translations value = entry.getValue();

                    // Check if the already translated input wasn't given from the user
                    if (entry.getKey().equalsIgnoreCase(languageInput)) {
                        languageName = key;
                        break;
                    }

                    for (String item : value.getAll())
                        if (StringUtil.normalize(item).equalsIgnoreCase(languageInput)) {
                            languageName = key;
                            // This break leaves only the inner loop; the outer scan goes on to
                            // later entries.
                            break;
                        }
                }
            }
            else {
                // In en-US the input must equal a keyword exactly, case included; anything else
                // leaves languageName null.
                switch (languageInput) {
                    case KW_ENGLISH:
                        languageName = KW_ENGLISH;
                        break;
                    case KW_ROMANIAN:
                        languageName = KW_ROMANIAN;
                        break;
                    case KW_HUNGARIAN:
                        languageName = KW_HUNGARIAN;
                        break;
                    case KW_GERMAN:
                        languageName = KW_GERMAN;
                        break;
                }
            }
        }
    }
    @Override
    public boolean canExecute() { return !languageInput.equals(""); }

    @Override
    public String executionMessage() {
        // Input was given but nothing matched, so the language counts as unsupported.
        if(!languageInput.equals("") && languageName == null)
            return getExpression(R_THE_LANGUAGE_IS_NOT_SUPPORTED);

        return getExpression(R_THE_LANGUAGE_HAS_BEEN_CHANGED);
    }

    @Override
    public void execute(Context context) {
        // Check and change the language only if the given one is supported
        if(languageName != null) {
            // Converts the canonical name to a locale code and stores it through AppSettings using
            // the supplied Context.
            String languageISO = AppSettings.getLanguageISOByName(languageName);
            AppSettings.setAssistantLanguage(languageISO, context);
        }
    }

    /**
     * Romanian prompts and the accepted name of each language, keyed by the English constants.
     */
    public static class LanguageRomanian extends RomanianLanguage {
        public void init() {
            addTranslation(Q_WHAT_IS_THE_DESIRED_LANGUAGE, "Care este limba dorită ?");
            addTranslation(R_THE_LANGUAGE_HAS_BEEN_CHANGED,"Limba a fost schimbată.");
            addTranslation(R_THE_LANGUAGE_IS_NOT_SUPPORTED,"Limba nu este disponibilă.");

            addTranslation(KW_ENGLISH,"Engleză");
            addTranslation(KW_ROMANIAN,"Română");
            addTranslation(KW_HUNGARIAN,"Maghiară");
            addTranslation(KW_GERMAN,"Germană");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        public void init() {
            addTranslation(Q_WHAT_IS_THE_DESIRED_LANGUAGE, "Mi a kívánt nyelv ?");
            addTranslation(R_THE_LANGUAGE_HAS_BEEN_CHANGED,"A nyelv megváltozott.");
            addTranslation(R_THE_LANGUAGE_IS_NOT_SUPPORTED,"A nyelv nem érvényes.");

            // Two forms are registered for English and Romanian; getAll in process returns both,
            // so either one can match.
            addTranslation(KW_ENGLISH,"Angol");
            addTranslation(KW_ENGLISH,"Angolul");
            addTranslation(KW_ROMANIAN,"Román");
            addTranslation(KW_ROMANIAN,"Románul");
            addTranslation(KW_HUNGARIAN,"Magyar");

            addTranslation(KW_GERMAN,"Német");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        public void init() {
            addTranslation(Q_WHAT_IS_THE_DESIRED_LANGUAGE, "Was ist die gewünschte Sprache?");
            addTranslation(R_THE_LANGUAGE_HAS_BEEN_CHANGED,"Die Sprache wurde geändert.");
            addTranslation(R_THE_LANGUAGE_IS_NOT_SUPPORTED,"Die Sprache wird nicht unterstützt.");

            addTranslation(KW_ENGLISH,"Englisch");
            addTranslation(KW_ROMANIAN,"Rumänisch");
            addTranslation(KW_HUNGARIAN,"Ungarisch");
            addTranslation(KW_GERMAN,"Deutsch");
        }
    }
}
