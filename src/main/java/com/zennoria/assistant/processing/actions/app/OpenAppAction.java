/*
 * Maps a spoken request to an Android package name and opens that app. process stores the package
 * found by getAppPackageNameFromQuery. executionMessage speaks the not-supported reply only when
 * nothing matched. execute first offers the package to NotificationService and launches the app
 * through the package manager only when that call returns false. init clears the package so a new
 * request does not reuse the last one.
 */
package com.zennoria.assistant.processing.actions.app;

import android.content.Context;
import android.content.Intent;

import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.notification.NotificationService;

public class OpenAppAction extends Action {
    public static final String R_APP_NOT_SUPPORTED = "I currently do not support that app.";

    private String packageName;

    /**
     * Tests the query case-insensitively for fixed app names in a set order and returns the
     * package of the first name found, or null when none appears. The two-word name in the first
     * test contains the one-word name in the next test, so it must stay first; otherwise a query
     * naming the longer app would return the shorter one's package.
     */
    public String getAppPackageNameFromQuery(String query) {
        if (query.toUpperCase().contains("Youtube Music".toUpperCase())) {
            return "com.google.android.apps.youtube.music";
        }

        if (query.toUpperCase().contains("Youtube".toUpperCase())) {
            return "com.google.android.youtube";
        }

        if (query.toUpperCase().contains("Maps".toUpperCase())) {
            return "com.google.android.apps.maps";
        }

        if (query.toUpperCase().contains("Waze".toUpperCase())) {
            return "com.waze";
        }

        if (query.toUpperCase().contains("Messages".toUpperCase())) {
            return "com.google.android.apps.messaging";
        }

        if (query.toUpperCase().contains("Whatsapp".toUpperCase())) {
            return "com.whatsapp";
        }

        if (query.toUpperCase().contains("Messenger".toUpperCase())) {
            return "com.facebook.orca";
        }

        return null;
    }

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {
        packageName = null;
    }

    @Override
    public void process(String query, Context context) {
        packageName = getAppPackageNameFromQuery(query);
    }

    /**
     * Null means there is nothing to say before launching; only an unmatched query yields the
     * translated not-supported reply.
     */
    @Override
    public String executionMessage() {
        if (packageName == null) {
            return getExpression(R_APP_NOT_SUPPORTED);
        }

        return null;
    }

    @Override
    public void execute(Context context) {
        if (packageName != null) {
            if (!NotificationService.executeNotification(packageName)) {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity, so the result is checked before startActivity.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

                // the app may not be installed on the device
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                }
            }
        }
    }

    /**
     * Always true, so the action finishes after one process call even when no app matched; in that
     * case execute does nothing.
     */
    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public String intentName() {
        return "OPEN_APP";
    }

    public static class LanguageRomanian extends RomanianLanguage {

        @Override
        public void init() {
            addTranslation(OpenAppAction.R_APP_NOT_SUPPORTED, "\u00cen prezent nu accept aceast\u0103 aplica\u021bie.");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {

        @Override
        public void init() {
            addTranslation(OpenAppAction.R_APP_NOT_SUPPORTED, "Jelenleg nem támogatom ezt az alkalmazást.");
        }
    }

    public static class LanguageGerman extends GermanLanguage {

        @Override
        public void init() {
            addTranslation(OpenAppAction.R_APP_NOT_SUPPORTED, "Ich unterstütze diese App derzeit nicht.");
        }
    }
}
