/*
 * Keeps intent trigger phrases in static state so that any caller can look them up. Built-in
 * phrases are loaded per action and language from a local database by init, and custom actions for
 * the current user come from the API. init must run before any lookup. initCustomActions, or run,
 * must also run first, because getTriggerPhrases reads customActions. run rate-limits server
 * checks and, when the server reports a different phrase database version, syncs the local
 * database, reloads the map and saves the new version.
 */
package com.zennoria.assistant.processing;

import android.content.Context;
import android.text.format.DateUtils;

import com.zennoria._external.api.ApiConnector;
import com.zennoria._external.api.actions.CustomActionData;
import com.zennoria._external.api.actions.IntentDBVersionResult;
import com.zennoria._external.api.actions.IntentPhraseResult;
import com.zennoria.database.DatabaseHelper;
import com.zennoria.settings.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*

    Class that stores intent phrases. This allows the developers to change all the intent phrases.

    Updates to this database should not require a change to the app.

 */
@SuppressWarnings({"SpellCheckingInspection", "SimplifiableIfStatement"})
public class IntentsManager
{

    public static DatabaseHelper databaseHelper;
    // Starting at 0 makes the first run call always check the server.
    public static long lastUpdateCheckTimeStamp = 0;
    public static long updateInterval = DateUtils.HOUR_IN_MILLIS;
    // The outer key is the action name, the inner key is the language ISO code, and the value is
    // that language's phrase list.
    public static HashMap<String, HashMap<String, List<String>>> actionLanguageTriggerPhrases;
    public static HashMap<String, CustomActionData> customActions;

    // Init
    public static void init(Context context)
    {

        databaseHelper = new DatabaseHelper(context);
        actionLanguageTriggerPhrases = databaseHelper.getAllIntentPhrases();
    }


    // Method to initialize custom actions
    public static void initCustomActions()
    {

        List<CustomActionData> data = ApiConnector.get().getCustomActions(AppSettings.UserId);
        // A new map replaces the old one, so actions missing from the latest API response
        // disappear; a repeated actionName keeps the last entry.
        customActions = new HashMap<>();

        for (CustomActionData action: data) {

            customActions.put(action.actionName, action);
        }
    }


    // Get trigger phrases
    public static List<String> getTriggerPhrases(String actionName, String languageIso)
    {

        // Checks
        if (customActions.containsKey(actionName)) {

            // Custom actions are checked first and ignore languageIso, so a custom action with a
            // built-in's name shadows its phrases.
            return Arrays.asList(customActions.get(actionName).getPhrases());
        }

        if (!actionLanguageTriggerPhrases.containsKey(actionName)) {

            return new ArrayList<>();
        }
        if (!actionLanguageTriggerPhrases.get(actionName).containsKey(languageIso)) {

            return new ArrayList<>();
        }

        // It returns the stored list itself, not a copy.
        return actionLanguageTriggerPhrases.get(actionName).get(languageIso);
    }


    // Update DB if new phrases are found
    public static void updateDB(List<IntentPhraseResult> intentResults)
    {


        // Collects each locally stored phrase that the server no longer lists, matched on intent,
        // language and phrase, e.g. a local ("open_app", "en", "launch") absent from intentResults
        // is queued for removal.
        List<IntentPhraseResult> oldResults = new ArrayList<>();

        for (Map.Entry<String, HashMap<String, List<String>>> actionEntry : actionLanguageTriggerPhrases.entrySet()) {

            String actionName = actionEntry.getKey();

            for (Map.Entry<String, List<String>> languageEntry : actionEntry.getValue().entrySet()) {

                String languageIso = languageEntry.getKey();

                for (String phrase : languageEntry.getValue()) {

                    boolean phraseFound = false;

                    for (IntentPhraseResult intentResult : intentResults) {

                        if (intentResult.intentName.equals(actionName)
                                && intentResult.languageIso.equals(languageIso)
                                && intentResult.phrase.equals(phrase)) {

                            phraseFound = true;
                        }
                    }

                    if (!phraseFound) {

                        IntentPhraseResult result = new IntentPhraseResult();
                        result.intentName = actionName;
                        result.languageIso = languageIso;
                        result.phrase = phrase;
                        oldResults.add(result);
                    }
                }
            }
        }

        // Stale phrases are removed before the server set is written, leaving the database equal
        // to the server's list.
        databaseHelper.removeFromIntentsDB(oldResults);
        databaseHelper.updateIntentsDB(intentResults);
    }


    // Run
    public static void run(Context context)
    {

        long currentTime = System.currentTimeMillis();

        // With a last check at T and the default interval of 3,600,000 ms, the next check happens
        // only once the time passes T + 3,600,000.
        if (currentTime > lastUpdateCheckTimeStamp + updateInterval) {

            // The timestamp is set before the network calls, so a failed check still waits a full
            // interval before retrying.
            lastUpdateCheckTimeStamp = System.currentTimeMillis();
            IntentDBVersionResult versionResult = ApiConnector.get().getIntentDBVersion();

            if (versionResult != null && !AppSettings.IntentsDBVersion.equals(versionResult.version)) {

                List<IntentPhraseResult> results = ApiConnector.get().getIntentPhraseResults();
                updateDB(results);
                // The map is reloaded from the database so the in-memory phrases match the stored
                // rows after the sync.
                actionLanguageTriggerPhrases = databaseHelper.getAllIntentPhrases();
                // The version is saved only after the sync, so if an earlier step throws, the next
                // check retries the update.
                AppSettings.setIntentsDBVersion(versionResult.version, context);
            }

            // Custom actions are refreshed on every interval check, even when the phrase version
            // is unchanged or the version call returned null.
            initCustomActions();
        }
    }

}
