/*
 * Shows a navigation route on a map and keeps it up to date from EventBus events posted while a
 * separate navigation service runs. The fragment starts that service when created and sends it
 * orders through startService intents: stop, recalculate, replay the spoken indications, and a
 * notification type once the map is ready. Incoming events carry the route JSON, the list of
 * directions with the current step, the slopes and lifts with their segments, and location fixes.
 * These events redraw the polyline track, the start, stage and end markers, the directions list
 * and the name of the slope under the user. The map object, the route points, the drawn markers
 * and polylines and the camera-follow mode are shared between these handlers. Compass readings
 * from the accelerometer and magnetometer rotate the camera when the heading-follow mode is
 * active.
 */
package com.syrivan.skitudelibrary.Navigator;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Geofencing.PoligonGeofence;
import com.syrivan.skitudelibrary.Geofencing.PoligonGeofenceHelper;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.POIs.ItemLine;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.POIs.ItemPisteNode;
import com.syrivan.skitudelibrary.POIs.POIDetails;
import com.syrivan.skitudelibrary.POIs.PointSegment;
import com.syrivan.skitudelibrary.POIs.Segment;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Navigator extends SkitudeFragment implements OnMapReadyCallback, SensorEventListener {

    // Variables
    private static double DISTANCIA_MINIMA = 50;  // número empíric (en metres)
    /**
     * Zoom used by setMapCenterTo until a route draw or a recalculation copies the camera's
     * current zoom into mapZoom, or a GPS-follow step sets it to 15.
     */
    private final static float MAP_STANDARD_ZOOM = 13;
    /**
     * Camera modes cycled by the find-me button in this order: static, then follow position, then
     * follow position with compass bearing, then static again.
     */
    private final static int MAP_MODE_STATIC = 1;
    private final static int MAP_MODE_FOLLOW_GPS = 2;
    private final static int MAP_MODE_FOLLOW_GPS_HEADING = 3;
    /**
     * Minimum vertical travel in pixels between the start and end of a fling on the drag bar
     * before it changes the directions panel.
     */
    private final static int SWIPE_THRESHOLD_Y = 50;
    /**
     * Current camera mode. Each location update reads it to decide whether the camera follows the
     * user. Change it through changeMapGpsFollowingMode so the find-me icon stays in step.
     */
    private int mapMode = MAP_MODE_STATIC;
    private TextView textNomPista, textDistance, textTime, textSlopes, textLifts, textOrigen, textDesti;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Latest accelerometer and magnetometer readings. A heading is only computed once both have
     * arrived at least once.
     */
    private float[] mGravity = null;
    private float[] mGeomagnetic = null;
    /**
     * Compass heading in degrees as computed in onSensorChanged. The heading-follow camera uses
     * its negation as the bearing.
     */
    private float currentHeading = 0;
    private Sensor magneticSensor, accelerometerSensor;
    private SensorManager mSensorManager;
    private float mapZoom = MAP_STANDARD_ZOOM;
    private Location myLocation = null;
    /**
     * Maps each POI marker added in configureNavigatorUi to its item, so a marker click can tell
     * POI markers from the selected-slope marker.
     */
    private HashMap<Marker, ItemPOI> markerPOI = new HashMap<>();
    /**
     * Difficulty colour of each route point, keyed by coordinate value. A segment gets a narrow
     * coloured overlay only when its end point has an entry here.
     */
    private HashMap<LatLng, Integer> difficultyHashMap = new HashMap<>();
    private ItemLine pistaSeleccionada;
    private Marker markerPistaSeleccionada;
    private ItemPisteNode nearestPoint;
    /**
     * Route as a flat sequence of coordinates, filled by printDirectionsOnMap stage by stage.
     * Consecutive points are joined into segments when drawn.
     */
    private List<LatLng> navigatorRoutePoints = new ArrayList<>();
    /**
     * Start, stage and end markers of the route, kept so clearMarkers can take them off the map
     * before a new route is drawn.
     */
    private ArrayList<Marker> routeMarkers = new ArrayList<>();
    /**
     * Every route polyline currently on the map, base and overlay alike, kept so clearPolylines
     * can remove them before a redraw.
     */
    private ArrayList<Polyline> routePolylines = new ArrayList<>();
    /**
     * Id of the slope or lift picked by the last map click. The selected-slope marker's click
     * handler looks the item up by this id.
     */
    private int idPistaClicada = 0;
    private View view;
    private ListView directionsListView;
    private ProgressBar directionsProgressBar;
    /**
     * Drag bar state, one of "top", "center" or "bottom". The fling handler moves it one step at a
     * time and sizes the directions panel to match.
     */
    private String dragBarPosition = "center";

    private String LOG_TAG = "Navigator";

    public Navigator() {}

    /**
     * Sends the service a "stop" order. The intent goes through startService, so it reaches the
     * service whether or not it is already running.
     */
    public void stopService() {
        Intent svc = new Intent(getActivity(), NavigatorService.class);
        svc.putExtra("order", "stop");
        getActivity().startService(svc);
    }

    /**
     * The stop menu item stops the navigation service and leaves this screen. Every other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.stop_option) {
            this.stopService();
            popBackStack();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the menu that holds the stop item handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.navigator_options, menu);
    }

    /**
     * Registers for EventBus events only while the fragment is started. If the navigation service
     * is no longer running there is nothing to show, so the fragment pops itself off the back
     * stack.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (!Utils.isMyServiceRunning(NavigatorService.class, context)) mainFM.popBackStack();
    }

    /**
     * Unregisters before the superclass stop, so no event handler runs on a stopped fragment.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }    

    /**
     * Resets the navigation state, looks up the two sensors that onResume registers, and starts
     * the navigation service that posts the events this fragment listens to.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScreenNameToAnalytics("Tools - Navigator Show Route");

        // posem a zero l'estat de navegació
        Globalvariables.setEstatNavegacio(0);
        // When the legal_name string equals this fixed value, the resort id is set to 1.
        if (res.getString(R.string.legal_name).equals("Vallnord"))
            Globalvariables.setIdResort(1);

        // Either sensor may come back null on a device that lacks it. It is registered as it is in
        // onResume.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        magneticSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), NavigatorService.class);
        activity.startService(serviceIntent);

    }

    /**
     * The view is inflated and wired only once and then reused while the fragment instance lives.
     * onDestroy clears it, so a later onCreateView builds it again. The title is reset on every
     * call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.navigator_google, container, false);
            directionsListView = (ListView) view.findViewById(R.id.listView_directions);
            directionsProgressBar = (ProgressBar) view.findViewById(R.id.directionsProgressBar);
            textNomPista = (TextView) view.findViewById(R.id.nom_lift_slope_actual);
            textDistance = (TextView) view.findViewById(R.id.text_distance);
            textTime = (TextView) view.findViewById(R.id.text_time);
            textSlopes = (TextView) view.findViewById(R.id.text_slopes);
            textLifts = (TextView) view.findViewById(R.id.text_lifts);
            textOrigen = (TextView) view.findViewById(R.id.origen_text);
            textDesti = (TextView) view.findViewById(R.id.desti_text);

            mapView = (MapView) view.findViewById(R.id.mapview);

            // The MapView needs its lifecycle calls forwarded. The matching onResume, onPause,
            // onDestroy, onLowMemory and onSaveInstanceState forwards are further down.
            // getMapAsync delivers the map later in onMapReady.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this); // callback onMapReady
            // Both helpers look up child views of view, so they must run after it is inflated.
            setButtons();
            setDraggableBar();
        }
        // Set the action bar title every time the view is shown
        getActivity().setTitle(R.string.LAB_NAVIGATOR);

        return view;
    }

    /******************** Event Bus methods ********************/

    @Subscribe
    public void closeNavigator(EventBusEvents.NotificationStop event) {
        // Stop notification from the service: leaves the navigator screen. An exception from
        // popBackStack is caught and printed instead of crashing the handler.
        if (mainFM != null)
            try {
                mainFM.popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Shown only while the fragment is active. OK hands the destination coordinates, formatted as
     * "lat,lon", to an external map navigator and leaves this screen. Cancel just hides the
     * progress bar. The dialog cannot be dismissed any other way.
     */
    @Subscribe
    public void showNotFoundRouteMessage(EventBusEvents.ShowNotFoundRouteMessage event) {
        Log.i(LOG_TAG, "showNotFoundRouteMessage");
        if (isFragmentActive) {
            try {
                final String locationString = event.getLat() + "," + event.getLon();
                AlertDialog.Builder routeNotFoundDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.MSG_NAVIGATOR_ROUTE_NOT_FOUND)
                        .setCancelable(false);
                routeNotFoundDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.openGoogleNavigator(getActivity(), locationString);
                        popBackStack();
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (directionsProgressBar != null)
                            directionsProgressBar.setVisibility(View.GONE);
                    }
                }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the route with the part already travelled in a different colour. The start of the
     * current stage is looked up among the route points, and every segment before it counts as
     * passed. Example: if the stage starts at route point 4, segments 0 to 3 get the passed colour
     * and the rest get the route colour. The difficulty overlays are drawn as in paintTrack.
     */
    @Subscribe
    public void redrawTracks(EventBusEvents.RedrawTracks event) {
        Log.i(LOG_TAG, "redrawTracks");
        if (isFragmentActive) {
            clearPolylines();
            int i, index;

            // Stage points are a flat list, so elements 0 and 1 are the latitude and longitude of
            // the stage's first point.
            Direction stage = event.getDirectionList().get(event.getCurrentStep());
            LatLng stageFirstPoint = new LatLng(stage.getPoints().get(0), stage.getPoints().get(1));

            // If no route point equals the stage start, index ends at the list size and every
            // segment is drawn as passed. LatLng equality compares coordinate values.
            index = 0;
            boolean found = false;

            // find where the current stage starts on the route
            while (index < navigatorRoutePoints.size() && !found) {
                if (stageFirstPoint.equals(navigatorRoutePoints.get(index))) {
                    found = true;
                } else {
                    index++;
                }
            }

            routePolylines.clear();
            for (i = 0; i < navigatorRoutePoints.size() - 1; i++) {
                Polyline mainPolyline;
                LatLng src = navigatorRoutePoints.get(i);
                LatLng dest = navigatorRoutePoints.get(i + 1);
                int stageColor;
                // i < index means the segment ends at or before the stage start.
                if (i < index)
                    stageColor = Color.parseColor("#555555");
                else
                    stageColor = Color.parseColor("#AAff00ff");

                PolylineOptions mainPolylineOptions = new PolylineOptions().add(
                        new LatLng(src.latitude, src.longitude),
                        new LatLng(dest.latitude, dest.longitude))
                        .width(15).color(stageColor);
                mainPolyline = map.addPolyline(mainPolylineOptions);
                routePolylines.add(mainPolyline);
                // Overlay with a higher z-index, so the narrow difficulty line sits on top of the
                // wide route line.
                if (difficultyHashMap.get(dest) != null) {
                    Polyline difficultyPolyline;
                    PolylineOptions differencePolylineOptions = new PolylineOptions().add(
                            new LatLng(src.latitude,
                                    src.longitude),
                            new LatLng(dest.latitude,
                                    dest.longitude))
                            .width(5)
                            .color(difficultyHashMap.get(dest))
                            .zIndex(1001);
                    difficultyPolyline = map.addPolyline(differencePolylineOptions);
                    routePolylines.add(difficultyPolyline);
                }
            }
        }
    }

    /**
     * Sets the step states, then rebuilds the directions list without the unnamed entries and
     * scrolls it near the active one. Example: 4 directions with currentStep 2 give states 0, 0, 2
     * and an unchanged fourth. If direction 1 has an empty name, the rows are 0, 2 and 3, so the
     * active row is 1 and the list scrolls to row 0.
     */
    @Subscribe
    public void updateDirectionList(EventBusEvents.UpdateDirectionsList event) {
        Log.i(LOG_TAG, "updateDirectionList");
        if (isFragmentActive && event.directionList != null && event.directionList.size() > 0) {
            int i, currentStep;
            Direction d;
            // mark the previous directions as done (0) and the current one as active (2)
            if (event.currentStep < event.directionList.size()) {
                // Steps before the current one are marked done (0), and the current step is marked
                // active (2). Steps after it keep the state they arrived with.
                for (i = 0; i < event.currentStep; i++) {
                    event.directionList.get(i).setState(0);
                }
                event.directionList.get(event.currentStep).setState(2);
            }

            // Directions with an empty name are left out of the list. currentStep ends at the
            // displayed row of the last direction whose state is 2.
            currentStep = 0;
            // The active row is counted after the add, so an active direction with an empty name
            // makes currentStep point at the previous displayed row.
            List<Direction> directionListToDisplay = new ArrayList<>();
            for (i = 0; i < event.directionList.size(); i++) {
                d = event.directionList.get(i);
                if (!d.getName().isEmpty())
                    directionListToDisplay.add(d);
                if (d.getState() == 2) {
                    currentStep = directionListToDisplay.size() - 1;
                }
            }

            try {
                if (isFragmentActive && directionListToDisplay != null) {
                    Directions_Adapter adapter = new Directions_Adapter(getActivity(), R.layout.list_item_navigator, directionListToDisplay.toArray(new Direction[directionListToDisplay.size()]));

                    if (directionsListView != null) {
                        if (directionsProgressBar != null)
                            directionsProgressBar.setVisibility(View.GONE);
                        directionsListView.setAdapter(adapter);
                        // Scrolls so that the row before the active one is at the top, which keeps
                        // the previous instruction in view.
                        directionsListView.setSelection(currentStep - 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws a freshly calculated route. The route JSON is turned into route points and markers,
     * the summary labels and the origin and destination names are filled in, and the track is
     * painted. The camera keeps the user's current zoom and first centres on the stored origin,
     * then moves to the first route point once it has been read.
     */
    @Subscribe
    public void printDirectionsOnMap(EventBusEvents.PrintDirectionsOnMap event) {
        Log.i(LOG_TAG, "printDirectionsOnMap");
        if (isFragmentActive) {
            // Copies the current zoom into mapZoom, so the re-centring below does not change the
            // zoom level.
            mapZoom = map.getCameraPosition().zoom;
            setMapCenterTo(Globalvariables.getLatorigen(), Globalvariables.getLonorigen());

            // Starts a new route point list and removes the old markers. Old polylines are removed
            // later by paintTrack.
            navigatorRoutePoints = new ArrayList<>();
            clearMarkers();
            try {
                if (event.directionsObject != null) {
                    int i, z, difficultyColor;
                    Double lat, lon;
                    String difficulty, icon, packageName;
                    boolean firstTrackPoint = false;
                    boolean endTrackPoint = false;
                    // A missing "stage" array or a malformed stage raises JSONException. The
                    // exception is caught after the loop, keeping the points and markers added up
                    // to that stage.
                    JSONArray stageArray = event.directionsObject.getJSONArray("stage");
                    if (stageArray != null) {
                        for (i = 0; i < stageArray.length(); i++) {
                            JSONArray stageArrayPoints;
                            JSONObject stageObject = stageArray.getJSONObject(i);
                            stageArrayPoints = stageObject.getJSONArray("points");

                            // Maps the stage subtype to a slope colour. Each point of the stage
                            // gets this colour in difficultyHashMap.
                            difficulty = stageObject.getString("subtype");
                            if (difficulty.equals("novice")) {
                                difficultyColor = getResources().getColor(R.color.green_slope);
                            } else if (difficulty.equals("easy")) {
                                difficultyColor = getResources().getColor(R.color.blue_slope);
                            } else if (difficulty.equals("intermediate")) {
                                difficultyColor = getResources().getColor(R.color.red_slope);
                            } else if (difficulty.equals("freeride")) {
                                difficultyColor = getResources().getColor(R.color.freeride_slope);
                            } else if (difficulty.equals("expert") || difficulty.equals("advanced")) {
                                difficultyColor = getResources().getColor(R.color.black_slope);
                            } else {
                                // Any unrecognised subtype gets the same colour as expert and
                                // advanced.
                                difficultyColor = getResources().getColor(R.color.black_slope);
                            }
                            // Points are a flat [lat, lon, lat, lon, ...] array. Each pass reads
                            // one pair and advances z twice, so a 6-element array yields 3
                            // coordinates, with z at 1, 3 and 5 after the increment.
                            for (z = 0; z < stageArrayPoints.length(); z++) {
                                LatLng l;
                                lat = Double.parseDouble(stageArrayPoints.get(z).toString());
                                lon = Double.parseDouble(stageArrayPoints.get(z + 1).toString());
                                // After this increment z is the index of the pair's longitude,
                                // which the marker checks below depend on.
                                z++;
                                l = new LatLng(lat, lon);
                                navigatorRoutePoints.add(l);
                                // A point shared by two stages keeps the colour of the later
                                // stage, because put overwrites.
                                difficultyHashMap.put(l, difficultyColor);
                                MarkerOptions markerOptions;
                                Marker marker;
                                packageName = getActivity().getPackageName();

                                // z == 1 is the first point of a stage. The first stage gets the
                                // start marker and centres the map. Later stages get a numbered
                                // drawable, e.g. stage index 2 uses "nav_posicio2".
                                if (z == 1 && i == 0) {
                                    if (!firstTrackPoint) {
                                        markerOptions = new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.resource_rutainici)).visible(true);
                                        marker = map.addMarker(markerOptions);
                                        routeMarkers.add(marker);
                                        setMapCenterTo(lat, lon);
                                    }
                                } else if (z == 1) {
                                    icon = "nav_posicio" + String.valueOf(i);
                                    int resPoint = getResources().getIdentifier(icon, "drawable", packageName);
                                    markerOptions = new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(resPoint)).visible(true);
                                    marker = map.addMarker(markerOptions);
                                    routeMarkers.add(marker);
                                }
                                // z equals the last array index only for the final pair, so the
                                // end marker goes on the last point of the last stage.
                                if (i == stageArray.length() - 1 && z == stageArrayPoints.length() - 1 && !endTrackPoint) {
                                    markerOptions = new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.resource_rutafinal)).visible(true);
                                    marker = map.addMarker(markerOptions);
                                    routeMarkers.add(marker);
                                }
                            }
                            Log.i("navigatorRoutePoints", "navigatorRoutePoints:" + navigatorRoutePoints.toString());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The summary comes from the first element of the "general" array. getString raises
            // JSONException for a missing key, and because all four labels are set after every
            // field is read, one missing field leaves all four unchanged.
            if (event.directionsObject != null)
            try {
                JSONArray generalArray = event.directionsObject.getJSONArray("general");
                JSONObject generalObject = generalArray.getJSONObject(0);
                if (generalObject != null) {
                    String distanceJsonString = generalObject.getString("distance");
                    String distance = "";
                    if (distanceJsonString != null) {
                        // The raw distance is parsed as a number and formatted by UnitConverter
                        // into metres or kilometres.
                        distance = UnitConverter.getMetersAndKilometersFromDistance(Double.parseDouble(distanceJsonString));
                    }
                    String time = generalObject.getString("time");
                    if (time == null) {
                        time = "";
                    }
                    String slopes = generalObject.getString("slopes");
                    if (slopes == null) {
                        slopes = "";
                    }
                    String lifts = generalObject.getString("lifts");
                    if (lifts == null) {
                        lifts = "";
                    }
                    textDistance.setText(distance);
                    textTime.setText(time);
                    textSlopes.setText(slopes);
                    textLifts.setText(lifts);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String nameOrigen;
            String nameDesti;
            // Demo mode shows the example place names instead of the origin and destination the
            // user chose.
            if (Globalvariables.isNavigatorDemo()) {
                nameOrigen = Globalvariables.getexampleSourceName();
                nameDesti = Globalvariables.getexampleDestName();
            } else {
                nameOrigen = Globalvariables.getNameorigen();
                nameDesti = Globalvariables.getNamedesti();
            }
            textOrigen.setText(nameOrigen);
            textDesti.setText(nameDesti);
            // Draws the polylines for the points collected above. This always happens, even when
            // the JSON could not be read.
            paintTrack();
        }
    }

    /**
     * Stores each new fix, even when the fragment is inactive, so onMapReady and the buttons see
     * the latest position. When active, it moves the camera according to mapMode and shows the
     * name of the nearest slope or lift, or the off-track text.
     */
    @Subscribe
    public void updateCurrentLocationAndSlope(EventBusEvents.UpdateCurrentLocation event) {
        Log.i(LOG_TAG, "updateCurrentLocationAndSlope");
        myLocation = event.myLocation;
        if (isFragmentActive) {
            if (map != null && myLocation != null) {
                if (mapMode == MAP_MODE_FOLLOW_GPS) {
                    activateGpsFollowing(myLocation);
                } else if (mapMode == MAP_MODE_FOLLOW_GPS_HEADING) {
                    activateGpsFollowingHeading(myLocation);
                }
                // Turns on the map's own location layer once a fix and the map are both available.
                // The built-in my-location button stays disabled from onMapReady.
                map.setMyLocationEnabled(true);
            }

            Log.i(LOG_TAG, "Current location is:" + myLocation);

            if (isFragmentActive) {
                Log.i(LOG_TAG, "showCurrentSlope");
                if (myLocation != null) {
                    // Finds the segment nearest to the user. isLineSegment is given the best
                    // distance so far, and a segment wins only if its result is strictly smaller.
                    // The search starts at 50 m, so nothing farther than that can be picked.
                    // Example: segments at 80 m, 30 m and 40 m leave 30 m and that segment's piste
                    // id.
                    PointSegment puntPistaMesPropera = new PointSegment(myLocation.getLatitude(), myLocation.getLongitude());
                    int idPistaPropera = 0;
                    double distanciaMinima = 50;  // número empíric (en metres)

                    for (int i = 0; i < event.arraySlopesLiftsSegments.size(); i++) {
                        double distanciaActual;
                        distanciaActual = NavigatorHelper.isLineSegment(event.arraySlopesLiftsSegments.valueAt(i), distanciaMinima, puntPistaMesPropera);
                        if (distanciaActual < distanciaMinima) {
                            distanciaMinima = distanciaActual;
                            idPistaPropera = event.arraySlopesLiftsSegments.valueAt(i).getA().getIdPiste();
                        }
                    }

                    // Still at 50 m means no segment came closer, so the user is reported off
                    // track.
                    if (distanciaMinima >= 50) {
                        textNomPista.setText(getString(R.string.TRACK_TYPE_OFFTRACK));
                        textNomPista.setVisibility(View.VISIBLE);  // la hacemos visible
                    } else {
                        ItemPOI pista;
                        boolean found = false;
                        // Looks up the name of the winning piste id. An item with no name hides
                        // the label, and no matching item leaves the label as it was.
                        for (int i = 0; !found && i < event.arraySlopesLifts.size(); i++) {
                            pista = event.arraySlopesLifts.get(i);

                            if (pista.getId() == idPistaPropera) {
                                String slopeName = pista.getName();
                                if (slopeName != null && !slopeName.isEmpty()) {
                                    textNomPista.setText(slopeName);
                                    textNomPista.setVisibility(View.VISIBLE);  // la hacemos visible
                                } else {
                                    textNomPista.setVisibility(View.GONE);  // la hacemos invisible
                                }
                                found = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs the map interaction for this session: a click selects the nearest slope or lift,
     * POI markers are added, a marker click opens details, and the slope and lift lines are drawn.
     * It calls map directly, so it must only arrive after onMapReady has set map.
     */
    @Subscribe
    public void configureNavigatorUi(EventBusEvents.SetNavigatorUi event) {
        Log.i(LOG_TAG, "configureNavigatorUi");
        // Final locals so the anonymous listeners below can capture the event's lists after this
        // method returns.
        final SparseArray<Segment> arraySlopesLiftsSegments = event.arraySlopesLiftsSegments;
        final ArrayList<ItemPOI> arraySlopesLifts = event.arraySlopesLifts;
        final ArrayList<ItemLine> slopeLiftsLines = event.slopeLiftsLines;
        ItemPOI itemPOI;
        int i;

        // MapClickListener
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            // A click switches the camera to static and undoes the previous selection. It then
            // finds the slope or lift segment nearest the click within DISTANCIA_MINIMA and
            // highlights it, with an info marker at the click point.
            @Override
            public void onMapClick(LatLng clickedPoint) {
                changeMapGpsFollowingMode(MAP_MODE_STATIC);
                resetSlopeLiftSelection();
                pistaSeleccionada = new ItemLine();
                nearestPoint = new ItemPisteNode();

                double distanciaActual;
                // Each segment wins only if it beats the best distance so far, which starts at
                // DISTANCIA_MINIMA metres. The winning segment's start node becomes nearestPoint,
                // later used as the item's position.
                double distanciaMinima = DISTANCIA_MINIMA;  // número empíric (en metres)
                Segment segment;

                PointSegment puntClicat = new PointSegment(clickedPoint.latitude, clickedPoint.longitude);
                int i;
                // Segments are read through keyAt, so sparse keys are handled. The order follows
                // the keys.
                for (i = 0; i < arraySlopesLiftsSegments.size(); i++) {
                    segment = arraySlopesLiftsSegments.get(arraySlopesLiftsSegments.keyAt(i));
                    distanciaActual = NavigatorHelper.isLineSegment(segment, distanciaMinima, puntClicat);

                    if (distanciaActual < distanciaMinima) {
                        distanciaMinima = distanciaActual;
                        idPistaClicada = segment.getA().getIdPiste();
                        nearestPoint = segment.getA();
                    }
                }
                // only select a slope or lift if the click is close enough to it
                double distanceLocationClick = Utils.distanceBetween(clickedPoint.latitude, clickedPoint.longitude, nearestPoint.getLat(), nearestPoint.getLon());
                // A second check in metres, from the click to the start node of the chosen
                // segment. Beyond 200 m nothing is selected.
                if (distanceLocationClick < 200) {
                    for (i = 0; i < slopeLiftsLines.size(); i++) {
                        if (slopeLiftsLines.get(i).getIdPista() == idPistaClicada) {
                            pistaSeleccionada = slopeLiftsLines.get(i);
                            // Highlight colour, raised z-index and doubled width.
                            // resetSlopeLiftSelection restores the original colour and halves the
                            // width, so each selection must be undone exactly once.
                            pistaSeleccionada.line.setColor(getResources().getColor(R.color.highlight_slope));
                            pistaSeleccionada.line.setZIndex(3);
                            pistaSeleccionada.line.setVisible(true);

                            float initialWidth = pistaSeleccionada.line.getWidth();
                            pistaSeleccionada.line.setWidth(initialWidth * 2);

                            ItemPOI installation = getPoiItemById(arraySlopesLifts, idPistaClicada);
                            if (installation != null) {
                                String markerTitle;
                                BitmapDescriptor myIconN;
                                int stateInt = installation.getState();
                                markerTitle = installation.getName();
                                // When the app has a navigator and opening state is considered, a
                                // closed item (state 0) gets a closed suffix in the marker title.
                                if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))) {
                                    if (Globalvariables.isConsiderOpeningState() && stateInt == 0) {
                                        markerTitle = markerTitle + " (" + getString(R.string.closed) + ")";
                                    }
                                }
                                myIconN = BitmapDescriptorFactory.fromResource(R.drawable.poi_selected_trans);
                                markerPistaSeleccionada = map.addMarker(new MarkerOptions().position(clickedPoint).title(markerTitle).icon(myIconN));
                                // Replaces the info window adapter and click listener on every
                                // selection, so the popup reflects this installation's state and
                                // opens this installation's details.
                                map.setInfoWindowAdapter(new PopupAdapter(LayoutInflater.from(getActivity().getApplicationContext()), stateInt));
                                map.setOnInfoWindowClickListener(new PopupListener(installation));
                                markerPistaSeleccionada.showInfoWindow();
                            }
                            // Only the first line with the clicked id is highlighted.
                            break;
                        }
                    }
                }
            }
        });
        // Adds each POI as a half-transparent marker. When a fix is known, the POI's straight-line
        // distance from the user is stored on the item, truncated to whole units.
        for (i = 0; i < event.arrayPois.size(); i++) {
            itemPOI = event.arrayPois.get(i);
            double itemLat = itemPOI.getLat();
            double itemLon = itemPOI.getLon();
            if (myLocation != null) {
                itemPOI.setDistance((long) Utils.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), itemLat, itemLon));
            }
            if (map != null) {
                Marker marker;
                BitmapDescriptor iPoiIcon = BitmapDescriptorFactory.fromResource(itemPOI.getTypeResource());
                marker = map.addMarker(new MarkerOptions().alpha(0.5f).position(new LatLng(itemLat, itemLon)).icon(iPoiIcon));
                markerPOI.put(marker, itemPOI);
            }
        }
        // Returning true consumes every marker click, so the map does not run its default click
        // behaviour. POI markers open their details. The selected-slope marker opens the details
        // of the clicked slope or lift, placed at the nearest route node rather than its stored
        // position.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (markerPOI.containsKey(marker)) {
                    ItemPOI itemPoi = markerPOI.get(marker);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showOnMap", false);
                    // The navigation state is reset to 0 before leaving for the details screen.
                    Globalvariables.setEstatNavegacio(0);

                    POIDetails fragmentPoiDetails = new POIDetails();
                    fragmentPoiDetails.setItemPoi(itemPoi);
                    fragmentPoiDetails.setShowHowToGet(false);
                    fragmentPoiDetails.setArguments(bundle);
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPoiDetails);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    if (marker.equals(markerPistaSeleccionada)) {
                        ItemPOI itemPoi;
                        for (int i = 0; i < arraySlopesLifts.size(); i++) {
                            itemPoi = arraySlopesLifts.get(i);

                            if (arraySlopesLifts.get(i).getId() == idPistaClicada) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("showOnMap", false);
                                bundle.putBoolean("accessFromNavigatorMap", true);
                                Globalvariables.setEstatNavegacio(0);

                                // Overwrites the item's coordinates with the clicked segment's
                                // start node. The item object is shared with arraySlopesLifts, so
                                // this change stays on the list.
                                itemPoi.setLat(nearestPoint.getLat());
                                itemPoi.setLon(nearestPoint.getLon());
                                POIDetails fragmentPoiDetails = new POIDetails();
                                fragmentPoiDetails.setArguments(bundle);
                                fragmentPoiDetails.setShowHowToGet(false);
                                fragmentPoiDetails.setItemPoi(itemPoi);
                                FragmentTransaction ft = mainFM.beginTransaction();
                                ft.replace(R.id.main_container, fragmentPoiDetails);
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        }
                    }
                }
                // Any other marker, including the route markers, is consumed without action.
                return true;
            }
        });
        // Draws every slope and lift line and stores the returned Polyline on its ItemLine. The
        // click handler and resetSlopeLiftSelection change these stored lines.
        for (i = 0; i < slopeLiftsLines.size(); i++) {
            if (map != null) {
                if (slopeLiftsLines.size() > 0) {
                    slopeLiftsLines.get(i).line = map.addPolyline(slopeLiftsLines.get(i).lineOptions);
                }
            }
        }
    }

    /**
     * Linear search that returns the first item with the given id, or null when none matches.
     */
    public ItemPOI getPoiItemById(ArrayList<ItemPOI> poiItemArray, int itemId){
        ItemPOI poi;
        for(int i=0; i < poiItemArray.size(); i++){
            poi = poiItemArray.get(i);
            if (poi.getId()==itemId)
                return poi;
        }
        return null;
    }

    /**
     * Takes every route polyline off the map before clearing the list, so a redraw never leaves
     * old lines behind.
     */
    private void clearPolylines() {
        for (int i = 0; i < routePolylines.size(); i++) {
            routePolylines.get(i).remove();
        }
        routePolylines.clear();
    }

    /**
     * Takes every route marker off the map and forgets it. The POI markers and the selected-slope
     * marker are not affected.
     */
    private void clearMarkers() {
        for (int i = 0; i < routeMarkers.size(); i++) {
            routeMarkers.get(i).remove();
        }
        routeMarkers.clear();
    }

    /**
     * Moves the camera at once, without animation, keeping the current mapZoom. It does nothing
     * before onMapReady has set map.
     */
    private void setMapCenterTo(double lat, double lon) {
        if (map != null)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), mapZoom));
    }

    /**
     * Draws the whole route in one colour. Each pair of consecutive points gets a wide base line,
     * plus a narrow difficulty line when the end point has a colour. Example: 5 route points give
     * 4 segments, so 4 to 8 polylines. Fewer than 2 points draw nothing.
     */
    public void paintTrack() {
        if (isFragmentActive) {
            clearPolylines();

            routePolylines.clear();
            // The list was just emptied by clearPolylines, so this clear has no further effect.
            for (int i = 0; i < navigatorRoutePoints.size() - 1; i++) {
                Polyline mainPolyline;
                LatLng src = navigatorRoutePoints.get(i);
                LatLng dest = navigatorRoutePoints.get(i + 1);

                PolylineOptions mainPolylineOptions = new PolylineOptions().add(
                        new LatLng(src.latitude, src.longitude),
                        new LatLng(dest.latitude, dest.longitude))
                        .width(15).color(Color.parseColor("#AAff00ff"));
                // Requires map to be set.
                mainPolyline = map.addPolyline(mainPolylineOptions);

                // add to routePolylinesArray
                routePolylines.add(mainPolyline);
                // if the point has a difficulty colour, draw it on top of the route
                if (difficultyHashMap.get(dest) != null) {
                    // Same z-index and width as the overlay in redrawTracks, so both redraws look
                    // alike.
                    Polyline difficultyPolyline;
                    PolylineOptions differencePolylineOptions = new PolylineOptions().add(
                            new LatLng(src.latitude,
                                    src.longitude),
                            new LatLng(dest.latitude,
                                    dest.longitude))
                            .width(5)
                            .color(difficultyHashMap.get(dest))
                            .zIndex(1001);
                    difficultyPolyline = map.addPolyline(differencePolylineOptions);
                    // add to routePolylinesArray
                    routePolylines.add(difficultyPolyline);
                }
            }
        }
    }

    /**
     * Lets the user resize the directions panel by flinging on the drag bar. Each fling moves one
     * step between bottom (panel hidden), center (weight 1, shares space) and top (weight 0 with
     * MATCH_PARENT, fills the space).
     */
    private void setDraggableBar() {
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Looked up on every fling, through the cached view.
                final View expandable_list = view.findViewById(R.id.expandable_list_layout);

                // Screen y grows downward, so a smaller end y means an upward fling. Example: a
                // move from y = 400 to y = 320 is 80 px, above the 50 px threshold, so it counts
                // as up.
                if (Math.abs(e2.getY() - e1.getY()) > SWIPE_THRESHOLD_Y) {
                    // The direction is taken from the movement between the start and end points.
                    if (e2.getY() < e1.getY()) {  //up
                        // Up: center goes to top, bottom goes to center, and top stays where it
                        // is.
                        if (dragBarPosition.equals("center")) {
                            dragBarPosition = "top";
                            expandable_list.setVisibility(View.VISIBLE);
                            TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.MATCH_PARENT, 0);
                            expandable_list.setLayoutParams(params);
                        } else if (dragBarPosition.equals("bottom")) {
                            dragBarPosition = "center";
                            expandable_list.setVisibility(View.VISIBLE);
                            TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.MATCH_PARENT, 1);
                            expandable_list.setLayoutParams(params);
                        }
                    } else { // down (y graphic reference change)
                        // Down: center goes to bottom and hides the panel, top goes to center, and
                        // bottom stays where it is.
                        if (dragBarPosition.equals("center")) {
                            dragBarPosition = "bottom";
                            expandable_list.setVisibility(View.GONE);
                        } else if (dragBarPosition.equals("top")) {
                            dragBarPosition = "center";
                            expandable_list.setVisibility(View.VISIBLE);
                            TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.MATCH_PARENT, 1);
                            expandable_list.setLayoutParams(params);
                        }
                    }
                }
                return false;
            }
        });
        // Touch events on the bar go to the gesture detector, and its result tells the bar whether
        // the event was consumed.
        view.findViewById(R.id.draggable_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Wires the map overlay buttons: the layer switch, return to the resort, find me, replay the
     * spoken indications and recalculate. It also sets the find-me icon to match the current mode.
     * It needs view to be inflated.
     */
    public void setButtons() {
        // Botones de accion
        ImageView buttonLayers = (ImageView) view
                .findViewById(R.id.buttonLayers);
        buttonLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    // The map type changes only when Google Play services report success. Order:
                    // satellite, normal, terrain, satellite. Any other type is left unchanged.
                    if (GooglePlayServicesUtil
                            .isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                        if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        } else if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        } else if (map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
                            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        }
                    }
                }
            }
        });

        ImageView buttonReturnCenter = (ImageView) view
                .findViewById(R.id.buttonMyEnterPosition);
        buttonReturnCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMapGpsFollowingMode(MAP_MODE_STATIC);
                // The resort coordinates come from preferences as strings, and "0.0" is used when
                // none is stored. Pressing this button also stops any camera following.
                double resortLat = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLat", "0.0"));
                double resortLon = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLng", "0.0"));
                setMapCenterTo(resortLat, resortLon);
            }
        });

        ImageView buttonFindMe = (ImageView) view
                .findViewById(R.id.buttonMyPosition);
        buttonFindMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a known fix. Each press advances the follow mode one step and centres the
                // map once. Later location updates move the camera according to the new mode.
                if (myLocation != null) {
                    changeMapGpsFollowingMode(-1);  // cycle to the next following mode
                    setMapCenterTo(myLocation.getLatitude(), myLocation.getLongitude());
                }
            }
        });

        ImageView btnSpeak = (ImageView) view.findViewById(R.id.button_speak);
        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the service to replay the indications. The fragment only sends the order.
                Intent serviceIntent = new Intent(getActivity().getApplicationContext(), NavigatorService.class);
                serviceIntent.putExtra("order", "playIndicationsFromReplay");
                activity.startService(serviceIntent);
            }
        });

        // Sets the current fix as the new origin, named as the current location, and asks the
        // service to recalculate. The new route comes back as events. The zoom is saved first so
        // the redraw keeps it.
        ImageView btnRecalcular = (ImageView) view.findViewById(R.id.button_recalculate);
        btnRecalcular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapZoom = map.getCameraPosition().zoom;
                if (myLocation != null) {
                    Globalvariables.setLatorigen(myLocation.getLatitude());
                    Globalvariables.setLonorigen(myLocation.getLongitude());
                    Globalvariables.setNameOrigen(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION));

                    Intent serviceIntent = new Intent(getActivity().getApplicationContext(), NavigatorService.class);
                    serviceIntent.putExtra("order", "recalculate");
                    activity.startService(serviceIntent);
                }
            }
        });

        // Gives the find-me button the icon for the starting mode.
        setMapModeIcon();
    }

    /*
     * Checks current map gps following mode. The possible values are:
     *  MAP_MODE_STATIC
     *  MAP_MODE_FOLLOW_GPS
     *  MAP_MODE_FOLLOW_GPS_HEADING
     */
    private void changeMapGpsFollowingMode(int newMode) {
        // Any mode other than -1 is set as given. -1 advances the cycle static, follow, follow
        // with heading, static. The icon is refreshed in both cases.
        if (newMode != -1)
            mapMode = newMode;
        else {
            switch (mapMode) {
                case MAP_MODE_STATIC:
                    mapMode = MAP_MODE_FOLLOW_GPS;
                    break;
                case MAP_MODE_FOLLOW_GPS:
                    mapMode = MAP_MODE_FOLLOW_GPS_HEADING;
                    break;
                case MAP_MODE_FOLLOW_GPS_HEADING:
                    mapMode = MAP_MODE_STATIC;
                    break;
            }
        }
        setMapModeIcon();
    }

    /*
     * Sets icon according to the value of mapMode constant:
     * MAP_MODE_STATIC
     * MAP_MODE_FOLLOW_GPS
     * MAP_MODE_FOLLOW_GPS_HEADING
     */
    private void setMapModeIcon() {
        ImageView buttonFindMe = (ImageView) view
                .findViewById(R.id.buttonMyPosition);
        // A mode value outside the three constants leaves the background unchanged.
        switch (mapMode) {
            case MAP_MODE_STATIC:
                buttonFindMe.setBackgroundResource(R.drawable.button_findme1);
                break;
            case MAP_MODE_FOLLOW_GPS:
                buttonFindMe.setBackgroundResource(R.drawable.button_findme2);
                break;
            case MAP_MODE_FOLLOW_GPS_HEADING:
                buttonFindMe.setBackgroundResource(R.drawable.button_findme3);
                break;
        }
    }

    /**
     * Configures the map on its first delivery: satellite view, centred on the stored resort,
     * built-in location button off. If a resort area exists and the last fix lies inside its
     * polygon, heading-follow mode starts. Then the service is started with the navigator
     * notification type.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(LOG_TAG, "onMapReady");
        // Only the first delivered map is configured, so a repeated callback keeps the user's type
        // and camera.
        if (map == null) {
            Log.i(LOG_TAG, "Map == null");
            map = googleMap;

            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

            double resortLat = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLat", "0.0"));
            double resortLon = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLng", "0.0"));

            setMapCenterTo(resortLat, resortLon);

            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

        if (map != null) {
            Log.i(LOG_TAG, "Map != null");
            // An area id of 0 means no resort area is stored, and the geofence check is skipped.
            int resortAreaId = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getResortAreaId();
            if (resortAreaId != 0) {
                PoligonGeofence resortGeofence = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getResortAreaNodes(resortAreaId);
                // Both a fix and a point-in-polygon match are needed. Otherwise the camera mode
                // stays as it was.
                if (myLocation != null &&
                        PoligonGeofenceHelper.pointIsInRegion(myLocation.getLatitude(), myLocation.getLongitude(),
                                resortGeofence.getmLatLngArray())) changeMapGpsFollowingMode(MAP_MODE_FOLLOW_GPS_HEADING);
            }

            Intent serviceIntent = new Intent(getActivity().getApplicationContext(), NavigatorService.class);
            serviceIntent.putExtra("notificationType", "navigator");
            activity.startService(serviceIntent);
        } else {
            view.findViewById(R.id.buttonLayers).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the details of the installation captured at selection time when its info window is
     * clicked.
     */
    class PopupListener implements GoogleMap.OnInfoWindowClickListener {
        ItemPOI itemPOI = null;

        PopupListener(ItemPOI itemPOI) {
            this.itemPOI = itemPOI;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            // The last alternative is the has_navigator flag alone, so details open whenever that
            // resource parses as true, whatever the opening state. When it is false, the click
            // does nothing.
            if(Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && itemPOI.getState() != 0 || Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && !Globalvariables.isConsiderOpeningState() || Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))) {
                POIDetails fragmentPoiDetails = new POIDetails();
                Bundle bundle = new Bundle();
                bundle.putBoolean("showOnMap", false);
                fragmentPoiDetails.setItemPoi(itemPOI);
                fragmentPoiDetails.setArguments(bundle);
                FragmentTransaction ft = mainFM.beginTransaction();
                ft.replace(R.id.main_container, fragmentPoiDetails);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    /**
     * Draws the contents of the selected-slope info window from the marker title, with a closed or
     * info icon chosen from the state passed in.
     */
    class PopupAdapter implements GoogleMap.InfoWindowAdapter {
        LayoutInflater inflater = null;
        int state = 1;

        PopupAdapter(LayoutInflater inflater, int state) {
            this.inflater = inflater;
            this.state = state;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, and the map then asks getInfoContents
            // for the inner content.
            return (null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            View popup = inflater.inflate(R.layout.marker_info_window, null);

            TextView infoTitle = (TextView) popup.findViewById(R.id.title);
            infoTitle.setText(marker.getTitle());

            ImageView infoIcon = (ImageView) popup.findViewById(R.id.icon);
            // The closed icon needs all three: navigator enabled, opening state considered, and
            // state 0. Every other case gets the info icon.
            if (Boolean.parseBoolean(context.getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && state==0) {
                infoIcon.setImageResource(R.drawable.icon_closed);
            } else {
                infoIcon.setImageResource(R.drawable.icon_info);
            }
            return (popup);
        }
    }

    /**
     * Undoes the highlight made by the map click: restores the line's own colour, halves the width
     * doubled at selection, and removes the info marker. If there is no stored line, the marker is
     * not removed either.
     */
    public void resetSlopeLiftSelection() {
        if (pistaSeleccionada != null && pistaSeleccionada.line != null) {
            float initialWidth = pistaSeleccionada.line.getWidth();
            pistaSeleccionada.line.setColor(pistaSeleccionada.getColor());
            pistaSeleccionada.line.setWidth(initialWidth / 2);

            if (markerPistaSeleccionada != null)
                markerPistaSeleccionada.remove();
        }
    }

    /**
     * Animates the camera to the fix at zoom 15 without changing the bearing. mapZoom is set too,
     * so later re-centring keeps this zoom.
     */
    private void activateGpsFollowing(Location location) {
        mapZoom = 15;
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(mapZoom).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.animateCamera(cameraUpdate);
    }

    /**
     * Same as activateGpsFollowing, but the camera also turns to match the compass. Example:
     * currentHeading -90 gives bearing 90, so the map faces east.
     */
    private void activateGpsFollowingHeading(Location location) {
        mapZoom = 15;
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(mapZoom)
                .bearing(-currentHeading)
                .build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.animateCamera(cameraUpdate);
    }

    /**
     * Keeps the latest reading of each sensor. Once both exist, they are combined into a rotation
     * matrix and an azimuth, which gives the heading for the camera and is posted on the EventBus.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mGravity = event.values;
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = event.values;
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // getRotationMatrix returns false for unusable readings, for example during free fall,
            // and then the previous heading is kept.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
                    mGeomagnetic);
            if (success) {
                float azimut[] = new float[3];
                SensorManager.getOrientation(R, azimut);
                // The azimuth in radians is converted to degrees and negated. Example: azimuth
                // 1.5708 gives about -90.
                currentHeading = -azimut[0] * 180 / 3.14159f;
                EventBus.getDefault().post(new EventBusEvents.SetCurrentHeading(currentHeading));
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Unregisters both sensors so compass updates stop while the fragment is paused, and forwards
     * the pause to the MapView.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        mapView.onPause();
    }

    /**
     * Destroys the MapView and drops the cached view, so the next onCreateView inflates a new
     * layout and map.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        view = null;
    }

    /**
     * Registering twice with the same listener routes both sensor streams to onSensorChanged,
     * where they are told apart by sensor type.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        mSensorManager.registerListener(this, magneticSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, accelerometerSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Forwards low-memory calls to the MapView, as its lifecycle requires.
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Lets the MapView save its own state into the fragment's bundle. onCreateView hands the
     * bundle back to mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
