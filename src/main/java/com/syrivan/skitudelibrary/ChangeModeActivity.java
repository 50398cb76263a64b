/*
 * Shows the launcher splash layout full screen, themed by the stored season mode. After a 2-second
 * delay it starts MainActivity and finishes itself with a fade. onStop cancels the delayed start
 * and onRestart posts it again, so MainActivity never launches while this screen is stopped, and
 * returning restarts the full 2-second wait.
 */
package com.syrivan.skitudelibrary;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;

public class ChangeModeActivity extends SkitudeActivity {
    private Handler handler;
    private Runnable splashRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(res.getIdentifier("splashscreen_launcher", "layout", getPackageName()));

        // Only the exact value summer selects SummerTheme; an empty or any other value gives
        // WinterTheme.
        if (SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "").equals("summer")) {

            setTheme(R.style.SummerTheme);

        } else {

            setTheme(R.style.WinterTheme);

        }

        // Set the color of the statusBar manually
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window.setStatusBarColor exists only from API 21, hence the version check. The color
            // comes from the theme's colorPrimaryDark attribute.
            getWindow().setStatusBarColor(getAttributeColor(R.attr.colorPrimaryDark));
        }


        handler = new Handler();
        splashRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ChangeModeActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        };
        handler.postDelayed(splashRunnable, 2000);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.postDelayed(splashRunnable, 2000);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(splashRunnable);
        super.onStop();
    }

}
