/*
 * Robolectric tests drive the app's start, its main screen and its menus, and check the activity
 * started, the fragment shown, the stored preferences or the dialog's text after each step. Before
 * each test, loggedOut stores the winter season and calls freshStart. freshStart clears the two
 * static usage-conditions flags, reloads them from the app metadata and turns GPS on, and tests
 * call it again to act as a new launch after changing stored state. The helpers splash, tab, tile,
 * sheet, back, open, launch and tap wrap one UI step each, then wait on the looper through TestApp
 * and read back what is on screen.
 */
package com.syrivan.FGCVallter;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.app.Fragment;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.syrivan.skitudelibrary.AppInfo;
import com.syrivan.skitudelibrary.ChangeModeActivity;
import com.syrivan.skitudelibrary.Challenges.Challenges;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseDownloaderService;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.FamilyAndFriends.FFTabs;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Menu.ActionMenu;
import com.syrivan.skitudelibrary.Navigator.Navigator;
import com.syrivan.skitudelibrary.Navigator.NavigatorService;
import com.syrivan.skitudelibrary.Navigator.PreNavigator;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude;
import com.syrivan.skitudelibrary.QrRoutes.QrScannerRoutes;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.RouteMap;
import com.syrivan.skitudelibrary.Routes.RoutesList;
import com.syrivan.skitudelibrary.Settings;
import com.syrivan.skitudelibrary.Sos;
import com.syrivan.skitudelibrary.TrackingActivities.Tracker;
import com.syrivan.skitudelibrary.UsageConditions.UsageConditionsActivity;
import com.syrivan.skitudelibrary.UsageConditions.UsageConditionsSkitudeActivity;
import com.syrivan.skitudelibrary.WebviewGeneral;

import org.junit.Before;
import com.syrivan.skitudelibrary.Menu.ResortMenuAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, main shell, season, home menu, action sheet, settings, usage conditions. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * The Robolectric application used for preferences and system-service shadows; Robolectric
     * gives each test a fresh one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() throws Exception {
        // With a season already stored, startMain does not show the season dialog;
        // seasonDialogSwitchesThemeAndMenu removes this key to get that dialog. commit writes the
        // value at once, so the activity built next reads it.
        SharedPreferencesHelper.getInstance(app).getEditor().putString("seasonMode", "winter").commit();
        freshStart();
    }

    /**
     * Also called in the middle of a test to act as a new launch, after something changes what the
     * metadata or preferences hold.
     */
    private void freshStart() {
        // The flags live in static fields: a start reads them anew from the app data.
        Globalvariables.setMustShowAppUsageConditions(false);
        // Both flags are cleared before the reload, so a flag set true by an earlier start stays
        // false unless the current data sets it again.
        Globalvariables.setMustShowSkitudeUsageConditions(false);
        DataBaseHelperAppData.getInstance(app).getMetadataInfo(app);
        // The GPS provider is reported as enabled, so screens that check it see location as
        // switched on.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Runs the launch sync the application started (the system would run its service). */

    private static List<String> splash() {
        // setup runs the splash through create, start and resume, which schedules its next step.
        CoorpSplashActivity splash = Robolectric.buildActivity(CoorpSplashActivity.class).setup().get();
        // Waits long enough for the splash's delayed start to run; ChangeModeActivity later gets
        // the same 2100 ms.
        TestApp.idleFor(2100);
        List<String> started = new ArrayList<>();
        // Drains every started intent in order, so the list holds each activity the splash
        // launched, for example the conditions screen before MainActivity.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) started.add(i.getComponent().getClassName());
        return started;
    }

    /**
     * Taps a bottom-bar item; in these tests 0 is ResortMenu, 1 WebviewGeneral, 2 the action
     * sheet, 3 Challenges and 4 WelcomeSkitude.
     */
    private static Fragment tab(MainActivity main, int position) {
        ((AHBottomNavigation) main.findViewById(R.id.bottomBar)).getViewAtPosition(position).performClick();
        // The click commits a fragment transaction, which has to run before the shown fragment is
        // read.
        TestApp.idleFor(200);
        return TestApp.shown(main);
    }

    /**
     * Taps a home-menu tile by its adapter position.
     */
    private static void tile(MainActivity main, int position) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // grid scrolls first and waits 100 ms for the layout.
        grid.scrollToPosition(position);
        TestApp.idleFor(100);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestApp.idleFor(200);
    }

    /**
     * Tab 2 opens the action sheet as a support dialog fragment over the current screen, so it is
     * searched among the support fragments and not read with TestApp.shown.
     */
    private static ActionMenu sheet(MainActivity main) {
        tab(main, 2);
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ActionMenu) return (ActionMenu) f;
        // Fails the test here instead of returning null to the caller.
        throw new AssertionError("no action sheet");
    }

    private static Fragment back(MainActivity main) {
        // popBackStackImmediate runs the pop synchronously, so no wait is needed before the shown
        // fragment is read.
        main.getFragmentManager().popBackStackImmediate();
        return TestApp.shown(main);
    }

    @Test
    public void startAsksForTheAppsUsageConditionsOnlyUntilAccepted() {
        // Marks onboarding as done.
        TestApp.onboardingSeen();
        List<String> first = splash();
        // On the first logged-out start, only the app's conditions are requested, not the
        // platform's.
        assertTrue(first.toString(), first.contains(UsageConditionsActivity.class.getName()));
        assertFalse(first.contains(UsageConditionsSkitudeActivity.class.getName()));

        // Accepting stores the conditions' id; the next start does not ask again.
        UsageConditionsActivity conditions = Robolectric.buildActivity(UsageConditionsActivity.class).setup().get();
        conditions.findViewById(R.id.accept_conditions_button).performClick();
        assertTrue(conditions.isFinishing());
        // Accepting stores the id of the accepted conditions under usageConditionsAppId.
        assertEquals("2", SharedPreferencesHelper.getInstance(app).getString("usageConditionsAppId", ""));
        freshStart();
        List<String> second = splash();
        // The whole launch list is compared as a string, so this fails if the splash starts any
        // activity besides MainActivity.
        assertEquals("[" + MainActivity.class.getName() + "]", second.toString());
    }

    @Test
    public void platformConditionsAreAskedOfALoggedInUserWhoMayLogOut() throws Exception {
        // Logging in is what makes the platform conditions apply.
        String user = TestApp.registerAndLogIn("cond");
        // The session is read before logout clears it, so the server can be asked about it
        // afterwards.
        String session = SharedPreferencesHelper.getInstance(app).getString("sessionid", "");
        // The restart comes after the login, so the flags are reloaded for a logged-in user.
        freshStart();
        assertTrue(splash().contains(UsageConditionsSkitudeActivity.class.getName()));

        UsageConditionsSkitudeActivity conditions = Robolectric.buildActivity(UsageConditionsSkitudeActivity.class).setup().get();
        conditions.findViewById(R.id.logout_button).performClick();
        // Gives the logout request 1500 ms to finish before the cleared user name is checked.
        TestApp.idleFor(1500);
        assertEquals("", SharedPreferencesHelper.getInstance(app).getString("username", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(conditions).getNextStartedActivity().getComponent().getClassName());
        // The server's session is closed.
        assertEquals("nosession", TestApp.post("https://data.vendor.example/users/logoutUser.php",
                "username", user, "sessionid", session, "AppId", app.getPackageName()).getString("message"));
    }

    @Test
    public void acceptingThePlatformConditionsIsNotAskedAgain() throws Exception {
        // Logs in so the platform conditions screen has a user to record the acceptance for.
        TestApp.registerAndLogIn("acc");
        freshStart();
        UsageConditionsSkitudeActivity conditions = Robolectric.buildActivity(UsageConditionsSkitudeActivity.class).setup().get();
        conditions.findViewById(R.id.accept_conditions_button).performClick();
        assertTrue(conditions.isFinishing());
        // The platform's accepted conditions id is stored under usageConditionsSkitudeId, separate
        // from the app's id.
        assertEquals("3", SharedPreferencesHelper.getInstance(app).getString("usageConditionsSkitudeId", ""));
        freshStart();
        // With that id stored, a restart no longer lists the platform conditions screen.
        assertFalse(splash().contains(UsageConditionsSkitudeActivity.class.getName()));
    }

    /** How far an unselected tab's label stands out from the bar's colour (4.5 reads as body text). */
    private static double tabLabelContrast(MainActivity main, int bar) {
        // Position 1 is an unselected tab, because startMain leaves tab 0 selected.
        TextView label = ((AHBottomNavigation) main.findViewById(R.id.bottomBar)).getViewAtPosition(1).findViewById(R.id.bottom_navigation_item_title);
        // ColorUtils.calculateContrast returns the WCAG contrast ratio, from 1 for equal colours
        // up to 21 for black on white.
        return ColorUtils.calculateContrast(label.getCurrentTextColor(), main.getResources().getColor(bar));
    }

    @Test
    public void mainShellTabsBannersAndBack() {
        MainActivity main = TestApp.startMain();
        assertNotNull(main.getSupportActionBar());
        // The winter bar colour is primary_color; the summer test checks primary_color_summer
        // against the same 4.5 threshold.
        assertTrue(tabLabelContrast(main, R.color.primary_color) >= 4.5);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bannerBottom).getVisibility());
        // The bottom banner pager holds two pages.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.BannerPager)).getAdapter().getCount());

        assertTrue(tab(main, 1) instanceof WebviewGeneral);
        assertTrue(tab(main, 3) instanceof Challenges);
        assertTrue(tab(main, 4) instanceof WelcomeSkitude);
        // The sheet is dismissed so its dialog does not cover the bar before tab 0 is tapped.
        sheet(main).dismiss();
        assertTrue(tab(main, 0) instanceof ResortMenu);

        // Back on the home screen: a toast, then the second press leaves.
        main.onBackPressed();
        // The first back press on the home screen only shows the exit toast.
        assertEquals(main.getString(R.string.toastExit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Builds a new MainActivity on each call, so only the intent decides which screen it opens
     * first.
     */
    private static Fragment launch(Intent intent) {
        TestApp.onboardingSeen();
        // The intent's action, such as "tracker" or "navigator", or its startFragment extra
        // chooses the fragment shown first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestApp.idleFor(300);
        return TestApp.shown(main);
    }

    @Test
    public void notificationsAndLaunchExtrasOpenTheirScreens() {
        // The navigator's notification is there while its service runs.
        ActivityManager.RunningServiceInfo navigating = new ActivityManager.RunningServiceInfo();
        // The ActivityManager shadow reports NavigatorService as running, which the "navigator"
        // launch below relies on.
        navigating.service = new ComponentName(app, NavigatorService.class);
        shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(navigating));
        assertTrue(launch(new Intent("tracker")) instanceof Tracker);
        assertTrue(launch(new Intent("skimoRoute")) instanceof RouteMap);
        assertTrue(launch(new Intent("navigator")) instanceof Navigator);
        // The startFragment extra "ruta" opens the routes list.
        assertTrue(launch(new Intent().putExtra("startFragment", "ruta")) instanceof RoutesList);
        Fragment races = launch(new Intent().putExtra("startFragment", "rutescronometrades"));
        assertTrue(races instanceof Challenges);
        // The "rutescronometrades" extra opens Challenges with exactly one row in its list.
        assertEquals(1, ((RecyclerView) races.getView().findViewById(R.id.my_recyclerview)).getAdapter().getItemCount());
    }

    /** Taps a tile (and, for a tile with a dialog, its item); the section shown, or the activity started. */
    private static String open(MainActivity main, int position, int item) {
        // An item of -1 means the tile opens its section directly, without a list dialog.
        tile(main, position);
        if (item >= 0) {
            // The tile's choices come as a support AlertDialog list; getChildAt only works for a
            // row that is already laid out.
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            list.performItemClick(list.getChildAt(item), item, item);
            TestApp.idleFor(200);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        // A started activity is reported as its action and data URI, and otherwise as the shown
        // fragment's simple class name, for example "WebcamsList". The caller then checks for a
        // substring such as "apps.maps".
        String shown = started != null ? started.getAction() + " " + started.getData() : TestApp.shown(main).getClass().getSimpleName();
        // Pops back before returning, so the next tile is tapped from the home menu.
        back(main);
        return shown;
    }

    @Test
    public void homeMenuTilesOpenTheirSections() throws Exception {
        // Runs the download service the app started, so the menu is built from downloaded resort
        // data.
        TestApp.runStarted(DataBaseDownloaderService.class);
        MainActivity main = TestApp.startMain();
        assertEquals(8, ((RecyclerView) main.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        // No banner heads this menu: the first tile shares its row.
        assertEquals(1, ((GridLayoutManager) ((RecyclerView) main.findViewById(R.id.my_recycler_view)).getLayoutManager()).getSpanSizeLookup().getSpanSize(0));
        String[] expected = {"forfait", "ResortConditions", "Instalations", "WebviewGeneral", "WebcamsList", "events",
                "StaticMapOnline", "3d", "apps.maps", "WebviewGeneral", "Timeline", "Challenges"};
        // Each pair holds a tile position and a dialog item, and lines up with expected by index;
        // {5, 3} taps tile 5 and then the fourth item, whose result must contain "apps.maps".
        int[][] taps = {{0, -1}, {1, 0}, {1, 1}, {2, -1}, {3, -1}, {4, -1}, {5, 0}, {5, 1}, {5, 3}, {6, -1}, {7, 0}, {7, 2}};
        for (int i = 0; i < taps.length; i++) {
            String shown = open(main, taps[i][0], taps[i][1]);
            assertTrue(i + ": " + shown, shown.contains(expected[i]));
        }
    }

    @Test
    public void summerMenuAfterPullToRefresh() throws Exception {
        SharedPreferencesHelper.getInstance(app).putString("seasonMode", "summer");
        MainActivity main = TestApp.startMain();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener. The test reads
        // that field by reflection and calls onRefresh directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is switched on first, so the wait below can tell when the refresh turns it
        // off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waits up to 20000 ms for the summer sync to finish and stop the spinner.
        assertTrue(TestApp.idleUntil(() -> !((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing(), 20000));
        assertTrue(DataBaseHelperSkitudeRTDATA.getInstance(app).existTableInRTDATA("Metadata"));

        // A new menu shows the downloaded resort's summer tiles; the map tile's paper map is the summer one.
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, new ResortMenu()).commitNow();
        TestApp.idleFor(300);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        // The summer menu has 7 tiles, against 8 in winter.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals("StaticMapOnline", open(main, 5, 0));

        // Offline, the spinner stops.
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout again = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        again.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(again)).onRefresh();
        // No wait comes before this check, so the spinner is already stopped when onRefresh
        // returns.
        assertFalse(again.isRefreshing());
    }

    @Test
    public void actionSheetOpensEachTool() throws Exception {
        MainActivity main = TestApp.startMain();
        sheet(main).getDialog().findViewById(R.id.layout_contacts).performClick();
        // Logged out, the contacts entry shows only the login-required toast and opens no screen.
        assertEquals(main.getString(R.string.SN_alrt_loginReqMessage), ShadowToast.getTextOfLatestToast());

        String[] ids = {"layout_tracker", "layout_navigator", "layout_sos", "layout_timed_routes"};
        Class<?>[] screens = {Tracker.class, PreNavigator.class, Sos.class, QrScannerRoutes.class};
        for (int i = 0; i < ids.length; i++) {
            // Pops the screen the previous entry opened, so the sheet is reopened over the home
            // screen.
            back(main);
            // getIdentifier resolves each id name at runtime in the app's package.
            sheet(main).getDialog().findViewById(main.getResources().getIdentifier(ids[i], "id", main.getPackageName())).performClick();
            TestApp.idleFor(200);
            assertTrue(ids[i], screens[i].isInstance(TestApp.shown(main)));
        }
        // After logging in, the same contacts entry opens FFTabs.
        TestApp.registerAndLogIn("sheet");
        back(main);
        sheet(main).getDialog().findViewById(R.id.layout_contacts).performClick();
        TestApp.idleFor(200);
        assertTrue(TestApp.shown(main) instanceof FFTabs);
    }

    @Test
    public void seasonDialogSwitchesThemeAndMenu() {
        // With no stored season, startMain shows the season dialog.
        SharedPreferencesHelper.getInstance(app).getEditor().remove("seasonMode").commit();
        MainActivity main = TestApp.startMain();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_summer).performClick();
        assertEquals("summer", SharedPreferencesHelper.getInstance(app).getString("seasonMode", ""));
        // Choosing a season finishes MainActivity and starts ChangeModeActivity, which starts a
        // fresh MainActivity in the new theme.
        assertTrue(main.isFinishing());
        assertEquals(ChangeModeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ChangeModeActivity change = Robolectric.buildActivity(ChangeModeActivity.class).setup().get();
        TestApp.idleFor(2100);
        assertEquals(MainActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        MainActivity summer = TestApp.startMain();
        assertTrue(tabLabelContrast(summer, R.color.primary_color_summer) >= 4.5);
        // The season button stays at the bar's right, by its menu.
        assertTrue(summer.findViewById(R.id.season_button).getLeft() > summer.findViewById(R.id.app_bar).getWidth() / 2);
        assertEquals(summer.getResources().getColor(R.color.primary_color_summer),
                ((ColorDrawable) summer.findViewById(R.id.app_bar).getBackground()).getColor());
        // The summer menu (its tiles come first from the resort's data when it has been downloaded).
        ResortMenuAdapter menu = (ResortMenuAdapter) ((RecyclerView) summer.findViewById(R.id.my_recycler_view)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) titles.add(menu.getItemAtPosition(i).getTitle());
        // The summer menu lists the SN_labMeteo title and not the FGC_LAB_COMPRA_FORFET one.
        assertTrue(titles.toString(), titles.contains(summer.getString(R.string.SN_labMeteo)));
        assertFalse(titles.toString(), titles.contains(summer.getString(R.string.FGC_LAB_COMPRA_FORFET)));
    }

    @Test
    public void versionCheckDialogs() {
        // An advertised 1.2.0 is higher than the installed 1.0.0 (see the AppInfo check), so an
        // optional update dialog appears with a visible negative button.
        SharedPreferencesHelper.getInstance(app).putString("currentVersion_android", "1.2.0");
        TestApp.startMain();
        android.app.AlertDialog newer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.newversion), shadowOf(newer).getMessage().toString());
        assertTrue(newer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);

        // A minimum of 1.1.0 is also above 1.0.0, so the update becomes forced: the dialog cannot
        // be cancelled.
        SharedPreferencesHelper.getInstance(app).putString("minVersion_android", "1.1.0");
        MainActivity main = TestApp.startMain();
        android.app.AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.FORCE_UPDATE_ANDROID), shadowOf(forced).getMessage().toString());
        assertFalse(shadowOf(forced).isCancelable());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(100);
        // The positive button opens the store page for this package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Calls the preference's click listener directly instead of clicking a row of the list.
     */
    private static void tap(PreferenceFragment screen, String key) {
        Preference p = screen.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        TestApp.idleFor(100);
    }

    @Test
    public void settingsAppInfoExportAndSos() throws Exception {
        // The location permission is granted so the Sos screen can receive location updates.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = TestApp.startMain();
        shadowOf(main).clickMenuItem(R.id.action_app_settings);
        tap((Settings) TestApp.shown(main), "pref_about_data");
        AppInfo info = (AppInfo) TestApp.shown(main);
        // The version preference shows the app's version name as its title.
        assertEquals("1.0.0", info.findPreference("pref_key_app_version").getTitle().toString());
        assertEquals(String.valueOf(DataBaseHelperSkitudeData.getInstance(app).getDBVersion()),
                info.findPreference("pref_key_skitudedb_version").getTitle().toString());
        // Ten taps on the version title while logged out only show the login-required toast.
        for (int i = 0; i < 10; i++) tap(info, "pref_key_app_version");
        assertEquals(app.getString(R.string.SN_alrt_loginReqMessage), ShadowToast.getTextOfLatestToast());
        String user = TestApp.registerAndLogIn("export");
        // Logged in, the same ten taps send the logs by mail.
        for (int i = 0; i < 10; i++) tap(info, "pref_key_app_version");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail app is chosen through a mailto selector, while the intent itself is
        // ACTION_SEND.
        assertEquals("mailto:info@vendor.example", mail.getSelector().getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(user + " app logs"));
        // The email app may read the zipped databases.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream URI is opened through the content resolver; a first entry proves that the
        // attachment is a readable zip.
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                app.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            assertNotNull(zip.getNextEntry());
        }

        // The two pops leave AppInfo and then Settings.
        back(main);
        back(main);
        shadowOf(main).clickMenuItem(R.id.menu_sos_app);
        Sos sos = (Sos) TestApp.shown(main);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // At 42.4 the latitude text starts with "42".
        here.setLatitude(42.4);
        here.setLongitude(2.26);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        TestApp.idleFor(300);
        assertTrue(((TextView) sos.getView().findViewById(R.id.textView_coords_lat)).getText().toString().startsWith("42"));
        // Just west of Greenwich the longitude keeps its minus sign.
        here.setLongitude(-0.5);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        TestApp.idleFor(300);
        assertTrue(((TextView) sos.getView().findViewById(R.id.textView_coords_long)).getText().toString().startsWith("-0° 30'"));
        sos.getView().findViewById(R.id.button_callSos).performClick();
        // The call button dials the number through a tel: URI.
        assertEquals("tel:900000000", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
