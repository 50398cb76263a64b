/*
 * Builds a tabbed screen with one tab for each kind of installation whose query came in the
 * fragment arguments, and a ViewPager whose pages show those queries. Tabs are added in a fixed
 * order: activities, bike park, slopes and lifts (lifts first when reverseOrder is set), then
 * links. Each tab is paired with a put into an insertion-ordered map, so tab index N and map entry
 * N name the same type and the pager adapter can look pages up by position. The inflated view is
 * kept in a field and built only once, and the action bar elevation is set to 0 while attached and
 * back to 4 on detach.
 */
package com.syrivan.skitudelibrary.POIs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;

import java.util.LinkedHashMap;

public class Instalations extends SkitudeFragment {
    /**
     * Cached root view; while it is non-null, onCreateView returns it as is, so tabs and adapter
     * are not rebuilt when the fragment comes back from the back stack.
     */
    private View view;

    /**
     * An empty query means "no tab"; each query keeps this default when its argument key is
     * missing.
     */
    private String slopesQuery = "";
    private String liftsQuery = "";
    private String linksQuery = "";
    private String activitiesQuery = "";
    private String bikeparkQuery = "";
    /**
     * When true, the lifts tab comes before the slopes tab; the flag is also handed to the pager
     * adapter.
     */
    private boolean reverseOrder = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // setElevation exists only from Lollipop on; zero elevation removes the action bar shadow
        // while this fragment is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (((AppCompatActivity) activity).getSupportActionBar() != null) {
                ((AppCompatActivity) activity).getSupportActionBar().setElevation(0);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Puts the elevation back to 4 so other screens keep their action bar shadow after this
        // fragment leaves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (((AppCompatActivity) activity).getSupportActionBar() != null) {
                ((AppCompatActivity) activity).getSupportActionBar().setElevation(4);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.i("Lifecycle", "onCreateView: ");

        if (view == null) {
            Log.i("Lifecycle", "onCreateView view==null ");

            view = inflater.inflate(R.layout.fragment_multi_tabs, container, false);

            // Without arguments every query stays empty, so no tab is added and only the fallback
            // title is set.
            Bundle bundle = getArguments();
            if (bundle != null) {
                getActivity().setTitle(bundle.getString("title", ""));

                slopesQuery = bundle.getString("slopes", "");
                liftsQuery = bundle.getString("lifts", "");
                linksQuery = bundle.getString("links", "");
                activitiesQuery = bundle.getString("activities", "");
                bikeparkQuery = bundle.getString("bikepark", "");
                reverseOrder = bundle.getBoolean("reverseOrder", false);
            } else {
                getActivity().setTitle(R.string.LAB_SLOPES);
            }

            // One tab for each instalation type that has a query
            LinkedHashMap<String, String> instalations = new LinkedHashMap<String, String>();

            final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

            // Tabs must be added in the same order as map entries, because the adapter maps pager
            // position to the nth entry; e.g. only activities and lifts given gives tab 0 =
            // activities and tab 1 = lifts.
            if (!activitiesQuery.isEmpty()) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.LAB_ACTIVITIES)));
                instalations.put("activities", activitiesQuery);
            }
            if (!bikeparkQuery.isEmpty()) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.LAB_BIKEPARK)));
                instalations.put("bikepark", bikeparkQuery);
            }
            // Only the order of the slopes and lifts pair changes; activities, bike park and links
            // keep their places.
            if (!reverseOrder) {
                if (!slopesQuery.isEmpty()) {
                    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.SN_bt_slopes)));
                    instalations.put("slopes", slopesQuery);
                }
                if (!liftsQuery.isEmpty()) {
                    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.LAB_LIFTS)));
                    instalations.put("lifts", liftsQuery);
                }
            } else {
                if (!liftsQuery.isEmpty()) {
                    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.LAB_LIFTS)));
                    instalations.put("lifts", liftsQuery);
                }
                if (!slopesQuery.isEmpty()) {
                    tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.SN_bt_slopes)));
                    instalations.put("slopes", slopesQuery);
                }
            }
            if (!linksQuery.isEmpty()) {
                tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.LAB_LINKS)));
                instalations.put("links", linksQuery);
            }
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
            // The tab count equals the map size, since every addTab above is paired with one put.
            final PagerAdapter adapter = new InstalationsPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount(), instalations, reverseOrder);
            viewPager.setAdapter(adapter);

            // This listener moves the tab indicator when the user swipes pages; the tab listener
            // below moves the pager when a tab is tapped.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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

        return view;
    }


}
