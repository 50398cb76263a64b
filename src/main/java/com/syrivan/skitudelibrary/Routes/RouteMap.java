/*
 * Shows a challenge's race route on a Google map and drives the route-tracking service that
 * records the attempt. Data comes from the dynamic POI database through chained cursor loaders:
 * the route row starts the route-node and area loaders, areas start area nodes, and slopes and
 * lifts each start their own node loaders. Each layer is drawn by whichever arrives second, the
 * map or its data, using the ready and drawn flags. Tracking state is shared with
 * RouteMapGlobalvariables (countdown, finish, geofence ending, route id, geofences), and the
 * service is controlled by intents carrying an "order" extra.
 */
package com.syrivan.skitudelibrary.Routes;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Challenges.Challenges;
import com.syrivan.skitudelibrary.CustomMarkers.IconGenerator;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Geofencing.PoligonGeofence;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.POIs.ItemLine;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.POIs.ItemPiste;
import com.syrivan.skitudelibrary.POIs.ItemPisteNode;
import com.syrivan.skitudelibrary.QrRoutes.QrScan;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Rankings.ChallengesRankings;
import com.syrivan.skitudelibrary.TrackingActivities.OnlineTrackDetail;
import com.syrivan.skitudelibrary.TrackingActivities.Tracker;
import com.syrivan.skitudelibrary.Utils.Connections;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits the tracking UI, map, timer and service hooks from Tracker, and receives each database
 * cursor through the loader callbacks below, keyed by the loader ids.
 */
public class RouteMap extends Tracker implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Default camera zoom for the route start and route centre; the start and finish buttons zoom
	 * closer, to 16.5.
	 */
	private static final float BASE_ZOOM = 14.5f;
	
	/**
	 * Loader ids. onCreateLoader picks the query by id, and onLoadFinished picks the parser by id,
	 * so each id must match in both switches.
	 */
	private static final int ROUTE_ID = 1;
	private static final int ROUTE_NODES_ID = 2;
	private static final int AREAS_ID = 3;
	private static final int AREAS_NODES_ID = 4;
	
	private static final int POIS_ID = 5;
	private static final int SLOPES_ID = 6;
	private static final int SLOPES_NODES_ID = 7;
	private static final int LIFTS_ID = 8;
	private static final int LIFTS_NODES_ID = 9;
	
	/**
	 * Values of the route's activation_type column; only the geofence one changes behaviour, by
	 * making the route end when an end area is reached rather than by scanning a QR code.
	 */
	private static final String ACTIVATION_TYPE_QR_QR = "qr_qr";
	private static final String ACTIVATION_TYPE_QR_GEOFENCE = "qr_geofence";
	
	private DataBaseHelperSkitudePois_Dynamic poisDbHelper;

	/**
	 * Route nodes in nodeOrder. Stays null or empty until the route-node cursor arrives, and being
	 * non-empty is what stops a later cursor from being parsed again.
	 */
	private List<ItemPisteNode> routeNodes;
	
	/**
	 * First and last route nodes, used for the start and finish markers and the camera buttons;
	 * null until route nodes load, which makes those buttons do nothing.
	 */
	private LatLng iniciRuta;
	private LatLng finalRuta;
	
	/**
	 * Centre of the route's bounding box, set while route nodes are parsed.
	 */
	private LatLng centreRuta;

	/**
	 * Slope and lift lines keyed by their ItemPiste; each list collects that line's nodes in
	 * cursor order once the node loader finishes.
	 */
	private Map<ItemPiste,List<ItemPisteNode>> slopesWithNodes;
	private Map<ItemPiste,List<ItemPisteNode>> liftsWithNodes;
	
	private String routeName = "";
	private int routeId = 0;

	private String startQrCode = "";
	private String endQrCode = "";
	private String activationType = "";
	/**
	 * Comma-separated area ids, for example "4,7,9", built from the area cursor and pasted into
	 * the IN clause of the area-node query.
	 */
	private String areaIds = "";

	/**
	 * One polygon per area of the route; starts empty and is filled first with area data, then
	 * with node coordinates.
	 */
	private ArrayList<PoligonGeofence> geofenceArray = new ArrayList<PoligonGeofence>();

	/**
	 * Set once node cursors have been parsed, so a redelivered cursor does not add every node a
	 * second time.
	 */
	private boolean slopeNodesLoaded = false;
	private boolean liftNodesLoaded = false;

	/**
	 * mapReady and the drawn flags work in pairs: a draw happens when data and map are both
	 * present, and the flag stops a second drawing of the same layer.
	 */
	private boolean mapReady = false;
	private boolean routeDrawn = false;
	private boolean slopesDrawn = false;
	private boolean liftsDrawn = false;
	private boolean areaNodesLoaded = false;
	private boolean areasDrawn = false;
	
	/**
	 * Guards against showing a finish dialog twice for one run; cleared when a new run starts
	 * after the countdown.
	 */
	private boolean finalDialogShown = false;
		
	String challengeId = "";
	String title = "";	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Reads the challenge id and title from the fragment arguments; the challenge id is later
		// inserted into the route query, so it must be present before onCreateView starts the
		// loaders.
		super.onCreate(savedInstanceState);
		sendScreenNameToAnalytics("VirtualRace - Overview");
		//- Setup Database
		poisDbHelper = DataBaseHelperSkitudePois_Dynamic.getInstance(getActivity());

        Bundle bundle = this.getArguments();
        if (bundle != null) {
        	layout_type = bundle.getString("layout_type");
        	challengeId = bundle.getString("challengeId");
        	title = bundle.getString("title","");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is applied on every view creation, even when the view is reused.
        if(title!=null){
        	getActivity().setTitle(title);
        }
		// The view is inflated only once and then reused when the fragment comes back from the
		// back stack, so buttons, map setup and loaders are set up only the first time.
		if(view == null){
		    view = inflater.inflate(R.layout.route_map, container, false);
		    
    		setCommonPartLayout();

    		// The quit button stays hidden and the scan button reads as "start" until a run
    		// begins; actionOnFinishedCountdown and onResume switch them to the running state.
    		view.findViewById(R.id.quitButton).setVisibility(View.GONE);
    		((TextView)view.findViewById(R.id.scanButton)).setText(getText(R.string.LAB_QR_START));
    		
    		setMapButtons();
    		
    		btnPause = (Button)view.findViewById(R.id.button_pause);
    		btnStartStop = (Button)view.findViewById(R.id.button_stop_tracking);
    		
    		mapView = (MapView) view.findViewById(R.id.mapview);
            mapView.onCreate(savedInstanceState);
            // The map arrives later in onMapReady; the loaders below may finish before or after
            // it, which is why both sides check the other's readiness flag.
            mapView.getMapAsync(this);

          	// Only the three root loaders start here; the route, slope and lift node loaders, and
          	// the area loaders, are started from onLoadFinished once their parent data is known.
          	initPoisDatabaseLoaderWithId(ROUTE_ID, "Route"); //- 1
            initPoisDatabaseLoaderWithId(SLOPES_ID,"Piste"); //- 6
    		initPoisDatabaseLoaderWithId(LIFTS_ID, "AerialWay"); //- 8
		}
	    
		return view;
	}
	
	/**
	 * Starts the loader with the given id only when its table exists in the dynamic POI database,
	 * and returns whether it did. An already started loader is restarted so that onCreateLoader
	 * builds its query again with current field values; otherwise it is initialised. When the
	 * table is missing, nothing is loaded and that layer is never drawn.
	 */
	public boolean initPoisDatabaseLoaderWithId(int id, String tableName){
		boolean poisLoaderStarted = false;
		if(poisDbHelper.existTableInSkitudePoisDynamic(tableName)){
			Loader<Object> loader = getLoaderManager().getLoader(id);
			if(loader!=null && loader.isStarted()){
				getLoaderManager().restartLoader(id, null, this);
			}else{
				getLoaderManager().initLoader(id, null, this);
			}
			poisLoaderStarted = true;
		}
		return poisLoaderStarted;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pending countdown flag moves the camera to the route start and shows the countdown,
		// then clears the flag so it runs only once.
		if(RouteMapGlobalvariables.isCountdownEnabled()){
			setMapCenterToLatLng(iniciRuta, BASE_ZOOM);
			showCountdown();
			RouteMapGlobalvariables.setCountdownEnabled(false);
		}
        // A finished route ends tracking here, and the flag is cleared right away so the next
        // resume does not stop tracking again.
        if(RouteMapGlobalvariables.isRouteFinished()){
        	stopTracking();
        	RouteMapGlobalvariables.setRouteFinished(false);
        }
        else if(Utils.isMyServiceRunning(RouteTrackingService.class,activity)){
			view.findViewById(R.id.quitButton).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.scanButton)).setText(getText(R.string.LAB_QR_END));
			// With a geofence ending there is no end QR code to scan, so the scan button is
			// hidden.
			if(RouteMapGlobalvariables.isEndedWithGeofence()){
				view.findViewById(R.id.scanButton).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.scanButton).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void stopTracking(){
		//- Stop listening for tracker updates
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(trackerInfo);
		
		//- Stop service
		if(!RouteMapGlobalvariables.isEndedWithGeofence()){
			if(Utils.isMyServiceRunning(RouteTrackingService.class,activity))stopService();
		}
		
        // The UI is touched only while the fragment is attached and active, since the view may be
        // detached when the finish is processed.
        if(isFragmentActive && isAdded()){
    		view.findViewById(R.id.quitButton).setVisibility(View.GONE);
    		if(RouteMapGlobalvariables.isEndedWithGeofence()){
        		view.findViewById(R.id.scanButton).setVisibility(View.GONE);
    		}else{
        		view.findViewById(R.id.scanButton).setVisibility(View.VISIBLE);
        		((TextView)view.findViewById(R.id.scanButton)).setText(getText(R.string.LAB_QR_START));
    		}
 
    		// A distance of exactly zero means nothing was recorded, so the empty-track dialog is
    		// shown instead of the congratulations dialog.
    		if(!finalDialogShown){
	    		if(distance == 0f){
	        		showFailedFinishDialog();
	        	}else{
	        		showSuccessfulFinishDialog();
	        	}
    		}
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the finish flag so a later instance of this screen does not stop tracking as soon
		// as it resumes.
		RouteMapGlobalvariables.setRouteFinished(false);
	}

	@Override
	public void stopService() {
		// Sends the "stopForRoutes" order to the running service through startService rather than
		// stopping it directly.
		Intent svc = new Intent(getActivity(), RouteTrackingService.class);
		svc.putExtra("order", "stopForRoutes");
		getActivity().startService(svc);
	}

	@Override
	public void startService(String notificationType) {
		// Starts tracking with the notification type and the challenge id, which the service
		// receives as extras.
		Intent svc = new Intent(getActivity(), RouteTrackingService.class);
		svc.putExtra("notificationType", notificationType);
		svc.putExtra("challengeId", challengeId);
		getActivity().startService(svc);
	}

	@Override
	public void pauseService() {
		// Pauses by sending the "pause" order to the service.
		Intent svc = new Intent(getActivity(), RouteTrackingService.class);
		svc.putExtra("order", "pause");
		getActivity().startService(svc);
	}
	
	/**
	 * Wired only after the route row has loaded. The scan listener reads the QR code fields when
	 * clicked, so it always passes the codes of the loaded route to the QR scanner.
	 */
	private void setScanAndQuitButtons(){
		
		Button scanButton = ((Button)view.findViewById(R.id.scanButton));
		scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	Bundle bundle = new Bundle();
            	bundle.putString("startQrCode", startQrCode);
            	bundle.putString("endQrCode", endQrCode);
        		QrScan qrScanFragment =  new QrScan();
        		qrScanFragment.setArguments(bundle);
                 
                // Added to the back stack so the scanner can return to this map.
                FragmentTransaction ft = mainFM.beginTransaction();
                ft.replace(R.id.main_container, qrScanFragment, "QrScanFragment");
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        });

		Button quitButton = (Button) view.findViewById(R.id.quitButton);
		quitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAbandonRouteDialog();
			}
		});

	}
	
	/**
	 * Asks for confirmation before abandoning. Yes sends the "stopAndDelete" order if the service
	 * is running, clears the back stack, and opens the challenges list; No only closes the dialog.
	 */
	private void showAbandonRouteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
 		builder.setMessage(getText(R.string.LAB_CHALLENGE_CONFIRM_ABANDON))
		    .setPositiveButton(getText(R.string.LAB_YES), new DialogInterface.OnClickListener(){
		        public void onClick(DialogInterface dialog, int id) {
		        	// The listener can fire after the fragment is detached, so it checks isAdded
		        	// before using the activity.
		        	if(isAdded()){
		        		if(Utils.isMyServiceRunning(RouteTrackingService.class,activity)){
		        			Intent svc = new Intent(getActivity(), RouteTrackingService.class);
		        			svc.putExtra("order", "stopAndDelete");
		        			getActivity().startService(svc);
		        		}
						clearBackStack();
						Bundle challengeBundle = new Bundle();
		        		challengeBundle.putString("title", getString(R.string.LAB_CHALLENGES));
		        		challengeBundle.putString("userName", "");
		        		// The challenges list receives the type as a quoted string, "'skimo'".
		        		challengeBundle.putString("types","'skimo'");
		        		Challenges fragmentChallenges = new Challenges();
						fragmentChallenges.setArguments(challengeBundle);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
						ft.commit();
		        	}
		        }})
		   .setNegativeButton(getText(R.string.LAB_NO), new DialogInterface.OnClickListener(){
		        public void onClick(DialogInterface dialog, int id) {
		        	
		        }})
		        .create().show();
	}
	
	@Override
	protected void actionOnFinishedCountdown() {
		// Cancels the countdown timer and drops the reference so it cannot fire again.
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		
		// Removes FLAG_NOT_TOUCHABLE from the window so the screen accepts touches again before
		// the race starts.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		coundownLayout.setVisibility(View.GONE);

		// Starts the service with the "skimoRoute" notification type and clears finalDialogShown
		// so this run can show its own finish dialog.
		startService("skimoRoute");
		finalDialogShown = false;
		sendEventToAnalytics("VirtualRace", "Race started", String.valueOf(routeId));

		view.findViewById(R.id.quitButton).setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.scanButton)).setText(getText(R.string.LAB_QR_END));
		if(RouteMapGlobalvariables.isEndedWithGeofence()){
			view.findViewById(R.id.scanButton).setVisibility(View.GONE);
		}else{
			view.findViewById(R.id.scanButton).setVisibility(View.VISIBLE);
		}
		// Enables both buttons for the running state.
		view.findViewById(R.id.scanButton).setEnabled(true);
		view.findViewById(R.id.quitButton).setEnabled(true);
	}

	/**
	 * Wires the map toolbar. It runs once when the view is created and again after route nodes
	 * load; the second run replaces the listeners with equivalent ones. The route buttons read
	 * iniciRuta, finalRuta and centreRuta when clicked, so they do nothing until those are known.
	 */
	public void setMapButtons(){
		ImageView buttonLayers = (ImageView)view.findViewById(R.id.buttonLayers);
		buttonLayers.setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick(View v) {
		          // Changing the layer needs internet and Google Play services; without internet a
		          // toast is shown instead.
		          if(Utils.isInternetActive(getActivity())){
		              if(map != null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS){ 
		            	  // Cycles satellite to normal to terrain to satellite; any other map
		            	  // type, such as hybrid, stays unchanged.
		            	  if(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE){
		                      map.setMapType(GoogleMap.MAP_TYPE_NORMAL); 
		            	  }else if(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
		            		  map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		            	  }else if(map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN){
		            		  map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		            	  }
		              }
		          }else{
		       	      Toast.makeText(getActivity(), R.string.ERR_NO_INTERNET, Toast.LENGTH_SHORT).show();
		          }
 		       }
		});		
 
		ImageView buttonRutaCenter = (ImageView)view.findViewById(R.id.buttonRouteCenterPosition);
		buttonRutaCenter.setOnClickListener(new	View.OnClickListener() {
            @Override
            public void onClick(View v) {
	        	setMapCenterToLatLng(centreRuta, BASE_ZOOM);
	        	// The route buttons pass 1 to changeMapGpsFollowingMode, and the my-position
	        	// button passes -1 before centring on the current coordinates.
	        	changeMapGpsFollowingMode(1);
            }
        });
		
		ImageView buttonRutaInici = (ImageView)view.findViewById(R.id.buttonRouteStartPosition);
		buttonRutaInici.setOnClickListener(new	View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	changeMapGpsFollowingMode(1);
	        	setMapCenterToLatLng(iniciRuta, 16.5f);
            }
        });
	
		ImageView buttonRutaFinal = (ImageView)view.findViewById(R.id.buttonRouteFinishPosition);
		buttonRutaFinal.setOnClickListener(new	View.OnClickListener() {
            @Override
            public void onClick(View v) {
	        	setMapCenterToLatLng(finalRuta, 16.5f);
 	        	changeMapGpsFollowingMode(1);
           }
        });
		
		ImageView buttonFindMe = (ImageView)view.findViewById(R.id.buttonMyPosition);
		buttonFindMe.setOnClickListener(new	View.OnClickListener() {
            @Override
            public void onClick(View v) {
	        	changeMapGpsFollowingMode(-1);
	        	myCurrentCoordinates();
	        	setMapCenterTo(lat, lon);
            }
        });
		
		ImageView buttonResize = (ImageView)view.findViewById(R.id.buttonResize);
		buttonResize.setOnClickListener(new	View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Toggles the panel with the track values between visible and gone.
				LinearLayout dadesTrack = (LinearLayout)view.findViewById(R.id.layout_values);
				if(dadesTrack.getVisibility()==View.GONE){
					dadesTrack.setVisibility(View.VISIBLE);
				}else{
					dadesTrack.setVisibility(View.GONE);
				}
            }
        });
		
		
		ImageView buttonAudio = (ImageView)view.findViewById(R.id.buttonAudio);
		buttonAudio.setOnClickListener(new	View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Asks the running service to speak; without a running service the button does
				// nothing.
				if(Utils.isMyServiceRunning(RouteTrackingService.class,activity)){
					Intent svc = new Intent(getActivity(), RouteTrackingService.class);
					svc.putExtra("order", "speak");
					getActivity().startService(svc);
				}
           }
        });
		
		
		
	}		
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The base class sets up map; the layer type is then forced to terrain.
		super.onMapReady(googleMap);
		if(map != null){
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
		mapReady = true;
		
		// Draws each layer whose data has already arrived. drawRoute, drawLifts and drawSlopes
		// return without setting their flag when their data is still null, so the matching load
		// callback draws them later. drawAreas does no such check, so it waits for
		// areaNodesLoaded.
		if(!routeDrawn) drawRoute();
		if(!liftsDrawn) drawLifts();
		if(!slopesDrawn) drawSlopes();
		if(!areasDrawn && areaNodesLoaded) drawAreas();
	}
	
	/**
	 * Sets the flag before painting; areas of type "racearea" get one colour and every other type
	 * another.
	 */
	private void drawAreas(){
		areasDrawn = true;
		for(PoligonGeofence poligon : geofenceArray){
			if(poligon.getType().equals("racearea")){
				paintArea(poligon.getmLatLngArray(),"#99fb3232");
			}else{
				paintArea(poligon.getmLatLngArray(),"#77f15a24");
			}
		}
	}
	
	/**
	 * Adds one filled polygon per area, skipping a missing map or an empty point list. Each colour
	 * is an #AARRGGBB string used for both stroke and fill, and z-index 1000 puts areas below the
	 * route line, which uses 1001.
	 */
	private void paintArea(ArrayList<LatLng> area, String color){
		if(map == null || area == null || area.isEmpty()) return;
        PolygonOptions rectOptions = new PolygonOptions();
        rectOptions.zIndex(1000);
        
        for(int i=0;i<area.size();i++) {
        	rectOptions.add(area.get(i));
        }
        
        rectOptions.strokeColor(Color.parseColor(color))
        .strokeWidth(2)
        .fillColor(Color.parseColor(color));

        map.addPolygon(rectOptions);
    }	
	
	public void showSuccessfulFinishDialog(){
	     AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	     dialog.setMessage(R.string.LAB_CHALLENGE_FINISH_CONGRATULATIONS);
	     // Not cancelable, so the user must choose one of the buttons.
	     dialog.setCancelable(false);
	     // The standings button is added only when the device is online and a challengeUrl
	     // preference is stored.
	     if(Connections.isOnline(getActivity().getApplicationContext()) && !SharedPreferencesHelper.getInstance(context).getString("challengeUrl","").isEmpty()){
		     dialog.setPositiveButton(getText(R.string.LAB_CHALLENGE_REDIRECT_VIEW_STANDINGS), new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		             dialog.dismiss();
					if(isAdded() && isFragmentActive){
						clearBackStack();
			            Bundle bundle = new Bundle();
			            bundle.putString("challengeId",challengeId);
			            bundle.putString("username", SharedPreferencesHelper.getInstance(context).getString("username", ""));
						ChallengesRankings rankingFragment =  new ChallengesRankings();
						rankingFragment.setArguments(bundle);
						FragmentTransaction ft = mainFM.beginTransaction();
						ft.replace(R.id.main_container, rankingFragment, "rankingFragment");
						ft.addToBackStack(null);
						ft.commit();
					}
		         }
		     });
	     }
	     
	     dialog.setNeutralButton(getText(R.string.LAB_VIEW_TRACK), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	        	 dialog.dismiss();
					if(isAdded() && isFragmentActive){
			            clearBackStack();
			           
			            Bundle bundle = new Bundle();
			            // Opens the track just recorded, whose id is read from the currentTrackId
			            // preference and defaults to 0.
			            bundle.putLong("IDTRACK", SharedPreferencesHelper.getInstance(context).getLong("currentTrackId", 0));
			            bundle.putString("name",routeName);
			            bundle.putBoolean("layoutTrack", true);
			            bundle.putBoolean("vistaTrack", true);
			            bundle.putBoolean("vistaGMsat", true);
			            bundle.putInt("position", 2);
			            bundle.putBoolean("isTrackLocal", true);
			            OnlineTrackDetail fragmentTrackDetail = new OnlineTrackDetail();
			            fragmentTrackDetail.setArguments(bundle);
			            FragmentTransaction ft = mainFM.beginTransaction();
			            ft.replace(R.id.main_container, fragmentTrackDetail, "fragmentTrackDetail");
			            ft.commit();
					}
	         }
	     });

	     dialog.setNegativeButton(getText(R.string.LAB_CLOSE), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	        	 dialog.dismiss();
	        	 if(isAdded() && isFragmentActive){
		        	 // Close resets the track values and returns the buttons to the pre-start
		        	 // state.
		        	 resetTrackValues();
		     		view.findViewById(R.id.quitButton).setVisibility(View.GONE);
		    		((TextView)view.findViewById(R.id.scanButton)).setText(getText(R.string.LAB_QR_START));
		        	 clearBackStack();
	        	 }
	         }
	     });
	     dialog.show();
	     // Set right after showing, so stopTracking will not show this dialog again.
	     finalDialogShown = true;
	}
	
	public void showFailedFinishDialog(){
 		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.AlertGPSTitle);
        dialog.setMessage(R.string.EmptyTrack);
		dialog.setCancelable(true);
		// The empty-track dialog can be cancelled; OK resets the track values and the buttons in
		// the same way as Close on the success dialog.
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(isAdded()){
					dialog.cancel();
					resetTrackValues();
		    		view.findViewById(R.id.quitButton).setVisibility(View.GONE);
		    		((TextView)view.findViewById(R.id.scanButton)).setText(getText(R.string.LAB_QR_START));
					clearBackStack();
				}
			}
		});
		dialog.show();
		finalDialogShown = true;
	}
	
	/**
	 * Silently does nothing when the map or the target point is not yet available.
	 */
	private void setMapCenterToLatLng(LatLng latLng, float zoom){
		if(map != null && latLng != null){
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
			map.moveCamera(cameraUpdate);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SQLiteCursorLoader loader = null;
		// The season mode preference, with "winter" as the default, selects season-dependent
		// slope, lift and POI data.
		String timeOfYear = SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter");
		String sqlStatement;
		
		// The route, route-node, area and area-node queries embed challengeId, routeId and areaIds
		// when the loader is created, so those fields must be set before the matching loader is
		// started or restarted. An unknown id returns null.
		switch(id){
			case ROUTE_ID:   //- 1
				sqlStatement = "SELECT * from Route where challenge_id = " + challengeId;
				loader=new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
				break;
			case ROUTE_NODES_ID:  //- 2
				sqlStatement = "SELECT * from RouteNode where route_id = " + routeId + " ORDER BY nodeOrder";
				loader=new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
				break;
			case AREAS_ID:  //- 3
				sqlStatement = "SELECT * from Area where route_id = " + routeId;
				loader=new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
				break;
			case AREAS_NODES_ID:  //- 4
				sqlStatement = "SELECT * from AreaNode where area_id IN ("+areaIds+") ORDER BY area_id, nodeOrder";
				loader=new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
				break;
			case POIS_ID:  //- 5
				sqlStatement = QueryHelper.getPOIsQuery();
				loader=new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, new String[] {timeOfYear});
				break;
			case SLOPES_ID:  //- 6
				sqlStatement = QueryHelper.getPistesQuery(timeOfYear);
				loader=new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
				break;
			case SLOPES_NODES_ID: //- 7
				sqlStatement = QueryHelper.getPistesNodesQuery();
				loader=new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
				break;
			case LIFTS_ID: //- 8
				sqlStatement = QueryHelper.getAerialWayQuery(timeOfYear);
				loader=new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
				break;
			case LIFTS_NODES_ID: //- 9
				sqlStatement = QueryHelper.getAerialWayNodesQuery();
				loader=new SQLiteCursorLoader(getActivity(), poisDbHelper, sqlStatement, null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()){
			case ROUTE_ID:   //- 1
				// Only the first route row is used, and only while route nodes are still empty, so
				// a redelivered cursor does not restart the chain.
				if(routeNodes == null || routeNodes.isEmpty()){
					if(cursor.getCount() > 0){
						cursor.moveToFirst(); 
						routeId = cursor.getInt(cursor.getColumnIndex("_id"));
						routeName = cursor.getString(cursor.getColumnIndex("name"));
				    	startQrCode = cursor.getString(cursor.getColumnIndex("start_qr_code"));
				    	endQrCode = cursor.getString(cursor.getColumnIndex("end_qr_code"));
				    	
				    	// Shares the route id with the tracking code through
				    	// RouteMapGlobalvariables.
				    	RouteMapGlobalvariables.setRouteId(routeId);

				    	String activationTypeIndex = cursor.getString(cursor.getColumnIndex("activation_type"));
				    	// A null activation type leaves the shared geofence-ending flag as it was;
				    	// otherwise it is true only for "qr_geofence".
				    	if(activationTypeIndex != null){
				    		activationType = activationTypeIndex;
				    		if(activationType.equals(ACTIVATION_TYPE_QR_GEOFENCE)){
				    			RouteMapGlobalvariables.setEndedWithGeofence(true);
				    		}else{
				    			RouteMapGlobalvariables.setEndedWithGeofence(false);
				    		}
				    	}
				    	
				    	setScanAndQuitButtons();

						// The route-node and area queries need routeId, so their loaders start
						// only now; restarting makes them rebuild their query with the new id.
						Loader<Object> routeNodesLoader = getLoaderManager().getLoader(ROUTE_NODES_ID);
						if(routeNodesLoader!=null && routeNodesLoader.isStarted()){
							getLoaderManager().restartLoader(ROUTE_NODES_ID, null, this);
						}else{
							getLoaderManager().initLoader(ROUTE_NODES_ID, null, this);
						}
				    	
						Loader<Object> AreasLoader = getLoaderManager().getLoader(AREAS_ID);
						if(AreasLoader!=null && AreasLoader.isStarted()){
							getLoaderManager().restartLoader(AREAS_ID, null, this);
						}else{
							getLoaderManager().initLoader(AREAS_ID, null, this);
						}
					}
				}
				break;
				
			case ROUTE_NODES_ID:  //- 2
				// Parses route nodes only once. Zero acts as the "not yet set" marker for the
				// bounding box, so the first node seeds all four bounds.
				if(routeNodes == null || routeNodes.isEmpty()){
					routeNodes = new ArrayList<ItemPisteNode>();
					double latMax = 0.0f;
					double latMin = 0.0f;
					double lonMax = 0.0f;
					double lonMin = 0.0f;	
					double lat;
					double lon;
					if(cursor.getCount() > 0){
						// The cursor starts before the first row, so moveToNext visits every row.
						while(cursor.moveToNext()){
							ItemPisteNode itemNode = new ItemPisteNode();
							
							lat = cursor.getDouble(cursor.getColumnIndex("lat"));
							lon = cursor.getDouble(cursor.getColumnIndex("lon"));

				    		if(cursor.isFirst()){
				    			iniciRuta = new LatLng(lat, lon);
				    		}
				    		if(cursor.isLast()){
				    			finalRuta = new LatLng(lat, lon);
				    		}
				    		
							if(latMax == 0.0f){
								latMax = lat;
							}else if(lat > latMax){
								latMax = lat;
							}
							
							if(latMin == 0.0f){
								latMin = lat;
							}else if(lat < latMin){
								latMin = lat;
							}
							
							if(lonMax == 0.0f){
								lonMax = lon;
							}else if(lon > lonMax){
								lonMax = lon;
							}
							
							if(lonMin == 0.0f){
								lonMin = lon;
							}else if(lon < lonMin){
								lonMin = lon;
							}
	
							// The centre is recomputed after every node as the middle of the box
							// so far. For example, with nodes (42.50, 1.50) and (42.60, 1.40) the
							// box is lat 42.50..42.60 and lon 1.40..1.50, giving a centre of
							// (42.55, 1.45).
							if(latMax != 0.0f && latMin != 0.0 && lonMax != 0.0f && lonMin != 0.0f){
								double latCentre = (latMax + latMin)/2;
								double lonCentre = (lonMax + lonMin)/2;
								centreRuta = new LatLng(latCentre,lonCentre);
				    		}
				    		
				    		itemNode.setLat(lat);
				    		itemNode.setLon(lon);
				    		
				    		routeNodes.add(itemNode);	
						}
					}
					
					// Draws now if the map is already ready; otherwise onMapReady draws the route.
					if(!routeDrawn && mapReady) drawRoute();
		    		setMapButtons();
		    		try{
		    			setMapCenterToLatLng(iniciRuta, BASE_ZOOM);
		    		}catch (Exception e) {
		    			e.printStackTrace();
		    		}
				}
				break;
				
			case AREAS_ID:  //- 3
				// The areas are parsed only while the list is empty, so a redelivered cursor does
				// not duplicate polygons.
				if(geofenceArray == null || geofenceArray.isEmpty()){
					if(cursor.getCount() > 0){
			    		geofenceArray.clear();
			    		String deviceLanguage = Utils.getLang(getActivity());

			    		while(cursor.moveToNext()){
			    			PoligonGeofence poligonGeofence = new PoligonGeofence();
		    				// Builds areaIds during the loop, for example "4", then "4,7", then
		    				// "4,7,9"; the area-node loader, started after the loop, depends on
		    				// the finished list.
		    				if(cursor.isFirst()){
		    					areaIds = cursor.getString(cursor.getColumnIndex("_id"));
		    				}else{
		    					areaIds = areaIds + "," + cursor.getString(cursor.getColumnIndex("_id"));
		    				}

							poligonGeofence.setmId(cursor.getInt(cursor.getColumnIndex("_id")));
							String type = cursor.getString(cursor.getColumnIndex("type"));
							poligonGeofence.setType(type);
							String activationCode = cursor.getString(cursor.getColumnIndex("activation_code"));
							
							// An area marks the route end only when it is a "racearea", the route
							// ends by geofence, and its activation code equals the route's end QR
							// code.
							if(type != null && type.equals("racearea") && RouteMapGlobalvariables.isEndedWithGeofence() && activationCode != null && activationCode.equals(endQrCode)){
								poligonGeofence.setRouteEndArea(true);
							}else{
								poligonGeofence.setRouteEndArea(false);
							}
							// The description column holds a JSON object keyed by language; a
							// missing language key or a null column falls back to an empty
							// description.
							try {
								poligonGeofence.setDescription(new JSONObject(cursor.getString(cursor.getColumnIndex("description"))).getString(deviceLanguage));
							} catch (JSONException | NullPointerException e) {
								poligonGeofence.setDescription("");
								e.printStackTrace();
							}
							geofenceArray.add(poligonGeofence);
			    		}
			    		
						Loader<Object> AreasNodesLoader = getLoaderManager().getLoader(AREAS_NODES_ID);
						if(AreasNodesLoader!=null && AreasNodesLoader.isStarted()){
							getLoaderManager().restartLoader(AREAS_NODES_ID, null, this);
						}else{
							getLoaderManager().initLoader(AREAS_NODES_ID, null, this);
						}
						
			    	}			    	
				}
				break;
				
			case AREAS_NODES_ID: //- 4
				// Runs only while the first area still has no points, and only when there are node
				// rows. Rows come ordered by area_id then nodeOrder, and are grouped into one
				// point list per area.
				if((geofenceArray == null || geofenceArray.isEmpty() || geofenceArray.get(0).getmLatLngArray() == null || geofenceArray.get(0).getmLatLngArray().isEmpty()) && cursor.getCount()>0){
		    		double lat;
		    		double lon;
		    		int areaId = 0;
		    		int areaIdAnt = 0;
		    		boolean found = false;
		    		ArrayList<LatLng> latLngArray = new ArrayList<LatLng>();
		    		
		    		while(cursor.moveToNext()){
						lat = cursor.getDouble(cursor.getColumnIndex("lat"));
						lon = cursor.getDouble(cursor.getColumnIndex("lon"));

			    		areaId = cursor.getInt(cursor.getColumnIndex("area_id"));
			    		
			    		// A change of area_id hands the collected points to the previous area. For
			    		// example, rows 7a 7b 7c 9a 9b: at 9a, list [7a,7b,7c] goes to area 7 and
			    		// a new list starts with 9a; at the last row 9b, the point is added and
			    		// [9a,9b] goes to area 9.
			    		if(cursor.isFirst()){
			    			areaIdAnt = areaId;
			    		}
			    		
			    		if(cursor.isLast()){
		    				latLngArray.add(new LatLng(lat,lon));
		        			found = false;
							for(int i = 0; i < geofenceArray.size() && !found; i++){
					    		PoligonGeofence poligon = geofenceArray.get(i);
					    		if(poligon.getmId() == areaIdAnt){
					    			poligon.setmLatLngArray(latLngArray);
									found = true;
					    		}
							}
			    			latLngArray = new ArrayList<LatLng>();
			    			areaIdAnt = areaId;
			    		}else if(areaIdAnt != areaId){
		        			found = false;
							for(int i = 0; i < geofenceArray.size() && !found; i++){
					    		PoligonGeofence poligon = geofenceArray.get(i);
					    		if(poligon.getmId() == areaIdAnt){
					    			poligon.setmLatLngArray(latLngArray);
									found = true;
					    		}
							}
			    			latLngArray = new ArrayList<LatLng>();
			    			areaIdAnt = areaId;
			    		}
		    			latLngArray.add(new LatLng(lat,lon));
		    		}
		    		// Publishes the completed polygons to RouteMapGlobalvariables for the tracking
		    		// side.
		    		RouteMapGlobalvariables.setGeofenceArray(geofenceArray);
				}
				// Marked as loaded even when no nodes were parsed, so onMapReady and the line
				// below may paint the areas.
				areaNodesLoaded = true;
				if(!areasDrawn && mapReady) drawAreas();
				break;		
				
			case SLOPES_ID:  //- 6
				// Builds the slope map once, then starts the slope-node loader, whose nodes can
				// only be attached after the map exists.
				if(slopesWithNodes == null || slopesWithNodes.isEmpty()){
					getSlopesFromDatabase(cursor);
					initPoisDatabaseLoaderWithId(SLOPES_NODES_ID, "PisteNode"); //- 7
				}
				break;
				
			case SLOPES_NODES_ID: //- 7
				// Attaches nodes once, then draws if the map is ready; otherwise onMapReady draws
				// the slopes.
				if(!slopeNodesLoaded){
					getPistesNodesFromDatabase(cursor);
					if(!slopesDrawn && mapReady) drawSlopes();
				}
				break;
				
			case LIFTS_ID: //- 8
				// The same two-step order as the slopes: the lift map is built once, then its node
				// loader starts.
				if(liftsWithNodes == null || liftsWithNodes.isEmpty()){
					getLiftsFromDatabase(cursor);
					initPoisDatabaseLoaderWithId(LIFTS_NODES_ID, "AerialWayNode"); //- 9
				}
				break;
				
			case LIFTS_NODES_ID: //- 9
				if(!liftNodesLoaded){
					getLiftsNodesFromDatabase(cursor);
					if(!liftsDrawn && mapReady) drawLifts();
				}
				break;
		}
	}

	/**
	 * Left empty: every cursor's values are copied into fields in onLoadFinished, so no cursor is
	 * kept after that.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	 
	private void getLiftsFromDatabase(Cursor cursorPistes){
		// Uses a ConcurrentHashMap because drawLifts iterates this map on a background thread;
		// each lift starts with an empty node list.
		liftsWithNodes = new ConcurrentHashMap<ItemPiste,List<ItemPisteNode>>();
 		
 		Resources res = this.getActivity().getApplicationContext().getResources();
		if(cursorPistes.getCount()>0){
			cursorPistes.moveToFirst();
			do {
				int idPiste = cursorPistes.getInt(cursorPistes.getColumnIndex("_id"));
				String name = cursorPistes.getString(cursorPistes.getColumnIndex("name"));
				
				ItemPiste item = new ItemPiste(idPiste,name);
				liftsWithNodes.put(item,new ArrayList<ItemPisteNode>());
				
				//- Build the POI object for the lift
				ItemPOI itemPoi = new ItemPOI();
				int id = cursorPistes.getInt(cursorPistes.getColumnIndex("_id"));
				itemPoi.setId(id);
				
				
				String type="lift";
				itemPoi.setTypeIcon(type);
				String icon="poi_chair_lift";
				
				// The "lift" type is replaced by the string resource of that name when one exists,
				// then its first letter is capitalised.
				int trad=res.getIdentifier(type, "string", this.getActivity().getPackageName());
				if (trad != 0) {
					type = res.getString(trad);
				}		
				// UPPER CASE FIRST CHARACTER
				if (type.length() >= 2) {
					type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
				}
				
				itemPoi.setIcon(icon);
				int typeResource = res.getIdentifier(icon, "drawable", this.getActivity().getPackageName());
				itemPoi.setName(name);
				itemPoi.setTypeResource(typeResource);
				itemPoi.setType(type);
			} while (cursorPistes.moveToNext());
		}
	}
	
	private void getLiftsNodesFromDatabase(Cursor cursorPistesNodes){
		if(cursorPistesNodes.getCount()>0){
			cursorPistesNodes.moveToFirst();
			do {
				// Each node is looked up through a new ItemPiste built from aerialway_id, so it
				// finds its lift only if ItemPiste's equals and hashCode compare by id. Nodes of
				// unknown lifts are dropped.
				int idPiste = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("aerialway_id"));
				double lat = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lat"));
				double lon = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lon"));
				int nodeOrder = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("nodeOrder"));
				
				ItemPisteNode item = new ItemPisteNode(idPiste,lat,lon,nodeOrder);
				
				List<ItemPisteNode> llistaNodes = liftsWithNodes.get(new ItemPiste(idPiste));
				if(llistaNodes!=null){
					llistaNodes.add(item);
				}
			} while (cursorPistesNodes.moveToNext());
		}
		// Set even when the cursor is empty, so an empty result still counts as loaded.
		liftNodesLoaded = true;
	}
	
	/**
	 * Trims and capitalises the first letter, for example "  chair" gives "Chair". Strings shorter
	 * than two characters are returned trimmed but otherwise unchanged, and null gives "".
	 */
	private String setPoiName(String name){
		if(name == null){
			name = "";
		}else{
			name = name.trim();
			if(name.length() >= 2){
				name = name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
			}
		}
		return name;
	}
	
	private void getSlopesFromDatabase(Cursor cursorPistes){
		// Same layout as the lifts, but each ItemPiste also keeps its difficulty, which drawSlopes
		// uses for the colour.
		slopesWithNodes = new ConcurrentHashMap<ItemPiste,List<ItemPisteNode>>();
		Resources res = this.getActivity().getApplicationContext().getResources();
		if(cursorPistes.getCount()>0){
			cursorPistes.moveToFirst();
			do {
				int idPiste = cursorPistes.getInt(cursorPistes.getColumnIndex("_id"));
				String difficulty = cursorPistes.getString(cursorPistes.getColumnIndex("difficulty"));
				
				String name = cursorPistes.getString(cursorPistes.getColumnIndex("name"));
				
				ItemPiste item = new ItemPiste(idPiste,difficulty,name);
				slopesWithNodes.put(item,new ArrayList<ItemPisteNode>());
				
				
				
				//- Build the POI object for the slope
				ItemPOI itemPoi = new ItemPOI();
				
				String type="piste";
				itemPoi.setTypeIcon(type);
				int id = cursorPistes.getInt(cursorPistes.getColumnIndex("_id"));
				String icon= "poi_piste";
				
				
				int trad = res.getIdentifier(type, "string", this.getActivity().getPackageName());
				if (trad != 0) {
					type = res.getString(trad);
				}				
				// UPPER CASE FIRST CHARACTER
				if (type.length() >= 2) {
					type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
				}
				
				int typeResource = res.getIdentifier(icon, "drawable", this.getActivity().getPackageName());
				itemPoi.setName(name);
				itemPoi.setTypeResource(typeResource);
				itemPoi.setType(type);

				itemPoi.setIcon(icon);
				itemPoi.setId(id);
				
			} while (cursorPistes.moveToNext());
		}
	}
	
	private void getPistesNodesFromDatabase(Cursor cursorPistesNodes){
		if(cursorPistesNodes.getCount()>0){
			cursorPistesNodes.moveToFirst();
			do {
				
				// Nodes are appended in cursor order under their piste_id and later joined in that
				// order. Nodes whose slope is not in the map are dropped.
				int idPiste = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("piste_id"));
				double lat = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lat"));
				double lon = cursorPistesNodes.getDouble(cursorPistesNodes.getColumnIndex("lon"));
				int nodeOrder = cursorPistesNodes.getInt(cursorPistesNodes.getColumnIndex("nodeOrder"));
				
				ItemPisteNode item = new ItemPisteNode(idPiste,lat,lon,nodeOrder);
	
				List<ItemPisteNode> llistaPistaNodes = slopesWithNodes.get(new ItemPiste(idPiste));
				if(llistaPistaNodes!=null){
					llistaPistaNodes.add(item);
				}
			} while (cursorPistesNodes.moveToNext());
		}
		slopeNodesLoaded = true;
	}
	
	private void drawRoute(){
        // Returns without setting routeDrawn when nodes have not loaded, so a later caller can
        // still draw the route.
        if(routeNodes != null){
        	routeDrawn = true;
			PolylineOptions options = new PolylineOptions();
			// z-index 1001 keeps the route above the slopes, lifts and areas, which use 1000.
			options.zIndex(1001);
			for(int i = 0; i < routeNodes.size(); i++) {
				options.add(new LatLng(routeNodes.get(i).getLat(), routeNodes.get(i).getLon())).width(16).color(Color.parseColor("#ffff00"));
	        }
			if(options!=null)map.addPolyline(options);

			// The first and last node come from the same cursor, so finalRuta is set whenever
			// iniciRuta is; both markers are added together.
			if(iniciRuta != null){
				//-- Custom Points for the start and finish of the route.
				IconGenerator iconInici = new IconGenerator(getActivity());
				iconInici.setStyle(5);
				Bitmap markerInici = iconInici.makeIcon(getString(R.string.LAB_START_NAME));
		
				IconGenerator iconFi = new IconGenerator(getActivity());
				iconFi.setStyle(3);
				Bitmap markerFi = iconFi.makeIcon(getString(R.string.LAB_END_NAME));
		
				map.addMarker(new MarkerOptions().position(iniciRuta).icon(BitmapDescriptorFactory.fromBitmap(markerInici)));
				map.addMarker(new MarkerOptions().position(finalRuta).icon(BitmapDescriptorFactory.fromBitmap(markerFi)));
			}
        }
	}
	
	private void drawSlopes(){
		// Builds the polyline options off the UI thread and adds them to the map in onPostExecute
		// on the UI thread, since the map may only be changed there.
		if(slopesWithNodes!=null){
			slopesDrawn = true;
			AsyncTask<Integer, Integer, ArrayList<ItemLine>> task = new AsyncTask<Integer, Integer, ArrayList<ItemLine>>(){
				@Override
				protected ArrayList<ItemLine> doInBackground(Integer... integers) {
					ArrayList<ItemLine> slopeLines = new ArrayList<ItemLine>();
					for (Map.Entry<ItemPiste, List<ItemPisteNode>> entry : slopesWithNodes.entrySet()) {
						ItemPiste pista = entry.getKey();
						String difficulty = entry.getKey().getDificultat();
						List<ItemPisteNode> llistaNodes = entry.getValue();
						// Slopes with no difficulty are skipped entirely.
						if(difficulty!=null){
							// Fully opaque by default; alpha 38 of 255 dims a slope whose opening
							// state is 0 when the app has a navigator and opening state is taken
							// into account.
							int alpha = 255;

					    	if(Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))){
								if(Globalvariables.isConsiderOpeningState()){
									if(pista.getOpeningState() == 0){
										alpha = 38;
									}
								}
							}
					    	
							// Difficulty chooses the colour; "expert", "advanced" and any unknown
							// value all get the black slope colour.
							int lineColor;
							if(difficulty.equals("novice")){
								lineColor = res.getColor(R.color.green_slope);
							}else if(difficulty.equals("easy")){
								lineColor = res.getColor(R.color.blue_slope);
							}else if(difficulty.equals("intermediate")){
								lineColor = res.getColor(R.color.red_slope);
							}else if(difficulty.equals("freeride")){
								lineColor = res.getColor(R.color.freeride_slope);
							}else if(difficulty.equals("expert") || difficulty.equals("advanced")){
								lineColor = res.getColor(R.color.black_slope);
							}else{
								lineColor = res.getColor(R.color.black_slope);
							}
							
							int argbLineColor = Color.argb(alpha, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));
							
							ItemLine line = new ItemLine();
							line.idPista = entry.getKey().getIdPiste();
							line.lineOptions = new PolylineOptions();
							line.lineOptions.color(argbLineColor);
							line.setColor(argbLineColor);

			        		// Adds each consecutive pair of nodes, so inner points appear twice:
			        		// for nodes A, B, C the points are A, B, B, C. A slope with fewer than
			        		// two nodes gets an empty line.
			        		for(int i = 0;i<llistaNodes.size()-1;i++){
			        			ItemPisteNode nodeActual = llistaNodes.get(i);
			        			LatLng latLngActual = new LatLng(nodeActual.getLat(),nodeActual.getLon());
			        			
			        			ItemPisteNode nodeSeguent = llistaNodes.get(i+1);
			        			LatLng latLngSeguent = new  LatLng(nodeSeguent.getLat(),nodeSeguent.getLon());
			        			
			        			line.lineOptions.zIndex(1000);
			        			line.lineOptions.add(latLngActual,latLngSeguent).width(5).color(argbLineColor);
			        		}
			        		slopeLines.add(line);
						}
					}
					return slopeLines;
				}
	
				@Override
				protected void onPostExecute(ArrayList<ItemLine> result) {
	             	for(int i=0; i<result.size(); i++) {
	             		if(map!=null && result.size()>0){
	             			// Keeps the returned Polyline on each ItemLine, and does nothing when
	             			// the map is null.
	             			result.get(i).line = map.addPolyline(result.get(i).lineOptions);
	             		}
	             	}
				}
			};
			task.execute();
		}
	}
	
	private void drawLifts(){
		if(liftsWithNodes!=null){
			liftsDrawn = true;
			// Works like drawSlopes, but every lift gets one fixed translucent colour and width 3,
			// with no difficulty or opening-state handling.
			AsyncTask<Integer, Integer, ArrayList<ItemLine>> task = new AsyncTask<Integer, Integer, ArrayList<ItemLine>>(){
				@Override
				protected ArrayList<ItemLine> doInBackground(Integer... integers) {
					ArrayList<ItemLine> liftLines = new ArrayList<ItemLine>();
					for (Map.Entry<ItemPiste, List<ItemPisteNode>> entry : liftsWithNodes.entrySet()) {
						List<ItemPisteNode> llistaNodes = entry.getValue();
						
						ItemLine line = new ItemLine();
						line.idPista = entry.getKey().getIdPiste();
						line.lineOptions = new PolylineOptions();
						line.lineOptions.zIndex(1000);
						line.setColor(Color.parseColor("#77000000"));
		        		
		        		for(int i = 0;i<llistaNodes.size()-1;i++){
		        			ItemPisteNode nodeActual = llistaNodes.get(i);
		        			LatLng latLngActual = new LatLng(nodeActual.getLat(),nodeActual.getLon());
		        			
		        			ItemPisteNode nodeSeguent = llistaNodes.get(i+1);
		        			LatLng latLngSeguent = new  LatLng(nodeSeguent.getLat(),nodeSeguent.getLon());
		        			
		        			line.lineOptions.add(latLngActual,latLngSeguent).width(3).color(Color.parseColor("#77000000"));
		        		}
		        		liftLines.add(line);
					}
					return liftLines;
				}
	
				@Override
				protected void onPostExecute(ArrayList<ItemLine> result) {
	             	for(int i=0; i<result.size(); i++) {
	             		if(map!=null && result.size()>0){
	             			result.get(i).line = map.addPolyline(result.get(i).lineOptions);
	             		}
	             	}
				}
			};
			task.execute();
		}
	}

	/**
	 * Left empty, so the base class's track-state UI callbacks change nothing on this screen; the
	 * buttons are set by this class's own methods.
	 */
	@Override
	public void setStartTrackUI() {}

	@Override
	public void setStopTrackUI() {}

	@Override
	public void setPausedTrackUI() {}

	@Override
	public void setRunningTrackUI() {}
		
}
