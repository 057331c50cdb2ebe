/*
 * Drives the MessageProcessor singleton with addMessage followed by run, and records each callback
 * it makes to this test, which is registered as a HIGH-priority listener. User and assistant
 * events also record the host transcript size at that moment. The tests check that a pending
 * action keeps receiving the messages that follow until a message is classified anew, and that a
 * pending action whose interaction time lies 31 seconds back is dropped, so the next message gets
 * fresh classification.
 */
package com.zennoria.assistant.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zennoria.Host;
import com.zennoria.assistant.processing.actions.learning.PredictionAction;
import com.zennoria.settings.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageProcessorRulesTest implements MessageProcessorListener {
    private final Host host = new Host().phone();
    // What this HIGH listener heard; user and assistant lines carry the LOW host's line count then.
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        IntentsManager.init(host.app);
        IntentsManager.customActions = new HashMap<>();
        // Cleared in every test so runs are signed out, whatever an earlier test left in this
        // static field.
        AppSettings.API_KEY = null;
        MessageProcessor.Instance().addListener(this, MessageProcessor.ListenerPriorityLevel.HIGH);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void pendingActionTakesQueriesUntilStop() {
        send("please call mom");
        // The counts trace the ordering: the transcript is empty (0) when the user event fires and
        // holds one line (1) when the reply fires. The PredictionAction then asks for speech
        // ("listen").
        assertEquals(Arrays.asList("user please call mom 0", "start",
                "assistant " + PredictionAction.Q_CALL + " 1", "listen"), events);
        events.clear();
        send("hmm");
        // The follow-up goes to the pending action with no new "start", and the count of 2 shows
        // the two lines from the first exchange.
        assertEquals(Arrays.asList("user hmm 2", "listen"), events);
        events.clear();
        // With manual response activation, no speech request follows, so only the user event is
        // recorded.
        AppSettings.ActivateResponseManually = true;
        send("hmm");
        assertEquals(Arrays.asList("user hmm 3"), events);
        events.clear();
        // "Stop" is classified anew: a prediction that finds nothing hands it to UnknownAction.
        send("Stop");
        assertEquals(Arrays.asList("user Stop 4", "start", "end"), events);
        // Ending the action does not leave the message queue empty.
        assertFalse(MessageProcessor.Instance().messageQueueIsEmpty());
    }

    @Test
    public void staleActionIsDropped() {
        PredictionAction pending = new PredictionAction();
        // Binds the message to this particular PredictionAction and runs it, so that action
        // becomes the pending one.
        MessageProcessor.Instance().addMessageWithAction("please call mom", pending);
        MessageProcessor.Instance().run(host.app);
        // Moves its last interaction 31 seconds into the past so the next message finds it stale.
        pending.setInteractionTimeStamp(System.currentTimeMillis() - 31000);
        events.clear();
        send("who called");
        // The new message is classified from scratch as the missed-calls query, with its own start
        // and end. The count of 2 shows the two lines left by the earlier run.
        assertEquals(Arrays.asList("user who called 2", "start",
                "assistant You haven't missed any calls today. 3", "end"), events);
    }

    /**
     * Queues the message and processes it on the host app; the assertions read events right after
     * run returns.
     */
    private void send(String message) {
        MessageProcessor.Instance().addMessage(message);
        MessageProcessor.Instance().run(host.app);
    }

    @Override
    public void onMessageFromUser(String text) {
        events.add("user " + text + " " + host.transcript.size());
    }

    @Override
    public void onMessageFromAssistant(String text, String url) {
        events.add("assistant " + text + " " + host.transcript.size());
    }

    @Override
    public void onSpeechRequest() {
        events.add("listen");
    }

    @Override
    public void onActionStarted() {
        events.add("start");
    }

    @Override
    public void onActionEnded() {
        events.add("end");
    }

    @Override
    public void onProcessingStarted() {
    }

    @Override
    public void onProcessingEnded() {
    }

    @Override
    public void onExecutionStarted() {
    }

    @Override
    public void onExecutionEnded() {
    }
}
