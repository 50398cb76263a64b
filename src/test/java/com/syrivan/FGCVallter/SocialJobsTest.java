/*
 * Robolectric tests of the profile and timeline, the photo gallery, the leaderboard and the
 * statistics screens. Each test registers accounts through TestApp and posts multipart tracks over
 * HTTP with uploadTrack, then opens the screen from MainActivity and waits for the server figures
 * to show. find and tap locate views by their visible text, pick chooses a row of the last list
 * dialog, interact opens the Interact tile, and radar and radarValue read the radar chart.
 * MediaScanner is registered under the MediaStore authority for the photo test, and the platform
 * calls it for the file handed to the camera.
 */
package com.syrivan.FGCVallter;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeGeophotos;
import com.syrivan.skitudelibrary.Images.FullScreenFragment;
import com.syrivan.skitudelibrary.Images.GalleryAdapter;
import com.syrivan.skitudelibrary.Images.SkitudeGallery;
import java.io.File;
import java.io.FileOutputStream;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.mikephil.charting.charts.RadarChart;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Rankings.Rankings;
import com.syrivan.skitudelibrary.Statistics.Statistics;
import com.syrivan.skitudelibrary.Timeline.Timeline;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles and timelines, the photo gallery, leaderboards and statistics, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /** The device's media scanner, which the platform asks for a file handed to the camera: it answers with the file. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers every method with a bundle whose EXTRA_STREAM is a file URI for the path given
         * in arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }

        /**
         * Every other method leaves the provider empty: queries return null, and deletes and
         * updates affect 0 rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Logs a user in on the server stand-in and returns its session id. */
    private static String logIn(String user) throws Exception {
        // The password sent is the user name reversed. The session id is read from the JSON
        // answer.
        return TestApp.post("https://data.snowapp.example/users/loginUserFB.php", "userid", user,
                "password", new StringBuilder(user).reverse().toString(), "lang", "en", "loginType", "",
                "AppId", "com.syrivan.FGCVallter").getString("sessionid");
    }

    /** Uploads a recorded track for a user as the app's upload queue does (multipart, with its KML). */
    private static void uploadTrack(String user, String session, String type, int metres, long ms, int drop) throws Exception {
        // Uploads to the current resort held in Globalvariables.
        uploadTrack(user, session, type, metres, ms, drop, Globalvariables.getIdResort());
    }

    private static void uploadTrack(String user, String session, String type, int metres, long ms, int drop, int resort) throws Exception {
        // b is the multipart boundary, and the KML holds one line of two points, from 2200 down to
        // 2100 m.
        String b = "----b", kml = "<kml><Placemark><LineString><coordinates>2.25,42.42,2200 2.26,42.43,2100</coordinates></LineString></Placemark></kml>";
        StringBuilder body = new StringBuilder();
        // A flat array of key and value pairs. The drop is sent as a negative number, so a drop of
        // 800 becomes "-800".
        String[] kv = {"username", user, "sessionid", session, "app_id", "com.syrivan.FGCVallter", "type", type, "name", "Run",
                "resort_id", String.valueOf(resort), "distance", String.valueOf(metres), "duration", String.valueOf(ms),
                "height_diff_neg", String.valueOf(-drop), "height_diff_pos", "120", "max_speed", "15"};
        // Steps by two, writing one form-data part for each pair.
        for (int i = 0; i < kv.length; i += 2)
            body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
        // The KML goes last as a file part, followed by the closing boundary with its trailing
        // "--".
        body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"kml\"; filename=\"t.kml\"\r\n\r\n").append(kml).append("\r\n--").append(b).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL("https://data.snowservice.example/tracks/uploadTrack.php").openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // getInputStream sends the request and reads the answer; the loop ends when read returns
        // -1.
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) answer.write(buf, 0, n);
        }
        // The test fails unless the server answers with result "success".
        assertEquals("success", new JSONObject(answer.toString("UTF-8")).getString("result"));
    }

    /** The first view under root showing the text (or whose content description it is). */
    private static View find(View root, String text) {
        // Only a shown TextView whose text equals the given text matches; buttons count too,
        // because they extend TextView.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) return root;
        // Only visible groups are searched, depth first in child order, so hidden subtrees are
        // skipped and the first match wins.
        if (root.getVisibility() == View.VISIBLE && root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Taps what shows the text: the nearest view holding a click listener. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        // The text is passed as the assertion message, so a failure names the missing text.
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static <T extends Fragment> T awaitShown(Activity a, Class<T> type) {
        // Waits up to 10000 ms for the shown fragment to have the given type, then returns it cast
        // to that type.
        assertTrue(type.getSimpleName(), TestApp.idleUntil(() -> type.isInstance(TestApp.shown(a)), 10000));
        return type.cast(TestApp.shown(a));
    }

    private static boolean shows(Activity a, String text) {
        // Searches the activity's whole window, dialogs excepted.
        return find(a.getWindow().getDecorView(), text) != null;
    }

    /** Picks an item of the list dialog shown last. */
    private static void pick(int item) {
        TestApp.idleFor(300);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog may be a platform or a support AlertDialog; each type has its own
        // getListView.
        ListView l = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.support.v7.app.AlertDialog) d).getListView();
        // The row view is built through the adapter, because a row that is not laid out has no
        // child view to pass.
        l.performItemClick(l.getAdapter().getView(item, null, l), item, item);
        TestApp.idleFor(300);
    }

    /** Opens the "Interact" tile of the resort menu and picks the dialog's item. */
    private static void interact(MainActivity main, int item) {
        // The grid of the resort menu shown at that moment.
        RecyclerView tiles = TestApp.shown(main).getView().findViewById(R.id.my_recycler_view);
        // The Interact tile is reached by scrolling to the last tile, because find only matches
        // views that are shown. In these tests item 0 opens the feed and item 1 the rankings.
        tiles.scrollToPosition(tiles.getAdapter().getItemCount() - 1);
        TestApp.idleFor(300);
        tap(tiles, s(com.syrivan.FGCVallter.R.string.FGC_LAB_INTERACTUA));
        pick(item);
    }

    private static RadarChart radar(View root) {
        // Depth-first search for the first RadarChart; unlike find, it ignores visibility.
        if (root instanceof RadarChart) return (RadarChart) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RadarChart c = radar(((ViewGroup) root).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    private static float radarValue(View root, int axis) {
        // Reads the value at the given axis from the chart's first data set.
        return radar(root).getData().getDataSets().get(0).getYVals().get(axis).getVal();
    }

    @Test
    public void myProfileShowsFiguresRadarAndMyUploadedTrack() throws Exception {
        String better = TestApp.register("best");
        // A second user with a longer track uploads first, so the leaderboard data holds more than
        // the test user.
        uploadTrack(better, logIn(better), "ski", 9000, 8400000, 900);
        String me = TestApp.registerAndLogIn("prof");
        MainActivity main = TestApp.startMain();
        String session = SharedPreferencesHelper.getInstance(main).getString("sessionid", "");
        // The session comes from preferences, because startMain follows the login.
        uploadTrack(me, session, "ski", 5000, 3600000, 800);
        uploadTrack(me, session, "ski", 1000, 600000, 200);
        uploadTrack(me, session, "walking", 300, 60000, 10);

        tap(main.getWindow().getDecorView(), s(R.string.LAB_MYSKITUDE));
        Timeline profile = awaitShown(main, Timeline.class);
        View root = profile.getView();
        // "6 km" is the 5000 + 1000 m of ski distance and "1000 m" the 800 + 200 m of drop; the
        // walking track is left out of the ski figures.
        assertTrue(TestApp.idleUntil(() -> shows(main, "6 km") && shows(main, "1000 m") && radar(root) != null, 10000));
        assertTrue(shows(main, me));
        RecyclerView list = root.findViewById(R.id.my_recycler_view);
        assertTrue(TestApp.idleUntil(() -> list.getAdapter().getItemCount() == 4, 10000));

        // The first radar axis of the ski activity equals 50, within 0.01.
        assertEquals(50, radarValue(root, 0), 0.01);
        // The radar is drawn as a polygon around the centre, its first axis straight up.
        RadarChart chart = radar(root);
        // Collects the paths drawn in the data set's colour; the first one is the polygon.
        List<ShadowPath.Point> polygon = TestApp.drawnPaths(chart, chart.getData().getDataSets().get(0).getColor()).get(0);
        // At x 300 the first point is level with the centre, and a y below 200 puts it above the
        // centre.
        assertEquals(300, polygon.get(0).getX(), 0.5);
        assertTrue(polygon.toString(), polygon.get(0).getY() < 200);
        // My own profile's contacts button shows its icon and label.
        assertTrue(shows(main, s(R.string.LAB_MY_SKITUDE_CONTACTS)));
        assertNotNull(((ImageView) root.findViewById(R.id.imageContacts)).getDrawable());
        // Another activity picked in the header: its figures and its radar.
        JSONObject walking = TestApp.post("https://data.timeline-service.example/timeline/profile_statistics.php", "username",
                Base64.encodeToString(me.getBytes(), Base64.NO_WRAP)).getJSONObject("content").getJSONArray("activities").getJSONObject(1);
        root.findViewById(R.id.track_selector).performClick();
        pick(1);
        float resistance = (float) walking.getJSONObject("radar").getDouble("resistance");
        // "300 m" is the walking track's distance, and the radar's first axis must become that
        // activity's resistance.
        assertTrue(TestApp.idleUntil(() -> shows(main, "300 m") && radar(root) != null && radarValue(root, 0) == resistance, 5000));
    }

    @Test
    public void resortFeedOpensAnotherUsersProfileAndTracks() throws Exception {
        String other = TestApp.register("feed");
        // Another user uploads a 2500 m snowboard track, then the test logs in as a separate
        // reader.
        uploadTrack(other, logIn(other), "snowboard", 2500, 1800000, 400);
        TestApp.registerAndLogIn("reader");
        MainActivity main = TestApp.startMain();

        interact(main, 0);
        Timeline feed = awaitShown(main, Timeline.class);
        // 2500 m is shown as "2.5 km".
        assertTrue(TestApp.idleUntil(() -> shows(main, other) && shows(main, "2.5 km"), 10000));

        View card = find(feed.getView(), other);
        while (card.findViewById(R.id.user_photo) == null) card = (View) card.getParent();
        card.findViewById(R.id.user_photo).performClick();
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) != feed && shows(main, other), 10000));
        Timeline profile = (Timeline) TestApp.shown(main);
        // Another user's profile hides the contacts button, which the test user's own profile
        // shows.
        assertEquals(View.GONE, profile.getView().findViewById(R.id.contacts_button).getVisibility());

        // Adding the user as a contact, then the user's tracks.
        shadowOf(main).clickMenuItem(R.id.timeline_add_contact);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The add request runs in the background; the wait ends when the dialog shows the success
        // message.
        assertTrue(TestApp.idleUntil(() -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .equals(s(R.string.FFSU_RESPONSEADDCONTACTMESSAGE_OK)), 10000));
        ShadowDialog.getLatestDialog().dismiss();
        tap(profile.getView(), s(R.string.LAB_PROFILE_ICON_TRACKS));
        // The user's tracks open as a new screen that lists the 2.5 km track.
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) != profile && shows(main, "2.5 km"), 10000));
    }

    @Test
    public void photoTakenIsStoredWithItsPositionListedOpenedAndUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These permissions let the gallery start the camera and store the photo with its
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Registers a camera activity so the ACTION_IMAGE_CAPTURE intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        String me = TestApp.registerAndLogIn("photo");
        MainActivity main = TestApp.startMain();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.42);
        here.setLongitude(2.27);
        here.setTime(System.currentTimeMillis());
        // The location is set before the photo is taken, so the stored row holds 42.42 and 2.27.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        tap(main.getWindow().getDecorView(), s(R.string.LAB_MYSKITUDE));
        Timeline profile = awaitShown(main, Timeline.class);
        assertTrue(TestApp.idleUntil(() -> find(profile.getView(), s(R.string.LAB_MEDIA)) != null, 10000));
        tap(profile.getView(), s(R.string.LAB_MEDIA));
        TestApp.idleFor(500);
        // Leaves the introduction so the gallery beneath it is shown.
        main.onBackPressed(); // the geophoto challenge's introduction shown over the gallery
        SkitudeGallery gallery = awaitShown(main, SkitudeGallery.class);
        View empty = gallery.getView().findViewById(R.id.empty_message);
        // The empty message is shown while the gallery holds no photos.
        assertTrue(TestApp.idleUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));

        // The camera writes the picture to the path it was handed, then answers.
        gallery.getView().findViewById(R.id.fab).performClick();
        // The intent the gallery started for a result; its EXTRA_OUTPUT names the file the camera
        // must write.
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        File file = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 JPEG takes the place of the captured picture at that path.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK to the request, as the camera would.
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);

        RecyclerView list = gallery.getView().findViewById(R.id.my_recycler_view);
        GalleryAdapter adapter = (GalleryAdapter) list.getAdapter();
        // Waits for one gallery item that is still marked local, before its upload.
        assertTrue(TestApp.idleUntil(() -> adapter.getItemCount() == 1 && adapter.getItemAtPosition(0).isLocal(), 10000));
        assertEquals(View.GONE, empty.getVisibility());
        try (Cursor c = DataBaseHelperSkitudeGeophotos.getInstance(app).getReadableDatabase().rawQuery("SELECT lat, long, path FROM geophotos", null)) {
            // moveToLast reads the newest row, so rows left in the table earlier do not matter.
            assertTrue(c.moveToLast());
            assertEquals(42.42, c.getDouble(0), 1e-6);
            assertEquals(2.27, c.getDouble(1), 1e-6);
            assertEquals(file.getPath(), c.getString(2));
        }
        // Uploaded through the queue: the server's id and share address replace the local ones.
        assertTrue(TestApp.idleUntil(() -> adapter.getItemAtPosition(0).getShareUrl() != null && !adapter.getItemAtPosition(0).getShareUrl().isEmpty(), 15000));
        JSONObject mine = TestApp.post("https://data.timeline-service.example/timeline/timelineActivity.php?type=own&filter=media&username="
                + Base64.encodeToString(me.getBytes(), Base64.NO_WRAP)).getJSONArray("content").getJSONObject(0);
        // The item's id is now the photo_id of the first media entry on the server.
        assertEquals(mine.getInt("photo_id"), adapter.getItemAtPosition(0).getId());

        // Tapping the first photo opens it full screen.
        list.getLayoutManager().findViewByPosition(0).performClick();
        awaitShown(main, FullScreenFragment.class);
    }

    @Test
    public void leaderboardShowsMyCardFiltersAndOpensProfiles() throws Exception {
        String first = TestApp.register("lead"), third = TestApp.register("last");
        uploadTrack(first, logIn(first), "freeride", 7000, 7200000, 1500);
        // Freeride distances of 7000, 3000 and the test user's 5000 m rank the test user second.
        uploadTrack(third, logIn(third), "freeride", 3000, 1800000, 500);
        String me = TestApp.registerAndLogIn("rank");
        MainActivity main = TestApp.startMain();
        // 3723000 ms is 1 h, 2 min and 3 s, the time checked after switching to ranking by time.
        uploadTrack(me, SharedPreferencesHelper.getInstance(main).getString("sessionid", ""), "freeride", 5000, 3723000, 900);

        interact(main, 1);
        Rankings rankings = awaitShown(main, Rankings.class);
        View root = rankings.getView();
        ListView rows = root.findViewById(R.id.listViewRankings);
        // Headers are subtracted, so the count is the three ranked users.
        assertTrue(TestApp.idleUntil(() -> shows(main, "7 km") && rows.getAdapter().getCount() - rows.getHeaderViewsCount() == 3, 10000));
        assertEquals("2", ((TextView) main.findViewById(R.id.position)).getText().toString());
        assertEquals("5 km", ((TextView) main.findViewById(R.id.textViewDada)).getText().toString());
        assertEquals(me, ((TextView) main.findViewById(R.id.name)).getText().toString());

        // By time: the list reloads once, and the activity picker lists each activity once.
        ((Spinner) main.findViewById(R.id.spinnerStats)).setSelection(2);
        assertTrue(TestApp.idleUntil(() -> ((TextView) main.findViewById(R.id.textViewDada)).getText().toString().startsWith("1"
                + s(R.string.LAB_HOURS_UNIT) + ", 2" + s(R.string.LAB_MINUTES_UNIT) + ", 3" + s(R.string.LAB_SECONDS_UNIT)), 10000));
        // Still three rows after the switch.
        assertEquals(3, rows.getAdapter().getCount() - rows.getHeaderViewsCount());
        // The picker must have one row per activity in the rankings response.
        int activities = TestApp.post("https://data.skitude.com/getRankings.php", "resort_id", String.valueOf(Globalvariables.getIdResort()))
                .getJSONArray("activities").length();
        root.findViewById(R.id.track_selector).performClick();
        TestApp.idleFor(300);
        assertEquals(activities, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        // A row opens that user's profile.
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) instanceof Timeline && shows(main, first), 10000));

        // A resort where nobody has uploaded a track yet: all seasons and the current one.
        int resort = Globalvariables.getIdResort();
        // 999 is a resort with no uploads. The static resort id is restored in finally, so later
        // tests keep their resort even if this part fails.
        Globalvariables.setIdResort(999);
        try {
            // The two presses leave the leader's profile and then the rankings.
            main.onBackPressed();
            main.onBackPressed();
            TestApp.idleFor(300);
            interact(main, 1);
            View empty = awaitShown(main, Rankings.class).getView();
            // With no uploads, the season spinner has two entries: all seasons and the current
            // one.
            assertTrue(TestApp.idleUntil(() -> ((Spinner) empty.findViewById(R.id.spinnerSeason)).getCount() == 2, 10000));
        } finally {
            Globalvariables.setIdResort(resort);
        }
    }

    @Test
    public void statisticsPerResortSeasonAndActivityAndFromTheCacheOffline() throws Exception {
        String me = TestApp.registerAndLogIn("stats");
        MainActivity main = TestApp.startMain();
        String session = SharedPreferencesHelper.getInstance(main).getString("sessionid", "");
        uploadTrack(me, session, "ski", 5000, 3600000, 800);
        // The second track goes to resort 2001, so the figures cover two resorts.
        uploadTrack(me, session, "ski", 2000, 600000, 300, 2001);

        tap(main.getWindow().getDecorView(), s(R.string.LAB_MYSKITUDE));
        Timeline profile = awaitShown(main, Timeline.class);
        // 5000 + 2000 m shows as "7 km".
        assertTrue(TestApp.idleUntil(() -> shows(main, "7 km"), 10000));
        tap(profile.getView(), s(R.string.SN_labStatistics));
        Statistics stats = awaitShown(main, Statistics.class);
        assertTrue(TestApp.idleUntil(() -> shows(main, "7 km") && shows(main, "2"), 15000));

        // The platform's figures of one resort.
        TabHost tabs = stats.getView().findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        Spinner resorts = stats.getView().findViewById(R.id.resortSpinner);
        // Waits until the resort spinner has three entries.
        assertTrue(TestApp.idleUntil(() -> resorts.getCount() == 3, 10000));
        resorts.setSelection(2);
        // The selected resort shows only its own 600000 ms track, 10 minutes, not the 70-minute
        // total of both tracks.
        assertTrue(TestApp.idleUntil(() -> shows(main, "00d 00h 10m 00s ") && !shows(main, "00d 01h 10m 00s "), 5000));

        // Offline, the figures last received.
        main.onBackPressed();
        awaitShown(main, Timeline.class);
        // The proxy port is saved, then set to 1 so HTTPS requests fail; finally restores it for
        // the tests that follow.
        String port = System.getProperty("https.proxyPort");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        System.setProperty("https.proxyPort", "1");
        try {
            tap(profile.getView(), s(R.string.SN_labStatistics));
            awaitShown(main, Statistics.class);
            assertTrue(TestApp.idleUntil(() -> shows(main, "7 km"), 15000));
            // Without the network, the figures come from the cache and a toast says so.
            assertEquals(s(R.string.GUA_INFO_CACHE), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }
}
