/*
 * End-to-end tests of the assistant's commands. Each test signs in and starts the service through
 * Host, then sends utterances with host.say and compares the list of replies that comes back.
 * PhoneData fills the contact, call log and SMS providers before the service starts. PhoneGeocoder
 * supplies the city name. The intents the app starts are read from host.started through
 * lastStarted and assertStarted. Several tests are dialogs, in which an answer given in one say
 * call is read as the reply to the question asked in the call before it.
 */
package com.zennoria.assistant.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.provider.CallLog;
import android.telephony.SmsManager;

import com.zennoria.Host;
import com.zennoria.PhoneData;
import com.zennoria.PhoneGeocoder;
import com.zennoria.settings.AppSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private static final String YOUTUBE = "com.google.android.youtube";
    /**
     * One hour in milliseconds: 3600 × 1000 = 3,600,000.
     */
    private static final long HOUR = 3600 * 1000;

    private final Host host = new Host().phone();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void missedCalls() {
        host.account("Ann").service();
        // No call rows were added in this test, so the answer is that none were missed today.
        assertEquals(Arrays.asList("You haven't missed any calls today."), host.say("who called"));
    }

    @Test
    public void missedCallOfTheLastDayIsNamed() {
        long now = System.currentTimeMillis();
        // The data is installed before the service starts.
        PhoneData.install();
        PhoneData.call("Robert Smith", CallLog.Calls.MISSED_TYPE, now - 2 * HOUR);
        PhoneData.call("Ann Lee", CallLog.Calls.MISSED_TYPE, now - 25 * HOUR);
        PhoneData.call("Carl Moss", CallLog.Calls.INCOMING_TYPE, now - HOUR);
        host.account("Ann").service();
        // Only the missed call from 2 hours ago is named. The missed call from 25 hours ago is
        // outside the last day, and the call from 1 hour ago has the incoming type.
        assertEquals(Arrays.asList("You have missed calls from: \nRobert Smith"), host.say("who called"));
    }

    @Test
    public void currentLocation() {
        host.account("Ann").service();
        assertEquals(Arrays.asList("You are currently in Paris."), host.say("where am i"));

        // The geocoder's city is static, so the finally block puts it back even if the check
        // fails, and later tests still see the default city.
        PhoneGeocoder.city = null;
        try {
            assertEquals(Arrays.asList("Sorry, I can not identify the location."), host.say("where am i"));
        } finally {
            PhoneGeocoder.city = "Paris";
        }
        LocationManager locationManager = host.app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // With no last known position the answer is the same failure reply as with no city name.
        assertEquals(Arrays.asList("Sorry, I can not identify the location."), host.say("where am i"));
    }

    @Test
    public void openApp() {
        ComponentName youtube = new ComponentName(YOUTUBE, YOUTUBE + ".HomeActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(youtube);
        // Registering the launcher filter is what makes the package count as an installed app that
        // can be opened.
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(youtube, launcher);
        host.account("Ann").service();

        // Opening a known app gives no spoken reply and starts its launcher component.
        assertEquals(Collections.emptyList(), host.say("open youtube"));
        assertEquals(youtube, lastStarted().getComponent());
        assertEquals(Arrays.asList("I currently do not support that app."), host.say("open snapchat"));
        // The unsupported app starts nothing, so only the first intent was recorded.
        assertEquals(1, host.started.size());
    }

    @Test
    public void navigate() {
        host.account("Ann").service();
        assertEquals(Arrays.asList("Started navigation on Waze"), host.say("navigate to paris on waze"));
        // The two navigation apps are given different URL forms: one with ll and navigate=yes, the
        // other a navigation scheme with q. Both carry the coordinates with six decimals.
        assertStarted("com.waze", "https://waze.com/ul?ll=48.856600,2.352200&navigate=yes");

        // Near Dallas, the nearest Paris is the one in Texas.
        Location dallas = new Location(LocationManager.GPS_PROVIDER);
        dallas.setLatitude(32.7767);
        dallas.setLongitude(-96.797);
        shadowOf(host.app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, dallas);
        assertEquals(Arrays.asList("Started navigation on Maps"), host.say("navigate to paris on maps"));
        assertStarted("com.google.android.apps.maps", "google.navigation:q=33.660900,-95.555500");

        // Without a destination the app asks for one, and the next utterance on its own is taken
        // as the destination.
        assertEquals(Arrays.asList("What is the destination?"), host.say("navigate to"));
        assertEquals(Arrays.asList("Started navigation on Maps"), host.say("berlin"));
        assertStarted("com.google.android.apps.maps", "google.navigation:q=52.520000,13.405000");
    }

    @Test
    public void playVideo() {
        host.account("Ann").service();
        // The reply names the app, and the started VIEW intent is tied to that app's package.
        assertEquals(Arrays.asList("Playing on Youtube"), host.say("play video of cats"));
        assertStarted(YOUTUBE, "https://www.youtube.com/watch?v=vC4tFunny01");
    }

    @Test
    public void playSongOnTheNamedApp() {
        host.account("Ann").service();
        // The app named at the end of the request decides both the package and the host in the
        // URL.
        assertEquals(Arrays.asList("Playing on Youtube Music"), host.say("play song break free on youtube music"));
        assertStarted("com.google.android.apps.youtube.music", "https://music.youtube.com/watch?v=vBrkFree004");
    }

    @Test
    public void playMusicWithoutSessionSearchesLatestMusic() {
        host.account("Ann").service();
        // No media session is registered in this test, so the request becomes a search that is
        // opened in the video app.
        assertEquals(Arrays.asList("Playing music on Youtube"), host.say("play music"));
        assertStarted(YOUTUBE, "https://www.youtube.com/watch?v=vBrkFree004");
    }

    @Test
    public void mediaControlsActOnTheSessionOfTheApp() {
        // The session is registered before the service starts, and host.sessionCalls records each
        // control call tagged with its app.
        host.mediaSession(YOUTUBE);
        host.account("Ann").service();
        host.say("play video of cats");
        // Starting a new video first pauses the app's session that is playing.
        assertEquals(Arrays.asList("youtube: pause"), host.sessionCalls);

        host.sessionCalls.clear();
        for (String message : new String[]{"pause", "next song", "previous song", "play music"}) {
            // The control commands are carried out on the session itself, so none of them gives a
            // spoken reply.
            assertEquals(Collections.emptyList(), host.say(message));
        }
        assertEquals(Arrays.asList("youtube: pause", "youtube: next", "youtube: previous", "youtube: play"),
                host.sessionCalls);

        host.say("next result");
        // The next-result and previous-result commands step through the last search's results:
        // forward to the second video, then back to the first.
        assertStarted(YOUTUBE, "https://www.youtube.com/watch?v=vC4tPiano02");
        host.say("previous result");
        assertStarted(YOUTUBE, "https://www.youtube.com/watch?v=vC4tFunny01");
        // Three intents in all: the first video, the next result and the previous result.
        assertEquals(3, host.started.size());
    }

    @Test
    public void currentSong() {
        host.account("Ann").service();
        assertEquals(Arrays.asList("I haven't played any song yet."), host.say("what song is this"));
        // A session that has not published what it plays yet.
        MediaController session = host.mediaSession(YOUTUBE);
        // A session without metadata gets the same answer as having no session at all.
        assertEquals(Arrays.asList("I haven't played any song yet."), host.say("what song is this"));

        shadowOf(session).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Bohemian Rhapsody")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Queen").build());
        // The answer is built from the title and artist metadata keys.
        assertEquals(Arrays.asList("You are listening to Bohemian Rhapsody by Queen."), host.say("what song is this"));
    }

    @Test
    public void sendMessageDialog() {
        PhoneData.install();
        PhoneData.contact("Robert Smith", "+33611111111");
        host.account("Ann").service();

        // The contact is found through PhoneData's name filter, which matches any display name
        // containing the spoken name whatever its case.
        assertEquals(Arrays.asList("What is the message for Robert Smith ?"), host.say("send message to robert"));
        assertEquals(Arrays.asList("The message for Robert Smith is: \n I am late. \n Would you like to change it?"),
                host.say("I am late"));
        // Asking to change the message leads to a new question, and the next utterance replaces
        // the text.
        assertEquals(Arrays.asList("What is the message again ?"), host.say("change it"));
        host.say("I am very late");
        assertEquals(Arrays.asList("Message has been sent to Robert Smith"), host.say("send"));

        // The last SMS sent through the default SmsManager must carry the contact's number and the
        // replaced text.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+33611111111", sms.getDestinationAddress());
        assertEquals("I am very late", sms.getText());
    }

    @Test
    public void readMessages() {
        long now = System.currentTimeMillis();
        PhoneData.install();
        PhoneData.contact("Robert Smith", "+33611111111");
        PhoneData.contact("Ann Lee", "+33622222222");
        // Four messages: a read one from the first contact 3 hours old, an unread one from the
        // second contact 2 hours old, an unread one from the first contact 1 hour old, and an
        // unread one 4 hours old from a number that belongs to no contact.
        PhoneData.sms("+33611111111", "See you at six", now - 3 * HOUR, true);
        PhoneData.sms("+33622222222", "Call me", now - 2 * HOUR, false);
        PhoneData.sms("+33611111111", "Bring the map", now - HOUR, false);
        PhoneData.sms("+33699999999", "Your code is 1234", now - 4 * HOUR, false);
        host.account("Ann").service();

        // Naming a contact reads all of that contact's messages, the read one included, oldest
        // first, under a single header.
        assertEquals(Arrays.asList("Message from Robert Smith : See you at six\nBring the map\n"),
                host.say("read messages from robert"));
        // Without a contact only unread messages are read, oldest first. The sender with no
        // contact is shown by its number.
        assertEquals(Arrays.asList("Message from +33699999999 : Your code is 1234\nMessage from Ann Lee : Call me\n"
                + "Message from Robert Smith : Bring the map\n"), host.say("read messages"));
        // The singular command reads only the newest unread message.
        assertEquals(Arrays.asList("Message from Robert Smith : Bring the map\n"), host.say("read message"));
    }

    @Test
    public void callContact() {
        PhoneData.install();
        PhoneData.contact("Robert Smith", "+33611111111");
        PhoneData.contact("Ann Lee", "+33622222222");
        PhoneData.contact("Ann Ray", "+33633333333");
        PhoneData.contact("Carl Moss");
        host.account("Ann").service();

        // A single match calls at once with ACTION_CALL on a tel: URI for the contact's number.
        assertEquals(Arrays.asList("Calling Robert Smith"), host.say("call robert"));
        assertEquals(Intent.ACTION_CALL, lastStarted().getAction());
        assertEquals("tel:+33611111111", lastStarted().getDataString());

        // Two contacts match the spoken name, so the reply is a question that lists both, and the
        // next utterance picks one by its full name.
        String question = host.say("call ann").get(0);
        assertTrue(question, question.startsWith("Which one do you mean?") && question.contains("Ann Lee")
                && question.contains("Ann Ray"));
        assertEquals(Arrays.asList("Calling Ann Ray"), host.say("Ann Ray"));
        assertEquals("tel:+33633333333", lastStarted().getDataString());

        // The contact with no number gets an explanation and no call, so the last started intent
        // is still the previous call.
        assertEquals(Arrays.asList("No phone numbers have been found for this contact."), host.say("call carl"));
        assertEquals("tel:+33633333333", lastStarted().getDataString());
    }

    @Test
    public void changeLanguage() {
        host.account("Ann").service();
        // An unknown language is refused and the current language stays as it was.
        assertEquals(Arrays.asList("The language is not supported"), host.say("change language to Klingon"));
        assertEquals("en-US", AppSettings.AssistantLanguage);
        assertEquals(Arrays.asList("The language has been changed."), host.say("change language to German"));
        assertEquals("de-DE", AppSettings.AssistantLanguage);
    }

    @Test
    public void infoQuestion() {
        host.account("Ann").service();
        String time = host.say("what time is it").get(0);
        // The hour may have one or two digits, and one or more non-word characters may stand
        // before AM or PM, so any separator the time formatter uses passes the match.
        assertTrue(time, time.matches("It is \\d{1,2}:\\d{2}\\W+[AP]M\\."));
        // The arithmetic answer is the product alone: 12 × 7 = 84.
        assertEquals(Arrays.asList("84"), host.say("what is 12 times 7"));
    }

    @Test
    public void volume() {
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        host.account("Ann").service();
        host.say("set volume to 4");
        // The 1 to 10 scale is mapped onto music-stream steps: level 4 gives step 6 and level 2
        // gives step 3, so one level equals 1.5 steps here. The up and down commands then move one
        // step each, from 3 to 4 and back to 3.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Without a number the app asks for the level, and the next utterance is taken as the
        // answer.
        assertEquals(Arrays.asList("On a scale from 1 to 10, what is the desired sound volume?"), host.say("set volume"));
        host.say("2");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.say("volume up");
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.say("volume down");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void skillQuestion() {
        host.account("Ann").service();
        // Only the first reply is compared, because more replies may come while the action runs,
        // and the navigation intent is waited for because it may start after say returns.
        assertEquals(Arrays.asList("Sure."), host.say("can you navigate to berlin").subList(0, 1));
        host.until(() -> !host.started.isEmpty(), 10000);
        assertStarted("com.google.android.apps.maps", "google.navigation:q=52.520000,13.405000");

        // For an info question the answer is joined to the confirmation in one reply.
        assertEquals(Arrays.asList("Sure.\n Paris"), host.say("can you tell me the capital of France"));
    }

    @Test
    public void greeting() {
        host.account("Ann").service();
        List<String> greetings = Arrays.asList("Hi.\nWhat can I do for you?", "Hi.\nHow can I help?",
                "Hello.\nWhat can I do for you?", "Hello.\nHow can I help?");
        int speechRequests = host.speechRequests;
        List<String> reply = host.say("hello");
        assertTrue(reply.toString(), reply.size() == 1 && greetings.contains(reply.get(0)));
        // A greeting also requests speech, so the speech request count rises above the value taken
        // before.
        assertTrue(host.speechRequests > speechRequests);

        // The command after the greeting is still carried out as a normal navigation.
        host.say("navigate to berlin");
        host.until(() -> !host.started.isEmpty(), 10000);
        assertStarted("com.google.android.apps.maps", "google.navigation:q=52.520000,13.405000");
    }

    @Test
    public void nothing() {
        host.account("Ann").service();
        List<String> reply = host.say("never mind");
        // Either of the two acknowledgements is accepted.
        assertTrue(reply.toString(), reply.equals(Arrays.asList("Alright.")) || reply.equals(Arrays.asList("Ok.")));
    }

    @Test
    public void predictionAsksAndRunsOnlyWhenConfirmed() {
        host.account("Ann").service();
        // A sentence close to a command is met with a question, and a no leaves nothing to say and
        // nothing to run.
        assertEquals(Arrays.asList("Do you mean to navigate?"), host.say("i want to navigate paris"));
        assertEquals(Collections.emptyList(), host.say("no, thanks"));

        assertEquals(Arrays.asList("Do you mean to navigate?"), host.say("i want to navigate paris"));
        host.say("yes please");
        // After a yes the predicted command runs without the destination from the sentence, so it
        // asks for one. The wait is needed because that question may come after say returns.
        host.until(() -> host.replies.contains("What is the destination?"), 10000);
    }

    @Test
    public void unknownAsksToRephrase() {
        host.account("Ann").service();
        // A first unknown utterance asks to rephrase. The understood question that follows resets
        // this, so the next unknown asks to rephrase again, while a second unknown straight after
        // it gets the final apology.
        assertEquals(Arrays.asList("I don't understand that. Could you rephrase?"), host.say("blorf zindle"));
        assertEquals(Arrays.asList("Paris"), host.say("the capital of France"));

        assertEquals(Arrays.asList("I don't understand that. Could you rephrase?"), host.say("blorf zindle"));
        assertEquals(Arrays.asList("Sorry, I don't understand that."), host.say("zorp quibble"));
    }

    @Test
    public void unknownWithWebResultsGivesSearchPage() {
        host.account("Ann");
        AppSettings.setUseWebResults(true, host.app);
        host.service();
        // With web results on, the second unknown utterance in a row is answered with a search
        // page instead of the apology.
        assertEquals(Arrays.asList("I don't understand that. Could you rephrase?"), host.say("blorf zindle"));
        assertEquals(Arrays.asList("Here's what I've found."), host.say("zorp quibble"));
        String url = host.urls.get(host.urls.size() - 1);
        // The search URL carries the utterance with its spaces as plus signs, the language as
        // hl=en, and a uule parameter whose value is not checked.
        assertTrue(url, url.startsWith(Host.backend().searchUrl() + "?q=zorp+quibble&hl=en&uule="));
    }

    @Test
    public void infoQuestionWithWebResultsOpensChatScreenFromService() {
        host.account("Ann");
        AppSettings.setUseWebResults(true, host.app);
        host.service();
        // The answer is spoken from the service, and the service also opens the chat screen with
        // the result URL as an EXTRA_URL extra.
        assertEquals(Arrays.asList("Berlin"), host.say("what is the capital of Germany"));
        host.until(() -> host.main != null && host.main.get().getIntent().getStringExtra("EXTRA_URL") != null, 10000);
    }

    private Intent lastStarted() {
        // The newest recorded intent. With nothing recorded the index is -1 and the get throws.
        return host.started.get(host.started.size() - 1);
    }

    /**
     * The last intent must be a VIEW tied to the given package, with exactly the given data
     * string.
     */
    private void assertStarted(String packageName, String data) {
        assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());
        assertEquals(packageName, lastStarted().getPackage());
        assertEquals(data, lastStarted().getDataString());
    }
}
