/*
 * Shows a resort map fragment that loads slopes, lifts, routes, POIs and shops through the
 * database helpers in onCreate, draws them once the Google map is ready, and lets the user tap
 * near a slope or lift to highlight it and open its details. onMapReady runs carregarMapa to store
 * and center the map, then puDataInMap to start drawing, then wires the buttons and marker clicks.
 * The line-drawing tasks build polylines on a background thread and add them to the map on the
 * main thread. slopeLiftsLines, arraySlopesLiftsSegments and the two marker maps are shared by
 * drawing, tap selection and detail navigation. Sensor readings give a compass heading, and
 * location events from EventBus move the camera according to a three-state follow mode that a
 * button cycles.
 */
package com.syrivan.skitudelibrary.Maps;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.POIs.ItemLine;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.POIs.ItemPiste;
import com.syrivan.skitudelibrary.POIs.ItemPisteNode;
import com.syrivan.skitudelibrary.POIs.POIDetails;
import com.syrivan.skitudelibrary.POIs.PointSegment;
import com.syrivan.skitudelibrary.POIs.Segment;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeConstants;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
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
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registered as the map-ready callback through mapView.getMapAsync and as the sensor listener in
 * onResume. The lifecycle overrides forward to mapView because a MapView needs its host to pass
 * those calls on.
 */
public class ResortMap extends SkitudeFragment implements OnMapReadyCallback, SensorEventListener {

    /**
     * Inflated once in onCreateView and returned as is on later calls, so the map set up the first
     * time is kept.
     */
    protected View view;

    protected MapView mapView;

    protected TabHost tabs;

    /**
     * Camera behaviour on location updates. Static leaves the camera alone, follow GPS recenters
     * on each fix, and follow heading also rotates to currentHeading. The find-me button cycles 1
     * → 2 → 3 → 1.
     */
    private static final int MAP_MODE_STATIC = 1;
    private static final int MAP_MODE_FOLLOW_GPS = 2;
    private static final int MAP_MODE_FOLLOW_GPS_HEADING = 3;

    private Bundle bundle;

    /** Filter */
    protected boolean filterShops;
    /**
     * Filter flags read from the arguments in onCreate. Each flag picks which data is loaded there
     * and which draw methods puDataInMap runs. Slopes/lifts and POIs share one branch, so either
     * flag loads and draws both.
     */
    protected boolean filterPois;
    protected boolean filterSlopesLifts;
    protected boolean filterActivities;
    /**
     * Picks the initial camera target in carregarMapa. With 1 the resort coordinates come from
     * preferences, with 3 the lat/lon from the arguments are kept, and any other value (0 when
     * absent) also keeps lat/lon but refreshes myLocation.
     */
    private int position;

    /**
     * Null until onMapReady. carregarMapa assigns it only once, and the drawing and listener
     * methods read it from here.
     */
    protected GoogleMap map;

    /**
     * Base zoom for setMapCenterTo. The GPS-follow modes use zoom + 2, which is 16 with the
     * default of 14.
     */
    protected int zoom = 14;

    /**
     * Declaracio de markerPOI, mapa que conte els markers i el seu ItemPOI
     * */
    protected Map<Marker, ItemPOI> markerPOI = new ConcurrentHashMap<>();
    /**
     * Maps each shop marker to its item so the marker click listener can open its details. It is
     * filled only by drawShopsOnMap.
     */
    private Map<Marker, ItemPOI> markerEstabliment = new ConcurrentHashMap<>();

    /**
     * Declaracio dels arrays i altres coses que utilitzarem per fer servir la selector de pistes del mapa
     * */
    protected static double DISTANCIA_MINIMA = 50;

    /**
     * Map center coordinates. They default to 0 and are replaced by the arguments in onCreate or
     * by the resort preferences in activeResortCoordinates. They are also the origin for the
     * distances stored on POIs and shops.
     */
    protected Double lat = 0d;
    protected Double lon = 0d;

    /**
     * POIs drawn as markers. onCreate fills it with POIs near the last location, or with all
     * activities when filterActivities is set. The activities branch runs second, so it wins when
     * both apply.
     */
    protected ArrayList<ItemPOI> arrayPois = new ArrayList<>();
    /**
     * Shops loaded only when filterShops is set, and drawn by drawShopsOnMap.
     */
    private ArrayList<ItemPOI> arrayEstabliments = new ArrayList<>();

    /**
     * Holds both slopes and lifts. getLiftsFromDatabase receives the slope list and its result
     * replaces it. Tap selection and the marker listener look items up here by id to get a name, a
     * state and the details item.
     */
    protected ArrayList<ItemPOI> arraySlopesLifts = new ArrayList<>();

    /**
     * Flat node list for slopes, lifts and, with filterActivities, routes. makeSlopesLiftsSegments
     * only pairs neighbouring entries, so the nodes of one piste are expected to be contiguous and
     * in path order.
     */
    private List<ItemPisteNode> arraySlopesLiftsNodes = new ArrayList<>();
    /**
     * Keyed by the index of each segment's first node in arraySlopesLiftsNodes. Every map tap
     * scans all of it.
     */
    private SparseArray<Segment> arraySlopesLiftsSegments = new SparseArray<>();
    /**
     * Last known location from Globalvariables or from location events. It is null until one is
     * available.
     */
    public Location myLocation = null;
    public String titleScreen = "";

    /**
     * Lines built by drawSlopes, drawLifts and drawRoutes, all appended to this one list. An entry
     * whose line is null has not been added to the map yet. Tap selection searches it by piste id.
     */
    private ArrayList<ItemLine> slopeLiftsLines = new ArrayList<>();
    /**
     * Marker placed at the tap point for the current selection. resetSlopeLiftSelection removes
     * it, and the marker listener compares clicks against it.
     */
    private Marker markerPistaSeleccionada;
    /**
     * Line currently highlighted. Each tap replaces it with a fresh ItemLine before searching.
     */
    private ItemLine pistaSeleccionada;
    /**
     * Id of the piste nearest to the last accepted tap, and 0 before any tap. It is reused by the
     * marker click listener to find the item to open.
     */
    private int idPistaClicada = 0;
    /**
     * First node of the nearest segment. Its coordinates are copied onto the item before its
     * details open.
     */
    private ItemPisteNode nearestPoint;
    /**
     * Open installations from the real-time database, passed to both the slope and lift queries in
     * onCreate.
     */
    private Map<Integer, Integer> openInstallationsReferences;
    protected boolean accessingFromNavigator = false;
    private SensorManager mSensorManager;
    private Sensor magneticSensor;
    private Sensor accelerometerSensor;
    /**
     * Current camera-follow mode. It starts static and is changed only by
     * changeMapGpsFollowingMode.
     */
    private int mapMode = MAP_MODE_STATIC;
    /**
     * Heading in degrees computed in onSensorChanged. It is used as the camera bearing in
     * heading-follow mode.
     */
    private float currentHeading = 0f;
    /**
     * Latest accelerometer and magnetic readings. Both must be non-null before a rotation matrix
     * can be computed.
     */
    private float[] mGravity = null;
    private float[] mGeomagnetic = null;
    /**
     * Looked up lazily by showProgressBar and cached here.
     */
    private ProgressBar progressBar;
    /**
     * Captured in onCreate so the background draw tasks can read slope colors through it.
     */
    private Resources fragmentResources = null;


    /**
     * Forwarded to the MapView so it can release its caches, then passed on to the superclass.
     */
    @Override
    public final void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
        Log.i("Lifecycle", "onLowMemory()");
    }

    /**
     * Unregisters both sensors registered in onResume, so heading updates stop while the fragment
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("Lifecycle", "onPause()");
        mSensorManager.unregisterListener(this);
        mapView.onPause();
    }

    /**
     * Clears and drops the POI marker map, then destroys the MapView, matching the
     * mapView.onCreate done in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Lifecycle", "onDestroy()");
        if (markerPOI != null) {
            markerPOI.clear();
            markerPOI = null;
        }
        mapView.onDestroy();
    }

    /**
     * Registers for EventBus events so onLocationChanged receives fixes, and asks for
     * high-accuracy, high-frequency updates tagged for maps. onStop lowers them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_MAPS, SkitudeConstants.LOCATION_HIGH_INTERVAL, SkitudeConstants.LOCATION_HIGH_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY));
    }

    @Override
    public void onStop() {
        super.onStop();
        //We do not want to disable completely the location updates since other screen probally also needs to listen to them.
        //If there is no other screen listening locations, the service depends on the app last background established state
        if (PermissionsHelper.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, activity))
            EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_NORMAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
        // Pairs with the register in onStart. It runs even when the permission check skips the
        // post above.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Loads all data synchronously before the view exists, so it is ready when onMapReady draws.
     * The loads chain in order: open installations feed the slope query, slopes feed their nodes
     * and the lift query, and the node list is then extended by lifts and, for activities, routes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        checkConnectionQuality = true;
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments every filter stays false, position is 0, lat/lon stay 0 and nothing is
        // loaded or drawn.
        bundle = getArguments();

        if (bundle != null) {
            filterShops = bundle.getBoolean("filterShops");
            filterPois = bundle.getBoolean("filterPois");
            filterSlopesLifts = bundle.getBoolean("filterSlopesLifts");
            filterActivities = bundle.getBoolean("filterActivities");
            position = bundle.getInt("position");
            lat = bundle.getDouble("lat");
            lon = bundle.getDouble("lon");
            titleScreen = bundle.getString("title");
        }

        // a partir d'aquí no ens preocupem, simplement executem amb les dades que ens ha passat l'activity

        showProgressBar(true);

        // Read on the main thread here; the AsyncTasks use this reference for getColor.
        fragmentResources = getResources();

        //Register sensor SENSOR_TYPE_MAGNETIC_FIELD
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks that sensor type.
        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The season stored in preferences, defaulting to winter, selects which slopes and lifts
        // are queried.
        String selectedSeason = SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter");

        // Both slopes and lifts load when either flag is set. Nearby POIs load only when a last
        // location exists, and otherwise arrayPois stays empty.
        if (filterSlopesLifts || filterPois) {

            // Cargamos los lifts abiertos
            openInstallationsReferences = DataBaseHelperSkitudeRTDATA.getInstance(context).getOpenInstallationsFromCursor();
            // Conteniendo el lift abierto cargamos las pistas tanto las que están abiertas como las que no para mostrar las cerradas
            arraySlopesLifts = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getSlopesFromDatabase(context, selectedSeason, openInstallationsReferences);
            arraySlopesLiftsNodes = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getSlopesNodesFromDatabase(arraySlopesLifts);
            arraySlopesLifts = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getLiftsFromDatabase(context, selectedSeason, openInstallationsReferences, arraySlopesLifts);
            arraySlopesLiftsNodes = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getLiftsNodesFromDatabase(arraySlopesLifts, arraySlopesLiftsNodes);
            // These segments cover slopes and lifts only. drawRoutes rebuilds them later so that
            // route nodes appended below are included.
            arraySlopesLiftsSegments = makeSlopesLiftsSegments(arraySlopesLiftsNodes);
            myLocation = Globalvariables.getmLastLocation();
            if (myLocation != null) {
                //Cargo los POIS cercanos a la posición actual
                arrayPois = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getPoisFromDatabase(context, myLocation.getLatitude(), myLocation.getLongitude());
            }
        }

        // Routes are appended to the same node list used for slope and lift segments.
        if (filterActivities) {
            //Cargo tots els pois
            arrayPois = DataBaseHelperSkitudePois_Dynamic.getInstance(activity).getPoiActivities(activity, res);
            arraySlopesLiftsNodes = DataBaseHelperSkitudePois_Dynamic.getInstance(activity).getRoutesFromDatabase(activity, arraySlopesLifts, arraySlopesLiftsNodes);
        }

        // Shops are added into the existing arrayEstabliments, which the helper receives and
        // returns.
        if (filterShops) {
            //Cargo los shops
            arrayEstabliments = DataBaseHelperSkitudeRTDATA.getInstance(activity).getShopsFromDatabase(arrayEstabliments, activity);
        }
    }

    /**
     * Sets up the map only on the first call. Later calls return the cached view, so
     * mapView.onCreate and getMapAsync run once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.resort_map, container, false);

            mapView = (MapView) view.findViewById(R.id.mapview);
            mapView.onCreate(savedInstanceState);

            // Uses the title from the arguments when it is non-empty.
            if (titleScreen != null && !titleScreen.equals("")) getActivity().setTitle(titleScreen);

            mapView.getMapAsync(this);

            myLocation = Globalvariables.getmLastLocation();
            // For shops, the services label replaces any title set above.
            if (filterShops) {
                getActivity().setTitle(R.string.LAB_SERVICES);
            }
        }
        return view;
    }

    /**
     * Runs from onMapReady after carregarMapa has stored the map. Each branch starts background
     * line tasks and adds markers synchronously. In the slopes branch, POI markers go on after the
     * line tasks start, while the lines themselves appear only when those tasks finish.
     */
    public void puDataInMap() {
        if (filterSlopesLifts || filterPois) {
            //Dibuixar les pistes i remuntadors
            drawSlopes();
            drawLifts();
            drawPoisOnMap(); //Els cubells els hi tinc que pinter al final de tot perque es pintin a sobre de polilinies
        }

        if (filterActivities) {
            drawPoisOnMap();
            setOnClickActionsPois();
            drawRoutes();
        }

        if (filterShops) {
            drawShopsOnMap();
        }
    }

    /**
     * Animates to the fix at zoom + 2. Bearing is not set, so it stays at the builder default of 0
     * and the map is turned north up.
     */
    private void activateGpsFollowing(Location myLocation) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))      // Sets the center of the map to mostRecentLocation
                .zoom(zoom + 2)
                .build();                   // Creates a CameraPosition from the builder
        CameraUpdate mMapCenter = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.animateCamera(mMapCenter);
    }

    /**
     * Same as activateGpsFollowing, but rotates the camera to the latest sensor heading.
     */
    private void activateGpsFollowingHeading(Location myLocation) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))      // Sets the center of the map to mostRecentLocation
                .zoom(zoom + 2)
                .bearing(currentHeading)    // Sets the orientation of the camera to the current heading
                .build();                   // Creates a CameraPosition from the builder
        CameraUpdate mMapCenter = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.animateCamera(mMapCenter);
    }

    /**
     * Both sensors are needed together: onSensorChanged computes a heading only after each has
     * delivered at least one reading.
     */
    @Override
    public void onResume() {
        Log.i("Lifecycle", "onResume()");
        super.onResume();
        mapView.onResume();
        //necessary to process sensor changes to calculate heading.
        mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Wires the three map buttons. It is called from onMapReady, so view is already inflated by
     * then.
     */
    public void setButtons() {
        ImageView buttonLayers = (ImageView) view.findViewById(R.id.buttonLayers);
        // Cycles satellite → normal → terrain → satellite. Any other map type is left unchanged,
        // and nothing happens while the map is null or Play services are unavailable.
        buttonLayers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Check if we were successful in obtaining the map.
                if (map != null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                    // The Map is verified. It is now safe to manipulate the map.
                    if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    } else if (map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }
            }
        });

        ImageView buttonReturnCenter = (ImageView) view.findViewById(R.id.buttonMyEnterPosition);
        buttonReturnCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces static mode first, so later location events do not pull the camera away
                // from the resort center.
                changeMapGpsFollowingMode(MAP_MODE_STATIC);
                activeResortCoordinates();
                // Resets to the stored resort coordinates and moves the camera there.
                setMapCenterTo(lat, lon);
            }
        });

        ImageView buttonFindMe = (ImageView) view.findViewById(R.id.buttonMyPosition);
        buttonFindMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//               We send -1 considering that this buttons changes mapMode clicking repetitively
                changeMapGpsFollowingMode(-1);
                // Centers once right away from the stored location, even when the cycle lands back
                // on static. Further moves come from onLocationChanged in the follow modes.
                myLocation = Globalvariables.getmLastLocation();
                if (myLocation != null) setMapCenterTo(myLocation.getLatitude(), myLocation.getLongitude());
            }
        });

    }

    /**
     * An explicit mode is stored directly, and -1 advances the cycle. Pressing find-me three times
     * from static gives follow, follow with heading, then static. The find-me background is then
     * set to match. Any other value is stored as given and leaves the icon unchanged.
     */
    private void changeMapGpsFollowingMode(int intMapMode) {
        if (intMapMode != -1) mapMode = intMapMode;
        else switch (mapMode) {
            case MAP_MODE_STATIC:
                mapMode = MAP_MODE_FOLLOW_GPS;
                break;
            case MAP_MODE_FOLLOW_GPS:
                mapMode = MAP_MODE_FOLLOW_GPS_HEADING;
                break;
            case MAP_MODE_FOLLOW_GPS_HEADING:
                mapMode = MAP_MODE_STATIC;
                break;
            default:
                break;
        }

        ImageView buttonFindMe = (ImageView) view.findViewById(R.id.buttonMyPosition);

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
            default:
                break;
        }
    }

    //configuro el mapa según el resort donde estemos, con el tipo de mapa de relieve.
    public void carregarMapa(GoogleMap map) {

        // Only the first map delivered is set up. Later calls with a map already stored do
        // nothing.
        if (this.map == null) {
            this.map = map;

            if (position == 1) {
                //Activem les coordenades de resort
                activeResortCoordinates();
                Log.i("Pois", "activeResortCoordinates()");
            } else if (position == 3) {
                Log.i("Pois", "POSICIO D'UN POI CONCRET");
                lat = getLat();
                lon = getLon();
            } else {
                //Obtenir coordenades actuals
                myLocation = Globalvariables.getmLastLocation();
                Log.i("Pois", "else myCurrentCoordinates()");
            }

            setMapCenterTo(lat, lon);
            this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

            // The blue location dot is enabled only with fine location permission. The built-in
            // my-location button is hidden, and the find-me button from setButtons is used
            // instead.
            if (PermissionsHelper.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, activity)) {
                map.setMyLocationEnabled(true);
            }

            this.map.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    /**
     * Jumps without animation to the base zoom. It does nothing before the map is ready.
     */
    public void setMapCenterTo(double lat, double lon) {
        Log.i("POISFRAGMENTMAP", "setMapCenterTo: ");

        CameraUpdate mMapCenter = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
        if (map != null && mMapCenter != null) {
            map.moveCamera(mMapCenter);
        }
    }

    /**
     * Builds one polyline per slope with a non-null difficulty on a background thread, then adds
     * the new lines to the map on the main thread. Slopes with a null difficulty get no line and
     * cannot be selected by tap.
     */
    private void drawSlopes() {
        new AsyncTask<Integer, Integer, ArrayList<ItemLine>>() {
            @Override
            protected ArrayList<ItemLine> doInBackground(Integer... arg0) {
                for (Map.Entry<ItemPiste, List<ItemPisteNode>> slopesWithNodes : DataBaseHelperSkitudePois_Dynamic.getInstance(context).getPistesAmbNodes().entrySet()) {

                    int alpha = 0;
                    String dificultat = slopesWithNodes.getKey().getDificultat();
                    List<ItemPisteNode> llistaNodes = slopesWithNodes.getValue();
                    ItemLine itemLine;
                    ItemPiste slope = slopesWithNodes.getKey();

                    if (dificultat != null) {

                        alpha = 255;

                        // Closed slopes (opening state 0) are faded only when the has_navigator
                        // resource reads true and opening state is considered. Alpha 38 of 255 is
                        // about 15% opacity.
                        if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && slope.getOpeningState() == 0)
                            alpha = 38;

                        int colorValue;

                        if (dificultat.equals("novice"))
                            colorValue = fragmentResources.getColor(R.color.green_slope);
                        else if (dificultat.equals("easy"))
                            colorValue = fragmentResources.getColor(R.color.blue_slope);
                        else if (dificultat.equals("intermediate"))
                            colorValue = fragmentResources.getColor(R.color.red_slope);
                        else if (dificultat.equals("freeride"))
                            colorValue = fragmentResources.getColor(R.color.freeride_slope);
                        else if (dificultat.equals("expert") || dificultat.equals("advanced"))
                            colorValue = fragmentResources.getColor(R.color.black_slope);
                        else //en el cas de unknown hi posarem el negre
                            colorValue = fragmentResources.getColor(R.color.black_slope);

                        // Keeps the difficulty color's RGB and replaces its alpha. This value is
                        // also saved on the ItemLine, so a reset after selection restores the
                        // faded or full color.
                        int alphaColorValue = Color.argb(alpha,
                                Color.red(colorValue),
                                Color.green(colorValue),
                                Color.blue(colorValue));

                        itemLine = new ItemLine();
                        itemLine.idPista = slopesWithNodes.getKey().getIdPiste();
                        itemLine.lineOptions = new PolylineOptions();
                        // Width 5 for slopes against 3 for lifts and routes. Selection doubles the
                        // current width.
                        itemLine.lineOptions.zIndex(3);
                        itemLine.lineOptions.color(alphaColorValue);
                        itemLine.lineOptions.width(5);
                        itemLine.setColor(alphaColorValue);


                        //Creem les línies de les pistes
                        for (int i = 0; i < llistaNodes.size() - 1; i++) {
                            // Each neighbouring pair is added, so interior points repeat, as in
                            // A,B,B,C. The drawn path is the same. A slope with fewer than two
                            // nodes gets an empty line.
                            ItemPisteNode nodeActual = llistaNodes.get(i);
                            LatLng latLngActual = new LatLng(nodeActual.getLat(), nodeActual.getLon());
                            ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
                            LatLng latLngSeguent = new LatLng(nodeSeguent.getLat(), nodeSeguent.getLon());

                            itemLine.lineOptions.add(latLngActual, latLngSeguent);
                        }
                        slopeLiftsLines.add(itemLine);
                    }
                }
                // Returns the shared slopeLiftsLines list, so the result also holds the lines
                // appended by the other draw tasks; those already drawn are skipped.
                return slopeLiftsLines;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemLine> result) {
                // Skips drawing when the fragment is no longer active by the time the task
                // finishes.
                if (isFragmentActive) {

                    //dibuixem les polylines a google maps
                    for (int n = 0; n < result.size(); n++) {
                        // The returned Polyline is stored back on the ItemLine, so selection can
                        // later recolor and resize it.
                        if (map != null && result.size() > 0 && result.get(n).line == null) {
                            result.get(n).line = map.addPolyline(result.get(n).lineOptions);
                        }
                    }
                    // Installs the tap listener once lines exist. Each finishing task calls it
                    // again, replacing the earlier listener with an identical one.
                    makeSlopesLiftsSegments(arraySlopesLiftsNodes);
                    configureSlopesLiftsSelection();
                }
            }
        }.execute();
    }


    /**
     * Every lift uses the black slope color, faded when closed under the same navigator condition
     * as slopes. There is no difficulty check, so every lift returned gets a line.
     */
    private void drawLifts() {
        new AsyncTask<Integer, Integer, ArrayList<ItemLine>>() {
            @Override
            protected ArrayList<ItemLine> doInBackground(Integer... arg0) {
                for (Map.Entry<ItemPiste, List<ItemPisteNode>> slopesWithNodes : DataBaseHelperSkitudePois_Dynamic.getInstance(context).getRemuntadorsAmbNodes().entrySet()) {

                    ItemPiste lift = slopesWithNodes.getKey();

                    int alpha = 255;

                    if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && lift.getOpeningState() == 0) {
                        alpha = 38;
                    }

                    // Unlike slopes, the color does not depend on any lift attribute.
                    int colorValue = fragmentResources.getColor(R.color.black_slope);
                    int alphaColorValue = Color.argb(alpha,
                            Color.red(colorValue),
                            Color.green(colorValue),
                            Color.blue(colorValue));

                    List<ItemPisteNode> llistaNodes = slopesWithNodes.getValue();

                    ItemLine itemLine = new ItemLine();
                    itemLine.idPista = lift.getIdPiste();
                    itemLine.lineOptions = new PolylineOptions();
                    itemLine.lineOptions.zIndex(3);
                    itemLine.lineOptions.width(3);
                    itemLine.lineOptions.color(alphaColorValue);
                    itemLine.setColor(alphaColorValue);


                    //Creo les linies dels remuntadors
                    for (int i = 0; i < llistaNodes.size() - 1; i++) {
                        ItemPisteNode nodeActual = llistaNodes.get(i);
                        LatLng latLngActual = new LatLng(nodeActual.getLat(), nodeActual.getLon());
                        ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
                        LatLng latLngSeguent = new LatLng(nodeSeguent.getLat(), nodeSeguent.getLon());

                        itemLine.lineOptions.add(latLngActual, latLngSeguent);
                    }
                    slopeLiftsLines.add(itemLine);
                }
                return slopeLiftsLines;

            }

            @Override
            protected void onPostExecute(ArrayList<ItemLine> result) {
                if (isFragmentActive) {
                    //dibuixo les polylines a google maps
                    for (int n = 0; n < result.size(); n++) {
                        if (map != null && result.size() > 0 && result.get(n).line == null) {
                            result.get(n).line = map.addPolyline(result.get(n).lineOptions);
                        }
                    }
                    makeSlopesLiftsSegments(arraySlopesLiftsNodes);
                    configureSlopesLiftsSelection();
                }
            }
        }.execute();
    }

    /**
     * Routes use the freeride color at alpha 125, roughly half opacity, and are never faded by
     * opening state. This task also stores the rebuilt segments, so the segment set then includes
     * the route nodes loaded in onCreate.
     */
    private void drawRoutes() {
        new AsyncTask<Integer, Integer, ArrayList<ItemLine>>() {
            @Override
            protected ArrayList<ItemLine> doInBackground(Integer... arg0) {
                for (Map.Entry<ItemPiste, List<ItemPisteNode>> Rutas : DataBaseHelperSkitudePois_Dynamic.getInstance(context).getRutesAmbNodes().entrySet()) {

                    int alpha = 125;

                    ItemPiste lift = Rutas.getKey();

                    int colorValue = fragmentResources.getColor(R.color.freeride_slope);
                    int alphaColorValue = Color.argb(alpha,
                            Color.red(colorValue),
                            Color.green(colorValue),
                            Color.blue(colorValue));

                    List<ItemPisteNode> llistaNodes = Rutas.getValue();
                    Log.i("result", "llistaNodes: " + llistaNodes.size());

                    ItemLine itemLine = new ItemLine();
                    itemLine.idPista = lift.getIdPiste();
                    itemLine.lineOptions = new PolylineOptions();
                    itemLine.lineOptions.zIndex(3);
                    itemLine.lineOptions.width(3);
                    itemLine.lineOptions.color(alphaColorValue);
                    itemLine.setColor(alphaColorValue);


                    //Creem les linies de les rutes
                    for (int i = 0; i < llistaNodes.size() - 1; i++) {
                        ItemPisteNode nodeActual = llistaNodes.get(i);
                        LatLng latLngActual = new LatLng(nodeActual.getLat(), nodeActual.getLon());
                        ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
                        LatLng latLngSeguent = new LatLng(nodeSeguent.getLat(), nodeSeguent.getLon());

                        itemLine.lineOptions.add(latLngActual, latLngSeguent);
                    }
                    slopeLiftsLines.add(itemLine);
                }
                Log.i("result", "slopeLiftsLines: " + slopeLiftsLines.size());
                return slopeLiftsLines;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemLine> result) {
                if (isFragmentActive) {
                    //dibuixem les polylines a google maps
                    for (int n = 0; n < result.size(); n++) {
                        if (map != null && result.size() > 0 && result.get(n).line == null) {
                            result.get(n).line = map.addPolyline(result.get(n).lineOptions);
                            Log.i("result", "addpolyline: ");
                        }
                    }
                    //Creem els segments entre nodes consecutius
                    arraySlopesLiftsSegments = makeSlopesLiftsSegments(arraySlopesLiftsNodes);

                    //Activem la selecció actual de slopes
                    configureSlopesLiftsSelection();
                }
            }
        }.execute();
    }

    //Mètode per a que agafi el click que fem per a no haver de tocar exactament la pista: distància del punt al segment.
    double isLineSegment(Segment line, double radius, PointSegment point) {
        // AB is the line defined by the two points (A and B) of the Segment line.
        double distance = 100000; // valor gran quan no hi ha segment
        // Projects the tap onto segment AB, treating lat/lon as plane coordinates. c1 = W·V
        // locates the projection: c1 <= 0 is before A, c1 >= c2 = |V|² is past B, and otherwise it
        // falls inside at fraction b = c1/c2. For example, with A=(0,0), B=(0,2) and P=(1,1),
        // c1=2, c2=4 and b=0.5, giving the foot (0,1) and a raw distance of 1.
        if (line != null) {

            //Vector V = (B - A)
            PointSegment v = new PointSegment(line.getB().getLat() - line.getA().getLat(), line.getB().getLon() - line.getA().getLon());

            //Vector W = (P - A)
            PointSegment w = new PointSegment(point.lat - line.getA().getLat(), point.lon - line.getA().getLon());


            //cas on C1<=0
            double c1 = dotProduct(w, v);
            double c2 = dotProduct(v, v);
            // Copies the endpoints into PointSegments so the distance helper can take them.
            PointSegment workingPoisSegmentA = new PointSegment(line.getA().getLat(), line.getA().getLon());
            PointSegment workingPoisSegmentB = new PointSegment(line.getB().getLat(), line.getB().getLon());
            if (c1 <= 0) {
                //PB = A
                distance = distance(point, workingPoisSegmentA);
            } else if (c2 <= c1) {
                //PB = B
                distance = distance(point, workingPoisSegmentB);
            } else {
                //puntClicat B = A + (C1 / C2) * V
                double b = c1 / c2;
                // Foot of the perpendicular: A moved by fraction b along V.
                PointSegment Pb = new PointSegment(line.getA().getLat() + b * v.lat, line.getA().getLon() + b * v.lon);
                distance = distance(point, Pb);
            }

            //Distance has to be multiplied by 10^4 in order to be proportional to the minimum distance that we have set.
            distance = distance * 10000;
        }
        // Returned in degrees times 10000, so the default threshold of 50 means 0.005 degrees. A
        // tap 0.001 degrees from a segment scores 10. A null segment returns 100000, which never
        // beats the threshold.
        return distance;
    }


    //Calculate the distance between two points
    double distance(PointSegment p1, PointSegment p2) {
        // Euclidean distance in degrees, with no longitude scaling by latitude, so east-west and
        // north-south offsets weigh the same.
        return Math.sqrt(Math.pow(p2.lat - p1.lat, 2) + Math.pow(p2.lon - p1.lon, 2));
    }

    //Calculate the dot product between two points
    double dotProduct(PointSegment p1, PointSegment p2) {
        // Plain two-component dot product, used by isLineSegment for its projection test.
        return p1.lat * p2.lat + p1.lon * p2.lon;
    }

    /**
     * Pairs each node with the next only when both share a piste id, so no segment joins two
     * pistes. Keys are the first node's index, which leaves gaps at boundaries: ids [7,7,7,9,9]
     * give segments at keys 0, 1 and 3. With fewer than two nodes the array is empty.
     */
    public SparseArray<Segment> makeSlopesLiftsSegments(List<ItemPisteNode> arraySlopesLiftsNodes) {

        SparseArray<Segment> arraySlopesLiftsSegments = new SparseArray<>();
        for (int i = 0; i < arraySlopesLiftsNodes.size() - 1; i++) {
            if (arraySlopesLiftsNodes.get(i).getIdPiste() == arraySlopesLiftsNodes.get(i + 1).getIdPiste()) {
                Segment segment = new Segment();
                segment.setA(arraySlopesLiftsNodes.get(i));
                segment.setB(arraySlopesLiftsNodes.get(i + 1));
                arraySlopesLiftsSegments.put(i, segment);
            }
        }
        return arraySlopesLiftsSegments;
    }

    /**
     * Needs map to be set. It replaces any earlier click listener, and each tap selects at most
     * one line.
     */
    public void configureSlopesLiftsSelection() {

        // Setting an OnMapClickListener to select the slope or lift nearest to the clicked point.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng clickedPoint) {

                //Aquí deseleccionarem l'anterior i el nou selector d'ICO

                changeMapGpsFollowingMode(MAP_MODE_STATIC);
                // Undoes the previous highlight and marker before choosing again, so at most one
                // line is highlighted at a time.
                resetSlopeLiftSelection();

                //Establim com a resetejat el set de pistes seleccionades
                pistaSeleccionada = new ItemLine();
                // If no segment beats the threshold, nearestPoint stays this fresh node and
                // idPistaClicada keeps its earlier value.
                nearestPoint = new ItemPisteNode();
                double distanciaMinima = DISTANCIA_MINIMA;
                double distanciaActual;
                Segment segment;

                //utilitzem un punt segment per gaudir de totes les funcions associades a aquesta classe
                PointSegment puntClicat = new PointSegment(clickedPoint.latitude, clickedPoint.longitude);

                // Linear scan over every segment, keeping the one with the smallest scaled
                // distance below DISTANCIA_MINIMA. Ties keep the first one found. The node stored
                // is the segment's A end, not the projected foot.
                for (int i = 0; i < arraySlopesLiftsSegments.size(); i++) {
                    segment = arraySlopesLiftsSegments.get(arraySlopesLiftsSegments.keyAt(i));
                    distanciaActual = isLineSegment(segment, distanciaMinima, puntClicat);
                    //Comprobem el punt més proper amb el que tenim guardat fins ara
                    if (distanciaActual < distanciaMinima) {
                        //actualitzem la variable de la distancia mínima amb la distanciaActual, tenim una distancia nova que es més petita
                        distanciaMinima = distanciaActual;
                        //Actualitzem la nostra pista seleccinada pel selector amb la nova pista corresponent
                        idPistaClicada = segment.getA().getIdPiste();
                        //Guardem el node més proper per a col·locar el nostre ICO informatiu
                        nearestPoint = segment.getA();
                    }
                }

                //Només seleccionem la pista si el node més proper és a menys de 200 metres del punt clicat
                if (Utils.distanceBetween(clickedPoint.latitude, clickedPoint.longitude, nearestPoint.getLat(), nearestPoint.getLon()) < 200) {

                    // This second check is in meters and measures from segment end A. A tap near
                    // the B end of a long segment can therefore fail it even when the line passes
                    // close by.
                    boolean liniaTrobada = false;

                    //Busquem la línia de la pista clicada
                    for (int i = 0; !liniaTrobada && i < slopeLiftsLines.size(); i++) {
                        // Stops at the first line with the tapped id, since only that one is
                        // highlighted.
                        ItemLine currentLine = slopeLiftsLines.get(i);
                        if (currentLine.getIdPista() == idPistaClicada) {
                            pistaSeleccionada = currentLine;
                            //Grosor = doble, color diferent i visible.
                            pistaSeleccionada.line.setColor(fragmentResources.getColor(R.color.highlight_slope));
                            pistaSeleccionada.line.setVisible(true);
                            pistaSeleccionada.line.setZIndex(2);
                            // The width is doubled from its current value, and
                            // resetSlopeLiftSelection halves it, so a slope goes from 5 to 10 and
                            // back to 5.
                            float initialWidth = pistaSeleccionada.line.getWidth();
                            pistaSeleccionada.line.setWidth(initialWidth * 2);
                            liniaTrobada = true;
                        }
                    }

                    if (liniaTrobada) {
                        //Mostrem el nom i l'estat de la instal·lació en un marker al punt clicat
                        ItemPOI selectedSlopeLift = getPoiItemById(arraySlopesLifts, idPistaClicada);

                        if (selectedSlopeLift != null) {
                            int estatPista = selectedSlopeLift.getState();
                            String nomPista = selectedSlopeLift.getName();

                            // The localized closed label is appended under the same navigator and
                            // opening-state condition used to fade lines.
                            if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && estatPista == 0)
                                nomPista += " (" + getString(R.string.closed) + ")";

                            //Creem un nou selector
                            BitmapDescriptor myIconN = BitmapDescriptorFactory.fromResource(R.drawable.poi_selected_trans);
                            markerPistaSeleccionada = map.addMarker(new MarkerOptions()
                                    .position(clickedPoint)
                                    .title(nomPista)
                                    .icon(myIconN));

                            //Afegim el PopUp
                            map.setInfoWindowAdapter(new ResortMap.PopupAdapter(LayoutInflater.from(getActivity().getApplicationContext()), estatPista));
                            // Adapter and listener are replaced on every selection, so the popup
                            // reflects this item's state and opens this item's details.
                            map.setOnInfoWindowClickListener(new ResortMap.PopupListener(selectedSlopeLift));
                            markerPistaSeleccionada.showInfoWindow();
                        }
                    }
                }
            }
        });
    }

    //Busquem un POI en una llista segons el seu Id i el retornem per a poder-lo utilitzar en la resta del codi
    public ItemPOI getPoiItemById(ArrayList<ItemPOI> poiItemArray, int itemId) {
        // Returns the first item with the id, or null when none matches or the list is empty.
        ItemPOI foundItem = null;
        for (ItemPOI cursorItem : poiItemArray)
            if (cursorItem.getId() == itemId) {
                foundItem = cursorItem;
                break;
            }
        return foundItem;
    }

    //Deselecciona la pista seleccionada: li torna el color i el gruix originals i treu el marker del mapa.
    public void resetSlopeLiftSelection() {
        // Restores the color saved when the line was built, halves the current width and removes
        // the marker. It acts only when the selection holds a drawn line.
        if (pistaSeleccionada != null && pistaSeleccionada.line != null) {
            float initialWidth = pistaSeleccionada.line.getWidth();
            pistaSeleccionada.line.setColor(pistaSeleccionada.getColor());
            pistaSeleccionada.line.setWidth(initialWidth / 2);
            markerPistaSeleccionada.remove();
        }
    }

    /**
     * One listener serves POI, selected-slope and shop markers. Returning true consumes the click,
     * so the map skips its default centering and info window for that marker.
     */
    public void setOnClickActionsPois() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // POI markers open their details directly, with showOnMap false in the arguments.
                if (markerPOI.containsKey(marker)) {
                    ItemPOI itemPoi = markerPOI.get(marker);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showOnMap", false);
                    POIDetails fragmentPoiDetails = new POIDetails();
                    fragmentPoiDetails.setItemPoi(itemPoi);
                    fragmentPoiDetails.setArguments(bundle);
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPoiDetails);
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (marker.equals(markerPistaSeleccionada)) {
                    //Busquem el poiItem de la pista clicada per a enviar-lo al fragment
                    boolean liniaTrobada = false;
                    // Starts null so the check below also covers an empty list.
                    ItemPOI newPoiItem = null;

                    // Stops at the first item whose id equals the last tapped piste id. If none
                    // matches, newPoiItem holds the last item examined, but liniaTrobada stays
                    // false and nothing opens.
                    for (int i = 0; !liniaTrobada && i < arraySlopesLifts.size(); i++) {
                        newPoiItem = arraySlopesLifts.get(i);

                        if (newPoiItem.getId() == idPistaClicada)
                            liniaTrobada = true;
                    }

                    if (liniaTrobada && newPoiItem != null) {
                        //POI details
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("showOnMap", false);

                        // Overwrites the item's coordinates with the tapped node, so the details
                        // screen receives the position picked on the map. The item in
                        // arraySlopesLifts itself changes.
                        newPoiItem.setLat(nearestPoint.getLat());
                        newPoiItem.setLon(nearestPoint.getLon());

                        POIDetails fragmentPoiDetails = new POIDetails();
                        fragmentPoiDetails.setArguments(bundle);
                        fragmentPoiDetails.setItemPoi(newPoiItem);

                        FragmentTransaction ft = mainFM.beginTransaction();
                        ft.replace(R.id.main_container, fragmentPoiDetails);
                        ft.addToBackStack(null);
                        ft.commit();
                    }

                } else if (markerEstabliment.containsKey(marker)) {
                    // Only this branch tags the transaction, as "fragmentPOIDetails".
                    Bundle bun = new Bundle();
                    bun.putBoolean("showOnMap", false);
                    POIDetails fragmentPOIDetails = new POIDetails();
                    fragmentPOIDetails.setArguments(bun);
                    fragmentPOIDetails.setItemPoi(markerEstabliment.get(marker));

                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPOIDetails, "fragmentPOIDetails");
                    ft.addToBackStack(null);
                    ft.commit();
                }

                // Every marker click is consumed, including clicks that match no branch.
                return true;
            }
        });
    }

    /**
     * Reads the resort center stored as strings in preferences. A missing value parses as 0.0, and
     * a non-numeric one makes Double.valueOf throw NumberFormatException.
     */
    protected void activeResortCoordinates() {
        lat = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLat", "0.0"));
        lon = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLng", "0.0"));
    }

    /**
     * Adds one marker per POI and records it in markerPOI for the click listener. Each POI first
     * gets its distance from lat/lon, truncated to a whole number. An exception while adding one
     * marker is printed and the loop continues with the next.
     */
    public void drawPoisOnMap() {

        for (int i = 0; i < arrayPois.size(); i++) {

            ItemPOI itemPOI = arrayPois.get(i);
            BitmapDescriptor iPoiIcon = BitmapDescriptorFactory.fromResource(itemPOI.getTypeResource());

            double distance = Utils.distanceBetween(lat, lon, itemPOI.getLat(), itemPOI.getLon());
            itemPOI.setDistance((long) distance);

            try {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(itemPOI.getLat(), itemPOI.getLon()))
                        .icon(iPoiIcon));
                markerPOI.put(marker, itemPOI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A zero type resource falls back to the generic POI icon. Markers are added only once the map
     * exists, but every shop gets its distance either way.
     */
    public void drawShopsOnMap() {

        for (int i = 0; i < arrayEstabliments.size(); i++) {
            BitmapDescriptor iPoiIcon;
            ItemPOI itemPoi = arrayEstabliments.get(i);
            int typeResource = itemPoi.getTypeResource();

            if (typeResource != 0)
                iPoiIcon = BitmapDescriptorFactory.fromResource(typeResource);
            else
                iPoiIcon = BitmapDescriptorFactory.fromResource(R.drawable.poi_generic);

            double distance = Utils.distanceBetween(lat, lon, itemPoi.getLat(), itemPoi.getLon()); //expressed in meters

            itemPoi.setDistance((long) distance);

            if (map != null) {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(itemPoi.getLat(), itemPoi.getLon()))
                        .icon(iPoiIcon));
                markerEstabliment.put(marker, itemPoi);
            }
        }
    }


    /**
     * Formats the distance from the given point to the last known location through UnitConverter.
     * With no location, 0,0 stands in as the current position. A Double.MAX_VALUE result from
     * distanceBetween gives an empty string.
     */
    public String distanceWork(double pLat, double pLon) {
        double mylat = 0;
        double mylon = 0;
        //Posició actual...
        myLocation = Globalvariables.getmLastLocation();
        if (myLocation != null) {
            mylat = myLocation.getLatitude();
            mylon = myLocation.getLongitude();
        }

        double distanciaMetres = Utils.distanceBetween(pLat, pLon, mylat, mylon);
        String distanceText;

        if (distanciaMetres == Double.MAX_VALUE)
            distanceText = "";
        else
            distanceText = UnitConverter.getMetersAndKilometersFromDistance(distanciaMetres);

        return distanceText;
    }

    /**
     * Trims the name and upper-cases its first letter with US locale rules. Names shorter than two
     * characters after trimming keep their case: " ski " becomes "Ski", "a" stays "a", and null
     * becomes "".
     */
    public String setPoiName(String name) {
        String formattedName;

        if (name == null)
            formattedName = "";
        else {
            //Fem l'string tal i com el volem: sense espais i amb la primera lletra en majúscula
            formattedName = name.trim();
            if (formattedName.length() >= 2) {
                formattedName = formattedName.substring(0, 1).toUpperCase(Locale.US) + formattedName.substring(1);
            }
        }

        return formattedName;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    /**
     * Read by carregarMapa when position is 3.
     */
    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public boolean isAccessingFromNavigator() {
        return accessingFromNavigator;
    }

    public void setAccessingFromNavigator(boolean accessingFromNavigator) {
        this.accessingFromNavigator = accessingFromNavigator;
    }

    /**
     * Order matters: carregarMapa must store the map first, because drawing and listener setup
     * read the map field. The marker listener is also set inside puDataInMap for activities, and
     * the call here replaces it with the same behaviour.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        //Cridem als mètodes que carregaran les nostres dades
        carregarMapa(map);
        puDataInMap();
        setButtons();
        setOnClickActionsPois();
    }

    /**
     * Does nothing unless the fragment is active. Once active, the view must already be inflated
     * for the first lookup.
     */
    public void showProgressBar(boolean enable) {
        if (isFragmentActive) {
            if (progressBar == null)
                progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            if (enable)
                progressBar.setVisibility(View.VISIBLE);
            else
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the latest reading from each sensor. Once both have arrived, every event recomputes
     * the rotation matrix and orientation. getRotationMatrix returns false in cases such as free
     * fall, and the previous heading is then kept.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                float azimut = orientation[0]; // orientation contains: azimuth, pitch and roll
                // Converts the azimuth from radians to degrees, using 3.14159 for pi. For
                // example, an azimuth of -1.5708 gives about -90 and one of 0.7854 gives about
                // 45. The value is read the next time heading-follow mode moves the camera.
                currentHeading = azimut * 360 / (2 * 3.14159f);
            }
        }
    }

    /**
     * Accuracy changes are ignored; only onSensorChanged feeds the heading.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    
    }

    /**
     * Delivered through EventBus while registered between onStart and onStop. The fix is always
     * stored, but the camera moves only in the two follow modes and once the map exists.
     */
    @Subscribe
    public void onLocationChanged(EventBusEvents.LocationChanged event) {
        myLocation = event.getmLastLocation();
        if (map != null && myLocation != null) {
            if (mapMode == MAP_MODE_FOLLOW_GPS) {
                activateGpsFollowing(myLocation);
            } else if (mapMode == MAP_MODE_FOLLOW_GPS_HEADING) {
                activateGpsFollowingHeading(myLocation);
            }
        }
    }

    //Clase PopUpListener
    class PopupListener implements GoogleMap.OnInfoWindowClickListener {

        /**
         * Item captured at selection time; a click on the popup opens its details.
         */
        ItemPOI itemPOI = null;

        PopupListener(ItemPOI itemPOI) {
            this.itemPOI = itemPOI;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            // Worked cases: with the navigator on and opening state considered, state 0 does
            // nothing and any other state opens. With the navigator on and state ignored, or with
            // the navigator off, it always opens. Every case is blocked when filterActivities is
            // set.
            if ((Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && itemPOI.getState() != 0
                    || Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && !Globalvariables.isConsiderOpeningState()
                    || !Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))) && !filterActivities) {
                //només obro el fragment si no tinc navegador, o si en tinc i, considerant l'estat, està obert. Sense tenir en compte estat, també l'obro. Mai per a activitats.
                POIDetails fragmentPoiDetails = new POIDetails();

                //POI details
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

    //Classe pel PopupAdapter
    class PopupAdapter implements GoogleMap.InfoWindowAdapter {

        LayoutInflater inflater = null;
        /**
         * Opening state captured at selection. Only 0 switches the popup to the closed icon, and
         * only under the navigator condition.
         */
        int state = 1;

        PopupAdapter(LayoutInflater inflater, int state) {
            this.inflater = inflater;
            this.state = state;
        }

        /**
         * Returning null keeps the default info-window frame, so getInfoContents supplies only the
         * inner content.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return (null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // A new view is inflated on each call, with no parent, and filled with the marker's
            // title.
            View popup = inflater.inflate(R.layout.marker_info_window, null);

            TextView infoTitle = (TextView) popup.findViewById(R.id.title);
            infoTitle.setText(marker.getTitle());

            ImageView infoIcon = (ImageView) popup.findViewById(R.id.icon);
            //Si l'estat no és obert (1), i hi ha el navegador posarem a totes les pistes la iconografia de closed.
            if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && state == 0) {
                infoIcon.setImageResource(R.drawable.icon_closed);
            } else {
                infoIcon.setImageResource(R.drawable.icon_info);
            }

            return (popup);
        }
    }
}
