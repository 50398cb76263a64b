/*
 * Drives a screen that records a GPS track on a map with live statistics. A countdown starts
 * TrackingService, which reports time, speed, distance and height figures as local broadcasts on
 * the "trackerInfo" action. The trackerInfo receiver writes these figures into whichever values
 * panel (layout "A" to "D") matches the chosen track type. Start, stop and pause reach the service
 * as intents, and the buttons are redrawn from whether the service is running and from the paused
 * flag each broadcast carries. The camera can follow the user, optionally turned to a compass
 * heading built from the accelerometer and magnetometer. Lifecycle methods must forward to the
 * MapView and pair each registration of EventBus, sensors and receiver with its removal.
 */
package com.syrivan.skitudelibrary.TrackingActivities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.ItemTypeRoute;
import com.syrivan.skitudelibrary.Routes.RouteMapGlobalvariables;
import com.syrivan.skitudelibrary.SkitudeActivity;
import com.syrivan.skitudelibrary.SkitudeConstants;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Tracking.TrackingService;
import com.syrivan.skitudelibrary.Utils.Connections;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Also serves as the map-ready callback, the compass sensor listener and the receiver of the track
 * type picked in TrackTypesDialog.
 */
public class Tracker extends SkitudeFragment implements OnMapReadyCallback, SensorEventListener, TrackTypesDialog.TypeTrackSelectedCallback{

    /**
     * Mirrors the service's paused state: every broadcast overwrites it from the "paused" extra,
     * and it picks between the paused and running button sets.
     */
    protected boolean trackerPaused = false;

	protected View view;
	
	/**
	 * Last known coordinates, taken from the global last location or from a broadcast's
	 * "lat"/"lon" extras; the find-me button skips centring while either is still null.
	 */
	protected Double lat;
	protected Double lon;
	protected GoogleMap map;
	
	protected RelativeLayout coundownLayout;
	
	/**
	 * Stays true until the first non-stopped broadcast after onCreate. That broadcast syncs the
	 * buttons through setCronoAndUI and, when mustCenterMap was set, centres the map once.
	 */
	boolean fragmentRecentlyCreated = true;
	/**
	 * Camera zoom level shared by every centring and following move.
	 */
	protected int zoom = 17;
	
	protected boolean mustCenterMap = false;
	
	protected static final int MAP_MODE_STATIC = 1;
	protected static final int MAP_MODE_FOLLOW_GPS = 2;
	protected static final int MAP_MODE_FOLLOW_GPS_HEADING = 3;
	/**
	 * Current camera behaviour, one of the three MAP_MODE constants; the find-me button cycles it
	 * and a map tap resets it to static.
	 */
	protected int mapMode = Tracker.MAP_MODE_STATIC;

	PolylineOptions polylineOptions; 

	protected SensorManager mSensorManager;
	/**
	 * Compass bearing in degrees, recomputed on each sensor event and applied only in
	 * MAP_MODE_FOLLOW_GPS_HEADING.
	 */
	protected float currentHeading = 0f;

	Location mLocation;

    protected MapView mapView;

    //COMPASS
	protected Sensor magneticSensor;
	protected Sensor accelerometerSensor;
	
	/**
	 * Latest accelerometer and magnetometer readings; a heading is computed only once both are
	 * non-null.
	 */
	protected float[] mGravity = null;
    protected float[] mGeomagnetic = null;

    ImageView trackTypeImage;
    TextView trackTypeText;
    /**
     * Track type key such as "ski" or "walking"; it drives the label and icon and is passed to
     * SaveTrackActivity.
     */
    String trackTypeSelected;
    RelativeLayout trackSelector;
    
    /**
     * Container whose child at index 1 is the values panel for the current layout type; that child
     * is swapped, not appended.
     */
    LinearLayout layoutValues;
    protected Button btnPause, btnStartStop;
    protected CountDownTimer timer;
    
    /**
     * Distance from the latest broadcast; a value of exactly 0 when stopping makes the track count
     * as empty.
     */
    protected float distance;
    protected double mean_speed;
    
    

	// TEXT VIEW TRACKING
    TextView textChrono;
	protected TextView label_speed_value, label_distance_value;
	
	TextView speed_value, distance_value; //COMMON
	TextView max_speed, mean_incline_up, desnivel_positivo,
	desnivel_negativo; //A
	TextView velocitat_mitjana;
	
    
    /**
     * Values panel key, "A" to "D"; every per-layout branch compares against these four strings.
     */
    protected String layout_type;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentRecentlyCreated = true;
		// Sensors are looked up once here. Listeners are attached in onResume and removed in
		// onPause, so the compass only runs while the screen is in the foreground.
		mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	/**
	 * The inflated view is kept in a field and reused, so the MapView is created and asked for its
	 * map only on the first inflation; the title, values panel and buttons are rebuilt on every
	 * call. setLayout must run before setButtons, because setButtons uses trackSelector and
	 * layoutValues, both looked up inside setLayout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container,savedInstanceState);

		if(view == null){
			view = inflater.inflate(R.layout.tracker,container, false);
			Bundle bundle = this.getArguments();
			if(bundle != null){
				// The arguments may ask for the map to be centred when the first broadcast
				// arrives.
				mustCenterMap = bundle.getBoolean("mustCenterMap");

			}
            mapView = (MapView) view.findViewById(R.id.mapview);
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
		}

		activity.setTitle(R.string.SN_labTracker);
        setLayout();
		setButtons();
		//setSpinner is called inside setLayout.

		return(view);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // MapView needs the host's lifecycle events forwarded to it; onResume, onPause,
        // onLowMemory and this method each do so.
        mapView.onDestroy();
	}

	/*********************************************************************
	 * 											EVENT BUS					*
	 *********************************************************************/

    @Override
    public void onStart() {
        // Paired with the unregister at the end of onStop, so subscribed events such as
        // LocationChanged are delivered only while the fragment is started.
        super.onStart();
        //I need to register the EventBus class
        EventBus.getDefault().register(this);
	    // Start tracking the location while using the Toools -> Tracker
        EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_TRACKER, SkitudeConstants.LOCATION_ULTRA_HIGH_INTERVAL, SkitudeConstants.LOCATION_ULTRA_HIGH_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY));
    }

    @Override
    public void onStop() {
        super.onStop();
	    // Only the broadcast updates stop here; a running service keeps going, and onResume
	    // registers the receiver again.
	    LocalBroadcastManager.getInstance(activity).unregisterReceiver(trackerInfo);
	    // Stop tracking the location while using the Toools -> Tracker
	    if ( PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity)){
		    EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_NORMAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
	    } else {
		    ((SkitudeActivity) getActivity()).hideSettingsSnackBar();
	    }
        EventBus.getDefault().unregister(this);
    }

	@Override
	public void onResume() {
		super.onResume();
        mapView.onResume();
        // Both sensors are needed, because onSensorChanged computes a heading only once readings
        // from each have arrived; onPause unregisters both together.
        mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

		// Registers the receiver for the "trackerInfo" action so service updates reach the screen
		// while it is visible.
		if(!trackerInfo.isOrderedBroadcast()){
			LocalBroadcastManager.getInstance(activity).registerReceiver(trackerInfo, new IntentFilter("trackerInfo"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        mapView.onPause();
        mSensorManager.unregisterListener(this);
	}

    @Override
	public final void onLowMemory() {
		super.onLowMemory();
        mapView.onLowMemory();
	}

	/*********************************************************************
	 * 											MENU OPTIONS				*
	 *********************************************************************/

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The shared options menu is reused with its video entry hidden here.
		inflater.inflate(R.menu.geophotos_options, menu);
		menu.findItem(R.id.video_option).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean change = true;
		if (item.getItemId()==R.id.photo_option) {
			// A photo first requires GPS to be on; otherwise the GPS dialog is shown and no
			// permission is requested.
			if(!Connections.isGPSEnabled(getActivity())){
				showGpsDialog();
			} else {
				try {
					
					((MainActivity)activity).askStoragePermission(3);
					
				} catch (ActivityNotFoundException activityEx) {
					// If no activity can handle the request, the error is logged and a short toast
					// is shown instead.
					activityEx.printStackTrace();
					Toast.makeText(activity, R.string.rss_not_available, Toast.LENGTH_SHORT).show();
				}		
			}
		} else if(item.getItemId()==R.id.video_option){
			MainActivity main = (MainActivity)getActivity();
			main.captureVideo();
		} else {
            // Items not handled here go to the parent's handling, and its result is returned.
            change = super.onOptionsItemSelected(item);
        }
	    return change;
	}


	/*********************************************************************
	 * 											PRIVATE AND PUBLIC METHODS	*
	 *********************************************************************/


	public void setSpinner(){

		// Looks up the track selector views and picks the starting track type and layout type;
		// nothing happens until the view has been inflated. An empty stored "userLastActivity"
		// marks a first use.
		if(view != null) {
			this.trackTypeText = (TextView)view.findViewById(R.id.text_track_type);
			this.trackTypeImage = (ImageView)view.findViewById(R.id.image_track_type);
			this.trackSelector = (RelativeLayout)view.findViewById(R.id.track_selector);

			if (SharedPreferencesHelper.getInstance(context).getString("userLastActivity", "").isEmpty()) { // FIRST USE
				// An unset season counts as winter, so a new user starts with ski and layout A;
				// any other season value gives walking and layout B.
				if (SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter").equals("winter")) { // Winter season. Set TYPE Ski & Layout A
					this.trackTypeSelected = "ski";
					this.trackTypeText.setText(Utils.getTrackTypeTranslated(this.trackTypeSelected, res, activity.getPackageName()));
					this.trackTypeImage.setImageResource(Utils.getTrackTypeIcon(this.trackTypeSelected, res, activity.getPackageName()));
					this.layout_type = "A";
				} else { // Summer season. Set TYPE Walking & Layout B
					this.trackTypeSelected = "walking";
					this.trackTypeText.setText(Utils.getTrackTypeTranslated(this.trackTypeSelected, res, activity.getPackageName()));
					this.trackTypeImage.setImageResource(Utils.getTrackTypeIcon(this.trackTypeSelected, res, activity.getPackageName()));
					this.layout_type = "B";
				}
			} else { // Not first use of the app. Set last user preferences
				// On this branch the stored type is non-empty, so its fallback is not used; a
				// layout type that was never stored falls back to "A".
				this.trackTypeSelected = SharedPreferencesHelper.getInstance(context).getString("userLastActivity", "ski");
				this.trackTypeText.setText(Utils.getTrackTypeTranslated(this.trackTypeSelected, res, activity.getPackageName()));
				this.trackTypeImage.setImageResource(Utils.getTrackTypeIcon(this.trackTypeSelected, res, activity.getPackageName()));
				this.layout_type = SharedPreferencesHelper.getInstance(context).getString("userLastActivityLayoutType", "A");
			}
		}
	}

	public void setCronoAndUI(){

		// Whether tracking is active is judged by whether TrackingService is running, not by any
		// field here. When it runs, the paused flag from the last broadcast picks between the
		// paused and running buttons.
		if(Utils.isMyServiceRunning(TrackingService.class, activity)){
			btnStartStop.setVisibility(View.GONE);
			btnPause.setVisibility(View.VISIBLE);
			if(trackerPaused){
				setPausedTrackUI();
			} else {
				setRunningTrackUI();
			}
		} else {
			setStartTrackUI();
		}
	}

	protected void activateGpsFollowing(Location mLocation){
		// Animates the camera to the fix at the shared zoom, leaving out the bearing; used in
		// MAP_MODE_FOLLOW_GPS on every location change.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(mLocation.getLatitude(), mLocation.getLongitude())).zoom(zoom).build();
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
		map.animateCamera(cameraUpdate);
	}

	protected void activateGpsFollowingHeading(Location mLocation){
		// Same as activateGpsFollowing, but also sets the bearing to currentHeading so the map
		// turns with the device.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(mLocation.getLatitude(), mLocation.getLongitude())).zoom(zoom).bearing(currentHeading).build();
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
		map.animateCamera(cameraUpdate);
	}
	
	public void setButtons(){
		
		ImageView buttonLayers = (ImageView) view.findViewById(R.id.buttonLayers);
		buttonLayers.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// The layer button cycles terrain, then normal, then satellite, then terrain
				// again. It does nothing until the map is loaded and Play services report success,
				// and any other map type is left unchanged.
				if(map!=null && (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)){
					if(map.getMapType()==GoogleMap.MAP_TYPE_TERRAIN){
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}else if(map.getMapType()==GoogleMap.MAP_TYPE_NORMAL){
						map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					}else if(map.getMapType()==GoogleMap.MAP_TYPE_SATELLITE){
						map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					}
				}
			}
		});

        ImageView buttonFindMe = (ImageView) view.findViewById(R.id.buttonMyPosition);
        buttonFindMe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
		        // Each press advances the follow mode, then centres once on the last known
		        // location, so even a switch to static mode recentres the camera.
		        changeMapGpsFollowingMode(-1);
                myCurrentCoordinates();
                if(lat != null && lon != null){
                    setMapCenterTo(lat, lon);
                }
            }
        });
				
		final ImageView buttonScreenSize = (ImageView) view.findViewById(R.id.buttonScreenSize);
		buttonScreenSize.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// Toggles the statistics panel and swaps the button icon to match its new state.
				if(layoutValues.isShown()){
					layoutValues.setVisibility(View.GONE);
                    buttonScreenSize.setBackgroundResource(R.drawable.button_screenmin);
				}
				else{
					layoutValues.setVisibility(View.VISIBLE);
                    buttonScreenSize.setBackgroundResource(R.drawable.button_screenmax);
				}		
			}
		});
		trackSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackTypesDialog trackTypesDialogFragment = new TrackTypesDialog();
				trackTypesDialogFragment.show(getFragmentManager(), "trackTypesDialogFragment");
				// The dialog reports the chosen type back through onValuesSet on this fragment.
				trackTypesDialogFragment.setInterface(Tracker.this);
			}
		});

		this.btnPause = (Button) view.findViewById(R.id.button_pause);
		btnPause.setBackgroundColor(res.getColor(R.color.pause));
		btnPause.setVisibility(View.GONE);
		btnPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// When already paused, the "pause" order is sent at once; when running, the user
				// must confirm before it is sent.
				if (trackerPaused) {
					pauseService();
				} else {

					String message = activity.getString(R.string.ALERT_TRACKER_PAUSE);
					DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							pauseService();
						}
					};

					DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(message); 
					builder.setPositiveButton(activity.getString(R.string.LAB_YES), positiveButtonListener);
					builder.setNegativeButton(activity.getString(R.string.LAB_NO), negativeButtonListener);                         
					builder.show();
				}
			}
		});

		this.btnStartStop = (Button) view.findViewById(R.id.button_stop_tracking);
		btnStartStop.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {

				// A running service means this button acts as Stop: the track is stopped and the
				// start button is shown again.
				if(Utils.isMyServiceRunning(TrackingService.class, activity)){
					stopTracking();
					setStartTrackUI();

				} else {
					// Starting needs GPS and a stored username. Without a username, the welcome
					// screen replaces this fragment and no tracking starts.
					if(!Connections.isGPSEnabled(activity)){
						showGpsDialog();

					} else if(!SharedPreferencesHelper.getInstance(context).getString("username", "").isEmpty()) {
						// Unregistering first keeps the receiver from being registered twice,
						// whether or not an earlier stop already removed it.
						LocalBroadcastManager.getInstance(activity).unregisterReceiver(trackerInfo);
						LocalBroadcastManager.getInstance(activity).registerReceiver(trackerInfo, new IntentFilter("trackerInfo"));
						showCountdown();
					} else {
						WelcomeSkitude fragmentWelcomeSkitude = new WelcomeSkitude();
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.main_container, fragmentWelcomeSkitude, "fragmentWelcomeSkitude");
						ft.commit();
					}
				}
			}
		});
	}

	/**
	 * Toggles between the three modes. If newMode (-1 --> toggle, other --> set mode)
	 * @param newMode -1 to toggle, otherwise the mode to set
     */
	protected void changeMapGpsFollowingMode(int newMode){
		// Any value other than -1 is stored exactly as given.
		if (newMode != -1){
			mapMode = newMode;
		} else {
			// Cycle order is static, then follow, then follow with heading, then static again; an
			// unrecognised current mode is left unchanged.
			switch (mapMode) {
				case Tracker.MAP_MODE_STATIC:
					mapMode = Tracker.MAP_MODE_FOLLOW_GPS;
					break;
				case Tracker.MAP_MODE_FOLLOW_GPS:
					mapMode = MAP_MODE_FOLLOW_GPS_HEADING;
					break;
				case Tracker.MAP_MODE_FOLLOW_GPS_HEADING:
					mapMode = MAP_MODE_STATIC;
					break;
			}
		}
		// The find-me icon is redrawn to match whichever mode is now set, one image per mode.
		ImageView buttonFindMe = (ImageView) view.findViewById(R.id.buttonMyPosition);
		switch (mapMode) {
			case Tracker.MAP_MODE_STATIC:
				buttonFindMe.setBackgroundResource(R.drawable.button_findme1);
				break;
			case Tracker.MAP_MODE_FOLLOW_GPS:
				buttonFindMe.setBackgroundResource(R.drawable.button_findme2);
				break;
			case Tracker.MAP_MODE_FOLLOW_GPS_HEADING:
				buttonFindMe.setBackgroundResource(R.drawable.button_findme3);
				break;
		}
	}

	public void showCountdown() {
		// The window flag set here is cleared again in actionOnFinishedCountdown.
		activity.getWindow().setFlags(16, 16);
		coundownLayout = (RelativeLayout)view.findViewById(R.id.coundownLayout);
		coundownLayout.setVisibility(View.VISIBLE);

		// Runs for 5.5 s with a tick each second. The first tick shows 5 and each later tick one
		// less, and onFinish starts tracking.
		timer = new CountDownTimer(5500, 1000) {
			TextView textCountDown = (TextView)view.findViewById(R.id.countdown_label);
			int currentSec = 5;
			public void onTick(long millisUntilFinished) {
				textCountDown.setText("" + currentSec);
				currentSec -- ;
			}
			public void onFinish() {
			   actionOnFinishedCountdown();
			}
		}.start();
	}

	protected void actionOnFinishedCountdown(){
		// Cancelling and dropping the timer means a later call does not act on a finished
		// countdown. The window flag and overlay are cleared before the service starts with the
		// "tracker" notification type.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		activity.getWindow().clearFlags(16);
		if(coundownLayout != null) coundownLayout.setVisibility(View.GONE);
		startService("tracker");
		setRunningTrackUI();
	}

	protected void setLayout(){
		((RelativeLayout)view.findViewById(R.id.coundownLayout)).setVisibility(View.GONE);
		// setSpinner must run first, because setCommonPartLayout reads the layout_type it sets.
		setSpinner();
		setCommonPartLayout();
	}

	protected void setCommonPartLayout(){
		

		//TextViews COMMON

		layoutValues = (LinearLayout) view.findViewById(R.id.layout_values);
		View child = null;

		//LAYOUT TYPE A

		if(this.layout_type.equals("A")){
			child = activity.getLayoutInflater().inflate(R.layout.tracking_values_a, null);

		}
		
		//LAYOUT TYPE B

		else if(this.layout_type.equals("B")){
			child = activity.getLayoutInflater().inflate(R.layout.tracking_values_b, null);
		}
		
		//LAYOUT TYPE C

		else if(this.layout_type.equals("C")){
			child = activity.getLayoutInflater().inflate(R.layout.tracking_values_c, null);
		}
		
		//LAYOUT TYPE D

		else if(this.layout_type.equals("D")){
			child = activity.getLayoutInflater().inflate(R.layout.tracking_values_d, null);
		}

		// Only the previous values panel at index 1 is replaced and index 0 is kept, so repeated
		// calls never stack panels.
		if(layoutValues.getChildCount() > 1) layoutValues.removeViewAt(1);
		layoutValues.addView(child);


		// These lookups come after the panel is added because most of the IDs live inside it. IDs
		// absent from the current panel give null, and the broadcast handler null-checks these
		// views before use.
		textChrono = (TextView) view.findViewById(R.id.textViewCrono);

		label_speed_value  = (TextView) view.findViewById(R.id.speed_label);
		label_distance_value  = (TextView) view.findViewById(R.id.distance_label);

		TextView avg_speed_label = (TextView) view.findViewById(R.id.avg_speed_label);
		TextView label_height_diff_neg = (TextView) view.findViewById(R.id.label_height_diff_neg);
		TextView label_height_diff_pos = (TextView) view.findViewById(R.id.label_height_diff_pos);
		
		speed_value = (TextView) view.findViewById(R.id.speed_value);
		distance_value  = (TextView) view.findViewById(R.id.distance_value);		
		max_speed = (TextView) view.findViewById(R.id.max_speed);
		mean_incline_up = (TextView) view.findViewById(R.id.mean_incline_up);
		desnivel_positivo = (TextView) view.findViewById(R.id.desnivel_positivo);
		desnivel_negativo = (TextView) view.findViewById(R.id.desnivel_negativo);		
		velocitat_mitjana = (TextView) view.findViewById(R.id.mean_speed);
		
		
		//Label value EXCEPTIONS
		
				if(this.layout_type.equals("A")){

					// Units are added per layout only to the labels that layout shows; layout D
					// sets just the two speed labels.
					label_speed_value.setText(getString(R.string.SN_TRACKER_SPEED)   + " (km/h)");
					avg_speed_label.setText(getString(R.string.LAB_AV_SPEED_SHARED)   + " (km/h)");	
					label_height_diff_neg.setText(getString(R.string.height_diff_neg)   + " (m)");
					
				}
				else if(this.layout_type.equals("B")){
					label_speed_value.setText(getString(R.string.SN_TRACKER_SPEED)   + " (km/h)");
					avg_speed_label.setText(getString(R.string.LAB_AV_SPEED_SHARED)   + " (km/h)");	
					label_height_diff_pos.setText(getString(R.string.height_diff_pos) + " (m)");
					label_height_diff_neg.setText(getString(R.string.height_diff_neg)   + " (m)");
				}
				else if(this.layout_type.equals("C")){
					label_speed_value.setText(getString(R.string.SN_TRACKER_SPEED)   + " (km/h)");
					avg_speed_label.setText(getString(R.string.LAB_AV_SPEED_SHARED)   + " (km/h)");	
					label_height_diff_pos.setText(getString(R.string.height_diff_pos) + " (m)");
					
					// Only layout C has a mean-incline label, so it is looked up here rather than
					// with the shared views.
					TextView percent_height = (TextView) view.findViewById(R.id.percent_height);
					percent_height.setText(getString(R.string.LAB_MEAN_HEIGHT)   + " (%)");
				}
				else if(this.layout_type.equals("D")){
					label_speed_value.setText(getString(R.string.SN_TRACKER_SPEED)   + " (km/h)");
					avg_speed_label.setText(getString(R.string.LAB_AV_SPEED_SHARED)   + " (km/h)");	
				}
	}


	protected void showTrackRecollirDadesDialog() {

		// Logs the screen name for analytics before opening the save screen.
		sendScreenNameToAnalytics("Tools - Tracker Set Track Name");

		Bundle bundle=new Bundle();
		// The chosen type and layout key travel to SaveTrackActivity, and the on-screen values are
		// reset right after it starts.
		bundle.putString("trackTypeSelected", this.trackTypeSelected);
		bundle.putString("layoutType", this.layout_type);
		Intent saveTrackIntent = new Intent(activity, SaveTrackActivity.class);
		saveTrackIntent.putExtras(bundle);
		startActivity(saveTrackIntent);

		resetTrackValues();
	}


	/**
	 * Stops the track
	 */
	protected void stopTracking(){
		// The receiver is removed before the stop order, so no later update overwrites the values
		// reset below.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(trackerInfo);
		stopService();

		// A distance of exactly 0 means nothing to save: an alert is shown and the values are
		// reset, with no save screen.
		if(distance == 0){
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setTitle(R.string.AlertGPSTitle);
			dialog.setMessage(R.string.EmptyTrack);
			dialog.setCancelable(true);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

				}
			});
			dialog.show();
			resetTrackValues();
		} else {
			showTrackRecollirDadesDialog();
		}
	}

	/**
	 * Round a decimal with 0 decimals
	 */
	double roundNoDecimals (double d) {
		// Formats with no fraction digits using DecimalFormat's default half-even rounding, then
		// parses the text back; for example, 3.7 gives 4 and 2.5 gives 2.
		DecimalFormat twoDForm = new DecimalFormat("#");
		return Double.valueOf(twoDForm.format(d));
	}

	public void startService(String notificationType ) {
		// Every control goes through startService to TrackingService. Starting carries
		// "notificationType", while stop and pause carry an "order" extra.
		Intent svc = new Intent(activity, TrackingService.class);
		svc.putExtra("notificationType", notificationType);
		activity.startService(svc);
	}
	
	public void stopService() {
		Intent svc = new Intent(activity, TrackingService.class);
		svc.putExtra("order", "stop");
		activity.startService(svc);
	}
	public void pauseService(){
		Intent svc = new Intent(activity, TrackingService.class);
		svc.putExtra("order", "pause");
		activity.startService(svc);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Without fine location permission the map is not loaded and map stays null;
		// ChangedLocation asks for it again on later location events.
		if(PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity)){
			carregarMapa(googleMap);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each event replaces only its own sensor's reading, and the heading is recomputed from
		// whichever pair is current.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // When getRotationMatrix reports failure, the previous heading is kept.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // orientation contains: azimuth, pitch and roll
                float azimut = orientation[0];
				// The azimuth comes in radians and is turned into degrees
				// before being used as the camera bearing. For example, an azimuth of 1.5708 rad
				// gives about 90.
				currentHeading = azimut*360/(2*3.14159f);
            }
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/*********************************************************************
	 * 											EVENT BUS					*
	 *********************************************************************/

	@Subscribe
	public void ChangedLocation(EventBusEvents.LocationChanged event){
		// Asks for the map again on each location event until one is loaded, for example once
		// permission becomes available.
		if(map == null){
			mapView.getMapAsync(this);
		}
	}

    public void carregarMapa(GoogleMap googleMap) {
        map  = googleMap;
        // Each loaded map starts with an empty PolylineOptions.
        polylineOptions = new PolylineOptions();
        if(map != null){
            // Bottom padding of 150 pixels moves the map's controls and centre point up from the
            // bottom edge.
            map.setPadding(0, 0, 0, 150);
            //Map settings
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            // The built-in location dot is shown but its own button is hidden; recentring goes
            // through the find-me button.
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            //Getting my coordinates
            myCurrentCoordinates();

            // Centres only if a last location was known; myCurrentCoordinates sets lat and lon
            // together with mLocation.
            if(mLocation != null){
                setMapCenterTo(lat, lon);
            }

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    Log.i("LOCATION", "onMyLocationChange");
                    // Each fix updates mLocation. In either follow mode it animates the camera; in
                    // static mode the camera is left alone.
                    mLocation = location;
                    if (map != null && location != null) {
		                if(mapMode == Tracker.MAP_MODE_FOLLOW_GPS){
			                activateGpsFollowing(location);
		                } else if (mapMode == Tracker.MAP_MODE_FOLLOW_GPS_HEADING){
							activateGpsFollowingHeading(location);
		                }
					}
                }
            });

			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					// Any tap on the map returns to static mode, so panning is not undone by the
					// next fix.
					changeMapGpsFollowingMode(Tracker.MAP_MODE_STATIC);
				}
			});
        }

    }

	public void myCurrentCoordinates(){
		//Getting location parameters
		mLocation = Globalvariables.getmLastLocation();
		// With no global location, lat and lon keep their previous values, which may still be
		// null.
		if(mLocation != null){
			lat = mLocation.getLatitude();
			lon = mLocation.getLongitude();
		}
	}

    public void setMapCenterTo(double lat, double lon){
		Log.i("POISFRAGMENTMAP", "setMapCenterTo: ");

        // Jumps straight to the point at the shared zoom, with no animation.
        CameraUpdate gMapCenter = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
		if (map != null && gMapCenter != null)map.moveCamera(gMapCenter);
    }
	
	/**
	 * Handles the service's "trackerInfo" broadcasts. The chrono text, paused flag, distance and
	 * mean speed are stored before any check, while the remaining views are updated only when the
	 * fragment is added.
	 */
	protected BroadcastReceiver trackerInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Broadcast", "onReceive");

			textChrono.setText(intent.getExtras().getString("tiempo"));
			trackerPaused = intent.getExtras().getBoolean("paused");
			String speed = intent.getExtras().getString("speed");
			distance = intent.getExtras().getFloat("distance");
			String distanciaString = intent.getExtras().getString("distanciaString");

			int desnivel_positivo_f = (int) intent.getExtras().getDouble("heightDiffPos");
			int desnivel_negativo_f = (int) intent.getExtras().getDouble("heightDiffNeg");
			int mean_incline_ascend = (int) intent.getExtras().getDouble("meanInclineAscend");
			float max_speed_num = intent.getExtras().getFloat("maxSpeed");

			mean_speed = intent.getExtras().getFloat("meanSpeed");

			// A finished route ends tracking from here, the same way pressing Stop does.
			if(RouteMapGlobalvariables.isRouteFinished()){
				stopTracking();
				setStartTrackUI();
				return;
			}

			if(isAdded()){
				//If tracking, set the UI for runing
				if(!intent.getExtras().getBoolean("stoped")){


					label_speed_value.setText((getString(R.string.SN_TRACKER_SPEED)   + " (km/h)"));

					// Distance above 1000 is labelled km and below 1000 is labelled m. At exactly
					// 1000 neither branch runs, so the label keeps its previous unit.
					if(distance > 1000){	    		
						label_distance_value.setText((getString(R.string.SN_TRACKER_DISTANCE) + " (km)"));
					}
					else if(distance < 1000){
						label_distance_value.setText((getString(R.string.SN_TRACKER_DISTANCE) + " (m)"));
					}

					// TEXT VIEW STATISTICS
					if (speed != null && speed_value != null) {
						speed_value.setText(speed);
					}


					if( distanciaString != null &&  distance_value != null){
						distance_value.setText(distanciaString);
					}

					if( velocitat_mitjana != null){
						// Multiplying by 3.6 turns metres per second into km/h, and the cast drops
						// the fraction; for example, 4.5 gives 16.2, shown as 16.
						double mean_speedd = mean_speed * 3.6;
						velocitat_mitjana.setText(String.valueOf((int) mean_speedd));
					}


					if(Tracker.this.layout_type.equals("A")){

						if(desnivel_negativo != null) desnivel_negativo.setText(String.valueOf(desnivel_negativo_f));

						if(max_speed != null){

							// Same conversion for top speed; for example, 10 becomes 36.
							max_speed_num = (float) (max_speed_num * 3.6);
							max_speed.setText(String.valueOf((int) max_speed_num));
						}
					}

					else if(Tracker.this.layout_type.equals("B")){
						if(desnivel_positivo != null) desnivel_positivo.setText(String.valueOf(desnivel_positivo_f));
						if(desnivel_negativo != null) desnivel_negativo.setText(String.valueOf(desnivel_negativo_f));
					}

					else if(Tracker.this.layout_type.equals("C")){
						if(desnivel_positivo != null) desnivel_positivo.setText(String.valueOf(desnivel_positivo_f));
						if(mean_incline_up != null) mean_incline_up.setText(String.valueOf(mean_incline_ascend) + "%");
					}

					else if(Tracker.this.layout_type.equals("D")){
						//Do nothing
					}

					// The position from the service is stored so the one-time centring below uses
					// the newest fix.
					lat = intent.getExtras().getDouble("lat");
					lon = intent.getExtras().getDouble("lon");

					if(trackerPaused){
						setPausedTrackUI();
					} else{
						setRunningTrackUI();
					}

					// Runs once per fragment creation, after the position above has been stored.
					if(fragmentRecentlyCreated){
						//Set the button and the crono
						setCronoAndUI();
						fragmentRecentlyCreated = false;

						if(mustCenterMap){
							setMapCenterTo(lat, lon);
						}
					}
				} else {
					// A "stoped" broadcast resets the buttons and removes the receiver; it is
					// registered again when tracking starts or onResume runs.
					setStartTrackUI();
					LocalBroadcastManager.getInstance(activity).unregisterReceiver(trackerInfo);
				}
			}
		}};

	public void setStartTrackUI() {

		// Idle state: the start button shows its start text and colour, the chrono reads 00:00,
		// and pause is hidden.
		btnStartStop.setText(R.string.LAB_BUTTON_TRACKER_START);
		btnStartStop.setBackgroundColor(res.getColor(R.color.start));
		btnStartStop.setVisibility(View.VISIBLE);

		textChrono.setText("00:00");

		btnPause.setText(R.string.LAB_BUTTON_TRACKER_PAUSE);
		btnPause.setBackgroundColor(res.getColor(R.color.pause));
		btnPause.setVisibility(View.GONE);
	}

	public void setStopTrackUI(){
		
	}

	public void setPausedTrackUI() {

		// The paused state shows both buttons: start/stop becomes Stop and pause becomes Resume.
		btnStartStop.setText(R.string.LAB_BUTTON_TRACKER_STOP);
		btnStartStop.setBackgroundColor(res.getColor(R.color.stop));
		btnStartStop.setVisibility(View.VISIBLE);

		btnPause.setText(R.string.LAB_BUTTON_TRACKER_RESUME);
		btnPause.setBackgroundColor(res.getColor(R.color.start));
		btnPause.setVisibility(View.VISIBLE);
	}

	public void setRunningTrackUI() {

		// While running, only the pause button is visible, so stopping from the screen requires
		// pausing first.
		btnStartStop.setVisibility(View.GONE);

		btnPause.setText(R.string.LAB_BUTTON_TRACKER_PAUSE);
		btnPause.setBackgroundColor(res.getColor(R.color.pause));
		btnPause.setVisibility(View.VISIBLE);
	}

	public void resetTrackValues() {
		// When the map is loaded, clear removes every overlay drawn on it.
		if(map != null) map.clear();
		polylineOptions = null; 
		// A fresh PolylineOptions starts the next track's line empty.
		polylineOptions = new PolylineOptions();

		// TEXT VIEW STATISTICS
		distance_value.setText("0");

		if(textChrono != null) textChrono.setText("00:00");
		if(velocitat_mitjana != null) velocitat_mitjana.setText("0");


		// Layout D has no extra fields, so only the shared values are zeroed for it.
		if(Tracker.this.layout_type.equals("A")){

			if(desnivel_negativo != null) desnivel_negativo.setText("0");
			if(max_speed != null) max_speed.setText("0");
		}

		else if(Tracker.this.layout_type.equals("B")){
			if(desnivel_positivo != null) desnivel_positivo.setText("0");
			if(desnivel_negativo != null) desnivel_negativo.setText("0");
		}

		else if(Tracker.this.layout_type.equals("C")){
			if(desnivel_positivo != null) desnivel_positivo.setText("0");
			if(mean_incline_up != null) mean_incline_up.setText("0%");
		}
	}


	@Override
	public void onValuesSet(ItemTypeRoute item) {
		// The selected item supplies both the type and its layout key, and the values panel is
		// then rebuilt for that layout.
		this.trackTypeSelected = item.getType();
		this.trackTypeText.setText(Utils.getTrackTypeTranslated(trackTypeSelected, res, activity.getPackageName()));
		this.trackTypeImage.setImageResource(Utils.getTrackTypeIcon(trackTypeSelected, res, activity.getPackageName()));
		this.layout_type = item.getLayout();
		layoutValues.removeViewAt(1);
		setCommonPartLayout();
	}
}
