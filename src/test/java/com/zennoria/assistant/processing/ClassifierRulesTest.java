/*
 * Checks the rules ActionClassifier uses to turn a message into an action: prefix precision
 * scores, picking the highest-scoring trigger phrase, breaking ties between a built-in and a
 * custom phrase, and cutting the trigger phrase off a query. Each test starts with IntentsManager
 * initialised on the host app and an empty custom-action map, so only built-in phrases and the
 * ones a test adds take part.
 */
package com.zennoria.assistant.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennoria.Host;
import com.zennoria._external.api.actions.CustomActionData;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.assistant.processing.actions.calling.StartCallAction;
import com.zennoria.assistant.processing.actions.conversation.CustomAction;
import com.zennoria.assistant.processing.actions.conversation.GreetingAction;
import com.zennoria.assistant.processing.actions.learning.PredictionAction;
import com.zennoria.assistant.processing.actions.media.PlaySongAction;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassifierRulesTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        IntentsManager.init(host.app);
        // The map is static, so it is replaced before each test to stop custom actions left by
        // another test from competing with the built-in phrases asserted here.
        IntentsManager.customActions = new HashMap<>();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void precisionAndBestBucket() {
        assertEquals(1.0, ActionClassifier.calculatePrecision("who called", "who called"), 0);
        // A two-word phrase that prefixes a four-word message scores 0.49, below the 1.0 of an
        // exact match.
        assertEquals(0.49, ActionClassifier.calculatePrecision("play song hello world", "play song"), 1e-9);
        // "playlist" begins with "play", but the match ends inside a word, so it scores zero
        // rather than a partial score.
        assertEquals(0.0, ActionClassifier.calculatePrecision("playlist", "play"), 0);

        // "play" (1/3) and "play song" (2/3) both prefix the message: the higher bucket wins.
        Action action = ActionClassifier.getInterpretedMessageAction("Play song hello");
        assertTrue(action instanceof PlaySongAction);
        assertEquals("play song", action.getTriggerPhrase());
        // When no phrase scores above zero, classification falls back to PredictionAction.
        assertTrue(ActionClassifier.getInterpretedMessageAction("playlist") instanceof PredictionAction);
    }

    @Test
    public void prefixEndingMidWordInALaterWordScoresZero() {
        // The word-boundary rule applies to every word of the phrase: "play" matches whole, yet
        // "song" ending inside "songs" still makes the whole score zero.
        assertEquals(0.0, ActionClassifier.calculatePrecision("play songs by queen", "play song"), 0);
    }

    @Test
    public void tiesGoToTheRawPhraseThenToListOrder() {
        CustomActionData data = new CustomActionData();
        data.actionName = "SALUTE";
        data.type = "direct";
        data.phrases = new String[]{"Hello"};
        IntentsManager.customActions.put(data.actionName, data);

        // The custom phrase "Hello" ties with the built-in greeting. Only "Hello", which equals
        // the custom phrase as written, goes to the custom action. "hello" and "HELLO" go to
        // GreetingAction, so an exact-case match breaks the tie first and list order, with the
        // built-in greeting ahead, decides the rest.
        assertTrue(ActionClassifier.getInterpretedMessageAction("hello") instanceof GreetingAction);
        assertTrue(ActionClassifier.getInterpretedMessageAction("Hello") instanceof CustomAction);
        assertTrue(ActionClassifier.getInterpretedMessageAction("HELLO") instanceof GreetingAction);
    }

    @Test
    public void queryWithoutTriggerPhrase() {
        Action action = new StartCallAction();
        action.setTriggerPhrase("call");
        // Matching ignores case: "Call Mom" loses both "Call" and the space after it.
        assertEquals("Mom", action.getQueryWithoutTriggerPhrase("Call Mom"));
        // A message equal to the phrase leaves an empty query, and a message that does not start
        // with the phrase comes back unchanged.
        assertEquals("", action.getQueryWithoutTriggerPhrase("call"));
        assertEquals("phone Mom", action.getQueryWithoutTriggerPhrase("phone Mom"));
        action.setTriggerPhrase("hívd");
        // "Hivd" matches the trigger "hívd", so the comparison ignores the accent as well as the
        // case.
        assertEquals("Annát", action.getQueryWithoutTriggerPhrase("Hivd Annát"));
    }
}
