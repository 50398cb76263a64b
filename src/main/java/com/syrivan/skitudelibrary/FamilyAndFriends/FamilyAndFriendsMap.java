package com.syrivan.skitudelibrary.FamilyAndFriends;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.CustomMarkers.IconGenerator;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeFF;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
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
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

/**
 * This class contains an alternative map view for the Family and Friends functionality.
 * So this class allows to see on map the contacts and their positions.
 *
 */
public class FamilyAndFriendsMap extends SkitudeFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        OnMapReadyCallback, SensorEventListener {

    /* Different types of POIs */
    private static final int SLOPES_ID = 2;
    /**
     * Loader ids. onCreateLoader and onLoadFinished switch on them, so they must stay distinct.
     */
    private static final int SLOPES_NODES_ID = 3;
    private static final int LIFTS_ID = 4;
    private static final int LIFTS_NODES_ID = 5;

    /* Used to control the right run of the code */
    private boolean slopesLoaded = false, slopesNodesLoaded = false, liftsLoaded = false, liftsNodesLoaded = false;

    private String username, sessionid;
    /* Map and Markers */
    private GoogleMap map;
    MapView mapView;
    private Map<Marker, ContactFF> markersContacts = new ConcurrentHashMap<Marker, ContactFF>();
    private View view;

    //Database
    private DataBaseHelperSkitudePois_Dynamic poisDbHelper;

    //Slopes Lifts Segments
    private Marker markerPistaSeleccionada;
    private GoogleMap.OnMarkerClickListener poiMarkerClickListener;
    private ItemLine pistaSeleccionada;
    private Map<ItemPiste, List<ItemPisteNode>> pistesAmbNodes;
    private Map<ItemPiste, List<ItemPisteNode>> remuntadorsAmbNodes;
    private ArrayList<ItemPOI> arraySlopesLifts = new ArrayList<ItemPOI>();
    private Map<Marker, ItemPOI> markerPoiHashMap = new ConcurrentHashMap<Marker, ItemPOI>();
    private List<ItemPisteNode> llistaSlopesLiftsNodes = new ArrayList<ItemPisteNode>();
    private ItemPisteNode nearestPoint;

    private int ZOOM = 16;

    private Resources fragmentResources = null;

    private CameraUpdate gMapCenter;
    private Location myLocation = null;

    //Sensors
    private SensorManager mSensorManager;
    private float[] mGravity = null;
    private float[] mGeomagnetic = null;
    private float currentHeading = 0;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;

    /* State Variables (ints) */
    private static final int MAP_MODE_STATIC = 1;
    private static final int MAP_MODE_FOLLOW_GPS = 2;
    private static final int MAP_MODE_FOLLOW_GPS_HEADING = 3;

    /**
     * The mode starts static, so the camera does not follow the user until the find-me button is
     * pressed.
     */
    private int mapMode = MAP_MODE_STATIC;

    //Slopes Lifts Segments
    private SparseArray<Segment> arraySegments = new SparseArray<Segment>();
    private ArrayList<ItemLine> slopeLiftsLines = new ArrayList<ItemLine>();

    //Minimum distance from a POI Line to consider it clicked
    protected static double DISTANCIA_MINIMA = 50;

    private int idPistaClicada = 0;

    public void onStart() {
        super.onStart();
        //EventBus  management
        EventBus.getDefault().register(this);
        // Request frequent location updates while the map is displayed
        EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_MAPS, SkitudeConstants.LOCATION_HIGH_INTERVAL, SkitudeConstants.LOCATION_HIGH_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY));
    }

    public void onStop() {
        super.onStop();
        // Return to the general location update settings
        if (PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity))
            EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_NORMAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
        EventBus.getDefault().unregister(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentResources = getResources();
        this.setHasOptionsMenu(true);
        updateDatabaseFromWebservice();
        initDeviceSensors();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across view recreations, so mapView.onCreate, getMapAsync and
        // setButtons run once per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.simple_mapview, container, false);
            mapView = (MapView) view.findViewById(R.id.mapview);

            mapView.onCreate(savedInstanceState);

            sendScreenNameToAnalytics("Skitude Profile - Contacts Map");

            mapView.getMapAsync(this);

            //Map buttons management
            setButtons();

        }

        // Checked on every onCreateView, including when the cached view is returned.
        if (res.getString(R.string.legal_name).equals("Skitude")) {
            LinearLayout l = (LinearLayout) view.findViewById(R.id.bar_skitude);
            l.setVisibility(View.GONE);
        }

        return view;
    }

    public void onMapReady(GoogleMap googleMap) {
        // Database loaders INITIALIZED
        setupMap(googleMap);
        initFacilitiesLoaders();
        setOnClickActionsPois();

        loadContactsFromDB();
    }

    private void setupMap(GoogleMap googleMap) {
        /* Create the GoogleMap Map */
        if (map == null) {
            map = googleMap;
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

        //Centering the MapView based on their last location
        if (myLocation != null) {
            setMapCenterTo(myLocation.getLatitude(), myLocation.getLongitude());
        }
    }

    /***
     * Get the contacts with their position from the Webservice and then update the local database.
     * This happens if the user is connected to the internet
     */
    private void updateDatabaseFromWebservice() {
        //Get the username and the session id from the preferences
        username = SharedPreferencesHelper.getInstance(context).getString("username", "");
        sessionid = SharedPreferencesHelper.getInstance(context).getString("sessionid", "");

        // Without a connection nothing is fetched, and the map shows the contacts already in the
        // local database.
        if (Utils.isInternetActive(getActivity())) {
            new AsyncTask<Integer, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Integer... arg0) {
                    try {
                        // A JSONException is only printed and the task still returns true, so
                        // onPostExecute reloads whatever the database holds.
                        UtilsFandF.updateContactsDB(username, sessionid, getActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // When the fragment is not visible, the reload is skipped and only the load
                    // from onMapReady applies.
                    if (isVisible()) { //if the fragment is in foreground
                        loadContactsFromDB();
                    }
                }
            }.execute();
        }
    }

    private void initDeviceSensors() {
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private void initFacilitiesLoaders() {
        poisDbHelper = DataBaseHelperSkitudePois_Dynamic.getInstance(getActivity());
        initPoisDatabaseLoaderWithId(SLOPES_ID, "Piste");
        initPoisDatabaseLoaderWithId(LIFTS_ID, "AerialWay");
    }

    /**
     * Initializes the loaders for the pois_database.
     *
     * @param loaderID
     * @param tableName
     * @return True if the table exists and the loader has been initialized or restarted,
     * False if the table doesn't exist
     */
    public boolean initPoisDatabaseLoaderWithId(int loaderID, String tableName) {
        boolean res = false;
        // When the table does not exist, no loader starts, the matching loaded flag is never set
        // and slope/lift selection is never configured.
        if (poisDbHelper.existTableInSkitudePoisDynamic(tableName)) {
            Loader<Object> loader = getLoaderManager().getLoader(loaderID);
            // A started loader is restarted so it runs the query again instead of redelivering its
            // previous cursor.
            if (loader != null && loader.isStarted()) {
                getLoaderManager().restartLoader(loaderID, null, FamilyAndFriendsMap.this);
            } else {
                getLoaderManager().initLoader(loaderID, null, FamilyAndFriendsMap.this);
            }
            res = true;
        }
        return res;
    }

    /**
     * Initialize the loaders for the FamilyAndFriends database.
     *
     * @param loaderID
     */
    public void initFamilyFriendsDatabaseLoaderWithId(int loaderID) {
        // onCreateLoader builds loaders only for the four POI ids and returns null for any other.
        Loader<Object> loader = getLoaderManager().getLoader(loaderID);
        if (loader != null && loader.isStarted()) {
            getLoaderManager().restartLoader(loaderID, null, FamilyAndFriendsMap.this);
        } else {
            getLoaderManager().initLoader(loaderID, null, FamilyAndFriendsMap.this);
        }
    }

    /***
     * Management of map buttons and their associated actions.
     */
    public void setButtons() {

        /* Change Between Normal/Terrain/Satellite - */
        ImageView buttonLayers = (ImageView) view.findViewById(R.id.buttonLayers);
        buttonLayers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (map != null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                    if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    else if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    else if (map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            }
        });

        /* Return to Resort - */
        ImageView buttonReturnCenter = (ImageView) view.findViewById(R.id.buttonMyEnterPosition);
        buttonReturnCenter.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                changeMapGpsFollowingMode(MAP_MODE_STATIC);

                // Stored values must parse as doubles; otherwise Double.valueOf throws
                // NumberFormatException.
                double lat = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLat", "0.0"));
                double lon = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLng", "0.0"));

                setMapCenterTo(lat, lon);
            }
        });

        /**
         * Button to follow your GPS position
         */
        ImageView buttonFindMe = (ImageView) view.findViewById(R.id.buttonMyPosition);
        buttonFindMe.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // -1 cycles the mode from static to follow GPS, then to follow GPS with heading,
                // then back to static.
                changeMapGpsFollowingMode(-1);

                if (myLocation != null) {
                    setMapCenterTo(myLocation.getLatitude(), myLocation.getLongitude());
                } else {
                    Toast.makeText(getActivity(), R.string.SN_GPS_NOT_ENABLED, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /***
     * Change the state of the variable controlling the various modes of location navigation
     * (don't follow GPS/follow GPS/follow GPS-heading).
     *
     * @param newMode
     */
    private void changeMapGpsFollowingMode(int newMode) {
        // Any value other than -1 is taken as the new mode unchanged.
        if (newMode != -1) {
            mapMode = newMode;
        } else {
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
                default:
                    break;
            }
        }

        ImageView buttonFindMe = (ImageView) view.findViewById(R.id.buttonMyPosition);
        // An unknown mode leaves the button background unchanged.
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
     * Put the received contacts on the Map as markers
     * @param contactArrayList arraylist containing the contacts
     */
    public void putContactsToMap(ArrayList<ContactFF> contactArrayList) {
        // Markers from an earlier call are replaced; contacts without a position get none. map
        // must be non-null.
        for (Marker old : markersContacts.keySet()) old.remove();
        markersContacts.clear();
        for (int i = 0; i < contactArrayList.size(); i++) {
            ContactFF ObjectContact = contactArrayList.get(i);
            double lat = ObjectContact.getLat();
            double lon = ObjectContact.getLon();
            if (lat == 0 && lon == 0) continue;
            String nameContact = ObjectContact.getContactUsername();
            IconGenerator iconInici = new IconGenerator(getActivity());
            iconInici.setStyle(4);
            Bitmap markerInici = iconInici.makeIcon(nameContact);

            Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromBitmap(markerInici)));
            markersContacts.put(marker, ObjectContact);
        }

    }

    /***
     * Move the screen to the desired position.
     *
     * @param lat
     * @param lon
     */
    private void setMapCenterTo(double lat, double lon) {
        // (0, 0) stands for no position, so missing resort preferences (default "0.0") leave the
        // camera where it is.
        if (lat == 0 && lon == 0) {
            gMapCenter = null;
        } else {
            gMapCenter = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), ZOOM);
        }

        if (gMapCenter != null && map != null) {
            map.moveCamera(gMapCenter);
        }
    }

    /**Callback that creates and returns a new Loader.
     * We use CursorLoaders.Loaders perform asynchronous loading of data over a long period of time,
     * but more efficiently than using a worker thread such as AsyncTask because
     *  they are managed by the fragment or activity and are thus able to keep working through
     *  configuration
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SQLiteCursorLoader cursorLoader = null;
        String sqlStatement = "";
        // Database Creation Time Of the Year
        String timeOfYear = SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter");

        // Any id other than these four leaves cursorLoader null.
        switch (id) {
            case SLOPES_ID:
                sqlStatement = QueryHelper.getPistesQuery(timeOfYear);
                cursorLoader = new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
                break;

            case SLOPES_NODES_ID:
                sqlStatement = QueryHelper.getPistesNodesQuery();
                cursorLoader = new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
                break;

            case LIFTS_ID:
                sqlStatement = QueryHelper.getAerialWayQuery(timeOfYear);
                cursorLoader = new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
                break;

            case LIFTS_NODES_ID:
                sqlStatement =  QueryHelper.getAerialWayNodesQuery();
                cursorLoader = new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
                break;
        }

        return cursorLoader;
    }

    /** Callback that is called when a previously created loader has finished its load operation.
     * We get the data that we want with the DataBaseHelpers and add it to the Map taking into account
     * to which facility type does the namePois belong
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        switch (cursorLoader.getId()) {
            case SLOPES_ID:
                // The nodes loader starts only after the slopes are read. The node reader looks up
                // each slope's list in pistesAmbNodes and sets the first node's position on the
                // POIs in arraySlopesLifts, so both must exist first.
                if (!slopesLoaded) {
                    getSlopesFromDatabase(cursor);
                    initPoisDatabaseLoaderWithId(SLOPES_NODES_ID, "PisteNode");
                    slopesLoaded = true;
                }
                break;

            case SLOPES_NODES_ID:
                // slopesNodesLoaded is set in the onPostExecute of drawSlopes, not here.
                if (!slopesNodesLoaded) {
                    getPistesNodesFromDatabase(cursor);
                    drawSlopes();
                }
                break;

            case LIFTS_ID:
                if (!liftsLoaded) {
                    getLiftsFromDatabase(cursor);
                    initPoisDatabaseLoaderWithId(LIFTS_NODES_ID, "AerialWayNode");
                    liftsLoaded = true;
                }
                break;

            case LIFTS_NODES_ID:
                if (!liftsNodesLoaded) {
                    getLiftsNodesFromDatabase(cursor);
                    drawLifts();
                }
                break;

            default:
                break;
        }
    }

    private void loadContactsFromDB() {
        //Load contacts from database
        ArrayList<ContactFF> contactArrayList = DataBaseHelperSkitudeFF.getInstance(context).getMyContacts(username);
        if (contactArrayList != null && map != null) {
            putContactsToMap(contactArrayList);

            //Assign to the markers the onclick event
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {

                    if (markersContacts.containsKey(marker)) {
                        ContactFF contact = markersContacts.get(marker);

                        if (Utils.isInternetActive(getActivity())) {
                            Bundle bundleTimeLineRemoteProfile = new Bundle();
                            // Make shouldRemoveAddContactButton and isProfileView true because if we arrive here is
                            // because is one of our contacts
                            bundleTimeLineRemoteProfile.putBoolean("shouldRemoveAddContactButton", true);
                            bundleTimeLineRemoteProfile.putBoolean("isProfileView", true);

                            bundleTimeLineRemoteProfile.putString("username", contact.getContactUsername());

                            bundleTimeLineRemoteProfile.putDouble("userLat", contact.getLat());
                            bundleTimeLineRemoteProfile.putDouble("userLon", contact.getLon());

                            Timeline fragmentTimeline = new Timeline();
                            fragmentTimeline.setArguments(bundleTimeLineRemoteProfile);

                            FragmentTransaction ft = mainFM.beginTransaction();
                            ft.replace(R.id.main_container, fragmentTimeline, "fragmentTimeline");
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            Toast.makeText(getActivity(), R.string.SN_UNVAILABLE, Toast.LENGTH_LONG).show();
                        }

                    } else if (poiMarkerClickListener != null) {
                        return poiMarkerClickListener.onMarkerClick(marker);
                    }
                    return false;
                }
            });
        }
    }

    /***
     * Display slopes in the database on map as polylines coloured by difficulty.
     */
    private void drawSlopes() {
        new AsyncTask<Integer, Integer, ArrayList<ItemLine>>() {
            @Override
            protected ArrayList<ItemLine> doInBackground(Integer... params) {
                for (Map.Entry<ItemPiste, List<ItemPisteNode>> entry : pistesAmbNodes.entrySet()) {
                    String difficultat = entry.getKey().getDificultat();
                    List<ItemPisteNode> llistaNodes = entry.getValue();
                    ItemPiste pista = entry.getKey();
                    // Slopes with a null difficulty get no line and so can never be highlighted.
                    if (difficultat != null) {
                        //By default the slopes are open (no opacity). If they are closed then the opcacity is variated
                        int alpha = 255;
                        //Closed slopes are drawn translucent when the opening state is taken into account
                        if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && pista.getOpeningState() == 0) {
                            // 38 of 255 is about 15% opacity. Only the alpha changes; the RGB of
                            // the difficulty colour is kept.
                            alpha = 38;
                        }

                        int colorLinia;
                        // Unknown difficulty values fall back to the same black colour as expert
                        // and advanced.
                        if (difficultat.equals("novice")) {
                            colorLinia = fragmentResources.getColor(R.color.green_slope);
                        } else if (difficultat.equals("easy")) {
                            colorLinia = fragmentResources.getColor(R.color.blue_slope);
                        } else if (difficultat.equals("intermediate")) {
                            colorLinia = fragmentResources.getColor(R.color.red_slope);
                        } else if (difficultat.equals("freeride")) {
                            colorLinia = fragmentResources.getColor(R.color.freeride_slope);
                        } else if( (difficultat.equals("expert")) || (difficultat.equals("advanced")) ){
                            colorLinia = fragmentResources.getColor(R.color.black_slope);
                        } else {
                            colorLinia = fragmentResources.getColor(R.color.black_slope);
                        }

                        int colorLiniaTransparent = Color.argb(alpha, Color.red(colorLinia), Color.green(colorLinia), Color.blue(colorLinia));
                        // Create a itemLine to map all the information of the line and initiate and ArrayList of this Class
                        ItemLine itemLine = new ItemLine();
                        itemLine.idPista = entry.getKey().getIdPiste();
                        itemLine.lineOptions = new PolylineOptions();
                        itemLine.lineOptions.zIndex(3);
                        itemLine.lineOptions.color(colorLiniaTransparent);
                        itemLine.lineOptions.width(5);
                        itemLine.setColor(colorLiniaTransparent);

                        // Each consecutive pair is added, so every inner node appears twice in a
                        // row as a zero-length step. Lists with zero or one node produce a line
                        // with no visible segment.
                        for (int i = 0; i < llistaNodes.size() - 1; i++) {
                            ItemPisteNode nodeActual = llistaNodes.get(i);
                            LatLng latLngActual = new LatLng(nodeActual.getLat(), nodeActual.getLon());

                            ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
                            LatLng latLngSeguent = new LatLng(nodeSeguent.getLat(), nodeSeguent.getLon());
                            itemLine.lineOptions.add(latLngActual, latLngSeguent);
                        }

                        // slopeLiftsLines is shared with drawLifts and is also the list searched
                        // in onMapClick. ItemLine.line is set only once onPostExecute adds the
                        // polyline.
                        slopeLiftsLines.add(itemLine);

                    }
                }
                return slopeLiftsLines;
            }


            @Override
            protected void onPostExecute(ArrayList<ItemLine> result) {
                if (isFragmentActive) {
                    //Draw a line (add a polyline on map) for every LineOption
                    for (int i = 0; i < result.size(); i++) {
                        if(map != null && result.size() > 0 && result.get(i).line == null) {
                            result.get(i).line = map.addPolyline(result.get(i).lineOptions);
                        }
                    }
                    slopesNodesLoaded = true;
                    // Segments and map-click selection need the nodes of both slopes and lifts in
                    // llistaSlopesLiftsNodes. Whichever of the two draw tasks finishes second
                    // triggers them.
                    if (liftsNodesLoaded && slopesNodesLoaded) {
                        makeSlopesLiftsSegments();
                        configureSlopesLiftsSelection();
                    }
                }
            }

        }.execute();
    }

    /***
     * Display lifts in the database on map as polylines.
     */
    private void drawLifts() {

        new AsyncTask<Integer, Integer, ArrayList<ItemLine>>() {
            @Override
            protected ArrayList<ItemLine> doInBackground(
                    Integer... params) {
                for (Map.Entry<ItemPiste, List<ItemPisteNode>> entry : remuntadorsAmbNodes
                        .entrySet()) {
                    ItemPiste lift = entry.getKey();
                    //By default the lifts are open (no opacity). If they are closed then the opcacity is variated
                    int alpha = 255;
                    //Closed lifts are drawn translucent when the opening state is taken into account
                    if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && lift.getOpeningState() == 0) {
                        alpha = 38;
                    }
                    int colorLinia = fragmentResources.getColor(R.color.black_slope);
                    int colorLiniaTransparent = Color.argb(alpha, Color.red(colorLinia), Color.green(colorLinia), Color.blue(colorLinia));

                    List<ItemPisteNode> llistaNodes = entry.getValue();
                    ItemLine itemLine = new ItemLine();
                    itemLine.idPista = lift.getIdPiste();
                    itemLine.lineOptions = new PolylineOptions();
                    itemLine.lineOptions.zIndex(3);
                    itemLine.lineOptions.width(3);
                    itemLine.lineOptions.color(colorLiniaTransparent);
                    itemLine.setColor(colorLiniaTransparent);

                    for (int i = 0; i < llistaNodes.size() - 1; i++) {  //Adds each pair of consecutive nodes to the line
                        ItemPisteNode nodeActual = llistaNodes.get(i);
                        LatLng latLngActual = new LatLng(
                                nodeActual.getLat(),
                                nodeActual.getLon());

                        ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
                        LatLng latLngSeguent = new LatLng(
                                nodeSeguent.getLat(),
                                nodeSeguent.getLon());
                        itemLine.lineOptions.add(latLngActual, latLngSeguent);

                    }
                    slopeLiftsLines.add(itemLine);
                }
                return slopeLiftsLines;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemLine> result) {
                if (isFragmentActive) {
                    //Draw a line (add a polyline on map) for every LineOption
                    for (int i = 0; i < result.size(); i++) {
                        if(map != null && result.size() > 0 && result.get(i).line == null) {
                            result.get(i).line = map.addPolyline(result.get(i).lineOptions);
                        }
                    }
                    liftsNodesLoaded = true;
                    // Same gate as in drawSlopes; the later of the two tasks builds the segments.
                    if (liftsNodesLoaded && slopesNodesLoaded) {
                        makeSlopesLiftsSegments();
                        configureSlopesLiftsSelection();
                    }
                }
            }

        }.execute();
    }

    private void getLiftsFromDatabase(Cursor cursor) {
        // Rebuilt on every call, unlike arraySlopesLifts, which is only appended to.
        remuntadorsAmbNodes = new ConcurrentHashMap<ItemPiste, List<ItemPisteNode>>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                // Create an instance of ItemPOI
                ItemPOI poi = new ItemPOI();

                Integer openingState = null;
                String icon = "poi_chair_lift";
                String type = "lift";

                //The opening state is not read from the database, so lifts are treated as open
                if (openingState == null) {
                    openingState = 1;
                }

                poi.setTypeIcon(type);

                ItemPiste slopeLift = new ItemPiste(id, name, openingState, -1);
                // Each lift starts with an empty node list, which getLiftsNodesFromDatabase fills
                // later.
                remuntadorsAmbNodes.put(slopeLift, new ArrayList<ItemPisteNode>());   // At the beginning we create the key, but any element is added to the arrayList of nodes

                poi.setState(openingState);

                // getIdentifier returns 0 when no string named after the type exists; the raw type
                // is then kept.
                int trad = fragmentResources.getIdentifier(type, "string", getActivity().getPackageName());
                if (trad != 0) {
                    type = fragmentResources.getString(trad);
                }

                // Locale.US makes the first letter map the same way on every device locale.
                // Single-letter strings are left unchanged.
                if (type.length() >= 2) {
                    type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
                }

                name = setPoiName(name);
                int typeResource = fragmentResources.getIdentifier(icon, "drawable", getActivity().getPackageName());
                // An empty or null name falls back to the localised type, so every POI has a
                // displayable name.
                if (name.isEmpty()) {
                    name = type;
                }

                poi.setName(name);
                poi.setTypeResource(typeResource);
                poi.setType(type);
                poi.setIcon(icon);
                poi.setId(id);

                arraySlopesLifts.add(poi);

            } while (cursor.moveToNext());

            // Sorting relies on the natural ordering of ItemPOI. The list holds slopes and lifts
            // together, so it is re-sorted after each table.
            Collections.sort(arraySlopesLifts);
        }
    }

    /***
     * Trim the name of the POI and capitalize its first letter.
     *
     * @param name
     * @return
     */
    public String setPoiName(String name) {
        // Null gives an empty string. Example: "  blue run " becomes "Blue run", and "a" stays
        // "a".
        String nom = "";
        if (name != null) {
            nom = name.trim();
        }

        if (nom.length() >= 2) {
            nom = nom.substring(0, 1).toUpperCase(Locale.US) + nom.substring(1);
        }
        return nom;
    }

    /***
     * Get the text of the distance between the given point and the last known location.
     *
     * @param pLat
     * @param pLon
     * @return String
     */
    public String distanceWork(double pLat, double pLon) {
        double distanciaMetres;
        double lat = 0, lon = 0;
        //Get distance to configure distance TextView
        myLocation = Globalvariables.getmLastLocation();
        if (myLocation != null) {
            lat = myLocation.getLatitude();
            lon = myLocation.getLongitude();
        }
        distanciaMetres = Utils.distanceBetween(pLat, pLon, lat, lon);

        String distanceText;

        // Double.MAX_VALUE from Utils.distanceBetween is treated as no distance and gives an empty
        // text.
        if (distanciaMetres == Double.MAX_VALUE) {
            distanceText = "";
        } else {
            distanceText = UnitConverter.getMetersAndKilometersFromDistance(distanciaMetres);
        }

        return distanceText;
    }

    /**
     * 1.- Store de database in a HashMap<ItemPiste, LlistaPistaNodes>, each ItemPiste is a slope
     * 2.-Loop through all database cursor asking for each column in order to retrieve and store its content.
     * 3.-Create an object POI for every item in database. This POI will be useful to draw them later.
     */
    private void getSlopesFromDatabase(Cursor cursor) {
        pistesAmbNodes = new ConcurrentHashMap<ItemPiste, List<ItemPisteNode>>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String difficulty = cursor.getString(cursor.getColumnIndex("difficulty"));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                // Create an instance of ItemPOI
                ItemPOI poi = new ItemPOI();

                Integer openingState = null;
                String type = "piste";

                if (openingState == null) {
                    openingState = 1;
                }

                poi.setTypeIcon(type);

                ItemPiste slope = new ItemPiste(id, difficulty, name, openingState);
                pistesAmbNodes.put(slope, new ArrayList<ItemPisteNode>());   // At the beginning we create the key, but any element is added to the arrayList of nodes

                poi.setState(openingState);

                int trad = fragmentResources.getIdentifier(type, "string", getActivity().getPackageName());
                if (trad != 0) {
                    type = fragmentResources.getString(trad);
                }

                if (type.length() >= 2) {
                    type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
                }

                name = setPoiName(name);
                if (name.isEmpty()) {
                    name = type;
                }

                String icon = "poi_pista";
                String icon_sufix = "";
                if(difficulty != null) {
                    if (difficulty.equals("novice")) {
                        icon_sufix = "v";
                    } else if (difficulty.equals("easy")) {
                        icon_sufix = "a";
                    } else if (difficulty.equals("intermediate")) {
                        icon_sufix = "r";
                    } else if (difficulty.equals("freeride")) {
                        icon_sufix = "f";
                    } else if (difficulty.equals("advanced") || difficulty.equals("expert")) {
                        icon_sufix = "n";
                    }
                }
                // Tries the difficulty-specific drawable first, e.g. "poi_pistaa" for easy. When
                // getIdentifier returns 0 for it, the generic "poi_piste" drawable is used.
                int typeResource = fragmentResources.getIdentifier("poi_pista" + icon_sufix, "drawable", getActivity().getPackageName());
                if (typeResource == 0) {
                    icon = "poi_piste";
                    typeResource = fragmentResources.getIdentifier(icon, "drawable", getActivity().getPackageName());
                }

                poi.setName(name);
                poi.setType(type);
                poi.setDifficulty(difficulty);
                poi.setTypeResource(typeResource);
                poi.setIcon(icon);
                poi.setId(id);

                arraySlopesLifts.add(poi);

            } while (cursor.moveToNext());

            Collections.sort(arraySlopesLifts);
        }
    }

    /**
     * Store the nodes of every slope. For the first node of each slope, its latitude, longitude and
     * distance text are also set on the matching POI.
     */
    private void getPistesNodesFromDatabase(Cursor cursorPistesNodes) {
        if (cursorPistesNodes.getCount() > 0) {
            cursorPistesNodes.moveToFirst();
            do {
                int idPista = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("piste_id"));
                double lat = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lat"));
                double lon = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lon"));

                int nodeOrder = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("nodeOrder"));

                // Only the node with nodeOrder 1 positions the POI and fills its distance text.
                // The first POI in arraySlopesLifts with that id receives it, whether slope or
                // lift.
                if (nodeOrder == 1) {
                    boolean found = false;
                    for (int i = 0; !found && i < arraySlopesLifts.size(); i++) {
                        ItemPOI itemPoi = arraySlopesLifts.get(i);
                        if (itemPoi.getId() == idPista) {
                            itemPoi.setLat(lat);
                            itemPoi.setLon(lon);
                            itemPoi.setDistanceText(distanceWork(lat, lon));
                            //Found element
                            found = true;
                        }
                    }
                }

                ItemPisteNode pistaNode = new ItemPisteNode(idPista, lat, lon,
                        nodeOrder);

                // Looked up with a new ItemPiste built from the id alone. Nodes with no matching
                // list are left out of both the slope's list and llistaSlopesLiftsNodes.
                ItemPiste clauPista = new ItemPiste(idPista);
                List<ItemPisteNode> llistaPistaNodes = pistesAmbNodes
                        .get(clauPista);
                if (llistaPistaNodes != null) {
                    llistaPistaNodes.add(pistaNode);
                    llistaSlopesLiftsNodes.add(pistaNode);
                }
            } while (cursorPistesNodes.moveToNext());
        }
    }

    private void getLiftsNodesFromDatabase(Cursor cursorPistesNodes) {

        if (cursorPistesNodes.getCount() > 0) {
            cursorPistesNodes.moveToFirst();
            do {
                // Lift nodes are keyed by the aerialway_id column but otherwise follow the same
                // rules as slope nodes.
                int idPista = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("aerialway_id"));
                double lat = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lat"));
                double lon = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lon"));

                int nodeOrder = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("nodeOrder"));

                if (nodeOrder == 1) {
                    boolean found = false;
                    for (int i = 0; !found && i < arraySlopesLifts.size(); i++) {
                        ItemPOI itemPoi = arraySlopesLifts.get(i);
                        if (itemPoi.getId() == idPista) {
                            itemPoi.setLat(lat);
                            itemPoi.setLon(lon);
                            itemPoi.setDistanceText(distanceWork(lat, lon));
                            //Found element
                            found = true;
                        }
                    }
                }

                ItemPisteNode pistaNode = new ItemPisteNode(idPista, lat, lon, nodeOrder);

                ItemPiste clauPista = new ItemPiste(idPista);
                List<ItemPisteNode> llistaPistaNodes = remuntadorsAmbNodes.get(clauPista);
                if (llistaPistaNodes != null) {
                    llistaPistaNodes.add(pistaNode);
                    llistaSlopesLiftsNodes.add(pistaNode);
                }
            } while (cursorPistesNodes.moveToNext());
        }
    }


    //Opens the details of the selected slope or lift when its info window is clicked
    class PopupListener implements GoogleMap.OnInfoWindowClickListener {
        ItemPOI itemPOI = null;
        PopupListener(ItemPOI itemPOI) {
            this.itemPOI = itemPOI;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            // Only has_navigator decides the outcome. When it parses as true, the third clause
            // holds whatever the opening state; otherwise no clause holds.
            if ((Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && itemPOI.getState() != 0) ||
                    (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && !Globalvariables.isConsiderOpeningState()) ||
                    (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)))) {

                POIDetails fragmentPOI = new POIDetails();
                Bundle bundle = new Bundle();
                bundle.putBoolean("showOnMap", false);
                fragmentPOI.setItemPoi(itemPOI);
                fragmentPOI.setArguments(bundle);

                FragmentTransaction ft = mainFM.beginTransaction();

                ft.replace(R.id.main_container, fragmentPOI);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    class PopupAdapter implements GoogleMap.InfoWindowAdapter {
        LayoutInflater inflater = null;
        int state = 1;

        PopupAdapter(LayoutInflater inflater, int state) {
            this.inflater = inflater;
            this.state = state;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null here makes the map use its default frame and call getInfoContents.
            return (null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            View popup = null;

            // Contact markers get null contents, which leaves them with the map's default info
            // window.
            if (!markersContacts.containsKey(marker)) {
                popup = inflater.inflate(R.layout.marker_info_window, null);

                TextView infoTitle = (TextView) popup.findViewById(R.id.title);
                infoTitle.setText(marker.getTitle());

                ImageView infoIcon = (ImageView) popup.findViewById(R.id.icon);
                // The closed icon shows only when has_navigator is true, the opening state is
                // considered and the adapter was built with state 0.
                if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && state == 0) {
                    infoIcon.setImageResource(R.drawable.icon_closed);
                } else {
                    infoIcon.setImageResource(R.drawable.icon_info);
                }

            }

            return (popup);
        }
    }

    /***
     * Activate GPS following and centers the map on the current location, after if it had the center
     * of the resort or was following the heading. While activateGpsFollowing() is executed, users can move
     * the map or zoom in/out without affecting the map center.
     *
     * @param location
     */
    private void activateGpsFollowing(Location location) {
        // Follow modes zoom to ZOOM + 2, i.e. 18, closer than the 16 used for plain centring.
        CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(ZOOM + 2).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(camPos);
        map.animateCamera(cameraUpdate);
    }

    /***
     * Activate GPS following and centers the map on the current location with the current heading, after if it had the center
     * of the resort or was following gps-no-heading. While activateGpsFollowingHeading() is executed, users can move
     * the map or zoom in/out without affecting the map center.
     *
     * @param location
     */
    private void activateGpsFollowingHeading(Location location) {
        // currentHeading comes from onSensorChanged and is fresh only while the sensor listeners
        // are registered, between onResume and onPause.
        CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(ZOOM + 2).bearing(currentHeading).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(camPos);
        map.animateCamera(cameraUpdate);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Get the magnetic / accelerometer are in global variables
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }

        // If we have both readings calculate rotation / orientation
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                orientation = SensorManager.getOrientation(R, orientation);
                float azimut = orientation[0]; // rotation around z axis - COMPASS
                // Converts the azimuth from radians to degrees; 6.28318
                // approximates 2π. Example: an azimuth of 1.5708 gives a heading of 90.
                currentHeading = azimut * 360 / 6.28318f;
            }
        }
    }

    /***
     * Segments are composed of pairs of nodes belonging to the same slope.
     */
    private void makeSlopesLiftsSegments() {
        // Only list neighbours with the same piste id are paired, so the last node of one piste
        // and the first node of the next never form a segment. This relies on the node rows
        // arriving grouped by piste and in node order. Keys are list indexes, so the SparseArray
        // has gaps at every piste boundary.
        for (int i = 0; i < llistaSlopesLiftsNodes.size() - 1; i++) {
            if (llistaSlopesLiftsNodes.get(i).getIdPiste() == llistaSlopesLiftsNodes.get(i + 1).getIdPiste()) {
                Segment s = new Segment();
                s.setA(llistaSlopesLiftsNodes.get(i));
                s.setB(llistaSlopesLiftsNodes.get(i + 1));
                arraySegments.put(i, s);
            }
        }
    }

    /***
     * Get the clicked position on the map; if the click occurs near a line it is highlighted and
     * displays information about it.
     */
    public void configureSlopesLiftsSelection() {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng clickedPoint) {
                changeMapGpsFollowingMode(MAP_MODE_STATIC);
                //Reset the previously selected line to its original color
                resetSlopeLiftSelection();
                // Replaced before searching, so a click that selects nothing leaves no previous
                // line to reset on the next click.
                pistaSeleccionada = new ItemLine();
                nearestPoint = new ItemPisteNode();
                // Only a segment closer than DISTANCIA_MINIMA, in the scaled units of
                // isLineSegment, can be selected; among those, the closest wins. When none
                // qualifies, nearestPoint stays the blank node created above and idPistaClicada
                // keeps its previous value.
                double distanciaMinima = DISTANCIA_MINIMA;

                PointSegment puntClicat = new PointSegment(clickedPoint.latitude, clickedPoint.longitude);
                int i;
                //For all the slopes and segments for each slope check if the selection is near a line
                for (i = 0; i < arraySegments.size(); i++) {
                    // Values are read through keyAt because the segment keys have gaps.
                    Segment item = arraySegments.get(arraySegments.keyAt(i));
                    double distanciaActual = isLineSegment(item, distanciaMinima, puntClicat);
                    if (distanciaActual < distanciaMinima) {
                        distanciaMinima = distanciaActual;
                        idPistaClicada = item.getA().getIdPiste();
                        nearestPoint = item.getA();
                    }
                }

                //If the selection is closer enough to any slope
                if (Utils.distanceBetween(clickedPoint.latitude, clickedPoint.longitude, nearestPoint.getLat(), nearestPoint.getLon()) < 200) {
                    //Search for the slope clicked
                    boolean trobat = false;
                    for (i = 0; !trobat && i < slopeLiftsLines.size(); i++) {
                        ItemLine line = slopeLiftsLines.get(i);
                        if (line.getIdPista() == idPistaClicada) {
                            //Highlight clicked line
                            pistaSeleccionada = line;
                            // Highlighting doubles the width: 5 becomes 10 for a slope and 3
                            // becomes 6 for a lift. zIndex 2 places it below the unselected lines,
                            // which are at zIndex 3.
                            pistaSeleccionada.line.setColor(fragmentResources.getColor(R.color.highlight_slope));
                            pistaSeleccionada.line.setVisible(true);
                            pistaSeleccionada.line.setZIndex(2);
                            float initialWidth = pistaSeleccionada.line.getWidth();
                            pistaSeleccionada.line.setWidth(initialWidth * 2);
                            trobat = true;
                        }
                    }
                    if (trobat) {
                        //Show a marker with the info window of the clicked slope
                        ItemPOI itemPoi = getPoiItemById(arraySlopesLifts, idPistaClicada);
                        if (itemPoi != null) {
                            int state = itemPoi.getState();
                            String markerTitle = itemPoi.getName();
                            //Determine the type of line and if it closed/open in order to set the title on the info window
                            if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && state == 0) {
                                // The title gets the suffix only when has_navigator is true, the
                                // opening state is considered and the POI is closed.
                                markerTitle += " (" + getString(R.string.closed) + ")";
                            }

                            BitmapDescriptor myIconN = BitmapDescriptorFactory.fromResource(R.drawable.poi_selected_trans);
                            markerPistaSeleccionada = map.addMarker(new MarkerOptions().position(clickedPoint).title(markerTitle).icon(myIconN));
                            // Pop-up adapter management and set onClick
                            map.setInfoWindowAdapter(new PopupAdapter(LayoutInflater.from(getActivity().getApplicationContext()), state));
                            map.setOnInfoWindowClickListener(new PopupListener(itemPoi));

                            markerPistaSeleccionada.showInfoWindow();
                        }
                    }
                }
            }
        });
    }

    public ItemPOI getPoiItemById(ArrayList<ItemPOI> poiItemArray, int ID) {
        ItemPOI result = null;
        for (ItemPOI item : poiItemArray) {
            if (item.getId() == ID) {
                result = item;
                break;
            }
        }
        return result;
    }

    /***
     * Repaint the selected line with its original color and width,
     * it was highlighted because the user clicked near the line.
     *
     */
    public void resetSlopeLiftSelection() {
        // Halving undoes the doubling done in onMapClick, so widths stay correct only if each
        // highlight is reset exactly once. A blank ItemLine left by a click that hit nothing has
        // no line and is skipped.
        if (pistaSeleccionada != null && pistaSeleccionada.line != null) {
            float initialWidth = pistaSeleccionada.line.getWidth();
            pistaSeleccionada.line.setColor(pistaSeleccionada.getColor());
            pistaSeleccionada.line.setWidth(initialWidth / 2);
            //Remove marker
            markerPistaSeleccionada.remove();
        }
    }

    public void setOnClickActionsPois() {
        poiMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                if (markerPoiHashMap.containsKey(marker)) {
                    ItemPOI itemPoi = markerPoiHashMap.get(marker);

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
                    boolean trobat = false;
                    ItemPOI itemPoi = null;
                    //Search for the slope clicked
                    for (int i = 0; !trobat && i < arraySlopesLifts.size(); i++) {
                        itemPoi = arraySlopesLifts.get(i);
                        if (itemPoi.getId() == idPistaClicada) {
                            trobat = true;
                        }
                    }
                    if (trobat && itemPoi != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("showOnMap", false);
                        // The details open at the start node of the nearest segment found on the
                        // last map click, not at the piste's first node.
                        itemPoi.setLat(nearestPoint.getLat());
                        itemPoi.setLon(nearestPoint.getLon());
                        POIDetails fragmentPoiDetails = new POIDetails();
                        fragmentPoiDetails.setArguments(bundle);
                        fragmentPoiDetails.setItemPoi(itemPoi);

                        FragmentTransaction ft = mainFM.beginTransaction();
                        ft.replace(R.id.main_container, fragmentPoiDetails);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }

                // Returning true consumes the click, so the default camera move and info window
                // are skipped for every marker.
                return true;
            }
        };
        map.setOnMarkerClickListener(poiMarkerClickListener);
    }

    /***
     * Examines if the point clicked is laying near a segment. Instead of comparing the exact point,
     * which is very difficult in mobile devices due to its imprecise accuracy, the distance from the
     * point to the segment P(i) - P(i+1) is computed and used to decide if the selected point lays on
     * a certain line or not.
     * @param line indicates the slope on which perform the calculations
     * @param radi distance of the near area, it is our trigger
     * @param p indicates the point clicked; isLineSegment allows its coordinates
     * @return distance minimum between the point and the segment
     */
    double isLineSegment(Segment line, double radi, PointSegment p) {
        // Returns the distance from p to the segment A–B, scaled by 1000 so it can be compared
        // with DISTANCIA_MINIMA. A null segment yields 100000, which never beats the threshold.
        double distanciaLinia = 100000;

        //Work with a line
        if (line != null) {
            // v runs from A to B and w from A to the click. Both are in plain latitude/longitude
            // degrees, with no projection to metres.
            PointSegment v = new PointSegment((line.b.lat - line.a.lat), (line.b.lon - line.a.lon));
            PointSegment w = new PointSegment((p.lat - line.a.lat), (p.lon - line.a.lon));

            double c1 = dotProduct(w, v);
            double c2 = dotProduct(v, v);

            PointSegment workingPoisSegmentA = new PointSegment(line.a.getLat(), line.a.getLon());
            PointSegment workingPoisSegmentB = new PointSegment(line.b.getLat(), line.b.getLon());

            // c1 <= 0 means the click projects before A, and c2 <= c1 means it projects past B; in
            // both cases the nearest point is that end. A zero-length segment gives c1 = c2 = 0
            // and takes the first branch, so b = c1 / c2 never divides by zero.
            if (c1 <= 0) {
                distanciaLinia = distance(p, workingPoisSegmentA);
            } else if (c2 <= c1) {
                distanciaLinia = distance(p, workingPoisSegmentB);
            } else {
                // b is the fraction along A–B where the perpendicular from the click lands.
                // Example: A = (0, 0), B = (0, 0.001) and a click at (0.0005, 0.0005) give c1 =
                // 0.0000005, c2 = 0.000001 and b = 0.5. The foot is (0, 0.0005), the distance is
                // 0.0005 and the returned value is 0.5.
                double b = c1 / c2;
                PointSegment Pb = new PointSegment(line.a.lat + b * v.lat, line.a.lon + b * v.lon);
                distanciaLinia = distance(p, Pb);
            }

            // This is degrees times 1000, not metres: a threshold of 50 corresponds to 0.05
            // degrees of combined latitude/longitude offset.
            distanciaLinia = distanciaLinia * 1000;
        }
        return distanciaLinia;
    }

    /**
     * Planar Euclidean distance in degrees. Away from the equator, one degree of longitude is not
     * the same ground length as one degree of latitude.
     */
    double distance(PointSegment p1, PointSegment p2) {
        return Math.sqrt(Math.pow(p2.lat - p1.lat, 2) + Math.pow(p2.lon - p1.lon, 2));
    }

    double dotProduct(PointSegment p1, PointSegment p2) {
        return (p1.lat * p2.lat) + (p1.lon * p2.lon);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /***
     * Manage the detected change position based on if the user is centered on the resort or if the
     * change happened when the map is following the GPS
     *
     * @param event the event Type object which contains the location.
     */
    @Subscribe
    public void onLocationChanged(EventBusEvents.LocationChanged event) {
        myLocation = event.getmLastLocation();
        // The camera moves only in the two follow modes; static mode just records the location.
        // setMyLocationEnabled needs a location permission granted by this point.
        if (map != null && myLocation != null) {
            map.setMyLocationEnabled(true);
            if (mapMode == MAP_MODE_FOLLOW_GPS) {
                activateGpsFollowing(myLocation);
            } else if (mapMode == MAP_MODE_FOLLOW_GPS_HEADING) {
                activateGpsFollowingHeading(myLocation);
            }
        }
    }

    public void onPause() {
        super.onPause();
        // Pairs with the two registrations in onResume, so the sensors do not run while paused.
        mSensorManager.unregisterListener(this);
        mapView.onPause();
    }

    public void onResume() {
        super.onResume();
        mapView.onResume();
        mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onDestroy() {
        super.onDestroy();

        mapView.onDestroy();

        // markersContacts is nulled after clearing, so nothing may touch it after onDestroy.
        if (markersContacts != null) {
            markersContacts.clear();
            markersContacts = null;
        }

    }

    public final void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }
}
