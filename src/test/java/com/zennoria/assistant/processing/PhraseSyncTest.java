/*
 * Checks how intent trigger phrases and custom actions reach the phone: a first sync, started when
 * an account runs the service, and IntentsManager.updateDB applied directly to the local phrase
 * database.
 */
package com.zennoria.assistant.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennoria.Host;
import com.zennoria._external.api.ApiConnector;
import com.zennoria._external.api.actions.IntentPhraseResult;
import com.zennoria.settings.AppSettings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhraseSyncTest {
    private final Host host = new Host().phone();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void firstSyncTakesServerPhrasesAndCustomActions() {
        // Signing in and starting the service runs the sync. Afterwards the stored intents DB
        // version equals the one the server reports, and phrases in other languages are present.
        host.account("Ann").service();
        assertEquals(ApiConnector.get().getIntentDBVersion().version, AppSettings.getIntentsDBVersion(host.app));
        assertTrue(IntentsManager.getTriggerPhrases("MISSED_CALLS", "de-DE").contains("wer hat angerufen"));
        // Synced custom actions answer spoken commands: one gives a fixed reply, the other replies
        // with the words of the whole message in reverse order, trigger words included.
        assertEquals(Arrays.asList("Small steps, every day."), host.say("say the team motto"));
        assertEquals(Arrays.asList("two one words reverse"), host.say("reverse words one two"));
    }

    /**
     * Builds one phrase record shaped like an entry in the server's intent phrase list.
     */
    private static IntentPhraseResult phrase(String intentName, String languageIso, String text) {
        IntentPhraseResult result = new IntentPhraseResult();
        result.intentName = intentName;
        result.languageIso = languageIso;
        result.phrase = text;
        return result;
    }

    @Test
    public void updateDBKeepsUnchangedInsertsNewAndRemovesStale() {
        IntentsManager.init(host.app);
        IntentsManager.updateDB(Arrays.asList(phrase("MISSED_CALLS", "en-US", "who called"),
                phrase("MISSED_CALLS", "de-DE", "wer hat angerufen")));
        // After the update the database holds exactly these two phrases, grouped by intent and
        // then by language, so any phrase not in the list has been removed.
        assertEquals(Map.of("MISSED_CALLS", Map.of("en-US", List.of("who called"), "de-DE", List.of("wer hat angerufen"))),
                IntentsManager.databaseHelper.getAllIntentPhrases());
    }
}
