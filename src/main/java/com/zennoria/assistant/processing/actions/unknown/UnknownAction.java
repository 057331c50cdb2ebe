/*
 * Handles queries that no other action matched, in two stages kept apart by tryCount. The first
 * process call asks OnnoraAnswerUtil for an answer. An answer with text makes the action ready;
 * otherwise the user is asked to rephrase and the attempt is counted. The next call reclassifies
 * the rephrased query. If it now maps to another action, the text is resubmitted to
 * MessageProcessor; otherwise the reply is chosen in this order: the answer service, a web-search
 * link when enabled, or a plain "don't understand". execute shows the chosen text and URL, and
 * executionMessage returns null.
 */
package com.zennoria.assistant.processing.actions.unknown;

import android.content.Context;

import com.zennoria._external.api.actions.AnswerResult;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.ActionClassifier;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.assistant.processing.actions.learning.PredictionAction;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.GoogleAnswerUtil;
import com.zennoria.utils.OnnoraAnswerUtil;

/**
 * Used when the assistant can't determine the needed action; looks up an answer or asks to rephrase
 */
public class UnknownAction extends Action {
    public static final String R_DONT_UNDERSTAND = "Sorry, I don't understand that.";
    public static final String R_REPHRASE = "I don't understand that. Could you rephrase?";
    public static final String R_HERES_WHAT_I_FOUND = "Here's what I've found.";
    private String resultMessage;
    private String resultUrl;
    /**
     * 0 means the first round; process sets it to 1 after a failed first lookup, and init resets
     * it.
     */
    private int tryCount;
    private boolean readyToExecute;

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {
        tryCount = 0;
        readyToExecute = false;
        resultMessage = null;
        resultUrl = null;
    }

    @Override
    public void process(String query, Context context) {
        if (tryCount > 0) {
            // The rephrased text is classified again so that it can reach a different action if it
            // now matches one.
            Action action = ActionClassifier.getInterpretedMessageAction(query);
            // PredictionAction counts as no match too, so only some other concrete action sends
            // the query back for normal processing.
            if (action instanceof UnknownAction || action instanceof PredictionAction) {
                AnswerResult answerResult = OnnoraAnswerUtil.getAnswerForQuery(query, context);
                if (answerResult != null) {
                    resultMessage = answerResult.resultText;
                    resultUrl = answerResult.url;
                }
                // resultMessage is still null when the service returned nothing or an answer
                // without text. In that case a URL from a text-less answer is replaced only on the
                // web branch.
                if (resultMessage == null && AppSettings.UseWebResults) {
                    resultMessage = getExpression(R_HERES_WHAT_I_FOUND);
                    resultUrl = GoogleAnswerUtil.getFormattedGoogleUrl(context, query, AppSettings.AssistantLanguage);
                } else if (resultMessage == null) {
                    resultMessage = getExpression(R_DONT_UNDERSTAND);
                }
            } else {
                // Re-queues the rephrased text for the matching action; resultMessage and
                // resultUrl are not changed on this branch.
                MessageProcessor.Instance().addMessage(query);
            }
            // Set on both branches, so the second round always ends ready to execute.
            readyToExecute = true;
        } else {
            AnswerResult answerResult = OnnoraAnswerUtil.getAnswerForQuery(query, context);
            // An answer without text counts as no answer.
            if (answerResult != null && answerResult.resultText != null) {
                resultMessage = answerResult.resultText;
                resultUrl = answerResult.url;
                readyToExecute = true;
            } else {
                // With tryCount at 1, the next process call takes the reclassification branch
                // above.
                tryCount++;
                messageToUser(getExpression(R_REPHRASE));
            }
        }

    }

    @Override
    public boolean canExecute() {
        return readyToExecute;
    }

    @Override
    public void execute(Context context) {
        // Text and link go out together, because the reply is delivered here rather than through
        // executionMessage.
        messageToUserWithWebResults(resultMessage, resultUrl);
    }

    @Override
    public String executionMessage() {
        return null;
    }

    @Override
    public String intentName() {
        return "UNKNOWN";
    }


    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(R_DONT_UNDERSTAND, "Nu înțeleg.");
            addTranslation(R_REPHRASE, "Nu înțeleg. Ai putea reformula?");
            addTranslation(R_HERES_WHAT_I_FOUND, "Iată ce am găsit.");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(R_DONT_UNDERSTAND, "Nem értem.");
            addTranslation(R_REPHRASE, "Ezt nem értem. Átfogalmazhatnád?");
            addTranslation(R_HERES_WHAT_I_FOUND, "Ezt találtam a keresésben");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(R_DONT_UNDERSTAND, "Das verstehe ich nicht.");
            addTranslation(R_REPHRASE, "Das verstehe ich nicht. Könnten Sie umformulieren?");
            addTranslation(R_HERES_WHAT_I_FOUND, "Das habe ich gefunden.");
        }
    }
}
