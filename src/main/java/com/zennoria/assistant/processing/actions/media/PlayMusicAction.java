/*
 * Turns a spoken music request into a media search and then plays what was found. process chooses
 * the MediaApp: a YouTube app named in the query, otherwise the default instance. It removes the
 * trigger phrase and any trailing "on <app>" words, then searches, falls back to a fixed search,
 * or marks the running session for resuming. canExecute, executionMessage and execute read the
 * fields that process sets, so init resets them and process must run before the other three.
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

public class PlayMusicAction extends Action {
    private MediaApp mediaApp;
    private boolean readyToExecute;
    /**
     * When set, execute resumes the current session with play, and executionMessage returns null
     * so nothing is spoken.
     */
    private boolean useActiveMediaSession;

    public static final String R_PLAYING_ON = "Playing music on %s";
    public static final String R_NO_RESULT_FOUND = "No result found";
    /**
     * Key for the word placed before an app name; its translation in the assistant language plus
     * the English word form the trigger words that getOnAppPhraseFromQuery accepts.
     */
    public static final String ON = "on";

    public PlayMusicAction() {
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
        useActiveMediaSession = false;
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
            // Only the first word of a multi-word name is matched, so "Youtube Music" is looked
            // for as "Youtube".
            aAppName = aAppName.split(" ")[0];
        }

        // Scans from the end, so the rightmost app word with a trigger word before it wins, and i
        // > 0 keeps i - 1 in range. Example: "play jazz on youtube music" fails at i = 4 ("music")
        // and matches at i = 3 because word 2 is "on". It returns " on youtube music", with a
        // leading space from the format.
        for (int i = queryWords.length - 1; i >= 0; i--) {
            String queryWord = queryWords[i];

            // This is a substring test, so a word such as "youtubers" also counts as the app name.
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
            // Both sides are lowercased, so removal ignores case and the result comes back
            // lowercased; if the trigger-stripped text were "jazz on youtube music", removing " on
            // youtube music" leaves "jazz".
            preparedQuery = preparedQuery.toLowerCase().replace(onAppTriggerPhrase.toLowerCase(), "");
        }

        return preparedQuery;
    }

    public String getAppNameFromQuery(String aQuery) {
        // "Youtube Music" is tested first because any query containing it also contains "Youtube";
        // in the other order the longer name could never be returned.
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

        if (appName != null) {
            mediaApp = MediaApp.getAppInstanceByName(appName, appContext);
        } else {
            mediaApp = MediaApp.getInstance(appContext);
        }

        if (!searchQuery.equals("")) {
            mediaApp.executeSearchQuery(searchQuery);
        } else {
            // With nothing to search for, an active session is resumed instead of starting new
            // playback; otherwise a fixed search for "latest music" supplies something to play.
            if (mediaApp.isSessionActive()) {
                useActiveMediaSession = true;
            } else {
                mediaApp.executeSearchQuery("latest music");
            }
        }

        readyToExecute = true;
    }

    @Override
    public boolean canExecute() {
        return readyToExecute;
    }

    @Override
    public String executionMessage() {
        if (useActiveMediaSession) {
            return null;
        }

        if (!mediaApp.foundMedia()) {
            return getExpression(R_NO_RESULT_FOUND);
        }

        return String.format(getExpression(R_PLAYING_ON), mediaApp.getAppName());
    }

    @Override
    public void execute(Context appContext) {
        if (useActiveMediaSession) {
            mediaApp.play();
        } else {
            // Search results are only played when foundMedia is true, the same test that picks the
            // no-result sentence in executionMessage.
            if (mediaApp.foundMedia()) {
                mediaApp.searchPlay();
            }
        }
    }

    @Override
    public String intentName() {
        return "PLAY_MUSIC";
    }

    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(R_PLAYING_ON, "Se redă pe %s");
            addTranslation(R_NO_RESULT_FOUND, "Niciun rezultat găsit");
            addTranslation(ON, "pe");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(R_PLAYING_ON, "Játszik a %s-on");
            addTranslation(R_NO_RESULT_FOUND, "Nincs találat");
            addTranslation(ON, "a");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(R_PLAYING_ON, "Musik abspielen auf %s");
            addTranslation(R_NO_RESULT_FOUND, "Keine Einträge gefunden");
            addTranslation(ON, "auf");
        }
    }
}
