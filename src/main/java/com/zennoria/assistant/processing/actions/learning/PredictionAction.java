/*
 * Guesses which command a free-form message was meant to be, asks the user to confirm it, and then
 * re-submits the command or hands the message on. On the first process call after init,
 * initPredictionScoresMap scores eight candidate actions. The score counts how many of the
 * message's words prefix-match words of each action's trigger phrases. getInterpretedMessageAction
 * then takes the highest score if it covers enough of that trigger phrase. process runs a two-step
 * exchange tracked in actionStep: it sends a yes/no question, then reads the reply through the
 * server's sentiment analysis or, if that fails, the localized yes/no keywords.
 */
package com.zennoria.assistant.processing.actions.learning;

import android.content.Context;

import com.zennoria._external.api.ai_server.Server;
import com.zennoria._external.api.ai_server.packets.ResSentimentAnalysisPacket;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.IntentsManager;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.assistant.processing.actions.calling.StartCallAction;
import com.zennoria.assistant.processing.actions.language.ChangeLanguageAction;
import com.zennoria.assistant.processing.actions.media.PlayNextResultAction;
import com.zennoria.assistant.processing.actions.media.PlayPreviousResultAction;
import com.zennoria.assistant.processing.actions.media.PlaySongAction;
import com.zennoria.assistant.processing.actions.messaging.ReadMessageAction;
import com.zennoria.assistant.processing.actions.messaging.SendMessageAction;
import com.zennoria.assistant.processing.actions.navigation.NavigateAction;
import com.zennoria.assistant.processing.actions.unknown.UnknownAction;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class PredictionAction extends Action {

    /**
     * Confirmation questions, one per candidate type; getQuestionByActionType picks one and
     * getExpression translates it.
     */
    public static final String Q_CALL = "Do you mean to call somebody?";
    public static final String Q_CHANGE_LANGUAGE = "Do you mean to change the language?";
    public static final String Q_PLAY = "Do you mean to play a song?";
    public static final String Q_PLAY_NEXT = "Do you mean to play the next song?";
    public static final String Q_PLAY_PREVIOUS = "Do you mean to play the previous song?";
    public static final String Q_SEND_MESSAGE = "Do you mean to send a message?";
    public static final String Q_READ_MESSAGE = "Do you mean to read a message?";
    public static final String Q_NAVIGATE = "Do you mean to navigate?";

    /**
     * English reply keywords; getResponseKeyword matches the reply against these through
     * getMatchingExpression.
     */
    public static final String YES = "yes";
    public static final String NO = "no";

    /**
     * Values of actionStep: first ask the question, then interpret the answer.
     */
    public static final String ACTION_STEP_QUESTION = "step_question";
    public static final String ACTION_STEP_ANSWER = "step_answer";

    /**
     * Confirmed action to re-submit, or the UnknownAction fallback; when the user declines it
     * stays null from init, so execute does nothing.
     */
    private Action actionToExecute;
    private String query;
    private String actionStep;
    /**
     * Candidates grouped by their best score; TreeMap keeps keys ascending, so lastEntry holds the
     * top score. It is null until the first process call after init and is kept for the answer
     * step, so the reply does not change the guess.
     */
    private TreeMap<Double, List<Action>> predictionScoresMap;
    /**
     * Set on every path that makes readyToExecute true; it is true only when the user confirmed
     * the guess.
     */
    private boolean executeAction;
    /**
     * Becomes true once the exchange has a final outcome; canExecute returns it.
     */
    private boolean readyToExecute;

    /**
     * Returns the shorter word's length as a percentage of the longer one when the longer starts
     * with the shorter, otherwise 0. Example: navig and navigate give 5 / 8 = 62.5, while send and
     * send give 100.
     */
    public double calculateWordsMatchingPercentage(String first, String second) {
        double matchingPercentage = 0.0;

        // Swap the words
        if(first.length() < second.length()) {
            String buffer = first;
            first = second;
            second = buffer;
        }

        if(first.startsWith(second)){
            double lengthDifference = first.length() - second.length();
            // first.length() - lengthDifference is just second.length(), so this is the plain
            // length ratio.
            double secondWordRatio = (first.length() - lengthDifference) / first.length();

            matchingPercentage = secondWordRatio * 100.0;
        }

        return matchingPercentage;
    }

    /**
     * Counts pairs, not distinct words: one trigger word that matches two query words adds 2.
     */
    public int getMatchingWordsCount(String query, String triggerPhrase) {
        String[] queryWords = query.split(" ");
        String[] triggerPhraseWords = triggerPhrase.split(" ");

        // Calculate how much the smallest words comprises the biggest ones which is found
        // within the query and add it to the total score
        int totalWordsMatching = 0;
        for(String triggerPhraseWord : triggerPhraseWords)
            for(String queryWord : queryWords) {
                double matchingPercentage = calculateWordsMatchingPercentage(triggerPhraseWord, queryWord);

                // Above 70 means the prefix must cover more than 70% of the longer word: messag
                // against message (6/7, about 85.7) counts, mess against message (4/7, about 57.1)
                // does not.
                if(matchingPercentage > 70.0)
                    totalWordsMatching += 1;
            }
        return totalWordsMatching;
    }

    public void initPredictionScoresMap(String query) {
        // Insertion order sets priority: on a score tie between actions, the earlier one here
        // comes first in the map's list and wins.
        List<Action> actions = new ArrayList<>();
        actions.add(new NavigateAction());
        actions.add(new PlaySongAction());
        actions.add(new PlayNextResultAction());
        actions.add(new PlayPreviousResultAction());
        actions.add(new SendMessageAction());
        actions.add(new ReadMessageAction());
        actions.add(new StartCallAction());
        actions.add(new ChangeLanguageAction());

        predictionScoresMap = new TreeMap<>();

        for(Action action : actions) {
            double bestScore = 0.0;
            // Starts at 0, so the tie rule cannot fire before some phrase scores above 0. If no
            // phrase scores, the action's trigger phrase is never set, and
            // getInterpretedMessageAction ignores a top score of 0 anyway.
            double bestScoreWordsCount = 0;

            List<String> triggerPhrases = IntentsManager.getTriggerPhrases(action.intentName(), AppSettings.AssistantLanguage);

            for(String triggerPhrase : triggerPhrases) {
                // Get the current score
                String normalizedQuery = StringUtil.normalize(query).toLowerCase();
                String normalizedTriggerPhrase = StringUtil.normalize(triggerPhrase).toLowerCase();

                double currentScore = getMatchingWordsCount(normalizedQuery, normalizedTriggerPhrase);

                // Solve the tie
                int triggerPhraseWordCount = normalizedTriggerPhrase.split(" ").length;

                // Check any next match of the current trigger phrase if it's better than the best one
                if(currentScore > bestScore ||
                (currentScore == bestScore && triggerPhraseWordCount < bestScoreWordsCount)) {
                    // On equal counts the phrase with fewer words wins, since the same count
                    // covers more of it; the phrase is stored on the action for validation and
                    // re-submission.
                    bestScore = currentScore;
                    action.setTriggerPhrase(triggerPhrase);
                    bestScoreWordsCount = triggerPhraseWordCount;
                }
            }

            // Actions with the same best score share one list.
            if(!predictionScoresMap.containsKey(bestScore)) {
                predictionScoresMap.put(bestScore, new ArrayList<>());
            }

            Objects.requireNonNull(predictionScoresMap.get(bestScore)).add(action);
        }
    }

    /**
     * The match count times 100, divided by the trigger phrase's word count, must exceed 50.
     * Example: score 2 against send a message gives 200 / 3, about 66.7, and passes; score 1
     * against a two-word phrase gives exactly 50 and fails.
     */
    public boolean validatePrecisionAccuracy(double highestScore, String triggerPhrase) {
        double percentage = highestScore * 100.0;
        // Validate if the query matches more than 50%
        // of the words required to be an actual match
        return (percentage / triggerPhrase.split(" ").length) > 50.0;
    }

    public Action getInterpretedMessageAction() {
        // Take the highest prediction score
        double bestScore = Objects.requireNonNull(predictionScoresMap.lastEntry()).getKey();
        if(bestScore > 0.0) {
            List<Action> actions = predictionScoresMap.get(bestScore);

            if (actions != null) {
                // Only the first action of a tie is validated; others with the same score are not
                // tried.
                Action bestAction = actions.get(0);

                // Validate and calculate if the message can be interpreted as an action by
                // checking if the most similar trigger phrase can be the one based on
                // some scoring calculated before
                if (validatePrecisionAccuracy(bestScore, bestAction.getTriggerPhrase())) {
                    return bestAction;
                }
            }
        }

        // Return an empty action
        return new UnknownAction();
    }

    /**
     * Returns an empty string for any type outside the eight candidates; process only calls this
     * for a non-UnknownAction.
     */
    public String getQuestionByActionType(Action action) {
        if(action instanceof StartCallAction)
            return Q_CALL;
        if(action instanceof ChangeLanguageAction)
            return Q_CHANGE_LANGUAGE;
        if(action instanceof PlaySongAction)
            return Q_PLAY;
        if(action instanceof SendMessageAction)
            return Q_SEND_MESSAGE;
        if(action instanceof ReadMessageAction)
            return Q_READ_MESSAGE;
        if(action instanceof NavigateAction)
            return Q_NAVIGATE;
        if(action instanceof PlayNextResultAction)
            return Q_PLAY_NEXT;
        if(action instanceof PlayPreviousResultAction)
            return Q_PLAY_PREVIOUS;

        return "";
    }

    public String getResponseKeyword(String query) {
        return getMatchingExpression(query, new String[] { YES, NO });
    }

    @Override
    protected void initDictionaries() {
        // Localized questions and yes/no words for these three codes.
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public String intentName() { return "PREDICTION"; }

    @Override
    public void init() {
        // Resets the exchange, so the next process call scores a fresh message and asks again.
        this.actionStep = ACTION_STEP_QUESTION;
        this.actionToExecute = null;
        this.predictionScoresMap = null;
        this.readyToExecute = false;
    }

    @Override
    public void process(String query, Context context) {
        this.query = query;

        // Built only once per exchange, from the first message; the later yes/no reply must not be
        // scored as a command.
        if(predictionScoresMap == null) {
            initPredictionScoresMap(query);
        }

        // Recomputed on each call from the stored map, so the answer step gets the same Action
        // instance that was asked about.
        Action action = getInterpretedMessageAction();

        if (action instanceof UnknownAction) {
            // The action failed to make a prediction so it will issue
            // this token to work with a fallback approach
            readyToExecute = true;
            // Fallback value
            actionToExecute = action;
            // Ends the exchange at once; execute hands the message on together with this
            // UnknownAction.
            executeAction = false;

        } else {
            switch(actionStep) {
                case ACTION_STEP_QUESTION:
                    String question = getQuestionByActionType(action);
                    // Send the question to the user
                    messageToUser(getExpression(question));

                    // readyToExecute stays false, so nothing runs until a reply comes in through
                    // the next process call.
                    this.actionStep = ACTION_STEP_ANSWER;
                    break;
                case ACTION_STEP_ANSWER:
                    // Try to get the sentiment the user provided in order to validate the action
                    Float value = null;
                    // Asks the server for the reply's sentiment in the current language; a null
                    // packet or value leads to the keyword fallback below.
                    ResSentimentAnalysisPacket packet = Server.get().getSentimentAnalysisPacket(query, AppSettings.AssistantLanguage);
                    if(packet != null) {
                        value = packet.getValue();
                    }

                    // Check if the sentiment exists
                    if(value != null) {
                        // Exactly 0.0 counts as a refusal, like any negative value.
                        if(value > 0.0) {
                            // Positive message was detected so allow to execute the action
                            this.actionToExecute = action;
                            this.readyToExecute = true;
                            this.executeAction = true;
                        }
                        else {
                            // A negative sentiment was detected so take it as negative
                            // consideration for the user's action
                            this.readyToExecute = true;
                            // actionToExecute stays null, so execute does nothing.
                            this.executeAction = false;
                        }
                    } else {
                        // Fall back to keywords approach if the server sentiment analysis request had failed
                        String keyword = getResponseKeyword(query);
                        // Check which keyword was matching
                        if(keyword.equals(YES)) {
                            this.actionToExecute = action;
                            this.readyToExecute = true;
                            this.executeAction = true;
                        }
                        else if(keyword.equals(NO)) {
                            this.readyToExecute = true;
                            this.executeAction = false;
                        }
                    }

                    break;
            }
        }
    }
    @Override
    public boolean canExecute() {
        return readyToExecute;
    }
    @Override
    public void execute(Context context) {
        // Track the message prediction
        if (!(actionToExecute instanceof UnknownAction) && executeAction) {
            // Passes the stored trigger phrase of the confirmed action back to MessageProcessor,
            // not the user's reply.
            MessageProcessor.Instance().addMessage(actionToExecute.getTriggerPhrase());
        }
        else if (actionToExecute instanceof UnknownAction) {
            // No usable guess: passes the last query given to process together with the
            // UnknownAction.
            MessageProcessor.Instance().addMessageWithAction(query, actionToExecute);
        }
    }

    @Override
    public String executionMessage() { return null; }

    /**
     * Localized confirmation questions and yes/no words, keyed by the English constants.
     */
    public static class LanguageRomanian extends RomanianLanguage {
        public void init() {
            addTranslation(Q_CALL, "Vrei să suni pe cineva?");
            addTranslation(Q_CHANGE_LANGUAGE, "Vrei să schimbi limba?");
            addTranslation(Q_PLAY, "Vrei să redai o melodie?");
            addTranslation(Q_PLAY_NEXT, "Vrei să redai melodia următoare?");
            addTranslation(Q_PLAY_PREVIOUS, "Vrei să redai melodia anterioară?");
            addTranslation(Q_SEND_MESSAGE, "Vrei să trimiți un mesaj?");
            addTranslation(Q_READ_MESSAGE, "Vrei să citești un mesaj?");
            addTranslation(Q_NAVIGATE, "Vrei să navighezi?");

            addTranslation(YES, "da");
            addTranslation(NO, "nu");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        public void init() {
            addTranslation(Q_CALL, "Fel akarsz hívni valakit?");
            addTranslation(Q_CHANGE_LANGUAGE, "Szeretné megváltoztatni a nyelvet?");
            addTranslation(Q_PLAY, "Szeretne játszani egy dalt?");
            addTranslation(Q_PLAY_NEXT, "A következő dalt akarja lejátszani?");
            addTranslation(Q_PLAY_PREVIOUS, "Az előző dalt akarja lejátszani?");
            addTranslation(Q_SEND_MESSAGE, "Üzenetet akar küldeni?");
            addTranslation(Q_READ_MESSAGE, "Szeretne üzenetet olvasni?");
            addTranslation(Q_NAVIGATE, "Navigálni akarsz?");

            addTranslation(YES, "igen");
            addTranslation(NO, "nem");
        }
    }

    public static class LanguageGerman extends GermanLanguage {
        public void init() {
            addTranslation(Q_CALL, "Willst du jemanden anrufen?");
            addTranslation(Q_CHANGE_LANGUAGE, "Willst du die Sprache ändern?");
            addTranslation(Q_PLAY, "Willst du ein Lied spielen?");
            addTranslation(Q_PLAY_NEXT, "Willst du das nächste Lied spielen?");
            addTranslation(Q_PLAY_PREVIOUS, "Willst du das vorherige Lied spielen?");
            addTranslation(Q_SEND_MESSAGE, "Willst du eine Nachricht senden?");
            addTranslation(Q_READ_MESSAGE, "Willst du eine Nachricht lesen?");
            addTranslation(Q_NAVIGATE, "Willst du navigieren?");

            addTranslation(YES, "ja");
            addTranslation(NO, "nein");
        }
    }
}
