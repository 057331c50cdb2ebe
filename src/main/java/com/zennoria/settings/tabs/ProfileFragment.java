/*
 * Hosts three profile pages in one container and switches between them from a tab bar. When the
 * view is created, a page number is read from the host activity's intent and that page is loaded.
 * Numbers 1 to 3 pick a page and anything else shows basic info. The tab at page minus one is then
 * selected. The tab listener maps positions 0 to 2 onto the same pages, so page numbers and tab
 * positions are offset by one. Each switch replaces the container's content with a new fragment
 * instance through the child fragment manager.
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
import com.zennoria.settings.tabs.profile.BasicInfoFragment;
import com.zennoria.settings.tabs.profile.LanguagesFragment;
import com.zennoria.settings.tabs.profile.PermissionsFragment;

public class ProfileFragment extends Fragment {
    /**
     * Each selection builds a fresh page and replaces whatever the container holds; a position
     * outside 0 to 2 leaves fragment null and nothing is committed.
     */
    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Fragment fragment = null;
            switch (tab.getPosition()) {
                case 0:
                    fragment = new BasicInfoFragment();
                    break;
                case 1:
                    fragment = new LanguagesFragment();
                    break;
                case 2:
                    fragment = new PermissionsFragment();
                    break;
            }

            if(fragment != null) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.profile_fragment_container, fragment)
                        .commit();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        // Tapping the tab already shown does nothing, so the current page is not rebuilt.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Page numbers start at 1; onViewCreated uses page minus one as the tab index, e.g.
     * PAGE_PERMISSIONS 3 maps to tab position 2.
     */
    public static final int PAGE_BASIC_INFO = 1;
    public static final int PAGE_LANGUAGES = 2;
    public static final int PAGE_PERMISSIONS = 3;
    /**
     * Intent extra key read in onViewCreated; callers put one of the PAGE_ constants under it.
     */
    public static final String PROFILE_PAGE_ID = "ProfilePageId";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile,container,false);


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        // The listener is added before the tab is selected below, so that select() call reaches
        // onTabSelected.
        tabLayout.addOnTabSelectedListener(tabListener);

        // load the wanted page based on the intent.
        int page = requireActivity()
                .getIntent()
                .getIntExtra(ProfileFragment.PROFILE_PAGE_ID,
                        ProfileFragment.PAGE_BASIC_INFO);

        if(page == PAGE_BASIC_INFO) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.profile_fragment_container,
                            new BasicInfoFragment())
                    .commit();
        } else if(page == PAGE_LANGUAGES) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.profile_fragment_container,
                            new LanguagesFragment())
                    .commit();
        } else if(page == PAGE_PERMISSIONS) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.profile_fragment_container,
                            new PermissionsFragment())
                    .commit();
        } else {
            // Any other number, such as 0 or 4, falls back to basic info.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.profile_fragment_container,
                            new BasicInfoFragment())
                    .commit();
        }

        // The page's tab is selected too (reloading its page), so that tab 0 can be chosen.
        TabLayout.Tab pageTab = tabLayout.getTabAt(page - 1);
        // When the page's tab is not already selected, select() fires the listener and the page is
        // replaced once more with a new instance; a number outside 1 to 3 gives no tab, so nothing
        // is selected.
        if (pageTab != null && !pageTab.isSelected()) pageTab.select();
    }
}
