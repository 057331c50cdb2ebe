/*
 * Binds the default-app list to media playback. It offers two fixed package names and reads and
 * saves the choice through AppSettings' default media app, using the shared services list layout
 * and list view id.
 */
package com.zennoria.settings.tabs.services;

import com.zennoria.R;
import com.zennoria.settings.AppSettings;

import java.util.Arrays;
import java.util.List;

public class MediaFragment extends DefaultAppListFragment {

    @Override
    public String defaultAppPackageName() {
        return AppSettings.getDefaultMediaApp(requireContext());
    }

    @Override
    public void defaultAppChanged(String packageName) {
        AppSettings.setDefaultMediaApp(packageName, requireContext());
    }

    @Override
    public List<String> allowedPackagesList() {
        // Only these packages can appear in the list, and only if they are installed.
        return Arrays.asList("com.google.android.youtube", "com.google.android.apps.youtube.music");
    }

    @Override
    public int layoutId() {
        return R.layout.fragment_services_list;
    }

    @Override
    public int listViewId() {
        return R.id.listview_apps;
    }
}
