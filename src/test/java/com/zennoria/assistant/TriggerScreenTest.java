/*
 * An end-to-end test of the assist entry point. Building the trigger activity with ACTION_ASSIST
 * must request speech and start the service, and the service must then start listening.
 * Recognition results delivered to the recognizer are executed, and the reply is shown in the
 * trigger activity's message view. A second trigger while the service runs must not start it
 * again. assist() builds and fully sets up each trigger activity.
 */
package com.zennoria.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.zennoria.Host;
import com.zennoria.R;
import com.zennoria.assistant.speech.OSpeechManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class TriggerScreenTest {
    private final Host host = new Host().phone();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void assistStartsServiceListensAtOnceAndShowsReply() {
        host.account("Ann");
        ActivityController<AssistantTriggerActivity> trigger = assist();
        // The request flag is already set when setup() returns, before the service's loop has
        // picked it up.
        assertTrue(OSpeechManager.isSpeechRequested);
        // The service's loop takes the request: the recognizer is told to listen.
        host.until(() -> host.service != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null, 15000);

        int executed = host.executions;
        // The results arrive in a Bundle under RESULTS_RECOGNITION, as a list of candidate phrases
        // with only one entry here.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("where am i")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // The execution count was taken before the results were delivered, so the wait is for the
        // execution of this phrase.
        host.answered(executed);
        assertEquals("You are currently in Paris.",
                ((TextView) trigger.get().findViewById(R.id.assistant_message)).getText().toString());
        // The first trigger activity is torn down before the second one is built.
        trigger.pause().stop().destroy();

        // With the service running, a new trigger does not start it again.
        assist().pause().stop().destroy();
        // Null means no start intent for a service is queued on the application's shadow.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    private ActivityController<AssistantTriggerActivity> assist() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // trigger runs the same code it runs when the system launches it.
        return Robolectric.buildActivity(AssistantTriggerActivity.class, new Intent(Intent.ACTION_ASSIST)).setup();
    }
}
