/*
 * Hosts a two-tab picker whose pages come from PickerPagerAdapter. The view is inflated once. If
 * the resort data helper has no resorts yet, getAllResorts runs on a background thread behind a
 * non-cancelable progress dialog and the tabs are built afterwards; otherwise it runs directly and
 * the tabs are built at once. The action bar elevation is 0 while the fragment is attached and is
 * set back to 4 on detach. The title and the second tab's label follow the "seasonMode"
 * preference.
 */
package com.syrivan.skitudelibrary.Picker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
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

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;

import org.json.JSONObject;

/**
 * Aquest Fragment carrega un layout que conte un TabLayout i un ViewPager
 * 
 */
public class PickerTabs extends SkitudeFragment {

    private View view;
    /**
     * Refers to the dialog shown while resorts load, so that onDetach can dismiss it if the
     * fragment leaves before loading ends.
     */
    private ProgressDialog loadingDialog;

    @Override
    public void onAttach(Activity activity) {
        // The host must be an AppCompatActivity, or the cast throws. Elevation is only changed on
        // API 21 and up.
        super.onAttach(activity);
        // Posem l'elevation de l'action bar a zero
        if (Build.VERSION.SDK_INT >= 21)
            if (((AppCompatActivity) activity).getSupportActionBar() != null)
                ((AppCompatActivity) activity).getSupportActionBar().setElevation(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        // Restaurem l'elevation de l'action bar
        if (Build.VERSION.SDK_INT >= 21)
            if (((AppCompatActivity) activity).getSupportActionBar() != null)
                ((AppCompatActivity) activity).getSupportActionBar().setElevation(4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Lifecycle", "onCreateView: ");
        if (view == null) {
            Log.i("Lifecycle", "onCreateView view==null ");
            // Carreguem el layout del fragment
            view = inflater.inflate(R.layout.fragment_multi_tabs, container, false);
            //Obtenim estacions

            DataBaseHelperSkitudeData myDbHelperSkitudeData = DataBaseHelperSkitudeData.getInstance(activity);
            // Both branches call getAllResorts with the last known location. Only the empty case
            // moves that call off the main thread, and the tabs wait for it to finish.
            if (myDbHelperSkitudeData.getResorts() == null || myDbHelperSkitudeData.getResorts().isEmpty()) {
                loadResortsAsync();
            } else {
                myDbHelperSkitudeData.getAllResorts(Globalvariables.getmLastLocation(), activity);
                // creem les tabs
                loadPickerTabs();
            }
        }

        SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
        // "seasonMode" defaults to "winter", and any other value selects the destinations title.
        String season = sharedPreferencesHelper.getString("seasonMode", "winter");
        if (season.equals("winter"))
        // Posem el titol a l'action bar
            activity.setTitle(R.string.LAB_RESORTS);
        else
        // Posem el titol a l'action bar
            activity.setTitle(R.string.LAB_DESTINATIONS);

        return view;
    }

    /**
     * view must already be inflated. Exactly two tabs are added, and that tab count, 2, is what
     * PickerPagerAdapter receives as its page count.
     */
    public void loadPickerTabs() {
        // Creem les tabs
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.LAB_COUNTRIES)));
        String tabText;
        SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
        String season = sharedPreferencesHelper.getString("seasonMode", "winter");
        if (season.equals("winter"))
            tabText = getString(R.string.labProximitySelection);
        else
            tabText = getString(R.string.LAB_NEAR_DESTINATIONS);
        tabLayout.addTab(tabLayout.newTab().setText(tabText));


        // Asignem el gravity
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);

        final PagerAdapter adapter = new PickerPagerAdapter
                (getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Two listeners keep tabs and pages in step both ways: a page swipe updates the selected
        // tab, and a tab tap sets the pager's current item.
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


    public void loadResortsAsync() {
        // asyntask per carregar els resorts
        new AsyncTask<Integer, Integer, JSONObject>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(activity);
                // Copied to the field so that onDetach can reach the dialog.
                loadingDialog = progressDialog;
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(res.getString(R.string.LAB_LOADING_RESORTS));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected JSONObject doInBackground(Integer... params) {


                DataBaseHelperSkitudeData myDbHelperSkitudeData = DataBaseHelperSkitudeData.getInstance(activity);
                myDbHelperSkitudeData.getAllResorts(Globalvariables.getmLastLocation(), activity);

                // Returns null, and onPostExecute does not read the value.
                return null;

            }

            @Override
            protected void onPostExecute(JSONObject response) {

                // The dialog is dismissed whether or not the fragment is active. The tabs are
                // built only while isFragmentActive is set, because loadPickerTabs works on view.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (isFragmentActive) {
                    // creem les tabs
                    loadPickerTabs();
                }

            }
        }.execute();
    }

}
