/*
 * Runs the app's main screen: a toolbar, a bottom tab bar whose tabs swap fragments in the main
 * container, an optional auto-scrolling banner pager, and an upload status strip. onCreate builds
 * the toolbar, tabs, banner and season theme in that order. On a fresh start it then seeds the
 * fragment back stack from the launching intent and starts one-time background work. A back-stack
 * listener keeps the toolbar logo, title, up arrow, tab bar and banner position in step with
 * whether any fragment sits above the root screen. Push messages, pending contact requests,
 * upload-queue events and resort picks arrive through async tasks, callbacks and event-bus
 * subscribers, and end as dialogs, toolbar refreshes or new fragments.
 */
package com.syrivan.skitudelibrary;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.syrivan.skitudelibrary.BackgroundTasks.PushObject;
import com.syrivan.skitudelibrary.BackgroundTasks.UpdateContactsTask;
import com.syrivan.skitudelibrary.BannerWidget.BannerItem;
import com.syrivan.skitudelibrary.BannerWidget.ScreenSlidePagerAdapter;
import com.syrivan.skitudelibrary.Challenges.ChallengeDetail;
import com.syrivan.skitudelibrary.Challenges.ChallengeItem;
import com.syrivan.skitudelibrary.Challenges.Challenges;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.FamilyAndFriends.UtilsFandF;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.Menu.ActionMenu;
import com.syrivan.skitudelibrary.Navigator.PreNavigator;
import com.syrivan.skitudelibrary.Picker.PickerCountries;
import com.syrivan.skitudelibrary.Picker.PickerEstacions;
import com.syrivan.skitudelibrary.Picker.PickerFavs;
import com.syrivan.skitudelibrary.Picker.PickerNearResorts;
import com.syrivan.skitudelibrary.Profile.ProfileSettingsFilter;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude;
import com.syrivan.skitudelibrary.Promos.PromosList;
import com.syrivan.skitudelibrary.Routes.RouteMap;
import com.syrivan.skitudelibrary.Routes.RoutesList;
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.Tracking.TrackingService;
import com.syrivan.skitudelibrary.TrackingActivities.Tracker;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.UploadEvents;
import com.syrivan.skitudelibrary.Utils.UploadQueue;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;
import com.wooplr.spotlight.SpotlightView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the contact-update, application-lifecycle and four resort-picker callback interfaces
 * so those components report back here; all four picker callbacks funnel into the same
 * resort-changed refresh.
 */
public class MainActivity extends SkitudeActivity implements
        UpdateContactsTask.UpdateContactsTaskCallbacks, SkitudeApplication.ApplicationLifecycleCallbacks,
        PickerCountries.OnResortSearchedListener, PickerEstacions.OnResortSelectedListener,
        PickerFavs.OnFavResortSelectedListener, PickerNearResorts.OnNearResortSelectedListener {

    /**
     * Bundle key under which lastDataUpdate survives recreation; onSaveInstanceState writes it,
     * and onCreate reads it back only when a saved state exists.
     */
    private static final String STATE_DBUPDATE_TEXT = "last_update";
    private String lastDataUpdate;
    /**
     * Tag that lets onCreate find an already attached contacts-update fragment instead of adding a
     * second one.
     */
    private static final String TAG_UPDATECONTACTS_TASK_FRAGMENT = "fragmentUpdateContactsTask";
    protected AHBottomNavigation bottomBar;
    /**
     * Set only by configureBottomBanner, when at least one banner exists; the back-stack handler
     * reads it to decide whether to move the banner, so the banner must be configured before that
     * handler first runs.
     */
    private boolean hasBottomBanner = false;
    protected ImageView resortLogo;
    protected TextView resortNameTitle;
    protected ImageView seasonButton;
    protected ActionBar actionBar;
    protected Toolbar mToolbar;
    /**
     * Count cached at the last back-stack change; zero means the root screen is showing.
     */
    protected int backStackEntryCount;
    /**
     * Delay between automatic banner page turns, and also the idle time restarted after every
     * scroll.
     */
    protected static final int MILLISECONDS_PER_PAGE = 4000;
    /**
     * Self-reposting auto-scroll task; stays null until more than one banner exists, and the null
     * check in handleAutoScrolling keeps a second chain from starting.
     */
    protected Runnable runnableCode = null;
    /**
     * Created along with the activity on the main thread, so the posted scroll task runs there and
     * may touch the ViewPager; onDestroy drains it.
     */
    protected Handler bannerScrollHandler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is displayed; the toolbar's only action is the up
        // arrow.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow pops one fragment synchronously; when nothing could be popped, the event
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {

            if (getFragmentManager().popBackStackImmediate()) //Checks if there is something in the back stack to avoid null
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Landscape drops the title bar and goes fullscreen; a window feature has to be requested
        // before any content view is set, hence before setContentView below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        // Density is stored before the layout and fragments load anything that reads it.
        setDeviceDensity();

        setContentView(R.layout.main_activity);
        // The toolbar comes before checkAppSeasonMode, which colors mToolbar, and before the tab
        // bar, whose handlers change the toolbar views.
        configureToolBar();

        /// Configure buttom tabs
        configureBottomBar();
        // Runs before the back-stack handler at the end of onCreate, so hasBottomBanner is already
        // decided when the layout is arranged.
        configureBottomBanner();

        checkAppSeasonMode();

        // Only a fresh start seeds the stack and launches one-time work; after recreation the
        // framework restores the fragments, and only lastDataUpdate is read back.
        if (savedInstanceState == null) {
            FragmentManager fm = getFragmentManager();
            // Needs the tab bar built above, because the profile-view path selects its last tab.
            setInitialNavigationStack(fm);
            // Looking the task fragment up by tag first means a copy already attached to the
            // manager is reused rather than duplicated.
            UpdateContactsTask mUpdateContactsFragment = (UpdateContactsTask)
                    fm.findFragmentByTag(TAG_UPDATECONTACTS_TASK_FRAGMENT);
            if (mUpdateContactsFragment == null) {
                UpdateContactsTask newFragment = new UpdateContactsTask();
                fm.beginTransaction().add(newFragment, TAG_UPDATECONTACTS_TASK_FRAGMENT).commit();
            }
            checkAppVersion();

            // Loads the app flags from the local app-data database once per fresh start.
            DataBaseHelperAppData skitudeAppData = DataBaseHelperAppData.getInstance(getApplicationContext());
            skitudeAppData.getAppFlags(getApplicationContext());

            // Registers for application-level callbacks, which is how onAppDBDownloaded below is
            // reached.
            SkitudeApplication.getInstance().setApplicationCallbacks(this);

            // The avatar is fetched from the server only when no external avatar URL is stored.
            if (Globalvariables.getFacebookAvatarUrl().isEmpty())
                downloadAvatarFromServer();

        } else {
            lastDataUpdate = savedInstanceState.getString(STATE_DBUPDATE_TEXT);
        }

        // Added after the initial transactions were queued, so their commits and every later stack
        // change refresh the controls; the direct call below covers the state as it is right now.
        this.getFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        setMainActivityControlsDependingOnFragmentsBackStack();
    }


    /**
     * Inserts the shop tab at index 1, because configureBottomBar calls this between the home and
     * actions items. Any stored season other than summer counts as winter here, and each season
     * has its own boolean string resource enabling the tab. The tab handler repeats this test to
     * know which index layout is in use.
     */
    private void addShop(int primary_color) {
        if (SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "winter").equals("summer")) {
            if (Boolean.parseBoolean(res.getString(R.string.hasShopTabSummer))) {

                AHBottomNavigationItem shopItem = new AHBottomNavigationItem(R.string.LAB_SHOP, R.drawable.icon_tab_shop, primary_color);
                bottomBar.addItem(shopItem);
            }

        } else {
            if (Boolean.parseBoolean(res.getString(R.string.hasShopTabWinter))) {

                AHBottomNavigationItem shopItem = new AHBottomNavigationItem(R.string.LAB_SHOP, R.drawable.icon_tab_shop, primary_color);
                bottomBar.addItem(shopItem);
            }
        }
    }

    /**
     * With a non-null intent action, the action alone picks tracker, route map or navigator, and
     * extras are not consulted; any other action leaves just the first screen. Without an action,
     * a startFragment extra opens the routes list or the timed-route challenges, isProfileView
     * selects the last tab, and with no extras a running tracking service reopens the tracker.
     */
    public void setInitialNavigationStack(FragmentManager fm) {

        FragmentTransaction transaction = fm.beginTransaction();

        if (getIntent().getAction() != null) {
            Utils.goToFirstScreen(fm, getApplicationContext()); // Create empty stack to avoid going to another screen when closing app


            String action = getIntent().getAction();

            // Tracker centered on the map with layout A; the running-service case at the bottom
            // uses the same arguments.
            if (action.equals("tracker")) {

                Bundle bundle = new Bundle();
                bundle.putBoolean("mustCenterMap", true);
                bundle.putString("layout_type", "A");

                Tracker fragmentTracker = new Tracker();
                fragmentTracker.setArguments(bundle);
                transaction.replace(R.id.main_container, fragmentTracker, "fragmentTracker");
                transaction.addToBackStack(null);
                transaction.commit();

            } else if (action.equals("skimoRoute")) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("mustCenterMap", false);
                bundle.putString("layout_type", "B");
                // Challenge id and title come from preferences and are empty strings when none was
                // stored.
                bundle.putString("challengeId", SharedPreferencesHelper.getInstance(this).getString("challengeId", ""));
                bundle.putString("title", SharedPreferencesHelper.getInstance(this).getString("challengeTitle", ""));
                RouteMap fragmentRutes = new RouteMap();
                fragmentRutes.setArguments(bundle);
                transaction.replace(R.id.main_container, fragmentRutes, "fragmentRutes");
                transaction.addToBackStack(null);
                transaction.commit();


            } else if (action.equals("navigator")) {

                Bundle bundle = new Bundle();
                // Tells the navigator it was opened from a notification.
                bundle.putBoolean("notification", true);
                PreNavigator fragmentPreNavigator = new PreNavigator();
                fragmentPreNavigator.setArguments(bundle);
                transaction.replace(R.id.main_container, fragmentPreNavigator, "fragmentNavigator");
                transaction.addToBackStack(null);
                transaction.commit();

            }

        } else {
            Utils.goToFirstScreen(fm, getApplicationContext()); // Create empty stack to avoid going to another screen when closing app
            if (getIntent().getExtras() != null) {
                String host = getIntent().getExtras().getString("startFragment", "");
                if (!host.isEmpty()) {

                    // A separate transaction is used on this path; the one created at the top is
                    // left uncommitted here.
                    FragmentTransaction hostTransaction = getFragmentManager().beginTransaction();
                    if (host.equals("ruta")) {

                        RoutesList fragmentRoutesList = new RoutesList();
                        // Added on top instead of replacing, so the first screen's fragment stays
                        // attached in the container beneath it.
                        hostTransaction.add(R.id.main_container, fragmentRoutesList, "fragmentRoutesList");
                        hostTransaction.addToBackStack(null);
                        hostTransaction.commit();
                    } else if (host.equals("rutescronometrades")) {

                        Bundle challengeBundle = new Bundle();
                        challengeBundle.putString("userName", "");
                        challengeBundle.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
                        // The type filter is passed already wrapped in single quotes, as one
                        // value.
                        challengeBundle.putString("types", "'skimo'");
                        challengeBundle.putString("title", getResources().getString(R.string.LAB_VDN_CURSA_VIRTUAL));
                        Fragment fragmentChallenges = new Challenges();
                        fragmentChallenges.setArguments(challengeBundle);
                        hostTransaction.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                        hostTransaction.addToBackStack(null);
                        hostTransaction.commit();
                    }
                } else if (getIntent().getBooleanExtra("isProfileView", false)) {
                    bottomBar.setCurrentItem(bottomBar.getItemsCount() - 1); // the profile tab, after login
                }
            } else if (Utils.isMyServiceRunning(TrackingService.class, getApplicationContext())) {

                // No action and no extras: if the tracking service is still running, the tracker
                // is reopened above the first screen.
                Bundle bundle = new Bundle();
                bundle.putBoolean("mustCenterMap", true);
                bundle.putString("layout_type", "A");


                Tracker fragmentTracker = new Tracker();
                fragmentTracker.setArguments(bundle);
                transaction.replace(R.id.main_container, fragmentTracker, "fragmentTracker");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }


    /**
     * ###########################
     * Configure buttom tabs
     * ###########################
     */

    public void configureBottomBar() {

        // Item order fixes the positions the tab listener switches on: home is 0, the optional
        // shop is 1, then actions, challenges and profile follow, so with the shop they sit at 2,
        // 3 and 4 and without it at 1, 2 and 3.
        bottomBar = (AHBottomNavigation) findViewById(R.id.bottomBar);


        // Configure the bottomBar items
        int primary_color = R.color.primary_color;
        // These hold resource ids, not colors; summer mode swaps all three ids, and they are
        // resolved with ContextCompat further down.
        int secondary_accent_color = R.color.secondary_accent_color;
        int bottombar_text = R.color.bottombar_text;

        if ((SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "winter").equals("summer"))) {
            primary_color = R.color.primary_color_summer;
            bottombar_text = R.color.bottombar_text_summer;
            secondary_accent_color = R.color.secondary_accent_color_summer;

        }
        AHBottomNavigationItem resortItem = new AHBottomNavigationItem(R.string.LAB_TITLE_RESORT, R.drawable.icon_tab_home, primary_color);
        AHBottomNavigationItem actionsItem = new AHBottomNavigationItem(R.string.LAB_TITLE_ACTIONS, R.drawable.icon_tab_action, primary_color);
        AHBottomNavigationItem challengesItem = new AHBottomNavigationItem(R.string.LAB_CHALLENGES, R.drawable.icon_tab_challenges, primary_color);
        AHBottomNavigationItem myskitudeItem = new AHBottomNavigationItem(R.string.LAB_MYSKITUDE, R.drawable.icon_tab_my_skitude, primary_color);

        // Add items
        bottomBar.addItem(resortItem);
        // The shop, when enabled, must go right after home; the position switch in the listener
        // depends on that index.
        addShop(primary_color);
        bottomBar.addItem(actionsItem);
        bottomBar.addItem(challengesItem);
        bottomBar.addItem(myskitudeItem);

        //Set background color
        bottomBar.setColored(true);

        // Starts on home; setInitialNavigationStack may later move the selection to the last tab.
        bottomBar.setCurrentItem(0);
        bottomBar.setAccentColor(ContextCompat.getColor(getApplicationContext(), secondary_accent_color));
        bottomBar.setInactiveColor(ContextCompat.getColor(getApplicationContext(), bottombar_text));

        // An empty font-name resource keeps the library's default typeface; otherwise the named
        // file is loaded from the assets fonts folder.
        if (!res.getString(R.string.tabs_font_name).isEmpty()) {
            Typeface face = Typeface.createFromAsset(res.getAssets(), "fonts/" + res.getString(R.string.tabs_font_name));
            bottomBar.setTitleTypeface(face);
        }

        bottomBar.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Active and inactive titles get the same size, 11 dp converted to pixels.
        int pixels = UnitConverter.dpToPx(11, res);
        bottomBar.setTitleTextSize(pixels, pixels);

        // Set listeners
        bottomBar.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                if (!wasSelected) { // Check is selected to avoid doubleClick problem

                    clearBackStack();

                    //Initialize fragment manager
                    FragmentManager fm = getFragmentManager();

                    // Refresh fragment manager
                    FragmentTransaction ft = fm.beginTransaction();

                    String season = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "winter");

                    // Java's && binds tighter than ||, so this reads as (shop enabled in winter
                    // and season is winter) or (shop enabled in summer and season is summer). It
                    // has to agree with addShop, or positions would open the wrong screens.
                    if (Boolean.parseBoolean(res.getString(R.string.hasShopTabWinter)) && season.equals("winter") || Boolean.parseBoolean(res.getString(R.string.hasShopTabSummer)) && season.equals("summer")) {
                        switch (position) {
                            case 0: // OPEN HOME FRAGMENT
                                Utils.goToFirstScreen(fm, getApplicationContext());
                                break;

                            case 1: { // OPEN SHOP FRAGMENT

                                // Two specific application ids get their own shop source; every
                                // other build falls to the last branch, which builds its address
                                // from the stored url_scheme and season.
                                if (getPackageName().equals("com.syrivan.NPY")) {

                                    if (Utils.isInternetActive(getApplicationContext())) {
                                        // The resort id segment is added only when the resort id
                                        // is not zero; the season is always passed in the query
                                        // string.
                                        String url = "http://www.snowapp.example/" + Utils.getLang(getApplicationContext()) + "/default/webview/npyshop/id_resort?timeofyear=" + SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "winter");
                                        if (Globalvariables.getIdResort() != 0) {
                                            url = "http://www.snowapp.example/" + Utils.getLang(getApplicationContext()) + "/default/webview/npyshop/id_resort/" + Globalvariables.getIdResort() + "?timeofyear=" + SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "winter");
                                        }
                                        Bundle bundleShop = new Bundle();

                                        bundleShop.putString("title", getString(R.string.LAB_SHOP));
                                        bundleShop.putString("url", url);
                                        bundleShop.putString("screenName", "External - Resort Shop");
                                        WebviewGeneral fragmentStore = new WebviewGeneral();
                                        fragmentStore.setArguments(bundleShop);
                                        ft.replace(R.id.main_container, fragmentStore, "fragmentStore");
                                        ft.commit();
                                    } else {
                                        // Offline, only a short toast appears; this transaction is
                                        // never committed, so nothing new is placed in the
                                        // container.
                                        Toast.makeText(getApplicationContext(), getString(R.string.GUA_INTERNET_REQUIRED), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (getPackageName().equals("com.syrivan.SierraNevada")) {
                                    if (Utils.isInternetActive(getApplicationContext())) {

                                        Bundle bundleShop = new Bundle();
                                        bundleShop.putString("title", getString(R.string.LAB_SHOP));
                                        bundleShop.putString("url", Globalvariables.getShopUrl());
                                        bundleShop.putString("screenName", "External - Resort Shop");
                                        WebviewGeneral fragmentStore = new WebviewGeneral();
                                        fragmentStore.setArguments(bundleShop);
                                        ft.replace(R.id.main_container, fragmentStore, "fragmentStore");
                                        ft.commit();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.GUA_INTERNET_REQUIRED), Toast.LENGTH_SHORT).show();
                                    }
                                } else {

                                    // This branch opens the shop page without a connectivity
                                    // check; an empty stored url_scheme leaves an empty path
                                    // segment.
                                    String url = "https://www.snowapp.example/" + Utils.getLang(getApplicationContext()) + "/webview/" + (SharedPreferencesHelper.getInstance(getApplicationContext()).getString("url_scheme", "")) + "/shop?timeofyear=" + SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "winter");

                                    Bundle bundleShop = new Bundle();
                                    bundleShop.putString("title", getString(R.string.LAB_SHOP));
                                    bundleShop.putString("url", url);
                                    bundleShop.putString("screenName", "External - Resort Shop");
                                    WebviewGeneral fragmentStore = new WebviewGeneral();
                                    fragmentStore.setArguments(bundleShop);
                                    ft.replace(R.id.main_container, fragmentStore, "fragmentStore");
                                    ft.commit();
                                }

                                break;
                            }
                            case 2: { // OPEN ACTIONS FRAGMENT

                                // The actions tab opens a bottom sheet rather than a screen;
                                // returning false keeps the previously selected tab highlighted
                                // and skips the toolbar refresh below.
                                BottomSheetDialogFragment bottomSheetDialogFragment = new ActionMenu();
                                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                return false;
                            }
                            case 3:
                                // OPEN CHALLENGES FRAGMENT

                                Bundle challengeBundle = new Bundle();
                                challengeBundle.putString("title", getString(R.string.LAB_CHALLENGES));
                                challengeBundle.putString("userName", "");
                                challengeBundle.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
                                if (Boolean.parseBoolean(res.getString(R.string.isMultiStation))) {
                                    // The resort id list is split on commas; a string form of
                                    // "12,34" gives the array {"12", "34"}.
                                    challengeBundle.putStringArray("idResortsArray", String.valueOf(Globalvariables.getIdResortsArray()).split(","));
                                }
                                challengeBundle.putString("screenName", "Gamification - Challenge List");
                                Challenges fragmentChallenges = new Challenges();
                                fragmentChallenges.setArguments(challengeBundle);
                                ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                                ft.commit();

                                break;
                            case 4: // OPEN MYSKITUDE FRAGMENT
                                // With no stored username the welcome screen is shown; otherwise
                                // the timeline opens in profile mode.
                                if (SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "").isEmpty()) {
                                    WelcomeSkitude fragmentWelcome = new WelcomeSkitude();
                                    ft.replace(R.id.main_container, fragmentWelcome, "fragmentWelcome");
                                    ft.commit();
                                } else {
                                    Bundle bundleTimeLineLocalProfile = new Bundle();
                                    bundleTimeLineLocalProfile.putBoolean("isProfileView", true);
                                    Timeline fragmentTimelineProfile = new Timeline();
                                    fragmentTimelineProfile.setArguments(bundleTimeLineLocalProfile);
                                    ft.replace(R.id.main_container, fragmentTimelineProfile, "fragmentTimelineProfile");
                                    ft.commit();
                                }
                                break;
                        }
                    } else {
                        // No-shop layout: every index after home is one lower than in the branch
                        // above.
                        switch (position) {
                            case 0: { // OPEN HOME FRAGMENT

                                Utils.goToFirstScreen(fm, getApplicationContext());
                                break;

                            }
                            case 1: { // OPEN ACTIONS FRAGMENT

                                BottomSheetDialogFragment bottomSheetDialogFragment = new ActionMenu();
                                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                                return false;
                            }
                            case 2: { // OPEN CHALLENGES FRAGMENT

                                Bundle challengeBundle = new Bundle();
                                challengeBundle.putString("title", getString(R.string.LAB_CHALLENGES));
                                challengeBundle.putString("userName", "");
                                challengeBundle.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
                                if (Boolean.parseBoolean(res.getString(R.string.isMultiStation))) {
                                    challengeBundle.putStringArray("idResortsArray", String.valueOf(Globalvariables.getIdResortsArray()).split(","));
                                }
                                challengeBundle.putString("screenName", "Gamification - Challenge List");
                                Challenges fragmentChallenges = new Challenges();
                                fragmentChallenges.setArguments(challengeBundle);
                                ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                                ft.commit();

                                break;
                            }
                            case 3: // OPEN MYSKITUDE FRAGMENT
                            {
                                if (SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "").isEmpty()) {
                                    WelcomeSkitude fragmentWelcome = new WelcomeSkitude();
                                    ft.replace(R.id.main_container, fragmentWelcome, "fragmentWelcome");
                                    ft.commit();
                                } else {
                                    Bundle bundleTimeLineLocalProfile = new Bundle();
                                    bundleTimeLineLocalProfile.putBoolean("isProfileView", true);
                                    Timeline fragmentTimelineProfile = new Timeline();
                                    fragmentTimelineProfile.setArguments(bundleTimeLineLocalProfile);
                                    ft.replace(R.id.main_container, fragmentTimelineProfile, "fragmentTimelineProfile");
                                    ft.commit();
                                }
                                break;
                            }
                        }
                    }


                    // Reached only for tabs that placed a screen; the season button is shown on
                    // home alone, and there only when season switching is enabled.
                    refreshActionBar(position);

                    if (seasonButton != null) {
                        if (position == 0) {
                            seasonButton.setVisibility(seasonButtonVisibility());
                        } else {
                            seasonButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Worked example: with five tabs, 5 - 3 = 2 is actions; with four, 4 - 3 = 1.
                    // Reselecting any other tab does nothing.
                    if (position == bottomBar.getItemsCount() - 3) { // actions tab, before challenges and my skitude
                        BottomSheetDialogFragment bottomSheetDialogFragment = new ActionMenu();
                        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    }
                    return false;
                }
                return true;
            }
        });


        // A nonzero resort id renames the first tab, either to the generic home label or to the
        // stored resort name, depending on a boolean resource.
        if (Globalvariables.getIdResort() != 0) {
            if (Boolean.parseBoolean(res.getString(R.string.hasHomeTitleInFirstTab)))
                bottomBar.getItem(0).setTitle(res.getString(R.string.LAB_HOME));
            else
                bottomBar.getItem(0).setTitle(SharedPreferencesHelper.getInstance(getApplicationContext()).getString("nameResort", ""));
        }


    }


    /**
     * Shows the banner strip only when the app-data database has a banners table with ad entries
     * for the current language; otherwise hasBottomBanner stays false. With more than one banner
     * it adds page dots and starts auto-scrolling. The pager is sized to the full screen width,
     * with a height taken from an aspect-ratio resource.
     */
    protected void configureBottomBanner() {
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        ArrayList<BannerItem> bannerArrayBottom = new ArrayList<>();


        // Category of banners read from the table for the bottom strip.
        String bannersReference = "ads";

        // The query is skipped when the table does not exist yet, leaving the empty list.
        if (DataBaseHelperAppData.getInstance(this).existTableInAppData("banners"))
            bannerArrayBottom = DataBaseHelperAppData.getInstance(this).getBanners(Utils.getLang(getApplicationContext()), bannersReference);


        if (bannerArrayBottom != null) { // Array might empty but not null.
            if (bannerArrayBottom.size() > 0) {
                hasBottomBanner = true;


                //Show bottom banner
                RelativeLayout bottomBanner = (RelativeLayout) findViewById(R.id.bannerBottom);
                bottomBanner.setVisibility(View.VISIBLE);


                //Prepare bottom banner
                ViewPager viewPager = (ViewPager) findViewById(R.id.BannerPager);
                // The adapter gets the list of banners and the activity's fragment manager to
                // build its pages.
                viewPager.setAdapter(new ScreenSlidePagerAdapter(getApplicationContext(), bannerArrayBottom, this.getFragmentManager()));


                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Any scroll, manual or automatic, pushes the next automatic turn a full
                        // interval away; removing before posting keeps exactly one pending turn,
                        // so a swipe is not followed at once by an automatic one.
                        if (runnableCode != null && bannerScrollHandler != null) {
                            bannerScrollHandler.removeCallbacks(runnableCode);
                            bannerScrollHandler.postDelayed(runnableCode, MILLISECONDS_PER_PAGE);
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                //Circle indicator
                CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
                // A single banner gets neither dots nor auto-scroll.
                if (bannerArrayBottom.size() > 1){
                    titleIndicator.setVisibility(View.VISIBLE);
                    titleIndicator.setViewPager(viewPager);
                    handleAutoScrolling(viewPager, bannerArrayBottom.size());
                }else{
                    titleIndicator.setVisibility(View.GONE);
                }


                DisplayMetrics displaymetrics = new DisplayMetrics();

                int screenWidth;
                int bannerHeight;


                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);


                screenWidth = displaymetrics.widthPixels;
                // Height is the width times the ratio read from a string resource; for example,
                // 1080 px wide with a ratio of 0.25 gives 270 px, truncated by the int cast. A
                // resource that does not parse as a float throws here.
                float bannerHeightAspectRatio = Float.valueOf(getApplicationContext().getString(R.string.bannerBottomHeightAspectRatio));
                double screenHeight = screenWidth * (bannerHeightAspectRatio);
                bannerHeight = (int) screenHeight;


                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, bannerHeight);

                viewPager.setLayoutParams(params);


            }
        }

    }

    /**
     * Advances one page per interval and wraps after the last; with 3 banners, page 2 becomes 3,
     * which equals the count, so it goes back to 0. The task reposts itself, so once started it
     * runs until onDestroy removes its callbacks, and the null check lets only the first call
     * start it.
     */
    private void handleAutoScrolling(final ViewPager viewPager, final int imageCount) {
        if (runnableCode == null) {
            runnableCode = new Runnable() {

                public void run() {
                    int pageCounter = viewPager.getCurrentItem();
                    pageCounter++;
                    if (pageCounter == imageCount) {
                        pageCounter = 0;
                    }
                    viewPager.setCurrentItem(pageCounter, true);
                    bannerScrollHandler.postDelayed(runnableCode, MILLISECONDS_PER_PAGE);
                }
            };
            bannerScrollHandler.postDelayed(runnableCode, MILLISECONDS_PER_PAGE);
        }
    }


    /**
     * Binds the toolbar and its logo, title and season button views. The logo is looked up by
     * drawable name in this package, with a summer variant when a resource flag allows it. When
     * season switching is enabled, the button shows the current season and opens the chooser. Must
     * run before checkAppSeasonMode, which colors mToolbar.
     */
    public void configureToolBar() {

        //**** SETUP ACTIONBAR ****//
        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        actionBar = getSupportActionBar();
        // Portrait shows the bar and landscape hides it, matching the fullscreen window set in
        // onCreate.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            actionBar.show();
        }else{
            actionBar.hide();
        }

        resortLogo = (ImageView) findViewById(R.id.imageViewLogo);
        resortLogo.setImageResource(res.getIdentifier("bar_top_logo", "drawable", getPackageName()));

        resortNameTitle = (TextView) findViewById(R.id.resort_name_title);

        seasonButton = (ImageView) findViewById(R.id.season_button);
        if (SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("check_season", false)) {
            seasonButton.setVisibility(View.VISIBLE);
            if (SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "winter").equals("summer")) {
                seasonButton.setImageResource(res.getIdentifier("button_mode_summer", "drawable", getPackageName()));
                if (Boolean.parseBoolean(getString(R.string.hasResortLogoSummer)))
                    resortLogo.setImageResource(res.getIdentifier("bar_top_logo_summer", "drawable", getPackageName()));

            } else {
                seasonButton.setImageResource(res.getIdentifier("button_mode_winter", "drawable", getPackageName()));
            }
            seasonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectSeasonDialog();
                }
            });
        }

        // Season tutorial
        if (SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("shouldShowSeasonTutorial", false)) {
            // checkAppSeasonMode sets this flag only after this method has run, so the tutorial
            // appears on a later creation of the activity; clearing the flag at once keeps it to a
            // single showing.
            showTutorialSeasonMode();
            SharedPreferencesHelper.getInstance(getApplicationContext()).putBoolean("shouldShowSeasonTutorial", false);
        }



    }

    /**
     * Shares its work with the direct call in onCreate; registered there and removed in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged() {
            setMainActivityControlsDependingOnFragmentsBackStack();
        }
    };

    /**
     * At the root (count 0) it shows the tab bar, docks the banner above it and fits the main
     * container between the app bar and the banner, then sets the title per tab. Above the root it
     * hides the tab bar, pins the banner to the bottom of the parent, enables the up arrow, and
     * hides the logo, resort title and season button.
     */
    public void setMainActivityControlsDependingOnFragmentsBackStack() {

        backStackEntryCount = getFragmentManager().getBackStackEntryCount();

        if (backStackEntryCount == 0) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
                // Brings the bar back into view, without animation, in case it was scrolled away.
                bottomBar.restoreBottomNavigation(false);

                if (hasBottomBanner) {
                    LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_container);
                    // Layout params are rebuilt from scratch, so only the rules added here apply.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ABOVE, R.id.bannerBottom);
                    params.addRule(RelativeLayout.BELOW, R.id.app_bar);
                    mainContainer.setLayoutParams(params);


                    RelativeLayout bottomBanner = (RelativeLayout) findViewById(R.id.bannerBottom);
                    RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    bottomParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    bottomParams.addRule(RelativeLayout.ABOVE, R.id.bottomBar);
                    bottomBanner.setLayoutParams(bottomParams);
                }

                // Multi-station builds let refreshActionBar decide; single-station builds show the
                // logo only on the first tab.
                if (Boolean.parseBoolean(getString(R.string.isMultiStation))) {
                    actionBar.setDisplayShowTitleEnabled(true);
                    refreshActionBar(bottomBar.getCurrentItem());
                } else {
                    if (bottomBar.getCurrentItem() == 0) {
                        actionBar.setDisplayShowTitleEnabled(false);
                        resortNameTitle.setVisibility(View.GONE);
                        resortLogo.setVisibility(View.VISIBLE);
                        seasonButton.setVisibility(seasonButtonVisibility());
                    } else {
                        actionBar.setDisplayShowTitleEnabled(true);
                        resortNameTitle.setVisibility(View.GONE);
                        resortLogo.setVisibility(View.GONE);
                        seasonButton.setVisibility(View.GONE);
                    }
                }
            }


        } else {
            actionBar.setDisplayShowTitleEnabled(true);

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);

                // Without the tab bar, the banner drops to the bottom edge of the parent.
                if (hasBottomBanner) {
                    RelativeLayout bottomBanner = (RelativeLayout) findViewById(R.id.bannerBottom);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    bottomBanner.setLayoutParams(params);
                }
            }

            if(resortLogo != null){
                resortLogo.setVisibility(View.GONE);
            }
            if(resortNameTitle != null){
                resortNameTitle.setVisibility(View.GONE);
            }
            if(seasonButton != null){
                seasonButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * VISIBLE when season switching is enabled, GONE otherwise; used wherever the home screen
     * shows the button.
     */
    private int seasonButtonVisibility() {
        return SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("check_season", false) ? View.VISIBLE : View.GONE;
    }

    /**
     * Position 0 shows the season button when enabled, and then shows the logo when no resort id
     * is set. In multi-station builds it shows text instead: the resort name, or a fixed label
     * when the legal-name resource equals one specific value. In all other cases it shows the
     * logo. Any other position hides all three custom views and shows the standard title.
     */
    public void refreshActionBar(int tabsPosition) {


        if (tabsPosition == 0) {// If we are in the first tab the logo is shown
            seasonButton.setVisibility(seasonButtonVisibility());
            if (Globalvariables.getIdResort() == 0) {
                actionBar.setDisplayShowTitleEnabled(false);
                resortLogo.setVisibility(View.VISIBLE);
                resortNameTitle.setVisibility(View.GONE);
            } else if ((Globalvariables.getIdResort() != 0) && (Boolean.parseBoolean(getString(R.string.isMultiStation)))) {
                resortLogo.setVisibility(View.GONE);
                actionBar.setDisplayShowTitleEnabled(false);
                resortNameTitle.setVisibility(View.VISIBLE);
                if (!(getString(R.string.legal_name).equals("Skitude"))){
                    resortNameTitle.setText(SharedPreferencesHelper.getInstance(getApplicationContext()).getString("nameResort", ""));
                }else{
                    resortNameTitle.setText(getString(R.string.LAB_MYSKITUDE));
                }

            } else {
                resortLogo.setVisibility(View.VISIBLE);
                actionBar.setDisplayShowTitleEnabled(false);
                resortNameTitle.setVisibility(View.GONE);
            }
        } else {
            resortNameTitle.setVisibility(View.GONE);
            seasonButton.setVisibility(View.GONE);
            resortLogo.setVisibility(View.GONE);
            actionBar.setDisplayShowTitleEnabled(true);
        }


    }


    /**
     * Shown while uploads are pending; more than 10 queued tasks adds a long-wait notice, so 11
     * tasks gets both sentences and 10 gets one. On Lollipop and later, toolbar elevation drops to
     * 0 so the strip sits flush under it.
     */
    public void showUploadSubBar() {
        findViewById(R.id.subBar).setVisibility(View.VISIBLE);
        if(SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "").equals("summer")){
            findViewById(R.id.subBar).setBackgroundColor(getResources().getColor(R.color.primary_color_summer));

        }
        if (UploadQueue.getInstance().getTasks() > 10) {
            ((TextView) findViewById(R.id.upload_text)).setText(getString(R.string.LAB_UPLOADING_USER_CONTENT) + ". " + getString(R.string.LAB_UPLOADING_USER_CONTENT_LONG_WAIT));
        } else {
            ((TextView) findViewById(R.id.upload_text)).setText(getString(R.string.LAB_UPLOADING_USER_CONTENT));
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getSupportActionBar() != null) {
                //noinspection ConstantConditions
                getSupportActionBar().setElevation(0);
            }
        }
    }

    /**
     * Undoes showUploadSubBar, setting the toolbar elevation back to 4.
     */
    public void hideUploadSubBar() {
        findViewById(R.id.subBar).setVisibility(View.GONE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getSupportActionBar() != null) {
                //noinspection ConstantConditions
                getSupportActionBar().setElevation(4);
            }
        }
    }


    /**
     * Event-bus subscriber: a reported pool size of zero hides the strip; any other size shows it
     * and refreshes its text.
     */
    @Subscribe
    public void UploadBarController(UploadEvents.SendThreadPoolSize event) {
        if (event.getThreadPoolSize() == 0) {
            hideUploadSubBar();
        } else {
            showUploadSubBar();
        }
    }

    /**
     * Puts the new resort name in the activity title and the first tab label, and resets the
     * toolbar to the home layout; refresh redraws the bar so the new label appears.
     */
    @Subscribe
    public void OnResortChanged(EventBusEvents.ResortChanged event) {
        String title = event.getResortName();
        setTitle(title);
        refreshActionBar(0);
        bottomBar.getItem(0).setTitle(title);

        bottomBar.refresh();
    }

    /**
     * Same as OnResortChanged, but uses the event's title without a resort and leaves the activity
     * title alone.
     */
    @Subscribe
    public void OnResetResort(EventBusEvents.ResetResort event) {
        String title = event.getTitleWithoutResort();

        refreshActionBar(0);
        bottomBar.getItem(0).setTitle(title);
        bottomBar.refresh();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Reads the queue directly, so the strip is right on every start and not only after the
        // next upload event.
        if (UploadQueue.getInstance().getTasks() == 0) {
            hideUploadSubBar();
        } else {
            showUploadSubBar();
        }


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener and drops every pending banner turn, so the self-reposting task
        // stops with the activity.
        this.getFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
        bannerScrollHandler.removeCallbacksAndMessages(null);

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Carries lastDataUpdate across recreation; onCreate reads it back.
        outState.putString(STATE_DBUPDATE_TEXT, lastDataUpdate);
    }


    @Override
    public void changeProfilePicture() {
        super.changeProfilePicture();
    }


    @Override
    public void onBackPressed() {
        // Offers the back press to the fragment in the main container first; the default back runs
        // only when that fragment returns false. Only these four fragment types are checked, so
        // with any other fragment, or none, this method takes no action.
        FragmentManager manager = getFragmentManager();

        if (manager.findFragmentById(R.id.main_container) instanceof SkitudeFragment) {
            SkitudeFragment fragment = (SkitudeFragment) manager.findFragmentById(R.id.main_container);
            if (!fragment.customOnBackPressed()) { // if doesn't have a custom implementation it does the normal backstack funtion
                super.onBackPressed();
            }
        }else if (manager.findFragmentById(R.id.main_container) instanceof ProfileSettingsFilter) {
            ProfileSettingsFilter fragment = (ProfileSettingsFilter) manager.findFragmentById(R.id.main_container);
            if (!fragment.customOnBackPressed()) { // if doesn't have a custom implementation it does the normal backstack funtion
                super.onBackPressed();
            }
        }
        else if (manager.findFragmentById(R.id.main_container) instanceof Settings) {
            Settings fragment = (Settings) manager.findFragmentById(R.id.main_container);
            if (!fragment.customOnBackPressed()) { // if doesn't have a custom implementation it does the normal backstack funtion
                super.onBackPressed();
            }
        }
        else if (manager.findFragmentById(R.id.main_container) instanceof AppInfo) {
            AppInfo fragment = (AppInfo) manager.findFragmentById(R.id.main_container);
            if (!fragment.customOnBackPressed()) { // if doesn't have a custom implementation it does the normal backstack funtion
                super.onBackPressed();
            }
        }
    }


    /**
     * Stores a density label for later use. Listed buckets map as the cases show; other values
     * fall to the default. For example, 400 dpi is unlisted and, being at least 300, becomes
     * xhdpi, while 213 dpi becomes hdpi.
     */
    protected void setDeviceDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_XXXHIGH:
                Globalvariables.setDeviceDensity("xxhdpi");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Globalvariables.setDeviceDensity("xxhdpi");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Globalvariables.setDeviceDensity("xhdpi");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Globalvariables.setDeviceDensity("hdpi");
                break;
            case DisplayMetrics.DENSITY_LOW:
                Globalvariables.setDeviceDensity("hdpi");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Globalvariables.setDeviceDensity("hdpi");
                break;
            default:
                if (metrics.densityDpi >= 300) {
                    Globalvariables.setDeviceDensity("xhdpi");
                }else {
                    //Unknown density
                    Globalvariables.setDeviceDensity("hdpi");
                }
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Push checks run only online: a targeted fetch when the new-message flag is set,
        // otherwise a fetch of all unread messages.
        if (Utils.isInternetActive(getApplicationContext())) {
            if (!getPushFromID()) {
                getPushMessages();
            }
        }
    }

    @Override
    public void onAppDBDownloaded() {
        // Runs once the application reports that the app database download has finished.
        checkForceUpdate();
    }


    /*****************
     * AVATAR METHODS
     *****************/
    public void downloadAvatarFromServer() {
        // Offline, nothing is attempted. In the background it posts the stored username, treats
        // the response as the avatar address, and saves that file as avatar_<username>.jpg in
        // internal storage.
        if (Utils.isInternetActive(getApplicationContext())) {
            new AsyncTask<Integer, Integer, String>() {
                protected void onPreExecute() {
                }

                protected String doInBackground(Integer... params) {

                    ContentValues params2 = new ContentValues();
                    params2.put("username", SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", ""));
                    // getting JSON string from URL
                    String avatarUrl = HTTPFunctions.makePostUrlRequest("http://data.snowapp.example/users/getUserAvatar.php", params2, getApplicationContext());
                    HTTPFunctions.makeGetUrlRequestWriteFile(avatarUrl, "/avatar_" + SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "") + ".jpg" ,StorageHelper.getInternalStorageDirectory(getApplicationContext()));
                    return avatarUrl;
                }


                protected void onPostExecute(String result) {


                }
            }.execute();
        }
    }




    /****************
     * PUSH METHODS *
     ***************/

    protected boolean getPushFromID() {
        // Returns true only when the new-message flag was set and a fetch was started, which tells
        // onResume to skip the general unread fetch.
        boolean started = false;
        if (SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("newMessage", false))
        {
            // The flag is cleared before the request, so a later resume does not repeat it,
            // whatever the request's outcome.
            SharedPreferences.Editor prefEditor = SharedPreferencesHelper.getInstance(getApplicationContext()).getEditor();
            prefEditor.putBoolean("newMessage", false);
            prefEditor.apply();

            new AsyncTask<Integer, Integer, JSONArray>() {
                @Override
                protected JSONArray doInBackground(Integer... params) {
                    // getting JSON string from URL
                    String idpush = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("idPush", "");
                    ContentValues params2 = new ContentValues();
                    params2.put("device_token", SharedPreferencesHelper.getInstance(getApplicationContext()).getString("registration_id", ""));
                    params2.put("app_id", getPackageName());
                    params2.put("resort_id",String.valueOf(Globalvariables.getIdResort()));
                    params2.put("device_platform", "Android");

                    // Without a stored push id, the request goes out without that parameter.
                    if (!idpush.isEmpty()) {
                        Log.i("PushAndroid", "GetPushFromID: " + idpush);
                        params2.put("idpush", idpush);
                    }

                    JSONArray skitudePush = new JSONArray();
                    // Any failure is logged and leaves the empty array, which onPostExecute treats
                    // as nothing found.
                    try {
                        skitudePush = HTTPFunctions.makePostUrlRequestJsonArray("http://data.snowapp.example/push/getPushFromID.php?", params2, getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return skitudePush;
                }

                protected void onPostExecute(JSONArray skitudePush) {
                    super.onPostExecute(skitudePush);
                    if (isCancelled()) return;

                    // Dialogs are built only while isActivityAlive is set.
                    if (isActivityAlive) {
                        // Each message gets its own dialog, and a failing entry does not stop the
                        // rest; system notifications are cleared afterwards. An empty or null
                        // result falls back to the unread-message fetch.
                        if (skitudePush != null && skitudePush.length() > 0) {
                            for (int i = 0; i < skitudePush.length(); i++) {
                                try {
                                    showPushMessage(skitudePush.getJSONObject(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            clearNotifications();
                        }else{
                            getPushMessages();

                        }
                    }

                }
            }.execute();

            started = true;
        }

        return started;
    }

    private void getPushMessages() {
        new AsyncTask<Integer, Integer, JSONArray>() {
            String username;

            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected JSONArray doInBackground(Integer... params) {
                username = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "");
                // getting JSON string from URL
                ContentValues params2 = new ContentValues();
                // The device is identified by its stored registration id, the app's package name
                // and the platform.
                params2.put("device_token", SharedPreferencesHelper.getInstance(getApplicationContext()).getString("registration_id", ""));
                params2.put("app_id", getPackageName());
                params2.put("device_platform", "Android");

                JSONArray skitudePush = new JSONArray();
                try {
                    skitudePush = HTTPFunctions.makePostUrlRequestJsonArray("http://data.snowapp.example/push/getUnreadPushMessages.php?", params2, getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return skitudePush;
            }


            protected void onPostExecute(JSONArray skitudePush) {
                super.onPostExecute(skitudePush);
                if (isCancelled()) return;
                if (isActivityAlive) {

                    // A null array skips everything; an empty one still clears notifications.
                    if (skitudePush != null) {
                        for (int i = 0; i < skitudePush.length(); i++) {
                            try {
                                showPushMessage(skitudePush.getJSONObject(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        clearNotifications();
                    }

                }
            }
        }.execute();
    }

    /**
     * Builds a PushObject and shows one of three dialogs chosen by its type. A missing element,
     * option, title or aps alert body throws a JSONException that the outer catch logs, so that
     * message shows no dialog; url is optional and defaults to empty.
     */
    public void showPushMessage(JSONObject skitudePush) {
        try {

            PushObject pushObject = new PushObject();
            pushObject.setType(skitudePush.getJSONObject("element").getString("option"));
            pushObject.setTitle(skitudePush.getString("title"));
            pushObject.setMessage(skitudePush.getJSONObject("aps").getJSONObject("alert").getString("body"));
            pushObject.setUrl(skitudePush.optString("url", ""));
            String idPushO = skitudePush.getJSONObject("element").toString();
            // The push id is every digit in the element's JSON text, joined; for example
            // {"option":"challenge","id":"42"} gives "42".
            idPushO = idPushO.replaceAll("\\D+", "");
            pushObject.setIdPush(idPushO);

            if (pushObject.getType().equals("challenge")) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(pushObject.getTitle());

                adb.setPositiveButton(getString(R.string.LAB_GOTO_CHALLENGE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Go to challenges
                        DataBaseHelperAppData skitudeAppData = DataBaseHelperAppData.getInstance(getApplicationContext());
                        if (skitudeAppData.existTableInAppData("skitude_challenges")) {
                            // The digit string from above is used as the challenge id in the local
                            // challenges table; nothing opens when the table or the challenge is
                            // missing.
                            int challengeId = Integer.parseInt(pushObject.getIdPush());

                            String lang = Utils.getLang(getApplicationContext());
                            ChallengeItem pushChallenge = skitudeAppData.getPushChallenge(challengeId, lang); //Retrieve the challenge with this ID
                            if (pushChallenge != null) {
                                int id = pushChallenge.getId();

                                openChallengeDetailWithId(id, pushChallenge);
                            }
                        }
                    }

                });

                adb.setNeutralButton(getString(R.string.LAB_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                });

                adb.setMessage(pushObject.getMessage());

                adb.show();

            } else if (pushObject.getType().equals("promo")) {
                // Promo messages offer a button that opens the promotions list.
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(pushObject.getTitle());

                adb.setPositiveButton(getString(R.string.ALERT_BUTTON_VIEW_PUSH), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Placed with a back-stack entry, so back returns to the screen that was
                        // showing.
                        PromosList fragmentPromos = new PromosList();
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.main_container, fragmentPromos, "fragmentPromos");
                        ft.addToBackStack(null);
                        ft.commit();
                    }

                });

                adb.setNeutralButton(getString(R.string.ALERT_BUTTON_CLOSE_PUSH), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                });

                adb.setMessage(pushObject.getMessage());

                adb.show();
            } else {

                // Any other type: links in the message become clickable, and a view button that
                // opens the URL externally appears only when a URL came with the message.
                final String url = pushObject.getUrl();

                //Create message dialog and add a link
                final TextView dialogmessage = new TextView(this);
                SpannableString s = new SpannableString(pushObject.getMessage());
                Linkify.addLinks(s, Linkify.ALL);
                dialogmessage.setText(s);
                dialogmessage.setMovementMethod(LinkMovementMethod.getInstance());
                dialogmessage.setPadding(30, 10, 10, 10);

                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(pushObject.getTitle());

                if (!url.equals("")) {
                    adb.setPositiveButton(getString(R.string.ALERT_BUTTON_VIEW_PUSH), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent ibrowser = new Intent(Intent.ACTION_VIEW);
                            ibrowser.setData(Uri.parse(url));
                            startActivity(ibrowser);
                        }

                    });
                    adb.setNegativeButton(getString(R.string.ALERT_BUTTON_CLOSE_PUSH), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                } else {

                    adb.setNeutralButton(getString(R.string.LAB_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Do nothing
                        }
                    });
                }

                adb.setView(dialogmessage);
                adb.show();

            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Cancels every notification this app has posted; a runtime failure getting or using the
     * service is only logged.
     */
    protected void clearNotifications() {
        try {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (RuntimeException e) {
            Log.i("PushAndroid", "RuntimeException:  " + e);
        }
    }

    @Override
    public void onPreExecuteUpdateContacts() {

    }

    @Override
    public void onCancelledUpdateContacts() {

    }

    /**
     * Shows one confirm-or-reject dialog per pending contact name, all at once; a null list shows
     * none. Either button calls the contacts helper with the stored username and session id, then
     * shows a result dialog.
     */
    @Override
    public void onPostExecuteUpdateContacts(ArrayList<String> contactsWaitingList) {
        if (contactsWaitingList != null) {
            for (int i = 0; i < contactsWaitingList.size(); i++) {
                final String name = contactsWaitingList.get(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(name)
                        .setTitle(getString(R.string.FF_CONFIRMUSER))
                        .setPositiveButton(R.string.ff_WC_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String username = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "");
                                String sessionid = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("sessionid", "");

                                UtilsFandF.confirmContact(username, sessionid, name, getApplicationContext());

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(R.string.FFMW_MSGCONFIRMOK)
                                        .setTitle(getString(R.string.ALERT_OK))
                                        .setPositiveButton(R.string.ff_WC_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                builder.show();
                            }
                        })
                        .setNegativeButton(R.string.ff_WC_REJECT, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String username = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "");
                                String sessionid = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("sessionid", "");

                                UtilsFandF.deleteContact(username, sessionid, name, getApplicationContext());

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(R.string.FFMW_MSGREJECTOK)
                                        .setTitle(getString(R.string.ALERT_OK))
                                        .setPositiveButton(R.string.ff_WC_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                builder.show();
                            }
                        });

                builder.show();
            }
        }
    }

    /**
     * Checks on a background thread whether the user has joined the challenge, stores that on the
     * item, then shows its detail screen with a back-stack entry. Nothing is shown if the activity
     * is no longer alive by then.
     */
    protected void openChallengeDetailWithId(final int id, final ChallengeItem challenge) {
        new AsyncTask<Integer, Integer, Boolean>() {

            protected void onPreExecute() {
            }

            protected Boolean doInBackground(Integer... params) {
                // Raises this worker thread's priority for the network check.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                String username = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "");


                return isUserJoined(username, id, getApplicationContext());
            }


            protected void onPostExecute(Boolean isUserJoined) {
                super.onPostExecute(isUserJoined);

                if (isActivityAlive) {
                    challenge.setUserJoined(isUserJoined);
                    ChallengeDetail challengeDetailFragment = new ChallengeDetail();
                    challengeDetailFragment.setChallenge(challenge);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.main_container, challengeDetailFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        }.execute();


    }

    /**
     * Does network I/O, so it is called from a background thread. It posts the username and scans
     * the returned challenge array for an id equal to idChallenge; any match gives true. A null
     * response, a missing array or bad JSON gives false.
     */
    private boolean isUserJoined(String username, int idChallenge, Context context) {

        boolean isUserJoined = false;

        // Building Parameters
        JSONObject jsonUserChallenges;
        ContentValues params2 = new ContentValues();
        params2.put("username", username);

        // getting JSON string from URL
        jsonUserChallenges = HTTPFunctions.makePostUrlRequestJsonObject("http://data.snowapp.example/challenges/listChallenges.php?", params2, context);

        if (jsonUserChallenges != null)
            try {
                JSONArray userChallenges = jsonUserChallenges.getJSONArray("challenge");
                if (userChallenges.length() > 0) {

                    for (int i = 0; i < userChallenges.length(); i++) {
                        String id = userChallenges.getJSONObject(i).getString("id");

                        if (idChallenge == Integer.parseInt(id))
                            isUserJoined = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return isUserJoined;

    }


    /**
     * Both buttons store the chosen season and, in multi-station builds, reset the resort id to 0.
     * They then start the mode-change activity and finish this one, so the screen is rebuilt with
     * the new season's theme, tabs and shop setting.
     */
    public void showSelectSeasonDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.NewDialog);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.season_dialog, null);
        dialogBuilder.setView(dialogView);


        final AlertDialog seasonDialog = dialogBuilder.create();

        RelativeLayout buttonWinter = (RelativeLayout) dialogView.findViewById(R.id.button_winter);
        RelativeLayout buttonSummer = (RelativeLayout) dialogView.findViewById(R.id.button_summer);

        TextView title = (TextView) dialogView.findViewById(R.id.chooseSeasonTitle);

        // Same rule as the tab font: an empty name keeps the default typeface.
        if (!(res.getString(R.string.season_title_font_name).isEmpty())) {
            Typeface face = Typeface.createFromAsset(res.getAssets(), "fonts/" + res.getString(R.string.season_title_font_name));
            title.setTypeface(face);
        }


        buttonWinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Boolean.parseBoolean(getString(R.string.isMultiStation))) {
                    Globalvariables.setIdResort(0);

                }
                SharedPreferencesHelper.getInstance(getApplicationContext()).putString("seasonMode", "winter");
                seasonDialog.dismiss();

                // The season takes effect through a fresh activity rather than by rethemeing this
                // one in place.
                Intent intent = new Intent(MainActivity.this, ChangeModeActivity.class);

                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        buttonSummer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Boolean.parseBoolean(getString(R.string.isMultiStation))) {
                    Globalvariables.setIdResort(0);
                }
                seasonDialog.dismiss();
                SharedPreferencesHelper.getInstance(getApplicationContext()).putString("seasonMode", "summer");
                Intent intent = new Intent(MainActivity.this, ChangeModeActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        seasonDialog.show();

    }

    public void checkAppSeasonMode() {


        // With season switching enabled, the season is the user's choice: if none is stored yet,
        // the tutorial flag is set and the chooser opens; otherwise the matching theme and toolbar
        // color apply. With switching disabled, the season is copied from db_seasonMode, winter by
        // default, on every creation.
        if (SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("check_season", false)) {
            String season_mode = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("seasonMode", "");
            if (season_mode.isEmpty()) {
                // No season chosen yet: ask the user and show the tutorial afterwards
                SharedPreferencesHelper.getInstance(getApplicationContext()).putBoolean("shouldShowSeasonTutorial", true);
                showSelectSeasonDialog();
            } else {
                if (season_mode.equals("summer")) {
                    setTheme(R.style.SummerTheme);
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.primary_color_summer));
                } else {
                    setTheme(R.style.WinterTheme);
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.primary_color));
                }

            }
        } else {
            SharedPreferencesHelper.getInstance(getApplicationContext()).putString("seasonMode", SharedPreferencesHelper.getInstance(getApplicationContext()).getString("db_seasonMode", "winter"));
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The status bar takes the colorPrimaryDark attribute as resolved from the current
            // theme.
            getWindow().setStatusBarColor(getAttributeColor(R.attr.colorPrimaryDark));
        }
    }

    /**
     * Spotlights the season button with a heading and an explanation; a touch anywhere dismisses
     * it.
     */
    public void showTutorialSeasonMode() {
        new SpotlightView.Builder(this)
                .introAnimationDuration(400)
                .enableRevalAnimation(true)
                .performClick(true)
                .fadeinTextDuration(400)
                .headingTvColor(Color.parseColor("#ffffff"))
                .headingTvSize(32)
                .headingTvText(getString(R.string.LAB_TUTORIAL_CHANGE_MODE_TITLE))
                .subHeadingTvColor(Color.parseColor("#cccccc"))
                .subHeadingTvSize(16)
                .subHeadingTvText(getString(R.string.LAB_TUTORIAL_CHANGE_MODE))
                .maskColor(Color.parseColor("#bf000000"))
                .target(seasonButton)
                .lineAnimDuration(400)
                .lineAndArcColor(Color.parseColor("#ffffff"))
                .dismissOnTouch(true)
                .enableDismissAfterShown(true)
                .usageId("seasonTuto") //UNIQUE ID
                .show();
    }


    /**
     * All four picker callbacks end in the same refresh.
     */
    public void onResortSearched() {
        onResortPicked();
    }

    public void onResortSelected() {
        onResortPicked();
    }

    public void onFavResortSelected() {
        onResortPicked();
    }

    public void onNearResortSelected() {
        onResortPicked();
    }

    private void onResortPicked() {
        // Calls the event handler directly with the stored resort name, so the toolbar and first
        // tab update at once.
        OnResortChanged(new EventBusEvents.ResortChanged(SharedPreferencesHelper.getInstance(this).getString("nameResort", "")));
    }
}
