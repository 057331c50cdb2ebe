package com.zennoria;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.google.android.material.tabs.TabLayout;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.settings.AppSettings;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a phone would, signs up, and says each message of
 * -Dsay="a|b|voice:c"; -Dscreenshot=file.png writes the chat screen at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantRun {
    private final Host host = new Host();

    @Test
    public void run() throws Exception {
        host.phone();
        host.appsPlayMedia = true;
        AssistantMainActivity activity = host.launch();

        host.until(() -> host.visible(R.id.authentication_layout), 10000);
        ((TabLayout) host.main.get().findViewById(R.id.tabLayout)).getTabAt(1).select();
        host.until(() -> host.main.get().findViewById(R.id.confirmPassword) != null, 5000);
        String email = "user" + System.currentTimeMillis() + "@example.com";
        host.type(R.id.name, "Robert");
        host.type(R.id.email, email);
        host.type(R.id.password, "secret");
        host.type(R.id.confirmPassword, "secret");
        host.main.get().findViewById(R.id.register).performClick();
        host.until(() -> host.main.get() != activity && host.visible(R.id.assisant_layout) && host.service != null, 15000);
        System.out.println("signed in: " + AppSettings.Nickname + " <" + email + ">");

        for (String message : System.getProperty("say", "hello").split("\\|")) {
            int executed = host.executions;
            if (message.startsWith("voice:")) {
                host.speak(message.substring("voice:".length()));
            } else {
                host.type(R.id.editText, message);
                host.press(R.id.keyboardLayout, Button.class);
            }
            host.answered(executed);
            for (String line : host.transcript) System.out.println(line);
            for (String text : host.spoken) System.out.println("spoken: " + text);
            for (Intent intent : host.started) {
                System.out.println("started: " + intent.getAction() + " " + intent.getDataString()
                        + (intent.getPackage() != null ? " in " + intent.getPackage() : ""));
            }
            for (String call : host.sessionCalls) System.out.println(call);
            host.transcript.clear();
            host.spoken.clear();
            host.started.clear();
            host.sessionCalls.clear();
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
        host.shutdown();
    }
}
