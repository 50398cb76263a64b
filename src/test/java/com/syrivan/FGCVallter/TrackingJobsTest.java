/*
 * Drives the app's tracking screens end to end under Robolectric: each test logs in or loads data
 * through TestApp, reaches a screen through the main activity's menu grid, bottom bar or action
 * sheet, then plays the device's part by feeding GPS readings, handing codes to the scanner and
 * running the services the app starts. Two instance fields are shared by the helpers of one test:
 * running holds the service controllers that runServices has built and not yet destroyed, and
 * fixTime is the clock that both the GPS helper and savedTrack advance by 3 s per point. gpsOn
 * runs before every test, so permissions and GPS are on before any screen opens. The race helpers
 * need their order: raceMap must show the map before startRace can scan its start code.
 */
package com.syrivan.FGCVallter;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTracking;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.TrackingActivities.OfflineTrackDetail;
import com.syrivan.skitudelibrary.Challenges.ChallengeDetail;
import com.syrivan.skitudelibrary.Challenges.ChallengeItem;
import com.syrivan.skitudelibrary.QrRoutes.QrScannerRoutes;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import com.syrivan.skitudelibrary.Menu.MainResortMenu;
import com.syrivan.skitudelibrary.Menu.ResortMenuAdapter;
import com.syrivan.skitudelibrary.Routes.ItemTypeRoute;
import com.syrivan.skitudelibrary.Routes.RouteDetail;
import com.syrivan.skitudelibrary.Routes.RouteMap;
import com.syrivan.skitudelibrary.Routes.RouteMapGlobalvariables;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Routes.RouteTrackingService;
import com.syrivan.skitudelibrary.Rankings.ChallengesRankings;
import com.syrivan.skitudelibrary.Rankings.NewRankingsAdapter;
import com.syrivan.skitudelibrary.Routes.RoutesList;
import com.google.android.gms.maps.GoogleMap;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import com.syrivan.skitudelibrary.TrackingActivities.OnlineTrackDetail;
import com.syrivan.skitudelibrary.TrackingActivities.SaveTrackActivity;
import com.syrivan.skitudelibrary.TrackingActivities.SkitudeTracksList;
import com.syrivan.skitudelibrary.TrackingActivities.TracksListAdapter;
import com.syrivan.skitudelibrary.TrackingTypes.Point;
import com.syrivan.skitudelibrary.TrackingTypes.Track;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import org.robolectric.fakes.RoboMenuItem;
import com.syrivan.skitudelibrary.TrackingActivities.Tracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.syrivan.FGCVallter.TestApp.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Record a track, my tracks, routes, a timed race, a challenge QR code. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    /**
     * The application of the current Robolectric run, used for system services, preferences and
     * databases.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name: an entry is added the first time runServices sees a start
     * intent for that class and removed once the service has stopped itself there, so an empty map
     * means no tracking service is left running.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Starts at the wall clock when the test instance is built; each GPS reading or saved point
     * adds 3000 ms before use, so times strictly increase, e.g. four readings get start+3000,
     * +6000, +9000 and +12000 ms.
     */
    private long fixTime = System.currentTimeMillis();

    /**
     * Walks the menu adapter for the item with that id, scrolls to it so the layout manager lays
     * out a view for it, then clicks that view; throws AssertionError when no item carries the id.
     */
    private static void tapTile(MainActivity main, int id) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.my_recycler_view);
        ResortMenuAdapter adapter = (ResortMenuAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemAtPosition(i).getId() == id) {
                grid.scrollToPosition(i);
                TestApp.idleFor(100);
                // findViewByPosition only returns views already laid out, which is why the scroll
                // and the idle come first; without them this could be null.
                grid.getLayoutManager().findViewByPosition(i).performClick();
                TestApp.idleFor(300);
                return;
            }
        throw new AssertionError("no tile " + id);
    }

    @Before
    public void gpsOn() {
        // Granted at application level so the tracker and the QR scanner do not stop at a
        // permission request; camera is needed by the scanner tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location on and the GPS provider enabled, so simulated locations reach the app's
        // listeners.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Taps the bottom bar's tab with the given title. */
    private static void tapTab(MainActivity main, int title) {
        AHBottomNavigation bar = main.findViewById(R.id.bottomBar);
        // Each tab whose title, resolved against the activity, equals the string of the given
        // resource is clicked; the loop does not stop at the first match, and with no match only
        // the idle runs.
        for (int i = 0; i < bar.getItemsCount(); i++)
            if (bar.getItem(i).getTitle(main).equals(main.getString(title))) bar.getViewAtPosition(i).performClick();
        TestApp.idleFor(300);
    }

    /** Opens the action sheet from the bottom bar and taps one of its entries. */
    private static void actionSheet(MainActivity main, int entry) {
        tapTab(main, R.string.LAB_TITLE_ACTIONS);
        // The sheet is taken as the last fragment of the support fragment manager, the one the
        // actions tab has just added; the entry is then looked up in the sheet's dialog, which has
        // its own window rather than the activity's.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().getFragments().get(main.getSupportFragmentManager().getFragments().size() - 1);
        sheet.getDialog().findViewById(entry).performClick();
        TestApp.idleFor(300);
    }

    /** Plays the platform's part for the services the app starts: creates, runs, reports and ends them. */
    private void runServices() {
        // Idles first so work posted by the last tap can issue its start requests, then consumes
        // every recorded start intent; intents with no component or whose class name lacks
        // "Tracking" are dropped without being run.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        TestApp.idleFor(100);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() == null || !i.getComponent().getClassName().contains("Tracking")) continue;
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = running.get(name);
            // A controller is built once per class and reused, so later starts such as pause or
            // stop reach the same service instance, as startService does on a running service.
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i);
                    c.get().onCreate(); // the start command follows before the location client connects, as on a device
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, c);
            }
            // Every start is delivered with flags 0 and start id 1; if the service called stopSelf
            // during that command it is destroyed and forgotten here.
            c.withIntent(i).startCommand(0, 1);
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                running.remove(name);
            }
        }
        // The ActivityManager shadow gets one RunningServiceInfo per entry left in running, only
        // its component filled, so code asking the ActivityManager for running services sees
        // exactly these names.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new android.content.ComponentName(app, name);
            infos.add(info);
        }
        shadowOf(am).setServices(infos);
        TestApp.idleFor(300);
    }

    /** Feeds one GPS fix, 3 s after the previous one. */
    private void fix(double lat, double lon, double alt, float speed) {
        // Builds a GPS location with 5 m accuracy; elapsed realtime is derived from the same
        // millisecond clock times 1,000,000, e.g. 1000 ms gives 1,000,000,000 ns, so both times
        // agree.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(fixTime += 3000);
        l.setElapsedRealtimeNanos(fixTime * 1000000L);
        // Goes through the LocationManager shadow to the registered listeners; the 200 ms idle
        // lets their handlers run before the next reading.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        TestApp.idleFor(200);
    }

    private static void tapRow(RecyclerView rows, int position) {
        // Lays the list out at 1080 x 4000 px so rows within that height get view holders;
        // findViewHolderForAdapterPosition returns null for a row not laid out, and the click
        // would then throw NullPointerException.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestApp.idleFor(300);
    }

    private static String text(View root, int id) {
        // The view must exist and be a TextView, otherwise this throws rather than returning a
        // default.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void pickInList(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().contains(label) || ((com.syrivan.skitudelibrary.Routes.ItemTypeRoute) list.getAdapter().getItem(i)).getName().equals(label)) {
                // performItemClick with a fresh row view from the adapter fires the dialog's item
                // listener as a tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError("no " + label);
    }

    @Test
    public void recordPauseStopAndSaveATrack() throws Exception {
        String user = TestApp.registerAndLogIn("trk");
        MainActivity main = TestApp.startMain();
        actionSheet(main, R.id.layout_tracker);
        Tracker tracker = (Tracker) TestApp.shown(main);
        View v = tracker.getView();
        // The map buttons start on the art of the follow mode and of the panel shown.
        assertEquals(R.drawable.button_findme1, shadowOf(v.findViewById(R.id.buttonMyPosition).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.button_screenmax, shadowOf(v.findViewById(R.id.buttonScreenSize).getBackground()).getCreatedFromResId());

        // Opens the track type picker; its names must include snowshoes and no "-" placeholder
        // entry.
        v.findViewById(R.id.track_selector).performClick();
        TestApp.idleFor(200);
        ListView types = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        List<String> typeNames = new ArrayList<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++) typeNames.add(((ItemTypeRoute) types.getAdapter().getItem(i)).getName());
        assertTrue(typeNames.toString(), typeNames.contains("snowshoes") && !typeNames.contains("-"));
        pickInList((AlertDialog) ShadowAlertDialog.getLatestDialog(), main.getString(R.string.TRACK_TYPE_WALKING));
        assertEquals(main.getString(R.string.TRACK_TYPE_WALKING), text(v, R.id.text_track_type));
        assertNotNull(v.findViewById(R.id.desnivel_positivo)); // panel B

        // Before recording this button starts it: the countdown layout shows, and the 6 s idle
        // lets the countdown end so runServices finds TrackingService started.
        v.findViewById(R.id.button_stop_tracking).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.coundownLayout).getVisibility());
        TestApp.idleFor(6000);
        runServices();
        assertTrue(running.containsKey("com.syrivan.skitudelibrary.Tracking.TrackingService"));

        // Each reading moves 0.001 degree north, about 111 m, so three steps give the 333.2 m
        // distance; altitudes 2000, 2010, 2025, 2040 climb 10 + 15 + 15 = 40 m, the positive gain
        // shown.
        fix(42.5000, 1.5000, 2000, 2);
        fix(42.5010, 1.5000, 2010, 3);
        fix(42.5020, 1.5000, 2025, 3);
        fix(42.5030, 1.5000, 2040, 4);
        TestApp.idleFor(1200);
        assertEquals("333.2", text(v, R.id.distance_value));
        assertEquals("40", text(v, R.id.desnivel_positivo));

        // Pausing asks for confirmation; runServices then hands the pause request to the same
        // service instance, and the button turns into Resume.
        v.findViewById(R.id.button_pause).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        TestApp.idleFor(1200);
        assertEquals(main.getString(R.string.LAB_BUTTON_TRACKER_RESUME), ((TextView) v.findViewById(R.id.button_pause)).getText().toString());

        // Stopping now ends the recording: the service stops itself so running empties, and the
        // main activity starts SaveTrackActivity, whose intent is used to build that screen.
        v.findViewById(R.id.button_stop_tracking).performClick();
        runServices();
        assertTrue(running.isEmpty());
        Intent save = shadowOf(main).getNextStartedActivity();
        assertEquals(SaveTrackActivity.class.getName(), save.getComponent().getClassName());

        SaveTrackActivity saveScreen = Robolectric.buildActivity(SaveTrackActivity.class, save).setup().get();
        assertEquals("Discard", text(saveScreen.findViewById(android.R.id.content), R.id.buttonDiscardTrack));
        ((TextView) saveScreen.findViewById(R.id.editTextNameTrack)).setText("Morning walk");
        saveScreen.findViewById(R.id.buttonSaveDataTrack).performClick();
        // Saving finishes the screen and stores the activity type and layout letter as the user's
        // last choices for the next recording.
        assertTrue(saveScreen.isFinishing());
        assertEquals("walking", SharedPreferencesHelper.getInstance(app).getString("userLastActivity", ""));
        assertEquals("B", SharedPreferencesHelper.getInstance(app).getString("userLastActivityLayoutType", ""));
        // Polls for up to 10 s until the row with that name is saved as walking and has a
        // non-empty url, the mark left once the upload has succeeded.
        assertTrue(TestApp.idleUntil(() -> {
            try (Cursor c = DataBaseHelperSkitudeTracking.getInstance(app).getMyDataBase().rawQuery(
                    "SELECT url FROM tracks WHERE name = ? AND status = 'saved' AND type = 'walking'", new String[]{"Morning walk"})) {
                return c.moveToFirst() && c.getString(0) != null && !c.getString(0).isEmpty();
            }
        }, 10000));
    }

    /** A finished walk of three points (altitudes 1500, 1520, 1550), named and saved as SaveTrackActivity does. */
    private long savedTrack(String name) {
        // Writes the track straight through the tracking database: a track, one subtrack and three
        // points 0.001 degree apart at altitude 1500 + 10k² + 10k, i.e. k=0 gives 1500, k=1 gives
        // 1520 and k=2 gives 1500 + 40 + 20 = 1560; distance is set to 222 m, about two steps of
        // 111 m.
        DataBaseHelperSkitudeTracking db = DataBaseHelperSkitudeTracking.getInstance(app);
        Track t = db.createTrackInDB(app, "");
        long sub = db.saveSubtrack(t.getTrackId());
        for (int k = 0; k < 3; k++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(42.5 + k * 0.001);
            l.setLongitude(1.5);
            l.setAltitude(1500 + k * k * 10 + k * 10);
            l.setTime(fixTime += 3000);
            new Point(l).save(t.getTrackId(), sub, app, false);
        }
        t.setDistance(222);
        db.finishOrUpdateTrackData(t, 3, 6000, false, app);
        // Saving under the name mirrors SaveTrackActivity; the returned id is what url() and the
        // detail checks look up.
        db.saveCurrentTrack(app, t.getTrackId(), name, "walking");
        return t.getTrackId();
    }

    private static String url(long id) {
        // String.valueOf turns a null url column into "null", which starts with neither "http" nor
        // "deleted"; only a missing row yields "deleted", so that word means the track was
        // removed.
        try (Cursor c = DataBaseHelperSkitudeTracking.getInstance(RuntimeEnvironment.getApplication()).getMyDataBase()
                .rawQuery("SELECT url FROM tracks WHERE _id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "deleted";
        }
    }

    @Test
    public void myTracksListLocalThenServerTracksAndTheirDetails() throws Exception {
        TestApp.registerAndLogIn("mytr");
        // Saved while the session is valid, so the upload gives this track an http url before the
        // session is spoiled below.
        long synced = savedTrack("Synced walk");
        assertTrue(TestApp.idleUntil(() -> url(synced).startsWith("http"), 10000));
        SharedPreferencesHelper.getInstance(app).getEditor().putString("sessionid", "expired").commit(); // uploads now fail
        long local = savedTrack("Local walk");
        SharedPreferencesHelper.getInstance(app).getEditor().putBoolean("challenge_recomendation_tracks", true).commit();

        MainActivity main = TestApp.startMain();
        tapTab(main, R.string.LAB_MYSKITUDE);
        // The profile tab's list fills asynchronously; the tracks button is only clicked once it
        // has appeared.
        RecyclerView profile = TestApp.shown(main).getView().findViewById(R.id.my_recycler_view);
        assertTrue(TestApp.idleUntil(() -> profile.findViewById(R.id.tracks_button) != null, 10000));
        profile.findViewById(R.id.tracks_button).performClick();
        SkitudeTracksList list = (SkitudeTracksList) TestApp.shown(main);
        RecyclerView rows = list.getView().findViewById(R.id.my_recycler_view);
        TracksListAdapter adapter = (TracksListAdapter) rows.getAdapter();
        assertTrue(TestApp.idleUntil(() -> adapter.getItemCount() == 2, 10000));
        // Newest first: the local track saved last comes before the uploaded one.
        assertEquals("Local walk", adapter.getItemAtPosition(0).getActivityName());
        assertEquals("Synced walk", adapter.getItemAtPosition(1).getActivityName());

        // A track saved while the list waits in the back stack joins it once.
        savedTrack("Second local walk");
        assertTrue(TestApp.idleUntil(() -> adapter.getItemCount() == 3, 10000));
        // The extra second and repeated count catch a second copy of the new track arriving late.
        TestApp.idleFor(1000);
        assertEquals(3, adapter.getItemCount());
        assertEquals("Second local walk", adapter.getItemAtPosition(0).getActivityName());

        // The local track's detail: values, route, altitude profile; then deleted.
        tapRow(rows, 1);
        // After the insert the rows are Second local walk, Local walk, Synced walk, so row 1 is
        // the local track whose detail is checked.
        OfflineTrackDetail detail = (OfflineTrackDetail) TestApp.shown(main);
        View d = detail.getView();
        assertTrue(TestApp.idleUntil(() -> ((LineChart) d.findViewById(R.id.chart)).getData() != null, 10000));
        assertEquals("Local walk", text(d, R.id.TextView_titleTrack));
        // The first two profile values are the saved altitudes 1500 and 1520; the second x label
        // must read 1xx m, matching about 111 m from the first point.
        List<Entry> profileLine = ((LineChart) d.findViewById(R.id.chart)).getData().getDataSets().get(0).getYVals();
        assertEquals(1500f, profileLine.get(0).getVal(), 0.01);
        assertEquals(1520f, profileLine.get(1).getVal(), 0.01);
        assertTrue(((LineChart) d.findViewById(R.id.chart)).getData().getXVals().get(1).matches("1\\d\\d m"));
        // Drawn as a line across the chart, the highest altitude at the top.
        LineChart chart = d.findViewById(R.id.chart);
        // Draws the chart at 600 x 400 px and takes the first path in the data set's colour;
        // canvas y grows downward, so a smaller last y means the rising altitude is drawn higher.
        List<ShadowPath.Point> line = TestApp.drawnPaths(chart, chart.getData().getDataSets().get(0).getColor()).get(0);
        ShadowPath.Point first = line.get(0), last = line.get(line.size() - 1);
        assertTrue(line.toString(), last.getX() - first.getX() > 500 && last.getY() < first.getY());
        // Deletion through the menu with confirmation removes the row, returns to the same list
        // fragment and leaves two rows.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuDelete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(500);
        assertEquals("deleted", url(local));
        assertTrue(TestApp.shown(main) == list);
        assertEquals(2, adapter.getItemCount());

        // The uploaded track's detail comes from the server.
        tapRow(rows, 1);
        // With the local track gone, row 1 is Synced walk; its detail is the online one, whose
        // title arrives asynchronously.
        Fragment online = TestApp.shown(main);
        assertTrue(online instanceof OnlineTrackDetail);
        assertTrue(TestApp.idleUntil(() -> "Synced walk".equals(text(online.getView(), R.id.TextView_titleTrack)), 10000));
    }

    @Test
    public void routesListFiltersAndDetail() throws Exception {
        // Set before the main screen starts, so the menu offers the summer routes tile.
        SharedPreferencesHelper.getInstance(app).getEditor().putString("seasonMode", "summer").commit();
        MainActivity main = TestApp.startMainWithData();
        tapTile(main, MainResortMenu.ROUTES_SUMMER_ID);
        RoutesList list = (RoutesList) TestApp.shown(main);
        // routes() is -1 until the list has an adapter, so the wait covers loading and then
        // requires exactly two routes.
        assertTrue(TestApp.idleUntil(() -> routes(list) == 2, 10000));

        // Type filter: no cycling; then the low difficulty of the remaining route.
        filter(main, list, "cycling");
        // Each filter call flips one switch, so cycling leaves one route, adding low difficulty
        // leaves none with the empty placeholder, and flipping both again restores the two.
        assertEquals(1, routes(list));
        filter(main, list, main.getString(R.string.LAB_DIFFICULTY_BAIXA));
        assertEquals(0, routes(list));
        assertEquals(main.getString(R.string.LAB_PLACEHOLDER_NO_ROUTES), text(list.getView(), R.id.placeholder_text));
        filter(main, list, main.getString(R.string.LAB_DIFFICULTY_BAIXA));
        filter(main, list, "cycling");
        assertEquals(2, routes(list));

        // The detail: name, the route line with its start and finish, the description page.
        tapRow(list.getView().findViewById(R.id.my_recycler_view), 0);
        Fragment detail = TestApp.shown(main);
        assertTrue(detail instanceof RouteDetail);
        TestApp.idleFor(500);
        assertEquals("Plateau loop", text(detail.getView(), R.id.challengeTextView));
        assertEquals(main.getString(R.string.LAB_DIFFICULTY_MITJANA), text(detail.getView(), R.id.textViewDificulty));
        // Reads private fields by reflection through TestApp.field, which also searches
        // superclasses: the map view's map and that map's marker and polyline lists.
        GoogleMap map = field(field(detail, "mapView"), "map");
        List<?> markers = field(map, "markers"), lines = field(map, "polylines");
        // Two markers for start and finish and one line for the route.
        assertEquals(2, markers.size());
        assertEquals(1, lines.size());
        WebView page = detail.getView().findViewById(R.id.webView);
        // The description page must have been loaded from data, not left empty; the message shows
        // the data when it fails.
        assertTrue(String.valueOf(shadowOf(page).getLastLoadData().data), shadowOf(page).getLastLoadData().data.length() > 0);
    }

    private static int routes(RoutesList list) {
        RecyclerView rows = list.getView().findViewById(R.id.my_recycler_view);
        // -1 keeps idleUntil waiting while the adapter is unset, distinct from a loaded but empty
        // list of 0.
        return rows.getAdapter() == null ? -1 : rows.getAdapter().getItemCount();
    }

    /** Opens the list's filter from its menu, flips the named switch (name#n: the n-th of that name), goes back. */
    private static void filter(MainActivity main, RoutesList list, String option) {
        // The filter screen replaces the list; its switches are taken from the first child of the
        // shown fragment's root view.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.routes_filter));
        ViewGroup options = (ViewGroup) ((ViewGroup) TestApp.shown(main).getView()).getChildAt(0);
        String name = option.split("#")[0];
        // "name#n" picks the n-th switch of that text, compared ignoring case; e.g. "cycling#2":
        // the first match takes n to 1, the second to 0 and is clicked. --n runs only after a
        // matching switch, since && stops early.
        int n = option.contains("#") ? Integer.parseInt(option.split("#")[1]) : 1;
        for (int i = 0; i < options.getChildCount(); i++)
            if (options.getChildAt(i) instanceof Switch && ((Switch) options.getChildAt(i)).getText().toString().equalsIgnoreCase(name) && --n == 0) {
                options.getChildAt(i).performClick();
                // Back returns to the list so the change applies; with fewer than n matches the
                // method throws.
                main.onBackPressed();
                TestApp.idleFor(500);
                return;
            }
        throw new AssertionError("no option " + option);
    }

    /** Hands a code to the scanner view the fragment shows, as its camera would. */
    private static void scan(Fragment scanner, String code) {
        // Builds a scanner result holding the code and passes it to onScan of the fragment's root
        // view, which must be a ZBarScannerView, as the camera callback would.
        Result r = new Result();
        r.setContents(code);
        ((ZBarScannerView) scanner.getView()).onScan(r);
        TestApp.idleFor(300);
    }

    @Test
    public void challengeQrOpensTheChallengeCheckedAgainstTheServer() throws Exception {
        MainActivity main = TestApp.startMainWithData();
        actionSheet(main, R.id.layout_timed_routes);
        Fragment scanner = TestApp.shown(main);
        assertTrue(scanner instanceof QrScannerRoutes);

        // A code that is no challenge code brings up a dialog whose message is the invalid-code
        // text.
        scan(scanner, "NOT-A-CHALLENGE");
        android.app.Dialog invalid = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.LAB_INVALID_QR), ((TextView) invalid.findViewById(android.R.id.message)).getText().toString());
        invalid.dismiss();
        // 2.1 s pass after dismissing before the next scan, the same pause the other tests leave
        // between scans.
        TestApp.idleFor(2100);

        // A user with no account, who has joined no challenge.
        scan(scanner, "SKIMO-START-1");
        // The detail's challenge object is read by reflection: id 3, not joined while no user is
        // logged in.
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) instanceof ChallengeDetail, 10000));
        ChallengeItem challenge = field(TestApp.shown(main), "challenge");
        assertEquals(3, challenge.getId());
        assertTrue(!challenge.isUserJoined());

        // Logged in and joined on the server: the detail knows it.
        String user = TestApp.registerAndLogIn("qr");
        // The join is made on the server directly, so only the detail's own server check can tell
        // the app about it.
        TestApp.post("https://data.snowapp.example/challenges/inputChallenges.php", "username", user, "challenge_id", "3", "action", "join");
        main.onBackPressed();
        TestApp.idleFor(2100);
        scan(TestApp.shown(main), "SKIMO-START-1");
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) instanceof ChallengeDetail, 10000));
        // Scanning again after going back opens a new detail, which now reports the challenge as
        // joined for the logged-in user.
        assertTrue(((ChallengeItem) field(TestApp.shown(main), "challenge")).isUserJoined());
    }

    /** A new user, logged in, who has joined the uphill race (challenge 3). */
    private static String joinRace() throws Exception {
        String user = TestApp.registerAndLogIn("race");
        // Joining challenge 3 on the server is what lets raceMap's scan open the race for this
        // user.
        TestApp.post("https://data.snowapp.example/challenges/inputChallenges.php", "username", user, "challenge_id", "3", "action", "join");
        return user;
    }

    /** From the action sheet: the challenge's start code opens its detail, whose start button opens the race map. */
    private RouteMap raceMap(MainActivity main) {
        RouteMapGlobalvariables.setRouteFinished(false); // as in a new process
        // A gender is stored in the default shared preferences before the race screens open.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(com.syrivan.skitudelibrary.Helpers.ProfileHelper.GENDER_PREF, "male").commit();
        actionSheet(main, R.id.layout_timed_routes);
        scan(TestApp.shown(main), "SKIMO-START-1");
        assertTrue(TestApp.idleUntil(() -> TestApp.shown(main) instanceof ChallengeDetail, 10000));
        // The detail's action button opens the race map; the cast below fails if another fragment
        // is shown.
        TestApp.shown(main).getView().findViewById(R.id.action_button).performClick();
        TestApp.idleFor(500);
        return (RouteMap) TestApp.shown(main);
    }

    /** Scans the race's start code from the map, lets the countdown run and the race service start. */
    private void startRace(MainActivity main, RouteMap map) throws Exception {
        // The map's scan button opens the scanner; after the start code the map must be back with
        // its countdown, and 6 s later runServices starts RouteTrackingService.
        map.getView().findViewById(R.id.scanButton).performClick();
        TestApp.idleFor(300);
        scan(TestApp.shown(main), "SKIMO-START-1");
        assertTrue(TestApp.shown(main) == map);
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.coundownLayout).getVisibility());
        TestApp.idleFor(6000);
        runServices();
        // The running service's speaker field is read and its init listener told SUCCESS, so
        // speech can be checked; the lookup throws if the race service did not start.
        android.speech.tts.TextToSpeech voice = field(running.get(RouteTrackingService.class.getName()).get(), "speaker");
        shadowOf(voice).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS); // the device's speech engine is ready
    }

    @Test
    public void timedRaceStartsByCodeEndsInTheFinishAreaAndShowsTheStandings() throws Exception {
        String user = joinRace();
        MainActivity main = TestApp.startMainWithData();
        RouteMap map = raceMap(main);
        assertEquals(View.GONE, map.getView().findViewById(R.id.button_stop_tracking).getVisibility()); // the race starts by its code
        // The centre button's background is a state list, so its art changes with its state.
        assertTrue(map.getView().findViewById(R.id.buttonRouteCenterPosition).getBackground() instanceof android.graphics.drawable.StateListDrawable);
        startRace(main, map);
        assertEquals(View.GONE, map.getView().findViewById(R.id.scanButton).getVisibility()); // ends by geofence
        // Kept so the results dialog can be told apart from any dialog shown before the finish.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        // Four readings heading south-east and climbing 1700, 1740, 1790, 1850, a gain of 150 m,
        // which is the "150.0" in the spoken status.
        fix(42.4262, 2.2653, 1700, 3);
        fix(42.4250, 2.2662, 1740, 3);
        fix(42.4235, 2.2673, 1790, 3);
        fix(42.4215, 2.2692, 1850, 3);
        Service race = running.get(RouteTrackingService.class.getName()).get();
        map.getView().findViewById(R.id.buttonAudio).performClick(); // the spoken status: total gain, km/h
        runServices();
        android.speech.tts.TextToSpeech voice = field(race, "speaker");
        assertTrue(TestApp.idleUntil(() -> String.valueOf(shadowOf(voice).getLastSpokenText()).startsWith("Distance"), 5000));
        // The expected text formats distance and mean speed from the service's current track,
        // rounded with Math.rint, speed times 3.6 for km/h; e.g. 3 m/s gives 10.8, spoken as
        // "11.0" since rint returns a double.
        assertEquals(String.format(main.getString(R.string.AUDIO_ROUTE_STATUS_ANDROID), "" + Math.rint(((Track) field(race, "currentTrack")).getDistance()), "150.0", "" + Math.rint(((Track) field(race, "currentTrack")).getMean_speed() * 3.6)), shadowOf(voice).getLastSpokenText());
        fix(42.4196, 2.2716, 1900, 3); // inside the finish area
        // The service stops itself on the finish reading; runServices is not called here, so its
        // entry stays in running.
        assertTrue(shadowOf(race).isStoppedBySelf());
        assertTrue(TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000));
        AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.LAB_CHALLENGE_FINISH_CONGRATULATIONS), shadowOf(results).getMessage().toString());
        // The finished race is stored under the name of the route and challenge 3, then uploaded
        // within 10 s.
        long id = SharedPreferencesHelper.getInstance(app).getLong("currentTrackId", 0);
        try (Cursor c = DataBaseHelperSkitudeTracking.getInstance(app).getMyDataBase().rawQuery(
                "SELECT name, challenge_id FROM tracks WHERE _id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            assertEquals("Uphill race|3", c.getString(0) + "|" + c.getString(1));
        }
        assertTrue(TestApp.idleUntil(() -> url(id).startsWith("http"), 10000)); // uploaded

        // The standings list the racer with the race's distance; a row opens the profile.
        results.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(300);
        ChallengesRankings standings = (ChallengesRankings) TestApp.shown(main);
        RecyclerView rows = standings.getView().findViewById(R.id.my_recyclerview);
        // A one-element array so the lambda, which needs an effectively final variable, can hand
        // back the row index; it holds the last row with this user and a value1 above 500.
        int[] mine = {-1};
        assertTrue(TestApp.idleUntil(() -> {
            if (rows.getAdapter() == null) return false;
            for (int k = 0; k < rows.getAdapter().getItemCount(); k++) {
                JSONObject row = ((NewRankingsAdapter) rows.getAdapter()).getRankingsObject(k);
                if (row.optString("username").equals(user) && row.optDouble("value1") > 500) mine[0] = k;
            }
            return mine[0] >= 0;
        }, 10000));
        // Tapping that row opens the timeline fragment with the racer's user name as argument.
        tapRow(rows, mine[0]);
        assertTrue(TestApp.shown(main) instanceof com.syrivan.skitudelibrary.Timeline.Timeline);
        assertEquals(user, TestApp.shown(main).getArguments().getString("username"));
    }

    @Test
    public void timedRaceByStartAndEndCodesThenItsTrack() throws Exception {
        joinRace();
        MainActivity main = TestApp.startMainWithData();
        // Changing challenge 3's activation type in the route table before the map opens makes the
        // race start and end by codes; the scan button then reads as the end code button.
        DataBaseHelperSkitudePois_Dynamic.getInstance(app).getMyDataBase().execSQL("UPDATE Route SET activation_type = ? WHERE challenge_id = 3", new Object[]{"qr_qr"});
        RouteMap map = raceMap(main);
        startRace(main, map);
        TextView scanButton = map.getView().findViewById(R.id.scanButton);
        assertEquals(main.getString(R.string.LAB_QR_END), scanButton.getText().toString());
        fix(42.4262, 2.2653, 1700, 3);
        fix(42.4250, 2.2662, 1740, 3);
        fix(42.4235, 2.2673, 1790, 3);
        // Three readings towards the finish are not enough to end the race in this mode.
        assertTrue(running.containsKey(RouteTrackingService.class.getName())); // the finish area alone does not end it

        // The start code again is no end code; the end code finishes the race.
        scanButton.performClick();
        TestApp.idleFor(300);
        scan(TestApp.shown(main), "SKIMO-START-1");
        // The start code is refused while racing, with the invalid-code dialog.
        assertEquals(main.getString(R.string.LAB_INVALID_QR), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        TestApp.idleFor(2100);
        scan(TestApp.shown(main), "SKIMO-END-1");
        // The end code returns to the map; runServices then finds the service stopped and removes
        // it.
        assertTrue(TestApp.shown(main) == map);
        runServices();
        assertTrue(running.isEmpty());
        AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.LAB_CHALLENGE_FINISH_CONGRATULATIONS), shadowOf(results).getMessage().toString());

        // The results dialog's neutral button opens the track of the race, whose title loads
        // asynchronously.
        results.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestApp.idleFor(300);
        Fragment track = TestApp.shown(main);
        assertTrue(TestApp.idleUntil(() -> "Uphill race".equals(text(track.getView(), R.id.TextView_titleTrack)), 10000));
    }

    @Test
    public void raceBackFromItsNotificationThenAbandonedLeavesNoTrack() throws Exception {
        joinRace();
        MainActivity main = TestApp.startMainWithData();
        RouteMap map = raceMap(main);
        startRace(main, map);
        fix(42.4262, 2.2653, 1700, 3);
        fix(42.4250, 2.2662, 1740, 3);
        // The current track id is stored in preferences while racing; its row must still exist
        // mid-race.
        long id = SharedPreferencesHelper.getInstance(app).getLong("currentTrackId", 0);
        assertTrue(!"deleted".equals(url(id)));

        // The race's notification brings back its map, the race still running; there it is abandoned.
        Intent note = shadowOf(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The first posted notification's PendingIntent shadow gives back its saved intent;
        // building a new MainActivity from it plays the user tapping the notification.
        MainActivity back = Robolectric.buildActivity(MainActivity.class, note).setup().get();
        TestApp.idleFor(500);
        map = (RouteMap) TestApp.shown(back);
        assertEquals("Uphill race", back.getTitle().toString());
        // Returned to the running race, the map offers a quit button; quitting with confirmation
        // stops the service, deletes the track row and shows the challenges list.
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.quitButton).getVisibility());
        map.getView().findViewById(R.id.quitButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        assertTrue(running.isEmpty());
        assertEquals("deleted", url(id));
        assertTrue(TestApp.shown(back) instanceof com.syrivan.skitudelibrary.Challenges.Challenges);
    }
}
