/*
 * Hosts the sign-in screens, where a tab bar switches a child container between the login,
 * registration and password recovery fragments. When the view is built, the login page is loaded
 * first. Then the tab matching the page id in the hosting activity's intent is selected, and
 * through the tab listener that page replaces login. Each tab selection builds a new fragment
 * instance, so text typed on the previous page is dropped.
 */
package com.zennoria.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.zennoria.R;

public class AuthenticationFragment extends Fragment {

    /**
     * Intent extra key whose int value picks the opening page; each page constant is one more than
     * its tab position.
     */
    public static final String PAGE_ID = "AuthenticationPageId";
    public static final int PAGE_LOGIN = 1;
    public static final int PAGE_REGISTER = 2;
    public static final int PAGE_FORGOT_PASSWORD = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(tabListener);

        Intent intent = requireActivity().getIntent();
        int pageId = intent.getIntExtra(PAGE_ID, PAGE_LOGIN);

        // Needed even when the target is login: if the login tab is already the selected one,
        // select() fires onTabReselected, which does nothing, and the container would stay empty.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.authentication_fragment_container,
                        new LoginFragment())
                .commit();

        // Page ids count from 1: selecting the page's tab loads its fragment after the login page.
        TabLayout.Tab pageTab = tabLayout.getTabAt(pageId - 1);
        // An id with no matching tab, such as 0 or 4, gives null here and leaves login showing;
        // PAGE_REGISTER (2) selects tab 1.
        if (pageTab != null) pageTab.select();
    }

    /**
     * Positions outside 0 to 2 leave the fragment null, so no transaction runs.
     */
    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Fragment selectedFragment = null;

            int pos = tab.getPosition();
            switch (pos) {
                case 0:
                    selectedFragment = new LoginFragment();
                    break;
                case 1:
                    selectedFragment = new RegisterFragment();
                    break;
                case 2:
                    selectedFragment = new PasswordRecoveryFragment();
                    break;
            }

            if(selectedFragment != null) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.authentication_fragment_container,
                                selectedFragment)
                        .commit();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
}
