package com.zennoria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.material.tabs.TabLayout;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.assistant.processing.MessageProcessorListener;
import com.zennoria.settings.AppSettings;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Starts the app under Robolectric as a phone would, signs up, and says each message of
 * -Dsay="a|b|voice:c"; -Dscreenshot=file.png writes the chat screen at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantRun {
    private final Host host = new Host();
    private int executions;

    @Test
    public void run() throws Exception {
        Host.backend();
        host.phone();
        AssistantMainActivity activity = host.launch();

        host.until(() -> visible(R.id.authentication_layout), 10000);
        ((TabLayout) host.main.get().findViewById(R.id.tabLayout)).getTabAt(1).select();
        host.until(() -> host.main.get().findViewById(R.id.confirmPassword) != null, 5000);
        String email = "user" + System.currentTimeMillis() + "@example.com";
        type(R.id.name, "Robert");
        type(R.id.email, email);
        type(R.id.password, "secret");
        type(R.id.confirmPassword, "secret");
        host.main.get().findViewById(R.id.register).performClick();
        host.until(() -> host.main.get() != activity && visible(R.id.assisant_layout) && host.service != null, 15000);
        System.out.println("signed in: " + AppSettings.Nickname + " <" + email + ">");

        MessageProcessor.Instance().addListener(listener, MessageProcessor.ListenerPriorityLevel.LOW);
        for (String message : System.getProperty("say", "hello").split("\\|")) {
            int before = executions;
            if (message.startsWith("voice:")) {
                speak(message.substring("voice:".length()));
            } else {
                type(R.id.editText, message);
                child((ViewGroup) host.main.get().findViewById(R.id.keyboardLayout), Button.class).performClick();
            }
            host.until(() -> executions > before && MessageProcessor.Instance().messageQueueIsEmpty()
                    && !MessageProcessor.Instance().isProcessing(), 30000);
            for (int i = 0; i < 10; i++) {
                host.step();
                Thread.sleep(30);
            }
            for (String text : host.spoken) System.out.println("spoken: " + text);
            for (Intent intent : host.started) {
                System.out.println("started: " + intent.getAction() + " " + intent.getDataString()
                        + (intent.getPackage() != null ? " in " + intent.getPackage() : ""));
            }
            host.spoken.clear();
            host.started.clear();
        }

        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            View root = host.main.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + screenshot);
        }
        MessageProcessor.Instance().removeListener(listener);
        host.shutdown();
    }

    /**
     * Presses the microphone button and lets the recognizer hear text.
     */
    private void speak(String text) {
        SpeechRecognizer previous = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        child((ViewGroup) host.main.get().findViewById(R.id.inputLayout), ImageButton.class).performClick();
        host.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != previous, 5000);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    private boolean visible(int id) {
        View view = host.main.get().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private void type(int id, String text) {
        ((EditText) host.main.get().findViewById(id)).setText(text);
    }

    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private final MessageProcessorListener listener = new MessageProcessorListener() {
        @Override
        public void onMessageFromUser(String text) {
            System.out.println("user: " + text);
        }

        @Override
        public void onMessageFromAssistant(String text, String url) {
            System.out.println("assistant: " + text + (url != null ? " [" + url + "]" : ""));
        }

        @Override
        public void onExecutionEnded() {
            executions++;
        }

        @Override
        public void onSpeechRequest() {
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
        public void onActionStarted() {
        }

        @Override
        public void onActionEnded() {
        }
    };
}
