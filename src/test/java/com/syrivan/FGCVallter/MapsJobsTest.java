/*
 * Robolectric tests that start the main activity with resort data, open the points-of-interest,
 * activities, contacts and resort map screens, and check what their maps, lists and detail screens
 * hold. Map contents are read by reflection through TestApp.field: first the fragment's map view
 * field, then the map inside it, then that map's markers and polylines lists. Most steps follow
 * one order: lay the window out at a fixed size, act on a view, then idle the main looper so
 * posted work and fragment transactions run before the asserts. Location comes from a GPS fix
 * simulated on the platform LocationManager, and the current screen is checked through
 * TestApp.shown.
 */
package com.syrivan.FGCVallter;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Maps.MapDetail;
import com.syrivan.skitudelibrary.Maps.ResortMap;
import com.syrivan.skitudelibrary.Menu.MainResortMenu;
import com.syrivan.skitudelibrary.Menu.ResortMenuItem;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.POIs.POIDetails;
import com.syrivan.skitudelibrary.POIs.POIList;
import com.syrivan.skitudelibrary.POIs.PoisFragment;
import com.syrivan.skitudelibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.syrivan.FGCVallter.TestApp.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The POI map and list, POI details, a POI on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest {

    /**
     * Two reflective reads: the fragment's map view under the given field name, then that view's
     * "map" field.
     */
    private static GoogleMap map(Fragment f, String mapView) throws Exception {
        return field(field(f, mapView), "map");
    }

    /**
     * Reads the map object's "markers" list; tests compare its size and read its last element.
     */
    private static List<Marker> markers(GoogleMap map) throws Exception {
        return field(map, "markers");
    }

    /**
     * Reads the map's "polylines" list; tests count it and scan it for the highlight colour.
     */
    private static List<Polyline> lines(GoogleMap map) throws Exception {
        return field(map, "polylines");
    }

    /** Lays the screen out as a phone's window would (1080 x 1920). */
    private static void layout(MainActivity main) {
        // Measuring with EXACTLY specs gives children real sizes. Without this, getWidth and
        // getHeight stay 0, RecyclerView.getChildAt finds no rows, and tapMap would touch the
        // pixel at 0,0.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Taps the map where the given point lies: the camera is moved there (as a user pans) and the view's centre is touched. */
    private static void tapMap(MapView view, GoogleMap map, LatLng point) {
        // The point becomes the camera target at zoom 16, so the view's centre pixel is that point
        // when the tap is resolved.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /**
     * A down and an up 50 ms later at the same pixel, dispatched straight to the view, make one
     * tap. The 100 ms idle lets the click handling that the touch posted run before the caller
     * asserts.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idleFor(100);
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Each adapter item must be an ItemPOI or the cast throws; names keep adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((ItemPOI) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /** Feeds a GPS fix to Android's LocationManager, which the Play-services stand-in hands on. */
    private static void feed(double lat, double lon) {
        // The fix carries 5 m accuracy and the current time. The idle afterwards lets location
        // listeners receive it before the caller continues.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        TestApp.idleFor(100);
    }

    /** The POI list of the map tile's "points of interest". */
    private static PoisFragment openPois(MainActivity main) {
        // Layout first so the recycler grid has child views to click; index 5 is a position in
        // layout order.
        layout(main);
        RecyclerView grid = TestApp.shown(main).getView().findViewById(R.id.my_recycler_view);
        grid.getChildAt(5).performClick(); // the map tile, then "points of interest" in its dialog
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Row 2 of the dialog's list is chosen; 300 ms lets the fragment transaction finish before
        // the shown screen is cast, which throws if another screen opened.
        TestApp.idleFor(300);
        return (PoisFragment) TestApp.shown(main);
    }

    /** Taps the list row of the item with this name. */
    private static void tapRow(ListView list, String name) {
        // indexOf gives -1 for a missing name, and the assert message prints the current rows.
        // With duplicate names, the first row is tapped.
        int i = rows(list).indexOf(name);
        assertTrue(name + " in " + rows(list), i >= 0);
        list.performItemClick(null, i, i);
        TestApp.idleFor(300);
    }

    /** The POI details' buttons, by their text. */
    private static View button(Fragment details, int text) {
        // Scans only the container's direct children for a button_text view whose text starts with
        // the label, so a label followed by extra text still matches. Returns null when nothing
        // matches, and tests use that to assert a button is absent.
        ViewGroup buttons = details.getView().findViewById(R.id.listview_container);
        String label = details.getString(text);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView t = buttons.getChildAt(i).findViewById(R.id.button_text);
            if (t != null && t.getText().toString().startsWith(label)) return buttons.getChildAt(i);
        }
        return null;
    }

    /**
     * One pass through the points-of-interest screen: map contents, the layers button, a slope
     * tap, the list tab and its search, then a touch that opens the slope's details.
     */
    @Test
    public void poiMapListSearchLayersAndSlopeTap() throws Exception {
        Globalvariables.setConsiderOpeningState(true); // the app's default, which another test may have changed
        MainActivity main = TestApp.startMainWithData();
        PoisFragment pois = openPois(main);
        GoogleMap map = map(pois, "mapView");
        // 4 slopes, 3 lifts and the 2 winter routes as lines, once each; the 8 winter POIs as markers.
        assertTrue(TestApp.idleUntil(() -> lines(map).size() >= 9 && markers(map).size() >= 8, 10000));
        // Once the minimum counts are reached, a further 500 ms wait lets any late drawing finish,
        // so the exact counts below also catch items drawn twice.
        TestApp.idleFor(500);
        assertEquals(9, lines(map).size());
        assertEquals(8, markers(map).size());

        View layers = main.findViewById(R.id.buttonLayers);
        // The map buttons show their art, with a pressed state.
        assertTrue(layers.getBackground() instanceof StateListDrawable);
        assertTrue(main.findViewById(R.id.buttonMyEnterPosition).getBackground() instanceof StateListDrawable);
        // The map starts as terrain, and one click on the layers button switches it to satellite.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        layers.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // A tap beside the "Canal" slope highlights it and marks it as closed: its info window opens nothing, its marker opens its details.
        MapView mapView = field(pois, "mapView");
        // Laid out again so mapView has a non-zero size before tapMap touches its centre.
        layout(main);
        tapMap(mapView, map, new LatLng(42.4230, 2.26470));
        int highlight = main.getResources().getColor(R.color.highlight_slope);
        int highlighted = 0;
        for (Polyline l : lines(map)) if (l.getColor() == highlight) highlighted++;
        assertEquals(1, highlighted);
        // The selection's marker is expected last in the list, after the 8 POI markers.
        Marker selected = markers(map).get(markers(map).size() - 1);
        assertEquals("Canal (closed)", selected.getTitle());
        View window = field(mapView, "infoWindow");
        // The same PoisFragment must still be shown after clicking the info window, which shows
        // that it opened no other screen.
        window.performClick();
        TestApp.idleFor(200);
        assertTrue(TestApp.shown(main) == pois);

        // The list tab lists the same POIs; the search filters them.
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Tab 1 is the list. Idling lets its content attach before listViewPois is looked up.
        tabs.setCurrentTab(1);
        TestApp.idleFor(200);
        ListView list = main.findViewById(R.id.listViewPois);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Ski school", ((ItemPOI) list.getAdapter().getItem(rows(list).indexOf("Ski school meeting point"))).getType());
        // The options menu is rebuilt and idled before the fragment's searchView field is read.
        main.invalidateOptionsMenu();
        TestApp.idleFor(200);
        SearchView search = field(pois, "searchView");
        // setQuery with submit false filters without submitting: "bar" leaves one row and
        // "restaurant" leaves two. The empty query is set before going back to the map tab.
        search.setQuery("bar", false);
        assertEquals("[Summit bar]", rows(list).toString());
        search.setQuery("restaurant", false);
        assertEquals(2, list.getAdapter().getCount());
        search.setQuery("", false);
        tabs.setCurrentTab(0);
        TestApp.idleFor(200);

        // A touch 10 px above the map's centre, where the camera still rests from the earlier tap.
        // It must open POIDetails for "Canal", or the cast below throws.
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 10);
        TestApp.idleFor(300);
        POIDetails details = (POIDetails) TestApp.shown(main);
        assertEquals("Canal", ((TextView) details.getView().findViewById(R.id.name_entry)).getText().toString());
        // A slope gets neither "View on map" nor "Go there".
        assertTrue(button(details, R.string.LB_VIEW_ON_MAP) == null && button(details, R.string.LAB_GOTO) == null);
    }

    @Test
    public void poiDetailsFromTheListAndTheShops() throws Exception {
        // Fine location is granted before the app starts, so the fed fix can be used for the
        // distance on the details screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = TestApp.startMainWithData();
        // Fed before the POI screen opens; the base restaurant then lies about 40 m away.
        feed(42.4262, 2.2653);
        PoisFragment pois = openPois(main);
        ListView list = main.findViewById(R.id.listViewPois);
        // The list adapter is set asynchronously, so the test waits for it before tapping a row.
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null, 10000));
        tapRow(list, "Base restaurant");
        POIDetails details = (POIDetails) TestApp.shown(main);
        // Type and distance from the fed position (about 40 m).
        String type = ((TextView) details.getView().findViewById(R.id.type_entry)).getText().toString();
        // The type line joins the POI type, the distance label and the distance rounded to whole
        // metres.
        assertEquals("Restaurant " + details.getString(R.string.AT_DISTANCE) + " 40 m", type);

        // Choosing a start stores the POI's name and latitude in Globalvariables and returns to
        // the POI screen.
        button(details, R.string.BUT_NAVIGATOR_SELECT_START).performClick();
        TestApp.idleFor(300);
        assertEquals("Base restaurant", Globalvariables.getNameorigen());
        assertEquals(42.4260, Globalvariables.getLatorigen(), 1e-9);
        assertTrue(TestApp.shown(main) == pois);

        tapRow(list, "Summit bar");
        details = (POIDetails) TestApp.shown(main);
        assertTrue(button(details, R.string.LAB_WEB) == null); // it has no web page
        button(details, R.string.BUT_NAVIGATOR_SELECT_END).performClick();
        TestApp.idleFor(300);
        // Choosing an end sets the destination latitude in Globalvariables.
        assertEquals(42.4198, Globalvariables.getLatdesti(), 1e-9);

        tapRow(list, "Information desk");
        details = (POIDetails) TestApp.shown(main);
        button(details, R.string.LAB_WEB).performClick();
        TestApp.idleFor(300);
        // The web button opens a screen whose arguments carry the page address under "url".
        assertEquals("https://www.skiresort.example/info", TestApp.shown(main).getArguments().getString("url"));
        // Back returns from the web screen to the information desk's details.
        main.onBackPressed();
        TestApp.idleFor(300);

        // View on map: the POI with the resort's POIs of the season around it.
        button(TestApp.shown(main), R.string.LB_VIEW_ON_MAP).performClick();
        TestApp.idleFor(500);
        Fragment detail = TestApp.shown(main);
        assertTrue(detail instanceof MapDetail);
        GoogleMap map = map(detail, "mapView");
        // The camera is centred on the POI, and the 8 markers are the season's POIs around it.
        assertEquals(42.4263, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(8, markers(map).size());

        // A shop's details: its phone is called.
        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();
        TestApp.idleFor(300);
        ((MainResortMenu) TestApp.shown(main)).openServicesSection(new ResortMenuItem(MainResortMenu.SERVICES_ID, 0, "Services"));
        TestApp.idleFor(300);
        ListView shops = main.findViewById(R.id.listViewPois);
        // The shop list fills asynchronously, like the POI list.
        assertTrue(TestApp.idleUntil(() -> shops.getAdapter() != null, 10000));
        tapRow(shops, "Ski rental");
        button(TestApp.shown(main), R.string.LAB_POI_DESC_PHONE).performClick();
        // Robolectric records started activities rather than launching them, so the dial intent is
        // read back. The number keeps its spaces in the tel: URI.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34 900 000 012", dial.getData().toString());
    }

    /** Opens a screen as a caller would: on the main container, on the back stack. */
    private static Fragment push(MainActivity main, Fragment screen) {
        // replace keeps only this screen in main_container, and addToBackStack(null) lets
        // onBackPressed return to the previous one.
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, screen).addToBackStack(null).commit();
        TestApp.idleFor(300);
        return TestApp.shown(main);
    }

    @Test
    public void activitiesMapAndList() throws Exception {
        MainActivity main = TestApp.startMainWithData();
        ((MainResortMenu) TestApp.shown(main)).openSection(new ResortMenuItem(MainResortMenu.ACTIVITIES_ID, 0, "Activities"));
        PoisFragment pois = (PoisFragment) TestApp.shown(main);
        ListView list = main.findViewById(R.id.listViewPois);
        // Waits for both the list adapter and at least 2 route lines, since the map draws
        // asynchronously.
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && lines(map(pois, "mapView")).size() >= 2, 10000));
        TestApp.idleFor(500);
        List<String> names = rows(list);
        // Sorted because only the set of names is checked, not the adapter order.
        Collections.sort(names);
        assertEquals("[Dog sledding, Snowshoe tour, Via ferrata]", names.toString());
        GoogleMap map = map(pois, "mapView");
        assertEquals(3, markers(map).size());
        assertEquals(2, lines(map).size()); // the winter route and the all-year one
        assertEquals(main.getString(R.string.LAB_ACTIVITIES), main.getTitle().toString());
    }

    @Test
    public void friendsPositionsMapShowsTheContactsTheServerReturns() throws Exception {
        // Registers the user whose map is shown, then reads its session id from preferences for
        // the contact confirmations.
        String me = TestApp.registerAndLogIn("ffmap");
        String session = SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).getString("sessionid", "");
        String ff = "https://data.mapservice.example/ff/";
        // Each friend logs in for its own session, adds the user as a contact, and the user
        // confirms. Only the friend registered as "ffoff" skips sharing a position.
        for (String friend : new String[]{TestApp.register("ffon"), TestApp.register("ffoff")}) {
            String its = TestApp.post("https://data.snowapp.example/users/loginUserFB.php", "userid", friend, "password",
                    new StringBuilder(friend).reverse().toString(), "lang", "en", "loginType", "", "AppId", "x").getString("sessionid");
            TestApp.post(ff + "addContact.php", "username", friend, "sessionid", its, "unamecontact", me);
            TestApp.post(ff + "confirmContact.php", "username", me, "sessionid", session, "unamecontact", friend);
            if (friend.startsWith("ffoff")) continue; // shares no position
            // NO_WRAP keeps the encoded name free of line breaks in the form field.
            TestApp.post("https://data.service.example/users/updateExtrainfo.php", "usernameb64",
                    android.util.Base64.encodeToString(friend.getBytes(), android.util.Base64.NO_WRAP), "share_position", "1");
            // Sets the sharing friend's position; this becomes the one expected marker.
            TestApp.post("https://data.service.example/users/setNewAppSession.php", "username", friend, "lat", "42.4301", "lon", "2.2614");
        }
        MainActivity main = TestApp.startMain();
        Bundle args = new Bundle(); // as the timeline's "contacts on the map" passes them
        args.putBoolean("filterFF", true);
        args.putDouble("lat", 42.4262);
        args.putDouble("lon", 2.2653);
        MapDetail detail = new MapDetail();
        detail.setArguments(args);
        push(main, detail);
        // The map may still be null while the view is created, so it is checked before its markers
        // are read.
        assertTrue(TestApp.idleUntil(() -> map(detail, "mapView") != null && markers(map(detail, "mapView")).size() > 0, 10000));
        TestApp.idleFor(500);
        GoogleMap map = map(detail, "mapView");
        // One marker only, because the friend not sharing a position is left out. The camera stays
        // on the latitude passed in the arguments, not on the marker.
        assertEquals(1, markers(map).size());
        assertEquals(42.4301, markers(map).get(0).getPosition().latitude, 1e-9);
        assertEquals(42.4262, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void resortMapAndPoiListWorkWhenACallerOpensThem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = TestApp.startMainWithData();
        feed(42.4262, 2.2653);
        Bundle args = new Bundle();
        args.putBoolean("filterPois", true);
        // The arguments match the flags the resort map reads, as a caller would pass them.
        args.putInt("position", 1);
        ResortMap resortMap = new ResortMap();
        resortMap.setArguments(args);
        push(main, resortMap);
        // Waits for 7 lines, then idles 500 ms so the exact count below also catches lines drawn
        // twice.
        assertTrue(TestApp.idleUntil(() -> map(resortMap, "mapView") != null && lines(map(resortMap, "mapView")).size() >= 7, 10000));
        TestApp.idleFor(500);
        GoogleMap map = map(resortMap, "mapView");
        assertEquals(7, lines(map).size()); // 4 slopes and 3 lifts, once each
        assertEquals(8, markers(map).size()); // the winter POIs
        main.findViewById(R.id.buttonLayers).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // push returns the shown fragment, so the recycler view is read straight from the new
        // POIList.
        RecyclerView list = push(main, new POIList()).getView().findViewById(R.id.poi_list_recyclerview);
        // Layout is needed before getChildAt(0) returns a row to read.
        layout(main);
        assertEquals(8, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.name_entry)).getText().length() > 0);

        // The services map shows every shop of the season, the two promoted and the two others.
        Bundle shopsArgs = new Bundle();
        shopsArgs.putBoolean("filterShops", true);
        ResortMap shopsMap = new ResortMap();
        shopsMap.setArguments(shopsArgs);
        push(main, shopsMap);
        // Waits for the shop markers, then checks for exactly 4 so that none is missing or added
        // twice.
        assertTrue(TestApp.idleUntil(() -> map(shopsMap, "mapView") != null && markers(map(shopsMap, "mapView")).size() >= 4, 10000));
        TestApp.idleFor(500);
        assertEquals(4, markers(map(shopsMap, "mapView")).size());
    }
}
