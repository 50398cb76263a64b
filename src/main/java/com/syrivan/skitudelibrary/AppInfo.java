/*
 * Shows a read-only preference screen of data and app version details, filling preference titles
 * in two passes. onCreate loads app_data_info, logs the screen to analytics, and titles the rows
 * for the database versions, the app version name and a shortened device token. onCreateView then
 * fills the per-resort update rows, or shows dashes when the resort id is 0. The app version row
 * also counts taps, and on the tenth it starts a user data export if the device is online and a
 * user is logged in. customOnBackPressed is a separate back-handling entry point that either pops
 * the back stack or asks for a second press to exit.
 */
package com.syrivan.skitudelibrary;

import android.app.FragmentManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperStrings;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.UserDatabaseExport.UserDatabaseExport;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

/**
 * AppInfo.java
 * Fragment that displays the application information (skitude data version, data update, app version).
 */
public class AppInfo extends PreferenceFragment {

    /**
     * Holds the time in milliseconds of the last exit toast. Its starting value of 0 makes the
     * first back press always pass the 4-second check.
     */
    private long lastBackPressTime = 0;
    /**
     * Counts taps on the app version row since the last trigger. It resets to 0 when it reaches
     * APP_VERSION_MAX_CLICK_COUNT.
     */
    private int appVersionClickCount = 0;
    private int APP_VERSION_MAX_CLICK_COUNT = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.app_data_info);

        sendCreenNameToAnalytics();

        //Strings DB Version
        Preference stringsDBVersionPreference = findPreference("pref_key_strings_updated");
        String stringsVersion = String.valueOf(DataBaseHelperStrings.getInstance(getActivity().getApplicationContext()).getDBVersion());
        stringsDBVersionPreference.setTitle(stringsVersion);

        //App DB Version
        Preference appDBVersionPreference = findPreference("pref_key_appdb_updated");
        long appDBVersion = DataBaseHelperAppData.getInstance(getActivity().getApplicationContext()).getDBVersion();
        // The stored version is treated as seconds since the epoch and multiplied by 1000, because
        // Date expects milliseconds.
        Date appDBDate = new Date(appDBVersion * 1000L);
        String dbUpdate = DateAndTimeHelper.getFormattedDate(appDBDate, 0, getActivity());
        appDBVersionPreference.setTitle(dbUpdate);

        //Skitude DB Version
        Preference skitudeDBVersionPreference = findPreference("pref_key_skitudedb_version");
        String skitudeDBVersion = String.valueOf(DataBaseHelperSkitudeData.getInstance(getActivity().getApplicationContext()).getDBVersion());
        skitudeDBVersionPreference.setTitle(skitudeDBVersion);

        //RTPOIS VERSION
        Preference poisVersion = findPreference("pref_key_pois_version");
        String poisDBVersion = String.valueOf(DataBaseHelperSkitudePois_Dynamic.getInstance(getActivity().getApplicationContext()).getDBVersion());
        poisVersion.setTitle(poisDBVersion);

        //App Version
        String versionName = "-";
        PackageManager packageManager = getActivity().getPackageManager();
        // versionName stays - when no PackageManager is available. If the package lookup throws,
        // it becomes null, and that null is then set as the title.
        if (packageManager != null) {
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = null;
                e.printStackTrace();
            }
        }

        Preference appVersionPreference = findPreference("pref_key_app_version");
        appVersionPreference.setTitle(versionName);

        Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Only the tap that reaches 10 acts. Taps 1 to 9 do nothing, tap 10 resets the
                // count to 0 and runs the checks, and tap 20 acts again. The export needs both an
                // internet connection and a non-empty stored username; each failed check shows its
                // own toast.
                appVersionClickCount ++;


                if (appVersionClickCount == APP_VERSION_MAX_CLICK_COUNT){

                    appVersionClickCount = 0;

                    if (Utils.isInternetActive(getActivity().getApplicationContext())){

                        if (!SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getString("username", "").isEmpty()){
                            Toast.makeText(getActivity(), R.string.LAB_PREPARE_EXPORT_DATA, Toast.LENGTH_SHORT).show();
                            UserDatabaseExport.getDatabases(getActivity(), getActivity().getApplicationContext());

                        } else {
                            Toast.makeText(getActivity(), R.string.SN_alrt_loginReqMessage, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), getString(R.string.GUA_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }

                }

                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        };

        appVersionPreference.setOnPreferenceClickListener(onPreferenceClickListener);

        //Device Token
        String devideTokenText  = SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getString("registration_id", "");
        // A stored token is shown as its first 20 characters followed by ...; an empty token stays
        // empty.
        if (!devideTokenText.isEmpty()){
            devideTokenText = devideTokenText.subSequence(0, 20) + "...";
        }

        Preference deviceTokenPreference = findPreference("pref_key_devicetoken");
        deviceTokenPreference.setTitle(devideTokenText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.LAB_INFO_APP);

        // When the resort id is 0, the resort-specific rows show -. This includes the POI version
        // row, overwriting the title set in onCreate.
        if (Globalvariables.getIdResort() == 0){

            Preference contact = findPreference("pref_key_rtdata_updated");
            contact.setTitle("-");

            Preference snowConditions = findPreference("pref_key_snow_conditions_updated");
            snowConditions.setTitle("-");

            Preference weather = findPreference("pref_key_weather_updated");
            weather.setTitle("-");

            Preference ResortInfoVersiontPrefs = findPreference("pref_key_pois_version");
            ResortInfoVersiontPrefs.setTitle("-");

        } else {

            Preference contact = findPreference("pref_key_rtdata_updated");
            // The last real-time update time is stored in seconds and converted the same way as
            // the app database date.
            Date appDBDate = new Date(Globalvariables.getLastRtdataUpdate() * 1000L);
            String dbUpdate = DateAndTimeHelper.getFormattedDate(appDBDate, 0, getActivity());
            contact.setTitle(dbUpdate);

            Preference snowConditions = findPreference("pref_key_snow_conditions_updated");

            // The conditions row follows the season. Summer shows the summer conditions value; any
            // other value, winter by default, shows the snow conditions value. Both are shown with
            // String.valueOf, without date formatting.
            if (SharedPreferencesHelper.getInstance(getActivity()).getString("seasonMode", "winter").equals("summer")){
                snowConditions.setTitle(String.valueOf(Globalvariables.getSummerConditionsUpdated()));
            } else {
                snowConditions.setTitle(String.valueOf(Globalvariables.getSnowConditionsUpdated()));
            }

            Preference weather = findPreference("pref_key_weather_updated");
            weather.setTitle(String.valueOf(Globalvariables.getWeatherDateUpdated()));
        }

        return super.onCreateView(inflater, container, savedInstanceState);

    }



    /**
     * Method to send the screen name to analytics w/resort name and language
     */
    public void sendCreenNameToAnalytics(){
        // Sends one screen view. Custom dimension 1 is the stored resort name (default -) and
        // dimension 2 is the current language. onCreate calls this once.
        Tracker tracker = ((SkitudeApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Metadata - About Data");
        String dimensionValue1 = SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getString("nameResort", "-");
        String dimensionValue2 = Utils.getLang(getActivity());
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, dimensionValue1)
                .setCustomDimension(2, dimensionValue2)
                .build());
    }




    /**
     * Customizem el comportamiento cuando se presona al botón back. Habilitamos el "Press again for exit" si esta en la raiz.
     * @return Devuelve false cuando se ha presionado dos veces al botón back en menos de 4 segundos, y true en los demás casos.
     */
    public boolean customOnBackPressed() {

        boolean result = true;
        Toast toast = Toast.makeText(getActivity(), R.string.toastExit, Toast.LENGTH_SHORT);

        // If more than 4000 ms have passed since the last exit toast, there are two cases: a
        // non-empty back stack is popped and true is returned, while an empty one shows the toast
        // and records the time. A press within 4000 ms returns false so the caller can exit. For
        // example, with a toast at 10000, a press at 12500 fails 10000 < 8500 and returns false,
        // while a press at 15000 shows the toast again.
        if (lastBackPressTime < System.currentTimeMillis() - 4000) {

            FragmentManager manager = getActivity().getFragmentManager();

            if (manager.getBackStackEntryCount() == 0) {

                toast.show();
                lastBackPressTime = System.currentTimeMillis();

            } else {

                if (toast != null) {
                    toast.cancel();
                }

                manager.popBackStack();

            }

        } else {

            if (toast != null) {
                toast.cancel();
            }

            result = false;

        }

        return result;

    }

}
