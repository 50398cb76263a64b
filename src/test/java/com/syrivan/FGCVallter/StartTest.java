package com.syrivan.FGCVallter;

import android.content.Intent;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.WelcomeCoorp.CoorpWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, from CoorpApplication through the splash to the onboarding, then to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static List<String> startedBySplash() {
        return startedBy(Robolectric.buildActivity(CoorpSplashActivity.class).setup().get());
    }

    private static List<String> startedBy(CoorpSplashActivity splash) {
        TestApp.idleFor(2100);
        assertTrue(splash.isFinishing());
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) started.add(i.getComponent().getClassName());
        return started;
    }

    @Test
    public void firstRunShowsTheSlidesOnceThenTheMainScreen() {
        // The application's start-up: globals from resources, six slides, the bundled databases, the SOS number.
        assertEquals(6, Globalvariables.getWelcomeSlides().size());
        assertTrue(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "databases/app.db").exists()
                || RuntimeEnvironment.getApplication().getDatabasePath("app.db").exists());

        assertTrue(startedBySplash().contains(CoorpWelcomeActivity.class.getName()));
        Robolectric.buildActivity(CoorpWelcomeActivity.class).setup();

        List<String> second = startedBySplash();
        assertTrue(second.toString(), second.contains(MainActivity.class.getName()));
        assertTrue(!second.contains(CoorpWelcomeActivity.class.getName()));

        // Left within the two seconds (Back or Home), the splash opens nothing; back on it, it goes on.
        org.robolectric.android.controller.ActivityController<CoorpSplashActivity> left =
                Robolectric.buildActivity(CoorpSplashActivity.class).setup().pause().stop();
        TestApp.idleFor(2100);
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
        assertTrue(!left.get().isFinishing());
        left.restart().resume();
        assertTrue(startedBy(left.get()).contains(MainActivity.class.getName()));

        // The main screen opens on the resort's home menu.
        assertTrue(TestApp.shown(TestApp.startMain()) instanceof ResortMenu);
    }
}
