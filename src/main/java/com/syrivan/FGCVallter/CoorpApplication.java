/*
 * Application entry point that registers six welcome slides, runs the superclass start-up, turns
 * on Crashlytics crash reporting through Fabric, and then writes fixed geofencing and SOS settings
 * into shared preferences.
 */
package com.syrivan.FGCVallter;

import android.content.SharedPreferences;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.WelcomeCoorp.CoorpWelcomeItem;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class CoorpApplication extends SkitudeApplication {

    @Override
    public void onCreate() {
        // Slides are stored globally in the order they are added here, and only the first one uses
        // the intro layout.
        ArrayList<CoorpWelcomeItem> welcomeItemList = new ArrayList<CoorpWelcomeItem>();

        welcomeItemList.add(new CoorpWelcomeItem(R.string.WELCOME_MY_SKITUDE_TITLE1, R.string.WELCOME_SKITUDE_SUBTITLE1,
                R.drawable.welcome_resource_slide1, R.layout.welcome_slide_layout_intro));
        welcomeItemList.add(new CoorpWelcomeItem(R.string.WELCOME_MY_SKITUDE_TITLE2, R.string.WELCOME_MY_SKITUDE_SUBTITLE2,
                R.drawable.welcome_resource_slide2, R.layout.welcome_slide_layout));
        welcomeItemList.add(new CoorpWelcomeItem(R.string.WELCOME_MY_SKITUDE_TITLE3_8, R.string.WELCOME_MY_SKITUDE_SUBTITLE3_8,
                R.drawable.welcome_resource_slide3, R.layout.welcome_slide_layout));
        welcomeItemList.add(new CoorpWelcomeItem(R.string.WELCOME_MY_SKITUDE_TITLE4, R.string.WELCOME_MY_SKITUDE_SUBTITLE4,
                R.drawable.welcome_resource_slide4, R.layout.welcome_slide_layout));
        welcomeItemList.add(new CoorpWelcomeItem(R.string.WELCOME_MY_SKITUDE_TITLE6, R.string.WELCOME_MY_SKITUDE_SUBTITLE6,
                R.drawable.welcome_resource_slide_summer, R.layout.welcome_slide_layout));
        welcomeItemList.add(new CoorpWelcomeItem(R.string.WELCOME_SKITUDE_TITLE5, R.string.WELCOME_SKITUDE_SUBTITLE5,
                R.drawable.welcome_resource_slide5, R.layout.welcome_slide_layout));

        // Registered before super.onCreate() so the slides are already set while the superclass
        // initialises.
        Globalvariables.setWelcomeSlides(welcomeItemList);

        super.onCreate();

        // Crash reporting starts only after the superclass's onCreate has returned.
        Fabric.with(this, new Crashlytics());

        // Disable geofencing and set the SOS number
        SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(getApplicationContext()).getSP().edit();
        // Written on every launch, so any value saved earlier under these keys is overwritten.
        editor.putBoolean("geofencing", false);
        editor.putString("sosNumber", "900000000");
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
