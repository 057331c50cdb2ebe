/*
 * Answers an information question. process first asks OnnoraAnswerUtil for an answer. If there is
 * no text and web results are enabled, it falls back to a localized "found" line plus a formatted
 * Google search URL. With web results enabled, it may also bring the app's launcher task to the
 * front and wait for the main activity. execute then sends the text and the URL together. It uses
 * an apology when no text was found. resultMessage and resultUrl carry the outcome from process to
 * execute, and init clears them.
 */
package com.zennoria.assistant.processing.actions.conversation;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.zennoria._external.api.actions.AnswerResult;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.GoogleAnswerUtil;
import com.zennoria.utils.OnnoraAnswerUtil;

import java.util.List;
import java.util.Set;

public class InfoQuestionAction extends Action {

    public static final String R_HERES_WHAT_I_FOUND = "Here's what I've found.";
    public static final String R_CANT_HELP_WITH_INFO = "I'm sorry, but I can't help you with this information.";

    private String resultMessage;
    private String resultUrl;

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {
        // Clears both fields so an answer from an earlier question cannot leak into this one.
        resultMessage = null;
        resultUrl = null;
    }

    @Override
    public void process(String message, Context appContext) {

        AnswerResult answerResult = OnnoraAnswerUtil.getAnswerForQuery(message, appContext);
        // A result whose text is null still sets resultUrl, and the web fallback below can then
        // replace both fields.
        if (answerResult != null) {
            resultMessage = answerResult.resultText;
            resultUrl = answerResult.url;
        }

        // When web results are off and no text was found, resultMessage stays null, and execute
        // substitutes the apology.
        if (resultMessage == null && AppSettings.UseWebResults) {
            resultMessage = getExpression(R_HERES_WHAT_I_FOUND);
            // Overwrites any URL taken from the answer result, so the reply always pairs the
            // "found" line with the search URL.
            resultUrl = GoogleAnswerUtil.getFormattedGoogleUrl(appContext, message, AppSettings.AssistantLanguage);
        }

        // The web result must appear in the visible main activity. When its task was brought to
        // the front, this blocks, polling every 100 ms with no time limit, until it reports being
        // in the foreground; without a task the service starts the activity with the result. An
        // interruption ends the wait.
        if (AppSettings.UseWebResults && bringTaskToFront(appContext)) {
            while (!AssistantMainActivity.IsInForeground) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // code further up can still see the interruption.
                    Thread.currentThread().interrupt();
                    break;
                }

            }
        }
    }

    /**
     * Moves the first app task whose base intent carries the LAUNCHER category to the front.
     * Nothing happens if no task matches, and false is returned.
     */
    public boolean bringTaskToFront(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks lists only this app's own tasks, so the search below never moves another
        // app's task.
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();

        for (ActivityManager.AppTask task : tasks) {
            Set<String> categories = task.getTaskInfo().baseIntent.getCategories();
            // getCategories returns null when the base intent has no categories, hence the null
            // check before contains.
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                task.moveToFront();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute(Context context) {
        // Applied only here, so process leaves null to mean "nothing found" until execute runs.
        if (resultMessage == null){
            resultMessage = getExpression(R_CANT_HELP_WITH_INFO);
        }
        messageToUserWithWebResults(resultMessage, resultUrl);
    }

    @Override
    public String executionMessage() {
        // Returns null because execute itself delivers the message and URL through
        // messageToUserWithWebResults.
        return null; // We have special handling
    }

    @Override
    public String intentName() {
        return "INFO";
    }

    /**
     * Romanian texts for the apology and the "found" line; the Hungarian and German classes follow
     * the same keys.
     */
    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(R_CANT_HELP_WITH_INFO, "Din păcate nu te pot ajuta cu această informație.");
            addTranslation(R_HERES_WHAT_I_FOUND, "Iată ce am găsit.");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(R_CANT_HELP_WITH_INFO, "Sajnálom, de nem tudok segíteni ebben az információban.");
            addTranslation(R_HERES_WHAT_I_FOUND, "Ezt találtam a keresésben");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(R_CANT_HELP_WITH_INFO, "Es tut mir leid, aber ich kann Ihnen mit diesen Informationen nicht helfen.");
            addTranslation(R_HERES_WHAT_I_FOUND, "Das habe ich gefunden.");
        }
    }
}
