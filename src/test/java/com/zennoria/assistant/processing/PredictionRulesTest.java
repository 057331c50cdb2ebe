/*
 * Checks PredictionAction, both its scoring helpers and the whole confirm-or-cancel dialogue it
 * runs when a message only partly matches an action. The helper tests cover word similarity,
 * counts of matching words and the precision threshold. The dialogue runs through MessageProcessor
 * and is read back from the host transcript, whose lines carry "user: " or "assistant: " prefixes.
 * Both keyword answers (signed out) and sentiment answers (signed in) are covered.
 */
package com.zennoria.assistant.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennoria.Host;
import com.zennoria.assistant.processing.actions.learning.PredictionAction;
import com.zennoria.assistant.processing.actions.unknown.UnknownAction;
import com.zennoria.settings.AppSettings;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PredictionRulesTest {
    /**
     * The transcript line written when a prediction asks whether to send a message.
     */
    private static final String QUESTION = "assistant: " + PredictionAction.Q_SEND_MESSAGE;
    private final Host host = new Host().phone();

    @Before
    public void setUp() {
        IntentsManager.init(host.app);
        IntentsManager.customActions = new HashMap<>();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void scoringRules() {
        PredictionAction prediction = new PredictionAction();
        // The score is the same in either order.
        assertEquals(80.0, prediction.calculateWordsMatchingPercentage("call", "calls"), 1e-9);
        assertEquals(80.0, prediction.calculateWordsMatchingPercentage("calls", "call"), 1e-9);
        // Words that differ in their first letter score zero even with three letters in common.
        assertEquals(0.0, prediction.calculateWordsMatchingPercentage("call", "ball"), 0);
        // "calls" covers 80% of "call", "calling" only 57%.
        assertEquals(1, prediction.getMatchingWordsCount("calls calling", "call"));
        // Every occurrence counts, so "call" appearing twice gives 2.
        assertEquals(2, prediction.getMatchingWordsCount("call me call", "call"));
        // Two of three phrase words pass the threshold, while one of two words (50%) does not.
        assertTrue(prediction.validatePrecisionAccuracy(2, "send message to"));
        assertFalse(prediction.validatePrecisionAccuracy(1, "read message"));
    }

    @Test
    public void keywordsDecideWithoutSentiment() {
        // Signed out: the server gives no sentiment.
        AppSettings.API_KEY = null;
        send("please message ann");
        assertEquals(QUESTION, lastLine());
        send("no");
        // "no" cancels the prediction and nothing is queued.
        assertTrue(MessageProcessor.Instance().messageQueueIsEmpty());

        send("please message ann");
        assertEquals(QUESTION, lastLine());
        // An answer that is neither yes nor no gets no reply: the last line stays the user's and
        // the question stays pending.
        send("hmm");
        assertEquals("user: hmm", lastLine());
        send("yes");
        assertConfirmed("yes");
    }

    @Test
    public void sentimentDecides() {
        // Signed in, the server's sentiment decides answers such as "nah" and "sure".
        host.account("Ann");
        send("please message ann");
        send("nah");
        assertTrue(MessageProcessor.Instance().messageQueueIsEmpty());

        send("please message ann");
        assertEquals(QUESTION, lastLine());
        send("sure");
        assertConfirmed("sure");
    }

    @Test
    public void weakPredictionFallsBackToUnknown() {
        // Best guess "read message" matches one of its two words: 50% is not enough.
        send("please read ann");
        assertEquals("user: please read ann", lastLine());
        // The fallback reply appears only after a second run.
        MessageProcessor.Instance().run(host.app);
        assertEquals("assistant: " + UnknownAction.R_REPHRASE, lastLine());
    }

    private void send(String message) {
        MessageProcessor.Instance().addMessage(message);
        MessageProcessor.Instance().run(host.app);
    }

    private String lastLine() {
        return host.transcript.get(host.transcript.size() - 1);
    }

    // The confirmed action's shortest best phrase is queued as the next message.
    private void assertConfirmed(String answer) {
        // Runs the queued follow-up, then checks the line right after the last time the user gave
        // this answer.
        MessageProcessor.Instance().run(host.app);
        assertEquals("user: message", host.transcript.get(host.transcript.lastIndexOf("user: " + answer) + 1));
    }
}
