/*
 * Robolectric tests that drive MainActivity through the resort information screens: home menu
 * tiles, their choice dialogs, the resort profile and the lists it opens. They check what reaches
 * the user, such as visible text, started intents, saved files, preferences, map markers and
 * server favourites. The private helpers chain together: tapTile and chooseInDialog move the app
 * forward, waitFor blocks until the expected fragment is the shown one, and text and tapRow read
 * and tap the result. Each test starts from TestApp.startMainWithData. Some tests first log in a
 * fresh user through TestApp.registerAndLogIn.
 */
package com.syrivan.FGCVallter;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperFavResorts;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Images.StaticMapOnline;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Menu.MainResortMenu;
import com.syrivan.skitudelibrary.Menu.ResortMenuAdapter;
import com.syrivan.skitudelibrary.Menu.ResortMenuItem;
import com.syrivan.skitudelibrary.Media.VideosGalleryList;
import com.syrivan.skitudelibrary.Media.WebcamsList;
import com.syrivan.skitudelibrary.Meteo.Meteo;
import com.syrivan.skitudelibrary.POIs.Instalations;
import com.syrivan.skitudelibrary.POIs.PoisFragment;
import com.syrivan.skitudelibrary.Page.Page;
import com.syrivan.skitudelibrary.Picker.MenuEstacio;
import com.syrivan.skitudelibrary.Picker.PickerEstacions;
import com.syrivan.skitudelibrary.Picker.PickerFavs;
import com.syrivan.skitudelibrary.Promos.PromoDetail;
import com.syrivan.skitudelibrary.Promos.PromosList;
import com.syrivan.skitudelibrary.ResortsConditions.ResortConditions;
import com.syrivan.skitudelibrary.WebviewGeneral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The resort information screens, from the home menu, its dialogs and the resort profile. */
@RunWith(RobolectricTestRunner.class)
public class ResortInfoJobsTest {
    /**
     * JUnit builds a new instance for each test, so this is the application of the current test,
     * whose files and databases the tests open directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the tile whose menu id matches, not its position. RecyclerView only creates views for
     * laid-out positions, so it scrolls there and idles before findViewByPosition, which would
     * otherwise return null.
     */
    private static void tapTile(MainActivity main, int id) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        ResortMenuAdapter adapter = (ResortMenuAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemAtPosition(i).getId() == id) {
                grid.scrollToPosition(i);
                TestApp.idleFor(100);
                grid.getLayoutManager().findViewByPosition(i).performClick();
                return;
            }
        }
        // A missing tile fails the test at once instead of timing out later in waitFor.
        throw new AssertionError("no tile " + id);
    }

    /**
     * The 100 ms idle lets the dialog opened by the tile show. Position and id are both passed as
     * `which`, so item 0 is the first row of the latest AlertDialog.
     */
    private static void chooseInDialog(int which) {
        TestApp.idleFor(100);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, which, which);
    }

    /**
     * Fails with the fragment's simple name if it is not shown within 20 s. The extra 300 ms lets
     * its view finish its first load before the caller reads it.
     */
    private static <T extends Fragment> T waitFor(MainActivity main, Class<T> type) {
        assertTrue(type.getSimpleName(), TestApp.idleUntil(() -> type.isInstance(TestApp.shown(main)), 20000));
        TestApp.idleFor(300);
        return type.cast(TestApp.shown(main));
    }

    /**
     * Flattens a view tree depth-first into the text of its visible TextViews, each followed by
     * '|'. Assertions such as "Slopes|" can therefore match a whole label rather than a prefix of
     * a longer one.
     */
    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // A hidden view returns nothing and its children are not visited, so text inside GONE or
        // INVISIBLE layouts never matches.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Taps the row showing the label in the first list under root that has one. */
    private static boolean tapRow(View root, String label) {
        // Rows are built fresh from the adapter with no convert view, so rows scrolled off screen
        // are searched too.
        if (root instanceof ListView && ((ListView) root).getAdapter() != null) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // The result of performItemClick is ignored: once a row matched, the method
                // reports true whether or not a listener handled the click.
                if (text(row).contains(label)) return list.performItemClick(row, i, i) || true;
            }
        }
        // Otherwise, the search goes through the children in order, and the first list holding the
        // label wins. The method returns false only if no list anywhere under root has it.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (tapRow(((ViewGroup) root).getChildAt(i), label)) return true;
        }
        return false;
    }

    /**
     * Resort 1 is the one the seeded data holds, and its profile is MenuEstacio.
     */
    private static MenuEstacio openProfile(MainActivity main) {
        main.loadResortAndOpenMenuResort(1);
        return waitFor(main, MenuEstacio.class);
    }

    @Test
    public void pickerChoosesResortDownloadsItsDataAndOpensItsProfile() {
        MainActivity main = TestApp.startMainWithData();
        // With no launcher resort and an empty name, the app behaves as if no resort was ever
        // chosen.
        SharedPreferencesHelper.getInstance(app).getEditor().putInt("idLauncher", 0).putString("nameResort", "").commit();
        File rtdata = app.getDatabasePath("RTDATA_1.db");
        // Deleting the resort's real-time database, and asserting it existed, means the later size
        // check can only pass if picking the resort downloads it again.
        assertTrue(rtdata.delete());
        // The selector a multi-resort app opens first (Utils.goToFirstScreen with isMultiStation).
        main.getFragmentManager().beginTransaction().replace(R.id.main_container,
                Fragment.instantiate(main, main.getString(R.string.resort_selector))).commit();
        // Gives the country list time to load before it is searched.
        TestApp.idleFor(1000);
        assertTrue(tapRow(TestApp.shown(main).getView(), "Spain"));
        PickerEstacions resorts = waitFor(main, PickerEstacions.class);
        TestApp.idleFor(500);
        assertTrue(tapRow(resorts.getView(), "Vallter"));

        MenuEstacio profile = waitFor(main, MenuEstacio.class);
        // Picking a resort stores its id as the launcher resort.
        assertEquals(1, SharedPreferencesHelper.getInstance(app).getInt("idLauncher", 0));
        assertTrue(rtdata.length() > 0);
        assertTrue(text(profile.getView()).contains("Vallter"));
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.button_meteo).getVisibility());
        // The profile replaces the picker without a back stack entry, so Back does not return to
        // the picker.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        // The host activity's callback puts the chosen resort on the home tab.
        assertEquals("Vallter", ((com.aurelhubert.ahbottomnavigation.AHBottomNavigation) main.findViewById(R.id.bottomBar)).getItem(0).getTitle(main));

        // Leaving while its data is refreshed: the screen that has gone is not rebuilt.
        profile.getView().findViewById(R.id.layout_refresh).performClick();
        com.aurelhubert.ahbottomnavigation.AHBottomNavigation bar = main.findViewById(R.id.bottomBar);
        // The last bottom bar item leaves the profile while the refresh started above is still
        // running. After 3 s the old fragment must be detached rather than rebuilt.
        bar.getViewAtPosition(bar.getItemsCount() - 1).performClick();
        TestApp.idleFor(3000);
        assertFalse(profile.isAdded());
    }

    @Test
    public void favouriteStarIsStoredSyncedAndListedFromTheServer() throws Exception {
        // A new user for each run, so favourites from earlier tests cannot make the checks pass.
        String user = TestApp.registerAndLogIn("fav");
        MainActivity main = TestApp.startMainWithData();
        MenuEstacio profile = openProfile(main);
        profile.getView().findViewById(R.id.ImageView_favourite).performClick();
        // The star stores resort 1 locally for this user.
        assertTrue(DataBaseHelperFavResorts.getInstance(app).isfavorite(1, user, app));
        // The favourites endpoint takes the username as Base64 without line breaks. The loop polls
        // it until its message is "1", which shows the star was also sent to the server.
        String b64 = android.util.Base64.encodeToString(user.getBytes(), android.util.Base64.NO_WRAP);
        assertTrue(TestApp.idleUntil(() -> "1".equals(TestApp.post("https://data.api-host.example/users/getFavorites.php",
                "usernameb64", b64).optString("message")), 10000));

        Bundle args = new Bundle();
        args.putString("username", user);
        // A new PickerFavs with the username argument must list Vallter from the server's answer,
        // not from local state.
        PickerFavs favs = new PickerFavs();
        favs.setArguments(args);
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, favs).addToBackStack(null).commit();
        assertTrue(TestApp.idleUntil(() -> text(favs.getView()).contains("Vallter"), 10000));
    }

    @Test
    public void favouritesListShowsPlaceholderWhenTheServerHasNone() throws Exception {
        String user = TestApp.registerAndLogIn("nofav");
        MainActivity main = TestApp.startMainWithData();
        Bundle args = new Bundle();
        args.putString("username", user);
        PickerFavs favs = new PickerFavs();
        favs.setArguments(args);
        // This user never starred anything, so the server returns no favourites.
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, favs).addToBackStack(null).commit();
        // getView is null until the transaction runs, hence the null check before looking up the
        // placeholder.
        assertTrue(TestApp.idleUntil(() -> favs.getView() != null
                && favs.getView().findViewById(R.id.placeholder_text_pickerfavs).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void snowReportShowsTheRealTimeRows() {
        MainActivity main = TestApp.startMainWithData();
        // Tile 2 opens a dialog whose first item leads to ResortConditions and whose second leads
        // to Instalations.
        tapTile(main, 2);
        chooseInDialog(0);
        String shown = text(waitFor(main, ResortConditions.class).getView());
        // The message shows the whole screen text when a value is missing.
        assertTrue(shown, shown.contains("Powder") && shown.contains("110 cm") && shown.contains("Updated"));
    }

    @Test
    public void snowReportWithFewRowsStillShows() {
        MainActivity main = TestApp.startMainWithData();
        android.database.sqlite.SQLiteDatabase rt = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("RTDATA_1.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        // Keeps only the opening status and snow depth rows, so the screen must cope with a report
        // far shorter than usual.
        rt.execSQL("DELETE FROM SnowReportDyn WHERE key NOT IN (?, ?)", new Object[]{"resort_opening_status", "snow_depth"});
        rt.close();
        // The labels' own table is empty too: the bundled labels stay.
        android.database.sqlite.SQLiteDatabase strings = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("strings.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        // With the downloaded labels gone too, the screen must fall back on the labels bundled
        // with the app.
        strings.execSQL("DELETE FROM skitude_strings");
        strings.close();
        tapTile(main, 2);
        chooseInDialog(0);
        assertTrue(text(waitFor(main, ResortConditions.class).getView()).contains("110 cm"));
    }

    @Test
    public void liftsAndSlopesByTypeWithTheirState() {
        MainActivity main = TestApp.startMainWithData();
        tapTile(main, 2);
        chooseInDialog(1);
        Instalations lifts = waitFor(main, Instalations.class);
        // The lift rows arrive after the fragment is shown, so the test polls for a known lift
        // before reading the groups.
        assertTrue(TestApp.idleUntil(() -> text(lifts.getView()).contains("Telecadira Portella"), 10000));
        String shown = text(lifts.getView());
        // Slopes and lifts are grouped under separate headers, and slope difficulty labels appear
        // as headers of their own.
        assertTrue(shown, shown.contains("Slopes|") && shown.contains("Lifts|") && shown.contains("Debutants|"));
    }

    @Test
    public void weatherFromTheProfile() {
        MainActivity main = TestApp.startMainWithData();
        openProfile(main).getView().findViewById(R.id.button_meteo).performClick();
        String shown = text(waitFor(main, Meteo.class).getView());
        assertTrue(shown, shown.contains("Freezing level 1600 m") && shown.contains("Updated"));
    }

    @Test
    public void webcamsListOpensTheCamInACustomTab() {
        MainActivity main = TestApp.startMainWithData();
        // Tile 5 opens the webcam list.
        tapTile(main, 5);
        RecyclerView cams = (RecyclerView) waitFor(main, WebcamsList.class).getView().findViewById(R.id.recyclerWebcams);
        // Polls until the list shows the cam named "Summit" before clicking the first row.
        assertTrue(TestApp.idleUntil(() -> text(cams).contains("Summit"), 5000));
        cams.getLayoutManager().findViewByPosition(0).performClick();
        // Clicking a cam starts another activity with an http or https address instead of showing
        // the cam in the app.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue(String.valueOf(started), started.getDataString().startsWith("http"));
    }

    @Test
    public void promotionListDetailAndCouponForANamedUser() throws Exception {
        String user = TestApp.registerAndLogIn("promo");
        // Name and surname come from the default preferences and are sent with the coupon request.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("profile_settings_name", "Ana").putString("profile_settings_surname", "Puig").commit();
        Intent pkpass = new Intent(Intent.ACTION_VIEW).setType("application/vnd.apple.pkpass");
        android.content.pm.ResolveInfo wallet = new android.content.pm.ResolveInfo();
        wallet.activityInfo = new android.content.pm.ActivityInfo();
        wallet.activityInfo.packageName = "wallet.example";
        wallet.activityInfo.name = "Wallet";
        // Registers an activity for pkpass views, so the package manager reports that a pass can
        // be opened on this device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pkpass, wallet);
        MainActivity main = TestApp.startMainWithData();
        openProfile(main).getView().findViewById(R.id.button_promos).performClick();
        assertTrue(tapRow(waitFor(main, PromosList.class).getView(), "Lunch menu"));
        PromoDetail detail = waitFor(main, PromoDetail.class);
        assertTrue(text(detail.getView()).contains("Daily menu"));
        detail.getView().findViewById(R.id.button_coupon).performClick();
        // The coupon button starts an activity whose address points at a passbook endpoint
        // carrying the promotion id.
        Intent coupon = shadowOf(main).getNextStartedActivity();
        assertTrue(String.valueOf(coupon), coupon.getDataString().contains("passbook") && coupon.getDataString().contains("promo_id="));
        // The Base64 fields go in the query whole, with no line break after them.
        assertTrue(coupon.getDataString(), coupon.getDataString().contains("&surname=UHVpZw%3D%3D&"));
        assertTrue(user.length() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the image file is decoded as on a device
    public void paperMapIsDownloadedOnceAndShown() throws Exception {
        MainActivity main = TestApp.startMainWithData();
        // Tile 21's first dialog item opens the paper map.
        tapTile(main, 21);
        chooseInDialog(0);
        StaticMapOnline map = waitFor(main, StaticMapOnline.class);
        File file = new File(app.getFilesDir(), "1/winter_map.png");
        // The map is stored under the resort id in the app's files. The test polls until the file
        // has bytes and the progress bar is gone, allowing up to 30 s for the download.
        assertTrue(TestApp.idleUntil(() -> file.length() > 0
                && map.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 30000));
        assertFalse(map.getView().findViewById(R.id.placeholder_no_papermap).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.SN_labPaperMap), main.getTitle().toString());
        ArrayList<View> title = new ArrayList<>();
        // Finds the title text inside the app bar. A positive width means the toolbar laid it out,
        // not just that setTitle was called.
        main.findViewById(R.id.app_bar).findViewsWithText(title, main.getTitle(), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(title.get(0).getWidth() > 0); // the toolbar shows it
        // The view decodes the file once it is drawn.
        SubsamplingScaleImageView image = map.getView().findViewById(R.id.paper_map_image);
        // A 100 by 100 canvas is enough to make the view draw and start decoding its source.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // The view only decodes once it is drawn, so each poll draws it again until the image
        // reports loaded.
        assertTrue(TestApp.idleUntil(() -> { image.draw(canvas); return image.isImageLoaded(); }, 10000));
        // The winter map, as the server keeps it.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/maps/winter.png")), Files.readAllBytes(file.toPath())));
    }

    @Test
    public void webPagesAndOfflineArticleReachTheScreen() {
        MainActivity main = TestApp.startMainWithData();
        // Tile 6 opens a WebviewGeneral on the resort's social page for resort 1.
        tapTile(main, 6);
        WebviewGeneral social = waitFor(main, WebviewGeneral.class);
        String url = shadowOf((WebView) social.getView().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.contains("/webview/social/id_resort/1"));
        main.onBackPressed();
        TestApp.idleFor(500);
        ((MainResortMenu) TestApp.shown(main)).openSection(new ResortMenuItem(65, 0, "Bike park"));
        Page page = waitFor(main, Page.class);
        // The page's HTML is loaded with a base URL, not as an address, and arrives after the
        // fragment shows, hence the poll before its content is checked.
        assertTrue(TestApp.idleUntil(() -> shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null, 5000));
        assertTrue(shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("bike park"));
    }

    /**
     * Reads a private field by name, searching the object's class and then each superclass. When
     * no class in the chain declares it, NoSuchFieldException is rethrown.
     */
    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    @Test
    public void tappingALiftOpensTheMapWithItSelected() throws Exception {
        MainActivity main = TestApp.startMainWithData();
        tapTile(main, 2);
        chooseInDialog(1);
        Instalations lifts = waitFor(main, Instalations.class);
        assertTrue(TestApp.idleUntil(() -> text(lifts.getView()).contains("Telecadira Portella"), 10000));
        // Tapping a lift row leaves the list for the POI map.
        assertTrue(tapRow(lifts.getView(), "Telecadira Portella"));
        PoisFragment pois = waitFor(main, PoisFragment.class);
        // The map and its marker list are not reachable through public methods, so they are read
        // through private fields.
        com.google.android.gms.maps.GoogleMap map = (com.google.android.gms.maps.GoogleMap) field(field(pois, "mapView"), "map");
        java.util.List<?> markers = (java.util.List<?>) field(map, "markers");
        // The newest marker must carry the tapped lift's title. Polling allows for the markers
        // being added after the fragment shows.
        assertTrue(TestApp.idleUntil(() -> !markers.isEmpty() && "Telecadira Portella".equals(
                ((com.google.android.gms.maps.model.Marker) markers.get(markers.size() - 1)).getTitle()), 10000));
        // The camera must be centred on the lift, within 0.005 degrees of latitude.
        assertEquals(42.4262, map.getCameraPosition().target.latitude, 0.005); // on the lift, not at (0, 0)
        assertEquals(main.getString(R.string.LAB_INTERACTIVE_MAP), main.getTitle().toString());
    }

    @Test
    public void videosAndPhotosOfTheSeasonOpenTheirLink() {
        MainActivity main = TestApp.startMainWithData();
        ((MainResortMenu) TestApp.shown(main)).openSection(new ResortMenuItem(MainResortMenu.VIDEOS_ID, 0, ""));
        RecyclerView videos = (RecyclerView) waitFor(main, VideosGalleryList.class).getView().findViewById(R.id.recycler_videos);
        assertEquals(main.getString(R.string.SN_VIDEOS), main.getTitle().toString());
        assertEquals(4, videos.getAdapter().getItemCount()); // 2 videos, then 2 photos: the winter ones and those of any season
        // The first visible label must be the first video's title, which shows that videos come
        // before photos.
        assertTrue(TestApp.idleUntil(() -> text(videos).startsWith("Season opening|"), 5000));
        // Position 3 is the last photo. Scrolling first makes the RecyclerView create its view so
        // findViewByPosition returns it.
        videos.scrollToPosition(3);
        TestApp.idleFor(200);
        assertTrue(text(videos.getLayoutManager().findViewByPosition(3)).contains("Summit sunrise"));
        videos.scrollToPosition(1);
        TestApp.idleFor(200);
        // Position 1, the second video, opens its link in another app through a plain VIEW intent
        // with the video's address.
        videos.getLayoutManager().findViewByPosition(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://video.example/watch?v=freeride", started.getDataString());
    }
}
