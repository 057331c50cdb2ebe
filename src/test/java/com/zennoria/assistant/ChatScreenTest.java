/*
 * Robolectric tests that drive the chat screen the way a user would: each test signs in and
 * launches the app through Host, waits for the chat layout and the running service, then types,
 * speaks, taps or presses back and checks the replies, transcript, list rows, toasts and dialogs
 * that result. The private helpers chat, send, listen and rows hold the shared steps. chat must
 * come first, because it is the call that makes host.main and host.service usable. Every test gets
 * a fresh Host set up with phone(), and the After method shuts it down whether the test passes or
 * fails.
 */
package com.zennoria.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.speech.SpeechRecognizer;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.zennoria.Host;
import com.zennoria.R;
import com.zennoria.assistant.processing.IntentsManager;
import com.zennoria.assistant.speech.OSpeechRecognizer;
import com.zennoria.assistant.speech.OTextToSpeech;
import com.zennoria.assistant.speech.OTextToSpeechListener;
import com.zennoria.settings.AppSettings;
import com.zennoria.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Android framework classes, so activities, views, permissions and the
 * speech and text-to-speech engines run in the JVM and are read back through their shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * JUnit makes a new instance of this class for each test method, so no two tests share a Host.
     */
    private final Host host = new Host().phone();

    @After
    public void tearDown() {
        // JUnit runs this after failing tests too, so whatever the test started through Host is
        // shut down before the next test builds its own.
        host.shutdown();
    }

    @Test
    public void launchShowsChatAndStartsService() {
        // After chat(), neither the install layout nor the sign-in layout may be showing, the
        // service's static running flag must be set, and a foreground notification must have been
        // posted.
        chat();
        assertTrue(host.visible(R.id.action_bar));
        assertFalse(host.visible(R.id.install_layout) || host.visible(R.id.authentication_layout));
        assertTrue(AssistantService.isRunning);
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        // Only types whose permissions the phone granted: Android 14 refuses the others.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                host.service.get().getForegroundServiceType());
    }

    @Test
    public void missingPermissionsAreAskedForBeforeTheChat() {
        host.account("Ann");
        // Only these two are denied. The app sorts them into two lists: the microphone is
        // mandatory, while reading contacts is optional.
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        AssistantMainActivity first = host.launch();
        // The chat layout must not appear while a mandatory permission is missing, so the test
        // waits for the install layout instead.
        host.until(() -> host.visible(R.id.install_layout), 10000);
        assertFalse(host.visible(R.id.assisant_layout) || host.visible(R.id.authentication_layout));
        ListView mandatory = first.findViewById(R.id.listview_mandatory_permissions);
        // rows() lays the list out first, because a ListView has no child rows to read until it
        // has been measured.
        assertEquals(Arrays.asList(first.getString(R.string.allow_microphone_access)), rows(mandatory, R.id.permissionName));
        assertEquals(Arrays.asList(first.getString(R.string.allow_reading_contacts)),
                rows(first.findViewById(R.id.listview_permissions), R.id.permissionName));

        // Tapping the single mandatory row must request only that row's permission, which the next
        // lines check in the last request recorded on the activity's shadow.
        mandatory.performItemClick(mandatory.getChildAt(0), 0, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The permission is granted on the application's shadow before the result is handed to the
        // activity, so any permission check that follows the result already sees it granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The wait needs a different main activity than the one launched first, together with the
        // chat layout and the service, all within a 15000 limit.
        host.until(() -> host.main.get() != first && host.visible(R.id.assisant_layout) && host.service != null, 15000);
    }

    @Test
    public void typedMessageGetsReply() {
        chat();
        // The text goes through the keyboard row's send button, and send() returns only once Host
        // counts a new execution.
        send("where am i");
        assertEquals(Arrays.asList("You are currently in Paris."), host.replies);
        // The input field must be emptied once the message is sent.
        assertEquals("", ((TextView) host.main.get().findViewById(R.id.editText)).getText().toString());
        // The rows equal the replies alone: a typed message gets no row of its own, unlike the
        // spoken one checked further down.
        assertEquals(host.replies, messages());
    }

    @Test
    public void messagesSurviveRecreation() {
        chat();
        send("where am i");
        // The rows are read before the activity is recreated and compared afterwards, so the chat
        // history must outlive the new activity instance.
        List<String> shown = messages();
        host.main.recreate();
        assertEquals(shown, messages());
        assertTrue(host.visible(R.id.messages_view));
    }

    @Test
    public void spokenMessageGetsReply() {
        chat();
        // The execution count is taken before speaking, so answered() waits for an execution that
        // comes after this message.
        int executed = host.executions;
        host.speak("where am i");
        host.answered(executed);
        // The transcript tags each turn with its speaker, while the message list shows the spoken
        // question and the reply as two rows.
        assertEquals(Arrays.asList("user: where am i", "assistant: You are currently in Paris."), host.transcript);
        assertEquals(Arrays.asList("where am i", "You are currently in Paris."), messages());
        // Once the reply is in, the recognition view gives way to the input row again.
        assertTrue(host.visible(R.id.inputLayout));
        assertFalse(host.visible(R.id.recognition_view));
    }

    @Test
    public void recognizerKeepsListeningRetriesShortSilenceAndReportsErrors() {
        chat();
        SpeechRecognizer recognizer = listen();
        // A second activation while listening leaves the running recognizer alone.
        host.service.get().startSpeechListening();
        // Comparing references shows that no new recognizer was created and the running one was
        // not destroyed.
        assertSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(shadowOf(recognizer).isDestroyed());

        // The loop makes MAX_RETRY_COUNT + 1 rounds of speech that ends with no results. Every
        // round but the last must create a fresh recognizer for a retry. The last one gives up.
        // With a count of 2, for example, there are three rounds and two new recognizers.
        for (int i = 0; i <= OSpeechRecognizer.MAX_RETRY_COUNT; i++) {
            assertTrue(host.visible(R.id.recognition_view));
            // The start of speech is reported straight to the app's singleton, while the end of
            // speech goes through the shadow so that the app's listener receives it.
            OSpeechRecognizer.getInstance().onBeginningOfSpeech();
            shadowOf(recognizer).triggerOnEndOfSpeech();
            assertTrue(shadowOf(recognizer).isDestroyed());
            if (i < OSpeechRecognizer.MAX_RETRY_COUNT) {
                assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
                recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            }
        }
        // Only after the last retry does the no-speech toast appear and the input row come back.
        assertEquals(host.app.getString(R.string.noSpeechDetectedError), ShadowToast.getTextOfLatestToast());
        assertInputRowBack();

        // A recognizer error ends the listening at once, with no retry, and its code is turned
        // into a readable toast.
        shadowOf(listen()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertInputRowBack();
        // Neither the retries nor the error add anything to the transcript, because no speech was
        // ever recognized.
        assertEquals(Collections.emptyList(), host.transcript);
    }

    @Test
    public void replyIsSpokenAndVisualizerStopsIt() {
        AssistantMainActivity main = chat();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but must report its result back to the test.
        boolean[] stoppedAtOnce = new boolean[1];
        OTextToSpeech.Instance().addListener(new OTextToSpeechListener() {
            @Override
            public void onSpeechStarted() {
                // The click lands while the reply is starting to be spoken, and the flag records
                // whether that same click both stopped and shut down the engine and cleared the
                // speaking state before returning.
                main.findViewById(R.id.recognition_view).performClick();
                ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
                stoppedAtOnce[0] = tts.isStopped() && tts.isShutdown() && !OTextToSpeech.isSpeaking();
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onSpeechEnded() {
            }

            @Override
            public void onError(int errorCode) {
            }
        });
        send("where am i");
        // The reply handed to the engine is the same text the chat shows.
        assertEquals(Arrays.asList("You are currently in Paris."), host.spoken);
        assertTrue(stoppedAtOnce[0]);
    }

    @Test
    public void hintAndKeyboardButtonsToggleTheirViews() {
        AssistantMainActivity main = chat();
        ImageButton toggle = main.findViewById(R.id.action_hints_toggle_button);
        // The hints start out shown, so the first click hides them and the second shows them
        // again. In each round the arrow icon and the saved setting must follow the new state.
        for (boolean shown : new boolean[]{false, true}) {
            toggle.performClick();
            assertEquals(shown, host.visible(R.id.actions_hints_view));
            assertEquals(shown ? R.drawable.ic_toggle_actions_arrow_up : R.drawable.ic_toggle_actions_arrow_down,
                    shadowOf(toggle.getDrawable()).getCreatedFromResId());
            assertEquals(shown, AppSettings.getShowActionHints(host.app));

            // The keyboard press in the first round shows the keyboard layout and the one in the
            // second round leaves it hidden, so each round expects the opposite of the hint state.
            host.press(R.id.inputLayout, Button.class);
            assertEquals(!shown, host.visible(R.id.keyboardLayout));
        }
    }

    @Test
    public void answerWithUrlShowsWebResult() {
        AssistantMainActivity main = chat();
        // The setting is turned on after the chat is already open, so the screen must pick it up
        // while it is running.
        AppSettings.setUseWebResults(true, host.app);
        send("what is the capital of France");
        // The newest URL Host recorded must be the last one the WebView loaded, and the web result
        // must take the place of both the messages and the hints.
        String url = host.urls.get(host.urls.size() - 1);
        assertNotNull(url);
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.webresult)).getLastLoadedUrl());
        assertTrue(host.visible(R.id.webresult));
        assertFalse(host.visible(R.id.messages_view) || host.visible(R.id.actions_hints_view));
    }

    @Test
    public void backAsksBeforeLeavingAndMenuOpensSettings() {
        AssistantMainActivity main = chat();
        // Back does not leave at once: it opens a dialog that asks whether to keep the app running
        // in the background.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.qKeepInBackground), shadowOf(dialog).getMessage().toString());
        // The positive answer moves the task to the back but does not finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        // A plain MenuBuilder lets the activity fill its options menu with no toolbar on screen,
        // so the settings item can be selected directly.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        host.step();
        // The newest intent Host recorded must target the settings activity.
        assertEquals(SettingsActivity.class.getName(), host.started.get(host.started.size() - 1).getComponent().getClassName());
    }

    /**
     * Signs in, launches the app and waits for the chat screen and the service's first sync.
     */
    private AssistantMainActivity chat() {
        host.account("Ann");
        host.launch();
        // All three conditions must hold at the same time, within a 15000 limit. host.main is only
        // read after this wait.
        host.until(() -> host.visible(R.id.assisant_layout) && host.service != null
                && IntentsManager.customActions != null, 15000);
        return host.main.get();
    }

    private void send(String text) {
        // The count is read before typing, so the wait in answered() is for this message's
        // execution and not an earlier one.
        int executed = host.executions;
        host.type(R.id.editText, text);
        host.press(R.id.keyboardLayout, Button.class);
        host.answered(executed);
    }

    /**
     * Presses the microphone button and returns the recognizer the app starts.
     */
    private SpeechRecognizer listen() {
        // The previous recognizer is kept so the wait ends only on a different instance. Because
        // the test compares references, a null before the first recognizer works too.
        SpeechRecognizer previous = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        host.press(R.id.inputLayout, ImageButton.class);
        host.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != previous, 5000);
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    private void assertInputRowBack() {
        // After host.step(), listening must be off and the input row back in place of the
        // recognition view.
        host.step();
        assertFalse(OSpeechRecognizer.isListening());
        assertTrue(host.visible(R.id.inputLayout));
        assertFalse(host.visible(R.id.recognition_view));
    }

    private List<String> messages() {
        // Each row's message body text, in list order.
        return rows(host.main.get().findViewById(R.id.messages_view), R.id.message_body);
    }

    /**
     * Lays the list out as the screen would and reads the given text of each row.
     */
    private static List<String> rows(ListView list, int textId) {
        // A ListView only creates child views for the rows that fit its laid-out size. An exact
        // 480 by 4000 area holds every row these tests produce, and any row past that height would
        // simply not be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row layout must contain a TextView with the given id, or the cast or the
            // lookup fails.
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }
}
