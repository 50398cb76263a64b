/*
 * Runs ski-area turn-by-turn navigation as a foreground Android service. onCreate loads slopes,
 * lifts, their nodes and lines, and nearby POIs from the databases, then connects a fused-location
 * client. The route comes from NavigatorHelper as JSON and becomes a list of Direction stages.
 * Each location fix moves the user along those stages, speaks instructions through TextToSpeech
 * and posts EventBus events for the UI. The methods share directionList, currentDirectionIndex,
 * the last two fixes and the ready and routeFound flags. The order is: loadDirections creates the
 * speaker, onInit marks it ready and announces the first stage, and later fixes drive
 * updateUserOnRoute.
 */
package com.syrivan.skitudelibrary.Navigator;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.POIs.ItemLine;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.POIs.ItemPisteNode;
import com.syrivan.skitudelibrary.POIs.PointSegment;
import com.syrivan.skitudelibrary.POIs.Segment;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.RouteMapGlobalvariables;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own location listener, Google API connection callback and TextToSpeech init
 * listener, so every asynchronous result arrives back on this instance.
 */
public class NavigatorService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,  TextToSpeech.OnInitListener{

    private final String TAG = "Navigator";
    /**
     * Used as both the first delay and the period of the replay timer, so an instruction is
     * repeated 30 s after a trigger and every 30 s after that.
     */
    private static final int REPEAT_LAST_MESSAGE_INTERVAL = 30000;
    /**
     * A stage is adopted only when the user is within this distance of one of its points, and the
     * destination counts as reached inside this same radius.
     */
    private static final double POINT_RADIUS = 30;  //Distance to consider a step is a point, in meters

    Context context;

    private Resources resources;
    /**
     * Null until the first route is parsed. loadDirections replaces it with a new list on every
     * calculation, and currentDirectionIndex indexes into it.
     */
    private List<Direction> directionList;
    private ArrayList<ItemPOI> arraySlopesLifts;
    /**
     * Keyed by the index of the segment's first node in the combined node list. Keys have gaps
     * wherever two neighbouring nodes belong to different pistes.
     */
    private SparseArray<Segment> arraySlopesLiftsSegments;

    private Location myLocation = null;
    /**
     * Holds the fix received before myLocation. While either is null, orientation falls back to
     * the compass heading.
     */
    private Location previousLocation = null;
    private GoogleApiClient mapGoogleApiClient;
    private LocationRequest mLocationRequest;

    private static final int MINIMUM_TIME_BETWEEN_LOCATION_UPDATES = 1000; // Fastest interval between location updates, in ms
    private static final int TIME_BETWEEN_LOCATION_UPDATES = 1500; // A new location update is requested every 1.5 seconds

    /**
     * Reset to 0 after a recalculation is triggered at 5.
     */
    private int nLocationsOutCurrentStage = 0; //Every location out of the stage increments this value. When it's in stage, it sets 0.
    private NavigatorHelper navigatorHelper;
    /**
     * Set only in onInit, once the engine is up and the language is usable. The speaking thread
     * waits for it.
     */
    private boolean ready = false;
    private TextToSpeech speaker;
    /**
     * Turned on by every start command, whichever order it carries.
     */
    private boolean speakerEnabled = false;
    /**
     * Reset to 0 for each new route. It only moves forward, because getCurrentStep searches from
     * this index onward. On arrival it is set to the last stage.
     */
    private int currentDirectionIndex = 0;
    private boolean destinationReached = false;

    /**
     * A zero destination coordinate means no destination, and initNavigator then skips route
     * calculation.
     */
    private double latDesti = 0;
    private double lonDesti = 0;
    /**
     * Compared with the "current location" label to decide whether distances are measured from the
     * live position.
     */
    private String nameOrigen = "";

    /**
     * Becomes true once loadDirections returns without a JSONException, even when no route was
     * found. Until then, each connection or fix retries initNavigator.
     */
    boolean navigatorStarted = false;
    /**
     * speak only produces audio while this is true.
     */
    boolean routeFound = false;
    /**
     * Updated from SetCurrentHeading events. Used as the turn angle when two fixes are not yet
     * available.
     */
    private float currentHeading = 0;


    private Timer repeatLastMessageTimer;

    private Map<Integer, Integer> openInstallationsReferences = new HashMap<>();
    private ArrayList<ItemLine> slopeLiftsLines = new ArrayList<>();
    private ArrayList<ItemPOI> arrayPois = new ArrayList<>();

    //--------------------------------------------------
    //------------------- INIT -------------------------
    //--------------------------------------------------

    @Override
    public void onCreate() {
        Log.i(TAG, "Service onCreate()");

        context = getApplicationContext();
        // Registered first so getCurrentheading receives heading events for the whole service
        // lifetime. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        buildGoogleApiClient();
        // Connection is asynchronous. Location updates start later, in onConnected.
        mapGoogleApiClient.connect();

        resources = getResources();

        // Falls back to "winter" when the preference is unset. The same season value filters both
        // the slope and the lift queries.
        String timeOfYear = SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter");

        //Open installations
        openInstallationsReferences = DataBaseHelperSkitudeRTDATA.getInstance(context).getOpenInstallationsFromCursor();

        //Slopes
        arraySlopesLifts = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getSlopesFromDatabase(context, timeOfYear, openInstallationsReferences);
        // Nodes are loaded from the slope list just returned, so the slope query must run first.
        List<ItemPisteNode> arraySlopesLiftsNodes = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getSlopesNodesFromDatabase(arraySlopesLifts);
        slopeLiftsLines = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getSlopesLines(context);

        //Lifts
        arraySlopesLifts = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getLiftsFromDatabase(context, timeOfYear, openInstallationsReferences, arraySlopesLifts);
        arraySlopesLiftsNodes = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getLiftsNodesFromDatabase(arraySlopesLifts, arraySlopesLiftsNodes);
        slopeLiftsLines = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getLiftsLines(context, slopeLiftsLines);

        // Built only after slope and lift nodes are both loaded, so segments cover both kinds.
        arraySlopesLiftsSegments = makeSlopesLiftsSegments(arraySlopesLiftsNodes);

        //Pois
        myLocation = Globalvariables.getmLastLocation();
        // With no cached last location, arrayPois stays an empty list.
        if(myLocation!=null) {
            arrayPois = DataBaseHelperSkitudePois_Dynamic.getInstance(context).getPoisFromDatabase(context, myLocation.getLatitude(), myLocation.getLongitude());
        }

        // Makes the service foreground straight away, with a persistent notification.
        createNotification("navigator");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        speakerEnabled = true;
        // Start intents are dispatched on their extras. notificationType "navigator" sends the
        // loaded map data to the UI and starts navigation. The order values "stop",
        // "playIndicationsFromReplay" and "recalculate" do the matching actions.
        if(intent.getStringExtra("notificationType")!=null && intent.getStringExtra("notificationType").equals("navigator")) {
            EventBus.getDefault().post(new EventBusEvents.SetNavigatorUi(arraySlopesLiftsSegments, arraySlopesLifts, arrayPois, slopeLiftsLines));

            initNavigator();
        }
        else if(intent.getStringExtra("order")!=null && intent.getStringExtra("order").equals("stop")) {
            stopNavigator();
        }
        else if(intent.getStringExtra("order")!=null && intent.getStringExtra("order").equals("playIndicationsFromReplay")) {
            Log.i(TAG, "playIndicationsFromReplay");
            playIndicationsFromReplay();
        }
        else if(intent.getStringExtra("order")!=null && intent.getStringExtra("order").equals("recalculate")) {
            Log.i(TAG, "recalculate");
            // Recalculation reuses initNavigator, which reads origin and destination again from
            // Globalvariables.
            initNavigator();
        }

        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. Control happens only through start intents.
        return null;
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        EventBus.getDefault().unregister(this);
        // Updates are removed before disconnect, because removal needs a connected client.
        stopLocationUpdates();
        mapGoogleApiClient.disconnect();
        // The TTS engine is stopped and shut down to release it. The field is nulled so speak does
        // nothing afterwards.
        if(speaker!=null){
            speaker.stop();
            speaker.shutdown();
            speaker = null;
        }

        // Cancels the 30 s replay schedule so no replay runs after the service is destroyed.
        if(repeatLastMessageTimer!=null) {
            repeatLastMessageTimer.cancel();
            repeatLastMessageTimer = null;
        }
        navigatorHelper = null;
        navigatorStarted = false;
    }

    private void stopLocationUpdates() {
        Log.i(TAG, "Service stopLocationUpdates");
        // Removal is skipped when the client never connected or has already disconnected.
        if (mapGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mapGoogleApiClient, this);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Service buildGoogleApiClient");
        mapGoogleApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Needs mLocationRequest to be built first. onConnected calls createLocationRequest just
     * before this.
     */
    protected void startLocationUpdates() {
        Log.i(TAG, "Service startLocationUpdates");
        if(mapGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mapGoogleApiClient, mLocationRequest, this);
        }
    }
    protected void createLocationRequest() {
        Log.i(TAG, "Service createLocationRequest");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(TIME_BETWEEN_LOCATION_UPDATES); //Every 1,5 segons es produeix un update
        mLocationRequest.setFastestInterval(MINIMUM_TIME_BETWEEN_LOCATION_UPDATES); //Com a màxim es produeix una actualització cada 1 segon
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    /**
     * Takes origin, destination and origin name from the demo values or the user-chosen globals.
     */
    public void initNavigator() {
        double latOrigen;
        double lonOrigen;
        if(Globalvariables.isNavigatorDemo()){
            latOrigen = Globalvariables.getexampleSourceLat();
            lonOrigen = Globalvariables.getexampleSourceLon();

            latDesti = Globalvariables.getexampleDestLat();
            lonDesti = Globalvariables.getexampleDestLon();

            nameOrigen = Globalvariables.getexampleSourceName();
        }
        else{
            latOrigen = Globalvariables.getLatorigen();
            lonOrigen = Globalvariables.getLonorigen();

            latDesti = Globalvariables.getLatdesti();
            lonDesti = Globalvariables.getLondesti();

            nameOrigen = Globalvariables.getNameorigen();
        }

        // If any coordinate is 0, nothing is calculated and navigatorStarted stays false, so the
        // next connection or fix tries again.
        if(latOrigen!=0 && lonOrigen!=0 && latDesti != 0 && lonDesti!=0) {
            try {
                loadDirections(latOrigen, lonOrigen, latDesti, lonDesti);
                // Set even when the helper returned no route, which stops the automatic retries
                // from location callbacks.
                navigatorStarted = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs each node with the next one when both share a piste id. Example: ids [7,7,7,9,9] give
     * segments at keys 0, 1 and 3, and key 2 is skipped because 7 differs from 9. An empty or
     * single-node list gives an empty array.
     */
    public SparseArray<Segment> makeSlopesLiftsSegments(List<ItemPisteNode> arraySlopesLiftsNodes){

        SparseArray<Segment> arraySlopesLiftsSegments = new SparseArray<>();
        for(int i=0; i < arraySlopesLiftsNodes.size()-1; i++) {
            if(arraySlopesLiftsNodes.get(i).getIdPiste() == arraySlopesLiftsNodes.get(i+1).getIdPiste()) { //Si el punt actual i el següent són d'una mateixa pista
                Segment line = new Segment();
                line.setA(arraySlopesLiftsNodes.get(i));
                line.setB(arraySlopesLiftsNodes.get(i+1));
                arraySlopesLiftsSegments.put(i, line);
            }
        }

        return arraySlopesLiftsSegments;
    }

    /**
     * The notification opens MainActivity carrying the given action, and its stop button
     * broadcasts to StopNavigatorReceiver.
     */
    protected void createNotification(String action){

        Log.i(TAG, "Service createNotification");

        // The PendingIntent to launch our activity if the user selects this notification
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction(action);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent StopIntent = new Intent(this, StopNavigatorReceiver.class);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this,0, StopIntent, 0);

        Bitmap bm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);
        //Now we can build notification
        Notification notification;
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(bm)
                .setSmallIcon(R.drawable.icon_navigator_notification)
                .addAction(R.drawable.ic_stop_black, getString(R.string.LAB_BUTTON_TRACKER_STOP), pendingIntentStop)
                .setContentTitle(getResources().getString(R.string.legal_name))
                .setContentText(getString(R.string.LAB_NAVIGATOR));

        mBuilder.setContentIntent(pendingIntent);
        notification = mBuilder.build();
        // Promotes the service to the foreground with this notification. stopNavigator removes it
        // again.
        startForeground(102, notification);

    }

    //--------------------------------------------------
    //------------------- GOOGLE API -------------------
    //--------------------------------------------------

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "Service onLocationChanged");
        // The old fix is shifted into previousLocation before being replaced, so the orientation
        // logic always has the last two positions.
        previousLocation = myLocation;
        myLocation = location;
        if(!navigatorStarted){
            Log.i(TAG, "onLocationChanged initNavigator");
            initNavigator();
        }

        // The UI receives each raw fix together with the segment and slope data, whether or not a
        // route exists.
        EventBus.getDefault().post(new EventBusEvents.UpdateCurrentLocation(location, arraySlopesLiftsSegments, arraySlopesLifts));

        // Runs after myLocation is updated, because stage matching and the destination check read
        // it directly.
        updateUserOnRoute();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Service onConnectionFailed");

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Service onConnected");
        // The last known location may be null. The first fix from requested updates fills it in.
        myLocation = LocationServices.FusedLocationApi.getLastLocation(mapGoogleApiClient);
        // The request must exist before updates start.
        createLocationRequest();
        startLocationUpdates();
        if(!navigatorStarted){
            Log.i(TAG, "onLocationChanged initNavigator");
            initNavigator();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Service onConnectionSuspended: "+cause);
    }

    //--------------------------------------------------
    //---------------- TEXT TO SPEECH ------------------
    //--------------------------------------------------

    @Override
    public void onInit(int status) {
        Log.i(TAG, "Service onInit");

        // A failed engine init leaves ready false, so queued speak threads keep waiting.
        if (status == TextToSpeech.SUCCESS) {
            int result = setTtsLanguage();
            if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                ready = false;
            }else {
                ready = true;

                // Guards against onInit firing before a route exists or with an index outside the
                // list.
                if(directionList!=null && !directionList.isEmpty() && currentDirectionIndex >=0 && currentDirectionIndex < directionList.size()) {
                    EventBus.getDefault().post(new EventBusEvents.UpdateDirectionsList(directionList, currentDirectionIndex));
                    // A live origin with a known fix gives the replay wording, which measures from
                    // the user's position. Otherwise the first stage is announced as a trigger,
                    // which also starts the repeat timer.
                    if (nameOrigen.equals(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION)) && myLocation!=null) {
                        playIndicationsFromReplay();
                    }
                    else {
                        playIndicationsFromTrigger();
                    }
                }
            }
        }
    }

    @Subscribe
    public void getCurrentheading(EventBusEvents.SetCurrentHeading event){
        currentHeading = event.currentHeading;
    }

    //Set idiom to speak
    private int setTtsLanguage() {
        Log.i(TAG, "Service setTtsLanguage");
        int result;
        String deviceLanguage = Utils.getLang(getApplicationContext());
        if (deviceLanguage.equalsIgnoreCase("es")){
            result = speaker.setLanguage(new Locale("es", "ES"));
        }
        else if (deviceLanguage.equalsIgnoreCase("fr")) {
            result = speaker.setLanguage(new Locale("fr"));
        }
        else if (deviceLanguage.equalsIgnoreCase("en")) {
            result = speaker.setLanguage(new Locale("en"));
        }
        //Any other language falls back to Spanish
        else{
            result = speaker.setLanguage(new Locale("es", "ES"));
        }

        return  result;
    }

    /**
     * Each call starts a thread that loops until ready is true. It then speaks only if a route was
     * found. QUEUE_FLUSH drops any utterance still queued, and the spoken text is stored as the
     * last audio played.
     */
    public void speak(final String wordToSpeak){
        Log.i(TAG, "Service speaker ,wordToSpeak:"+wordToSpeak);
        if(speakerEnabled && speaker!=null) {
            Log.i(TAG, "Service speaker speakerEnabled && speaker != null");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // wait until the speaker is ready to play the sound
                    while (!ready) ;
                    if (ready && routeFound) {
                        speaker.speak(wordToSpeak, TextToSpeech.QUEUE_FLUSH, null);
                        RouteMapGlobalvariables.setLastAudioPlayed(wordToSpeak);
                    }
                    else{
                        Log.i(TAG, "speaker not ready");
                    }
                }
            }).start();

        }
        else{
            Log.i(TAG, "Service speaker speakerEnabled?"+speakerEnabled+", speaker:"+speaker);
        }
    }

    /**
     * Only one replay schedule exists at a time, because any earlier timer is cancelled first.
     */
    public void repeatLastMessage(){

        Log.i(TAG, "Service repeatLastMessage");
        // The Handler is bound to the calling thread's looper, so replays run back on that thread
        // instead of the Timer thread.
        final Handler handler = new Handler();
        if(repeatLastMessageTimer!=null) {
            repeatLastMessageTimer.cancel();
            repeatLastMessageTimer = null;
        }
        repeatLastMessageTimer = new Timer();

        TimerTask infoRouteTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playIndicationsFromReplay();
                    }
                });
            }
        };

        repeatLastMessageTimer.schedule(infoRouteTask,REPEAT_LAST_MESSAGE_INTERVAL,REPEAT_LAST_MESSAGE_INTERVAL);
    }

    /**
     * Announces the current stage when it is first reached, then appends a preview of the next
     * stage. points is a flat lat,lon list. Example: for [a0,o0,a1,o1,a2,o2], a Link targets its
     * end (a2,o2), while a slope or lift targets its start (a0,o0) and uses (a1,o1) as the
     * direction point.
     */
    private void playIndicationsFromTrigger() {

        Log.i(TAG, "Service playIndicationsFromTrigger");
        String textString = "";
        int routeStages = directionList.size();

        if(currentDirectionIndex >=0 && currentDirectionIndex < routeStages) {
            Direction stage = directionList.get(currentDirectionIndex);
            String type = stage.type;
            String name = stage.name;
            ArrayList<Double> points = stage.getPoints();

            double lat;
            double lon;
            LatLng loc2 = null; // segon punt del segment actual

            if(type.equals("Link")) {
                int pointsSize = points.size();
                lat = points.get(pointsSize - 2);
                lon = points.get(pointsSize - 1);
            }else{
                lat = points.get(0);
                lon = points.get(1);

                // Non-Link stages need at least two coordinate pairs here.
                double lat2 = points.get(2);
                double lon2 = points.get(3);

                loc2 = new LatLng(lat2,lon2);

            }

            LatLng loc = new LatLng(lat, lon);

            String distance = getDistanceFromUserToPoint(loc);
            String orientacio = "";
            // For the first stage of a route that starts from a chosen place, not the current
            // location, no turn direction is spoken.
            if((currentDirectionIndex == 0) && (!nameOrigen.equals(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION)))) {
                orientacio = "";
            }
            else {
                orientacio = getOrientationFromUserToPoint(loc, loc2);
            }

            if (type.equals("Pistenode")) {
                textString = getString(R.string.AMSG_TAKE_SLOPE) + " " + name + " " + distance;
            }
            else if (type.equals("Aerialway")) {
                textString = getString(R.string.AMSG_TAKE_LIFT) + " " + name + " " + distance;
            }
            else {
                //Link
                double dist =  Double.valueOf(stage.distance);
                String distance_format = distanceFormattedAudio(dist);
                Log.i(TAG, "Trigger:"+distance_format);

                Log.i(TAG, ">at stage.distance:"+stage.distance);

                textString = getString(R.string.AMSG_LINK) + " " + distance_format + " " + orientacio;
            }

            String textString2 = getSecondStep();
            textString = textString +" "+textString2;

            speak(textString);

        }
        // Runs even when the index is out of range, so replay restarts on every trigger call.
        repeatLastMessage();
    }

    /**
     * Restates the current stage with the distance left. For a live origin with a fix, the
     * remaining length is measured from the user's projected position. Otherwise the stage's full
     * length is used.
     */
    public void playIndicationsFromReplay(){

        Log.i(TAG, "Service playIndicationsFromReplay");
        String textDistance = "";
        String textString;
        int routeStages = directionList.size();

        if(currentDirectionIndex >=0 && currentDirectionIndex < routeStages) {
            Direction stage = directionList.get(currentDirectionIndex);
            String type = stage.type;
            String name = stage.name;
            ArrayList<Double> points = stage.getPoints();

            double distancia = 0;
            //Calcular la distancia al punt final si l'origen som nosaltres mateixos
            if(nameOrigen.equals(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION)) && myLocation != null) {
                //Calcular la distancia al punt final
                distancia = calculateDistanceFromUserToFinish(points);
            }
            else{
                distancia = Double.parseDouble(stage.distance);
            }
            String distanceFormatted = distanceFormattedAudio(distancia);

            //Obté el punt que queda per avançar enllaç/pista/telecadira
            LatLng loc = null;

            // A Link always points at its final coordinate pair. Slopes and lifts point at the end
            // of the segment nearest the user.
            if(type.equals("Link")) {
                int nPoints = points.size();
                double lat = points.get(nPoints - 2);
                double lon = points.get(nPoints - 1);
                loc = new LatLng(lat, lon);
            }
            else {
                loc = getNextPointFromUser(points);

            }

            // Without a fix, getNextPointFromUser returns null and nothing is spoken.
            if(loc!=null) {
                String orientation = "";

                if((currentDirectionIndex == 0) && (!nameOrigen.equals(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION)))) {
                    orientation = "";
                }else{
                    orientation = getOrientationFromUserToPoint(loc);
                }

                if (type.equals("Pistenode")) {
                    textString = getString(R.string.AMSG_FOLLOW_SLOPE) + " " + name + " ";

                    // A zero distance leaves out the "during" phrase.
                    if(distancia!=0) {
                        textDistance = getString(R.string.AMSG_DURING) + " " + distanceFormatted;
                        textString = textString + textDistance;
                    }
                }
                else if(type.equals("Aerialway")) {
                    textString = getString(R.string.AMSG_FOLLOW_LIFT) + " " + name + " ";

                    if(distancia!=0) {
                        textDistance = getString(R.string.AMSG_DURING) + " " + distanceFormatted;
                        textString = textString + textDistance;
                    }
                }
                else{
                    //Link
                    if(distancia!=0) {
                        textDistance = distanceFormatted;
                        textString = getString(R.string.AMSG_LINK) + " " + textDistance + " " + orientation;
                    }
                    else{
                        textString = getString(R.string.AMSG_LINK) + " " + orientation;
                    }
                }

                //Es concatena el segon pas
                String textString2 = getSecondStep();
                textString = textString + " " + textString2;

                speak(textString);
            }
        }
    }

    /**
     * Walks consecutive point pairs as segments, stepping 2 values at a time. Example: 6 values
     * give segments (p0,p1) and (p1,p2). It returns the end point B of the segment whose distance
     * from the user is smallest. On a tie the earlier segment wins, because the test is strict. It
     * returns null when there is no fix.
     */
    private LatLng getNextPointFromUser(ArrayList<Double> points) {

        double lat;
        double lon;
        double distanciaMinima = Double.MAX_VALUE;

        //Busca el punt final del segment més proper a l'usuari
        LatLng loc = null;

        if(myLocation!=null) {

            NavigatorSegment line = new NavigatorSegment();
            PointSegment myPosition = new PointSegment(myLocation.getLatitude(), myLocation.getLongitude());

            for (int i = 0; i < points.size() - 2; i = i + 2) {
                lat = points.get(i);
                lon = points.get(i + 1);

                double lat2 = points.get(i + 2);
                double lon2 = points.get(i + 3);

                PointSegment pointA = new PointSegment(lat, lon);
                PointSegment pointB = new PointSegment(lat2, lon2);
                line.setA(pointA);
                line.setB(pointB);

                // The first value of the helper's result is taken as the user-to-segment distance.
                SparseArray<Double> data = navigatorHelper.distanceFrom(line, myPosition);

                double distancia = data.valueAt(0);

                if(distancia < distanciaMinima){
                    loc = new LatLng(lat2, lon2); //Ha de ser el punt B
                    distanciaMinima = distancia;
                }

            }
        }


        return loc;
    }

    /**
     * Caller must make sure myLocation is not null. When a segment is closer than all earlier
     * ones, the total restarts at the distance from the user's projected point to that segment's
     * end. Otherwise the segment's full length is added. Example: lengths 100, 80, 50, nearest on
     * the middle one 30 m before its end: 90, then a reset to 30, then 30+50 = 80.
     */
    public double calculateDistanceFromUserToFinish(ArrayList<Double> points) {

        double distancia = 0;
        double distanciaMinima = Double.MAX_VALUE;

        PointSegment myPosition = new PointSegment(myLocation.getLatitude(), myLocation.getLongitude());
        NavigatorSegment line = new NavigatorSegment();

        for (int i = 0; i < points.size() - 2; i = i + 2) {

            double lat = points.get(i);
            double lon = points.get(i + 1);

            double lat2 = points.get(i + 2);
            double lon2 = points.get(i + 3);

            PointSegment pointA = new PointSegment(lat, lon);
            PointSegment pointB = new PointSegment(lat2, lon2);
            line.setA(pointA);
            line.setB(pointB);

            //Se toma el punto mas cercano a estar dentro de la línea como punto

            SparseArray<PointSegment> data2 = navigatorHelper.distancePoint(line, myPosition);
            // The distance comes from the SparseArray key, which is an int. The value holds the
            // projected point on the segment.
            double distanciaTmp = Double.valueOf(data2.keyAt(0));

            if(distanciaTmp < distanciaMinima){
                distanciaMinima = distanciaTmp;

                PointSegment pointTmp = data2.valueAt(0);
                distancia = Utils.distanceBetween(pointTmp.lat, pointTmp.lon, lat2, lon2);
            }
            else{
                distancia += Utils.distanceBetween(lat, lon, lat2, lon2);
            }

        }

        return distancia;
    }

    /**
     * Spoken once per route, guarded by destinationReached.
     */
    private void playIndicationsForReachingDestination() {
        String textString = getString(R.string.AMSG_REACHING_DESTINATION);

        speak(textString);
    }
    
    /**
     * Returns "" when the current stage is the last one. Otherwise it builds the AUDIO_AND_AFTER
     * phrase, followed by the current stage's JSON "direction" text when present, and then a short
     * instruction for the next stage.
     */
    public String getSecondStep(){
        String secondStepText = "";
      //  Pot ser que sigui el darrer pas
        int routeStages = directionList.size();
        if(currentDirectionIndex+1 < routeStages) {
            //Concatena el segon pas
            String direction = directionList.get(currentDirectionIndex).getDirection();
            Direction stage = directionList.get(currentDirectionIndex + 1);

            String type = stage.type;
            String name = stage.name;

            if (type.equals("Pistenode")) {

                secondStepText = getString(R.string.AMSG_TAKE_SLOPE) + " " + name;

            } else if (type.equals("Aerialway")) {

                secondStepText = getString(R.string.AMSG_TAKE_LIFT) + " " + name;

            } else {
                //Link
                double dist =  Double.valueOf(stage.distance);
                String distance = distanceFormattedAudio(dist);
                secondStepText = getString(R.string.AMSG_LINK) + " " + distance;
            }

            //Concatena la direcció, en el cas que hi sigui
            if (direction != null && !direction.isEmpty()) {
                // Shape when a direction exists: ", <direction> <AMSG_AND>". Otherwise nothing is
                // inserted.
                direction = "," + " " + direction + " " + getString(R.string.AMSG_AND);
            } else {
                direction = "";
            }

            secondStepText = getString(R.string.AUDIO_AND_AFTER) + " " + direction + " " + secondStepText;

        }
        return secondStepText;
    }

    public String getOrientationFromUserToPoint(LatLng pointB){
        // With no fourth point, the three-point angle is used.
        return getOrientationFromUserToPoint(pointB, null);
    }

    /**
     * Angle source: the compass heading until two fixes exist. After that, the helper angle from
     * the previous and current fixes towards B, plus C when given. Positive angles map to left
     * phrases and negative to right. Examples: 10 gives straight, 40 gives little left, -90 gives
     * right.
     */
    public String getOrientationFromUserToPoint(LatLng pointB, LatLng pointC){

        String res = "";

        Location locActual = myLocation;
        Location locAnterior = previousLocation;

        double angle;
        if(locAnterior==null || locActual == null) {
            //Modo 2: orientación según el compass
            Log.i(TAG,"currentHeading is "+currentHeading);
            angle =  currentHeading;
        }
        else{
            //Modo 1: orientación según los puntos ANTERIOR, ACTUAL y SIGUIENTE
            PointSegment pointActual=new PointSegment(locActual.getLatitude(),locActual.getLongitude());
            PointSegment pointAnterior=new PointSegment(locAnterior.getLatitude(),locAnterior.getLongitude());
            PointSegment pointBB =new PointSegment(pointB.latitude,pointB.longitude);

            if(pointC!=null){
                PointSegment pointCC =new PointSegment(pointC.latitude,pointC.longitude);
                angle = navigatorHelper.angleBetweenFourPoints(pointAnterior, pointActual,pointBB,pointCC);
            }
            else {
                angle = navigatorHelper.angleBetweenThreePoints(pointAnterior, pointActual,pointBB);
            }
        }

        if (-22.5 < angle && angle <= 22.5) {
            res = getString(R.string.AMSG_STRAIGHT_YOU);
        } else if (-22.5 > angle && angle >  -67.5) {
            res =  getString(R.string.AMSG_LITTLE_RIGHT_YOU);
        } else if (-67.5 > angle && angle >  -360) {
            res = getString(R.string.AMSG_RIGHT_YOU);
        } else if (22.5 < angle && angle <= 67.5) {
            res = getString(R.string.AMSG_LITTLE_LEFT_YOU);
        } else if (67.5 < angle && angle <= 360) {
            res = getString(R.string.AMSG_LEFT_YOU);
        }

        return res;
    }


    /**
     * Moves forward only when getCurrentStep reports a later stage. It then speaks the new
     * instruction and tells the map and list to highlight that stage.
     */
    public void updateUserOnRoute() {
        //Actualitzar el Stage en el que estem actualment
        int oldStage = currentDirectionIndex;

        //Les comprovacions es fan amb myLocation
        int currentStep = getCurrentStep();

        if (currentStep > oldStage) {
            currentDirectionIndex = currentStep;
            playIndicationsFromTrigger();
            //Aqui l'event bus es perque el current Stage s'actualitzi i es passa a l'adapter (canvi de color de l'step)
            EventBus.getDefault().post(new EventBusEvents.RedrawTracks(directionList, currentStep));
            EventBus.getDefault().post(new EventBusEvents.UpdateDirectionsList(directionList, currentStep));
        }

        // Fires at most once per route, since loadDirections resets destinationReached. It jumps
        // to the last stage and stops the replay timer.
        if (isNearToDestination() && !destinationReached) {
            //missatge indicant que s'està arribant al destí

            playIndicationsForReachingDestination();
            destinationReached = true;
            currentDirectionIndex = directionList.size() - 1;
            if (repeatLastMessageTimer != null) {
                repeatLastMessageTimer.cancel();
            }
            EventBus.getDefault().post(new EventBusEvents.UpdateDirectionsList(directionList, currentDirectionIndex));
        }
    }

    /**
     * Get user current segment
     * Criteria: nearest segment to user location. If nearest distance is over POINT_RADIUS, it returns current currentDirectionIndex
     * @return index of the current step
     */
    public int getCurrentStep() {
        int possibleStage = currentDirectionIndex; //si no es modifica, indica que encara estem a això..
        double minDistance = Double.MAX_VALUE;

        if(directionList!=null) {
            for (int step = currentDirectionIndex; step < directionList.size(); step++) {
                Direction etapaActual = directionList.get(step);

                List<Double> currentStagePoints = etapaActual.getPoints();

                // Reads points as lat,lon pairs. The bound keeps i+1 inside the list.
                for(int i=0; i < currentStagePoints.size()-1; i+=2){

                    double slat = currentStagePoints.get(i);
                    double slon = currentStagePoints.get(i+1);

                    double distancia = Utils.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), slat, slon);
                    if(distancia < minDistance){
                        minDistance = distancia;
                        possibleStage = step;
                    }
                }
            }
        }

        if (minDistance > 60) { //60 mts (radi de 30m més un marge d'incertesa)
            // Com que no s'ha trobat el stage en que estem, possiblement s'ha sortit de l'itinerari
            nLocationsOutCurrentStage++;
        }
        else{
            nLocationsOutCurrentStage=0;
        }

        Log.i(TAG,"Service nLocationsOutCurrentStage"+nLocationsOutCurrentStage);
        // Only live-origin, non-demo navigation is recalculated. After five fixes in a row beyond
        // 60 m, the route is rebuilt from here. That resets currentDirectionIndex to 0, and since
        // minDistance is still over 60, 0 is returned.
        if(!Globalvariables.isNavigatorDemo() && nameOrigen.equals(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION))) {
            //Si no és demo, l'origen és la ubicació actual i nLocationsOutCurrentStage >= 5 es recalcula
            if(nLocationsOutCurrentStage>= 5) {
                Log.i(TAG,"Service Si no és demo, l'origen és punt inicial i hi han 5 punts fora del current stage, la ruta es recalcula");
                recalcularRuta();
                nLocationsOutCurrentStage = 0;
            }
        }

        if(minDistance < POINT_RADIUS){
            return possibleStage;
        }

        return currentDirectionIndex;
    }

    /**
     * Writes the current fix into the global origin with the "current location" name, so
     * initNavigator picks it up and later replays measure from the user.
     */
    private void recalcularRuta() {
        Log.i(TAG,"Service Recalculant la ruta....");
        //Actualitza global variables per tornar a cridar l'initNavigator
        Globalvariables.setLatorigen(myLocation.getLatitude());
        Globalvariables.setLonorigen(myLocation.getLongitude());
        Globalvariables.setNameOrigen(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION));
        initNavigator();
    }

    /**
     * Uses the destination stored by initNavigator. Requires a non-null myLocation.
     */
    public boolean isNearToDestination() {

        double distanceToDestination = Utils.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), latDesti, lonDesti);
        if (distanceToDestination < POINT_RADIUS) {
            return true;
        }
        return false;
    }

    /**
     * Returns "" without a fix. Otherwise the distance phrase, e.g. 420 m gives AMSG_DISTANCE_YOU
     * followed by "420" and the meters unit.
     */
    public String getDistanceFromUserToPoint(LatLng loc1){
        String distancia;
        if(myLocation == null){
            distancia = "";
        }
        else {
            Double dist = Utils.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), loc1.latitude, loc1.longitude);
            distancia = getString(R.string.AMSG_DISTANCE_YOU) + " " + distanceFormattedAudio(dist);
        }
        return distancia;
    }

    /**
     * Below 1000 m the value is truncated to whole meters, so 999.9 becomes 999. From 1000 up it
     * is kilometers to two decimals, so 1234 becomes 1.23.
     */
    public String distanceFormattedAudio(double distance){
        String d ;
        if (distance < 1000) {
            d = ((int) distance ) + " " + getString(R.string.AMSG_UNITS_METERS);
        } else {
            d = roundTwoDecimals(distance / 1000) + " " + getString(R.string.AMSG_UNITS_KILOMETERS);
        }
        return d;
    }

    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        // DecimalFormat follows the device locale and may write a comma. It is replaced with a dot
        // so Double.valueOf can parse it. "#.##" drops trailing zeros, so 1.50 becomes 1.5.
        return Double.valueOf(twoDForm.format(d).replace(",", "."));
    }

    //------------------------------------------------------
    //----------------- CALCULATE DIRECTIONS ---------------
    //------------------------------------------------------

    private void loadDirections(double sourceLat, double sourceLon, double destLat, double destLon) throws NumberFormatException, JSONException {
        Log.i(TAG, "Service loadDirections, sourceLat"+sourceLat+", sourceLon"+sourceLon+", destLat: "+destLat+", destLon:"+destLon);
        JSONObject jsonObjectRoute;

        // Get route priority from global variables
        String routePriority=Globalvariables.getRoutepriority();

        // The helper is created once, with the open installation ids and the demo flag, and is
        // reused for recalculations.
        if (navigatorHelper==null) {
            //Demana a la BBDD les instal·lacions obertes
            navigatorHelper = new NavigatorHelper(getApplicationContext(), DataBaseHelperSkitudePois_Dynamic.getInstance(context).getOpenInstallationsIds(), Globalvariables.isNavigatorDemo());
        }

        //Obtains the route as a JSONObject
        jsonObjectRoute = navigatorHelper.calculateRoute(sourceLat, sourceLon, destLat, destLon,routePriority,false);
        Log.i(TAG, "Service jsonObjectRoute:"+jsonObjectRoute);

        if (jsonObjectRoute != null) {
            try {

                int state;
                // Every successful response replaces the stage list and restarts progress and
                // arrival state.
                directionList = new ArrayList<Direction>(); //Inicialitzar la llista sempre que calculem una nova ruta
                currentDirectionIndex = 0;
                destinationReached = false;
                JSONArray stageArray = jsonObjectRoute.getJSONArray("stage");


                if(stageArray!=null) {
                    for (int i = 0; i < stageArray.length(); i++) {
                        JSONObject stageObject = stageArray.getJSONObject(i);
                        String name = stageObject.getString("name");
                        String time = stageObject.getString("time");
                        String distance = stageObject.getString("distance");
                        String icon = stageObject.getString("icon");
                        String type = stageObject.getString("type");

                        String direction = "";
                        if(stageObject.has("direction")) {
                            direction = stageObject.getString("direction");
                        }

                        JSONArray points = stageObject.getJSONArray("points");

                        ArrayList<Double> arrayPoints = new ArrayList<Double>();
                        for (int j = 0; j < points.length(); j++) {
                            arrayPoints.add(points.getDouble(j));
                        }

                        // The distance is parsed and stored back as text, e.g. "250" becomes
                        // "250.0". A non-numeric value throws NumberFormatException.
                        double distance_d =  Double.parseDouble(distance);

                        String packageName = getApplicationContext().getPackageName();
                        int resPointInici;
                        // The first stage gets the route-start marker and the last gets the finish
                        // marker. Others use the "nav_posicio" drawable numbered by stage, looked
                        // up by name. getIdentifier returns 0 when no such drawable exists.
                        if(i==0) {
                            resPointInici = R.drawable.resource_rutainici;
                        }
                        else{
                            resPointInici = resources.getIdentifier("nav_posicio"+(i), "drawable", packageName);
                        }

                        int resPointFinal;
                        if(i==(stageArray.length()-1)) {
                            resPointFinal = R.drawable.resource_rutafinal;
                        }
                        else{
                            resPointFinal = resources.getIdentifier("nav_posicio"+(i+1), "drawable", packageName);
                        }
                        int typeIcon;
                        if(!icon.isEmpty()) {
                            typeIcon = resources.getIdentifier(icon, "drawable", packageName);
                        }else{
                            typeIcon = resources.getIdentifier("icon_link", "drawable", packageName);
                        }

                        // Links and unnamed stages are shown as the movement label plus their
                        // formatted distance.
                        if (type.equals("Link") || name.isEmpty()) {
                            String distance_s = UnitConverter.getMetersAndKilometersFromDistance(distance_d);
                            name =getString(R.string.LAB_NAVIGATOR_MOVEMENT).concat(" ").concat(distance_s);
                        }


                        // The first stage starts as the current one (2), and the rest as selected
                        // (1).
                        state =  1; //Seleccionat
                        if(i==0){
                            state = 2; //Actual
                        }

                        Direction d = new Direction(name, type, String.valueOf(distance_d), time, resPointInici, resPointFinal, typeIcon, state);

                        d.setPoints(arrayPoints);
                        d.setDirection(direction);

                        directionList.add(d);
                    }
                }

                EventBus.getDefault().post(new EventBusEvents.UpdateDirectionsList(directionList, currentDirectionIndex));
                EventBus.getDefault().post(new EventBusEvents.PrintDirectionsOnMap(jsonObjectRoute));

                // Text to speech
                if(speaker!=null){
                    speaker.stop();
                    speaker.shutdown();
                }
                speaker = new TextToSpeech(getApplicationContext(), this);

                routeFound = true;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // With no route, the previous directionList and index are left as they were, and speak
            // stays silent while routeFound is false.
            routeFound = false;
            EventBus.getDefault().post(new EventBusEvents.ShowNotFoundRouteMessage(latDesti,lonDesti));

        }
    }


    /**
     * Removes the notification and stops the service. onDestroy then releases location updates,
     * the speaker and the timer.
     */
    private void stopNavigator() {
        stopForeground(true);
        stopSelf();
    }
}
