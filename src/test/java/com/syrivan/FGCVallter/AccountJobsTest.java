package com.syrivan.FGCVallter;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Profile.LoginUser;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Timeline.Timeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1–P5: log in, register, Facebook sign-in after the service's answer, profile settings, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static String pref(String key) {
        return SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the bottom bar's last tab (the profile) and returns what it shows. */
    private static Fragment profileTab(MainActivity main) {
        AHBottomNavigation bar = main.findViewById(R.id.bottomBar);
        bar.getViewAtPosition(bar.getItemsCount() - 1).performClick();
        TestApp.idleFor(200);
        return TestApp.shown(main);
    }

    private static Fragment tap(Activity a, View root, int id) {
        root.findViewById(id).performClick();
        TestApp.idleFor(100);
        return TestApp.shown(a);
    }

    private static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    private static String error(View root, int id) {
        CharSequence e = ((TextInputLayout) root.findViewById(id)).getError();
        return e == null ? "" : e.toString();
    }

    /** The MainActivity the login started, as the user would see it. */
    private static MainActivity relaunched(Activity from) {
        Intent next;
        do next = shadowOf(from).getNextStartedActivity();
        while (!MainActivity.class.getName().equals(next.getComponent().getClassName()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.idleFor(300);
        return main;
    }

    @Test
    public void p1LogInWithPasswordAndRecoverIt() throws Exception {
        String user = TestApp.register("p1");
        MainActivity main = TestApp.startMain();
        Fragment welcome = profileTab(main);
        assertTrue(welcome instanceof WelcomeSkitude);
        Fragment login = tap(main, welcome.getView(), R.id.button_login_skitude);
        assertTrue(login instanceof LoginUser);
        View v = login.getView();

        // Password recovery: the request goes to the app data's url_recover_password.
        v.findViewById(R.id.button_forget).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText_mail)).setText(user + "@mail.example");
        d.findViewById(R.id.button_send).performClick();
        assertTrue(TestApp.idleUntil(() -> text(R.string.ALERT_EMAILSENT).equals(ShadowToast.getTextOfLatestToast()), 5000));

        type(v, R.id.getUser, user);
        type(v, R.id.getPass, "");
        v.findViewById(R.id.login_button).performClick();
        assertTrue(TestApp.idleUntil(() -> text(R.string.LERR_NOPASSWORD).equals(error(v, R.id.passWrapper)), 5000));
        type(v, R.id.getPass, "wrong");
        v.findViewById(R.id.login_button).performClick();
        assertTrue(TestApp.idleUntil(() -> text(R.string.LERR_WRONGPASSWORD).equals(error(v, R.id.passWrapper)), 5000));
        assertEquals("", pref("username"));

        type(v, R.id.getPass, new StringBuilder(user).reverse().toString());
        v.findViewById(R.id.login_button).performClick();
        assertTrue(TestApp.idleUntil(main::isFinishing, 5000));
        assertEquals(user, pref("username"));
        assertFalse(pref("sessionid").isEmpty());
        // The restarted main screen opens on the user's profile.
        assertTrue(TestApp.shown(relaunched(main)) instanceof Timeline);
    }
}
