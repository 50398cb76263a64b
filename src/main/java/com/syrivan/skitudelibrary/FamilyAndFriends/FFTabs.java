/*
 * Shows the contacts screen as three swipeable tabs: a list, a map and a search. The tab strip and
 * the pager are wired both ways: a page change selects the tab, and selecting a tab moves the
 * pager. The pages come from a state adapter that builds a new fragment for each position.
 */
package com.syrivan.skitudelibrary.FamilyAndFriends;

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
 * The user's contacts in three tabs: the list, the map with their positions, and the search to
 * add new ones.
 */
public class FFTabs extends SkitudeFragment {

    /**
     * Inflated view kept across onCreateView calls, so returning to this fragment reuses the tabs
     * and pager instead of adding three more tabs.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_multi_tabs, container, false);
            final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.SN_FF_labList));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.SN_FF_labMap));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.LAB_TITLE_SEARCH));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
            // Page count is taken from the tab count, so a tab added above also adds a page, which
            // getItem then serves by its position.
            viewPager.setAdapter(new FFPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount()));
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
        // Set outside the null check, so it runs on every call, also when the cached view is
        // returned.
        activity.setTitle(R.string.LAB_MY_SKITUDE_CONTACTS);
        return view;
    }

    private static class FFPagerAdapter extends FragmentStatePagerAdapter {

        private final int numTabs;

        FFPagerAdapter(FragmentManager fm, int numTabs) {
            super(fm);
            this.numTabs = numTabs;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new FamilyAndFriendsList();
            } else if (position == 1) {
                return new FamilyAndFriendsMap();
            }
            // Any position other than 0 or 1, which with three tabs means 2, gives the search
            // page.
            return new FamilyAndFriends_Search();
        }

        @Override
        public int getCount() {
            return numTabs;
        }
    }
}
