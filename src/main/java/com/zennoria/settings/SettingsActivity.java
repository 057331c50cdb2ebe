/*
 * Shows the settings screen, with one fragment container for the profile or services tab, switched
 * from a bottom navigation bar. The intent extra SETTINGS_PAGE_ID picks the starting tab. When the
 * activity is destroyed, a background thread copies the current AppSettings values into a
 * SettingsData, sends it through ApiConnector, and posts a toast to the main thread if the update
 * fails.
 */
package com.zennoria.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.zennoria.R;
import com.zennoria._external.api.ApiConnector;
import com.zennoria._external.api.account.SettingsData;
import com.zennoria.settings.tabs.ProfileFragment;
import com.zennoria.settings.tabs.ServicesFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity extends AppCompatActivity {

    public static final String SETTINGS_PAGE_ID = "SettingsPageId";
    public static final int PAGE_PROFILE = 1;
    public static final int PAGE_SERVICES = 2;

    /**
     * Each selection creates a fresh fragment that replaces the one in the container. Returning
     * true lets the bar mark the item as selected, even for an id that matches neither tab.
     */
    private final NavigationBarView.OnItemSelectedListener navListener = item -> {
        Fragment selectedFragment = null;
        if (item.getItemId() == R.id.nav_user) {
            selectedFragment = new ProfileFragment();
        } else if (item.getItemId() == R.id.nav_services) {
            selectedFragment = new ServicesFragment();
        }

        if (selectedFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, selectedFragment).commit();
        }

        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views inflated next.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        navigation.setOnItemSelectedListener(navListener);

        // A missing extra gives PAGE_PROFILE. Any value other than the two page ids also lands on
        // profile; for example, 7 falls to the last else branch.
        int selectedPageId = getIntent().getIntExtra(SETTINGS_PAGE_ID, PAGE_PROFILE);
        if (selectedPageId == PAGE_PROFILE)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    new ProfileFragment()).commit();
        else if (selectedPageId == PAGE_SERVICES)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    new ServicesFragment()).commit();
        else
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    new ProfileFragment()).commit();
        // The bar shows the page too, so that profile can be chosen from it.
        if (selectedPageId == PAGE_SERVICES)
            navigation.setSelectedItemId(R.id.nav_services);
    }

    @Override
    protected void onDestroy() {
        // The application context outlives this activity, so the toast can still use it after
        // destruction.
        Context context = getApplicationContext();
        // A new single-thread executor is made on each destroy, just to run this one upload.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            SettingsData data = new SettingsData();
            // These static values are read when the task runs, not when onDestroy is called. Only
            // these fields are sent; UseSafetyOverlay, ShowActionHints, the language and the
            // default apps are not part of the payload.
            data.api_key = AppSettings.API_KEY;
            data.name = AppSettings.Nickname;
            data.useActivationButton = AppSettings.UseActivationButton;
            data.useVoiceActivation = AppSettings.UseVoiceActivation;
            data.useVolumeActivation = AppSettings.UseVolumeActivation;
            data.usePhoneSpeakerOnCalls = AppSettings.UsePhoneSpeakerOnCalls;
            data.useNoSpeechSound = AppSettings.UseNoSpeechDetectedSound;
            data.useWebResults = AppSettings.UseWebResults;
            data.activateResponseManually = AppSettings.ActivateResponseManually;

            // The screen is gone by now, so a failure is told on the application's toast.
            if (!ApiConnector.get().updateSettings(data))
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                        "Settings could not be saved on the server", Toast.LENGTH_SHORT).show());
        });
        // The thread ends once the settings are posted.
        executor.shutdown();
        super.onDestroy();
    }
}
