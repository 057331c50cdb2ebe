/*
 * Checks that OSpeechRecognizer drops a result arriving within two seconds of the previous one.
 * Results are delivered through Robolectric's shadow speech recognizer, and this test, as the
 * listener, collects their texts in heard.
 */
package com.zennoria.assistant.speech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.zennoria.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerRulesTest implements OSpeechRecognizerListener {
    private final Host host = new Host().phone();
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void resultWithinTwoSecondsOfTheLastIsDropped() {
        OSpeechRecognizer.init(host.app);
        OSpeechRecognizer.addListener(this);
        hear("call mom");
        // The second result comes at once, so it is dropped.
        hear("call mom");
        assertEquals(Arrays.asList("call mom"), heard);
        // 2.1 seconds is just past the two-second window, so the next result is passed on.
        Host.sleep(2100);
        hear("call dad");
        assertEquals(Arrays.asList("call mom", "call dad"), heard);
    }

    // Starts listening (ignored while a session is still open) and lets the recognizer deliver text.
    private void hear(String text) {
        OSpeechRecognizer.start();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        // Delivers to the most recently created recognizer; the helper relies on that being the
        // one OSpeechRecognizer uses.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Override
    public void onSpeechResult(OSpeechResult result) {
        heard.add(result.getText());
    }

    @Override
    public void onSpeechStart() {
    }

    @Override
    public void onSpeechStarted() {
    }

    @Override
    public void onSpeechStop() {
    }

    @Override
    public void onSpeechEnded() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }
}
