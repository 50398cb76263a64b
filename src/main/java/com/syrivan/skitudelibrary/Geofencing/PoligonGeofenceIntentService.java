package com.syrivan.skitudelibrary.Geofencing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperPoisNotification;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * this class creates a service that listens to location updates
 * and checks if user is inside any geofence (polygon) from the stored geofence list
 * If it is, then, if necessary, creates a ContextualMessage (PUSH notification)
 */
public class PoligonGeofenceIntentService extends Service implements  LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

    /**
     * 86400 is 24 * 60 * 60.
     */
    public static final int SECONDS_DAY = 86400; // Seconds of a day ( 1 DAY = 86400 seconds )
    public static final int DAYS_BETWEEN_NOTIFICATION = 0; // Minimum Days between showing the same poligon Geofence Notification
    private GoogleApiClient mapGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Holds the polygons checked on every location fix; it is replaced in onCreate and may come
     * back null from the database helper.
     */
    private ArrayList<PoligonGeofence> GeofenceArray = new ArrayList<PoligonGeofence>();

    public PoligonGeofenceIntentService() {
    }

    @Override
    public void onCreate() {
        Log.i("Geofencing","oncreate: ");
        // The list is read only once, when the service is created, so geofences stored later are
        // not checked until the service is created again.
        GeofenceArray = DataBaseHelperAppData.getInstance(getApplicationContext()).getGeofenceList(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("trackingService", "onStartCommand: ");
        // Each start request connects the client, building it the first time. START_STICKY asks
        // the system to recreate the service after it is killed, and onConnected then requests
        // location updates again.
        if (mapGoogleApiClient != null) {
            mapGoogleApiClient.connect();
        } else {
            buildGoogleApiClient();
            mapGoogleApiClient.connect();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    public void onDestroy() {
        // Disconnecting here ends the location updates requested through this client.
        mapGoogleApiClient.disconnect();
    }

    /* Helper methods for connecting to GoogleApiClient and getting location updates */
    // Build the user client
    protected synchronized void buildGoogleApiClient() {

        mapGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    }

    //Start geolocation updates
    protected void startLocationUpdates() {
        // Updates can only be requested on a connected client; onConnected is the caller, so it is
        // normally connected here.
        if (mapGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mapGoogleApiClient, mLocationRequest, this);
        }
    }

    //Set up intervals of location finding
    protected void createLocationRequest() {
        // Asks for a fix about every 6 s, accepts them as often as every 4 s, and stops after
        // 43200000 ms (12 * 3600 * 1000 = 12 h). After that no more fixes arrive until a new
        // connection creates a new request.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(6000); // 6 sec
        mLocationRequest.setFastestInterval(4000); // 4 sec
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setExpirationDuration((long)43200000); // 12 Hours
    }

    /**
     * checks if the location is inside any Geofence of the list and shows a notification
     * for each one that is allowed to notify
     * @param location user GPSposition
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i("Geofencing","Location changed");
        // With no geofences loaded there is nothing to check, so the service stops itself and
        // onDestroy disconnects the client.
        if(GeofenceArray != null && !GeofenceArray.isEmpty()) {
            Log.i("Geofencing","GeofenceArray lenght = " + GeofenceArray.size());
            for (int i = 0; i < GeofenceArray.size(); i++) {
                PoligonGeofence actualGeofence = GeofenceArray.get(i);
                // Every geofence that contains the fix and passes the checks gets its own
                // notification, so overlapping polygons can notify together.
                if(location != null && actualGeofence != null &&actualGeofence.getmLatLngArray() != null && PoligonGeofenceHelper.pointIsInRegion(location.getLatitude(), location.getLongitude(), actualGeofence.getmLatLngArray())){
                    if(checkIsPossibleSendNotificationPoligonGeofence(actualGeofence)){
                        Intent resultIntent = new Intent(this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("geofencePromoMessage", actualGeofence.getDescription());
                        // MainActivity receives the description under "geofencePromoMessage" and
                        // exactly one flag: "geofencePromos" for subtype "promo", otherwise
                        // "geofence".
                        if(actualGeofence.getSubtype()!= null && !actualGeofence.getSubtype().isEmpty() && actualGeofence.getSubtype().equals("promo")){
                            bundle.putBoolean("geofencePromos", true);
                        } else {
                            bundle.putBoolean("geofence", true);
                        }
                        resultIntent.putExtras(bundle);
                        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with this
                        // geofence's id as request code, so the tap delivers this geofence's
                        // extras and not an older bundle.
                        PendingIntent contIntent = PendingIntent.getActivity(getApplicationContext(), actualGeofence.getmId(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        String message = actualGeofence.getDescription();
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                        builder.setSmallIcon(R.drawable.icon_ff_notification)
                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                        R.mipmap.ic_launcher))
                                .setContentTitle(message)
                                .setContentText(message)
                                .setContentIntent(contIntent);
                        builder.setAutoCancel(true);
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The geofence id is the notification id, so entering the same geofence
                        // again replaces its notification instead of adding another.
                        mNotificationManager.notify(actualGeofence.getmId(), builder.build());
                        //create an event in Analytics manager
                        Tracker t = ((SkitudeApplication) getApplication()).getTracker();
                        //sends an analytics hit when the contextual message is shown
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Notifications")
                                .setAction("Open Contextual Message")
                                .setLabel(actualGeofence.getmId() + " | " + actualGeofence.getDescription())
                                .build());

                        //saving geofence into DB
                        long timestampActual = System.currentTimeMillis() / 1000;
                        // An empty resort id (NULL in the database) counts as 0.
                        int resortId = TextUtils.isEmpty(actualGeofence.getResortId()) ? 0 : Integer.parseInt(actualGeofence.getResortId());
                        int poiId = actualGeofence.getmId();
                        // The stored timestamp is in seconds, and it is what the frequency check
                        // reads back. If this insert fails, the notification has still been shown
                        // but the next one for this group is not throttled.
                        try {
                            DataBaseHelperPoisNotification.getInstance(getApplicationContext()).insertGeofenceToDB(resortId, poiId, timestampActual, actualGeofence.getMessage_group());
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            }
        } else {
            this.stopSelf();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    //When Connected, create a location request and start the updates
    @Override
    public void onConnected(Bundle dataBundle) {
        Log.i("trackingService", "onConected: ");
        createLocationRequest();
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {}

    /**
     * Returns true only if the geofence passes, in this order: day of week, minimum seconds since
     * the last notification of its resort and message group, publish date window, then publish
     * hours. Any check whose data is absent is treated as passed.
     */
    public boolean checkIsPossibleSendNotificationPoligonGeofence(PoligonGeofence actualGeofence){
        boolean result = true;

        //check if the geofence can be shown depending on the days that must be visible
        boolean isActiveOnThisDay = DateAndTimeHelper.isAnAvailableDay(actualGeofence.getDaysOfWeek());
        if(!isActiveOnThisDay){
            Log.i("Geofencing","NO Available in day");
            result = false;
        } else {
            //Geofence may be ActiveOnThisDay then check more stuff...

            //checks if PUSH message is available depending on the frequency (number of seconds that must pass from the last notification showed
            //get the last notification from database if exists with the same resortId and Message_group

            JSONObject notification = DataBaseHelperPoisNotification.getInstance(getApplicationContext()).getNotificationInDB(actualGeofence.getResortId(), actualGeofence.getMessage_group());
            // The last notification is looked up by resort id and message group, so all geofences
            // sharing a group share one frequency limit.
            if (notification != null && notification.optString("timestamp") !=null) {
                String timestamp = notification.optString("timestamp");
                // The stored value is in seconds; multiplying by 1000 gives milliseconds, e.g.
                // 1700000000 becomes 1700000000000.
                Date endDate = new Date(Long.parseLong(timestamp)*1000);
                //actual date
                Date currentDate = new Date();
                // abs makes the gap positive even when the stored time is later than now.
                long diffInMs = Math.abs(endDate.getTime() - currentDate.getTime());
                long secs = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

                Log.i("Geofencing","calcul freq");
                // freq is a number of seconds; with no freq the limit is 0 and never blocks.
                // Example: freq "3600" and a last notification 1800 s ago gives 1800 < 3600, so it
                // is blocked.
                int freq = 0;
                if(!TextUtils.isEmpty(actualGeofence.getFreq())){
                    freq = Integer.parseInt(actualGeofence.getFreq());
                }
                if (secs < freq) {
                    // Is already a message for this Geofence there have not pass min elapsed seconds
                    result = false;
                    Log.i("Geofencing","NO han passat els segons minims");
                }
            } else {
                //no previous notitification
                //freq no restriction because not previous notification
                Log.i("Geofencing","NO prvious notification");
            }

            if(result) {//Pass the restriction of available in day and min freq of notification


                // check that is inside publish start and publish end (in case both of them exists
                String publishStart = actualGeofence.getPublishstart();
                String publishEnd = actualGeofence.getPublishend();

                // The date window is applied only when both ends are set; if either is null, the
                // dates are not checked.
                if (publishStart != null && publishEnd != null) {
                    Log.i("Geofencing", "Publish start i publish end son NO nulls");
                    //now checks if actual date is between publishstart and publishend (both of this attributes must be set!)
                    if(DateAndTimeHelper.isInsideActivationDays(publishStart, publishEnd, actualGeofence.getTimeZone())){
                        //if geofence has start hour and end hour.
                        //checks if is inside this two hours or not
                        String startHour = actualGeofence.getPublishtimestart();
                        String endHour = actualGeofence.getPublishtimeend();
                        // Hours are checked only inside a valid date window and only when both are
                        // set; their result becomes the final answer.
                        if(startHour != null && endHour != null){
                            result = DateAndTimeHelper.isInsideActivationHours(startHour, endHour,actualGeofence.getTimeZone());
                        }
                        //else, not take into account the hours (ok)
                    } else {
                        result = false;
                    }
                    //if publishstart and publishend is null not take into account this check (so GEofence is ok)
                } else {
                    Log.i("Geofencing", "Publish start i publish end son nulls");
                }
            }
        }
        return result;
    }
}
