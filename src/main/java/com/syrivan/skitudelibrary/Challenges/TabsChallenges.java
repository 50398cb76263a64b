/*
 * Shows two pages of the Challenges fragment under a two-tab TabLayout, both built from this
 * fragment's own arguments. The view is inflated once and kept in a field, so a return from the
 * back stack reuses the same tabs and pager; only the title is set on every call. Tabs and pager
 * are linked both ways: swiping moves the selected tab through TabLayoutOnPageChangeListener, and
 * selecting a tab moves the pager. Each page gets a copy of the arguments plus a screen name and a
 * showOnlyUser flag.
 */
package com.syrivan.skitudelibrary.Challenges;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;

/**
 * Challenges in two tabs: every challenge for the "idResort" argument, and those the user has
 * joined.
 */
public class TabsChallenges extends SkitudeFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built only on the first call; later calls return the same view with its current page.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_multi_tabs, container, false);
            final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.LAB_CHALLENGES));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.LAB_MY_CHALLENGES));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
            // The child fragment manager makes the page fragments belong to this fragment, so they
            // are saved and restored with it.
            viewPager.setAdapter(new ChallengesPagerAdapter(getChildFragmentManager(), getArguments()));
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        // Reapplied each time the view is handed out, including when the kept view is reused.
        activity.setTitle(getArguments().getString("title"));
        return view;
    }

    private static class ChallengesPagerAdapter extends FragmentStatePagerAdapter {

        private final Bundle args;

        ChallengesPagerAdapter(FragmentManager fm, Bundle args) {
            super(fm);
            this.args = args;
        }

        @Override
        public Fragment getItem(int position) {
            // Copies the arguments so the per-page flags do not leak into the shared bundle or
            // into the other page.
            Bundle bundle = new Bundle(args);
            bundle.putString("screenName", "Gamification - Challenge List");
            // Position 0 lists every challenge, position 1 only the user's.
            bundle.putBoolean("showOnlyUser", position == 1);
            Challenges challenges = new Challenges();
            challenges.setArguments(bundle);
            return challenges;
        }

        @Override
        public int getCount() {
            // Must match the two tabs added in onCreateView.
            return 2;
        }
    }
}
