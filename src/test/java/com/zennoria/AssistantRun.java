/*
 * Drives one scripted session of the whole app under Robolectric, with Host standing in for
 * Android and the phone around it. Device state and phone data are set up before the launch, then
 * the sign-up form is filled and submitted, and only once the service runs and the chat screen is
 * shown are the messages sent. Each message is sent and awaited through Host, and what followed is
 * printed and cleared before the next, so each block of output belongs to one message. The output
 * goes to standard out for a person or script to read, not to assertions.
 */
package com.zennoria;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;

import com.google.android.material.tabs.TabLayout;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.assistant.processing.actions.app.OpenAppAction;
import com.zennoria.settings.AppSettings;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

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
        // Must come before launch: it starts the backend and sets the addresses and grants the app
        // reads while starting.
        host.phone();
        phoneState();
        host.appsPlayMedia = true;
        AssistantMainActivity activity = host.launch();

        host.until(() -> host.visible(R.id.authentication_layout), 10000);
        ((TabLayout) host.main.get().findViewById(R.id.tabLayout)).getTabAt(1).select();
        host.until(() -> host.main.get().findViewById(R.id.confirmPassword) != null, 5000);
        // The time in the address gives each run a new account, as the backend lives for the whole
        // JVM.
        String email = "user" + System.currentTimeMillis() + "@example.com";
        host.type(R.id.name, "Robert");
        host.type(R.id.email, email);
        host.type(R.id.password, "secret");
        host.type(R.id.confirmPassword, "secret");
        host.main.get().findViewById(R.id.register).performClick();
        // Signing in restarts the chat screen, so the wait needs a new activity instance, not the
        // launched one, and the service that Host.step starts when the app asks for it.
        host.until(() -> host.main.get() != activity && host.visible(R.id.assisant_layout) && host.service != null, 15000);
        System.out.println("signed in: " + AppSettings.Nickname + " <" + email + ">");

        AudioManager audio = host.app.getSystemService(AudioManager.class);
        // split takes a regex, so the bar is escaped; without -Dsay one message, "hello", is sent.
        for (String message : System.getProperty("say", "hello").split("\\|")) {
            // Taken before sending, so answered waits for an execution that this message caused
            // and not an earlier one.
            int executed = host.executions;
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (message.startsWith("voice:")) {
                host.speak(message.substring("voice:".length()));
            } else {
                host.type(R.id.editText, message);
                // Clicks the first Button under keyboardLayout, taken to be the send button.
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
            ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
            if (sms.getLastSentTextMessageParams() != null) {
                System.out.println("sms to " + sms.getLastSentTextMessageParams().getDestinationAddress()
                        + ": " + sms.getLastSentTextMessageParams().getText());
                // Cleared so the next message does not print the same SMS again.
                sms.clearLastSentTextMessageParams();
            }
            // Printed only on change, e.g. 5 of 15 after a volume command.
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
                System.out.println("volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " of "
                        + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }
            // The replies and urls lists are never printed, so they are left to grow.
            host.transcript.clear();
            host.spoken.clear();
            host.started.clear();
            host.sessionCalls.clear();
        }

        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            View root = host.main.get().getWindow().getDecorView();
            // Uses the decor view's laid-out size; a zero width or height would make createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + screenshot);
        }
        host.shutdown();
    }

    /**
     * A few contacts, two unread SMS, a missed call, and the apps the assistant opens installed.
     */
    private void phoneState() {
        long now = System.currentTimeMillis();
        PhoneData.install();
        PhoneData.contact("Maria Garcia", "+4915111111111");
        PhoneData.contact("Mario Rossi", "+390612345678");
        // A contact with no number, for requests that need one.
        PhoneData.contact("Zed Nonumber");
        // 2 * 3600000 ms puts this message two hours back, older than the one below it.
        PhoneData.sms("+4915111111111", "Dinner at eight?", now - 2 * 3600000, false);
        PhoneData.sms("+390612345678", "Ciao, call back", now - 3600000, false);
        PhoneData.call("Mario Rossi", CallLog.Calls.MISSED_TYPE, now - 3 * 3600000);
        OpenAppAction openApp = new OpenAppAction();
        for (String app : new String[]{"Youtube Music", "Youtube", "Maps", "Waze", "Messages", "Whatsapp", "Messenger"}) {
            // The app's own query lookup gives each package, so the names match what the assistant
            // will ask for.
            String packageName = openApp.getAppPackageNameFromQuery(app);
            ComponentName launcher = new ComponentName(packageName, packageName + ".Launcher");
            // A launcher activity with a MAIN and LAUNCHER filter lets the package manager resolve
            // the launch intent for each package.
            shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        }
    }
}
