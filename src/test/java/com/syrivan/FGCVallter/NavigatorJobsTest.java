package com.syrivan.FGCVallter;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.SwitchPreference;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperPoisNotification;
import com.syrivan.skitudelibrary.Geofencing.CircularGeofenceIntentService;
import com.syrivan.skitudelibrary.Geofencing.PoligonGeofenceIntentService;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Settings;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Navigator.Destination;
import com.syrivan.skitudelibrary.Navigator.Direction;
import com.syrivan.skitudelibrary.Navigator.Navigator;
import com.syrivan.skitudelibrary.Navigator.NavigatorService;
import com.syrivan.skitudelibrary.Navigator.PreNavigator;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.POIs.POIDetails;
import com.syrivan.skitudelibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.syrivan.FGCVallter.TestApp.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plan a route and follow it; geofence messages. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorJobsTest {
    private ServiceController<NavigatorService> service;
    private int starts;

    /** The main screen, with location granted and the database downloads the app starts at launch run as the platform would. */
    private static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return TestApp.startMainWithData();
    }

    private static long fixTime = System.currentTimeMillis();

    /** Feeds a GPS fix to Android's LocationManager (which the Play-services stand-in hands on), 10 s after the last one. */
    private static void feed(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        fixTime += 10000;
        l.setTime(fixTime);
        l.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        TestApp.idleFor(200);
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        TestApp.idleFor(300);
    }

    /** The platform lists a service as running from the moment it is started. */
    private static void listedAsRunning() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, NavigatorService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /** Runs the navigator service for the intents the app started, as the platform would. */
    private void runService() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() == null || !i.getComponent().getClassName().equals(NavigatorService.class.getName())) continue;
            if (service == null) service = Robolectric.buildService(NavigatorService.class, i).create();
            service.withIntent(i).startCommand(0, ++starts);
            TestApp.idleFor(300);
        }
    }

    /** Opens the navigator from the action sheet and accepts its disclaimer. */
    private static PreNavigator openNavigator(MainActivity main) {
        ((AHBottomNavigation) main.findViewById(R.id.bottomBar)).setCurrentItem(2);
        TestApp.idleFor(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_navigator).performClick();
        TestApp.idleFor(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return (PreNavigator) TestApp.shown(main);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The steps the navigator's list shows, by name, once it is filled; the current one in brackets. */
    private static List<String> steps(MainActivity main) {
        ListView steps = main.findViewById(R.id.listView_directions);
        assertTrue(TestApp.idleUntil(() -> steps.getAdapter() != null, 10000));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < steps.getAdapter().getCount(); i++) {
            Direction d = (Direction) steps.getAdapter().getItem(i);
            names.add(d.getState() == 2 ? "(" + d.getName() + ")" : d.getName());
        }
        return names;
    }

    /** The spoken texts, once the platform's text-to-speech reports it is ready. */
    private static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TestApp.idleFor(300);
        return shadowOf(tts).getSpokenTextList();
    }

    @Test
    public void planARouteFromHereToASlope() throws Exception {
        Globalvariables.setLatdesti(0); // as in a new process: no destination yet
        Globalvariables.setLondesti(0);
        Globalvariables.setRoutepriority("difficulty"); // chosen on an earlier visit
        MainActivity main = start();
        openNavigator(main);
        assertEquals(main.getString(R.string.PICKER_NAVIGATION_MIN_DIFFICULTY), text(main, R.id.button_tipus_ruta));
        click(main, R.id.button_calcular_ruta);
        assertEquals("Please choose a destination.", ShadowToast.getTextOfLatestToast());

        // Origin: the current position.
        click(main, R.id.button_origen);
        assertTrue(TestApp.shown(main) instanceof Destination);
        feed(42.4262, 2.2653);
        click(main, R.id.button_actualposition);
        assertEquals(main.getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION), text(main, R.id.button_origen));
        assertEquals(42.4262, Globalvariables.getLatorigen(), 1e-9);

        // Destination: a slope from the slopes-and-lifts list.
        click(main, R.id.button_desti);
        click(main, R.id.button_slopeslifts);
        ListView list = main.findViewById(R.id.listViewPois);
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 9, 10000));
        // Its search filters slopes, lifts and routes by name (routes have no type).
        SearchView search = field(TestApp.shown(main), "searchView");
        search.setQuery("no such slope", false);
        assertEquals(0, list.getAdapter().getCount());
        search.setQuery("", false);
        int tuc = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (((ItemPOI) list.getAdapter().getItem(i)).getName().equals("Tuc")) tuc = i;
        list.performItemClick(null, tuc, tuc);
        TestApp.idleFor(300);
        POIDetails details = (POIDetails) TestApp.shown(main);
        ViewGroup buttons = details.getView().findViewById(R.id.listview_container);
        assertEquals(main.getString(R.string.BUT_NAVIGATOR_SELECT_END), ((TextView) buttons.getChildAt(0).findViewById(R.id.button_text)).getText().toString());
        buttons.getChildAt(0).performClick();
        TestApp.idleFor(300);
        assertTrue(TestApp.shown(main) instanceof PreNavigator);
        assertEquals("Tuc", text(main, R.id.button_desti));

        // Route type and open installations only.
        click(main, R.id.button_tipus_ruta);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("time", Globalvariables.getRoutepriority());
        click(main, R.id.considerOpeningStateCheckbox);
        assertTrue(!Globalvariables.isConsiderOpeningState());

        listedAsRunning();
        click(main, R.id.button_calcular_ruta);
        runService();
        assertTrue(TestApp.shown(main) instanceof Navigator);
        assertTrue(main.findViewById(R.id.buttonLayers).getBackground() instanceof StateListDrawable);
        assertTrue(main.findViewById(R.id.button_speak).getBackground() instanceof StateListDrawable);
        // Up the chairlift, down "Llarga", up the drag lift to the top of "Tuc".
        assertEquals("[(Telecadira Portella), Llarga, Teleesquí Pic]", steps(main).toString());
    }

    @Test
    public void exampleRouteIsDrawnSpokenFollowedAndStoppedFromTheNotification() throws Exception {
        MainActivity main = start();
        openNavigator(main);
        listedAsRunning();
        click(main, R.id.button_example);
        runService();
        Navigator navigator = (Navigator) TestApp.shown(main);
        assertEquals("[(Telecadira Portella), Llarga, Teleesquí Pic]", steps(main).toString());
        assertEquals("Summit Station", ((TextView) main.findViewById(R.id.desti_text)).getText().toString());

        // The map numbers each junction as the list does.
        GoogleMap map = field(field(navigator, "mapView"), "map");
        List<Integer> icons = new ArrayList<>();
        for (Marker m : (List<Marker>) field(map, "markers")) icons.add(field(m.getIcon(), "resourceId"));
        ListView list = main.findViewById(R.id.listView_directions);
        for (int i = 1; i < 3; i++) assertTrue(icons.contains(((Direction) list.getAdapter().getItem(i)).getResPointInici()));

        // The platform's text-to-speech gets ready: the first step is announced.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(TestApp.idleUntil(() -> shadowOf(tts).getLastSpokenText() != null, 5000));

        // A position at the end of "Llarga" makes it the current step; near the summit the arrival is announced.
        feed(42.4234, 2.2673);
        assertEquals("[Telecadira Portella, (Llarga), Teleesquí Pic]", steps(main).toString());
        feed(42.4197, 2.2715);
        String arrival = main.getString(R.string.AMSG_REACHING_DESTINATION);
        assertTrue(TestApp.idleUntil(() -> shadowOf(tts).getLastSpokenText().contains(arrival), 5000));
        assertEquals("[Telecadira Portella, Llarga, (Teleesquí Pic)]", steps(main).toString());

        // Stop, from the notification: the service stops and the map closes.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        n.actions[0].actionIntent.send();
        TestApp.idleFor(300);
        runService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(TestApp.shown(main) instanceof PreNavigator);
    }

    @Test
    public void fiveFixesOffTheRouteRecalculateItFromThere() throws Exception {
        MainActivity main = start();
        openNavigator(main);
        feed(42.4262, 2.2653);
        click(main, R.id.button_origen);
        click(main, R.id.button_actualposition);
        click(main, R.id.button_desti);
        feed(42.4196, 2.2716);
        click(main, R.id.button_actualposition);
        listedAsRunning();
        click(main, R.id.button_calcular_ruta);
        runService();
        feed(42.4234, 2.2673);
        assertEquals("[Telecadira Portella, (Llarga), Teleesquí Pic]", steps(main).toString());

        for (int i = 0; i < 5; i++) feed(42.4240, 2.2720);
        assertEquals(42.4240, Globalvariables.getLatorigen(), 1e-9);
        List<String> steps = steps(main);
        assertTrue(steps.toString(), steps.get(0).startsWith("("));
    }

    /** Calculates the route from PreNavigator, reads its steps, then stops it from the notification (the platform then ends the service). */
    private List<String> route(MainActivity main) throws Exception {
        listedAsRunning();
        click(main, R.id.button_calcular_ruta);
        runService();
        List<String> steps = steps(main);
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        TestApp.idleFor(300);
        runService();
        service.destroy();
        service = null;
        return steps;
    }

    @Test
    public void routeTypesAndOpenInstallationsOnlyPickTheirOwnPaths() throws Exception {
        MainActivity main = start();
        openNavigator(main);
        // From the summit to the gully: down "Canal" (shortest, closed, advanced) or down "Tuc" then a walk.
        click(main, R.id.button_desti);
        feed(42.4223, 2.2645);
        click(main, R.id.button_actualposition);
        click(main, R.id.button_origen);
        feed(42.4196, 2.2716);
        click(main, R.id.button_actualposition);
        String walk = "[(Tuc), " + main.getString(R.string.LAB_NAVIGATOR_MOVEMENT) + " 260 m]";
        click(main, R.id.considerOpeningStateCheckbox);
        assertEquals("[(Canal)]", route(main).toString());
        routeType(main, 2);
        assertEquals(walk, route(main).toString());
        // Open installations only (as at start), the shortest: not down the closed "Canal".
        routeType(main, 0);
        click(main, R.id.considerOpeningStateCheckbox);
        assertEquals(walk, route(main).toString());
    }

    private static void routeType(MainActivity main, int item) {
        click(main, R.id.button_tipus_ruta);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** Runs the services the app started (the geofence messages' ones), as the platform would. */
    private static void runGeofenceServices(ServiceController<?>[] polygons) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (name.equals(CircularGeofenceIntentService.class.getName())) {
                Robolectric.buildIntentService(CircularGeofenceIntentService.class, i).create().handleIntent();
            } else if (name.equals(PoligonGeofenceIntentService.class.getName()) && polygons[0] == null) {
                polygons[0] = Robolectric.buildService(PoligonGeofenceIntentService.class, i).create().startCommand(0, 1);
            }
        }
        TestApp.idleFor(300);
    }

    private static List<String> messages() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return texts;
    }

    @Test
    public void geofenceMessagesShowOnceWhenTheirRulesMatch() throws Exception {
        MainActivity main = start();
        Application app = RuntimeEnvironment.getApplication();
        // Off at start in this app; with geofencing offered ("geofencing"), the Settings switch turns it on.
        SharedPreferencesHelper.getInstance(app).getEditor().putBoolean("geofencing", true).commit();
        shadowOf(main).clickMenuItem(R.id.action_app_settings);
        TestApp.idleFor(300);
        SwitchPreference sw = (SwitchPreference) ((Settings) TestApp.shown(main)).findPreference("pref_geofencing");
        sw.setChecked(false);
        sw.setChecked(true);
        TestApp.idleFor(3500);
        ServiceController<?>[] polygons = new ServiceController<?>[1];
        runGeofenceServices(polygons);

        // Entering the base: the polygon message (app database) and the circular one (POI_activation).
        feed(42.4262, 2.2653);
        assertEquals("[Welcome to the resort]", messages().toString());
        runGeofenceServices(polygons);
        assertEquals("[Check the slope status in the app]", messages().toString());
        String rid = String.valueOf(Globalvariables.getIdResort());
        assertTrue(DataBaseHelperPoisNotification.getInstance(app).getNotificationInDB(rid, "welcome") != null);
        assertTrue(DataBaseHelperPoisNotification.getInstance(app).getNotificationInDB(rid, "base") != null);

        // Out and in again within their frequency (an hour): nothing more is shown.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        feed(42.4300, 2.2800);
        feed(42.4262, 2.2653);
        runGeofenceServices(polygons);
        assertEquals("[]", messages().toString());
    }
}
