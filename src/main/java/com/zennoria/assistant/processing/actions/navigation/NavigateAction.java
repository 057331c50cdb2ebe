/*
 * Handles a navigation request. process finds a navigation app named in the query, removes the
 * trigger phrase and any trailing "on <app>" phrase, and runs the remaining text as a search in
 * that app or in the default one. canExecute reports whether a non-empty search was started.
 * execute then starts navigation only if the search found a location, and executionMessage reports
 * either the app name or that nothing was found. An empty destination makes the action ask for one
 * instead. Per-language dictionaries translate the replies and the word "on" used to find the app
 * phrase.
 */
package com.zennoria.assistant.processing.actions.navigation;

import android.content.Context;

import com.zennoria.assistant.apps.location.CarApp;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.settings.AppSettings;

import java.util.List;

public class NavigateAction extends Action {
    public static final String R_NAVIGATING_ON = "Started navigation on %s";
    public static final String Q_WHAT_DESTINATION = "What is the destination?";
    public static final String R_NO_RESULT_FOUND = "No result found";
    public static final String ON = "on";
    /**
     * Set on every process call, to the named app or the default one; null after init until
     * process runs.
     */
    private CarApp navigationApp;
    /**
     * True only after a non-empty search has been handed to navigationApp.
     */
    private boolean readyToExecute;

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {
        navigationApp = null;
        readyToExecute = false;
    }

    /**
     * Returns the phrase from the trigger word before the app name to the end of the query, or
     * null if appName is null or no trigger word comes right before it.
     */
    private String getOnAppPhraseFromQuery(String query, String appName) {
        if (appName != null) {
            String queryWords[] = query.split(" ");
            List<String> onTriggerPhrases = getExpressionTranslations(ON, AppSettings.AssistantLanguage);
            // The English "on" is always added to the translated forms, so the English wording is
            // recognized in any assistant language.
            onTriggerPhrases.add(ON);
            // Only the first word of a multi-word app name is compared with the query words, as a
            // case-insensitive substring.
            String[] appWords = appName.contains(" ") ? appName.split(" ") : new String[]{appName};
            // Scanning from the last word finds the last mention of the app. Example: "drive to
            // Paris on Waze" with appName "Waze" splits into [drive, to, Paris, on, Waze]; i=4
            // matches and word 3 is "on", so the phrase is rebuilt from index 3 as " on Waze".
            for (int i = queryWords.length - 1; i >= 0; i--) {
                if (queryWords[i].toLowerCase().contains(appWords[0].toLowerCase())) {
                    for (String word : onTriggerPhrases) {
                        // The i > 0 check guards the look-back, so an app name that is the first
                        // word never counts as a match.
                        if (i > 0 && word.equalsIgnoreCase(queryWords[i - 1])) {
                            String phrase = "";
                            for (int j = i - 1; j < queryWords.length; j++) {
                                // Starting from an empty string, each step adds a space and a
                                // word, so the phrase begins with a space that the removal in
                                // getPreparedSearchQuery then takes out as well.
                                phrase = String.format("%s %s", phrase, queryWords[j]);
                            }
                            return phrase;
                        }
                    }
                }
            }
        }
        return null;
    }

    public String getPreparedSearchQuery(String query, String appName) {
        String searchQuery = getQueryWithoutTriggerPhrase(query);
        String onAppTriggerPhrase = getOnAppPhraseFromQuery(query, appName);
        // When a phrase is found, every occurrence of it is removed and the whole search query is
        // returned in lower case. Without one the query keeps its case.
        searchQuery = onAppTriggerPhrase != null ? searchQuery.toLowerCase().replace(onAppTriggerPhrase.toLowerCase(), "") : searchQuery;
        return searchQuery;
    }

    public String getAppNameFromQuery(String query) {
        String appName = null;
        // Waze is checked first, so a query that names both apps picks Waze. Both checks are
        // case-insensitive substring tests, so the name can sit inside a longer word.
        if (query.toUpperCase().contains("Waze".toUpperCase())) appName = "Waze";
        else if (query.toUpperCase().contains("Maps".toUpperCase())) appName = "Maps";
        return appName;
    }

    @Override
    public void process(String query, Context context) {
        String appName = getAppNameFromQuery(query);
        String searchQuery = getPreparedSearchQuery(query, appName);
        if (appName != null) {
            navigationApp = CarApp.getInstanceByName(appName, context);
        } else {
            navigationApp = CarApp.getDefaultAppInstance(context);
        }
        // The search runs now, during process. execute later starts navigation only if that search
        // found a location.
        if (!searchQuery.equals("")) {
            navigationApp.executeSearchQuery(searchQuery);
            readyToExecute = true;
        } else {
            // readyToExecute stays false here, so this query is not executed.
            messageToUser(getExpression(Q_WHAT_DESTINATION));
        }
    }

    @Override
    public boolean canExecute() {
        return readyToExecute;
    }

    @Override
    public String executionMessage() {
        // Relies on process having set navigationApp, which init leaves null.
        if (!navigationApp.foundLocation())
            return getExpression(R_NO_RESULT_FOUND);
        else
            return String.format(getExpression(R_NAVIGATING_ON), navigationApp.getAppName());
    }

    @Override
    public void execute(Context context) {
        if (navigationApp.foundLocation())
            navigationApp.searchNavigate();
    }

    @Override
    public String intentName() {
        return "NAVIGATE";
    }

    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            // The literal keys equal the English constants' text and must stay identical to them
            // for the translations to be found.
            addTranslation("What is the destination?", "Care este destinația?");
            addTranslation(R_NAVIGATING_ON, "S-a pornit navigarea pe %s");
            addTranslation("No result found", "Niciun rezultat găsit");
            addTranslation("on", "pe");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation("What is the destination?", "Mi az úti cél?");
            addTranslation(R_NAVIGATING_ON, "Elindult a %s navigáció");
            addTranslation("No result found", "Nincs találat");
            addTranslation("on", "a");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation("What is the destination?", "Was ist das Ziel?");
            addTranslation(R_NAVIGATING_ON, "Navigation auf %s gestartet");
            addTranslation("No result found", "Keine Einträge gefunden");
            addTranslation("on", "auf");
        }
    }
}
