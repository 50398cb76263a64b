// Stands in for support-v13's android.support.v13.app.FragmentStatePagerAdapter: pages of framework fragments,
// keeping only the pages near the current one and the saved state of the others.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private ArrayList<Fragment.SavedState> savedState = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (fragments.size() > position && fragments.get(position) != null) return fragments.get(position);
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        Fragment fragment = getItem(position);
        if (savedState.size() > position && savedState.get(position) != null) {
            fragment.setInitialSavedState(savedState.get(position));
        }
        while (fragments.size() <= position) fragments.add(null);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        while (savedState.size() <= position) savedState.add(null);
        savedState.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        if (fragments.size() > position) fragments.set(position, null);
        transaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
                primary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Always returns a Bundle, even when no states or fragments are kept; the support
        // library's adapter returns null in that case.
        Bundle state = new Bundle();
        state.putParcelableArrayList("states", savedState);
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded()) fragmentManager.putFragment(state, "f" + i, f);
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) return;
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        ArrayList<Fragment.SavedState> states = bundle.getParcelableArrayList("states");
        savedState = states != null ? states : new ArrayList<Fragment.SavedState>();
        fragments.clear();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("f")) continue;
            int index = Integer.parseInt(key.substring(1));
            Fragment f = fragmentManager.getFragment(bundle, key);
            if (f == null) continue;
            while (fragments.size() <= index) fragments.add(null);
            f.setMenuVisibility(false);
            fragments.set(index, f);
        }
    }
}
