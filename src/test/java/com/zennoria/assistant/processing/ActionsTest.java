package com.zennoria.assistant.processing;

import static org.junit.Assert.assertEquals;

import com.zennoria.Host;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private final Host host = new Host().phone();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void missedCalls() {
        host.account("Ann").service();
        assertEquals(Arrays.asList("You haven't missed any calls today."), host.say("who called"));
    }

    @Test
    public void currentLocation() {
        host.account("Ann").service();
        assertEquals(Arrays.asList("You are currently in Paris."), host.say("where am i"));
    }
}
