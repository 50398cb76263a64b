/*
 * Runs as a foreground service that records a GPS track. onCreate connects a Google API client,
 * and its onConnected callback creates a track and its first subtrack in the database, then
 * subscribes to fused location updates every 2 s. Each location passes through trackingProcess,
 * which saves accepted points, updates speed, height, distance and incline totals on currentTrack,
 * and opens a new subtrack when the majority direction of recent altitude changes flips. A handler
 * runnable adds wall-clock time to mTotalMilis every second, and both paths broadcast through one
 * shared intent. Orders arrive as "order" extras in onStartCommand, and text-to-speech announces
 * progress in route mode.
 */
package com.syrivan.skitudelibrary.Tracking;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTracking;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.RouteMapGlobalvariables;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.TrackingTypes.Point;
import com.syrivan.skitudelibrary.TrackingTypes.Track;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service is itself the callback target for location updates, Google API connection events and
 * speech engine initialisation.
 */
public class TrackingService extends Service implements  LocationListener,  GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, TextToSpeech.OnInitListener
{
    /**
     * Sliding window of at most three signs of the latest height differences, +1 for a rise or no
     * change and -1 for a drop; isLastHeightsPositives takes a majority vote over it.
     */
    LinkedList<Integer> altitudeList= new LinkedList<Integer>();
    /**
     * One broadcast intent is reused for every local broadcast, so extras pile up across calls and
     * listeners also see the last value of keys not set in the current broadcast, such as "tiempo"
     * inside a location broadcast.
     */
    private Intent intent;
    protected Location mLastLocation; //El ultimo location guardado
    public TextToSpeech speaker;
    public static final String BROADCAST_ACTION = "trackerInfo";
    private GoogleApiClient mapGoogleApiClient;
    /**
     * Holds the running totals for the active track; it is also read by the database thread and by
     * the spoken announcements.
     */
    protected Track currentTrack;
    /**
     * Last point that passed the pause and accuracy checks; segment distances are measured from
     * it.
     */
    protected Point lastPoint;
    protected int updateTime= 1000;
    /**
     * Set when the direction flips; the next accepted point first opens a new subtrack row and
     * then saves itself into it.
     */
    protected boolean newSubtrack = false;
    protected int savedPointsCounter = 0; //Contador del numero de puntos guardados de cada track
    protected long currentSubTrackId; //Identificador del subtrack (cuando acaba en punta o en valle)
    private LocationRequest mLocationRequest;
    private long mElapsedTime; //Tiempo (ms) transcurridos desde la ultima actualizacion
    private long mLastMilis; //Momento de la ultima actualizacion (milisegundos);
    private long mTotalMilis; //El tiempo que lleva hasta el momento activo
    private TimerTask infoRouteTask;
    /**
     * Set once the end-of-route announcement is queued, so onDestroy leaves the speech engine
     * running for onDone to release.
     */
    private boolean finalMessageQueued = false;

    /**
     * Saves the last raw location with its final argument true, unlike the false used for regular
     * points, then broadcasts the paused state and stops the chronometer loop so mTotalMilis stops
     * growing.
     */
    public void pause(){
        /*guarda el ultimo punto conocido*/
        if(mLastLocation!=null){
            Point taula = new Point(mLastLocation);
            taula.save(currentTrack.getTrackId(), currentSubTrackId, getApplicationContext(),true);
        }
        paused = true;
        intent.putExtra("paused",paused);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        handler.removeCallbacks(sendUpdatesToUI);
    }

    /**
     * Reposts the chronometer loop; no broadcast is sent here, so the next tick carries
     * paused=false to listeners.
     */
    public void resume(){
        paused = false;
        intent.putExtra("paused",paused);
        handler.postDelayed(sendUpdatesToUI, updateTime);
    }

    /**
     * Used for both the normal and fastest update interval, in milliseconds.
     */
    protected int updateLocationTime= 2000;

    /**
     * Notification id passed to startForeground.
     */
    protected int idTrackingService = 101;
    /**
     * Current direction state, true while ascending; isFirst lets the first vote set it without
     * counting as a flip.
     */
    protected boolean isPujada = true;
    protected boolean isFirst = true;
    protected boolean paused=false;

    /**
     * Created on the thread that builds the service, so sendUpdatesToUI runs on that thread's
     * looper.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        Log.i("trackingService", "oncreate: ");
        buildGoogleApiClient();
        // Connecting is asynchronous; track creation and location updates wait for onConnected.
        mapGoogleApiClient.connect();
        // onInit is called later and starts the spoken start message and the periodic
        // announcements.
        speaker = new TextToSpeech(getApplicationContext(), this);
        intent = new Intent(BROADCAST_ACTION);

        mLastMilis = mElapsedTime = System.currentTimeMillis();
        // The intent was just created, so the "milis" extra is absent and the total starts at 0.
        mTotalMilis = intent.getLongExtra("milis",0);
        handler.postDelayed(sendUpdatesToUI, updateTime);

    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("trackingService", "onStartCommand: ");

        // Each start command resets the reference time, and the total is reloaded from the "milis"
        // extra that sendChronoTime keeps writing into the shared intent, so accumulated time
        // carries over instead of restarting.
        mLastMilis = mElapsedTime = System.currentTimeMillis();
        mTotalMilis = this.intent.getLongExtra("milis",0);

		// A null start intent is ignored.
		if(intent!=null){
			/*NOTIFICATION SET UP*/
			if(intent.getStringExtra("notificationType")!=null && intent.getStringExtra("notificationType").equals("tracker")){
				createNotification("tracker");
                speakerEnabled = false;
			}
			else if(intent.getStringExtra("notificationType")!=null && intent.getStringExtra("notificationType").equals("skimoRoute")){
				challengeId=intent.getStringExtra("challengeId");
				createNotification("skimoRoute");
                speakerEnabled = true;
			}
			/*OPTIONS SET UP*/
			if (intent.getStringExtra("order")!=null && intent.getStringExtra("order").equals("stop")) {
				stopTracking();
			}
			else if (intent.getStringExtra("order")!=null && intent.getStringExtra("order").equals("stopForRoutes")) {
				stopTrackingForRoutes();
			}
			else if (intent.getStringExtra("order")!=null && intent.getStringExtra("order").equals("stopAndDelete")){
				// Deletes the track row when one exists and stops without recording final track
				// data.
				if(currentTrack!=null)DataBaseHelperSkitudeTracking.getInstance(getApplicationContext()).deleteCurrentTrack(currentTrack.getTrackId());
				stopForeground(true);
				stopSelf();
                speakerEnabled = false;
			}
            else if (intent.getStringExtra("order")!=null && intent.getStringExtra("order").equals("pause")){
                // Toggles between paused and running; paused is flipped here and then set again to
                // the same value inside resume or pause.
                if(paused) {paused = false;resume();}
                else {paused = true;pause();}
            }
            else if (intent.getStringExtra("order")!=null && intent.getStringExtra("order").equals("speak")){
                // Speaks distance in metres and positive height difference, both rounded with
                // Math.rint, and mean speed converted from m/s to km/h, e.g. 5 m/s becomes 18.0;
                // speak stays silent unless speech is enabled.
                if(currentTrack!=null)speak(String.format(getString(R.string.AUDIO_ROUTE_STATUS_ANDROID), "" + Math.rint(currentTrack.getDistance()), "" + Math.rint(currentTrack.getHeight_diff_pos()), "" +Math.rint(currentTrack.getMean_speed()*3.6)),"");
            }
		}
		/*NO GESTIONO LO QUE PASA SI ME VIENE NULL*/
		return START_NOT_STICKY;
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null; the service is driven only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("trackingService", "onDestroy: ");
        // Disconnecting ends the location updates registered in startLocationUpdates.
        mapGoogleApiClient.disconnect();
        handler.removeCallbacks(sendUpdatesToUI);
        // A last broadcast tells a listening screen that the service has stopped.
        intent.putExtra("stoped", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // While speech is enabled and a final announcement is queued the engine is kept alive so
        // it can finish; onDone releases it for the "dieOnFinish" utterance.
        if (speaker != null&&(!speakerEnabled||!finalMessageQueued)) {
            speaker.stop();
            speaker.shutdown();
            speaker = null;
        }
        // Stops the periodic five-minute announcements.
        if(infoRouteTask!=null){
            infoRouteTask.cancel();
        }
    }

    /**
     * Registers this service for connection success and failure, with the fused location API.
     */
    protected synchronized void buildGoogleApiClient() {
        mapGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void startLocationUpdates() {
        // Updates are requested only while connected, which onConnected guarantees when it calls
        // this.
        if(mapGoogleApiClient.isConnected()){
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mapGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Equal normal and fastest intervals give roughly one high-accuracy fix every 2 s.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(updateLocationTime);
        mLocationRequest.setFastestInterval(updateLocationTime);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
	/**
	 * The action string becomes the action of the MainActivity launch intent, so the opened screen
	 * can tell the tracker mode from the route mode; startForeground shows the notification and
	 * keeps the service in the foreground.
	 */
	protected void createNotification(String action){
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.setAction(action);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
                        .setLargeIcon(bm)
                        .setSmallIcon(R.drawable.icon_tracker_notification)
                        .setContentTitle(getResources().getString(R.string.legal_name))
                        .setContentText(getString(R.string.LAB_TRACKER_NOTIFICATION));
		mBuilder.setContentIntent(pendingIntent);
		Notification notification = mBuilder.build();
		startForeground(idTrackingService, notification);
	}

    @Override
    public void onLocationChanged(Location location) {
        // Every fused update, including those received while paused, is handed to trackingProcess.
        trackingProcess(location);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("trackingService", "onConected: ");
        // Builds the request before subscribing, then creates the track within the same callback.
        createLocationRequest();
        startLocationUpdates();
        createTrack();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    /*-----------------------------------
					TRACKING
	-----------------------------------*/
	private void createTrack(){
		// Inserts the track with challengeId, which is empty in tracker mode, and opens its first
		// subtrack.
		Context context=getApplicationContext();
		currentTrack=DataBaseHelperSkitudeTracking.getInstance(context).createTrackInDB(context, challengeId);
		currentSubTrackId=DataBaseHelperSkitudeTracking.getInstance(context).saveSubtrack(currentTrack.getTrackId());
		/*Guardo el ID del track en shared preferences*/
		SharedPreferences.Editor prefEditor=SharedPreferencesHelper.getInstance(getApplicationContext()).getEditor();
		// Stores the track id under "currentTrackId"; commit writes synchronously before
		// continuing.
		prefEditor.putLong("currentTrackId", currentTrack.getTrackId());
        prefEditor.commit();
	}

	/**
	 * Duration runs from the track timestamp to the last accepted point, or to now if none was
	 * accepted; the false flag to finishOrUpdateTrackData separates this from the route ending,
	 * which passes true, and mTotalMilis supplies the active chronometer time.
	 */
	private void stopTracking(){
		//Guardo datos del track y cierro
		if(currentTrack!=null){
			if(lastPoint != null)currentTrack.setDuration(lastPoint.getTime()-currentTrack.getTimestamp());
			else currentTrack.setDuration(System.currentTimeMillis()-currentTrack.getTimestamp());
		}
		if(currentTrack!=null)DataBaseHelperSkitudeTracking.getInstance(getApplicationContext()).finishOrUpdateTrackData(currentTrack,savedPointsCounter,mTotalMilis, false, getApplicationContext());
		stopForeground(true);
		stopSelf();

	}
	/**
	 * Queues the "dieOnFinish" end announcement, whose onDone releases the speech engine, and
	 * sends an analytics event labelled with the current route id before saving and stopping.
	 */
	protected void  stopTrackingForRoutes(){
		//Guardo datos del track y cierro
		if(currentTrack!=null){
			if(lastPoint != null)currentTrack.setDuration(lastPoint.getTime()-currentTrack.getTimestamp());
			else currentTrack.setDuration(System.currentTimeMillis()-currentTrack.getTimestamp());
			speak(getString(R.string.AUDIO_ROUTE_ENDED),"dieOnFinish");
			finalMessageQueued = true;
		}
		 // Get tracker.
		Tracker t = ((SkitudeApplication) getApplication()).getTracker();
		t.send(new HitBuilders.EventBuilder()
		        .setCategory("VirtualRace")
		        .setAction("Race ended")
		        .setLabel(String.valueOf(RouteMapGlobalvariables.getRouteId()))
		        .build());
        if(currentTrack!=null)DataBaseHelperSkitudeTracking.getInstance(getApplicationContext()).finishOrUpdateTrackData(currentTrack,savedPointsCounter,mTotalMilis, true, getApplicationContext());
		stopForeground(true);
		stopSelf();
	}

	protected void trackingProcess(Location location) {
        // Kept even for rejected points, so pause can save the most recent raw location.
        mLastLocation = location;
		if(location!=null){
			Point point=new Point(location);
			// Paused fixes and those Point marks uncertain skip all saving and totals, and
			// lastPoint is not advanced, but they are still broadcast below.
			if(!paused&&!point.isUncertain()){//Comprobar la precision del punto
				/*Hay nuevo subtrack*/
				if(newSubtrack){
					// Opens the subtrack requested by the last direction flip before this point is
					// saved.
					currentSubTrackId=DataBaseHelperSkitudeTracking.getInstance(getApplicationContext()).saveSubtrack(currentTrack.getTrackId());
					newSubtrack=false;
				}
				point.save(currentTrack.getTrackId(),currentSubTrackId,getApplicationContext(),false);
				//Actualizo velocidades
				if(point.getSpeed() > currentTrack.getMax_speed())currentTrack.setMax_speed(point.getSpeed());
				// Running mean: the old mean times the old count, plus the new speed, divided by
				// the new count; a mean of 4 over 3 points plus a speed of 8 gives (12 + 8) / 4 =
				// 5.
				float meanSpeedTemp = currentTrack.getMean_speed()*(savedPointsCounter);
				savedPointsCounter++;
				currentTrack.setMean_speed((point.getSpeed()+meanSpeedTemp)/(savedPointsCounter));


				if(point.hasAltitude()){
					double currentAltitude = point.getAltitude();
					// With no previous point, the last height is seeded with the current altitude,
					// so the first difference is 0.
					if(Point.getPreviousPoint()==null) currentTrack.setLastHeight(currentAltitude);
					// A last height of exactly 0 counts as unset and leaves the previous
					// difference unchanged.
					if(currentTrack.getLastHeight()!=0) currentTrack.setHeight_diff((float) (currentAltitude - currentTrack.getLastHeight()));
					currentTrack.setLastHeight(currentAltitude);
					// Only rises above 150 m between two points are zeroed; drops of any size are
					// kept.
					if(currentTrack.getHeight_diff()>150)currentTrack.setHeight_diff(0);
					if(currentTrack.getMax_height()<currentAltitude)currentTrack.setMax_height(currentAltitude);
					if(currentTrack.getMin_height()>currentAltitude)currentTrack.setMin_height(currentAltitude);
					if(altitudeList!=null){
						// The window keeps three entries by dropping the oldest before adding; a
						// zero difference counts as +1.
						if(altitudeList.size()>=3){altitudeList.pollFirst();}
						if(currentTrack.getHeight_diff()<0){altitudeList.add(-1);}
						else {altitudeList.add(1);}
					}
					//isLastHeightsPositives() ---> true = ultimas 3 mayoria pujada
					//contador igual a 2--> contador= 0;
					//else is first --> isPujada= isLastHeightsPositives(); isFirst= false;
					//else ( ultimas 3 sean pujada = true y isPujada= false--> isPujada= true, newSubtrack= true , currentSubTrack.setDirection= 0, le sumo 1 al subtrack;
					// ultimas 3 sean pujada= false y isPujada= true ---> isPujada= false, newSubtrack= true, currentSubTrack.setDirection = 1; le sumo 1 al subtrack
					// y contador va sumando hasta que llegue a 2 donde se resetea
					boolean ultims3sonPujada = isLastHeightsPositives();
					// The counter cycles through 0, 1 and 2, so the direction check runs on two of
					// every three altitude points and is skipped on the third, where the counter
					// resets.
					if(contadorPuntsAltitud==2)contadorPuntsAltitud = 0;
					else {
						if(isFirst){
							isPujada = ultims3sonPujada;
							isFirst = false;
						}
						// Flip to ascending, e.g. a window of [-1, 1, 1] while descending: the
						// subtrack that is ending is marked with 0, the ascend count rises, and
						// newSubtrack opens the next one.
						if (ultims3sonPujada&&!isPujada){
							isPujada = true;
							newSubtrack = true;
							DataBaseHelperSkitudeTracking.getInstance(getApplicationContext()).subtrackIsAscend(0, currentSubTrackId);
							currentTrack.setNum_drops_ascend(currentTrack.getNum_drops_ascend()+1);
						}
						else if (!ultims3sonPujada&&isPujada) {
							isPujada = false;
							newSubtrack = true;
							DataBaseHelperSkitudeTracking.getInstance(getApplicationContext()).subtrackIsAscend(1, currentSubTrackId);
							currentTrack.setNum_drops_descend(currentTrack.getNum_drops_descend()+1);
						}
						contadorPuntsAltitud++;

					}

				if(lastPoint != null){
					// Plain Location objects let distanceTo give the metres between the previous
					// accepted point and this one.
					Location startPoint=new Location("");
					startPoint.setLatitude(lastPoint.getLatitude());
					startPoint.setLongitude(lastPoint.getLongitude());
					Location endPoint=new Location("");
					endPoint.setLatitude(point.getLatitude());
					endPoint.setLongitude(point.getLongitude());
					float auxDistance=startPoint.distanceTo(endPoint);
					// A positive height difference puts the segment under ascent; zero or negative
					// puts it under descent, and the height difference is added as an absolute
					// value.
					if(currentTrack.getHeight_diff()>0){
						currentTrack.setHeight_diff_pos(currentTrack.getHeight_diff_pos()+Math.abs(currentTrack.getHeight_diff()));
						currentTrack.setDistance_pos(currentTrack.getDistance_pos()+auxDistance);
					}else{
						currentTrack.setHeight_diff_neg(currentTrack.getHeight_diff_neg()+Math.abs(currentTrack.getHeight_diff()));
						currentTrack.setDistance_neg(currentTrack.getDistance_neg()+auxDistance);
					}
					currentTrack.setDistance(currentTrack.getDistance()+auxDistance);
				}
            }
			else{
                // Without altitude, the segment goes to ascent or descent by the vote of the
                // current window, and no height change is added.
                if(lastPoint != null){
                    /*En el caso de altitud faltante la distancia se asigna en funcion de lo que se ha estado haciendo los ultimos puntos*/
                    Location startPoint = new Location("");
                    startPoint.setLatitude(lastPoint.getLatitude());
                    startPoint.setLongitude(lastPoint.getLongitude());
                    Location endPoint = new Location("");
                    endPoint.setLatitude(point.getLatitude());
                    endPoint.setLongitude(point.getLongitude());
                    float auxDistance = startPoint.distanceTo(endPoint);

                    if (altitudeList!=null){
                        if (isLastHeightsPositives()){
                            currentTrack.setDistance_pos(currentTrack.getDistance_pos()+auxDistance);
                        }
                        else{
                            currentTrack.setDistance_neg(currentTrack.getDistance_neg()+auxDistance);
                        }
                        currentTrack.setDistance(currentTrack.getDistance()+auxDistance);
                    }
                }
            }
			// The first accepted point sets the track start time, and every later one extends the
			// duration from it.
			if(lastPoint==null)currentTrack.setTimestamp(point.getTime());
			currentTrack.setDuration(point.getTime()-currentTrack.getTimestamp());
                // Mean incline is a percentage, height over distance times 100, e.g. 50 m over
                // 1000 m gives 5; a zero distance or height yields 0 and avoids dividing by zero.
                if(currentTrack.getDistance_neg()==0||currentTrack.getDistance_neg()==0.0||currentTrack.getHeight_diff_neg()==0.0)
					currentTrack.setMean_incline_descend(0);
                else currentTrack.setMean_incline_descend((currentTrack.getHeight_diff_neg()*100)/currentTrack.getDistance_neg());

                if(currentTrack.getDistance_pos()==0||currentTrack.getDistance_pos()==0.0||currentTrack.getHeight_diff_pos()==0.0)
					currentTrack.setMean_incline_ascend(0);
                else currentTrack.setMean_incline_ascend((currentTrack.getHeight_diff_pos()*100)/currentTrack.getDistance_pos());

                // lastPoint advances only on accepted points, so a rejected fix's segment is later
                // measured from the last accepted one.
                lastPoint=point; //Actualizo el punto
            }
			// The broadcast speed is this fix's own speed even if rejected, in km/h truncated to
			// an integer, e.g. 5.5 m/s becomes "19".
			float speed = point.getSpeed();
			speed= (float) (speed*3.6);
			String speedstring= ""+(int)speed;
			float distance=currentTrack.getDistance();
			String distanciaString="";
            // Above 1000 m the text is in kilometres to one decimal (2345 m gives "2.3"); below,
            // metres to one decimal; exactly 1000 leaves the text empty.
            if (distance>1000){
                double distance_a = distance / 1000;
                distanciaString = String.valueOf(Math.rint(distance_a*10)/10);
            }
            else if (distance<1000){distanciaString = String.valueOf(Math.rint(distance*10)/10);}

			intent.putExtra("speed",speedstring);
			intent.putExtra("distance",distance);
            intent.putExtra("distanciaString",distanciaString);
			intent.putExtra("heightDiffPos",currentTrack.getHeight_diff_pos());
			intent.putExtra("heightDiffNeg",currentTrack.getHeight_diff_neg());
            intent.putExtra("meanInclineAscend",currentTrack.getMean_incline_ascend());
            intent.putExtra("maxSpeed",currentTrack.getMax_speed());
            intent.putExtra("meanSpeed",currentTrack.getMean_speed());
			intent.putExtra("lat",location.getLatitude());
			intent.putExtra("lon",location.getLongitude());
            intent.putExtra("paused",paused);
            // Debug text with the altitude window, counters, ids and height values.
            if(altitudeList!=null)intent.putExtra("INFO","CUE:  "+altitudeList.toString()+ " ///// " +"-savedpointscounter: "+savedPointsCounter+" -currentTrackId: "
                    + currentTrack.getTrackId() +  " -currentSubTrackId: "+ currentSubTrackId
                    + " -heightDifference: " + currentTrack.getHeight_diff()+" -lastHeight: " +currentTrack.getLastHeight() );//por temas de debug
            intent.putExtra("mElapsedTime", mElapsedTime);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			// The database update runs on a new thread for each location, so the location callback
			// does not wait for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					DataBaseHelperSkitudeTracking.getInstance(getApplicationContext()).updateTrackDBData(currentTrack, mTotalMilis);
				}
			}).start();
		}
	}

	/*El runnable actualiza el tiempo en la intent cada segundo*/
	private Runnable sendUpdatesToUI = new Runnable() {
		@Override
		public void run() {
			// Each tick adds the wall-clock time since the previous tick to the total and reposts
			// itself every second until pause or onDestroy removes it.
			long mCurrentMilis = System.currentTimeMillis();
			mElapsedTime = mCurrentMilis - mLastMilis;
			mLastMilis = mCurrentMilis;
			mTotalMilis = mTotalMilis + mElapsedTime;
			sendChronoTime();

            handler.postDelayed(this, updateTime);
            Log.d("run()", mTotalMilis + "");
		}
	};
	/**
	 * Formats mTotalMilis; 3725000 ms gives 3725 s, i.e. 1 h, 2 min, 5 s, and "01:02:05". Under an
	 * hour the hour part is left out ("02:05"), and hours wrap modulo 24.
	 */
	private void sendChronoTime() {
		String tiempo = "";
		int seconds = (int) (mTotalMilis / 1000);
		int auxh = seconds / 3600;
		int hour = auxh % 24;
		int auxm = seconds / 60;
		int min = auxm % 60;
		int sec = seconds % 60;
		if (hour != 0) {
			if (hour < 10) {tiempo = "0" + hour + ":";} else {tiempo = "" + hour + ":";}
		}
		if (min < 10) {tiempo = tiempo + "0" + min;}else {tiempo = tiempo + "" + min;}
		if (sec < 10) {tiempo = tiempo + ":0" + sec;} else {tiempo = tiempo + ":" + sec;}
		intent.putExtra("tiempo", tiempo);
		intent.putExtra("milis", mTotalMilis);
		intent.putExtra("paused",paused);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

    /**
     * True only when the +1 entries strictly outnumber the -1 entries; an empty window or a
     * one-to-one tie gives false.
     */
    public boolean isLastHeightsPositives(){
        boolean pujada= false;
        int counterpos = 0;
        int counterneg = 0;
        if(altitudeList!=null){
            for(int i=0; i<altitudeList.size();i++){
                if(altitudeList.get(i)>0){
                    counterpos++;
                }else{
                    counterneg++;
                }
            }
            if (counterpos>counterneg){pujada=true;}
        }
        return pujada;
    }

    /**
     * Cycles 0, 1, 2 to space out direction checks in trackingProcess.
     */
    protected int contadorPuntsAltitud= 0;



    /************************* Text to speech stuff ******************************/

    protected int ready=999;
    /**
     * Gates every call to speak; turned on only by the "skimoRoute" start and off by tracker mode,
     * stopAndDelete and the final utterance.
     */
    protected boolean speakerEnabled = false;
    /**
     * Empty unless a route start supplies one; passed to createTrackInDB.
     */
    String challengeId="";

    /**
     * On success sets ready to 1, chooses the voice locale from Utils.getLang (Spain Spanish for
     * "es" and for any language other than "fr" or "en"), starts the announcements and start
     * message, and registers the listener; any exception sets ready to 0.
     */
    @Override
    public void onInit(int status) {
        if(status==TextToSpeech.SUCCESS){
            try {
                ready=1;
                String lang = Utils.getLang(getApplicationContext());
                if(lang.equalsIgnoreCase("es"))speaker.setLanguage(new Locale("es", "ES"));
                else if(lang.equalsIgnoreCase("fr"))speaker.setLanguage(new Locale("fr"));
                else if(lang.equalsIgnoreCase("en"))speaker.setLanguage(new Locale("en"));
                else speaker.setLanguage(new Locale("es", "ES"));
                if(speaker!=null){
                    startInfoRouteTask();
                    playStartMessage();
                }
                speaker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {

                    }

                    @Override
                    public void onError(String utteranceId) {

                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Releases the engine after the final route announcement, which onDestroy
                        // left running while it was queued.
                        if(utteranceId.equals("dieOnFinish")){
                            speakerEnabled=false;
                            if ( speaker != null){
                                speaker.stop();
                                speaker.shutdown();
                                speaker=null;
                            }
                        }
                    }
                });
            } catch(Exception e) {
                ready=0;
            }
        }
        else {
            ready=0;
            Log.i("SpeakService","Could not initialize TextToSpeech.");
        }
    }

    public void playStartMessage(){
        speak(getString(R.string.AUDIO_ROUTE_STARTED),"");
    }

    /**
     * A new thread spins until onInit moves ready away from 999, then on 1 queues the text on the
     * music stream with args as the utterance id; QUEUE_ADD keeps messages in order. The text is
     * also recorded as the last audio played.
     */
    public void speak(final String wordToSpeak,final String args){
        // Speak only if the TTS is ready
        // and the user has allowed speech
        if(speakerEnabled){
            if(speaker!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while(ready==999){

                        }
                        if(ready==1){
                            HashMap<String,String> myHashStream = new HashMap();
                            myHashStream.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                            myHashStream.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, args);
                            speaker.speak(wordToSpeak, TextToSpeech.QUEUE_ADD,myHashStream);
                            RouteMapGlobalvariables.setLastAudioPlayed(wordToSpeak);
                        }
                        else{
                            Log.i("","not ready");
                        }
                    }
                }).start();

            }
        }
    }

    /**
     * A Timer thread fires every five minutes and posts to a Handler bound to the calling thread;
     * announcements are skipped while paused, and any exception, such as a missing track, is
     * caught and printed.
     */
    public void startInfoRouteTask(){
        final Handler handler = new Handler();
        Timer timer = new Timer();
        infoRouteTask= new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if(!paused){
                                speak(String.format(getString(R.string.AUDIO_ROUTE_STATUS_ANDROID), "" + Math.rint(currentTrack.getDistance()), "" + (int)currentTrack.getHeight_diff_pos(),
                                        "" + (int)(currentTrack.getMean_speed()*3.6)),"");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // First run after 300000 ms (5 minutes), then repeated at the same interval.
        timer.schedule(infoRouteTask, 1000*60*5,1000*60*5);
    }

}
