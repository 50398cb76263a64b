/*
 * Reacts to geofence events from Google Play services location. On an enter transition it matches
 * each triggering geofence's request id against the global geofence list. For each match that
 * passes checkIsPossibleSendNotification, it logs an analytics event, posts a notification that
 * opens MainActivity and records the time in the POI notification database. That stored time is
 * what the next check reads to enforce the minimum gap for the same resort and message group, so
 * the database write must follow each notification shown. Errored events are ignored and other
 * transitions are only logged.
 */
package com.syrivan.skitudelibrary.Geofencing;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperPoisNotification;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CircularGeofenceIntentService extends IntentService {
    protected static final String TAG = "Geofencing";
    public static final int SECONDS_DAY = 86400;
    public static final int DAYS_BETWEEN_NOTIFICATION = 0;

    /**
     * IntentService handles each intent on a worker thread, one at a time, so the database and
     * notification work here does not block the UI.
     */
    public CircularGeofenceIntentService() { super(TAG);  }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        if (!event.hasError()) {
            int transition = event.getGeofenceTransition();
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                Log.i(TAG, "GEOFENCE_TRANSITION_ENTER");

                List<Geofence> triggList = event.getTriggeringGeofences();
                for (int i = 0; i < triggList.size(); i++) {
                    JSONObject dadesGeofence = null;
                    String geofenceID = triggList.get(i).getRequestId();

                    // A linear scan over every entry: if several share the id, the last one wins,
                    // and with no match the geofence is skipped.
                    for (int j = 0; j < Globalvariables.getGeofenceList().size(); j++) {
                        if (geofenceID.equals(Globalvariables.getGeofenceList().get(j).optString("id"))) {
                            dadesGeofence = Globalvariables.getGeofenceList().get(j);
                        }
                    }
                    // Trigger notification
                    if (dadesGeofence != null) {
                        if(checkIsPossibleSendNotification(dadesGeofence)) {
                            Tracker t = ((SkitudeApplication)getApplication()).getTracker();
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("Notifications")
                                    .setAction("Open Contextual Message")
                                    .setLabel(dadesGeofence.optString("id") + " | " + dadesGeofence.optString(Utils.getLang(getApplicationContext())))
                                    .build());
                            // The POI id doubles as the notification id, so its id string must
                            // parse as an integer, and a new notification for the same POI
                            // replaces the one already shown.
                            sendNotification(dadesGeofence, Integer.parseInt(dadesGeofence.optString("id")));

                            // Seconds since the epoch; checkIsPossibleSendNotification treats the
                            // stored timestamp as seconds and multiplies it by 1000.
                            long timestampActual = System.currentTimeMillis() / 1000L;

                            // Save in db last notification shown
                            int resortId = dadesGeofence.optInt("resort_id", 0);
                            int poiId = Integer.parseInt(dadesGeofence.optString("id"));
                            DataBaseHelperPoisNotification.getInstance(getApplicationContext()).insertGeofenceToDB(resortId, poiId, timestampActual, dadesGeofence.optString("message_group"));
                        }
                        else {
                            Log.i(TAG, "NO checkIsPossibleSendNotification");
                        }
                    }
                }

            } else {
                // Transition other than enter
                Log.e(TAG, "error");
            }
        }
    }

    private void sendNotification(JSONObject dadesGeofence, int notificationId) {
        Log.e(TAG, "SendNotification");


        // NEW_TASK is needed to start an activity from a service, and CLEAR_TOP brings an existing
        // MainActivity to the front instead of stacking another.
        Intent notIntent =  new Intent(this, MainActivity.class);
        notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notIntent.putExtra("geofencePromoMessage", dadesGeofence.optString(Utils.getLang(getApplicationContext())));
        // Only subtype "promo" sets geofencePromos; any other or empty subtype sets geofence
        // instead, so exactly one of the two flags reaches MainActivity.
        if (dadesGeofence.optString("subtype") != null && !dadesGeofence.optString("subtype").isEmpty() && dadesGeofence.optString("subtype").equals("promo")) {
            notIntent.putExtra("geofencePromos", true);
        } else {
            notIntent.putExtra("geofence", true);
        }

        // Using the notification id as request code keeps each POI's pending intent distinct, and
        // FLAG_ONE_SHOT lets it fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                notIntent, PendingIntent.FLAG_ONE_SHOT);

        Bitmap bm = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        // The message text is the field keyed by the current language code, shown both collapsed
        // and expanded.
        String message = dadesGeofence.optString(Utils.getLang(getApplicationContext()));
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setLargeIcon(bm)
                        .setSmallIcon(R.drawable.icon_ff_notification)
                        .setContentTitle(getResources().getString(R.string.legal_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);

        mBuilder.setContentIntent(contentIntent);

        mBuilder.setAutoCancel(true);
        String notificacionService = Context.NOTIFICATION_SERVICE;
        NotificationManager notManager = (NotificationManager) getSystemService(notificacionService);
        notManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Gates a notification on three rules in order. The current weekday must be in week_days, and
     * enough seconds must have passed since the last stored notification for the same resort and
     * message group. When publishstart and publishend can be read, the current date and hour must
     * also fall inside the publish window. Any failing rule returns false; reaching the end
     * returns true.
     */
    public boolean checkIsPossibleSendNotification(JSONObject dadesGeofence) {
        // Check day availability
        if (!DateAndTimeHelper.isAnAvailableDay(dadesGeofence.optString("week_days"))) {
            Log.i(TAG, "NO Available in day");
            return false;
        }
        // Check frequency
        else {
            JSONObject previousGeofence = DataBaseHelperPoisNotification.getInstance(getApplicationContext()).getNotificationInDB(dadesGeofence.optString("resort_id"), dadesGeofence.optString("message_group"));

            if (previousGeofence != null && previousGeofence.optString("timestamp") != null) {
                String timestamp = previousGeofence.optString("timestamp");
                Date endDate = new Date(Long.parseLong(timestamp) * 1000);
                Date currentDate = new Date();


                // Absolute gap in whole seconds; e.g. a stored timestamp of 1000 with now at 4600
                // seconds gives 3600.
                long diffInMs = Math.abs(endDate.getTime() - currentDate.getTime());
                long secs = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                int freq = 0;

                Log.i(TAG, "calcul freq");

                // freq is a minimum gap in seconds and defaults to 0 when empty, which means no
                // frequency limit applies; with freq 7200, the 3600-second gap above blocks the
                // notification.
                if (!dadesGeofence.optString("freq").isEmpty()) {
                    freq = Integer.parseInt(dadesGeofence.optString("freq"));
                }

                if (secs < freq) {
                    Log.i(TAG, "NO han passat els segons minims");

                    return false;
                }

            } else {
                Log.i(TAG, "NO prvious notification");

            }
            String publishStart = null;
            String publishEnd = null;

            // getString throws when a key is absent, leaving that value null, so the window checks
            // are skipped and the notification is allowed.
            try {
                publishStart = dadesGeofence.getString("publishstart");
                publishEnd = dadesGeofence.getString("publishend");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (publishStart != null && publishEnd != null) {
                Log.i(TAG, "Publish start i publish end son NO nulls");

                if (!DateAndTimeHelper.isInsideActivationDays(dadesGeofence.optString("publishstart"), dadesGeofence.optString("publishend"), dadesGeofence.optString("timezone"))) {
                    return false;
                }
                // Reaching here means the date window passed; the hour window then decides the
                // result on its own.
                String startHour = dadesGeofence.optString("publishtimestart");
                String endHour = dadesGeofence.optString("publishtimeend");
                if (startHour != null && endHour != null) {
                    return DateAndTimeHelper.isInsideActivationHours(startHour, endHour, dadesGeofence.optString("timezone"));
                }
            } else {
                Log.i(TAG, "Publish start i publish end son nulls");

            }


            return true;
        }
    }

}
