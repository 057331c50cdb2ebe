/*
 * Shows one of two default-app list pages, media or navigation, in a container chosen by a tab
 * bar. The media page is loaded when the view is created. Each later tab selection replaces the
 * container's content with a new page fragment.
 */
package com.zennoria.settings.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.zennoria.R;
import com.zennoria.settings.tabs.services.DefaultAppListFragment;
import com.zennoria.settings.tabs.services.MediaFragment;
import com.zennoria.settings.tabs.services.NavigationFragment;

public class ServicesFragment extends Fragment {
    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Both pages share the DefaultAppListFragment type; position 0 is media and 1 is
            // navigation.
            DefaultAppListFragment fragment = null;
            switch (tab.getPosition()) {
                case 0:
                    fragment = new MediaFragment();
                    break;
                case 1:
                    fragment = new NavigationFragment();
                    break;
            }

            // replace swaps out the current page, so only one page sits in the container at a
            // time.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.services_fragment_container, fragment)
                    .commit();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_services,container,false);


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(tabListener);

        // The media page matches tab position 0 and is loaded here directly, without going through
        // the listener.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.services_fragment_container,
                        new MediaFragment())
                .commit();
    }
}
