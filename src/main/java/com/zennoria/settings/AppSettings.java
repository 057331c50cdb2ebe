/*
 * Keeps the app's settings in one private SharedPreferences file and mirrors most of them in
 * public static fields, so other code can read them without a Context. init loads the fields from
 * storage and must run before they are read. Each setter writes its value with apply(), updates
 * the matching field, then calls dispatchChange with the key constant, which notifies registered
 * ChangeListeners on the caller's thread. The language, nickname and intents-version getters write
 * a default when the stored string is empty, so reading them can also store a value and fire a
 * change event.
 */
package com.zennoria.settings;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class AppSettings {
    public static final String APP_SETTINGS_SHARED_PREFS = "appSettingsSharedPrefs";
    public static final String DEFAULT_MEDIA_APP_PACKAGE_NAME = "defaultMediaAppPackageName";
    public static final String DEFAULT_NAVIGATION_APP_PACKAGE_NAME = "defaultNavigationAppPackageName";
    /**
     * The stored key is "APP_LANGUAGE", not the constant's name, so other code should read this
     * setting through this constant.
     */
    public static final String ASSISTANT_LANGUAGE = "APP_LANGUAGE";

    public static final String USE_VOICE_ACTIVATION = "USE_VOICE_ACTIVATION";
    public static final String USE_VOLUME_ACTIVATION = "USE_VOLUME_ACTIVATION";
    public static final String USE_PHONE_SPEAKER_ON_CALLS = "USE_PHONE_SPEAKER_ON_CALLS";
    public static final String USE_NO_SPEECH_DETECTED_SOUND = "USE_NO_SPEECH_DETECTED_SOUND";
    public static final String USE_ACTIVATION_BUTTON = "USE_ACTIVATION_BUTTON";
    public static final String USE_SAFETY_OVERLAY = "USE_SAFETY_OVERLAY";
    public static final String USE_WEB_RESULTS = "USE_WEB_RESULTS";
    public static final String ACTIVATE_RESPONSE_MANUALLY = "ACTIVATE_RESPONSE_MANUALLY";
    public static final String SHOW_ACTION_HINTS = "SHOW_ACTION_HINTS";


    public static final String INTENTS_DB_VERSION = "INTENTS_DB_VERSION";
    
    public static final String NICKNAME = "NICKNAME";

    /**
     * Email is stored under the key "USERNAME"; getEmail and setEmail both go through this
     * constant.
     */
    public static final String EMAIL = "USERNAME";
    public static final String PASSWORD = "PASSWORD";

    /**
     * Maps display names to language tags, and initAppLanguages fills it. It is empty until then,
     * so lookups return null.
     */
    public static HashMap<String, String> AppLanguages = new HashMap<>();
    
    public static String DefaultMediaApp;
    public static String DefaultNavigationApp;
    public static String AssistantLanguage;

    public static boolean UseVoiceActivation;
    public static boolean UseVolumeActivation;
    public static boolean UsePhoneSpeakerOnCalls;
    public static boolean UseNoSpeechDetectedSound;
    public static boolean UseActivationButton;
    public static boolean UseSafetyOverlay;
    public static boolean UseWebResults;
    public static boolean ActivateResponseManually;
    public static boolean ShowActionHints;

    public static String IntentsDBVersion;

    public static String Nickname;

    /**
     * Neither field is read from or written to preferences here; they stay 0 and null until
     * assigned.
     */
    public static int UserId;
    public static String API_KEY;

    /**
     * A plain ArrayList iterated in dispatchChange, so a listener must not register or unregister
     * from inside onSettingsChanged, or the iteration throws ConcurrentModificationException.
     */
    private static ArrayList<ChangeListener> listeners = new ArrayList<>();
    
    public static void init(Context appContext) {
        // Replacing the list drops every listener registered earlier, so listeners must register
        // after init.
        listeners = new ArrayList<>();

        // If no language is stored, this getter stores "en-US" and dispatches a change, but no
        // listener hears it because the list was just emptied.
        AssistantLanguage = getAssistantLanguage(appContext);
        DefaultMediaApp = getDefaultMediaApp(appContext);
        DefaultNavigationApp = getDefaultNavigationApp(appContext);
        Nickname = getNickname(appContext);

        // Each boolean getter also assigns its own field, so a later call to any of them refreshes
        // the mirror as well.
        UseVoiceActivation = getUseVoiceActivation(appContext);
        UseVolumeActivation = getUseVolumeActivation(appContext);
        UsePhoneSpeakerOnCalls = getUsePhoneSpeakerOnCalls(appContext);
        UseNoSpeechDetectedSound = getUseNoSpeechDetectedSound(appContext);
        UseActivationButton = getUseActivationButton(appContext);
        UseSafetyOverlay = getUseSafetyOverlay(appContext);
        UseWebResults = getUseWebResults(appContext);
        ActivateResponseManually = getActivateResponseManually(appContext);
        ShowActionHints = getShowActionHints(appContext);

        IntentsDBVersion = getIntentsDBVersion(appContext);

        initAppLanguages();
    }

    /**
     * Listeners run synchronously, in registration order, on the thread that changed the setting.
     */
    public static void dispatchChange(String setting) {
        if (listeners != null)
        for (ChangeListener changeListener : listeners)
            changeListener.onSettingsChanged(setting);
    }

    public static void registerChangeListener(ChangeListener listener) {
        // Duplicates are kept, so a listener registered twice gets every event twice.
        listeners.add(listener);
    }
    /**
     * ArrayList.remove(Object) removes only the first matching entry.
     */
    public static void unregisterListener(ChangeListener listener) {
        listeners.remove(listener);
    }



    public static void initAppLanguages() {
        // A new map is built on each call, so the four entries below are the only names known. For
        // example, "French" maps to null.
        AppLanguages = new HashMap<>();

        AppLanguages.put("English", "en-US");
        AppLanguages.put("Romanian", "ro-RO");
        AppLanguages.put("Hungarian", "hu-HU");
        AppLanguages.put("German", "de-DE");
    }
    public static void setDefaultMediaApp(String defaultMediaApp, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putString(DEFAULT_MEDIA_APP_PACKAGE_NAME, defaultMediaApp);
        // apply() updates the in-memory preferences at once and writes to disk later, so a get
        // right after this sees the new value.
        editor.apply();

        DefaultMediaApp = defaultMediaApp;
        dispatchChange(DEFAULT_MEDIA_APP_PACKAGE_NAME);
    }
    /**
     * Returns "" when no app was ever chosen.
     */
    public static String getDefaultMediaApp(Context appContext) {
        return appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE)
                .getString(DEFAULT_MEDIA_APP_PACKAGE_NAME, "");
    }

    public static void setDefaultNavigationApp(String defaultNavigationApp, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putString(DEFAULT_NAVIGATION_APP_PACKAGE_NAME, defaultNavigationApp);
        editor.apply();

        DefaultNavigationApp = defaultNavigationApp;
        dispatchChange(DEFAULT_NAVIGATION_APP_PACKAGE_NAME);
    }
    public static String getDefaultNavigationApp(Context appContext) {
        return appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE)
                .getString(DEFAULT_NAVIGATION_APP_PACKAGE_NAME, "");
    }

    public static void setAssistantLanguage(String assistantLanguage, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putString(ASSISTANT_LANGUAGE, assistantLanguage);
        editor.apply();

        AssistantLanguage = assistantLanguage;
        dispatchChange(ASSISTANT_LANGUAGE);
    }
    /**
     * For example, "German" gives "de-DE". An unknown name, or any name before initAppLanguages
     * has run, gives null.
     */
    public static String getLanguageISOByName(String name) {
        return AppLanguages.get(name);
    }
    public static String getAssistantLanguage(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        // A stored "" counts as unset too, so it is replaced by "en-US". That write also sets
        // AssistantLanguage and dispatches ASSISTANT_LANGUAGE.
        if (prefs.getString(ASSISTANT_LANGUAGE, "").equals(""))
            setAssistantLanguage("en-US", appContext);

        // Reads again rather than returning the default, relying on apply() having updated the
        // in-memory values.
        return prefs.getString(ASSISTANT_LANGUAGE, "");
    }

    public static void setNickname(String nickname, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putString(NICKNAME, nickname);
        editor.apply();

        Nickname = nickname;
        dispatchChange(NICKNAME);
    }
    public static String getNickname(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);
        // An empty or missing nickname becomes "User", stored and dispatched like a normal change.
        if (prefs.getString(NICKNAME, "").equals(""))
            setNickname("User", appContext);

        return prefs.getString(NICKNAME, "");
    }

    public static void setUseVoiceActivation(boolean use, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putBoolean(USE_VOICE_ACTIVATION, use);
        editor.apply();

        UseVoiceActivation = use;
        dispatchChange(USE_VOICE_ACTIVATION);
    }
    public static boolean getUseVoiceActivation(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        // The read value is assigned to the static field and returned in one step.
        return (UseVoiceActivation = prefs.getBoolean(USE_VOICE_ACTIVATION, false));
    }

    public static void setUseVolumeActivation(boolean use, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putBoolean(USE_VOLUME_ACTIVATION, use);
        editor.apply();

        UseVolumeActivation = use;
        dispatchChange(USE_VOLUME_ACTIVATION);
    }
    public static boolean getUseVolumeActivation(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        return (UseVolumeActivation = prefs.getBoolean(USE_VOLUME_ACTIVATION, false));
    }

    public static void setUsePhoneSpeakerOnCalls(boolean usePhoneSpeaker, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putBoolean(USE_PHONE_SPEAKER_ON_CALLS, usePhoneSpeaker);
        editor.apply();

        UsePhoneSpeakerOnCalls = usePhoneSpeaker;
        dispatchChange(USE_PHONE_SPEAKER_ON_CALLS);
    }
    public static boolean getUsePhoneSpeakerOnCalls(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        return (UsePhoneSpeakerOnCalls = prefs.getBoolean(USE_PHONE_SPEAKER_ON_CALLS, false));
    }

    public static void setUseNoSpeechDetectedSound(boolean useNoSpeechDetectedSound, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putBoolean(USE_NO_SPEECH_DETECTED_SOUND, useNoSpeechDetectedSound);
        editor.apply();

        UseNoSpeechDetectedSound = useNoSpeechDetectedSound;
        dispatchChange(USE_NO_SPEECH_DETECTED_SOUND);
    }
    public static boolean getUseNoSpeechDetectedSound(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        return (UseNoSpeechDetectedSound = prefs.getBoolean(USE_NO_SPEECH_DETECTED_SOUND, false));
    }

    public static void setUseActivationButton(boolean use, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putBoolean(USE_ACTIVATION_BUTTON, use);
        editor.apply();

        UseActivationButton = use;
        dispatchChange(USE_ACTIVATION_BUTTON);
    }
    public static boolean getUseActivationButton(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        return (UseActivationButton = prefs.getBoolean(USE_ACTIVATION_BUTTON, false));
    }

    public static void setUseSafetyOverlay(boolean use, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putBoolean(USE_SAFETY_OVERLAY, use);
        editor.apply();

        UseSafetyOverlay = use;
        dispatchChange(USE_SAFETY_OVERLAY);
    }
    public static boolean getUseSafetyOverlay(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        return (UseSafetyOverlay = prefs.getBoolean(USE_SAFETY_OVERLAY, false));
    }

    public static void setUseWebResults(boolean use, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putBoolean(USE_WEB_RESULTS, use);
        editor.apply();

        UseWebResults = use;
        dispatchChange(USE_WEB_RESULTS);
    }
    public static boolean getUseWebResults(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        return (UseWebResults = prefs.getBoolean(USE_WEB_RESULTS, false));
    }

    public static void setActivateResponseManually(boolean use, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putBoolean(ACTIVATE_RESPONSE_MANUALLY, use);
        editor.apply();

        ActivateResponseManually = use;
        dispatchChange(ACTIVATE_RESPONSE_MANUALLY);
    }
    public static boolean getActivateResponseManually(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        return (ActivateResponseManually = prefs.getBoolean(ACTIVATE_RESPONSE_MANUALLY, false));
    }

    public static void setShowActionHints(boolean use, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putBoolean(SHOW_ACTION_HINTS, use);
        editor.apply();

        ShowActionHints = use;
        dispatchChange(SHOW_ACTION_HINTS);
    }
    public static boolean getShowActionHints(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        // Unlike the other booleans, this one defaults to true when never set.
        return (ShowActionHints = prefs.getBoolean(SHOW_ACTION_HINTS, true));
    }

    public static void setIntentsDBVersion(String intentsDbVersion, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putString(INTENTS_DB_VERSION, intentsDbVersion);
        editor.apply();

        IntentsDBVersion = intentsDbVersion;
        dispatchChange(INTENTS_DB_VERSION);
    }
    public static String getIntentsDBVersion(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        // An empty or missing version becomes "1", and that default is then stored.
        if (prefs.getString(INTENTS_DB_VERSION, "").equals(""))
            setIntentsDBVersion("1", appContext);
        
        return prefs.getString(INTENTS_DB_VERSION, "");
    }

    /**
     * No static field mirrors the email; only the preference and the change event are updated.
     */
    public static void setEmail(String email, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putString(EMAIL, email);
        editor.apply();

        dispatchChange(EMAIL);
    }
    public static String getEmail(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        return prefs.getString(EMAIL, "");
    }

    public static void setPassword(String password, Context appContext) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE).edit();
        editor.putString(PASSWORD, password);
        editor.apply();

        dispatchChange(PASSWORD);
    }
    /**
     * Returns "" when no password is stored.
     */
    public static String getPassword(Context appContext) {
        SharedPreferences prefs =  appContext.getSharedPreferences(
                APP_SETTINGS_SHARED_PREFS,
                MODE_PRIVATE);

        return prefs.getString(PASSWORD, "");
    }

    /**
     * setting is the key constant of the value that changed, for example USE_WEB_RESULTS.
     */
    public interface ChangeListener {
        void onSettingsChanged(String setting);
    }
}
