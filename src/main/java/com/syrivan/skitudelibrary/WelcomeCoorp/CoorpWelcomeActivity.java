package com.syrivan.skitudelibrary.WelcomeCoorp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeActivity;

/**
 * Hosts the onboarding slides (CoorpWelcome) in main_container, where the login and register
 * screens it opens replace it. Once shown, the splash goes straight to the main screen.
 */
public class CoorpWelcomeActivity extends SkitudeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity_coorp);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));

        SharedPreferencesHelper.getInstance(getApplicationContext()).putBoolean("first_time_run", false);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, new CoorpWelcome(), "fragmentCoorpWelcome")
                    .commit();
        }
    }
}
