/*
 * Matches a user message to an action by simple prefix scoring. Every built-in action and every
 * custom action from IntentsManager is scored against its trigger phrases for the current
 * language. The actions are grouped in a TreeMap keyed by their best score, and one action is
 * picked from the highest group. When nothing scores above zero, a PredictionAction is used
 * instead. IntentsManager must be initialised and its custom actions loaded first, and each call
 * builds fresh action instances.
 */
package com.zennoria.assistant.processing;

import com.zennoria._external.api.actions.CustomActionData;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.assistant.processing.actions.app.OpenAppAction;
import com.zennoria.assistant.processing.actions.calling.MissedCallsAction;
import com.zennoria.assistant.processing.actions.calling.StartCallAction;
import com.zennoria.assistant.processing.actions.conversation.CustomAction;
import com.zennoria.assistant.processing.actions.conversation.GreetingAction;
import com.zennoria.assistant.processing.actions.conversation.InfoQuestionAction;
import com.zennoria.assistant.processing.actions.conversation.NothingAction;
import com.zennoria.assistant.processing.actions.conversation.SkillQuestionAction;
import com.zennoria.assistant.processing.actions.language.ChangeLanguageAction;
import com.zennoria.assistant.processing.actions.learning.PredictionAction;
import com.zennoria.assistant.processing.actions.media.CurrentSongAction;
import com.zennoria.assistant.processing.actions.media.PauseMusicAction;
import com.zennoria.assistant.processing.actions.media.PlayMusicAction;
import com.zennoria.assistant.processing.actions.media.PlayNextResultAction;
import com.zennoria.assistant.processing.actions.media.PlayNextSongAction;
import com.zennoria.assistant.processing.actions.media.PlayPreviousResultAction;
import com.zennoria.assistant.processing.actions.media.PlayPreviousSongAction;
import com.zennoria.assistant.processing.actions.media.PlaySongAction;
import com.zennoria.assistant.processing.actions.media.PlayVideoAction;
import com.zennoria.assistant.processing.actions.media.VolumeAdjustAction;
import com.zennoria.assistant.processing.actions.media.VolumeLowerAction;
import com.zennoria.assistant.processing.actions.media.VolumeRaiseAction;
import com.zennoria.assistant.processing.actions.messaging.ReadMessageAction;
import com.zennoria.assistant.processing.actions.messaging.ReadMessagesAction;
import com.zennoria.assistant.processing.actions.messaging.SendMessageAction;
import com.zennoria.assistant.processing.actions.navigation.MyLocationAction;
import com.zennoria.assistant.processing.actions.navigation.NavigateAction;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/*
    Class that uses a simple NLU algorithm to classify user queries.
 */
public class ActionClassifier
{

    // Calculate precision
    public static double calculatePrecision(String wordsString, String triggerPhraseString)
    {

        // An exact match scores 1.0, above any partial score, which is at most 0.99 after the
        // subtraction below.
        if (wordsString.equalsIgnoreCase(triggerPhraseString)) {

            return 1.0;
        }


        String[] words = wordsString.split(" ");
        String[] triggerPhraseWords = triggerPhraseString.split(" ");
        int wordCount = words.length;
        int triggerPhraseWordCount = triggerPhraseWords.length;

        // Guard against an empty word list
        if (wordCount == 0) {

            // split drops trailing empty strings, so a message made only of spaces yields zero
            // words.
            return 1.0;
        }

        // Shorter messages beyond the trigger score higher, e.g. trigger "play song" (2 words)
        // against "play song hello" (3 words) gives 2/3 ≈ 0.667, then 0.657 after the subtraction.
        double precision = (double) triggerPhraseWordCount / wordCount;

        // Rejects prefixes that end mid-word, e.g. message "playlist" against trigger "play"
        // scores 0: the phrase's last word must be a whole word of the message.
        int lastTriggerWordIndex = triggerPhraseWordCount - 1;
        // This relies on the caller's startsWith check to keep the trigger's last index within the
        // message's words.
        if (words[lastTriggerWordIndex].equals(triggerPhraseWords[lastTriggerWordIndex])) {

            return precision - 0.01;
        }
        else {

            return 0;
        }
    }


    // Get precision map for all intents given a message
    public static TreeMap<Double, List<Action>> getPrecisionMap(String message)
    {

        // The insertion order matters: actions with equal scores share a list in this order, and
        // the first one is the fallback pick.
        List<Action> actions = new ArrayList<>();
        actions.add(new OpenAppAction());
        actions.add(new NavigateAction());
        actions.add(new MyLocationAction());
        actions.add(new PlayVideoAction());
        actions.add(new PlaySongAction());
        actions.add(new PlayMusicAction());
        actions.add(new PauseMusicAction());
        actions.add(new PlayNextSongAction());
        actions.add(new PlayPreviousSongAction());
        actions.add(new PlayNextResultAction());
        actions.add(new PlayPreviousResultAction());
        actions.add(new CurrentSongAction());
        actions.add(new SendMessageAction());
        actions.add(new ReadMessageAction());
        actions.add(new ReadMessagesAction());
        actions.add(new StartCallAction());
        actions.add(new MissedCallsAction());
        actions.add(new ChangeLanguageAction());
        actions.add(new InfoQuestionAction());
        actions.add(new VolumeAdjustAction());
        actions.add(new VolumeRaiseAction());
        actions.add(new VolumeLowerAction());
        actions.add(new SkillQuestionAction());
        actions.add(new GreetingAction());
        actions.add(new NothingAction());

        // customActions must already be filled by IntentsManager.initCustomActions, or this loop
        // throws.
        for (CustomActionData customActionData: IntentsManager.customActions.values()) {

           actions.add(new CustomAction(customActionData));
        }

        TreeMap<Double, List<Action>> precisionMap = new TreeMap<>();

        for (Action action : actions) {

            List<String> triggerPhrases = IntentsManager.getTriggerPhrases(
                    action.intentName(), AppSettings.AssistantLanguage);
            // It starts at 0, so an action with no phrases, or with no phrase that prefixes the
            // message, lands in the 0 bucket.
            double maxPrecision = 0;

            for (String triggerPhraseString : triggerPhrases) {

                String normalizedMessage = StringUtil.normalize(message).toLowerCase();
                String normalizedTriggerPhraseString = StringUtil.normalize(
                        triggerPhraseString).toLowerCase();

                // Both sides are normalized and lower-cased, so the prefix test ignores case and
                // whatever StringUtil.normalize strips.
                if (normalizedMessage.startsWith(normalizedTriggerPhraseString)) {

                    double precision = calculatePrecision(normalizedMessage,
                            normalizedTriggerPhraseString);

                    if (precision > maxPrecision) {

                        maxPrecision = precision;
                        // Only a strictly higher score replaces the phrase, so among equal scores
                        // the first phrase wins; the stored phrase is the raw one, not the
                        // normalized one.
                        action.setTriggerPhrase(triggerPhraseString);
                    }
                }
            }

            // Keys are exact doubles, so only actions with identical scores share a list.
            if (!precisionMap.containsKey(maxPrecision)) {

                precisionMap.put(maxPrecision, new ArrayList<>());
            }

            precisionMap.get(maxPrecision).add(action);
        }

        return precisionMap;

    }


    // Get the highest precising action based on the words
    public static Action getInterpretedMessageAction(String message)
    {

        // Loop through all actions
        TreeMap<Double, List<Action>> precisionMap = getPrecisionMap(message);
        Action mostPreciseAction;
        // The map is never empty because the built-in actions are always added, so lastEntry holds
        // the highest score.
        double highestPrecision = precisionMap.lastEntry().getKey();

        if (highestPrecision > 0) {

            mostPreciseAction = null;
            List<Action> actions = precisionMap.get(highestPrecision);

            if (actions.size() > 0) {

                for (Action action : actions) {

                    // Every action in a bucket above zero had setTriggerPhrase called, so this is
                    // non-null. It compares the raw phrase with the raw message, so an action
                    // whose phrase is exactly the message wins a tie.
                    if (action.getTriggerPhrase().equals(message)) {

                        mostPreciseAction = action;
                        break;
                    }
                }

                if (mostPreciseAction == null) {

                    mostPreciseAction = actions.get(0);
                }
            }
        }
        else {

            // Prediction action, AI scripted actions
            mostPreciseAction = new PredictionAction();
        }

        return mostPreciseAction;
    }
}
