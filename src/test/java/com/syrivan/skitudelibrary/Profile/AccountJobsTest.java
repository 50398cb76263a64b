/*
 * Drives the app's account screens under Robolectric: password login and recovery, registration
 * with per-field server checks, Facebook sign-in answers, syncing profile settings, and logout.
 * Server state is set up and read back through TestApp.post, and each test asks TestApp for user
 * names with its own prefix. Small helpers tap views, let the looper run for a fixed time, and
 * then ask TestApp which fragment is shown. Outcomes are read from toasts, dialogs, field errors,
 * shared preferences and the intents each activity starts. After a successful login the main
 * activity finishes, and relaunched builds the MainActivity it started.
 */
package com.syrivan.skitudelibrary.Profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.syrivan.FGCVallter.TestApp;
import com.syrivan.skitudelibrary.Helpers.ProfileHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.UsageConditions.UsageConditionsSkitudeActivity;
import com.syrivan.skitudelibrary.WelcomeCoorp.CoorpWelcome;
import com.syrivan.skitudelibrary.WelcomeCoorp.CoorpWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, Facebook sign-in after the service's answer, profile settings, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Reads from SharedPreferencesHelper's store for the test application; a missing key comes
     * back as "", so assertions compare against "" for absent or cleared values.
     */
    private static String pref(String key) {
        return SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    /**
     * Assertions look messages up by resource id, so they follow the app's strings rather than
     * fixed text.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the bottom bar's last tab (the profile) and returns what it shows. */
    private static Fragment profileTab(MainActivity main) {
        // The profile is taken to be the last item, at index count - 1; the 200 ms idle lets the
        // tab's fragment be shown before it is read.
        AHBottomNavigation bar = main.findViewById(R.id.bottomBar);
        bar.getViewAtPosition(bar.getItemsCount() - 1).performClick();
        TestApp.idleFor(200);
        return TestApp.shown(main);
    }

    /**
     * Clicks, then lets the looper run 100 ms so the resulting fragment is in place before
     * TestApp.shown reads it.
     */
    private static Fragment tap(Activity a, View root, int id) {
        root.findViewById(id).performClick();
        TestApp.idleFor(100);
        return TestApp.shown(a);
    }

    private static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    /**
     * A null error means none is shown; it becomes "" so the polling lambdas can call equals on
     * it.
     */
    private static String error(View root, int id) {
        CharSequence e = ((TextInputLayout) root.findViewById(id)).getError();
        return e == null ? "" : e.toString();
    }

    /**
     * Only fills the fields and clicks; it does not wait, so callers poll with idleUntil for the
     * outcome.
     */
    private static void logIn(View login, String user, String password) {
        type(login, R.id.getUser, user);
        type(login, R.id.getPass, password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** An activity the given one started, of the given class. */
    private static Intent started(Activity from, Class<?> c) {
        // Robolectric's getNextStartedActivity removes each intent it returns, so intents of other
        // classes passed over here are used up and later calls won't see them.
        Intent next;
        do next = shadowOf(from).getNextStartedActivity();
        while (!c.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** The MainActivity the login started, as the user would see it. */
    private static MainActivity relaunched(Activity from) {
        // Building from the captured intent hands its extras to the new activity; setup runs it to
        // resumed, and the 300 ms idle lets its first fragment appear.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(from, MainActivity.class)).setup().get();
        TestApp.idleFor(300);
        return main;
    }

    @Test
    public void logInWithPasswordAndRecoverIt() throws Exception {
        // The password used later for this user is the name reversed, for example "abc" gives
        // "cba".
        String user = TestApp.register("login");
        // The onboarding's login button opens the same login screen.
        Activity onboarding = Robolectric.buildActivity(CoorpWelcomeActivity.class).setup().get();
        // The onboarding screen's login button must lead to LoginUser, just as the welcome tab's
        // button does below.
        assertTrue(tap(onboarding, TestApp.shown(onboarding).getView(), R.id.button_login_skitude) instanceof LoginUser);

        MainActivity main = TestApp.startMain();
        Fragment welcome = profileTab(main);
        assertTrue(welcome instanceof WelcomeSkitude);
        Fragment login = tap(main, welcome.getView(), R.id.button_login_skitude);
        assertTrue(login instanceof LoginUser);
        View v = login.getView();

        // Password recovery: the request goes to the app data's url_recover_password.
        v.findViewById(R.id.button_forget).performClick();
        // getLatestDialog returns the most recently shown dialog, so it is fetched again after the
        // second tap on the forget button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText_mail)).setText("nobody@mail.example");
        d.findViewById(R.id.button_send).performClick();
        // An unknown address gets the server's own message as a toast; the registered address
        // below gets ALERT_EMAILSENT.
        assertTrue(TestApp.idleUntil(() -> "There is no user with this name or e-mail.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        v.findViewById(R.id.button_forget).performClick();
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText_mail)).setText(user + "@mail.example");
        d.findViewById(R.id.button_send).performClick();
        assertTrue(TestApp.idleUntil(() -> text(R.string.ALERT_EMAILSENT).equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Each failed attempt shows its error on the password wrapper, and neither stores a user
        // name.
        logIn(v, user, "");
        assertTrue(TestApp.idleUntil(() -> text(R.string.LERR_NOPASSWORD).equals(error(v, R.id.passWrapper)), 5000));
        logIn(v, user, "wrong");
        assertTrue(TestApp.idleUntil(() -> text(R.string.LERR_WRONGPASSWORD).equals(error(v, R.id.passWrapper)), 5000));
        assertEquals("", pref("username"));

        logIn(v, user, new StringBuilder(user).reverse().toString());
        // Success shows as the main activity finishing, not as a screen change; the user name and
        // a non-empty session id are stored by then.
        assertTrue(TestApp.idleUntil(main::isFinishing, 5000));
        assertEquals(user, pref("username"));
        assertFalse(pref("sessionid").isEmpty());
        // The restarted main screen opens on the user's profile.
        assertTrue(TestApp.shown(relaunched(main)) instanceof Timeline);
    }

    @Test
    public void registerWithLiveChecksThenLogIn() throws Exception {
        // The name "taken" is registered directly through the service so the form's checks have an
        // existing name and address to reject.
        String taken = TestApp.newUserName("taken"), user = TestApp.newUserName("reg");
        TestApp.post("https://data.service.example/users/registerUser.php?", "username", taken,
                "email", taken + "@mail.test", "password", "secret1", "AppIdCorrect", "x", "groups", "1,1", "lang", "en");
        MainActivity main = TestApp.startMain();
        Fragment register = tap(main, profileTab(main).getView(), R.id.button_register_skitude);
        assertTrue(register instanceof RegisterUser);
        View v = register.getView();

        // Leaving a field checks it on the server.
        type(v, R.id.R_user, taken);
        type(v, R.id.R_mail, taken + "@mail.test");
        // Focus moves user → mail → pass, so each of the two fields loses focus once and each runs
        // its server check, which sets both wrapper errors.
        v.findViewById(R.id.R_user).requestFocus();
        v.findViewById(R.id.R_mail).requestFocus();
        v.findViewById(R.id.R_pass).requestFocus();
        assertTrue(TestApp.idleUntil(() -> text(R.string.ERR_USER_NAME_ALREADY_EXISTS).equals(error(v, R.id.usernameWrapper))
                && text(R.string.ERR_EMAIL_ALREADY_EXISTS).equals(error(v, R.id.emailWrapper)), 5000));

        type(v, R.id.R_user, user);
        // A top-level domain longer than four letters is a valid address too.
        type(v, R.id.R_mail, user + "@mail.travel");
        type(v, R.id.R_pass, "secret1");
        // Without the conditions ticked, registration stops with an error on the checkbox;
        // checkUser answering "notexists" confirms no account was created.
        v.findViewById(R.id.register_button).performClick();
        TestApp.idleFor(300);
        assertEquals(text(R.string.MSG_REGISTRY_CONDITIONS_NOT_ACCEPTED), ((CheckBox) v.findViewById(R.id.checkBoxCondicions)).getError().toString());
        assertEquals("notexists", TestApp.post("https://data.service.example/users/checkUser.php", "username", user).getString("message"));

        // The click toggles the checkbox to checked before registering again.
        v.findViewById(R.id.checkBoxCondicions).performClick();
        v.findViewById(R.id.register_button).performClick();
        // The longer 8000 ms wait covers registration followed by the login that finishes the
        // activity.
        assertTrue(TestApp.idleUntil(main::isFinishing, 8000));
        assertEquals(user, pref("username"));
        assertEquals("", pref("pass")); // the password isn't kept on the device
        assertTrue(TestApp.shown(relaunched(main)) instanceof Timeline);
    }

    /** The answer handler the screen registered for the Facebook sign-in. */
    private static FacebookCallback<LoginResult> facebookCallback(Fragment screen) throws Exception {
        // Reflection: the screen's callbackManager keeps a map of callbacks; the first value's
        // captured field val$callback is the FacebookCallback the screen passed in.
        Map<Integer, Object> callbacks = TestApp.field(TestApp.field(screen, "callbackManager"), "callbacks");
        return TestApp.field(callbacks.values().iterator().next(), "val$callback");
    }

    @Test
    public void facebookAnswerLogsInOrFinishesRegistration() throws Exception {
        // Only "known" is registered; "fresh" is just a name, so the server has no account with
        // its e-mail.
        String known = TestApp.register("known"), fresh = TestApp.newUserName("fresh");
        // The account was first linked to another Facebook id.
        TestApp.post("https://data.snowapp.example/users/loginUserFB.php", "userid", known, "password",
                Base64.encodeToString("111".getBytes(), Base64.DEFAULT), "lang", "en", "loginType", "facebook", "AppId", "x");
        MainActivity main = TestApp.startMain();
        WelcomeSkitude welcome = (WelcomeSkitude) profileTab(main);
        // The Facebook button hands over to the sign-in service's screen.
        welcome.getView().findViewById(R.id.authButton).performClick();
        // started skips to the FacebookActivity intent; it is found only if the button launched
        // the sign-in screen.
        assertTrue(started(main, FacebookActivity.class) != null);
        // Signed in, but the Graph request fails (the service can't be reached here): its error is shown.
        facebookCallback(welcome).onSuccess(new LoginResult(new AccessToken("token", "1", "1", null, null, null, null, null, null), null, null));
        assertTrue(TestApp.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("errorCode"), 10000));

        // What the Graph answer hands on: the e-mail and the Facebook id.
        welcome.checkEmailInServer(known + "@mail.example", "222");
        assertTrue(TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text(R.string.LERR_LOGINERROR).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
        assertEquals("", pref("username"));
        // The same e-mail with the linked id "111" signs in and finishes the main activity.
        welcome.checkEmailInServer(known + "@mail.example", "111");
        assertTrue(TestApp.idleUntil(main::isFinishing, 5000));
        assertEquals(known, pref("username"));
        // The onboarding's own answer signs the same account in, over TLS only.
        java.util.List<java.net.URI> asked = TestApp.recordRequests();
        Activity onboarding = Robolectric.buildActivity(CoorpWelcomeActivity.class).setup().get();
        // setAccessible lets the test call the onboarding fragment's checkEmailInServer whatever
        // its access modifier.
        java.lang.reflect.Method check = CoorpWelcome.class.getDeclaredMethod("checkEmailInServer", String.class, String.class);
        check.setAccessible(true);
        check.invoke(TestApp.shown(onboarding), known + "@mail.example", "111");
        assertTrue(TestApp.idleUntil(onboarding::isFinishing, 5000));
        // At least one https request to loginUserFB is required and none over plain http to that
        // host; the list is the failure message, so a failure shows what was requested.
        assertTrue(asked.toString(), asked.stream().anyMatch(u -> u.toString().equals("https://data.winterapp.example/users/loginUserFB.php")));
        assertTrue(asked.toString(), asked.stream().noneMatch(u -> u.getScheme().equals("http") && u.getHost().equals("data.winterapp.example")));

        // An e-mail the server doesn't know: finish the registration with a user name.
        welcome.checkEmailInServer(fresh + "@mail.example", "333");
        // An unknown e-mail opens RegisterUserReduced, which asks only for a user name.
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) instanceof RegisterUserReduced, 5000));
        View v = TestApp.shown(main).getView();
        TextView availability = v.findViewById(R.id.usernotavailable);
        type(v, R.id.R_user, known);
        v.findViewById(R.id.check_avail_button).performClick();
        // A taken name puts ERR_USER_NAME_ALREADY_EXISTS in the availability text; a free one
        // empties it.
        assertTrue(TestApp.idleUntil(() -> text(R.string.ERR_USER_NAME_ALREADY_EXISTS).equals(availability.getText().toString()), 5000));
        type(v, R.id.R_user, fresh);
        v.findViewById(R.id.check_avail_button).performClick();
        assertTrue(TestApp.idleUntil(() -> availability.getText().length() == 0, 5000));
        v.findViewById(R.id.checkBoxCondicions).performClick();
        v.findViewById(R.id.register_button).performClick();
        // This path is awaited through the stored user name rather than the activity finishing.
        assertTrue(TestApp.idleUntil(() -> fresh.equals(pref("username")), 8000));
        // The password isn't kept on the device; the session lets the background profile sync run.
        assertEquals("", pref("pass"));
        assertFalse(pref("sessionid").isEmpty());
    }

    /**
     * Base address of the profile extra-info endpoints used to seed and read the server's copy of
     * the profile.
     */
    private static final String EXTRA = "https://data.profiles.example/users/";

    /**
     * Sets the server's profile with the given first name, fixed surname, gender and privacy
     * values; "modified" is in seconds and decides which copy is newer.
     */
    private static void serverProfile(String b64, String name, long modified) throws Exception {
        TestApp.post(EXTRA + "updateExtrainfo.php", "usernameb64", b64, "user_name", name, "user_surname", "Serra",
                "gender", "female", "privacy_media", "1", "modified", String.valueOf(modified));
    }

    @Test
    public void profileSettingsKeptInSyncWithTheServer() throws Exception {
        String user = TestApp.registerAndLogIn("settings"), b64 = Base64.encodeToString(user.getBytes(), Base64.NO_WRAP);
        // Seconds, matching the "modified" value the server keeps; now + 10 below makes the
        // server's copy newer again.
        long now = System.currentTimeMillis() / 1000;
        serverProfile(b64, "Anna", now);
        MainActivity main = TestApp.startMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(profileTab(main) instanceof Timeline);
        // clickMenuItem runs the activity's options-menu handler for the profile settings item.
        shadowOf(main).clickMenuItem(R.id.action_profile_config);
        ProfileSettingsFilter settings = (ProfileSettingsFilter) TestApp.shown(main);

        // Opening downloads the server's newer values.
        assertTrue(TestApp.idleUntil(() -> "Anna".equals(String.valueOf(settings.findPreference(ProfileHelper.USER_NAME_PREF).getSummary())), 5000));
        // The gender "female" set on the server must be shown as entry 1 of the Gender array.
        assertEquals(main.getResources().getStringArray(R.array.Gender)[1], settings.findPreference(ProfileHelper.GENDER_PREF).getSummary().toString());

        // A change is uploaded when the screen closes.
        ((EditTextPreference) settings.findPreference(ProfileHelper.USER_SURNAME_PREF)).setText("Puig");
        // Closing the screen starts the upload; SENT_PREF turns true once it is done, and the
        // server then returns the new surname.
        main.onBackPressed();
        assertTrue(TestApp.idleUntil(() -> prefs.getBoolean(ProfileHelper.SENT_PREF, false), 5000));
        assertEquals("Puig", TestApp.post(EXTRA + "getExtrainfo.php", "usernameb64", b64).getString("user_surname"));

        // Each sync downloads the server's values in the background; they are no local change to send back.
        serverProfile(b64, "Berta", now + 10);
        // Runs the sync with code 1 directly instead of waiting for a schedule.
        SkitudeApplication.getInstance().startSynchroTaskwithCode(1);
        assertTrue(TestApp.idleUntil(() -> "Berta".equals(prefs.getString(ProfileHelper.USER_NAME_PREF, "")), 5000));
        // SENT_PREF stays true after the download, so downloaded values are not marked as a local
        // change to upload.
        assertTrue(prefs.getBoolean(ProfileHelper.SENT_PREF, false));
    }

    /**
     * Returns true only when the server answers "nofile" for this user and session.
     */
    private static boolean sessionLive(String user, String session) throws Exception {
        // An avatar upload without a file tells a live session ("nofile") from an ended one.
        return "nofile".equals(TestApp.post("https://data.vendor.example/users/uploadAvatar.php",
                "username", user, "sessionid", session).getString("message"));
    }

    @Test
    public void logOutFromTheTimelineAndTheUsageConditions() throws Exception {
        // The session id is kept before logging out because logout clears it from the preferences.
        String user = TestApp.registerAndLogIn("logout"), session = pref("sessionid");
        assertTrue(sessionLive(user, session));
        MainActivity main = TestApp.startMain();
        assertTrue(profileTab(main) instanceof Timeline);
        shadowOf(main).clickMenuItem(R.id.action_profile_logout);
        // Logout asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) instanceof WelcomeSkitude, 5000));
        // The concatenation is empty only if user name, session id and password are all empty.
        assertEquals("", pref("username") + pref("sessionid") + pref("pass"));
        // Polled, since the server-side end of the session can come after the local clearing.
        assertTrue(TestApp.idleUntil(() -> !sessionLive(user, session), 5000));

        // Logging in again brings the platform's usage conditions, not yet accepted; log out there.
        Fragment login = tap(main, TestApp.shown(main).getView(), R.id.button_login_skitude);
        // Logging in again succeeds, but with the conditions not yet accepted it leads to the
        // usage conditions screen, built below from the intent the main activity started.
        logIn(login.getView(), user, new StringBuilder(user).reverse().toString());
        assertTrue(TestApp.idleUntil(main::isFinishing, 5000));
        String second = pref("sessionid");
        Activity conditions = Robolectric.buildActivity(UsageConditionsSkitudeActivity.class,
                started(main, UsageConditionsSkitudeActivity.class)).setup().get();
        conditions.findViewById(R.id.logout_button).performClick();
        // Checked right after the click with no idle: the user name and session are cleared at
        // once and MainActivity is the next activity started.
        assertEquals("", pref("username") + pref("sessionid"));
        assertEquals(MainActivity.class.getName(), shadowOf(conditions).getNextStartedActivity().getComponent().getClassName());
        // The second session must also end on the server, checked by polling as after the first
        // logout.
        assertTrue(TestApp.idleUntil(() -> !sessionLive(user, second), 5000));
    }
}
