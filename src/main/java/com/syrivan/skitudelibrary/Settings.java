/*
 * Builds the settings screen from the preferences XML, then adds categories and entries at runtime
 * based on values read through SharedPreferencesHelper: an optional geofencing switch, optional
 * resort email and call entries, and an "others" category with an about-data page and an optional
 * usage-conditions page. Clicking an entry opens an email chooser or the dialer, or swaps a
 * fragment into main_container with a back-stack entry. While the fragment is resumed, turning the
 * geofencing switch on or off tells the hosting MainActivity to add or remove geofences.
 * customOnBackPressed pops that back stack, or uses a 4-second toast window to report a repeated
 * back press.
 */
package com.syrivan.skitudelibrary;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Geofencing.PoligonGeofenceIntentService;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Utils.Utils;

public class Settings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Application context set in onCreate; the click listeners use it later to read stored values
     * through SharedPreferencesHelper.
     */
    Context context;
    /**
     * Time in milliseconds when the exit toast was last shown; it is set nowhere else, and 0 means
     * it has not been shown, so the first check in customOnBackPressed always passes.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below; the resource must define pref_contact
        // and pref_contact_error, because both lookups are used without a null check.
        addPreferencesFromResource(R.xml.preferences);
        context = getActivity().getApplicationContext();

        PreferenceScreen screen = this.getPreferenceScreen();

        // do we show Geofencing Category?
        if (SharedPreferencesHelper.getInstance(context).getBoolean("geofencing", false)){
            // Only added when the stored "geofencing" flag is true; order 0 puts this category
            // first among the runtime categories, which use orders 0, 1 and 3.
            final PreferenceCategory categoryActivity = new PreferenceCategory(screen.getContext());
            categoryActivity.setKey("pref_key_activity_preferences");
            categoryActivity.setTitle(getString(R.string.LAB_SETTINGS_TITLE_PREFERENCES));
            categoryActivity.setOrder(0);
            screen.addPreference(categoryActivity);
            
            final SwitchPreference switchGeofencing = new SwitchPreference(screen.getContext());
            switchGeofencing.setKey("pref_geofencing");
            switchGeofencing.setTitle(getString(R.string.LAB_SETTINGS_ITEM_GEOFENCING));
            switchGeofencing.setSummary(getString(R.string.LAB_SETTINGS_ITEM_GEOFENCING_DESCRIPTION));
            // Default value
            switchGeofencing.setChecked(true);
            // Defaults to true, matching the default of true that onSharedPreferenceChanged uses
            // when it reads this same key.
            switchGeofencing.setDefaultValue(true);
            categoryActivity.addPreference(switchGeofencing);
        }
        
        // do we show Contact Resort?
        if(!SharedPreferencesHelper.getInstance(context).getString("email_resort_support","").isEmpty() || !SharedPreferencesHelper.getInstance(context).getString("phone_resort_support","").isEmpty() ){
            PreferenceCategory categorySupport = new PreferenceCategory(screen.getContext());
            categorySupport.setKey("pref_key_contact_resort");
            // The resort name is joined after a space, so an empty name leaves the label followed
            // by a trailing space.
            categorySupport.setTitle(getString(R.string.LAB_SETTINGS_ITEM_CONTACT_APP_OWNER) + " " + SharedPreferencesHelper.getInstance(context).getString("name_resort_support",""));
            categorySupport.setOrder(1);
            screen.addPreference(categorySupport);

            // do we show CONTACT_SEND_MAIL?
            if(!SharedPreferencesHelper.getInstance(context).getString("email_resort_support","").isEmpty()){
                Preference resortContact;
                resortContact = new Preference(screen.getContext());
                resortContact.setKey("pref_contact_resort");
                resortContact.setTitle(getString(R.string.LAB_SETTINGS_ITEM_CONTACT_SEND_MAIL));
                resortContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // ACTION_SENDTO with a mailto URI limits the chooser to email apps;
                        // Uri.fromParts encodes the address part.
                        Intent emailContact = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", SharedPreferencesHelper.getInstance(context).getString("email_resort_support",""), null));
                        emailContact.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.legal_name));
                        // The body is built from the stored username and registration_id; each
                        // becomes an empty string when it is not stored.
                        emailContact.putExtra(Intent.EXTRA_TEXT,Utils.getEmailBody(getActivity(), SharedPreferencesHelper.getInstance(context).getString("username", ""), SharedPreferencesHelper.getInstance(context).getString("registration_id", "")));
                        startActivity(Intent.createChooser(emailContact, getString(R.string.LAB_EMAIL)));
                        // Returning false marks the click as not consumed; no other handling
                        // follows for a plain Preference.
                        return false;
                    }
                });
                categorySupport.addPreference(resortContact);
            }
            
            // do we show CONTACT_CALL?
            if(!SharedPreferencesHelper.getInstance(context).getString("phone_resort_support","").isEmpty()){
                Preference resortCall;
                resortCall = new Preference(screen.getContext());
                resortCall.setKey("pref_call_resort");
                resortCall.setTitle(getString(R.string.LAB_SETTINGS_ITEM_CONTACT_CALL));
                resortCall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // ACTION_DIAL only opens the dialer with the number filled in and does not
                        // place the call.
                        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SharedPreferencesHelper.getInstance(context).getString("phone_resort_support","")));
                        startActivity(i);
                        return false;
                    }
                });
                categorySupport.addPreference(resortCall);
            }
        }
        
        Preference contact = findPreference("pref_contact");
        contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The general contact entry sends to a fixed address, unlike the resort entry,
                // which reads its address from preferences.
                Intent emailContact = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@company.example", null));
                emailContact.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.legal_name));
                emailContact.putExtra(Intent.EXTRA_TEXT,Utils.getEmailBody(getActivity(), SharedPreferencesHelper.getInstance(context).getString("username", ""), SharedPreferencesHelper.getInstance(context).getString("registration_id", "")));
                startActivity(Intent.createChooser(emailContact, getString(R.string.LAB_EMAIL)));
                return false;
            }
        });

        Preference contact_error = findPreference("pref_contact_error");
        contact_error.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent emailContactError = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@company.example", null));
                // The subject is the contact-error label, a space, then the legal name, which
                // tells these mails apart from the plain contact mails.
                emailContactError.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.LAB_SETTINGS__ITEM_CONTACT_ERROR) + " " +getResources().getString(R.string.legal_name));
                emailContactError.putExtra(Intent.EXTRA_TEXT, Utils.getEmailBody(getActivity(), SharedPreferencesHelper.getInstance(context).getString("username", ""), SharedPreferencesHelper.getInstance(context).getString("registration_id", "")));
                startActivity(Intent.createChooser(emailContactError, getString(R.string.LAB_EMAIL)));
                return false;
            }
        });

        // Others
        final PreferenceCategory categoryOthers = new PreferenceCategory(screen.getContext());
        categoryOthers.setKey("pref_key_activity_others");
        categoryOthers.setTitle(getString(R.string.LAB_SETTINGS_TITLE_OTHERS));
        // Order 3 puts "others" after the geofencing (0) and resort support (1) categories.
        categoryOthers.setOrder(3);
        screen.addPreference(categoryOthers);

        Preference about_data;
        about_data = new Preference(screen.getContext());
        about_data.setKey("pref_about_data");
        about_data.setTitle(getString(R.string.LAB_SETTINGS_ITEM_ABOUT_DATA));
        about_data.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppInfo fragmentAppInfo = new AppInfo();
                FragmentManager fm = getActivity().getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // replace swaps out the fragment in main_container, and addToBackStack lets
                // customOnBackPressed pop back to this settings screen.
                ft.replace(R.id.main_container, fragmentAppInfo,"fragmentAppInfo");
                ft.addToBackStack(null);
                ft.commit();
                return false;
            }
        });
        categoryOthers.addPreference(about_data);

        // do we show Legal App Usage Conditions?
        if (!SharedPreferencesHelper.getInstance(context).getString("usageConditionsAppURL","").isEmpty()){
            Preference appUsageConditions = new Preference(screen.getContext());
            appUsageConditions.setKey("pref_app_usage_conditions");
            appUsageConditions.setTitle(getString(R.string.LAB_SETTINGS_ITEM_LEGAL_APP));
            appUsageConditions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Bundle args = new Bundle();
                    // The stored value is used as a format pattern, with the language from
                    // Utils.getLang substituted in; for example, the pattern "terms_%s" with a
                    // language of "en" gives "terms_en".
                    args.putString("url",String.format(SharedPreferencesHelper.getInstance(context).getString("usageConditionsAppURL",""), Utils.getLang(getActivity() )));
                    args.putString("title",getString(R.string.LAB_SETTINGS_ITEM_LEGAL_APP));

                    WebviewGeneral fragmentLegal = new WebviewGeneral();
                    fragmentLegal.setArguments(args);
                    FragmentManager fm = getActivity().getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.main_container, fragmentLegal, "fragmentLegal");
                    ft.addToBackStack(null);
                    ft.commit();
                    return false;
                }
            });

            categoryOthers.addPreference(appUsageConditions);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Runs each time the view is built, which includes coming back from AppInfo or
        // WebviewGeneral through the back stack, so the title is reset to the settings title.
        getActivity().setTitle(R.string.App_preferences);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
        // Only the geofencing switch triggers work here; every other key is ignored.
        if (key.equals("pref_geofencing")) {
            if (!sharedPreferences.getBoolean(key, true)) {                
                // The service is stopped only if Utils reports it as running; geofences are
                // removed in either case.
                if (Utils.isMyServiceRunning(PoligonGeofenceIntentService.class, getActivity())) {
                    Intent svc = new Intent(getActivity(), PoligonGeofenceIntentService.class);
                    getActivity().stopService(svc);
                }
                ((MainActivity)getActivity()).removeGeofences();
            } else {
                ((MainActivity)getActivity()).addGeofences();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed and removed in onPause, so
        // switch changes made while it is paused do not reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns true when the press was handled here, either by popping the back stack or by showing
     * the exit toast. Returns false only for a press less than 4 seconds after the toast was
     * shown.
     */
    public boolean customOnBackPressed() {
        boolean close_popup = true;
        final Toast toast = Toast.makeText(getActivity(), R.string.toastExit, Toast.LENGTH_SHORT);
        // This branch runs when more than 4 seconds have passed since the toast. For example, with
        // the toast shown at 10000 ms, a press at 12000 fails the check (10000 < 8000 is false)
        // and returns false, while a press at 15000 passes (10000 < 11000) and shows the toast
        // again.
        if (lastBackPressTime < System.currentTimeMillis() - 4000) {
            FragmentManager fm = getFragmentManager();
            int count = fm.getBackStackEntryCount();
            // An empty back stack means no sub-page is open, so the press starts the exit window
            // instead of navigating.
            if (count == 0) {
                toast.show();
                lastBackPressTime = System.currentTimeMillis();
            }else {
                if (toast!=null)
                    toast.cancel();
                // With a sub-page open, the press pops it and leaves lastBackPressTime unchanged,
                // so navigating back never starts the exit window.
                fm.popBackStack();
            }            
            
        }else {
            if (toast!=null)
                toast.cancel();            
            // A second press inside the window returns false, and the toast created for this call
            // is cancelled without being shown.
            close_popup = false;
        }
        return close_popup;
    }
}
