/*
 * Shows one stored route as a detail screen: a map with the route drawn as a line, start and end
 * markers, and a sliding panel with the route's description, difficulty, distance and time. The
 * route id and header values come from the fragment arguments in onCreate. Once the map is ready,
 * two cursor loaders run, one for the ordered route nodes and one for the localized description
 * page, and their results feed the map and the panel. While the fragment is running, compass
 * sensors and location events drive an optional camera-follow mode that the find-me button cycles
 * through.
 */
package com.syrivan.skitudelibrary.Routes;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeConstants;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.TrackingActivities.WrappingSlidingDrawer;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Runs as a cursor loader client, a map-ready callback and a sensor listener at once, so the map,
 * both database queries and the compass all report back into this one object.
 */
public class RouteDetail extends SkitudeFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnMapReadyCallback, SensorEventListener {


    GoogleMap googleMap;
    Activity currentActivity;
    /**
     * Base zoom level for user-position moves; the follow modes use this plus 2 (16), while route
     * centering uses a fixed 12.
     */
    protected int zoom = 14;

    String type;
    private String time;
    double lat;
    double lon;
    String difficulty;
    private String ref;
    String length;
    private String routeName;
    private long idWay;
    MapView mapView;
    private static final String BUNDLE_KEY_MAP_STATE = "mapData";
    /**
     * Filled in cursor order by loadRouteFromDB and read by paintWays to build the polyline.
     */
    private ArrayList<LatLng> routePoints = new ArrayList<>();
    TextView textDificulty;
    TextView textDistance;
    TextView textTime;
    TextView roteDesc;
    ImageView routeImage;
    Resources res;
    String username = "";
    /**
     * Set from the first and last rows of the route cursor; stay null when the route has no nodes,
     * which makes paintWays skip its markers and setTrackPosition skip its camera move.
     */
    private LatLng firstTrackPointGM;
    private LatLng lastTrackPointGM;
    private SensorManager mSensorManager;
    Bundle savedState;
    private Sensor magneticSensor;
    private Sensor accelerometerSensor;
    private final static int MAP_MODE_STATIC = 1;
    private final static int MAP_MODE_FOLLOW_GPS = 2;
    private final static int MAP_MODE_FOLLOW_GPS_HEADING = 3;
    /**
     * One of the three MAP_MODE constants; only onLocationChanged acts on it, and only in the two
     * follow modes.
     */
    private int mapMode = MAP_MODE_STATIC;
    /**
     * Device heading in degrees from onSensorChanged, used as the camera bearing in heading-follow
     * mode; because the azimuth runs from about -pi to pi, this runs from about -180 to 180.
     */
    private float currentHeading = 0;
    /**
     * Latest accelerometer and magnetometer readings; the heading is computed only once both are
     * non-null.
     */
    private float[] mGravity = null;
    private float[] mGeomagnetic = null;
    /**
     * Distinct loader ids let onCreateLoader and onLoadFinished tell the route-node query from the
     * description query.
     */
    protected static final int LOADROUTE = 4; // Loader id
    protected static final int LOADINFOROUTE = 8; // Loader id
    /**
     * Inflated once and kept, so a later onCreateView returns the same hierarchy and the map view
     * is not created twice.
     */
    private View view;

    /**
     * Forwards the low-memory signal to the map view.
     */
    @Override
    public final void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        savedState = savedInstanceState;
    }

    /**
     * Registers for bus events so onLocationChanged gets location updates, then posts a request
     * for high-accuracy, high-frequency updates while the map is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_MAPS, SkitudeConstants.LOCATION_HIGH_INTERVAL, SkitudeConstants.LOCATION_HIGH_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY));
    }

    /**
     * Unregisters from the bus and asks for balanced-power updates at the normal interval, undoing
     * what onStart requested.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_NORMAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees the flag during its own
        // onCreate.
        checkConnectionQuality=true;
        super.onCreate(savedInstanceState);
        currentActivity = getActivity();
        res = getResources();
        Bundle bundle = this.getArguments();
        // Initializing sensors
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without that sensor.
        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (bundle != null) {
            // Header values (name, difficulty, type, time, length) come from the arguments rather
            // than the database; loadRouteInfo shows them as given.
            idWay = bundle.getLong("IDROUTE");
            lat = bundle.getLong("lat");
            lon = bundle.getLong("lon");
            ref = bundle.getString("ref");
            routeName = bundle.getString("name");
            difficulty = bundle.getString("difficulty");
            type = bundle.getString("type");
            time = bundle.getString("time");
            length = bundle.getString("length");
            username = bundle.getString("username");
            // Reports this screen with the route id appended as a string.
            sendScreenNameToAnalytics("Data - Route Detail", "" + idWay);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Building happens only on the first call; later calls return the cached view unchanged.
        if (view == null) {
            view = inflater.inflate(R.layout.route_detail_google, container, false);
            // When the app_type string resource matches this literal, the sub-bar is hidden and
            // the fragment takes part in the options menu.
            if (getString(R.string.app_type).equals("Skitude")) {
                RelativeLayout subbar = (RelativeLayout) view.findViewById(R.id.subbar_skitude);
                subbar.setVisibility(View.GONE);
                setHasOptionsMenu(true);
            }
            if (savedInstanceState != null) {
                savedState = savedInstanceState;
            }
            mapView = (MapView) view.findViewById(R.id.mapview);
            // The map arrives later through onMapReady, which starts the loaders, so nothing here
            // depends on the map yet.
            mapView.getMapAsync(this);
            Bundle mapState = null;
            if (savedInstanceState != null) {
                mapState = savedInstanceState.getBundle(BUNDLE_KEY_MAP_STATE);
            }
            // MapView needs its lifecycle calls forwarded by hand; onCreate gets only the nested
            // map bundle that onSaveInstanceState stored, or null on first creation.
            mapView.onCreate(mapState);
            WrappingSlidingDrawer slidingDrawer = (WrappingSlidingDrawer) view.findViewById(R.id.sliding_drawer);
            slidingDrawer.animateOpen();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle mapState = new Bundle();
        mapView.onSaveInstanceState(mapState);
        // This key must stay equal to BUNDLE_KEY_MAP_STATE, which onCreateView reads the map state
        // back from.
        outState.putBundle("mapData", mapState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

    }

    /**
     * Sensor listeners are added here and removed in onPause, so the heading is updated only while
     * the fragment is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Register the listener
        mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Remove the listener
        mSensorManager.unregisterListener(this);
    }


    /**
     * googleMap is stored before the route loader starts because onLoadFinished passes it to
     * setTrackPosition and paintWays; setLayout then starts the description loader and wires the
     * buttons.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        if (map != null) {
            googleMap = map;
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(currentActivity) == ConnectionResult.SUCCESS) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }

            Loader<Object> loader = getLoaderManager().getLoader(LOADROUTE);

            // A loader that is already started is restarted so its query runs again for this map;
            // otherwise it is created and started.
            if (loader != null && loader.isStarted()) {
                getLoaderManager().restartLoader(LOADROUTE, null, this);
            } else {
                getLoaderManager().initLoader(LOADROUTE, null, this);
            }
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Any tap on the map drops back to static mode, so the camera stops following
                    // the user.
                    changeMapGpsFollowingMode(MAP_MODE_STATIC);
                }
            });

            setLayout();
        }
    }

    /**
     * Animates the camera onto the given location at zoom + 2 (16 with the default 14), keeping
     * the current bearing.
     */
    private void activateGpsFollowing(Location mLastLocation) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()))        // Sets the center of the map to location user
                .zoom(zoom + 2)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        googleMap.animateCamera(cameraUpdate);
    }


    /**
     * Same move as activateGpsFollowing, but also turns the map so the device heading from the
     * compass is at the top.
     */
    private void activateGpsFollowingHeading(Location mLastLocation) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()))        // Sets the center of the map to location user
                .zoom(zoom + 2)                 // Sets the zoom
                .bearing(currentHeading)        // Sets the orientation of the camera to the device heading
                .build();                   // Creates a CameraPosition from the builder
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        googleMap.animateCamera(cameraUpdate);
    }

    /**
     * Returns null for an id that is not one of the two loader ids.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SQLiteCursorLoader loader = null;
        DataBaseHelperSkitudePois_Dynamic skitudepois = DataBaseHelperSkitudePois_Dynamic.getInstance(currentActivity.getApplicationContext());
        switch (id) {
            case LOADROUTE:// Cargar puntos ruta
                // Rows come back in nodeOrder, which is the order loadRouteFromDB appends points
                // and so the order the line is drawn.
                String SQL_STATEMENT = "select * from RouteNode WHERE route_id = '" + idWay + "' ORDER BY nodeOrder";
                loader = new SQLiteCursorLoader(currentActivity, skitudepois, SQL_STATEMENT, null);
                break;
            case LOADINFOROUTE://Cargar información
                DataBaseHelperAppData skitudeAppData = DataBaseHelperAppData.getInstance(currentActivity);
                // Picks the page whose reference matches the route's ref and whose language
                // matches the app language, bound as query arguments.
                String SQL_STATEMENT2 = "SELECT * FROM pages WHERE referencia = ?  AND idioma = ?";
                String[] SQL_ARGS2 = new String[]{String.valueOf(ref), String.valueOf(Utils.getLang(currentActivity))};
                loader = new SQLiteCursorLoader(currentActivity, skitudeAppData, SQL_STATEMENT2, SQL_ARGS2);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            // The nodes are read first so the first and last points exist before the camera is
            // centered and the line and markers are drawn; both calls do nothing if the map is
            // null.
            case LOADROUTE:
                loadRouteFromDB(cursor);
                setTrackPosition(googleMap);
                paintWays(googleMap);


                break;
            case LOADINFOROUTE:
                loadRouteInfo(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Takes seconds since the epoch, multiplies by 1000 for the calendar's milliseconds and
     * formats as day-month-year, e.g. 0 becomes 01-01-1970 when the default time zone is UTC.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time * 1000);
        String date = DateFormat.format("dd-MM-yyyy", cal).toString();
        return date;
    }

    /**
     * Runs from onMapReady, so the view already exists and the map is set when the buttons are
     * wired.
     */
    private void setLayout() {
        Loader<Object> loader = getLoaderManager().getLoader(LOADINFOROUTE);
        if (loader != null && loader.isStarted()) {
            getLoaderManager().restartLoader(LOADINFOROUTE, null, this);
        } else {
            getLoaderManager().initLoader(LOADINFOROUTE, null, this);
        }
        ImageView buttonLayers = (ImageView) view.findViewById(R.id.buttonLayers);
        buttonLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (googleMap != null) {
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(currentActivity) == ConnectionResult.SUCCESS) {
                        // Each tap moves one step in the cycle satellite, normal, terrain,
                        // satellite; a map in any other type is left as it is.
                        if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        } else if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        } else if (googleMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        }
                    }
                }
            }
        });


        ImageView buttonReturnCenter = (ImageView) view.findViewById(R.id.buttonMyEnterPosition);
        buttonReturnCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Moves back onto the route's start at zoom 12 without changing the follow mode.
                setTrackPosition(googleMap);
            }
        });

        ImageView buttonFindMe = (ImageView) view.findViewById(R.id.buttonMyPosition);
        buttonFindMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Passing -1 steps to the next follow mode; the camera then jumps to the last
                // known location at once instead of waiting for the next location event.
                changeMapGpsFollowingMode(-1);
                Location mLastLocation = Globalvariables.getmLastLocation();

                if (mLastLocation != null) {
                    setMapCenterTo(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                }
            }
        });


    }

    /**
     * Moves the camera without animation to the given point at the base zoom; does nothing until
     * the map is ready.
     */
    public void setMapCenterTo(double latitude, double longitude) {
        Log.i("POISFRAGMENTMAP", "setMapCenterTo: ");

        CameraUpdate gMapCenter = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        if (googleMap != null && gMapCenter != null) {
            googleMap.moveCamera(gMapCenter);
        }

    }


    /**
     * A mode of -1 cycles static, follow, follow with heading, and back to static; any other value
     * is stored as given, e.g. a map tap passes MAP_MODE_STATIC. The find-me button background is
     * then updated to match the mode.
     */
    private void changeMapGpsFollowingMode(int newMode) {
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
            }
        }
        // The background follows the stored mode, so tapping find-me once from static shows
        // button_findme2.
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
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The arrays are kept by reference from the event and only the latest reading of each type
        // is held.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // getRotationMatrix fails, for example during free fall, and then the previous heading
            // is kept.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                orientation = SensorManager.getOrientation(R, orientation);
                float azimut = orientation[0]; // orientation contains: azimut, pitch and roll
                // Converts the azimuth from radians to degrees before it is used as the camera
                // bearing. For example, an azimuth of 0.7854 rad gives a heading of about 45.0.
                currentHeading = azimut * 360 / (2 * 3.14159f);
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Called through the event bus after onStart registers this object; the camera moves only in
     * the two follow modes and only once the map and a location exist.
     */
    @Subscribe
    public void onLocationChanged(EventBusEvents.LocationChanged event){

        Location mLastLocation = event.getmLastLocation();

            if (googleMap != null && mLastLocation != null) {
                switch (mapMode) {
                    case MAP_MODE_FOLLOW_GPS:
                        activateGpsFollowing(mLastLocation);
                        break;
                    case MAP_MODE_FOLLOW_GPS_HEADING:
                        activateGpsFollowingHeading(mLastLocation);
                        break;
                }
            }

    }


    /**
     * Sets the activity title to the route name, shows the first matching page's description in
     * the web view if there is one, then fills the panel from the argument values.
     */
    private void loadRouteInfo(Cursor cursorInfoRoute) {
        Log.i("tram", "loadRouteInfo");
        currentActivity.setTitle(routeName);

        // With no matching page the web view is left untouched; only the first row is used when
        // there are several.
        if (cursorInfoRoute.getCount() > 0) {
            Log.i("tram", "InfoRoute");
            cursorInfoRoute.moveToFirst();
            String description = cursorInfoRoute.getString(cursorInfoRoute.getColumnIndex("descripcio"));
            Log.i("tram", "description: " + description);
            setWebview(description);
        }


        roteDesc = (TextView) view.findViewById(R.id.challengeTextView);
        textDificulty = (TextView) view.findViewById(R.id.textViewDificulty);
        textDistance = (TextView) view.findViewById(R.id.textViewDistance);
        textTime = (TextView) view.findViewById(R.id.textViewTime);
        routeImage = (ImageView) view.findViewById(R.id.challengeImageView);
        ImageView iconDifficulty = (ImageView) view.findViewById(R.id.imageViewDifficulty);

        textDistance.setText(length);
        textTime.setText(time);
        roteDesc.setText(routeName);
        int icon_id;
        // The type picks a drawable named icon_bar_ plus the type; getIdentifier returns 0 when no
        // such drawable exists.
        icon_id = res.getIdentifier("icon_bar_" + type, "drawable", currentActivity.getPackageName());
        routeImage.setImageResource(icon_id);
            /* Set difficulty icon*/
        if (difficulty != null) {
            if (difficulty.equals(res.getString(R.string.LAB_UNDEFINED))) {
                iconDifficulty.setImageResource(R.drawable.icon_difficulty_undefined);
            } else if (difficulty.equals("medium") || difficulty.equals("medium-hard")) {
                iconDifficulty.setImageResource(R.drawable.icon_difficulty_blue);
            } else if (difficulty.equals("hard")) {
                iconDifficulty.setImageResource(R.drawable.icon_difficulty_red);
            } else if (difficulty.equals("very hard")) {
                iconDifficulty.setImageResource(R.drawable.icon_difficulty_black);
            } else {
                iconDifficulty.setImageResource(R.drawable.icon_difficulty_green);
            }
            /* Set difficulty name */
            if (difficulty.equals(res.getString(R.string.LAB_UNDEFINED))) {
                textDificulty.setText(res.getString(R.string.LAB_UNDEFINED));
            } else if (difficulty.equals("low")) {
                textDificulty.setText(res.getString(R.string.LAB_DIFFICULTY_BAIXA));
            } else if (difficulty.equals("medium")) {
                textDificulty.setText(res.getString(R.string.LAB_DIFFICULTY_MITJANA));
            } else if (difficulty.equals("hard")) {
                textDificulty.setText(res.getString(R.string.LAB_DIFFICULTY_ALTA));
            } else {
                textDificulty.setText(res.getString(R.string.LAB_DIFFICULTY_MOLT_ALTA));
            }
        } else {
            iconDifficulty.setImageResource(R.drawable.icon_difficulty_undefined);
            textDificulty.setText(res.getString(R.string.LAB_UNDEFINED));
        }
    }

    /**
     * Appends every node's lat and lon to routePoints in cursor order and records the first and
     * last points; an empty cursor adds nothing.
     */
    private void loadRouteFromDB(Cursor cursorRoutes) {

        boolean firstPoint = true;
        LatLng p;

        cursorRoutes.moveToFirst();
        if (cursorRoutes.getCount() > 0) {
            do {
                Double lat = cursorRoutes.getDouble(cursorRoutes.getColumnIndex("lat"));
                Double lng = cursorRoutes.getDouble(cursorRoutes.getColumnIndex("lon"));

                p = new LatLng(lat, lng);
                routePoints.add(p);
                // Only the first row sets the start point, while every row overwrites the end
                // point, so for a one-node route both are the same point.
                if (firstPoint) {
                    firstPoint = false;
                    firstTrackPointGM = p;
                }
                lastTrackPointGM = p;
            } while (cursorRoutes.moveToNext());
        }
    }

    /**
     * Adds start and end markers and a yellow line of width 5 through routePoints; with fewer than
     * two points the loop does not run and the polyline has no points.
     */
    private void paintWays(GoogleMap map) {
        if (map != null) {
            LatLng src, dest;
            PolylineOptions poliOptions = new PolylineOptions();
            MarkerOptions markerOptions = new MarkerOptions();
            Log.i("TrackPointGM", "firstTrackPointGM: " + firstTrackPointGM);
            if (firstTrackPointGM != null) {

                // The same options object is repositioned and given the end icon after the start
                // marker is added.
                markerOptions.position(firstTrackPointGM).icon(BitmapDescriptorFactory.fromResource(R.drawable.resource_rutainici));
                map.addMarker(markerOptions);
                //Creates marker of end of route
                markerOptions.position(lastTrackPointGM).icon(BitmapDescriptorFactory.fromResource(R.drawable.resource_rutafinal));
                map.addMarker(markerOptions);
            }
            // Each pass adds both ends of one segment, so interior points appear twice: for points
            // A, B, C the line holds A, B, B, C, which draws the same path.
            for (int i = 0; i < routePoints.size() - 1; i++) {
                //Join marker to line
                src = routePoints.get(i);
                dest = routePoints.get(i + 1);
                poliOptions.add(
                        new LatLng(src.latitude, src.longitude),
                        new LatLng(dest.latitude, dest.longitude)).width(5).color(Color.YELLOW);
            }
            map.addPolyline(poliOptions);
        }
    }

    /**
     * Centers on the route's first point at a fixed zoom of 12, using the last point only when
     * there is no first point; with no points or no map the camera stays where it is.
     */
    private void setTrackPosition(GoogleMap map) {
        CameraUpdate gMapCenter = null;
        if (firstTrackPointGM != null) {
            gMapCenter = CameraUpdateFactory.newLatLngZoom(firstTrackPointGM, 12);
        } else if (lastTrackPointGM != null) {
            gMapCenter = CameraUpdateFactory.newLatLngZoom(lastTrackPointGM, 12);
        }
        if (gMapCenter != null && map != null) {
            map.moveCamera(gMapCenter);
        }
    }

    /**
     * Configures the web view to fit its content to the screen width with pinch zoom and no
     * on-screen zoom buttons, then loads the description as UTF-8 HTML.
     */
    protected void setWebview(String description) {
        WebView webview = (WebView) view.findViewById(R.id.webView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webview.loadData(description, "text/html; charset=UTF-8", null);

    }

}
