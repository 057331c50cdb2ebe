/*
 * Binds the default-app list to navigation. It offers two fixed package names and reads and saves
 * the choice through AppSettings' default navigation app, passing getContext rather than
 * requireContext, with the shared services list layout.
 */
package com.zennoria.settings.tabs.services;

import com.zennoria.R;
import com.zennoria.settings.AppSettings;

import java.util.Arrays;
import java.util.List;

public class NavigationFragment extends DefaultAppListFragment {

    @Override
    public String defaultAppPackageName() {
        return AppSettings.getDefaultNavigationApp(getContext());
    }

    @Override
    public void defaultAppChanged(String packageName) {
        AppSettings.setDefaultNavigationApp(packageName, getContext());
    }

    @Override
    public List<String> allowedPackagesList() {
        // Only these packages can appear in the list, and only if they are installed.
        return Arrays.asList("com.waze", "com.google.android.apps.maps");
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
