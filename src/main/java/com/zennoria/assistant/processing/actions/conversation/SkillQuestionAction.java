package com.zennoria.assistant.processing.actions.conversation;

import android.content.Context;

import com.zennoria._external.api.actions.AnswerResult;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.ActionClassifier;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.assistant.processing.actions.learning.PredictionAction;
import com.zennoria.utils.OnnoraAnswerUtil;

public class SkillQuestionAction extends Action {

    public static final String R_SURE = "Sure.";
    public static final String R_NOT_SURE ="I'm not sure.";

    /**
     * Localized reply built by process; it stays null until process has run.
     */
    private String executionMessage;

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {

    }

    @Override
    public void process(String message, Context appContext) {
        String queryWithoutTriggerPhrase = getQueryWithoutTriggerPhrase(message);

        // The remainder is classified as if it were a new message, to decide which kind of action
        // it would trigger.
        Action interpretedAction = ActionClassifier.getInterpretedMessageAction(queryWithoutTriggerPhrase);

        if (interpretedAction instanceof PredictionAction || interpretedAction instanceof InfoQuestionAction) {
            // Set first as the default, so it stands when the lookup returns null.
            executionMessage = getExpression(R_NOT_SURE);
            AnswerResult answerResult = OnnoraAnswerUtil.getAnswerForQuery(queryWithoutTriggerPhrase, appContext);
            if (answerResult != null) {
                // With an answer of "42", this yields "Sure.\n 42", which has a space after the
                // line break. In German it yields "Sicher.\n 42".
                executionMessage = String.format("%s\n %s", getExpression(R_SURE), answerResult.resultText);
            }
        } else {
            // Re-submits the remainder so the matched action runs on it as its own message.
            MessageProcessor.Instance().addMessage(queryWithoutTriggerPhrase);
            executionMessage = getExpression(R_SURE);
        }
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute(Context context) {

    }

    @Override
    public String executionMessage() {
        return executionMessage;
    }

    @Override
    public String intentName() {
        return "SKILL_QUESTION";
    }

    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(R_SURE, "Desigur.");
            addTranslation(R_NOT_SURE, "Nu sunt sigur.");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(R_SURE, "Biztos.");
            addTranslation(R_NOT_SURE, "Nem vagyok benne biztos.");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(R_SURE, "Sicher.");
            addTranslation(R_NOT_SURE, "Ich bin mir nicht sicher.");
        }
    }
}
