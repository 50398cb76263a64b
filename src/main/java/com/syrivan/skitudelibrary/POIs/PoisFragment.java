/*
 * Shows a resort's POIs, activities, slopes, lifts, routes or shops on a map tab and on a
 * searchable list tab, chosen by filter flags in the arguments. Once the map is ready, cursor
 * loaders over two SQLite helpers start. onLoadFinished turns each cursor into ItemPOI lists and
 * per-installation node lists, chains the dependent loaders and counts the outstanding ones for
 * the progress bar. Slopes, lifts and routes become polylines built in AsyncTasks, and their nodes
 * become segments so that a map tap can select the nearest installation. Marker, list and
 * info-window taps open POIDetails, while EventBus locations and the compass move the camera in
 * the follow modes.
 */
package com.syrivan.skitudelibrary.POIs;

import android.app.FragmentTransaction;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.EventBusEvents.LocationChanged;
import com.syrivan.skitudelibrary.EventBusEvents.UpdateLocationUpdates;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeConstants;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the loader callbacks, the map-ready callback and the sensor listener itself, so the
 * LoaderManager, the MapView and the SensorManager all call back into this one instance;
 * initLoader, getMapAsync and registerListener are each passed this.
 */
public class PoisFragment extends SkitudeFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnMapReadyCallback, SensorEventListener {

	private Bundle bundle;

	/**
	 * Loader ids. Each id selects one query in onCreateLoader and one branch in onLoadFinished, so
	 * a new id needs a case in both switches.
	 */
	protected static final int POIS_ID = 2;
	protected static final int INSTALLATIONS_OPENING_STATE_ID = 1;
	protected static final int ESTDESTACATS_ID = 3;
	protected static final int ESTNODESTACATS_ID = 4;
	protected static final int SLOPES_ID = 5;
	protected static final int SLOPES_NODES_ID = 6;
	protected static final int LIFTS_ID = 7;
	protected static final int LIFTS_NODES_ID = 8;
	protected static final int ACTIVITIES_ID = 9;
	protected static final int ROUTES_ID = 11;
	protected static final int ROUTES_NODES_ID = 12;

	/**
	 * Inflated once and kept. onCreateView returns this same view when the fragment is shown
	 * again, so the setup inside its null branch runs only once.
	 */
	protected View view;
	private ItemPisteNode nearestPoint;
	protected MapView mapView;
	protected GoogleMap map;
	/**
	 * Zoom used when centring; the follow modes use zoom + 2, which is 16 with this default.
	 */
	protected int zoom = 14; //nivell de zoom dins el mapa
	/**
	 * Maps each POI or activity marker to its item, so the marker click listener can open the
	 * matching details; markerEstabliment does the same for shop markers.
	 */
	protected Map<Marker, ItemPOI> markerPOI = new ConcurrentHashMap<Marker, ItemPOI>(); //conjunt de punts (markers) en el mapa
	private Map<Marker, ItemPOI> markerEstabliment = new ConcurrentHashMap<Marker, ItemPOI>();

	protected DataBaseHelperSkitudePois_Dynamic poisDbHelper; //helper es sqlite
	protected DataBaseHelperSkitudeRTDATA skitudeRTDATA;
	/**
	 * Map centre used by setMapCenterTo and as the origin for the numeric distances set in the
	 * draw methods. It comes from the arguments or the resort preferences, or stays at 0.0.
	 */
	protected Double lat = 0.0;
	protected Double lon = 0.0;
	/**
	 * The filter flags come from the arguments. They decide which loaders initLoaders starts and
	 * which list the search reads.
	 */
	protected boolean filterSlopesLifts;
	protected boolean filterActivities;
	protected boolean filterShops;
	protected boolean filterPois;

	/**
	 * POIs and activities share this list. Both loaders append to it, and it backs the list
	 * adapter and the search.
	 */
	protected ArrayList<ItemPOI> arrayPois = new ArrayList<ItemPOI>(); //pois
	private ArrayList<ItemPOI> arrayEstabliments = new ArrayList<ItemPOI>();
	/**
	 * Slopes, lifts and routes together. The node readers write the coordinates of each order-1
	 * node back into the item with the same id.
	 */
	protected ArrayList<ItemPOI> arraySlopesLifts = new ArrayList<ItemPOI>(); //pistes i remuntadors

	/**
	 * Chooses the starting centre in carregarMapa: 1 uses the resort coordinates, and 3 or any
	 * other value keeps the lat and lon arguments.
	 */
	private int position;
	protected ListView listView;

	// to draw slopes
	private Map<ItemPiste, List<ItemPisteNode>> pistesAmbNodes; // PISTES AMB LA SEVA LLISTA DE NODES	
	/**
	 * Each of these maps is rebuilt by its reader with one empty list per installation. The node
	 * readers fill the lists, and each draw task turns every list into one polyline.
	 */
	private Map<ItemPiste, List<ItemPisteNode>> rutesAmbNodes; // RUTES AMB LA SEVA LLISTA DE NODES	
	private Map<ItemPiste, List<ItemPisteNode>> remuntadorsAmbNodes; // REMUNTADORS AMB LA SEVA LLISTA DE NODES	
	/**
	 * Filled from the ResortSlopes cursor before the slope and lift loaders start. A reference
	 * with no entry falls back to state 1 in the slope and lift readers.
	 */
	private Map<Integer, Integer> openingStatusHashMap; // ESTAT D'OBERTURA PER REFERÈNCIA	
	/**
	 * Every slope, lift and route node, in the order the node cursors delivered them.
	 * makeSlopesLiftsSegments pairs neighbours in this list, so the nodes of one installation must
	 * arrive next to each other to form segments.
	 */
	private List<ItemPisteNode> llistaSlopesLiftsNodes = new ArrayList<ItemPisteNode>(); // TOTS ELS NODES
	/**
	 * Segments keyed by the index of their first node in llistaSlopesLiftsNodes. An index where
	 * two installations meet has no entry.
	 */
	private SparseArray<Segment> arraySegments = new SparseArray<Segment>();
	/**
	 * The line currently highlighted. resetSlopeLiftSelection restores its stored colour and
	 * halves its width before the next selection.
	 */
	private ItemLine pistaSeleccionada;
	protected SearchView searchView;
	public Location myLocation = null;

	private int selectedTab = 0;
	public String titleScreen = "";
	protected TabHost tabs;
	/**
	 * Marker that shows the info window of the highlighted line. The marker click listener
	 * recognises it by equality and opens the installation's details.
	 */
	private Marker markerPistaSeleccionada;
	/**
	 * Each loaded flag makes its onLoadFinished branch run only once, so a restarted or
	 * redelivered cursor does not append items, markers or lines again.
	 */
	protected boolean poisLoaded = false;
	private boolean liftsLoaded = false;
	private boolean liftsNodesLoaded=false;

	public boolean slopesLoaded = false;
	private boolean slopesNodesLoaded=false;
	private boolean establimentsDestacatsLoaded = false;
	private boolean establimentsNoDestacatsLoaded = false;
	protected boolean activitiesLoaded = false;
	protected boolean routesLoaded=false;
	protected boolean routesNodesLoaded = false;
	private boolean installationsStateLoaded = false;
	/**
	 * Result list shared by drawSlopes, drawLifts and drawRoutes. Each task appends to it and then
	 * adds polylines only for entries whose line is still null.
	 */
	private ArrayList<ItemLine> slopeLiftsLines = new ArrayList<ItemLine>();
	/**
	 * Id of the installation picked by the last map tap; the marker click listener looks it up in
	 * arraySlopesLifts.
	 */
	private int idPistaClicada = 0;
	/**
	 * Tap threshold in the units isLineSegment returns, which are degrees times 10000, so 50
	 * stands for 0.005 degrees.
	 */
	protected static double DISTANCIA_MINIMA = 50;
	protected boolean showSearchBar = false;
	protected boolean accessingFromNavigator = false;
	/**
	 * Camera mode cycled by the find-me button: static, follow GPS, or follow GPS with compass
	 * bearing. Only the two follow modes react to location events.
	 */
	private int mapMode = MAP_MODE_STATIC;
	private final static int MAP_MODE_STATIC = 1;
	private final static int MAP_MODE_FOLLOW_GPS = 2;
	private final static int MAP_MODE_FOLLOW_GPS_HEADING = 3;
    private SensorManager mSensorManager;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;
    private float currentHeading = 0.0f;
    /**
     * Latest accelerometer and magnetometer readings. A heading is computed only once both have
     * arrived.
     */
    private float[] mGravity = null;
    private float[] mGeomagnetic = null;
	private Resources fragmentResources = null;
	private ProgressBar progressBar;
	/**
	 * Number of loaders created but not yet finished. onCreateLoader adds one, onLoadFinished
	 * removes one, and the progress bar hides when the count reaches 0.
	 */
	private int loaderCounter = 0;
	/**
	 * Reference of an installation to select once the lifts are drawn. 0, the value when the
	 * argument is absent, selects nothing.
	 */
	int referenceFromInstalationsList;


	@Override
	public final void onLowMemory(){
		// MapView needs the host's lifecycle callbacks forwarded; this override and the other
		// lifecycle overrides pass them on.
		mapView.onLowMemory();
		super.onLowMemory();
		Log.i("Lifecycle","onLowMemory()");
	}
	@Override
	public void onPause()
	{
		super.onPause();
		Log.i("Lifecycle","onPause()");
	    // Pairs with the registration in onResume, so the compass stops while the fragment is
	    // paused.
	    mSensorManager.unregisterListener(this);
		mapView.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Lifecycle","onDestroy()");
		// Releases the POI marker-to-item pairs and the slope node lists before the MapView is
		// destroyed.
		if(markerPOI !=null)
		{
			markerPOI.clear();
			markerPOI = null;
		}
		if (pistesAmbNodes != null) {
			pistesAmbNodes.clear();
		}
		
		mapView.onDestroy();
	}
	
	public void onStart()
	{
	    super.onStart();
	    // Registering makes onLocationChanged receive LocationChanged events while the fragment is
	    // started. The post then asks for high-accuracy updates at the high interval.
	    EventBus.getDefault().register(this);
		EventBus.getDefault().post(new UpdateLocationUpdates(SkitudeConstants.LOCATION_MAPS, SkitudeConstants.LOCATION_HIGH_INTERVAL, SkitudeConstants.LOCATION_HIGH_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY));

	}
	
	public void onStop()
	{
		super.onStop();
		// Lowers the request back to balanced power at the normal interval, but only when fine
		// location permission is held. Location events then stop reaching this instance.
		if(PermissionsHelper.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, activity))
		{
			EventBus.getDefault().post(new UpdateLocationUpdates(SkitudeConstants.LOCATION_NORMAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
		}
		EventBus.getDefault().unregister(this);
	}

	
	public void onCreate(Bundle savedInstanceState) {
		checkConnectionQuality = true;
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
		bundle = this.getArguments();
		// Arguments are optional. Without them every filter is false, position and tab are 0, the
		// title is empty and the centre stays at 0.0, 0.0.
		if (bundle != null) {
			this.filterShops = bundle.getBoolean("filterShops");
			this.filterPois = bundle.getBoolean("filterPois");
			this.filterSlopesLifts = bundle.getBoolean("filterSlopesLifts");
			this.filterActivities = bundle.getBoolean("filterActivities");
			position = bundle.getInt("position");
			selectedTab = bundle.getInt("selectedTab");
			lat = bundle.getDouble("lat");
			lon = bundle.getDouble("lon");
			titleScreen = bundle.getString("title");
			// An absent reference gives 0, which moveCamaraAndSelectPoi treats as nothing to
			// select.
			referenceFromInstalationsList = bundle.getInt("reference", 0);

		}
		showProgressBar(true);
		//Set resources from selected Context
		fragmentResources = getResources();
		
        // The sensors are looked up once here; onResume registers them and onPause unregisters
        // them.
        mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {


		// Only the first call inflates and wires the view. Later calls, such as a return from the
		// back stack, reuse it.
		if (view == null) {
			view = inflater.inflate(R.layout.tabs_fragment, container, false);
			mapView = (MapView) view.findViewById(R.id.mapview);
			// MapView needs its own onCreate with the saved state before getMapAsync is called.
			mapView.onCreate(savedInstanceState);

			if(titleScreen != null && !titleScreen.equals(""))
			{
				getActivity().setTitle(titleScreen);
			}
			// The map arrives later in onMapReady, which is where the loaders and map buttons are
			// set up, so nothing in this method may touch map.
			mapView.getMapAsync(this);

			

			/*********** TABS ************/
			loadTabs();

			// El LocListener ha d'estar actiu per poder obtenir la localització de l'usuari i refrescar-la
			myLocation = Globalvariables.getmLastLocation();


			// The shops title overrides the title argument set above.
			if (filterShops) {
				getActivity().setTitle(R.string.LAB_SERVICES);
			}

			/** LISTVIEW **/
			listView = (ListView) view.findViewById(R.id.listViewPois);
			listView.setScrollingCacheEnabled(false);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent, final View itemView,
						final int itemPosition, final long itemId) {

					// El ItemPOI al que anem a anar és el que s'ha seleccionat
					final ItemPOI poi = (ItemPOI) parent.getItemAtPosition(itemPosition);

					


					// Opening is blocked only when the app has a navigator, opening state is
					// considered and the item's state is 0; every other combination opens the
					// details.
					if( (Boolean.parseBoolean(PoisFragment.this.context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && poi.getState() != 0) 
						|| (Boolean.parseBoolean(PoisFragment.this.context.getResources().getString(R.string.has_navigator)) && !Globalvariables.isConsiderOpeningState())
						|| !Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))){

						//amaguem el teclat virtual si existeix per poder pulsar el marker sense problemes
						if (searchView != null) {
							// Clearing focus drops the soft keyboard before the details fragment
							// replaces this one.
							searchView.clearFocus();
							searchView.setFocusable(false);
						}
						Bundle bundle = new Bundle();
						// showOnMap is true only when details are opened from the list; map and
						// info-window taps pass false.
						bundle.putBoolean("showOnMap",true);
						POIDetails fragmentPoiDetails = new POIDetails();
						fragmentPoiDetails.setArguments(bundle);

						// "How to get" is only offered when not accessed from the navigator
						fragmentPoiDetails.setShowHowToGet(accessingFromNavigator ? !accessingFromNavigator : true );
						fragmentPoiDetails.setItemPoi(poi); // pasem el ItemPOI per a passar-li la informació del POI al fragment
						// Replaces the main container and adds the change to the back stack, so
						// Back returns to this fragment and its kept view.
						FragmentTransaction ft = mainFM.beginTransaction();
						ft.replace(R.id.main_container, fragmentPoiDetails, "fragmentPoiDetails");
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			});




		} else {
			// On a reused view with the list tab current, the search item is turned back on.
			// Toggling the options-menu flag off and on forces the menu to be rebuilt, so
			// onCreateOptionsMenu sees showSearchBar.
			if (!this.filterShops && tabs.getCurrentTabTag().equals("Pestanya2") ) {
				showSearchBar = true;
				this.setHasOptionsMenu(false);
				this.setHasOptionsMenu(true);
			}
		}

		return view;
	}

	/**
	 * Picks loaders from the filter flags. For slopes and lifts, the opening-state loader goes
	 * first when its ResortSlopes table exists, and its completion starts slopes, lifts and routes
	 * so that their states are known. Without that table they start at once, and every state
	 * defaults to 1.
	 */
	public void initLoaders(){
		poisDbHelper = DataBaseHelperSkitudePois_Dynamic.getInstance(getActivity());
		skitudeRTDATA = DataBaseHelperSkitudeRTDATA.getInstance(getActivity());

		if (filterSlopesLifts || filterPois){

			boolean resortSlopesTableExists = initRtdataDatabaseLoaderWithId(INSTALLATIONS_OPENING_STATE_ID, "ResortSlopes");

			if (!resortSlopesTableExists) {

				initPoisDatabaseLoaderWithId(SLOPES_ID, "Piste");
				initPoisDatabaseLoaderWithId(LIFTS_ID, "AerialWay");
				initPoisDatabaseLoaderWithId(ROUTES_ID, "Route");
			}

			// POIs load alongside slopes and lifts, but only with filterPois.
			if(filterPois) {
				initPoisDatabaseLoaderWithId(POIS_ID, "POI");
			}
		}
		
		if(filterActivities){
			// Activities read the POI table through their own query, and their completion also
			// starts the routes loader.
			initPoisDatabaseLoaderWithId(ACTIVITIES_ID, "POI");
		}
		
		if (filterShops) {
			// Only the promoted shops start here; their completion chains the non-promoted ones.
			initRtdataDatabaseLoaderWithId(ESTDESTACATS_ID, "shops");
		}
		
	}
	
	/**
	 * Returns false and starts nothing when the table is missing from the dynamic POI database. A
	 * loader that is already started is restarted so its query runs again; otherwise initLoader
	 * creates it or reuses its last data. Both paths end in onLoadFinished, whose loaded flags
	 * keep repeat deliveries from adding items twice.
	 */
	public boolean initPoisDatabaseLoaderWithId(int loaderId, String tableName){

		boolean result = false;
		
		if(poisDbHelper.existTableInSkitudePoisDynamic(tableName)) {
			result = true;
			Loader<Object> loader = getLoaderManager().getLoader(loaderId);
			
			if (loader != null && loader.isStarted()) {
				getLoaderManager().restartLoader(loaderId, null, this);
			} else {
				getLoaderManager().initLoader(loaderId, null, this);
			}
			
		}
		
		return result;
	}

	/**
	 * Same as initPoisDatabaseLoaderWithId, but checks the table in the real-time database.
	 * initLoaders uses the result to decide whether slopes wait for the opening states.
	 */
	public boolean initRtdataDatabaseLoaderWithId(int loaderId, String tableName){

		boolean result = false;
		
		if(skitudeRTDATA.existTableInRTDATA(tableName)){
			result = true;
			Loader<Object> loader = getLoaderManager().getLoader(loaderId);
			
			if (loader != null && loader.isStarted()) {
				getLoaderManager().restartLoader(loaderId, null, this);
			} else {
				getLoaderManager().initLoader(loaderId, null, this);
			}
			
		}
		
		return result;
	}
	
	

	/****** BUTTON SEARCH ******/
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Adds the item only on the list tab. The menu is rebuilt on every tab change, so the item
		// is added afresh each time while searchView is reused.
		if (showSearchBar) {
			try {
			MenuItem item = menu.add(R.string.LAB_TITLE_SEARCH);
			item.setIcon(R.drawable.button_search);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (searchView == null) {
				searchView = new SearchView(getActivity());
			}
				// Looks up the SearchView's internal button, close and text views by their
				// platform id names to tint them. If any one is missing, the NullPointerException
				// skips the rest, including attaching the view to the item.
				int searchButtonId = fragmentResources.getIdentifier("android:id/search_button", null, null);
			ImageView searchButtonImage = (ImageView) searchView.findViewById(searchButtonId);
			searchButtonImage.setColorFilter(ContextCompat.getColor(activity, R.color.tab_text));

				int searchCloseButtonId = fragmentResources.getIdentifier("android:id/search_close_btn", null, null);
			ImageView searchCloseButtonImage = (ImageView) searchView.findViewById(searchCloseButtonId);
			searchCloseButtonImage.setColorFilter(ContextCompat.getColor(activity, R.color.tab_text));
 
				int id = fragmentResources.getIdentifier("android:id/search_src_text", null, null);
			TextView textView = (TextView) searchView.findViewById(id);
			textView.setTextColor(ContextCompat.getColor(activity, R.color.tab_text));

				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				// POIs and activities are searched when loaded; otherwise the slopes-and-lifts
				// list is searched, but only under that filter. Returning false leaves the
				// SearchView's default handling in place.
				public boolean onQueryTextSubmit(final String query) {
						if (arrayPois != null &&  !arrayPois.isEmpty()) {
						searchPoi(query, arrayPois);
					} else if (filterSlopesLifts && arraySlopesLifts != null && !arraySlopesLifts.isEmpty()) {
						searchPoi(query, arraySlopesLifts);
					}
					return false;
				}

				// Makes the same choice as on submit, but on every keystroke, so the list narrows
				// while typing.
				public boolean onQueryTextChange(final String newText) {
						if (arrayPois != null &&  !arrayPois.isEmpty()) {
						searchPoi(newText, arrayPois);
					} else if (filterSlopesLifts && arraySlopesLifts != null && !arraySlopesLifts.isEmpty()) {
						searchPoi(newText, arraySlopesLifts);
					}
					return false;
				}
			});

			item.setActionView(searchView);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * The slopes-and-lifts list shows what has loaded so far: slopes, lifts and routes come from separate loaders.
	 */
	private void listSlopesLifts() {
		// Builds a new adapter from a copy of the current list, so items appended later show only
		// after the next call. It is called after slopes, lift nodes and routes load.
		if (filterSlopesLifts) {
			listView.setAdapter(new ItemPOIAdapter(getActivity(),
					R.layout.list_item_poi, arraySlopesLifts.toArray(new ItemPOI[arraySlopesLifts.size()])));
		}
	}

	/**
	 * Case-insensitive substring match on the name or, when set, the type. For "ski", both "Ski
	 * school" and type "Skilift" match. An empty query matches every item and restores the full
	 * list. The source list is left unchanged.
	 */
	private void searchPoi(String newText, ArrayList<ItemPOI> arrayPois) {
		final List<ItemPOI> filteredModelList = new ArrayList<ItemPOI>();
		String lowerText = newText.toLowerCase(Locale.getDefault());
		for (ItemPOI itemPoi : arrayPois) {
			if (itemPoi.getName().toLowerCase(Locale.getDefault()).contains(lowerText) || (itemPoi.getType() != null && itemPoi.getType().toLowerCase().contains(lowerText))) {
				filteredModelList.add(itemPoi);
			}
		}
		listView.setAdapter(new ItemPOIAdapter(getActivity(), R.layout.list_item_poi, filteredModelList.toArray(new ItemPOI[filteredModelList.size()])));
	}

	/**
	 * Called by the LoaderManager for initLoader on a new id and for every restartLoader. Each id
	 * maps to one query. Only POIs bind an argument, the season. An unknown id returns null but
	 * still counts in loaderCounter.
	 */
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		SQLiteCursorLoader cursorLoader = null;
		String query = null;
		// Season mode from preferences, defaulting to winter; most queries filter on it.
		String timeOfYear = SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter");

		// Counted here and discounted in onLoadFinished. For example, promoted shops make the
		// count 1. Their completion creates the non-promoted loader (2) and then subtracts one
		// (1). The second completion brings the count to 0 and hides the progress bar.
		loaderCounter += 1;

		switch (id) {

		case INSTALLATIONS_OPENING_STATE_ID:

			Log.i("POIS", "installations opening state");

			query = QueryHelper.getOpenInstallations();

			cursorLoader = new SQLiteCursorLoader(
					getActivity(), skitudeRTDATA, query,null);

			break;
			
		case POIS_ID:

			query = QueryHelper.getPOIsQuery();
				cursorLoader = new SQLiteCursorLoader(getActivity(), poisDbHelper, query, new String[] {timeOfYear});

			break;
		case ESTDESTACATS_ID:
			Log.i("POIS", "destacats");

				// nextInt(4) returns 0 to 3, each equally likely. 1 orders promoted shops by id
				// descending, 2 by name ascending, 3 by name descending and 0 by id ascending, so
				// the promoted order can change between loads.
				int randomInt = new Random().nextInt(4);
			if(randomInt == 1){
					query = QueryHelper.getPromotedShopsQuery("_id desc",
							SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
			}
			else if(randomInt == 2){
					query = QueryHelper.getPromotedShopsQuery("nombre asc",
							SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
			}
			else if(randomInt == 3){
					query = QueryHelper.getPromotedShopsQuery("nombre desc",
							SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
			}
			else{
					query = QueryHelper.getPromotedShopsQuery("_id asc",
							SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
			}

				cursorLoader = new SQLiteCursorLoader(getActivity(), skitudeRTDATA, query, null);

			break;
		case ESTNODESTACATS_ID:

			Log.i("POIS", "No destacats");

				query = QueryHelper.getNotPromotedShopsQuery(
						SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
				cursorLoader = new SQLiteCursorLoader(getActivity(), skitudeRTDATA, query, null);

			break;
		case SLOPES_ID:

			Log.i("POIS", "slopes");

				query = QueryHelper.getPistesQuery(timeOfYear);
			cursorLoader = new SQLiteCursorLoader(
						getActivity(), poisDbHelper, query, null);

			break;
		
		case SLOPES_NODES_ID:
			Log.i("POIS", "slopes nodes ");
			
				query = QueryHelper.getPistesNodesQuery();

			cursorLoader = new SQLiteCursorLoader(
						getActivity(), poisDbHelper, query, null);

			break;
		case LIFTS_ID:
			Log.i("POIS", "lifts");

			query = QueryHelper.getAerialWayQuery(timeOfYear);

			cursorLoader = new SQLiteCursorLoader(
						getActivity(), poisDbHelper, query, null);

			break;
		case LIFTS_NODES_ID:
			Log.i("POIS", "lifts nodes ");

				query = QueryHelper.getAerialWayNodesQuery();
			cursorLoader = new SQLiteCursorLoader(
						getActivity(), poisDbHelper, query, null);

			break;
		case ACTIVITIES_ID:
			// res is inherited; the legal name string is passed into the activities query.
			query = QueryHelper.getPOIActivitiesQuery(res.getString(R.string.legal_name),
					SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
			cursorLoader = new SQLiteCursorLoader(getActivity(), poisDbHelper, query, null);

			break;
		case ROUTES_ID:
			// LOADER SERVEIX PER OBTINIR LES ACTIVITATS TIPUS RUTES
				query = QueryHelper.getRoutesQuery(SharedPreferencesHelper.getInstance(context).getString(
						"seasonMode", "winter"));
			cursorLoader = new SQLiteCursorLoader(getActivity(), poisDbHelper, query, null);

			break;
		case ROUTES_NODES_ID:
				query = QueryHelper.getRoutesNodesQuery();
			cursorLoader = new SQLiteCursorLoader(getActivity(), poisDbHelper, query, null);

			break;
		default:

			break;
		}
		return cursorLoader;
	}

	/**
	 * Every branch is guarded by its loaded flag and may start the next loader of its chain:
	 * opening state to slopes, lifts and routes; slopes to slope nodes; lifts to lift nodes;
	 * activities to routes; routes to route nodes; promoted to non-promoted shops.
	 */
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {

		switch (loader.getId()) {
		
		case INSTALLATIONS_OPENING_STATE_ID:
			if(!installationsStateLoaded) {
			// Calling this for its own id restarts the same loader; the flag set below makes that
			// next delivery do nothing.
			initRtdataDatabaseLoaderWithId(INSTALLATIONS_OPENING_STATE_ID, "ResortSlopes");
			// States are read before the slope and lift loaders start, because the slope and lift
			// readers look up openingStatusHashMap as they build each row.
			getOpenInstallationsFromCursor(cursor);
			initPoisDatabaseLoaderWithId(SLOPES_ID, "Piste");
			initPoisDatabaseLoaderWithId(LIFTS_ID, "AerialWay");
			initPoisDatabaseLoaderWithId(ROUTES_ID, "Route");
			}
			installationsStateLoaded = true;
			break;
			
		case POIS_ID:
			if(!poisLoaded){
			Log.i("POIS_ID", "POIS_ID");
			// Items are read, drawn as markers and listed in that order; drawPoisOnMap needs
			// arrayPois filled first.
			getPoisFromDatabase(cursor);

			drawPoisOnMap();

			poisLoaded = true;

			listView.setAdapter(new ItemPOIAdapter(getActivity(),
					R.layout.list_item_poi, arrayPois.toArray(new ItemPOI[arrayPois.size()])));
			}

			break;
		
		case ESTDESTACATS_ID:

			if (!establimentsDestacatsLoaded) {
				// Promoted shops fill arrayEstabliments first. The list and the markers wait for
				// the non-promoted shops, which are appended after them.
				obtenirEstablimentsDestacats(cursor); //obtinc els establiments destacats de la base de dades
				initRtdataDatabaseLoaderWithId(ESTNODESTACATS_ID, "shops");
				establimentsDestacatsLoaded = true;
			}

			break;
		
		case ESTNODESTACATS_ID:

			if (!establimentsNoDestacatsLoaded) {
				obtenirEstablimentsNoDestacats(cursor); //obtinc els establiments No destacats de la base de dades

				// The list shows promoted shops, then non-promoted ones, each group in the order
				// its query returned.
				listView.setAdapter(new ItemPOIAdapter(getActivity(),
						R.layout.list_item_establiment, arrayEstabliments.toArray(new ItemPOI[arrayEstabliments.size()])));
				drawShopsOnMap();

				establimentsNoDestacatsLoaded = true;
			}
			break;
		case SLOPES_ID:

			if (!slopesLoaded) {
				// Slopes are listed right away, still without positions; their nodes load next and
				// fill in coordinates and distances.
				getSlopesFromDatabase(cursor); //transformo el cursor en ArrayList<ItemPOI>
				listSlopesLifts();
				initPoisDatabaseLoaderWithId(SLOPES_NODES_ID, "PisteNode");
				slopesLoaded = true;
			}

			break;

		case SLOPES_NODES_ID:
			
			// slopesNodesLoaded is set only when the drawing task finishes, so the segment check
			// inside drawSlopes can tell whether the lifts are already drawn.
			if (!slopesNodesLoaded) {
				getPistesNodesFromDatabase(cursor); //transformo el cursor en ArrayList<ItemPOI>				
				drawSlopes();
				
			}
			break;

		case LIFTS_ID:

			if (!liftsLoaded){
				getLiftsFromDatabase(cursor); 
				initPoisDatabaseLoaderWithId(LIFTS_NODES_ID, "AerialWayNode");
				liftsLoaded=true;
			}

			break;
		case LIFTS_NODES_ID:
			
			if (!liftsNodesLoaded) {
				getLiftsNodesFromDatabase(cursor); //transformo el cursor en ArrayList<ItemPOI>	
				drawLifts();
				// Lifts appear in the list only now, after their nodes have given them positions
				// and distances.
				listSlopesLifts();
			}
			break;
		case ACTIVITIES_ID:

			if (!activitiesLoaded) {
				getActivitiesFromDatabase(cursor); //transformo el cursor en ArrayList<ItemPOI>
				// drawPoisOnMap adds a marker for every item now in arrayPois, and the marker
				// listener is installed again.
				drawPoisOnMap();
				setOnClickActionsPois();
				// Pujem a la llista les activities (de la stored en arrayPois)
				listView.setAdapter(new ItemPOIAdapter(getActivity(),
						R.layout.list_item_poi, arrayPois.toArray(new ItemPOI[arrayPois.size()])));

				activitiesLoaded = true;
				// Routes follow the activities, and the routes branch then chains the route nodes.
				initPoisDatabaseLoaderWithId(ROUTES_ID, "Route");
			}

			break;
		case ROUTES_ID:
			
			if (!routesLoaded) {
				getActiveRoutes(cursor); //transformo el cursor en ArrayList<ItemPOI>
				listSlopesLifts();
				routesLoaded = true;
				initPoisDatabaseLoaderWithId(ROUTES_NODES_ID, "RouteNode");
				}
			break;
		case ROUTES_NODES_ID:
			
			if (!routesNodesLoaded) {
				// The flag is set before drawing, because drawRoutes builds segments only when it
				// is true.
				getRoutesNodesFromDatabase(cursor); //transformo el cursor en ArrayList<ItemPOI>
				routesNodesLoaded = true;
				drawRoutes();
				}
			break;

		default:
			break;
		}
		
		// Hides the bar once no counted loader is outstanding, and resets the counter to 0 if it
		// went below.
		loaderCounter -= 1;
		if (loaderCounter <= 0 ) {
			showProgressBar(false);

			loaderCounter = 0;
		}
		

	}
	
	/**
	 * Animates to the location at zoom + 2 (16 with the default 14), with bearing and tilt at the
	 * builder's default 0, so north is up. It runs on each location in follow mode.
	 */
	private void activateGpsFollowing(Location myLocation) {

		int mapZoom = zoom + 2;
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(myLocation.getLatitude(),
						myLocation.getLongitude())).zoom(mapZoom).build();

		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(cameraPosition);
		map.animateCamera(cameraUpdate);

	}
	/**
	 * Same as activateGpsFollowing, but rotates the map to currentHeading from the compass, so the
	 * top of the screen points where the device faces.
	 */
	private void activateGpsFollowingHeading(Location myLocation) {

		int mapZoom = zoom + 2;
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(myLocation.getLatitude(),
						myLocation.getLongitude())).zoom(mapZoom).bearing(currentHeading).build();

		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(cameraPosition);
		map.animateCamera(cameraUpdate);

	}

	/**
	 * Starts a fresh route-to-nodes map with one empty list per route. It appends a bare item
	 * holding only id and name to arraySlopesLifts; getRoutesNodesFromDatabase later gives that
	 * item its position.
	 */
	private void getActiveRoutes(Cursor cursorRoutes) {

		String name;

		//RUTES AMB LA SEVA LLISTA DE NODES
		rutesAmbNodes = new ConcurrentHashMap<ItemPiste, List<ItemPisteNode>>();

		// An empty cursor leaves the map empty, so drawRoutes draws nothing.
		if(cursorRoutes.getCount() > 0){

			cursorRoutes.moveToFirst();

			do {

				ItemPOI itemRuta = new ItemPOI();

				int id = cursorRoutes.getInt(cursorRoutes.getColumnIndex("_id")); 
				name = cursorRoutes.getString(cursorRoutes.getColumnIndex("name"));
				Log.i("result","name: "+name);

				itemRuta.setId(id);
				itemRuta.setName(name);

				ItemPiste item = new ItemPiste(id, name);
				rutesAmbNodes.put(item, new ArrayList<ItemPisteNode>());

				arraySlopesLifts.add(itemRuta);

			} while (cursorRoutes.moveToNext());
		}
	}

	/**
	 * For each node row, the order-1 node sets the position of the item with the same id. Every
	 * node is appended to its route's list and to llistaSlopesLiftsNodes in cursor order, which is
	 * the order the polyline connects them.
	 */
	private void getRoutesNodesFromDatabase(Cursor cursorRoutesNodes) {

		if(cursorRoutesNodes.getCount() > 0){

			cursorRoutesNodes.moveToFirst();

			do {

				// features
				int id = cursorRoutesNodes.getInt(cursorRoutesNodes.getColumnIndex("route_id"));
				double lat = cursorRoutesNodes.getDouble(cursorRoutesNodes.getColumnIndex("lat"));
				double lon = cursorRoutesNodes.getDouble(cursorRoutesNodes.getColumnIndex("lon"));
				int nodeOrder = cursorRoutesNodes.getInt(cursorRoutesNodes.getColumnIndex("nodeOrder"));

				// The first node (ordre=1) gives the position of the route
				ItemPOI item;
				if (nodeOrder == 1){
					boolean found = false;

					// The scan stops at the first item with this id. Slopes, lifts and routes
					// share the list, so the first item with a matching id gets the position.
					for (int i=0; !found && i < arraySlopesLifts.size(); i++){
						item = arraySlopesLifts.get(i);

						if (item.getId() == id ){
							item.setLat(lat);
							item.setLon(lon);

							found = true;
						}
					}

				}

				// nodes
				ItemPisteNode item2 = new ItemPisteNode(id, lat, lon, nodeOrder);
				// The key is built from the id alone, so a node is kept only when it compares
				// equal to a route key. Nodes of unknown routes are left out of both lists.
				List<ItemPisteNode> llistaPistaNodes = rutesAmbNodes.get(new ItemPiste(id));

				if(llistaPistaNodes != null){
					llistaPistaNodes.add(item2);
					llistaSlopesLiftsNodes .add(item2); // Pista, nodeLat, nodeLon
				}

			} while (cursorRoutesNodes.moveToNext());
		}
	}

	/**
	 * Obtinc totes les rutes que s'han de dibuixar i s'encarrega de posarles les seves línies perquè es puguin veure en el mapa.
	 * 
	 */
	private void drawRoutes() {

		// Builds the polyline options off the main thread and adds them to the map in
		// onPostExecute, where the map calls are made.
		new AsyncTask<Integer, Integer, ArrayList<ItemLine>>(){

			@Override
			protected ArrayList<ItemLine> doInBackground(Integer... params) {

				for (Entry<ItemPiste, List<ItemPisteNode>> entry : rutesAmbNodes.entrySet()) {
					ItemPiste lift = entry.getKey();
					// An alpha of 125 out of 255 leaves routes at about 49% opacity.
					int alpha = 125;
					int lineColor = fragmentResources.getColor(R.color.freeride_slope);
					// Routes are drawn semi-transparent
					int argbLineColor = Color.argb(alpha,Color.red(lineColor),Color.green(lineColor),Color.blue(lineColor));
					List<ItemPisteNode> llistaNodes = entry.getValue();
					
					ItemLine line = new ItemLine();
					line.idPista = lift.getIdPiste();
					line.lineOptions = new PolylineOptions();
					// Routes and lifts are 3 wide and slopes 5. All lines share zIndex 3, and a
					// selected line is set to 2.
					line.lineOptions.zIndex(3.0f);
					line.lineOptions.width(3.0f);
					line.lineOptions.color(argbLineColor);
					line.setColor(argbLineColor);

					// Each consecutive pair is added, so nodes A, B, C give the points A, B, B, C,
					// and the repeated point draws the same path. Zero or one node gives an empty
					// line.
					for (int i = 0; i < llistaNodes.size() - 1; i++) {

						ItemPisteNode nodeActual = llistaNodes.get(i);
						LatLng latLngActual = new LatLng(nodeActual.getLat(),nodeActual.getLon());
						ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
						LatLng latLngSeguent = new LatLng(nodeSeguent.getLat(),nodeSeguent.getLon());

						line.lineOptions.add(latLngActual,latLngSeguent);
					}
					
					slopeLiftsLines.add(line);
				}

				Log.i("result","slopeLiftsLines: "+slopeLiftsLines.size());

				return slopeLiftsLines;
			}

			@Override
			protected void onPostExecute(ArrayList<ItemLine> result) {
				// Skips the map work when the fragment is no longer active by the time the task
				// ends.
				if (isFragmentActive) {
					for (int i = 0; i < result.size(); i++) {

						// Only lines without a Polyline are added, so entries already drawn by an
						// earlier slope or lift task are not added again.
						if (map != null && result.size() > 0 && result.get(i).line == null) {

							result.get(i).line = map.addPolyline(result.get(i).lineOptions);
							Log.i("result","addpolyline: ");
						}
					}
					// Routes trigger the segment build on their own, unlike slopes and lifts,
					// which wait for each other.
					if (routesNodesLoaded) {
						//Transformar tots els nodes en segments perquè sigui més facil calcular entre quals està la pista seleccionada.
						makeSlopesLiftsSegments();

						configureSlopesLiftsSelection();
					}

				}

			}
		}.execute();


	}

	/**
	 * Maps each reference to its state. A cursor without a reference column leaves the map empty,
	 * so every slope and lift falls back to state 1.
	 */
	private void getOpenInstallationsFromCursor(Cursor cursorOpenInstallations) {

		openingStatusHashMap = new HashMap<Integer, Integer>();

		if (cursorOpenInstallations.getCount() > 0){

			cursorOpenInstallations.moveToFirst();
			if (cursorOpenInstallations.getColumnIndex("reference") != -1) {
				do {

					int reference = cursorOpenInstallations.getInt(cursorOpenInstallations.getColumnIndex("reference"));
					int openingState = cursorOpenInstallations.getInt(cursorOpenInstallations.getColumnIndex("state"));
					openingStatusHashMap.put(reference, openingState);

				} while (cursorOpenInstallations.moveToNext());
			}

		}

	}

    /**
     * The cursors are never stored, since onLoadFinished copies them into items, so there is
     * nothing to release here.
     */
    public void onLoaderReset(final Loader<Cursor> loader) {
    }
	
	public void onResume()
	{
		Log.i("Lifecycle","onResume()");
		super.onResume();
		// Forwards the call to the MapView and registers both sensors at the normal rate; onPause
		// undoes each step.
		mapView.onResume();
	    mSensorManager.registerListener(this, magneticSensor,  SensorManager.SENSOR_DELAY_NORMAL);
	    mSensorManager.registerListener(this, accelerometerSensor,  SensorManager.SENSOR_DELAY_NORMAL);
	}


	/**
	 * Wires the three map buttons. It is called from onMapReady, because the layer button reads
	 * the map.
	 */
	public void setButtons() {

		ImageView buttonLayers = (ImageView) view.findViewById(R.id.buttonLayers);
		buttonLayers.setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {

				if (map != null) {

					// The layer switch does nothing when Google Play services is not usable.
					if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {

						// Cycles satellite, normal, terrain, satellite. The map starts on terrain,
						// so the first press shows satellite. Other types, such as hybrid, are
						// left as they are.
						int mapType = map.getMapType();
						if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
							map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						} else if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
							map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						} else if (mapType == GoogleMap.MAP_TYPE_TERRAIN) {
							map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						}
					}
				}
			}
		});

		ImageView buttonReturnCenter = (ImageView) view.findViewById(R.id.buttonMyEnterPosition);
		buttonReturnCenter.setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {

				// Forcing static mode stops a following camera from pulling the view back to the
				// user after the jump to the resort.
				changeMapGpsFollowingMode(MAP_MODE_STATIC);
				activeResortCoordinates();
				setMapCenterTo(lat, lon);

			}
		});

		ImageView buttonFindMe = (ImageView) view.findViewById(R.id.buttonMyPosition);
		buttonFindMe.setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {

				// -1 advances static to follow, follow to heading, and heading back to static. The
				// map then centres once on the last known location, if there is one.
				changeMapGpsFollowingMode(-1);
				myLocation = Globalvariables.getmLastLocation();
				if(myLocation !=null){
					setMapCenterTo(myLocation.getLatitude(), myLocation.getLongitude());
				}

			}
		});

	}

	/**
	 * Any value other than -1 is stored as it is. A value outside 1 to 3 changes no background.
	 */
	private void changeMapGpsFollowingMode(int newMode){
		// -1 cycles to the next mode; the button image follows the mode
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


	/**
	 * Keeps only the first map; later calls do nothing. It picks the centre from position and
	 * moves there, then sets terrain. The blue location dot is turned on only with fine location
	 * permission, and the built-in button is hidden because buttonMyPosition replaces it.
	 */
	public void carregarMapa(GoogleMap googleMap) {

		if (map == null) {

			map = googleMap;
			if(position == 1){
				activeResortCoordinates();
				Log.i("Pois","activeResortCoordinates()");

			}
			else if (position == 3) {

				Log.i("Pois", "POSICIO D'UN POI CONCRET");
				// getLat and getLon return these same fields, so the argument coordinates are
				// kept.
				lat = getLat();
				lon = getLon();

			} else {
				// get the actual location
				myLocation = Globalvariables.getmLastLocation();

				Log.i("Pois","else myCurrentCoordinates()");
			}

			
			setMapCenterTo(lat, lon);

			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

			if (PermissionsHelper.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, activity))
				map.setMyLocationEnabled(true);
			
			//AMAGUEM BOTO DE TROBAR-ME
			map.getUiSettings().setMyLocationButtonEnabled(false);


		}

	}
	

	/**
	 * Moves without animation at the current zoom. Before the map exists, it does nothing.
	 */
	public void setMapCenterTo(double lat, double lon) {
			Log.i("POISFRAGMENTMAP","setMapCenterTo: ");
			CameraUpdate gMapCenter = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
			if(map!=null && gMapCenter!= null){
			map.moveCamera(gMapCenter);
		}
	}

	/**
	 * Builds a list item and an ItemPiste key carrying the opening state for each lift row. The
	 * state comes from openingStatusHashMap by reference and defaults to 1 when there is no
	 * reference column, no entry or no map. An empty name is replaced by the type label.
	 */
	private void getLiftsFromDatabase(Cursor cursor) {
		String name;
		String type;
        String icon;
        
		//REMUNTADORS AMB LA SEVA LLISTA DE NODES
		remuntadorsAmbNodes = new ConcurrentHashMap<ItemPiste, List<ItemPisteNode>>();

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			do {
				

				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				name = cursor.getString(cursor.getColumnIndex("name"));

				ItemPOI itemPoi = new ItemPOI();
				//Set POI type and get the associated icon
                type = "lift";
                itemPoi.setTypeIcon(type);
                icon = "poi_chair_lift";

				Integer openingState = null;
				// -1 marks a row without a reference column.
				int reference = -1;


				if (cursor.getColumnIndex("reference") != -1) {
					reference = cursor.getInt(cursor.getColumnIndex("reference"));
				}

				if (openingStatusHashMap != null &&
					!openingStatusHashMap.isEmpty() && 
					reference != -1) {
					openingState = openingStatusHashMap.get(reference);
				}
				
				// An unknown reference also leaves null here, which becomes 1, just like a missing
				// column.
				if (openingState == null){
					openingState = 1;
				}

				ItemPiste item = new ItemPiste(id, name, openingState, reference);
				remuntadorsAmbNodes.put(item, new ArrayList<ItemPisteNode>());

				itemPoi.setState(openingState);

				// The type doubles as a string resource name. 0 means there is no such resource,
				// so the raw key stays as the label.
				int trad = fragmentResources.getIdentifier(type, "string", getActivity().getPackageName());

				if (trad != 0) {

					type = fragmentResources.getString(trad);
				}

				// Capitalises only labels of two or more characters, so "lift" becomes "Lift".
				if(type.length() >= 2 ){

					type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
				}

				name = setPoiName(name);

				if (name.isEmpty())
					name = type;

				int typeResource = fragmentResources.getIdentifier(icon,
						"drawable", getActivity().getPackageName());

                itemPoi.setName(name);
                itemPoi.setTypeResource(typeResource);
                itemPoi.setType(type);
                itemPoi.setIcon(icon);
                itemPoi.setId(id);
				itemPoi.setReference(reference);

                arraySlopesLifts.add(itemPoi);
				
			} while (cursor.moveToNext());

			// Sorts the whole list, so slopes and lifts already in it are reordered together by
			// ItemPOI's natural order. Routes appended later are not re-sorted.
			Collections.sort(arraySlopesLifts);

		}
	}
	
	/**
	 * Same node pass as for routes, except that the order-1 node also sets the distance text from
	 * the user's last location.
	 */
	private void getLiftsNodesFromDatabase(Cursor cursorPistesNodes) {
		
		if(cursorPistesNodes.getCount() > 0){
			
			cursorPistesNodes.moveToFirst();
			
			do {
				
                // features
                int id = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("aerialway_id"));
				double lat = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lat"));
				double lon = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lon"));
				int nodeOrder = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("nodeOrder"));

                // Calculate distance from the node with an order of 1 (ordre=1)
                ItemPOI item;
                if (nodeOrder == 1){
                    boolean found = false;

                    for (int i=0; !found && i < arraySlopesLifts.size(); i++){
                        item = arraySlopesLifts.get(i);

                        if (item.getId() == id ){
                            item.setLat(lat);
                            item.setLon(lon);

                            item.setDistanceText(distanceWork(lat, lon));
                            found = true;
                        }
                    }

                }

				// nodes
				ItemPisteNode item2 = new ItemPisteNode(id, lat, lon, nodeOrder);
				// As in the route lookup, the key holds only the id, and nodes of lifts without a
				// key are left out.
				List<ItemPisteNode> llistaNodes = remuntadorsAmbNodes.get(new ItemPiste(id));
				
				if(llistaNodes != null){
					llistaNodes.add(item2);
					llistaSlopesLiftsNodes .add(item2); // Pista, nodeLat, nodeLon
				}
				
			} while (cursorPistesNodes.moveToNext());
		}
	}

	/**
	 * Same as getLiftsFromDatabase, with a difficulty added. The difficulty selects the icon, and
	 * the ItemPiste key also carries it so drawSlopes can colour the line.
	 */
	private void getSlopesFromDatabase(Cursor cursor) {
		String difficulty;
		String name;
		String type;
        String icon;

		//PISTES AMB LA SEVA LLISTA DE NODES
		pistesAmbNodes = new ConcurrentHashMap<ItemPiste, List<ItemPisteNode>>();

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			do {

                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                difficulty = cursor.getString(cursor.getColumnIndex("difficulty"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                
				ItemPOI itemPoi = new ItemPOI();
                type = "piste";
				itemPoi.setTypeIcon(type);

				Integer openingState = null;
				int reference = -1;

				if (cursor.getColumnIndex("reference") != -1) {
					reference = cursor.getInt(cursor.getColumnIndex("reference"));
				}
				
				if (openingStatusHashMap != null && 
					!openingStatusHashMap.isEmpty() && 
					reference != -1) {
					openingState = openingStatusHashMap.get(reference);
				}
				
				if (openingState == null){
					openingState = 1;
				}

				ItemPiste item = new ItemPiste(id, difficulty, name, openingState, reference);
				pistesAmbNodes.put(item, new ArrayList<ItemPisteNode>());

				itemPoi.setState(openingState);

				int trad = fragmentResources.getIdentifier(type, "string", getActivity().getPackageName());


				
				if (trad != 0) {
					type = fragmentResources.getString(trad);
				}
    			if(type.length() >= 2 ){
    				type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
				}
    			name = setPoiName(name);
    			if (name.isEmpty())
    				name = type;
				icon = "poi_pista";
				String icon_suffix = "";
				// Difficulty picks a drawable suffix: novice v, easy a, intermediate r, freeride
				// f, advanced or expert n. Any other value, or null, leaves no suffix, so the
				// plain poi_pista is tried.
				if (difficulty != null){
					
					if (difficulty.equals("novice")) {
						icon_suffix = "v";
					} else if (difficulty.equals("easy")) {
						icon_suffix = "a";
					} else if (difficulty.equals("intermediate")) {
						icon_suffix = "r";
					} else if (difficulty.equals("freeride")) {
						icon_suffix = "f";
					} else if (difficulty.equals("advanced") || difficulty.equals("expert")) {
						icon_suffix = "n";
					}
				}
				
				int typeResource = fragmentResources.getIdentifier("poi_pista" + icon_suffix,
						"drawable", getActivity().getPackageName());
				// If poi_pista plus the suffix is not a drawable, poi_piste is used and stored as
				// the icon. Otherwise the stored icon name stays poi_pista, without the suffix.
				if (typeResource == 0) {
					icon = "poi_piste";
					typeResource = fragmentResources.getIdentifier(icon,
							"drawable", getActivity().getPackageName());
				}

				itemPoi.setName(name);
				itemPoi.setType(type);
				itemPoi.setDifficulty(difficulty);
				itemPoi.setTypeResource(typeResource);
				itemPoi.setIcon(icon);
				itemPoi.setId(id);
				itemPoi.setReference(reference);

				arraySlopesLifts.add(itemPoi);


			} while (cursor.moveToNext());

			Collections.sort(arraySlopesLifts);

		}
	}

	/**
	 * Same as getLiftsNodesFromDatabase, but keyed by piste_id and stored in pistesAmbNodes.
	 */
	private void getPistesNodesFromDatabase(Cursor cursorPistesNodes) {

		if(cursorPistesNodes.getCount() > 0){

			cursorPistesNodes.moveToFirst();

			do {

				// features
				int id = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("piste_id"));
				double lat = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lat"));
				double lon = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lon"));
				int nodeOrder = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("nodeOrder"));

				// Calculate distance from the node with an order of 1 (ordre=1)
				ItemPOI item;
				if (nodeOrder == 1){
					boolean found = false;

					for (int i=0; !found && i < arraySlopesLifts.size(); i++){
						item = arraySlopesLifts.get(i);

						if (item.getId() == id ){
							item.setLat(lat);
							item.setLon(lon);

							item.setDistanceText(distanceWork(lat, lon));
							found = true;
						}
					}

				}

				// nodes
				ItemPisteNode item2 = new ItemPisteNode(id, lat, lon, nodeOrder);
				List<ItemPisteNode> llistaPistaNodes = pistesAmbNodes.get(new ItemPiste(id));
				
				if(llistaPistaNodes != null){
					llistaPistaNodes.add(item2);
					llistaSlopesLiftsNodes .add(item2); // Pista, nodeLat, nodeLon
				}
				
			} while (cursorPistesNodes.moveToNext());
		}
	}

	/**
	 * Obtinc totes les pistes que s'han de dibuixar i s'encarrega de posarles les seves línies perquè es puguin veure en el mapa.
	 * 
	 */
    private void drawSlopes() {

        // Colours each slope by difficulty and fades closed ones; slopes with no difficulty get no
        // line.
        new AsyncTask<Integer, Integer, ArrayList<ItemLine>>(){

            @Override
            protected ArrayList<ItemLine> doInBackground(Integer... params) {
				int alpha = 255;
                for (Entry<ItemPiste, List<ItemPisteNode>> entry : pistesAmbNodes.entrySet()) {
                    String difficulty = entry.getKey().getDificultat();
                    List<ItemPisteNode> llistaNodes = entry.getValue();
                    ItemPiste pista = entry.getKey();

                    if (difficulty != null) {
						alpha = 255;
						// Closed slopes (state 0) are drawn at alpha 38, about 15% opacity, but
						// only in navigator builds that consider opening state; otherwise every
						// slope is opaque.
						if (Boolean.parseBoolean(PoisFragment.this.context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && pista.getOpeningState() == 0){
							alpha = 38;
						}



						int lineColor = 0;
                        if (difficulty.equals("novice")) {
                            lineColor = fragmentResources.getColor(R.color.green_slope);
                        } else if (difficulty.equals("easy")) {
                            lineColor = fragmentResources.getColor(R.color.blue_slope);
                        } else if (difficulty.equals("intermediate")) {
                            lineColor = fragmentResources.getColor(R.color.red_slope);
                        } else if (difficulty.equals("freeride")) {
                            lineColor = fragmentResources.getColor(R.color.freeride_slope);
                        } else if (difficulty.equals("expert") || difficulty.equals("advanced")) {
                            lineColor = fragmentResources.getColor(R.color.black_slope);
                        } else{
                            // An unknown difficulty falls back to the black slope colour, the same
                            // as expert and advanced.
                            lineColor = fragmentResources.getColor(R.color.black_slope);
                        }

						// Get the color and add the alpha according if the installation is open or not
						int argbLineColor = Color.argb(alpha,Color.red(lineColor),Color.green(lineColor),Color.blue(lineColor));

                        ItemLine line = new ItemLine();
						line.idPista = entry.getKey().getIdPiste();
						// The reference lets selectReferencedInstalationWithItemPoi find this line
						// from the installations list.
						line.setReference(entry.getKey().getReference());

                        line.lineOptions = new PolylineOptions();
                        line.lineOptions.zIndex(3.0f);
                        line.lineOptions.color(argbLineColor);
                        line.lineOptions.width(5.0f);
                        line.setColor(argbLineColor);

                        for (int i = 0; i < llistaNodes.size() - 1; i++) {

                            ItemPisteNode nodeActual = llistaNodes.get(i);
                            LatLng latLngActual = new LatLng(nodeActual.getLat(),nodeActual.getLon());
                            ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
                            LatLng latLngSeguent = new LatLng(nodeSeguent.getLat(),nodeSeguent.getLon());

                            line.lineOptions.add(latLngActual,latLngSeguent);
                        }
                        slopeLiftsLines.add(line);
                    }
                }
                return slopeLiftsLines;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemLine> result) {
                if (isFragmentActive) {
                    for (int i = 0; i < result.size(); i++) {

                        if (map != null && result.size() > 0 && result.get(i).line == null) {

                            result.get(i).line = map.addPolyline(result.get(i).lineOptions);
                        }
                    }

					// Because the flag is set only after the polylines are added, it tells the
					// lift task that the slope lines already exist.
					slopesNodesLoaded = true;

					// Whichever of the slope and lift tasks finishes second builds the segments
					// and installs the tap listener, so tap selection needs both sets drawn.
					if (liftsNodesLoaded && slopesNodesLoaded) {
						//Transformar tots els nodes en segments perquè sigui més facil calcular entre quals està la pista seleccionada.
						makeSlopesLiftsSegments();

						configureSlopesLiftsSelection();
					}

                }

            }
        }.execute();


    }
	
	/**
	 * Obtinc tots els remuntadors que s'han de dibuixar i s'encarrega de posarles les seves línies perquè es puguin veure en el mapa.
	 */
	private void drawLifts() {

		// Draws every lift in the black slope colour at width 3. Closed lifts fade to alpha 38
		// under the same navigator rule as slopes.
		new AsyncTask<Integer, Integer, ArrayList<ItemLine>>(){

			@Override
			protected ArrayList<ItemLine> doInBackground(Integer... params) {

				for (Entry<ItemPiste, List<ItemPisteNode>> entry : remuntadorsAmbNodes.entrySet()) {
					ItemPiste lift = entry.getKey();
					int alpha = 255;
					// Get the alpha depending if the install is open or not
					if (Boolean.parseBoolean(PoisFragment.this.context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && lift.getOpeningState() == 0){
						alpha = 38;
					}
					int lineColor = fragmentResources.getColor(R.color.black_slope);
					// Get the color and add the alpha according if the installation is open or not
					int argbLineColor = Color.argb(alpha,Color.red(lineColor),Color.green(lineColor),Color.blue(lineColor));
					List<ItemPisteNode> llistaNodes = entry.getValue();
					
					ItemLine line = new ItemLine();
					line.idPista = lift.getIdPiste();
					line.setReference(entry.getKey().getReference());

					line.lineOptions = new PolylineOptions();
					line.lineOptions.zIndex(3.0f);
					line.lineOptions.width(3.0f);
					line.lineOptions.color(argbLineColor);
					line.setColor(argbLineColor);

					for (int i = 0; i < llistaNodes.size() - 1; i++) {

						ItemPisteNode nodeActual = llistaNodes.get(i);
						LatLng latLngActual = new LatLng(nodeActual.getLat(),nodeActual.getLon());
						ItemPisteNode nodeSeguent = llistaNodes.get(i + 1);
						LatLng latLngSeguent = new LatLng(nodeSeguent.getLat(),nodeSeguent.getLon());

						line.lineOptions.add(latLngActual,latLngSeguent);
					}
					
					slopeLiftsLines.add(line);
				}
				
				return slopeLiftsLines;
			}

			@Override
			protected void onPostExecute(ArrayList<ItemLine> result) {
				if (isFragmentActive) {
					for (int i = 0; i < result.size(); i++) {

						if (map != null && result.size() > 0 && result.get(i).line == null) {

							result.get(i).line = map.addPolyline(result.get(i).lineOptions);
						}
					}
					liftsNodesLoaded = true;
					if (liftsNodesLoaded && slopesNodesLoaded) {
						//Transformar tots els nodes en segments perquè sigui més facil calcular entre quals està la pista seleccionada.
						makeSlopesLiftsSegments();

						configureSlopesLiftsSelection();
					}
					// Runs each time the lift lines are added; the reference is matched against
					// whatever lines slopeLiftsLines holds at that moment.
					moveCamaraAndSelectPoi();
				}

			}
		}.execute();


	}

	/**
	 * Finds the first item whose reference matches the argument and selects it. With no match, a
	 * fresh ItemPOI is passed on instead.
	 */
	public void moveCamaraAndSelectPoi(){

		if (referenceFromInstalationsList != 0){

			ItemPOI selectedPoi = new ItemPOI();
			boolean found = false;
			for (int i = 0; !found && i< arraySlopesLifts.size(); i++) {

				if (arraySlopesLifts.get(i).getReference() == referenceFromInstalationsList) {
					selectedPoi = arraySlopesLifts.get(i);
					found = true;
				}

			}

			selectReferencedInstalationWithItemPoi(selectedPoi);
		}

	}
	
	/**
	 * Returns the distance from the point to the segment in degrees times 10000, treating latitude
	 * and longitude as flat coordinates. For example, A (0, 0), B (0, 0.01) and point (0.001,
	 * 0.004) give c1 = 0.00004 and c2 = 0.0001, so b = 0.4, Pb = (0, 0.004), distance 0.001,
	 * returned as 10. A null segment returns 100000, which is above any threshold in use.
	 */
	double isLineSegment(Segment line, double radius, PointSegment point) {

		double distance = 0;

		if (line != null) {

			// v is the direction from A to B, and w the offset from A to the point, both in
			// degrees.
			PointSegment v = new PointSegment(line.b.lat - line.a.lat, line.b.lon - line.a.lon);
			PointSegment w = new PointSegment(point.lat - line.a.lat, point.lon - line.a.lon);

			double c1 = dotProduct(w, v);
			double c2 = dotProduct(v, v);

			PointSegment workingPoisSegmentA;
			PointSegment workingPoisSegmentB;
			workingPoisSegmentA = new PointSegment(line.a.getLat(), line.a.getLon());
			workingPoisSegmentB = new PointSegment(line.b.getLat(), line.b.getLon());

			// c1 <= 0 puts the point's projection before A, and c2 <= c1 puts it past B. In both
			// cases the nearest endpoint is used.
			if (c1 <= 0) {
				distance = distance(point, workingPoisSegmentA);
			} else if (c2 <= c1) {
				distance = distance(point, workingPoisSegmentB);
			} else {
				// b is the fraction along the segment, strictly between 0 and 1 here, where the
				// perpendicular from the point meets it.
				double b = c1 / c2;
				PointSegment Pb = new PointSegment(line.a.lat + v.lat * b, line.a.lon + v.lon * b);
				distance = distance(point, Pb);
			}

			// Scale degrees to compare against DISTANCIA_MINIMA
			distance = distance * 10000;

		} else {

			distance = 100000;
		}

		return distance;
	}

	/**
	 * Euclidean distance in degree units between two points.
	 */
	double distance(PointSegment p1, PointSegment p2) {
		return Math.sqrt(Math.pow((p2.lat - p1.lat), 2) + Math.pow((p2.lon - p1.lon), 2));
	}

	/**
	 * Dot product of two offsets, used for the projection in isLineSegment.
	 */
	double dotProduct(PointSegment p1, PointSegment p2) {
		return (p1.lat * p2.lat + p1.lon * p2.lon);
	}
	
	/**
	 * Pairs each node with the next one in llistaSlopesLiftsNodes when both have the same id. For
	 * example, nodes [1/a, 1/b, 2/a] give one segment at key 0, and index 1 has no entry because
	 * ids 1 and 2 differ. A rebuild reuses the same indexes and overwrites earlier segments.
	 */
	private void makeSlopesLiftsSegments() {

		for (int i = 0; i < llistaSlopesLiftsNodes.size() - 1; i++) {
			// Mirem si pertanyen a la mateixa pista

			if (llistaSlopesLiftsNodes.get(i).getIdPiste() == llistaSlopesLiftsNodes.get(i+1).getIdPiste() ) {

				Segment segment = new Segment();
				segment.setA(llistaSlopesLiftsNodes.get(i));
				segment.setB(llistaSlopesLiftsNodes.get(i+1));

				arraySegments.put(i, segment);
			}
		}

	}
	
	/**
	 * Replaces the map's click listener. Each tap returns to static mode and clears the last
	 * highlight. It then scans every segment for the one nearest the tap under DISTANCIA_MINIMA,
	 * lowering the bar to each closer match. A second check, Utils.distanceBetween below 200,
	 * decides whether to select the match.
	 */
	public void configureSlopesLiftsSelection(){

		map.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public void onMapClick(LatLng clickedPoint) {
				
					// Back to the standard map mode
					changeMapGpsFollowingMode(MAP_MODE_STATIC);
				
				// Reset anterior pista seleccionada
				resetSlopeLiftSelection();

				pistaSeleccionada = new ItemLine(); 
				nearestPoint = new ItemPisteNode();

				double distanciaActual=0;
				double distanciaMinima=DISTANCIA_MINIMA;

				PointSegment puntClicat = new PointSegment(clickedPoint.latitude, clickedPoint.longitude);

				// keyAt walks the sparse keys in order, so the missing keys at installation
				// boundaries are skipped.
				for (int i = 0; i < arraySegments.size(); i++) {
					Segment segment = arraySegments.get(arraySegments.keyAt(i));

					distanciaActual = isLineSegment(segment, distanciaMinima, puntClicat);

					if (distanciaActual < distanciaMinima) {

						distanciaMinima = distanciaActual;
						idPistaClicada = segment.getA().getIdPiste();
						// The start node A stands for the whole segment, so nearestPoint can lie
						// up to a segment length from the tap.
						nearestPoint = segment.getA();
					}
				}

				//Find equality between the closest point and the marker position
				if(Utils.distanceBetween(clickedPoint.latitude, clickedPoint.longitude, nearestPoint.getLat(), nearestPoint.getLon()) < 200)
					selectReferencedInstalationWithId(idPistaClicada, clickedPoint);

			}
		});
	}

	/**
	 * Highlights the first line with this id: highlight colour, visible, zIndex 2 and double
	 * width. It then adds a marker at the tap, titled with the item's name plus a closed suffix
	 * under the navigator rule, and opens its info window through PopupAdapter and PopupListener.
	 */
	public void selectReferencedInstalationWithId(int idPista, LatLng clickedPoint){
		boolean found = false;
		for(int i = 0; !found && i < slopeLiftsLines.size(); i++){
			ItemLine line = slopeLiftsLines.get(i);

			if(line.getIdPista() == idPista) {
				pistaSeleccionada = line;
				// Highlight the slope or the lift selected
				pistaSeleccionada.line.setColor(fragmentResources.getColor(R.color.highlight_slope));

				pistaSeleccionada.line.setVisible(true);
				pistaSeleccionada.line.setZIndex(2.0f);

				float initialWidth = pistaSeleccionada.line.getWidth();
				// Doubling the live width pairs with the halving in resetSlopeLiftSelection, so
				// slopes go from 5 to 10, and lifts and routes from 3 to 6.
				pistaSeleccionada.line.setWidth(initialWidth * 2);

				found = true;
			}

		}


		if(found) {
			
			// The item is looked up by id in arraySlopesLifts. When no item has that id, the line
			// stays highlighted without a marker.
			ItemPOI installation = getPoiItemById(arraySlopesLifts, idPista);
			
			if(installation != null) {
				int stateInt = installation.getState();
				String markerTitle = installation.getName();
				
				if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && stateInt == 0){
					markerTitle += " ("+getString(R.string.closed)+")";
				}
				
				BitmapDescriptor myIconN = BitmapDescriptorFactory.fromResource(R.drawable.poi_selected_trans);
				markerPistaSeleccionada = map.addMarker(new MarkerOptions().position(clickedPoint).title(markerTitle).icon(myIconN));
				map.setInfoWindowAdapter(new PopupAdapter(LayoutInflater.from(getActivity()
						.getApplicationContext()), stateInt));
				map.setOnInfoWindowClickListener(new PopupListener(installation));
				markerPistaSeleccionada.showInfoWindow();
			}
		}
	}

	/**
	 * Same highlight as selectReferencedInstalationWithId, but matched by reference instead of id.
	 * The marker goes on the item's own position, and the camera jumps there at the current zoom.
	 */
	public void selectReferencedInstalationWithItemPoi(ItemPOI itemPoi){

		boolean found = false;
		for(int i = 0; !found && i < slopeLiftsLines.size(); i++){
			ItemLine line = slopeLiftsLines.get(i);

			if(line.getReference() == itemPoi.getReference()) {
				pistaSeleccionada = line;
				// Highlight the slope or the lift selected
				pistaSeleccionada.line.setColor(fragmentResources.getColor(R.color.highlight_slope));

				pistaSeleccionada.line.setVisible(true);
				pistaSeleccionada.line.setZIndex(2.0f);

				float initialWidth = pistaSeleccionada.line.getWidth();
				pistaSeleccionada.line.setWidth(initialWidth * 2);

				found = true;
			}

		}


		if(found) {

			int stateInt = itemPoi.getState();
			String markerTitle = itemPoi.getName();

			if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && stateInt == 0){
				markerTitle += " ("+getString(R.string.closed)+")";
			}

			BitmapDescriptor myIconN = BitmapDescriptorFactory.fromResource(R.drawable.poi_selected_trans);
			LatLng poiLatLng = new LatLng(itemPoi.getLat(), itemPoi.getLon());
			markerPistaSeleccionada = map.addMarker(new MarkerOptions().position(poiLatLng).title(markerTitle).icon(myIconN));
			map.setInfoWindowAdapter(new PopupAdapter(LayoutInflater.from(getActivity()
					.getApplicationContext()), stateInt));
			map.setOnInfoWindowClickListener(new PopupListener(itemPoi));

			CameraUpdate gMapCenter = CameraUpdateFactory.newLatLngZoom(poiLatLng, zoom);
			map.moveCamera(gMapCenter);
			markerPistaSeleccionada.showInfoWindow();
		}
	}

	/**
	 * Linear search that returns the first item with the id, or null.
	 */
	public ItemPOI getPoiItemById(ArrayList<ItemPOI> poiItemArray, int itemId){
		ItemPOI itemPoiFound = null;
		
		for (ItemPOI poi : poiItemArray) {
			
			if (poi.getId() == itemId){
				itemPoiFound = poi;
				break;
			}
		}

		
		return itemPoiFound;
	}
	
	/**
	 * Undoes a highlight by restoring the colour stored at draw time and halving the width. The
	 * selection marker is removed too, so the next tap starts clean.
	 */
	public void resetSlopeLiftSelection(){
		if(pistaSeleccionada!=null && pistaSeleccionada.line != null){
			float initialWidth = pistaSeleccionada.line.getWidth();
			pistaSeleccionada.line.setColor(pistaSeleccionada.getColor());
			pistaSeleccionada.line.setWidth(initialWidth / 2);
			markerPistaSeleccionada.remove();

		}
	}


	/**
	 * Routes each marker tap by the map that holds the marker: POI markers open their details, the
	 * selection marker opens the tapped installation, and shop markers open the shop. Returning
	 * true consumes the tap, so the map neither centres on the marker nor opens its own info
	 * window.
	 */
	public void setOnClickActionsPois() {

		map.setOnMarkerClickListener(new OnMarkerClickListener() {

			public boolean onMarkerClick(final Marker marker) {

				if(markerPOI.containsKey(marker)){
					ItemPOI itemPoi = markerPOI.get(marker);
					Bundle bundle = new Bundle();
					bundle.putBoolean("showOnMap",false);
					POIDetails fragmentPoiDetails = new POIDetails();
					fragmentPoiDetails.setItemPoi(itemPoi);

					fragmentPoiDetails.setArguments(bundle);
					FragmentTransaction ft = mainFM.beginTransaction();
					ft.replace(R.id.main_container, fragmentPoiDetails);
					ft.addToBackStack(null);
					ft.commit();
					
				}
				else if(marker.equals(markerPistaSeleccionada)){
					boolean found = false;
					ItemPOI itemPoi = null;
					// Looks up the installation chosen by the last map tap; the scan stops at the
					// first matching id.
					for (int i = 0; !found && i < arraySlopesLifts.size(); i++) {
						
						itemPoi = arraySlopesLifts.get(i);
						if (itemPoi.getId() == idPistaClicada){
							found = true;
						}
					}
					
					if (found){
						if (itemPoi != null) {
							Bundle bundle = new Bundle();
							bundle.putBoolean("showOnMap", false);

							// Actualitzar informació del POI a partir del punt clicat dins la pista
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

				}
				
				else if(markerEstabliment.containsKey(marker)){
					Bundle bun = new Bundle();
					bun.putBoolean("showOnMap",false);
					POIDetails fragmentPOIDetails = new POIDetails();
					fragmentPOIDetails.setArguments(bun);
					fragmentPOIDetails.setItemPoi(markerEstabliment.get(marker));
					FragmentTransaction ft = mainFM.beginTransaction();
					ft.replace(R.id.main_container, fragmentPOIDetails, "fragmentPOIDetails");
					ft.addToBackStack(null);
					ft.commit();
				}

				return true;
			}
		});

	}

	/**
	 * Function that assigns the latitude and longitude of
	 * the Resort from the current user
	 */
	protected void activeResortCoordinates(){

		// Resort coordinates are stored as strings. A missing key gives 0.0, and a non-numeric
		// value throws NumberFormatException.
		lat = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLat", "0.0") );
		lon = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLng", "0.0") );
	}
	
	/**
	 * Function that gets from the cursor pois and saves them into the arrayPois
	 * @param cursor
	 */
	protected void getPoisFromDatabase(Cursor cursor){
		
		// moveToNext reads from the cursor's current position. A freshly delivered cursor sits
		// before the first row, so every row is read.
		while (cursor.moveToNext()) {
			ItemPOI p = new ItemPOI();

			String name = cursor.getString(cursor.getColumnIndex("name"));
			String type = cursor.getString(cursor.getColumnIndex("type"));
			double pLat = cursor.getDouble(cursor.getColumnIndex("lat"));
			double pLon = cursor.getDouble(cursor.getColumnIndex("lon"));
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String url_image = cursor.getString(cursor.getColumnIndex("url_image"));
			String url_info = cursor.getString(cursor.getColumnIndex("url_info"));

			if(type==null && name==null)
				continue; // No poi will be added if there's no type and no name defined

			String icon;
			name = setPoiName(name);
			// The type picks the icon. piste and lift get fixed icons. Any other type gets
			// poi_<type> if that drawable exists (restaurant gives poi_restaurant), and
			// poi_generic otherwise. Without a type, the icon is generic and the name doubles as
			// the type.
			if (type!=null){
				type = type.trim();
				p.setTypeIcon(type);
				if (type.equals("piste")) {
					icon = "poi_piste";
				} else if (type.equals("lift")) {
					icon = "poi_chair_lift";
				} else {

					icon = "poi_" + type;
					if (fragmentResources.getIdentifier(icon,"drawable",getActivity().getPackageName()) == 0){
						icon = "poi_generic";
					}
					
				}
				
				//TRADUCIM EL POI
				int trad = fragmentResources.getIdentifier(type, "string", getActivity().getPackageName());
                // When the raw type names a string resource, its translation replaces the type,
                // which then gets a capital first letter.
                if (trad!=0){
                	try {
                		type = fragmentResources.getString(trad);
					} catch (Exception e) {
						e.printStackTrace();
					}
                    
                }
				if(type.length()>=2 ){
					type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
				}
				// A POI without a usable name shows its translated type instead.
				if (name.isEmpty()){
					name = type;
				}
			
			}else{
				icon = "poi_generic";
				type = name;
			}

			int typeResource = fragmentResources.getIdentifier(icon,"drawable", getActivity().getPackageName());

			Log.i("POISFRAGMENT","name: "+name+", icon: "+icon+", typeResource:"+typeResource);

			if (url_image != null) { //Posem el url_image
				p.setUrl_image(url_image);
			}
			if (url_info != null) { //Posem el url_info
				p.setUrl_info(url_info);
			}

			p.setName(name);
			p.setTypeResource(typeResource);
			p.setType(type);
			p.setIcon(icon);
			p.setLat(pLat);
			p.setLon(pLon);
			// The distance text is measured from the user's last location, while drawPoisOnMap
			// later sets a numeric distance from the map centre.
			p.setDistanceText(distanceWork(pLat, pLon));
			p.setId(id);
			arrayPois.add(p);

		}
	}
	
/**
 * Same parsing as getPoisFromDatabase, appended to the same arrayPois, except that a failing
 * translation lookup is not caught here.
 */
private void getActivitiesFromDatabase(Cursor cursor){
		
		while (cursor.moveToNext()) {
			ItemPOI p = new ItemPOI();

			String name = cursor.getString(cursor.getColumnIndex("name"));
			String type = cursor.getString(cursor.getColumnIndex("type"));
			double pLat = cursor.getDouble(cursor.getColumnIndex("lat"));
			double pLon = cursor.getDouble(cursor.getColumnIndex("lon"));
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String url_image = cursor.getString(cursor.getColumnIndex("url_image"));
			String url_info = cursor.getString(cursor.getColumnIndex("url_info"));

			if(type==null && name==null)
				continue; // No poi will be added if there's no type and no name defined

			String icon;
			name = setPoiName(name);
			if (type!=null){
				type = type.trim();
				p.setTypeIcon(type);
				if (type.equals("piste")) {
					icon = "poi_piste";
				} else if (type.equals("lift")) {
					icon = "poi_chair_lift";
				} else {

					icon = "poi_" + type;
					if (fragmentResources.getIdentifier(icon,"drawable",getActivity().getPackageName()) == 0){
						icon = "poi_generic";
					}
					
				}
				
				//TRADUCIM EL POI
				int trad = fragmentResources.getIdentifier(type, "string", getActivity().getPackageName());
                if (trad!=0){
                	
                    type = fragmentResources.getString(trad);
                }
				if(type.length()>=2 ){
					type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
				}
				if (name.isEmpty()){
					name = type;
				}
			
			}else{
				icon = "poi_generic";
				type = name;
			}

			int typeResource = fragmentResources.getIdentifier(icon,"drawable", getActivity().getPackageName());
			
			if (url_image != null) { //Posem el url_image
				p.setUrl_image(url_image);
			}
			if (url_info != null) { //Posem el url_info

				p.setUrl_info(url_info);

			}

			p.setName(name);
			p.setTypeResource(typeResource);
			p.setType(type);
			p.setIcon(icon);
			p.setLat(pLat);
			p.setLon(pLon);
			p.setDistanceText(distanceWork(pLat, pLon));
			p.setId(id);
			arrayPois.add(p);

		}
	}
	
	/**
	 * Reads each promoted shop row into an ItemPOI and appends it to arrayEstabliments. The web
	 * column fills both url_info and web. The name is used as stored, without setPoiName. A row
	 * without a type keeps an empty icon name, and drawShopsOnMap draws poi_generic when its
	 * resource lookup gives 0.
	 */
	public void obtenirEstablimentsDestacats(Cursor cursor) {

		while (cursor.moveToNext()) {
			String icon = "";
			ItemPOI establiment = new ItemPOI();

			establiment.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			establiment.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
			establiment.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
			establiment.setUrl_image(cursor.getString(cursor.getColumnIndex("avatar")));
			establiment.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
			establiment.setTelf(cursor.getString(cursor.getColumnIndex("telefono")));
			establiment.setDireccio(cursor.getString(cursor.getColumnIndex("direccion")));
			establiment.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			establiment.setUrl_info(cursor.getString(cursor.getColumnIndex("web")));
			establiment.setWeb(cursor.getString(cursor.getColumnIndex("web"))); 
			establiment.setDescripcio(cursor.getString(cursor.getColumnIndex("descripcion")));
			establiment.setDestacado(cursor.getInt(cursor.getColumnIndex("destacado")));
			establiment.setDistanceText(
					distanceWork(
							cursor.getDouble(cursor.getColumnIndex("lat")), 
							cursor.getDouble(cursor.getColumnIndex("lon"))));

			String name = cursor.getString(cursor.getColumnIndex("nombre"));
			String type = cursor.getString(cursor.getColumnIndex("tipo"));

			if (type != null) {
				type = type.trim();
				establiment.setTypeIcon(type);
				if (type.equals("piste")) {
					icon = "poi_piste";
				} else if (type.equals("lift")) {
					icon = "poi_chair_lift";
				} else {

					
					icon = "poi_" + type;
					if (fragmentResources.getIdentifier(icon,"drawable",getActivity().getPackageName()) == 0){
						icon = "poi_generic";
					}
					
				}
				int trad = fragmentResources.getIdentifier(type, "string", getActivity().getPackageName());
                if (trad!=0){
                	
                    type = fragmentResources.getString(trad);
                }

 				if(type.length()>=2 ){
 					
 					type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
 				}
 				if (name.isEmpty()){
 					name = type;
 				}
 			
 			}else{
 				type = name;
 			}

			establiment.setTypeResource( fragmentResources.getIdentifier(icon,
					"drawable", getActivity().getPackageName()));

			establiment.setName(name);
			establiment.setType(type);
			establiment.setIcon(icon);

			arrayEstabliments.add(establiment);

		}

	}
	
	/**
	 * Same as the promoted reader, except that the name goes through setPoiName, so it is trimmed
	 * and never null.
	 */
	public void obtenirEstablimentsNoDestacats(Cursor cursor) {

		while (cursor.moveToNext()) {
			String icon = "";
			ItemPOI establiment = new ItemPOI();
			
			establiment.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			String name = cursor.getString(cursor.getColumnIndex("nombre"));
			String type = cursor.getString(cursor.getColumnIndex("tipo"));
			establiment.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
			establiment.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
			establiment.setUrl_image(cursor.getString(cursor.getColumnIndex("avatar")));
			establiment.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
			establiment.setTelf(cursor.getString(cursor.getColumnIndex("telefono")));
			establiment.setDireccio(cursor.getString(cursor.getColumnIndex("direccion")));
			establiment.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			establiment.setWeb(cursor.getString(cursor.getColumnIndex("web"))); 
			establiment.setUrl_info(cursor.getString(cursor.getColumnIndex("web"))); 
			establiment.setDescripcio(cursor.getString(cursor.getColumnIndex("descripcion"))); 
			establiment.setDestacado(cursor.getInt(cursor.getColumnIndex("destacado")));
			establiment.setDistanceText(
					distanceWork(
							cursor.getDouble(cursor.getColumnIndex("lat")), 
							cursor.getDouble(cursor.getColumnIndex("lon"))));
			
			name = setPoiName(name);

			if(type != null) {
				type = type.trim();
				establiment.setTypeIcon(type);
				if (type.equals("piste")) {
					icon = "poi_piste";
				} else if (type.equals("lift")) {
					icon = "poi_chair_lift";
				} else {

					
					icon = "poi_" + type;
					if (fragmentResources.getIdentifier(icon,"drawable",getActivity().getPackageName()) == 0){
						icon = "poi_generic";
					}
					
				}

				int trad = fragmentResources.getIdentifier(type, "string", getActivity().getPackageName());
                if (trad!=0){
                	
                    type = fragmentResources.getString(trad);
                }
 				
 				if(type.length()>=2 ){
 					
 					type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
 				}
 				if (name.isEmpty()){
 					name = type;
 				}
 			
			}else{
				type = name;
			}

			establiment.setTypeResource( fragmentResources.getIdentifier(icon,"drawable",getActivity().getPackageName()));

			establiment.setName(name);
			establiment.setType(type);
			establiment.setIcon(icon);

			arrayEstabliments.add(establiment);
		}
	}

	/**
	 * Adds a marker for every item in arrayPois. A failing addMarker is caught and printed, so the
	 * remaining items still draw. It also stores the distance from the map centre, truncated by
	 * the cast, so 1234.9 becomes 1234.
	 */
	public void drawPoisOnMap() {

		for (int i = 0; i < arrayPois.size(); i++) {
			ItemPOI itemPOI = arrayPois.get(i);

			BitmapDescriptor iPoiIcon = BitmapDescriptorFactory.fromResource(itemPOI.getTypeResource());
			
			double distance = Utils.distanceBetween(lat, lon, itemPOI.getLat(), itemPOI.getLon());
			itemPOI.setDistance((long)distance);
			
			// CREEM EL NOU MARCADOR I L'AFEGIM AL MAPA

			try {
				Marker marker;
				marker = map.addMarker(new MarkerOptions()
						.position(new LatLng(itemPOI.getLat(), itemPOI.getLon())).icon(iPoiIcon));
				markerPOI.put(marker, itemPOI);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			

		}
	}
	
	/**
	 * Like drawPoisOnMap, but for shops, using poi_generic when no icon resource was found.
	 * Without a map the distances are still set, but no marker is added.
	 */
	public void drawShopsOnMap() {

		for (int i = 0; i < arrayEstabliments.size(); i++) {

			ItemPOI itemPoi = arrayEstabliments.get(i);
			
			int typeResource = itemPoi.getTypeResource();
			BitmapDescriptor iPoiIcon;
			if (typeResource != 0){
				iPoiIcon = BitmapDescriptorFactory
						.fromResource(typeResource);	
			}else{
				iPoiIcon = BitmapDescriptorFactory
						.fromResource(R.drawable.poi_generic);
			}
			
			double distance = Utils.distanceBetween(lat, lon, itemPoi.getLat(), itemPoi.getLon());
			itemPoi.setDistance((long)distance);
			if (map != null) {

				// CREEM EL NOU MARCADOR I L'AFEGIM AL MAPA
				Marker marker;
				marker = map.addMarker(new MarkerOptions()
						.position(new LatLng(itemPoi.getLat(), itemPoi.getLon())).icon(iPoiIcon));

				markerEstabliment.put(marker, itemPoi);

			}

		}
	}

    /**
     * Builds the map tab and the list tab, selects the tab from the arguments and colours the tabs
     * by season. Winter colours are used only when the stored mode is winter; summer colours are
     * used otherwise, including when no mode is stored.
     */
    public void loadTabs() {

    	int colorTab;
    	int colorTabPressed;
        // Tab colors
        if (SharedPreferencesHelper.getInstance(activity).getString("seasonMode","summer").equals("winter")){
            colorTab = R.color.tab_off;
            colorTabPressed = R.color.tab_on;
        } else {
            colorTab = R.color.tab_off_summer;
            colorTabPressed = R.color.tab_on_summer;
        }

        tabs = (TabHost) view.findViewById(android.R.id.tabhost);
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec("Pestanya1");
        spec.setContent(R.id.tab1);
        spec.setIndicator(fragmentResources.getString(R.string.SN_FF_labMap));
        tabs.addTab(spec);

        spec = tabs.newTabSpec("Pestanya2");
        spec.setContent(R.id.tab2);
        spec.setIndicator(fragmentResources.getString(R.string.SN_FF_labList));
        tabs.addTab(spec);

        tabs.setCurrentTab(selectedTab);
        // Every tab starts in the unselected colour with the tab text colour, and the current tab
        // is repainted as pressed just below.
        for(int i=0;i<tabs.getTabWidget().getChildCount();i++)
        {
            tabs.getTabWidget().getChildAt(i).setBackgroundColor(fragmentResources.getColor(colorTab));
				TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
				tv.setTextColor(fragmentResources.getColor(R.color.tab_text));
        }

        tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackgroundColor(fragmentResources.getColor(colorTabPressed)); //selected

		// Starting on the list tab turns on the search item.
		if (tabs.getCurrentTabTag().equals("Pestanya2")) {

			showSearchBar = true;
		}

		final int tabColor = colorTab;
		final int tabPressedColor = colorTabPressed;

        // On each change, all tabs get the unselected colour, search shows only on the list tab,
        // the menu is rebuilt by toggling the options flag, and the current tab is painted as
        // pressed.
        tabs.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {            	

                for(int i=0;i<tabs.getTabWidget().getChildCount();i++)
                {
                    // Here the colour is read through getString and parsed, so the resource must
                    // resolve to text that Color.parseColor accepts, such as #RRGGBB.
                    tabs.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor(getString(tabColor))); //unselected
                }

                if (tabId.equals("Pestanya1")) {

					showSearchBar = false;
				}
                else if (tabId.equals("Pestanya2")) {

					showSearchBar = true;
				}

				PoisFragment.this.setHasOptionsMenu(false);
				PoisFragment.this.setHasOptionsMenu(true);

                tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackgroundColor(Color.parseColor(getString(tabPressedColor))); // selected

				selectedTab = tabs.getCurrentTab();

            }
        });
    }
    
    /**
     * Calculates the distance from the user's last known location to a point on the map
     * @param pLat - Latitude from the point on the map to calculate the distance
     * @param pLon - Longitude from the point on the map to calculate the distance
     * @return String of the distance in km or m to the given point, or an empty string if it can't be calculated.
     * 
     */
    
    public String distanceWork(double pLat, double pLon) {

		double mylat = 0;
		double mylon = 0;

		// Re-reads the last location on each call. Without a location, the distance is measured
		// from 0, 0.
		myLocation = Globalvariables.getmLastLocation();

			if (myLocation != null) {

				mylat = myLocation.getLatitude();
				mylon = myLocation.getLongitude();

			}

		String distanceText;
		
		double distanciaMetres = Utils.distanceBetween(pLat, pLon, mylat, mylon);
		// Double.MAX_VALUE from Utils.distanceBetween is the only result that yields an empty
		// string.
		if (distanciaMetres == Double.MAX_VALUE) {

			distanceText = "";

		} else {
			
			distanceText = UnitConverter.getMetersAndKilometersFromDistance(distanciaMetres);
			
		}

		return distanceText;
	}
    
    /**
     *  Adjusts string name so that it's written in the UI correctly.
     */
    
    public String setPoiName(String name){   	
    	String s;
    	
    	// Null becomes an empty string, which callers replace with the type. Trimmed names of two
    	// or more characters get a capital first letter, so " ski school " becomes "Ski school",
    	// while a single letter stays as it is.
    	if(name == null){
    		
    		s = "";
    		
    	}else{
    		
    		s = name.trim();
    		
    		if(s.length() >= 2 ){
    			s = s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    		}
    		
    	}
    	
    	return s;
    	
    }

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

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
	 * Called when map is ready to be used
	 * 
	 * @param googleMap
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		// load the map with googleMap
		carregarMapa(googleMap);

		// Init loaders needed
		initLoaders();

		// Set buttons for MapLayers, FindMe, ReturnCenter
		setButtons();

		// Set the listeners on POI markers
		setOnClickActionsPois();

	}

	/**
	 * Shows or hides the progress bar
	 * 
	 * @param enable, if true the progress bar is shown and if is false is hidden
	 */
	public void showProgressBar(final boolean enable){

		// Does nothing when the fragment is not active. The bar is found once and then cached.
		if (isFragmentActive) {

			if (progressBar == null) {
				progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			}

			if (enable) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}

	}


	/**
	 * Builds the info window contents for the selection marker. Returning null from getInfoWindow
	 * keeps the default frame and puts getInfoContents inside it. The state given at creation
	 * picks the closed icon under the navigator rule, and the info icon otherwise.
	 */
	class PopupAdapter implements InfoWindowAdapter {
		LayoutInflater inflater = null;
		int state = 1;

		PopupAdapter(LayoutInflater inflater, int state) {
			this.inflater = inflater;
			this.state = state;
		}

		public View getInfoWindow(Marker marker) {
			return (null);
		}

		public View getInfoContents(Marker marker) {
			View popup = inflater.inflate(R.layout.marker_info_window, null);

			TextView infoTitle = (TextView) popup.findViewById(R.id.title);
			infoTitle.setText(marker.getTitle());

			ImageView infoIcon = (ImageView) popup.findViewById(R.id.icon);
			if (Boolean.parseBoolean(PoisFragment.this.context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && state == 0) {
				infoIcon.setImageResource(R.drawable.icon_closed);
			} else {
				infoIcon.setImageResource(R.drawable.icon_info);
			}
			return (popup);
		}

	}




	/**
	 * Opens the installation's details when its info window is tapped, under the same
	 * open-or-closed rule as the list, and never while filterActivities is set.
	 */
	class PopupListener implements OnInfoWindowClickListener {
		ItemPOI itemPOI = null;

		PopupListener(ItemPOI itemPOI) {
			this.itemPOI = itemPOI;
		}

		public void onInfoWindowClick(final Marker marker) {

			if( (Boolean.parseBoolean(PoisFragment.this.context.getResources().getString(R.string.has_navigator)) && Globalvariables.isConsiderOpeningState() && itemPOI.getState() != 0) 
				|| (Boolean.parseBoolean(PoisFragment.this.context.getResources().getString(R.string.has_navigator)) && !Globalvariables.isConsiderOpeningState())
				|| !Boolean.parseBoolean(PoisFragment.this.context.getResources().getString(R.string.has_navigator))){


				if (!filterActivities) { // Prevent se'ns obre un nou fragment si estem
					// dins un POI de les activiytats

					POIDetails fragmentPoiDetails;
					fragmentPoiDetails = new POIDetails();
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
	}

	/**
	 * Called when the compass sensor changes
	 * Updates bearing for the camera
	 *
	 * @param event
	 */
	public void onSensorChanged(SensorEvent event)
	{

		// Each reading replaces the last one of its kind; a heading needs at least one reading of
		// each kind.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values;
		}

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values;
		}
		if (mGravity != null && mGeomagnetic != null) {

			float R[] = new float[9];
			float I[] = new float[9];
			// getRotationMatrix returns false when it cannot build a matrix, for example in free
			// fall, and the heading then keeps its last value.
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
			// getOrientation gives the azimuth in radians; the heading is its value in
			// degrees, e.g. an azimuth of 1.5708 gives about 90. The heading is only used in
			// MAP_MODE_FOLLOW_GPS_HEADING.
			if (success) {
				float orientation[] = new float[3];

				// The azimuth lies between -π and π radians, so the heading runs from about -180
				// to 180 degrees.
				float azimut = SensorManager.getOrientation(R, orientation)[0];

				// Calculate heading to apply in maps
				currentHeading = (azimut * 360 / (2 * 3.14159f));

			}
		}

	}

	/**
	 * Called when the compass accuracy changes
	 *
	 * @param sensor
	 * @param accuracy
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	/**
	 * Called when location changes
	 * @param event
	 */
	@Subscribe
	public void onLocationChanged(LocationChanged event) {
		// Stores every location, but moves the camera only in the two follow modes and only once
		// the map exists; static mode leaves the camera where the user put it.
		myLocation = event.getmLastLocation();
		if (map != null && myLocation != null) {
			if (mapMode == MAP_MODE_FOLLOW_GPS) {
				activateGpsFollowing(myLocation);
			} else if (mapMode == MAP_MODE_FOLLOW_GPS_HEADING) {
				activateGpsFollowingHeading(myLocation);
			}
		}
	}
}
