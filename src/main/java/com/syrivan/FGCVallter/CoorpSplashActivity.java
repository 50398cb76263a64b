/*
 * Full-screen splash that waits two seconds and then routes the user: to the welcome slides on
 * first run or to the main screen otherwise, followed by any required usage-conditions screens,
 * and then closes itself. A single Handler and Runnable pair carries the delay. onStop cancels the
 * pending run and onRestart posts it again, so the wait restarts whenever the screen comes back to
 * the front.
 */
package com.syrivan.FGCVallter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.SkitudeActivity;
import com.syrivan.skitudelibrary.UsageConditions.UsageConditionsActivity;
import com.syrivan.skitudelibrary.UsageConditions.UsageConditionsSkitudeActivity;
import com.syrivan.skitudelibrary.WelcomeCoorp.CoorpWelcomeActivity;

public class CoorpSplashActivity extends SkitudeActivity {
    private Handler handler;
    private Runnable splashRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flag are set before super.onCreate and setContentView,
        // because a window feature must be requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_launcher);

        handler = new Handler();

        // after 2 seconds, open the next screen
        splashRunnable = new Runnable() {

            @Override
            public void run() {
                Bundle extras = getIntent().getExtras();
                // First run shows the welcome slides, otherwise the main screen
                if (SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("first_time_run", true)) {
                    // The flag defaults to true when it was never stored, so a fresh install gets
                    // the welcome slides.
                    Intent intent = new Intent(CoorpSplashActivity.this, CoorpWelcomeActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(CoorpSplashActivity.this, MainActivity.class);
                    // Launch extras are forwarded only to the main screen, not to the welcome
                    // slides.
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    startActivity(intent);
                }

                //Check if must show app usage conditions (Use this to show legals or any kind of information to the user)
                if(Globalvariables.isMustShowAppUsageConditions() ) {
                    Intent i = new Intent(CoorpSplashActivity.this, UsageConditionsActivity.class);
                    startActivity(i);
                }

                //Check if a logged-in user must be shown the Skitude usage conditions
                if(!SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "").isEmpty() && Globalvariables.isMustShowSkitudeUsageConditions() ) {
                    // Requires a stored non-empty username; the empty-string default means no user
                    // is logged in.
                    Intent i = new Intent(CoorpSplashActivity.this, UsageConditionsSkitudeActivity.class);
                    startActivity(i);
                }

                // Finishing after the launches removes the splash from the back stack, so Back
                // does not return to it.
                finish();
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
