/*
 * Supplies a fresh fragment per tab to a state-saving pager: position 0 gets the countries list,
 * every other position gets the nearest resorts list, and the tab count is whatever the caller
 * passes.
 */
package com.syrivan.skitudelibrary.Picker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

/** Picker tabs: countries, then nearest resorts. */
public class PickerPagerAdapter extends FragmentStatePagerAdapter {

    private final int mNumOfTabs;

    public PickerPagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields nearest resorts, so a count above 2 repeats that tab.
        return position == 0 ? new PickerCountries() : new PickerNearResorts();
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
