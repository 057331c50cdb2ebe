/*
 * Handles a request to play a video by searching the YouTube app, looked up by package name, and
 * playing the match. process still detects an app name in the query, but only to strip a trailing
 * "on <app>" phrase from the search text; the target app is the same for every query. Empty search
 * text makes the action ask what to play and leaves readyToExecute false, so canExecute blocks
 * execution. executionMessage and execute read mediaApp, so process must run before them.
 */
package com.zennoria.assistant.processing.actions.media;

import android.content.Context;

import com.zennoria.assistant.apps.media.MediaApp;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.settings.AppSettings;

import java.util.List;

public class PlayVideoAction extends Action {
    private MediaApp mediaApp;
    /**
     * True only after process started a search; init resets it to false.
     */
    private boolean readyToExecute;

    public static final String Q_WHAT_TO_PLAY = "What would you like to play?";
    public static final String R_PLAYING_ON = "Playing on %s";
    public static final String R_NO_RESULT_FOUND = "No result found";
    /**
     * Key whose translation, together with the English "on", is accepted as the word before an app
     * name.
     */
    public static final String ON = "on";

    public PlayVideoAction() {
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
        mediaApp = null;
        readyToExecute = false;
    }

    // Returns the trailing "on <app ...>" part of the query, or null if there is none.
    private String getOnAppPhraseFromQuery(String aQuery, String aAppName) {
        if (aAppName == null) {
            return null;
        }

        String[] queryWords = aQuery.split(" ");
        String phrase = "";
        List<String> onTriggerPhrases = getExpressionTranslations(ON, AppSettings.AssistantLanguage);
        onTriggerPhrases.add(ON);

        if (aAppName.contains(" ")) {
            // Keeps only the first word of a multi-word app name, so "Youtube Music" becomes
            // "Youtube".
            aAppName = aAppName.split(" ")[0];
        }

        // Scans from the last word down, so the rightmost app word preceded by a trigger word is
        // used, and i > 0 guards queryWords[i - 1]. For "play cats on youtube" with app "Youtube",
        // i = 3 matches after "on" at index 2, and j = 2..3 builds " on youtube", starting with a
        // space.
        for (int i = queryWords.length - 1; i >= 0; i--) {
            String queryWord = queryWords[i];

            // A substring test, so a word merely containing the app name also qualifies.
            if (i > 0 && queryWord.toLowerCase().contains(aAppName.toLowerCase())) {
                for (String onTriggerExpression : onTriggerPhrases) {
                    if (onTriggerExpression.equalsIgnoreCase(queryWords[i - 1])) {
                        phrase = "";
                        for (int j = i - 1; j < queryWords.length; j++) {
                            phrase = String.format("%s %s", phrase, queryWords[j]);
                        }

                        return phrase;
                    }
                }
            }
        }

        return null;
    }

    public String getPreparedSearchQuery(String aQuery, String aAppName) {
        String preparedQuery = getQueryWithoutTriggerPhrase(aQuery);
        String onAppTriggerPhrase = getOnAppPhraseFromQuery(aQuery, aAppName);

        if (onAppTriggerPhrase != null) {
            // Lowercasing both sides makes removal case-insensitive and leaves the whole query
            // lowercased; if the trigger-stripped text were "cats on youtube", removing " on
            // youtube" gives "cats".
            preparedQuery = preparedQuery.toLowerCase().replace(onAppTriggerPhrase.toLowerCase(), "");
        }

        return preparedQuery;
    }

    public String getAppNameFromQuery(String aQuery) {
        // Order matters: "Youtube Music" must be tested before "Youtube", since the shorter name
        // is contained in the longer.
        if (aQuery.toUpperCase().contains("Youtube Music".toUpperCase())) {
            return "Youtube Music";
        } else if (aQuery.toUpperCase().contains("Youtube".toUpperCase())) {
            return "Youtube";
        }

        return null;
    }

    @Override
    public void process(String aQuery, Context appContext) {
        String appName = getAppNameFromQuery(aQuery);
        String searchQuery = getPreparedSearchQuery(aQuery, appName);

        // The package name is fixed, so the appName found above never changes which app is
        // searched.
        mediaApp = MediaApp.getAppInstanceByPackageName("com.google.android.youtube", appContext);

        if (!searchQuery.equals("")) {
            mediaApp.executeSearchQuery(searchQuery);
            readyToExecute = true;
        } else {
            // Nothing is left to search for, so the user is asked what to play and execution stays
            // blocked.
            messageToUser(getExpression(Q_WHAT_TO_PLAY));
        }
    }

    @Override
    public boolean canExecute() {
        return readyToExecute;
    }

    @Override
    public String executionMessage() {
        if (!mediaApp.foundMedia()) {
            return getExpression(R_NO_RESULT_FOUND);
        }

        return String.format(getExpression(R_PLAYING_ON), mediaApp.getAppName());
    }

    @Override
    public void execute(Context appContext) {
        // searchPlay runs only when foundMedia is true, the same check that chooses between the
        // two replies in executionMessage.
        if (mediaApp.foundMedia()) {
            mediaApp.searchPlay();
        }
    }

    @Override
    public String intentName() {
        return "PLAY_VIDEO";
    }

    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(Q_WHAT_TO_PLAY, "Ce anume dorești să redai?");
            addTranslation(R_PLAYING_ON, "Se redă pe %s");
            addTranslation(R_NO_RESULT_FOUND, "Niciun rezultat găsit");
            addTranslation(ON, "pe");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(Q_WHAT_TO_PLAY, "Mit szeretnél játszani?");
            addTranslation(R_PLAYING_ON, "A %s-on játsszák");
            addTranslation(R_NO_RESULT_FOUND, "Nincs találat");
            addTranslation(ON, "a");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(Q_WHAT_TO_PLAY, "Was möchtest du spielen?");
            addTranslation(R_PLAYING_ON, "Wird auf %s gespielt");
            addTranslation(R_NO_RESULT_FOUND, "Keine Einträge gefunden");
            addTranslation(ON, "auf");
        }
    }
}
