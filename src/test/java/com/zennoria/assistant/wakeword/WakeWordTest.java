/*
 * Checks the wake-word path of the running service: turning voice activation off and on after
 * startup still leaves commands answered, and a wake-word detection starts speech recognition.
 */
package com.zennoria.assistant.wakeword;

import static org.junit.Assert.assertEquals;

import com.zennoria.Host;
import com.zennoria.assistant.ServiceFeaturesTest;
import com.zennoria.settings.AppSettings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    private final Host host = new Host().phone();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void refusedEngineLeavesServiceWorking() {
        AppSettings.setUseVoiceActivation(true, host.app);
        host.account("Ann").service();
        // Toggling activation while the service runs must not stop the service from answering the
        // query below.
        AppSettings.setUseVoiceActivation(false, host.app);
        AppSettings.setUseVoiceActivation(true, host.app);
        assertEquals(Arrays.asList("You haven't missed any calls today."), host.say("who called"));
    }

    @Test
    public void detectedWakeWordStartsListening() {
        host.account("Ann").service();
        // Invokes the callback directly with 0, as the engine would on a detection. The test then
        // polls for up to 10 seconds until ServiceFeaturesTest reports that the recognizer has
        // started.
        OWakeWordRecognizer.get().wakeWordCallback.invoke(0);
        host.until(ServiceFeaturesTest::recognizerStarted, 10000);
    }
}
