/*
 * Shows one stored track with its statistics, altitude profile and any photos not yet
 * synchronised, and lets the user delete the track. Loading is chained. onCreate reads the track
 * id from the arguments and onCreateView starts the map. onMapReady starts the subtrack-id loader
 * plus the track-type and track-info loaders, and the points loader starts only once the subtrack
 * ids arrive. loadPointsFromDB keeps the points of those subtracks, centres the camera, draws the
 * route with start, finish and numbered pause markers, and builds the altitude chart, while
 * setTrackData fills the stats panel from the info loader. Location updates from the map and from
 * EventBus move the camera, optionally rotated to the compass heading, in a mode cycled by the
 * find-me button and reset by a map tap.
 */
package com.syrivan.skitudelibrary.TrackingActivities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.CustomMarkers.IconGenerator;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeGeophotos;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTrackTypes;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTracking;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.Images.FullScreenFragment;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.ItemTypeRoute;
import com.syrivan.skitudelibrary.SkitudeConstants;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Timeline.TimelineItem;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the callback for the four database loaders, for the asynchronous map, and for the
 * accelerometer and magnetometer listeners that produce the compass heading.
 */
public class OfflineTrackDetail extends SkitudeFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, OnMapReadyCallback, SensorEventListener {

	/**
	 * Key under which the MapView's own state is nested inside the fragment's saved bundle;
	 * onSaveInstanceState writes it and onCreateView reads it back.
	 */
	private final static String BUNDLE_KEY_MAP_STATE = "mapData";

	String type;

	private String time;
	String length;
	private String name = "";
	private String date;
	/**
	 * Track duration in milliseconds, as setTrackData divides it by 1000 to get seconds.
	 */
	private int duration;
	/**
	 * Track distance; setTrackData shows it in km above 1000 and in m below 1000.
	 */
	private double distance = 0;
	private double max_speed;
	private double mean_speed;
	private double height_diff;
	private String activity = "";
	private double ascent;
	private double descent;
	private double mean_incline_ascend;
	private double mean_incline_descend;
	private String type_track = "";
	private double distance_pos;
	private double distance_neg;
	private String description = "";
	/**
	 * Start time in seconds since the epoch; setTrackData multiplies it by 1000 before building a
	 * Date.
	 */
	private long timestamp_start;
	double lat;
	double lon;
	private String idTrackValue;
	private long idTrack;
	private PagerTitleStrip indicator;
	private ViewPager pager;
	GoogleMap googleMap;
	MapView mapView;
	private View view;
	Activity currentActivity;
	Resources res;
	Bundle savedState;
	private Sensor accelerometerSensor;
	/**
	 * Camera modes cycled by the find-me button. Static leaves the camera alone, follow GPS
	 * recentres on each location fix, and follow-heading also turns the map to the compass
	 * bearing.
	 */
	private static final int MAP_MODE_STATIC = 1;

	private static final int MAP_MODE_FOLLOW_GPS = 2;
	private static final int MAP_MODE_FOLLOW_GPS_HEADING = 3;

	public Location myLocation;
	/**
	 * Base zoom used when centring on the user; both follow modes animate to zoom + 2, which is 16
	 * by default.
	 */
	protected int zoom = 14;

	/**
	 * Both maps are keyed by the photo marker, so a marker click can recover the photo item and
	 * its thumbnail. AsyncTask results fill them on the main thread, and the marker click listener
	 * reads them.
	 */
	protected Map<Marker, TimelineItem> photoMarkerTimelineItemHashMap = new ConcurrentHashMap<Marker, TimelineItem>();
	protected Map<Marker, Bitmap> photoMarkerBitmapHashMap = new ConcurrentHashMap<Marker, Bitmap>();

	String username = "";

	private ArrayList<LatLng> routePoints = new ArrayList<LatLng>();

	private boolean isTrackLocal = true;

	// Subtrack ids and points
	private ArrayList<Integer> subTrackIds = new ArrayList<Integer>();
	/**
	 * Every row of the points table, indexed by cursor position, before it is filtered down to
	 * this track's subtracks.
	 */
	private PointTrack[] totalTrackPoints;

	/**
	 * First and last point of the filtered route. They place the start and finish markers and the
	 * camera, and both stay null when no point matches.
	 */
	private LatLng lastTrackPointGM;
	private LatLng firstTrackPointGM;
	/**
	 * Photo marker last opened in full screen; it is removed from the map when that screen reports
	 * a deletion.
	 */
	private Marker lastSelectedMarker;
	
	/**
	 * Loader ids shared by onCreateLoader and onLoadFinished. POINTS is started only from the
	 * LOADTRACK result, so the subtrack ids are always known before points are filtered.
	 */
	static final protected int OMPLENARSPINNER_ID = 1;
	static final protected int INFOTRACK_ID = 2;
	static final protected int LOADTRACK = 3;
	static final protected int POINTS = 5;

	/**
	 * Track types grouped by their type code and then flattened into SpinnerArrayList, with a
	 * localized header row placed before each group.
	 */
	private ArrayList<ItemTypeRoute> SpinnerArrayList = new ArrayList<ItemTypeRoute>();
	private ArrayList<ItemTypeRoute> SpinnerArrayListP = new ArrayList<ItemTypeRoute>();
	private ArrayList<ItemTypeRoute> SpinnerArrayListH = new ArrayList<ItemTypeRoute>();
	private ArrayList<ItemTypeRoute> SpinnerArrayListE = new ArrayList<ItemTypeRoute>();
	private ArrayList<ItemTypeRoute> SpinnerArrayListO = new ArrayList<ItemTypeRoute>();

	/**
	 * Index in SpinnerArrayList of the entry whose type matches type_track.
	 */
	private int posiciotracktypedinsspinner = 0;

	private String layout_type = "";
	String difficulty;

	/**
	 * Current camera mode; it starts static so the camera stays on the track until the user asks
	 * to follow their location.
	 */
	private int mapMode = MAP_MODE_STATIC;
	private String duration_s;
	private String distance_s;
	private String ascent_s;
	private String descent_s;
	private String maxspeed_s;
	private String avgspeed_s;
	private String heightdiference_s;

	/**
	 * Compass azimuth in degrees, updated by onSensorChanged and used as the camera bearing in
	 * follow-heading mode.
	 */
	private float currentHeading = 0f;

	private Sensor magneticSensor;
	private SensorManager mSensorManager;
	/**
	 * Latest accelerometer and magnetometer readings; the heading is computed only once both are
	 * non-null.
	 */
	private float[] mGravity = null;
	private float[] mGeomagnetic = null;

	/**
	 * Guards against a loader delivering its cursor again. Without them the subtrack ids would be
	 * appended a second time and the route painted twice.
	 */
	private boolean tracksLoaded = false;
	private boolean pointsLoaded = false;
	/**
	 * Request code given to the full-screen photo fragment, so onActivityResult can recognise its
	 * reply.
	 */
	private final int ONBACKSTACKRETURNCODE = 17;

	@Override
	public final void onLowMemory() {
		// MapView needs this lifecycle call forwarded by its host.
		if (mapView != null) {
			mapView.onLowMemory();
		}
		super.onLowMemory();
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Keeps the restored bundle; the map's nested state is read separately in onCreateView.
		savedState = savedInstanceState;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Register the event bus
		EventBus.getDefault().register(this);

		// While the fragment is started, asks for high-accuracy location updates at the high
		// interval. onStop lowers this again and unregisters from EventBus.
		EventBus.getDefault().post(
				new EventBusEvents.UpdateLocationUpdates(
						SkitudeConstants.LOCATION_MAPS, SkitudeConstants.LOCATION_HIGH_INTERVAL, SkitudeConstants.LOCATION_HIGH_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Updates drop back to balanced power at the normal interval only when fine location
		// permission is held.
		if(PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, currentActivity)){
			
			EventBus.getDefault().post(
					new EventBusEvents.UpdateLocationUpdates(
							SkitudeConstants.LOCATION_NORMAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));					
		}		
		
		// Unregister from the eventbus
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		checkConnectionQuality = true;
		super.onCreate(savedInstanceState);

		currentActivity = getActivity();
		res = getResources();
		Bundle args = getArguments();	

		// Starting location, taken from the last fix held globally; map and EventBus location
		// updates replace it later.
		myLocation = Globalvariables.getmLastLocation();

		// Both sensors are looked up here but only listened to between onResume and onPause.
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// If we launch the fragment selecting an existing exploration
		if (args != null) {
			// Argument keys set by the caller. idTrackValue is the string form of the id, used in
			// the SQL queries and in getParams.
			this.idTrack = args.getLong("IDTRACK");
			this.idTrackValue = String.valueOf(idTrack);
			this.lat = args.getLong("lat");
			this.lon = args.getLong("lon");
			this.difficulty = args.getString("difficulty");
			this.type = args.getString("type");
			this.time = args.getString("time");
			this.length = args.getString("length");
			this.isTrackLocal = args.getBoolean("isTrackLocal");			
			this.username=args.getString("username");
		}

	}

	/**
	 * The inflated view is cached in the field. When the fragment returns from the back stack, the
	 * same view, map and drawer come back instead of being rebuilt.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (view == null) {
			view = inflater.inflate(R.layout.track_detail_google, container,
					false);

			// Check skitude
			if (getString(R.string.app_type).equals(
					"Skitude")) {
				// For the Skitude app type the sub bar is hidden and the options menu, which
				// carries delete, is enabled instead.
				RelativeLayout subbar_skitude = (RelativeLayout) view
						.findViewById(R.id.subbar_skitude);
				subbar_skitude.setVisibility(View.GONE);

				/*
				For Skitude we need to show the menu with the track options
				 */
				setHasOptionsMenu(true);
			}

			if (savedInstanceState != null) {
				savedState = savedInstanceState;
			}

			// Loading vector and asynchronous map
			mapView = (MapView) view.findViewById(R.id.mapview);
			// The map arrives later through onMapReady, which starts all the data loading.
			mapView.getMapAsync(this);

			// The MapView gets only its own nested bundle, the one stored under
			// BUNDLE_KEY_MAP_STATE.
			Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle(BUNDLE_KEY_MAP_STATE) : null;
		    mapView.onCreate(mapViewSavedInstanceState);


			// Google Analytics
			sendScreenNameToAnalytics("Skitude Profile - Track Detail");


			WrappingSlidingDrawer drawer = (WrappingSlidingDrawer) view
					.findViewById(R.id.sliding_drawer);
			// The details drawer opens as soon as the view is first built.
			drawer.animateOpen();
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the MapView state into a separate bundle. An empty bundle is stored when the map
		// view does not exist yet.
		Bundle mapViewSaveState = new Bundle();
		if (mapView != null)
		   mapView.onSaveInstanceState( mapViewSaveState );
		outState.putBundle(BUNDLE_KEY_MAP_STATE, mapViewSaveState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Of the shared track options menu, only delete is shown on this screen.
		inflater.inflate(R.menu.track_options, menu);

		menu.findItem(R.id.action_share).setVisible(false);
		menu.findItem(R.id.menuPrivacy).setVisible(false);
		menu.findItem(R.id.menuEdit).setVisible(false);
		menu.findItem(R.id.menuFacebook).setVisible(false);
		menu.findItem(R.id.menuTwitter).setVisible(false);
		menu.findItem(R.id.menuMail).setVisible(false);
		menu.findItem(R.id.menuExport).setVisible(false);
		menu.findItem(R.id.menuDelete).setVisible(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Handle item selection
		int itemId = item.getItemId();
		// Delete is handled here; every other item goes to the base fragment.
		if (itemId == R.id.menuDelete) {
			deleteTrack();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Asks for confirmation first. On yes, the track is deleted from the local tracking database,
	 * the target fragment (if any) receives RESULT_OK with Result=OK and type=track, and this
	 * screen is popped. Cancel does nothing beyond closing the dialog.
	 */
	private void deleteTrack(){
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setMessage(getString(R.string.LAB_DELETE_TRACK))
				.setPositiveButton(getString(R.string.LAB_YES),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

								// Delete track
								DataBaseHelperSkitudeTracking.getInstance(
										currentActivity)
										.deleteOfflineTrack(idTrack);

								Intent i = new Intent();
								i.putExtra("Result", "OK");
								i.putExtra("type", "track");

								if (getTargetFragment() != null) {
									getTargetFragment().onActivityResult(
											getTargetRequestCode(), Activity.RESULT_OK,
											i);
								}

								mainFM.popBackStack();

								dialog.dismiss();


							}
						})
				.setNegativeButton(
						getString(R.string.FFSU_ALERTBUTCANCEL),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

							}
						});
		builder.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mapView != null) {
			mapView.onDestroy();
		}

	}

	/**
	 * Forwards resume to the MapView and starts both sensor listeners at the normal rate; onPause
	 * undoes both.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mapView != null) {
			mapView.onResume();
		}

		// Register mSensor listeners
		if(mSensorManager != null){
			mSensorManager.registerListener(this,
					magneticSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, accelerometerSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mapView != null) {
			mapView.onPause();
		}

		// Kill listeners
		if(mSensorManager != null)
			mSensorManager.unregisterListener(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Sets terrain view when Play services are current and starts the subtrack loader,
		// restarting it if it is already running. It then hooks the location and click listeners,
		// starts the info loaders and buttons, and adds the unsynchronised photos.
		if (googleMap != null) {
			// Get the asynchronous mapView and the reference to this
			// LocalMapType
			this.googleMap = googleMap;

			// Check to see if the google services are updated.
			if (GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(currentActivity) == ConnectionResult.SUCCESS) {
				// Set style from Google Maps
				this.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}

			// Loading subtracks + points
			Loader<Object> subtrackLoader = getLoaderManager().getLoader(
					LOADTRACK);
			if (subtrackLoader != null && subtrackLoader.isStarted()) {
				getLoaderManager().restartLoader(LOADTRACK, null, this);
			} else {
				getLoaderManager().initLoader(LOADTRACK, null, this);
			}

			googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				@Override
				public void onMyLocationChange(Location location) {
					Log.i("LOCATION", "onMyLocationChange");

					myLocation = location;
					// Change GoogleMap position if location is fixed
					if (OfflineTrackDetail.this.googleMap != null && location != null) {
						// Both this listener and the EventBus handler move the camera only in the
						// two follow modes.
						if (mapMode == MAP_MODE_FOLLOW_GPS) {
							activateGpsFollowing(location);
						} else if (mapMode == MAP_MODE_FOLLOW_GPS_HEADING) {
							activateGpsFollowingHeading(location);
						}
					}
				}
			});

			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					// Any tap on the map returns to static mode, so the camera stops chasing the
					// location.
					changeMapGpsFollowingMode(MAP_MODE_STATIC);
				}
			});
			
			setLayout();
			
			//GET LOCAL PHOTOS
			getLocalPhotos();
			setOnClickPhotoMarker();
		}

	}

	/**
	 * The listener returns true for every marker, which consumes the click so the map skips its
	 * default centring and info window. Only markers found in the photo map open a detail screen.
	 */
	public void setOnClickPhotoMarker(){
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {

				// Launch detail
				
				if(photoMarkerTimelineItemHashMap.containsKey(marker)){
					
					lastSelectedMarker = marker;
					
					TimelineItem timelineItem = photoMarkerTimelineItemHashMap.get(marker);
					Bitmap bitmap = photoMarkerBitmapHashMap.get(marker);
					
					openDetail(timelineItem,bitmap);
				}
				return true;
			}
		});
	}
	
	/**
	 * Opens the full-screen photo fragment with this fragment as its target under
	 * ONBACKSTACKRETURNCODE. The thumbnail bitmap is passed directly and shouldLoadImageFromUrl is
	 * false.
	 */
	public void openDetail(TimelineItem item, Bitmap bitmap){
		Bundle args = new Bundle();
		
		args.putString("imageUrl", item.getPhotoUrl());
		args.putString("shareUrl", item.getShareUrl());
		args.putDouble("lat", item.getLat());
		args.putDouble("lon", item.getLon());
		args.putInt("idResort", item.getResort_id());
		args.putString("thumb", item.getActivityThumbnail());
		args.putParcelable("IMAGE", bitmap);
		args.putString("username", item.getUserName());
		args.putInt("id", item.getId());
		args.putBoolean("shouldLoadImageFromUrl", false);

		String resortName = item.getResortName();
		String city = item.getCity();

		
		// The location label uses the resort name, or else the city. The literal text "null"
		// counts as missing, and when both are missing no location is put in the bundle.
		if(resortName != null && !resortName.equals("null") && !resortName.isEmpty()){
			args.putString("location", resortName);
		} else if(city != null && !city.equals("null") && !city.isEmpty()){
			args.putString("location", city);
		}
		
		String lastDataUpdate = DateAndTimeHelper.getDateTimeline(item.getTimestamp(), getActivity());
		args.putString("date", lastDataUpdate);		

		// Loads fullscreen
		FullScreenFragment fullScreenF = new FullScreenFragment();
		fullScreenF.setTargetFragment(this,ONBACKSTACKRETURNCODE);
		FragmentTransaction ft = mainFM.beginTransaction();
		fullScreenF.setArguments(args);
		ft.replace(R.id.main_container, fullScreenF, "fullScreenFragment");
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Starts one AsyncTask for each geophoto of this username that is not yet synchronised; each
	 * task adds its own marker when it finishes.
	 */
	public void getLocalPhotos(){
		ArrayList<TimelineItem> notSynchroGeophotos = DataBaseHelperSkitudeGeophotos.getInstance(getActivity()).getNotSynchroGeophotos(username);
		if(notSynchroGeophotos.size() >= 1){
			for(int i = 0; i<notSynchroGeophotos.size(); i++){
				TimelineItem item = notSynchroGeophotos.get(i);
				new AddUserPhotoTask().execute(item);
			}
		}
	}

	/**
	 * Result carried from the background thread: the photo item and its decoded thumbnail.
	 */
	public class AddUserPhotoWrapper{
		public TimelineItem timelineItem;
		public Bitmap bitmap;
	}

	/**
	 * Decodes a 100x100 thumbnail off the main thread, then adds a marker for it on the main
	 * thread.
	 */
	public class AddUserPhotoTask extends AsyncTask<TimelineItem, Integer, AddUserPhotoWrapper>{
		Bitmap bitmap;

		@Override
		protected AddUserPhotoWrapper doInBackground(TimelineItem... timelineItems) {			
			TimelineItem timelineItem = timelineItems[0];
			
			// FutureTarget.get blocks, which is why this runs in doInBackground. On interruption
			// or failure the bitmap stays null.
			FutureTarget<Bitmap> futureTarget = Glide.with(getActivity()).load(new File(timelineItem.getImageUri().getPath()))
					.asBitmap().into(100,100);

			try {
				bitmap = futureTarget.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			
			AddUserPhotoWrapper wrapper = new AddUserPhotoWrapper();
			wrapper.bitmap = bitmap;
			wrapper.timelineItem = timelineItem;
			return wrapper;
		}

		@Override
		protected void onPostExecute(AddUserPhotoWrapper wrapper) {
			// Any failure while creating or adding the marker is logged, and that photo gets no
			// marker.
			try{			
				
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(wrapper.bitmap);				
				TimelineItem timelineItem = wrapper.timelineItem;
				
				LatLng ll = new LatLng(timelineItem.getLat(),timelineItem.getLon());
				
				MarkerOptions mo = new MarkerOptions()
	            .position(ll)
	          	.icon(bitmapDescriptor);
					
				Marker marker = googleMap.addMarker(mo);
				// The marker goes into both maps, so the click listener can find its item and its
				// bitmap.
				photoMarkerTimelineItemHashMap.put(marker, timelineItem);
				photoMarkerBitmapHashMap.put(marker,wrapper.bitmap);
				}catch(Exception e){
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Animates the camera to the fix at zoom + 2 and leaves the bearing unchanged.
	 */
	private void activateGpsFollowing(Location location) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(location.getLatitude(), location
						.getLongitude())) // Sets the new camera position
				.zoom(zoom + 2) // Sets the zoom
				.build(); // Creates a CameraPosition from the builder

		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(cameraPosition);
		googleMap.animateCamera(cameraUpdate);

	}

	/**
	 * Same as activateGpsFollowing, but also turns the camera to currentHeading.
	 */
	private void activateGpsFollowingHeading(Location location) {

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(location.getLatitude(), location
						.getLongitude())) // Sets the new camera position
				.zoom(zoom + 2) // Sets the zoom
				.bearing(currentHeading) // Sets the orientation of the camera
											// to the current heading
				.build(); // Creates a CameraPosition from the builder

		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(cameraPosition);
		googleMap.animateCamera(cameraUpdate);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Maps each loader id to a query on the local databases. LOADTRACK selects only the
		// subtrack ids of this track, while POINTS reads the whole points table, and
		// loadPointsFromDB keeps just the points of those subtracks. An unknown id returns null.
		SQLiteCursorLoader cLoader = null;
		DataBaseHelperSkitudeTracking skitudeTracking = DataBaseHelperSkitudeTracking
				.getInstance(currentActivity.getApplicationContext());
		@SuppressWarnings("unused")
		DataBaseHelperSkitudePois_Dynamic skitudePois_dynamic = DataBaseHelperSkitudePois_Dynamic
				.getInstance(currentActivity.getApplicationContext());

		switch (id) {
		case OMPLENARSPINNER_ID:
			DataBaseHelperSkitudeTrackTypes skitudeTT = DataBaseHelperSkitudeTrackTypes
					.getInstance(currentActivity.getApplicationContext());
			cLoader = new SQLiteCursorLoader(currentActivity, skitudeTT,
					"SELECT * FROM track_types", null);
			break;

		case INFOTRACK_ID:
			cLoader = new SQLiteCursorLoader(currentActivity, skitudeTracking,
					"SELECT * FROM tracks WHERE _id=?",
					new String[] { idTrackValue });
			break;
		case LOADTRACK:
			cLoader = new SQLiteCursorLoader(currentActivity, skitudeTracking,
					"select _id from subtracks where track = " + idTrackValue, null);
			break;
		case POINTS:
			cLoader = new SQLiteCursorLoader(currentActivity, skitudeTracking,
					"select * from points", null);
			break;
		}

		return cLoader;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.i("TRACKLAYOUT", "onLoadFinished()   cursor count: "
				+ cursor.getCount());
		switch (loader.getId()) {
		case OMPLENARSPINNER_ID:
			// The lists are cleared first so that a cursor delivered again does not duplicate
			// entries.
			SpinnerArrayList.clear();
			SpinnerArrayListP.clear();
			SpinnerArrayListH.clear();
			SpinnerArrayListE.clear();
			SpinnerArrayListO.clear();

			cursor.moveToFirst();
			
			do {
				String track_type = cursor.getString(cursor.getColumnIndex("type"));
				String layout_type = cursor.getString(cursor.getColumnIndex("layout"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				ItemTypeRoute itRoute = new ItemTypeRoute(_id, name,track_type, layout_type);

				// Types other than P, H, E and O are not added to any group, so they never reach
				// SpinnerArrayList.
				if(track_type.equals("P")){
					SpinnerArrayListP.add(itRoute);
				}else if(track_type.equals("H")){
					SpinnerArrayListH.add(itRoute);
				}else if(track_type.equals("E")){
					SpinnerArrayListE.add(itRoute);
				}else if(track_type.equals("O")){
					SpinnerArrayListO.add(itRoute);
				}
			} while (cursor.moveToNext());

			SpinnerArrayList.add(new ItemTypeRoute("", getString(R.string.LAB_ACTIVITY_WINTER), "", ""));
			SpinnerArrayList.addAll(SpinnerArrayListP);	
			SpinnerArrayList.add(new ItemTypeRoute("", getString(R.string.LAB_ACTIVITY_OTHERS_WINTER), "", ""));
			SpinnerArrayList.addAll(SpinnerArrayListH);
			SpinnerArrayList.add(new ItemTypeRoute("", getString(R.string.LAB_ACTIVITY_SUMMER), "", ""));
			SpinnerArrayList.addAll(SpinnerArrayListE);
			SpinnerArrayList.add(new ItemTypeRoute("", getString(R.string.LAB_OTHERS), "", ""));
			SpinnerArrayList.addAll(SpinnerArrayListO);

			// The loop does not stop at a match, so when several entries match, the last index
			// wins.
			for (int i = 0; i < SpinnerArrayList.size(); i++) {
				if (SpinnerArrayList.get(i).getType().equals(type_track)) {
					Log.i("TRACKDETAIL",
							"onLoadFinished()   if(name.equals(type_track) "
									+ SpinnerArrayList.get(i).getType() + "/"
									+ type_track);
					posiciotracktypedinsspinner = i;
					Log.i("TRACKDETAIL",
							"onLoadFinished()   posiciotracktypedinsspinner: "
									+ posiciotracktypedinsspinner);
				}
			}

			break;
		case INFOTRACK_ID:

			try {
				// Only the first row is read. An empty result keeps the field defaults and skips
				// setTrackData.
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {

					time = cursor.getString(cursor
							.getColumnIndex("time"));
					name = cursor.getString(cursor
							.getColumnIndex("name"));
					date = cursor.getString(cursor
							.getColumnIndex("date"));
					duration = cursor
							.getInt(cursor
									.getColumnIndex("duration"));
					distance = cursor
							.getDouble(cursor
									.getColumnIndex("distance"));
					max_speed = cursor
							.getDouble(cursor
									.getColumnIndex("max_speed"));
					mean_speed = cursor
							.getDouble(cursor
									.getColumnIndex("mean_speed"));
					height_diff = cursor
							.getDouble(cursor
									.getColumnIndex("height_diff"));
					// activity and type_track are both read from the type column.
					activity = cursor
							.getString(cursor
									.getColumnIndex("type"));
					ascent = cursor
							.getDouble(cursor
									.getColumnIndex("height_diff_pos"));
					descent = cursor
							.getDouble(cursor
									.getColumnIndex("height_diff_neg"));
					mean_incline_ascend = cursor
							.getDouble(cursor
									.getColumnIndex("mean_incline_ascend"));
					mean_incline_descend = cursor
							.getDouble(cursor
									.getColumnIndex("mean_incline_descend"));
					type_track = cursor
							.getString(cursor
									.getColumnIndex("type"));
					distance_pos = cursor
							.getDouble(cursor
									.getColumnIndex("distance_pos"));
					distance_neg = cursor
							.getDouble(cursor
									.getColumnIndex("distance_neg"));
					description = cursor
							.getString(cursor
									.getColumnIndex("description"));
					timestamp_start = cursor.getLong(cursor
							.getColumnIndex("timestamp"));

					Log.i("skitudeDistance", "Data, time: " + time + " date: "
							+ date + " duration: " + duration + " distance: "
							+ distance);

					// Fills the stats panel now that the values are known.
					setTrackData();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case LOADTRACK:
			// Points depend on subTrackIds for filtering, so POINTS is started here after the ids
			// are stored, not from setLayout.
			if (!tracksLoaded) {
				LoadSubTracksFromDB(idTrackValue, cursor);

				Loader<Object> subtrackLoader2 = getLoaderManager().getLoader(
						POINTS);
				if (subtrackLoader2 != null && subtrackLoader2.isStarted()) {
					getLoaderManager().restartLoader(POINTS, null, this);
				} else {
					getLoaderManager().initLoader(POINTS, null, this);
				}

				tracksLoaded = true;
			}

			break;
		case POINTS:
			if (!pointsLoaded) {
				loadPointsFromDB(cursor);
				pointsLoaded = true;
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Request parameters that name this track by its string id.
	 */
	public Map<String, String> getParams() {
		Map<String, String> map1 = new HashMap<String, String>();

		map1.put("track_id", idTrackValue);

		return map1;
	}

	/**
	 * Starts the track-type and track-info loaders and wires the three map buttons.
	 */
	private void setLayout() {
		// Manage all types of tracks
		/**** FILL SPINNER WITH VALUES FROM DB ****/
		getLoaderManager().initLoader(OMPLENARSPINNER_ID, null, this);
		getLoaderManager().initLoader(INFOTRACK_ID, null, this);
		
		/**** BUTTON LAYERS *****/
		ImageView buttonLayers = (ImageView) view.findViewById(R.id.buttonLayers);
		buttonLayers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					// The layers button cycles satellite, then normal, then terrain, then back to
					// satellite. Other map types, and devices without current Play services, are
					// left unchanged.
					if (GooglePlayServicesUtil
							.isGooglePlayServicesAvailable(currentActivity) == ConnectionResult.SUCCESS) {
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
		
		/**** BUTTON RETURN TO DEPARTURE POINT *****/
		ImageView buttonReturnCenter = (ImageView) view.findViewById(R.id.buttonMyEnterPosition);
		buttonReturnCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recentres on the start of the track.
				setTrackPosition(googleMap);
			}
		});

		/**** BUTTON GO TO MY POSITION *****/
		ImageView buttonFindMe = (ImageView) view.findViewById(R.id.buttonMyPosition);
		buttonFindMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// -1 advances the camera mode one step. The map is then centred at once on the
				// last global fix, if there is one.
				changeMapGpsFollowingMode(-1);
				myLocation = Globalvariables.getmLastLocation();
				if (myLocation != null) {
					setMapCenterTo(myLocation.getLatitude(),
							myLocation.getLongitude());
				}
			}
		});
	}
	
	/**
	 * Moves the camera without animation to the point at the base zoom, 14 unless changed.
	 */
	public void setMapCenterTo(double lat, double lon) {
		CameraUpdate gMapCenter = CameraUpdateFactory.newLatLngZoom(
				new LatLng(lat, lon), zoom);
		if (googleMap != null && gMapCenter != null) {
			googleMap.moveCamera(gMapCenter);
		}
	}

	/**
	 * A mode of -1 cycles static, follow GPS, follow heading and back to static; any other value
	 * is set as it is. The find-me button background then shows the resulting mode.
	 */
	private void changeMapGpsFollowingMode(int mode) {

		if (mode != -1) {
			mapMode = mode;
		} else {
			// Auto change mode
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

		ImageView buttonFindMe = (ImageView) view
				.findViewById(R.id.buttonMyPosition);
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

		// Keeps the latest reading of each sensor. Once both exist, it builds the rotation matrix
		// and converts the azimuth from radians to degrees, so pi/2 gives about 90. A failed
		// getRotationMatrix leaves the previous heading.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values;
		}

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values;
		}

		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
					mGeomagnetic);
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);

				float azimut = orientation[0]; // orientation contains: azimut,
												// pitch and roll
				currentHeading = azimut * 360 / (2 * 3.14159f);
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Location updates from EventBus, handled the same way as the map's own location listener.
	 */
	@Subscribe
	public void onLocationChanged(EventBusEvents.LocationChanged event) {

		myLocation = event.getmLastLocation();
		// Change GoogleMap position if location is fixed
		if (googleMap != null && myLocation != null) {
			if (mapMode == MAP_MODE_FOLLOW_GPS) {
				activateGpsFollowing(myLocation);
			} else if (mapMode == MAP_MODE_FOLLOW_GPS_HEADING) {
				activateGpsFollowingHeading(myLocation);
			}
		}
	}

	/**
	 * Appends each subtrack _id in cursor order, counting down from the row count; an empty cursor
	 * adds nothing.
	 */
	private void LoadSubTracksFromDB(String idTrack, Cursor cursorSubtracks) {

		int total = cursorSubtracks.getCount();

		if (total > 0) {

			cursorSubtracks.moveToFirst();

			do {
				int idSubtrack = cursorSubtracks.getInt(cursorSubtracks.getColumnIndex("_id"));
				subTrackIds.add(idSubtrack);

				total--;
				cursorSubtracks.moveToNext();
			} while (total > 0);

		}
	}

	/**
	 * Reads every point into totalTrackPoints and keeps those whose subtrack id is in subTrackIds,
	 * recording the first and last kept point. It then centres the camera, paints the route and
	 * builds the altitude chart from the kept points.
	 */
	public void loadPointsFromDB(Cursor cursorPoints) {

		boolean first = true;
		boolean firstSubTrack = true;
		int total = cursorPoints.getCount();
		// Sized to the full row count; each slot is filled at its cursor position.
		totalTrackPoints = new PointTrack[cursorPoints.getCount()];

		if (total > 0) {
			// Here we read the info of each point
			cursorPoints.moveToFirst();
			do {
				{
					Double lat = cursorPoints.getDouble(cursorPoints
							.getColumnIndex("lat"));
					Double lng = cursorPoints.getDouble(cursorPoints
							.getColumnIndex("lng"));
					int subtrack = cursorPoints
							.getInt(cursorPoints
									.getColumnIndex("subtrack"));
					int pause = cursorPoints
							.getInt(cursorPoints
									.getColumnIndex("pause"));

					LatLng latLng = new LatLng(lat, lng);

					PointTrack p = new PointTrack();
					p.setId(subtrack);
					p.setLatLng(latLng);
					p.setAltitude((float) cursorPoints.getDouble(cursorPoints.getColumnIndex("altitude")));

					// Only the value 1 marks a pause; any other value is a normal point.
					if (pause == 1) {
						p.setPause(true);
					} else {
						p.setPause(false);
					}

					totalTrackPoints[cursorPoints.getPosition()] = p;
				}
			} while (cursorPoints.moveToNext());
		}

		ArrayList<PointTrack> trustedPointsArray = new ArrayList<PointTrack>();

		// Keep only the points that belong to the subtracks of this track
		for (int j = 0; j < subTrackIds.size(); j++) {
			int idSubtrack = subTrackIds.get(j).intValue();
			for (int i = 0; i < totalTrackPoints.length; i++) {
				if (totalTrackPoints[i].getId() == idSubtrack) {

					// Obtain the starting and ending point of the trails
					if (first && firstSubTrack) {
						first = false;

						firstTrackPointGM = totalTrackPoints[i].getLatLng();
					}
					if (firstSubTrack) {
						firstSubTrack = false;
					}
					lastTrackPointGM = totalTrackPoints[i].getLatLng();
					trustedPointsArray.add(totalTrackPoints[i]);
				}
			}
		}

		// Transformamos el array
		PointTrack[] trustedPoints = new PointTrack[trustedPointsArray.size()];
		for (int i = 0; i < trustedPointsArray.size(); i++) {
			trustedPoints[i] = trustedPointsArray.get(i);
		}

		// Set position and draw track
		setTrackPosition(googleMap);
		// The route and the chart both use only the filtered points.
		paintTrack(googleMap, trustedPoints);

		// Llamar al grafico!
		setGraph(trustedPoints);
	}

	private void paintTrack(GoogleMap googleMap, PointTrack[] trustedPoints) {
		
		// Nothing is drawn without a map. The start and finish markers are added only when a first
		// point exists.
		if(googleMap != null) {
			
	
			// Build route
			PolylineOptions poliOptions = new PolylineOptions();
			MarkerOptions markerOptions = new MarkerOptions();
	
			// Draw initial point and destination
			if (firstTrackPointGM != null) {
				markerOptions
						.position(firstTrackPointGM)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.resource_rutainici));
				googleMap.addMarker(markerOptions);
				markerOptions
						.position(lastTrackPointGM)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.resource_rutafinal));
				googleMap.addMarker(markerOptions);
			}
	
			// Pause markers are numbered from 2 upward, so the first pause shows 2 and the third
			// shows 4.
			int pauseNumber = 2;
	
			// Draw points
			for (int i = 0; i < trustedPoints.length - 1; i++) {
				LatLng src = trustedPoints[i].getLatLng();
				LatLng dest = trustedPoints[i + 1].getLatLng();
	
				// A pause point closes the current polyline
				if (trustedPoints[i].isPause()) {
	
					// For the pause show numbers
					IconGenerator iconInici = new IconGenerator(currentActivity);
					// A pause point gets a numbered marker. The polyline so far is added to the
					// map and a new one is started, so no line joins the pause point to the next
					// point.
					iconInici.setStyle(2);
					Bitmap markerPause = iconInici.makeIcon(String
							.valueOf(pauseNumber));
					pauseNumber++;
	
					// Add pause to the map
					markerOptions.position(src).icon(
							BitmapDescriptorFactory.fromBitmap(markerPause));
				
					googleMap.addMarker(markerOptions);
					googleMap.addPolyline(poliOptions);
					poliOptions = new PolylineOptions();
				
				} else {
					poliOptions.add(
							new LatLng(src.latitude, src.longitude),
							new LatLng(dest.latitude, dest.longitude)).width(10)
							.color(Color.BLUE);
				}
			}
	
			// Finally, draw route
			googleMap.addPolyline(poliOptions);
		}
	}

	/**
	 * Fills the stats template from the fields set by the track-info loader and keeps the
	 * formatted strings in the *_s fields.
	 */
	private void setTrackData() {

		LinearLayout track_detail_values = (LinearLayout) view
				.findViewById(R.id.track_detail_values);
		// Add normal template
		View dynamicView = null;
		dynamicView = currentActivity.getLayoutInflater().inflate(
				R.layout.tracking_detail_values_normal, null);
		track_detail_values.removeAllViews();
		track_detail_values.addView(dynamicView);

		ImageView imagetype = (ImageView) view.findViewById(R.id.image_type);
		TextView texttype = (TextView) view.findViewById(R.id.text_type);

		texttype.setText(Utils.getTrackTypeTranslated(type_track, res,
				currentActivity.getPackageName()));
		imagetype.setImageResource(Utils.getTrackTypeIcon(type_track, res,
				currentActivity.getPackageName()));

		TextView TextView_titleTrack = (TextView) view
				.findViewById(R.id.TextView_titleTrack);
		TextView_titleTrack.setText(name);

		// Check skitude
		if (getString(R.string.app_type).equals(
				"Skitude")) {
			currentActivity.setTitle(name);
		}

		TextView TextView_hour = (TextView) view
				.findViewById(R.id.TextView_hour);
		TextView_hour.setText(time);
		TextView TextView_date = (TextView) view.findViewById(R.id.TextView_date);
		TextView_date.setText(date);

		// timestamp_start is in seconds, hence the * 1000. These formatted values replace the raw
		// time and date strings set just above.
		Date date = new Date(timestamp_start * 1000);
		TextView_hour.setText(DateAndTimeHelper.getFormattedDate(date, 3, currentActivity));
		Date date2 = new Date(timestamp_start * 1000);
		TextView_date.setText(DateAndTimeHelper.getFormattedDate(date2, 1, currentActivity));

		TextView TextView_duration = (TextView) view
				.findViewById(R.id.TextView_duration);
		// duration is in milliseconds; for example, 3,725,000 ms gives 1h 2m 5s. The hour part is
		// taken modulo 24.
		int seconds = (duration / 1000) % 60;
		int minutes = (duration / (1000 * 60)) % 60;
		int hours = (duration / (1000 * 60 * 60)) % 24;
		String duracioTrack = String.valueOf(hours) + "h " + String.valueOf(minutes) + "m " + String.valueOf(seconds) + "s ";
		
		TextView_duration.setText(duracioTrack);
		duration_s = duracioTrack;

		TextView TextView_topSpeed = (TextView) view
				.findViewById(R.id.TextView_topSpeed);
		// max_speed is in m/s, and times 3.6 gives km/h rounded to one decimal. For example, 5.55
		// m/s gives 19.98, and rint(199.8)/10 = 20.0 km/h.
		double max_speed_a = max_speed * 3.6;
		max_speed_a = Math.rint(max_speed_a * 10) / 10;
		TextView_topSpeed
				.setText(String.valueOf(max_speed_a) + " km/h");
		maxspeed_s = String.valueOf(max_speed_a) + " km/h";

		double height_diff_a;
		// A negative height difference is shown as 0. heightdiference_s is stored here but not put
		// in any view.
		if (height_diff < 0) {
			height_diff_a = 0;
		} else {
			height_diff_a = Math.rint(height_diff * 10) / 10;
		}

		heightdiference_s = String.valueOf(height_diff_a) + " m";

		TextView TextView_distance = (TextView) view
				.findViewById(R.id.TextView_distance);
		// Above 1000 the distance is shown in km, so 2345 becomes 2.3 km; below 1000 it is shown
		// in m. Exactly 1000 matches neither branch, so the view and distance_s keep their
		// previous values.
		if (distance > 1000) {
			double distance_a = (distance / 1000);
			distance_a = Math.rint(distance_a * 10) / 10;
			TextView_distance.setText(String.valueOf(distance_a)
					+ " km");
			distance_s = String.valueOf(distance_a) + " km";
		} else if (distance < 1000) {
			double distance_a = distance;
			distance_a = Math.rint(distance_a * 10) / 10;
			TextView_distance.setText(String.valueOf(distance_a)
					+ " m");
			distance_s = String.valueOf(distance_a) + " m";
		}
		

		// Ascent and descent use the same rule: above 1000 in km with one decimal, otherwise in m,
		// with exactly 1000 shown as 1000.0 m.
		if (ascent > 1000) {
			ascent_s = (Math.rint(ascent / 1000 * 10) / 10) + " km";
		} else {
			ascent_s = (Math.rint(ascent * 10) / 10) + " m";
		}
		TextView TextView_ascent = (TextView) view
				.findViewById(R.id.ascent_value);
		TextView_ascent.setText(ascent_s);

		if (descent > 1000) {
			descent_s = (Math.rint(descent / 1000 * 10) / 10) + " km";
		} else {
			descent_s = (Math.rint(descent * 10) / 10) + " m";
		}
		TextView TextView_descent = (TextView) view
				.findViewById(R.id.descent_value);
		TextView_descent.setText(descent_s);

		TextView TextView_AVGspeed = (TextView) view
				.findViewById(R.id.TextView_AVGspeed);
		double mean_speed_a = mean_speed * 3.6;
		mean_speed_a = Math.rint(mean_speed_a * 10) / 10;
		TextView_AVGspeed.setText(String.valueOf(mean_speed_a)
				+ " km/h");
		avgspeed_s = String.valueOf(mean_speed_a) + " km/h";


		// Rebuilds the options menu now that the track is known.
		currentActivity.invalidateOptionsMenu();
	}
	
	public void setGraph(PointTrack[] pointlist){
		ArrayList<Entry> lineaAltituds = new ArrayList<Entry>();				
		ArrayList<String> xVals = new ArrayList<String>();
		
		float altitude;
		
		double actualDistance = 0;
		double traveledDistance = 0;
		
		// The loop runs up to length - 1, so the final point gets no entry. An array of zero or
		// one points gives an empty chart.
		for(int i = 0; i < pointlist.length-1;i++){
			altitude = pointlist[i].getAltitude();
			// These assignments overwrite the fields lat and lon.
			lat = pointlist[i].getLatLng().latitude;
			lon = pointlist[i].getLatLng().longitude;
			
			if(i == 0 || pointlist[i].getLatLng().equals(pointlist[i-1].getLatLng())){
				// The running distance starts at the first point; a repeated point adds nothing.
				actualDistance = 0;
			}else{
				actualDistance = Utils.distanceBetween(lat,lon,pointlist[i-1].getLatLng().latitude,pointlist[i-1].getLatLng().longitude);
			}			
			
			// The chart's x value is the point index. The label for index i is the running
			// distance up to that point, formatted by UnitConverter.
			lineaAltituds.add(new Entry(altitude,i));
			traveledDistance = traveledDistance+actualDistance;
			xVals.add(UnitConverter.getMetersAndKilometersFromDistance(traveledDistance));	
		}
		
		//Create ViewPager with data
		pager = (ViewPager) view.findViewById(R.id.pager);
		MyPagerAdapter adapter = new MyPagerAdapter();
		pager.setAdapter(adapter);
		
	    // Bind the title indicator to the adapter
	    indicator = (PagerTitleStrip) view.findViewById(R.id.pager_title_strip);
	    indicator.setTextColor(Color.WHITE);
	    indicator.setBackgroundColor(res.getColor(R.color.skitude_background_subbar));
	    
	        
		//CREATE LINECHART WITH ALTITUDE DATA
        LineChart chart2;
        
	    chart2 = (LineChart) view.findViewById(R.id.chart);
        chart2.setBackgroundColor(Color.WHITE);
	    // no description text
        chart2.setDescription("");
        chart2.getLegend().setEnabled(false);
        // enable touch gestures
        chart2.setTouchEnabled(true);
         
        
        // A smoothed, filled altitude line with no point circles and no horizontal highlight line.
        LineDataSet desnivell = new LineDataSet(lineaAltituds, "");
        desnivell.setDrawCubic(true);
        desnivell.setDrawFilled(true);
        desnivell.setDrawCircles(false);
        desnivell.setLineWidth(2f);
        desnivell.setCubicIntensity(1f);
        desnivell.setFillAlpha(200);
        desnivell.setDrawHorizontalHighlightIndicator(false);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(desnivell); // add the datasets
        
        XAxis xAxis = chart2.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setAvoidFirstLastClipping(true);
        
        YAxis yAxisLeft = chart2.getAxisLeft();
        // The left axis is hidden, so labels appear only along the bottom x axis.
        yAxisLeft.setEnabled(false);
        
        LineData data = new LineData(xVals,dataSets);
        // Values are not printed on the line; only the axis labels show numbers.
        data.setDrawValues(false);

        chart2.setData(data);
        chart2.invalidate();
	}

	/**
	 * Moves the camera at zoom 12 to the start point, or to the end point when only that is known.
	 * Does nothing when there are no points or no map.
	 */
	private void setTrackPosition(GoogleMap googleMap) {

		CameraUpdate gMapCenter = null;
		// Locate the camera on the track
		if (firstTrackPointGM != null) {
			gMapCenter = CameraUpdateFactory.newLatLngZoom(firstTrackPointGM,
					12);
		} else if (lastTrackPointGM != null) {
			gMapCenter = CameraUpdateFactory.newLatLngZoom(lastTrackPointGM, 12);
		}

		if(gMapCenter != null && googleMap != null) {
			googleMap.moveCamera(gMapCenter);
		}
	}	

	/**
	 * Renders the given HTML string in the layout's web view, fitted to the view width, with pinch
	 * zoom but no on-screen zoom buttons.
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
	
	/**
	 * Serves the pager's existing child views as pages instead of inflating new ones.
	 */
	class MyPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(View collection, int position) {
			// Returns the child already at this position without adding anything to the container.
			View v = pager.getChildAt(position);
			return v;
		}

		@Override
		public int getCount() {
			// Two pages: the data panel and the profile graph.
			return 2;
		}	

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Any position past 1 falls back to a generic numbered title.
			return position == 0 ? getText(R.string.LAB_TRACK_SWIPE_DATA) : 
				position == 1 ? getText(R.string.LAB_TRACK_SWIPE_PROFILE_GRAPH) :
					"Page " + (position + 1);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are views of the layout, they are never removed
		}

	}
	
	/**
	 * Handles the full-screen photo's reply. RESULT_OK with any Result extra is taken as a deleted
	 * photo, so a toast is shown and the last opened marker is removed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			case ONBACKSTACKRETURNCODE:
				if (resultCode == Activity.RESULT_OK){
					if(data!=null) {
						String value = data.getStringExtra("Result");
						if (value != null) {
							Toast.makeText(getActivity(), R.string.LAB_DELETED_PHOTO, Toast.LENGTH_SHORT).show();
							
							if (lastSelectedMarker != null) {
								lastSelectedMarker.remove();
							}
						}
					}
				}
				break;
		}
	}
}
