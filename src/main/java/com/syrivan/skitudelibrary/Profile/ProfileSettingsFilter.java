/*
 * Shows the profile preferences from an XML resource and keeps each summary in step with the
 * default shared preferences. Any edit to a user-facing key clears the sent flag and stamps a
 * modification time. onCreate loads extra profile info through ProfileHelper, fills the country
 * list from the platform ISO codes and opens a TrackTypesDialog for the favourite activity; the
 * dialog's callback writes the chosen type back to preferences. onStop hands unsent data to
 * ProfileHelper.updateExtraInfo, and onDestroy unregisters the listener registered in onCreate.
 */
package com.syrivan.skitudelibrary.Profile;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.ProfileHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyRequestHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.ItemTypeRoute;
import com.syrivan.skitudelibrary.TrackingActivities.TrackTypesDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Settings optional values fragment
 */
public class ProfileSettingsFilter extends PreferenceFragment implements TrackTypesDialog.TypeTrackSelectedCallback {
    /**
     * Time in milliseconds when the exit toast was last shown; starting at 0 puts the first press
     * outside the four-second window.
     */
    private long lastBackPressTime = 0;
    private String TAG = "ProfileSettingsFilter";


    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private SharedPreferences defaultSharedPrefs;
    private String username = "";
    /**
     * Display name to ISO code, filled by getCountriesArray and used to build the list
     * preference's entry values.
     */
    Map<String, String> countryIsoHashMap = new HashMap<>();
    /**
     * ISO code to display name, read by setPreferenceSummary to turn the stored country code into
     * a readable summary.
     */
    Map<String, String> isoCountryHashMap = new HashMap<>();
    private VolleyRequestHelper request;
    private String[] privacyArray;
    private String[] genderArray;
    private RequestQueue requestQueue;
    private Resources resources;
    private String packageName;

    /**
     * Load the profile preferences and set up their summaries and listeners
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileHelper.setupVolley(getActivity());
        resources = getResources();
        packageName = getActivity().getPackageName();
        privacyArray = resources.getStringArray(R.array.privacy);
        genderArray = resources.getStringArray(R.array.Gender);
        addPreferencesFromResource(R.xml.profile_settings_filter);

        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        username = SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getString("username", "");
        // The sent flag and timestamp keys are skipped because this listener writes them itself;
        // skipping them keeps its own writes from re-entering it.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if(!key.equals(ProfileHelper.SENT_PREF) && !key.equals(ProfileHelper.MODIFIED_PREF)) {
                    setPreferenceSummary(key);
                    SharedPreferences.Editor editor = defaultSharedPrefs.edit();
                    editor.putBoolean(ProfileHelper.SENT_PREF,false);
                    // Stored in seconds, not milliseconds.
                    editor.putLong(ProfileHelper.MODIFIED_PREF, System.currentTimeMillis()/1000L);
                    editor.apply();
                }
            }
        };
        // Stays registered until onDestroy unregisters it, so every preference write in between
        // refreshes a summary and marks the data unsent.
        defaultSharedPrefs.registerOnSharedPreferenceChangeListener(listener);

        ProfileHelper.getExtraInfo(username, defaultSharedPrefs, getActivity());


        setPreferenceSummary(ProfileHelper.USER_NAME_PREF);
        setPreferenceSummary(ProfileHelper.USER_SURNAME_PREF);
        setPreferenceSummary(ProfileHelper.USER_BIRTHDAY_PREF);
        setPreferenceSummary(ProfileHelper.GENDER_PREF);
        // Must run before the country summary is set, since it fills the two maps that summary
        // reads.
        List<String> countryList = getCountriesArray();

        //Put countries values in list preference
        CharSequence[] readableCountryList = countryList.toArray(new CharSequence[countryList.size()]);
        ListPreference countryPreference = (ListPreference) findPreference(ProfileHelper.COUNTRY_PREF);
        countryPreference.setEntries(readableCountryList);
        //Put country codes in list preference
        String[] sortedIsoCodeList = new String[countryList.size()];
        // Entries and entry values are parallel arrays: the name at index i pairs with the ISO
        // code at index i, so the preference stores codes while showing names, e.g. a "Germany"
        // entry stores "DE".
        for(int i = 0; i<countryList.size(); i++) {
            sortedIsoCodeList[i] = countryIsoHashMap.get(countryList.get(i));
        }
        countryPreference.setEntryValues(sortedIsoCodeList);

        setPreferenceSummary(ProfileHelper.COUNTRY_PREF);
        setPreferenceSummary(ProfileHelper.USER_WEIGHT_PREF);
        setPreferenceSummary(ProfileHelper.USER_HEIGHT_PREF);
        Preference favouriteActivityPreference =  findPreference(ProfileHelper.ACTIVITY_PREFER_PREF);
        setPreferenceSummary(ProfileHelper.ACTIVITY_PREFER_PREF);
        // The dialog reports back through onValuesSet, which stores the type; the change listener
        // then refreshes this summary.
        favouriteActivityPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TrackTypesDialog trackTypesDialogFragment = new TrackTypesDialog();
                trackTypesDialogFragment.show(getFragmentManager(),"trackTypesDialogFragment");
                trackTypesDialogFragment.setInterface(ProfileSettingsFilter.this);
                return true;
            }
        });
        setPreferenceSummary(ProfileHelper.PRIVACY_MEDIA_PREF);
        setPreferenceSummary(ProfileHelper.PRIVACY_TRACKS_PREF);
        CheckBoxPreference privacyShareLocationPreference =  (CheckBoxPreference) findPreference(ProfileHelper.SHARE_POSITION_PREF);
        // Returning true accepts every new value, so the checkbox state is always persisted.
        privacyShareLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });

    }

    /**
     * Builds an English display name for each ISO country code and returns the names sorted
     * alphabetically. When two codes share a name, the first code kept in the maps wins.
     */
    private List<String> getCountriesArray() {
        List<String> isoCountryList = Arrays.asList(Locale.getISOCountries());
        List<String> countryList = new ArrayList<>();

        for (String isoCountry : isoCountryList) {
            Locale locale = new Locale("en", isoCountry);
            String country = locale.getDisplayCountry();

            // this can be null or empty if resources for these countries with this string are not available in device
            // also make sure to avoid duplicate entries
            if(country.trim().length() > 0 && !countryList.contains(country) && !isoCountry.equals("ZZ")) {
                countryList.add(country);
                countryIsoHashMap.put(country, isoCountry);
                isoCountryHashMap.put(isoCountry, country);
            }
        }

        Collections.sort(countryList);

        return countryList;
    }

    /**
     * Set summary of the given preference
     * @param key Preference key
     */
    public void setPreferenceSummary(String key) {
        Preference preference = findPreference(key);
        if(key.equals(ProfileHelper.GENDER_PREF)) {
            String genderKey = defaultSharedPrefs.getString(key,"");
            String gender = "";
            // Only "male" and "female" are recognised, taking the first and second entries of the
            // Gender array; anything else leaves the summary as it was.
            if(genderKey.equals("male")) gender = genderArray[0];
            else if(genderKey.equals("female")) gender = genderArray[1];
            if(!gender.isEmpty()) preference.setSummary(gender);
        } else if(key.equals(ProfileHelper.USER_BIRTHDAY_PREF)) {
            String birthday = defaultSharedPrefs.getString(key,"");
            if(!birthday.isEmpty()) {
                // Dashes are swapped for slashes before parsing, so a stored value with dashes
                // parses the same as one written with slashes.
                long timestampBirthday = DateAndTimeHelper.getTimestampFromDate(birthday.replaceAll("-", "/"));
                Date date = new Date(timestampBirthday);
                birthday = DateAndTimeHelper.getFormattedDate(date, 1, getActivity());
                preference.setSummary(birthday);
            }
        } else if(key.equals(ProfileHelper.ACTIVITY_PREFER_PREF)) {
            String type = defaultSharedPrefs.getString(key,"");
            int typeResource;
            // "all" resolves to LAB_ALL and any other type to TRACK_TYPE_ plus its upper-cased
            // value, e.g. "ski" looks up TRACK_TYPE_SKI. getIdentifier returns 0 when no such
            // string exists, and then the raw stored type is shown.
            if(type.equals("all")) {
                typeResource = resources.getIdentifier("LAB_" + type.toUpperCase(Locale.getDefault()), "string", packageName);
            }else {
                typeResource = resources.getIdentifier("TRACK_TYPE_" + type.toUpperCase(Locale.getDefault()), "string", packageName);
            }
            if(typeResource!=0) type = resources.getString(typeResource);
            if(!type.isEmpty()) preference.setSummary(type);
        } else if(key.equals(ProfileHelper.PRIVACY_MEDIA_PREF) || key.equals(ProfileHelper.PRIVACY_TRACKS_PREF)) {
            // The stored value must be a decimal index within the privacy array; a missing value
            // defaults to index 0.
            int index = Integer.parseInt(defaultSharedPrefs.getString(key,"0"));
            String privacy = privacyArray[index];
            if(privacy!=null && !privacy.isEmpty()) preference.setSummary(privacy);
        } else if(!key.equals(ProfileHelper.SHARE_POSITION_PREF) && !key.equals(ProfileHelper.SENT_PREF)  && !key.equals(ProfileHelper.MODIFIED_PREF)) {
            if(key.equals(ProfileHelper.USER_WEIGHT_PREF) || key.equals(ProfileHelper.USER_HEIGHT_PREF)) {
                String prefValue = defaultSharedPrefs.getString(key,"");
                // A stored "0" counts as unset, so weight or height only shows once a non-zero
                // value is entered.
                if(prefValue!=null && !prefValue.isEmpty() && !prefValue.equals("0")) preference.setSummary(prefValue);
            } else if(key.equals(ProfileHelper.COUNTRY_PREF)) {
                String prefValue = defaultSharedPrefs.getString(key,"");
                // An unknown or empty code finds no mapping and leaves the summary untouched.
                String country = isoCountryHashMap.get(prefValue);
                if(country!=null) preference.setSummary(country);
            } else {
                try {
                    String prefValue = defaultSharedPrefs.getString(key, "");
                    if (prefValue != null && !prefValue.isEmpty())
                        preference.setSummary(prefValue);
                } catch(Exception e) {
                    //stored value is not a string
                }
            }
        }
    }

    /**
     * Create Profile filter view
     * @param inflater Layout inflater
     * @param container Parent view container
     * @param savedInstanceState Saved activity values
     * @return The preference view with a white background
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        getActivity().setTitle(R.string.LAB_PROFILE_SETTINGS);
        return  view;
    }

    /**
     * Writing the type triggers the change listener, which updates the summary and clears the sent
     * flag.
     */
    public void updatePreference(String activity) {
        defaultSharedPrefs.edit().putString(ProfileHelper.ACTIVITY_PREFER_PREF,activity).apply();
    }

    /**
     * Clear the back stack fragments
     */
    public void clearBackStack() {
        // Popping inclusively to the first entry's id removes every back-stack entry; with an
        // empty stack nothing happens.
        FragmentManager manager = getActivity().getFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pop the top fragment from the back stack
     */
    public void popBackStack() {
        FragmentManager fm = getActivity().getFragmentManager();
        fm.popBackStack();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is reset to false by the change listener on each edit, so a stop after any edit
        // sends the profile again.
        if(!defaultSharedPrefs.getBoolean(ProfileHelper.SENT_PREF,false)) {
            ProfileHelper.updateExtraInfo(username, defaultSharedPrefs, getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        defaultSharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * A press more than four seconds after the last toast either shows the toast, when the back
     * stack is empty, or pops the top fragment; both cases return true. A press within the window
     * returns false. Example: toast shown at t=10000; a press at 12000 fails 10000 < 8000 and
     * returns false; a press at 15000 passes 10000 < 11000 and shows the toast again.
     */
    public boolean customOnBackPressed() {
        boolean mustClose = true;
        // makeText always returns a toast here, so the null checks below never skip the cancel.
        Toast toast = Toast.makeText(getActivity(), R.string.toastExit, Toast.LENGTH_SHORT);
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
            mustClose = false;
        }
        return mustClose;
    }

    @Override
    public void onValuesSet(ItemTypeRoute item) {
        updatePreference(item.getType());
    }



}
