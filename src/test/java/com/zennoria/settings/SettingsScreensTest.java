/*
 * Robolectric tests that open the settings activity on a phone-shaped Host and drive its views,
 * tabs and bottom navigation. They then check the stored AppSettings values, the intents the
 * activity starts and what reached the backend. Each test calls open first, which keeps the
 * activity controller in the settings field; ask and the tests use that field to reach the live
 * activity and to pause, stop and destroy it. JUnit builds a new instance for each test, so each
 * test gets its own Host, which tearDown shuts down.
 */
package com.zennoria.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.zennoria.Host;
import com.zennoria.R;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.settings.tabs.ProfileFragment;
import com.zennoria.settings.tabs.profile.LanguagesFragment;
import com.zennoria.settings.tabs.profile.LanguagesFragment.LanguageModel;
import com.zennoria.settings.tabs.services.DefaultAppListFragment.ApplicationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The first test clicks each of these once and expects every matching setting to read true, so
     * an id added here needs its own getter check there and, if the setting is posted, a flag name
     * too.
     */
    private static final int[] SWITCHES = {R.id.activationButtonOverlay, R.id.wakeWordDetection,
            R.id.volumeTrigger, R.id.phoneSpeakerOnCalls, R.id.noSpeechDetectedSound,
            R.id.useWebResults, R.id.disableFollowupResponse};

    private final Host host = new Host().phone();
    /**
     * Set by open and read by ask, so ask works only after open has run.
     */
    private ActivityController<SettingsActivity> settings;

    @After
    public void tearDown() {
        host.shutdown();
    }

    private SettingsActivity open(Intent intent) {
        // setClass fixes the target, so callers pass an Intent that carries only extras; setup
        // takes the activity through create, start and resume before any view is looked up.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent.setClass(host.app, SettingsActivity.class)).setup();
        host.step();
        return settings.get();
    }

    @Test
    public void basicInfoIsStoredAndPostedOnLeaving() {
        host.account("Ann");
        SettingsActivity activity = open(new Intent());
        EditText nickname = activity.findViewById(R.id.nickname_et);
        nickname.setText("Bob");
        // setText alone does not fire the focus listener, so the test calls it with hasFocus false
        // to stand for leaving the field, which is when it expects the nickname to be saved.
        nickname.getOnFocusChangeListener().onFocusChange(nickname, false);
        for (int id : SWITCHES) activity.findViewById(id).performClick();

        assertEquals("Bob", AppSettings.getNickname(host.app));
        assertTrue(AppSettings.getUseActivationButton(host.app) && AppSettings.getUseVoiceActivation(host.app)
                && AppSettings.getUseVolumeActivation(host.app) && AppSettings.getUsePhoneSpeakerOnCalls(host.app)
                && AppSettings.getUseNoSpeechDetectedSound(host.app) && AppSettings.getUseWebResults(host.app)
                && AppSettings.getActivateResponseManually(host.app));

        activity.findViewById(R.id.logout).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssistantMainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(AssistantMainActivity.EXTRA_RESTART_APP, false));
        // Concatenation turns a null into the text "null", so this passes only when both values
        // are empty strings.
        assertEquals("", AppSettings.getEmail(host.app) + AppSettings.getPassword(host.app));

        // The settings are expected to be posted once the activity is destroyed; the wait then
        // polls the backend, with a limit of 10000, until the stored name is Bob.
        settings.pause().stop().destroy();
        host.until(() -> "Bob".equals(Host.backend().settingsOf(AppSettings.API_KEY).get("name").getAsString()), 10000);
        JsonObject posted = Host.backend().settingsOf(AppSettings.API_KEY);
        // These names are matched exactly against the posted JSON, and some differ from the
        // getters, e.g. useNoSpeechSound for getUseNoSpeechDetectedSound.
        for (String flag : new String[]{"useActivationButton", "useVoiceActivation", "useVolumeActivation",
                "usePhoneSpeakerOnCalls", "useNoSpeechSound", "useWebResults", "activateResponseManually"}) {
            // The flag is the failure message; a missing key makes Gson's get return null, so the
            // test fails there on the getAsBoolean call.
            assertTrue(flag, posted.get(flag).getAsBoolean());
        }
    }

    @Test
    public void settingsTheServerDidNotTakeAreReported() throws Exception {
        host.account("Ann");
        // Opening and destroying both happen inside Host.withoutServer, and the only check is the
        // latest toast text, polled with a limit of 10000.
        Host.withoutServer(() -> {
            open(new Intent());
            settings.pause().stop().destroy();
            host.until(() -> "Settings could not be saved on the server".equals(ShadowToast.getTextOfLatestToast()), 10000);
        });
    }

    @Test
    public void languagesTabStoresChoiceAndOffersVoiceData() {
        SettingsActivity activity = open(new Intent());
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        host.step();
        // Without the LANGUAGE_DATA_MISSING extra, the voice-data notice stays hidden even on the
        // languages tab.
        assertEquals(View.GONE, activity.findViewById(R.id.voice_data_missing).getVisibility());
        // Destroyed before open replaces the controller, since after that settings no longer
        // refers to this activity.
        settings.pause().stop().destroy();

        // PROFILE_PAGE_ID is expected to open the languages tab at index 1, and
        // LANGUAGE_DATA_MISSING to show the notice.
        activity = open(new Intent().putExtra(ProfileFragment.PROFILE_PAGE_ID, ProfileFragment.PAGE_LANGUAGES)
                .putExtra(LanguagesFragment.LANGUAGE_DATA_MISSING, true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_data_missing).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(1, tabs.getSelectedTabPosition());
        activity.findViewById(R.id.manage_voice_data_button).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
        assertEquals("com.google.android.tts", install.getPackage());

        ListView list = activity.findViewById(R.id.listview_languages);
        // click matches LanguageModel.languageName, and choosing German is expected to store the
        // tag de-DE.
        click(list, "German");
        assertEquals("de-DE", AppSettings.getAssistantLanguage(host.app));

        tabs.getTabAt(0).select();
        host.step();
        assertTrue(activity.findViewById(R.id.nickname_et) != null);
    }

    @Test
    public void servicesTabsListInstalledAppsAndStoreDefaults() {
        // Two media apps, two navigation apps and one app that belongs in neither list below.
        for (String name : new String[]{"com.google.android.youtube", "com.google.android.apps.youtube.music",
                "com.waze", "com.google.android.apps.maps", "com.whatsapp"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // The label is the text after the last dot, e.g. com.google.android.apps.youtube.music
            // gives music and com.waze gives waze; click later matches these labels through
            // ApplicationModel.name.
            info.applicationInfo.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            shadowOf(host.app.getPackageManager()).installPackage(info);
        }
        SettingsActivity activity = open(new Intent());
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_services);
        host.step();

        ListView list = activity.findViewById(R.id.listview_apps);
        // packages sorts the names, so this holds whatever order the adapter uses; Waze, Maps and
        // WhatsApp must not appear in the media list.
        assertEquals(Arrays.asList("com.google.android.apps.youtube.music", "com.google.android.youtube"), packages(list));
        click(list, "music");
        assertEquals("com.google.android.apps.youtube.music", AppSettings.getDefaultMediaApp(host.app));

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        host.step();
        // Looked up again after the tab switch, so the checks read the list shown for the second
        // tab.
        list = activity.findViewById(R.id.listview_apps);
        assertEquals(Arrays.asList("com.google.android.apps.maps", "com.waze"), packages(list));
        click(list, "waze");
        assertEquals("com.waze", AppSettings.getDefaultNavigationApp(host.app));
        settings.pause().stop().destroy();

        // PAGE_SERVICES is expected to open straight on the services page with its bottom item
        // selected.
        activity = open(new Intent().putExtra(SettingsActivity.SETTINGS_PAGE_ID, SettingsActivity.PAGE_SERVICES));
        assertTrue(activity.findViewById(R.id.listview_apps) != null);
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.nav_services, bar.getSelectedItemId());
        bar.setSelectedItemId(R.id.nav_user);
        host.step();
        assertTrue(activity.findViewById(R.id.nickname_et) != null);
    }

    @Test
    public void permissionRowAsksForThePermissionItShows() {
        // All three permissions start denied, so the page opens with a row for each.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity activity = open(new Intent().putExtra(ProfileFragment.PROFILE_PAGE_ID, ProfileFragment.PAGE_PERMISSIONS));
        ListView others = activity.findViewById(R.id.listview_permissions);
        // Each time, one permission is granted in the system's settings while the list still shows it.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The same row index is expected to ask for the call log here and for location on the
        // second tap, so the rows must shift after each answered request.
        assertEquals(Manifest.permission.READ_CALL_LOG, ask(others, 1, false));
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask(others, 1, true));
    }

    /** Taps the row, answers the permission request it makes and returns the permission asked for. */
    private String ask(ListView list, int row, boolean granted) {
        // The row view is built from the adapter rather than taken from the list's laid-out
        // children, and the row index doubles as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowActivity.PermissionsRequest request = shadowOf(settings.get()).getLastRequestedPermission();
        // Granting in the shadow app before the result is delivered keeps later permission checks
        // in line with that result.
        if (granted) shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // Only one grant result is passed and only the first name is returned, so this helper fits
        // requests for a single permission.
        settings.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.step();
        return request.requestedPermissions[0];
    }

    private static List<String> packages(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((ApplicationModel) list.getItemAtPosition(i)).packageName);
        names.sort(null);
        return names;
    }

    /** Clicks the row whose language or app name is the given one. */
    private static void click(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Any row that is not a LanguageModel is cast to ApplicationModel, so this serves only
            // the languages and app lists; the match is exact and case-sensitive.
            String label = row instanceof LanguageModel ? ((LanguageModel) row).languageName : ((ApplicationModel) row).name;
            if (label.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reached when no row matched, so the test fails with the missing name instead of clicking
        // nothing.
        throw new AssertionError("no row " + name);
    }
}
