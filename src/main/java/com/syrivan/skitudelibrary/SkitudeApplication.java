/*
 * Acts as the process-wide Application object: on creation it copies resort configuration from
 * resources into Globalvariables, starts the Facebook SDK, Volley and the database helpers,
 * registers two local broadcast receivers and requests a first synchronisation pass. Later passes
 * start when the app returns to the foreground more than 20 seconds after the previous one. Each
 * pass does work only with internet active: it starts DataBaseDownloaderService with an order
 * code, makes sure a GCM registration exists, posts an app-session record on a new thread, uploads
 * pending tracks and geophotos while no tracking service runs, and syncs profile settings for a
 * logged-in user. It also builds a Google Analytics tracker on demand for screen-view hits, and
 * notifies an optional ApplicationLifecycleCallbacks listener when the app database download is
 * broadcast.
 */
package com.syrivan.skitudelibrary;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syrivan.skitudelibrary.Databases.DataBaseDownloaderService;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeGeophotos;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTracking;
import com.syrivan.skitudelibrary.Geofencing.PoligonGeofenceIntentService;
import com.syrivan.skitudelibrary.Helpers.DatabaseInstantiatorHelper;
import com.syrivan.skitudelibrary.Helpers.ProfileHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Routes.RouteTrackingService;
import com.syrivan.skitudelibrary.Tracking.TrackingService;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.NetworkChangeReceiver;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

/**
 * Implements a global handler class
 * Allows to access to application information and methods about services (as location)
 * Useful for calling informations about the app from any class as getApplicationContext()
 */

public class SkitudeApplication extends Application implements BackgroundManager.Listener {

    /**
     * Assigned at the start of onCreate and handed out by getInstance; it is null until the
     * framework has created the Application.
     */
    private static SkitudeApplication mInstance;

    public static final String TAG = SkitudeApplication.class.getSimpleName();

    /**
     * Lets a caller learn when the AppData database has been downloaded; DownloadStateReceiver
     * calls it after the metadata has been reloaded.
     */
    public interface ApplicationLifecycleCallbacks {
        void onAppDBDownloaded();

    }

    /**
     * Holds only the last listener passed to setApplicationCallbacks and may stay null, which
     * DownloadStateReceiver checks before calling it.
     */
    ApplicationLifecycleCallbacks applicationLifecycleCallbacks;

    public void setApplicationCallbacks(ApplicationLifecycleCallbacks mApplicationCallbacks){
        applicationLifecycleCallbacks = mApplicationCallbacks;
    }

    /**
     * Default shared preferences, assigned in onCreate before anything reads it, and handed to
     * ProfileHelper.syncronizeProfileSettings during each synchronisation pass.
     */
    public SharedPreferences configPreferences;

    NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * Both receivers are registered on LocalBroadcastManager in onCreate, then unregistered and
     * set to null in onTerminate.
     */
    DownloadStateReceiver mDownloadStateReceiver;




    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup, so getInstance returns this object from this point on.
        mInstance = this;

        configPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Seeds the foreground throttle, so a foreground event within 20 seconds of launch does
        // not start a second pass on top of the code-0 pass started at the end of onCreate.
        lastForegroundCall = System.currentTimeMillis();
        /* Call crucial tasks */
        setGlobalVariables();
        FacebookSdk.sdkInitialize(getApplicationContext());

        ProfileHelper.setupVolley(getApplicationContext());
        DatabaseInstantiatorHelper.createDatabaseInstances(this);

        // Loads metadata from the locally stored app database at startup; DownloadStateReceiver
        // repeats the same call when a fresh AppData download is broadcast.
        DataBaseHelperAppData.getInstance(this).getMetadataInfo(this);

        // Facebook app events are activated only when an id is stored under id_facebook_events,
        // and that same stored value is passed both as the application id and as the user id.
        if (!SharedPreferencesHelper.getInstance(getApplicationContext()).getString("id_facebook_events","").isEmpty()) {
            Log.i("tram","id_facebook_events: " + SharedPreferencesHelper.getInstance(getApplicationContext()).getString("id_facebook_events",""));
            AppEventsLogger.activateApp(getApplicationContext(), SharedPreferencesHelper.getInstance(getApplicationContext()).getString("id_facebook_events",""));
            AppEventsLogger.setUserID(SharedPreferencesHelper.getInstance(getApplicationContext()).getString("id_facebook_events",""));
        }

        //Wait DatabaseDownloads when started locally
        IntentFilter statusIntentFilter = new IntentFilter(
                "com.syrivan.skitudelibrary.BackgroundTasks.BroadcastNotifier");

        mDownloadStateReceiver = new DownloadStateReceiver();

        // Listens for the BroadcastNotifier action sent locally when a database download finishes.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadStateReceiver,statusIntentFilter);


        //Wait Connection changes
        IntentFilter connectivityIntentFilter = new IntentFilter(
                "com.syrivan.skitudelibrary.Utils.NetworkChangeReceiver");

        mNetworkChangeReceiver = new NetworkChangeReceiver();

        // Registered through LocalBroadcastManager, so only broadcasts sent locally in this
        // process with this action reach it, not system connectivity broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkChangeReceiver,connectivityIntentFilter);

        // The stored currentTrackId is reset to 0 only when TrackingService and
        // RouteTrackingService are both running at startup; in every other case the stored id is
        // left as it is.
        if (Utils.isMyServiceRunning(TrackingService.class,this) &&
                (Utils.isMyServiceRunning(RouteTrackingService.class,this))) {
            //__ SET CURRENT TRACK ID TO 0 __
            SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(this).getSP().edit();
            editor.putLong("currentTrackId", 0);
            // commit writes synchronously, so the reset is saved before onCreate continues.
            editor.commit();
        }

        // Code 0 marks the launch pass and onBecameForeground uses code 1; both reach
        // DataBaseDownloaderService as the orderId extra.
        startSynchroTaskwithCode(0);
        // Registered last, so foreground callbacks arrive only after the launch pass has been
        // requested.
        BackgroundManager.get().registerListener(this);
    }
    /**
     * Millisecond timestamp of the last pass start, shared by onCreate and onBecameForeground.
     */
    long lastForegroundCall;

    @Override
    public void onBecameForeground() {
        // Math.abs compares the time gap in either direction; for example, with a last call at
        // 100000 and now at 115000 the gap is 15000 and nothing happens, while now at 125000 gives
        // 25000, so the timestamp is updated and a code-1 pass starts.
        if (Math.abs(lastForegroundCall - System.currentTimeMillis()) > 20000) {
            lastForegroundCall = System.currentTimeMillis();
            startSynchroTaskwithCode(1);
        }
    }

    @Override
    public void onBecameBackground() {

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Each receiver is unregistered at most once, because its field is set to null right
        // after.
        if (mDownloadStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStateReceiver);
            mDownloadStateReceiver = null;
        }
        if (mNetworkChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver = null;
        }
        // The geofence service is stopped only when pref_geofencing is true (it counts as true
        // when unset) and the service is currently running.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_geofencing", true) &&
                Utils.isMyServiceRunning(PoligonGeofenceIntentService.class,this)) {
            Intent svc = new Intent(getApplicationContext(), com.syrivan.skitudelibrary.Geofencing.PoligonGeofenceIntentService.class);
            stopService(svc);
        }
    }

    /**
     * Reloads data from the database named in the dataBaseName extra once its download is
     * broadcast: AppData reloads metadata and then notifies the lifecycle listener, SkitudeData
     * reloads resort coordinates, and any other name is ignored. The extra must be present, since
     * a switch on a null String throws NullPointerException.
     */
    private class DownloadStateReceiver extends BroadcastReceiver {
        /* Pattern to follow:
        from: Context.LocalBroadcastManager.sendBroadcast(LocalIntent)
        to: BroadcastReceiver.onReceive(Context, Intent) called from LocalIntent, giving the intent sent.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String dataBaseName = intent.getStringExtra("dataBaseName");

            switch (dataBaseName) {
                case SkitudeConstants.APP_DATA_BASE:
                    DataBaseHelperAppData.getInstance(getApplicationContext()).getMetadataInfo(getApplicationContext());
                    if(applicationLifecycleCallbacks != null){
                        applicationLifecycleCallbacks.onAppDBDownloaded();
                    }
                    break;
                case SkitudeConstants.SKITUDE_DATA_BASE:
                    DataBaseHelperSkitudeData.getInstance(getApplicationContext()).getResortCoordinates(getApplicationContext());
                    break;
            }
        }
    }


    /**
     * Preference keys for the stored GCM registration id and the versionCode it was obtained
     * under; setNewAppSession also reads the registration id key.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Last registration id read or obtained; registerIdPush writes it on the caller's thread and
     * registerInBackground writes it from the AsyncTask worker.
     */
    private String regid;
    private GoogleCloudMessaging gcm;

    /**
     * Returns the instance stored in onCreate, or null if onCreate has not run yet.
     */
    public static synchronized SkitudeApplication getInstance() {
        return mInstance;
    }


    /**
     * Nothing happens without an internet connection, and this method does not retry. Profile
     * settings are synced only when both username and session id are stored.
     */
    public void startSynchroTaskwithCode(int code){
        // With no active connection the whole pass is skipped, including uploads and the profile
        // sync.
        if ((Utils.isInternetActive(getApplicationContext()))) {
            Intent dataBaseIntent = new Intent(this, DataBaseDownloaderService.class);
            dataBaseIntent.putExtra("orderId", code);
            // The code passed in reaches the service as the orderId extra.
            startService(dataBaseIntent);
            registerIdPush();
            setNewAppSession();
            startUploadQueueIfNeeded();

            if (!SharedPreferencesHelper.getInstance(this).getString("username", "").isEmpty() &&
                    !SharedPreferencesHelper.getInstance(this).getString("sessionid", "").isEmpty()) {
                String username = SharedPreferencesHelper.getInstance(this).getString("username", "");
                ProfileHelper.syncronizeProfileSettings(username, configPreferences);
            }
        }
    }

    /**
     * Uploads pending local data only while neither TrackingService nor RouteTrackingService is
     * running. It first lets the tracking database check local tracks against the stored
     * currentTrackId, then uploads the tracks that pass the filter below, then the queued
     * geophotos.
     */
    public void startUploadQueueIfNeeded(){
        Log.i("Upload","Start analizeLocalTracksAndUpdateIfNeeded : ");
        Log.i("Upload","CurrentTrackID: "+SharedPreferencesHelper.getInstance(this).getLong("currentTrackId",0));
        if (!Utils.isMyServiceRunning(TrackingService.class, SkitudeApplication.this) &&
                (!Utils.isMyServiceRunning(RouteTrackingService.class, SkitudeApplication.this))){
            DataBaseHelperSkitudeTracking.getInstance(SkitudeApplication.this).analizeLocalTracksAndUpdateIfNeeded(SharedPreferencesHelper.getInstance(this).getLong("currentTrackId",0));

            // Selects tracks marked saved that have no url yet; for example, a row whose url is a
            // single space also counts, because trim turns it into an empty string.
            DataBaseHelperSkitudeTracking.getInstance(SkitudeApplication.this).uploadTracks(this,"WHERE status = 'saved' AND (url is NULL or trim(url) = '')");
            DataBaseHelperSkitudeGeophotos.getInstance(SkitudeApplication.this).uploadGeophotosInCue(this);
        }
    }

    /**
     * Copies resort configuration from string resources into Globalvariables; parseInt and
     * parseDouble throw NumberFormatException if a resource is not numeric. Boolean.parseBoolean
     * gives false for any text other than true (in any case), so the navigator example points load
     * only when has_navigator says true.
     */
    public void setGlobalVariables(){
        Resources res = getResources();

        Globalvariables.setIdResort(Integer.parseInt(res.getString(R.string.resort_id)));
        Globalvariables.setIdResortsArray(res.getString(R.string.id_resorts_array));

        final boolean hasNavigator = Boolean.parseBoolean(getResources().getString(R.string.has_navigator));

        if (hasNavigator) {
            Globalvariables.setexampleSourceLat(Double.parseDouble(res.getString(R.string.navigator_example_start_lat)));
            Globalvariables.setexampleSourceLon(Double.parseDouble(res.getString(R.string.navigator_example_start_lon)));
            Globalvariables.setexampleDestLat(Double.parseDouble(res.getString(R.string.navigator_example_finish_lat)));
            Globalvariables.setexampleDestLon(Double.parseDouble(res.getString(R.string.navigator_example_finish_lon)));

            Globalvariables.setexampleSourceName(res.getString(R.string.navigator_example_start_name));
            Globalvariables.setexampleDestName(res.getString(R.string.navigator_example_finish_name));
        }

        // Navigation state and the disclaimer flag start again at 0 and false every time the
        // process starts.
        Globalvariables.setEstatNavegacio(0);
        Globalvariables.setNavigatorDisclamerSeen(false);
        Log.i("season","Config app acabada");

        // A resource resort id of 0 falls back to the id saved under idLauncher and the avatar url
        // saved under resortAvatarUrl, except in the com.syrivan.NPY package; the current value,
        // 0, is the default when idLauncher is missing.
        if ((Globalvariables.getIdResort() ==0) && (!getPackageName().equals("com.syrivan.NPY"))){
            Globalvariables.setIdResort(SharedPreferencesHelper.getInstance(this).getInt("idLauncher", Globalvariables.getIdResort()));
            Globalvariables.setAvatarResort_url(SharedPreferencesHelper.getInstance(this).getString("resortAvatarUrl",""));
        }
    }

    ////////////
    // GOOGLE ANALYTICS
    ////////////

    private Tracker mTracker = null;

    /**
     * Creates the tracker once, with the id saved under id_google_analytics, and then reuses it;
     * synchronized so two threads cannot each create one. Automatic activity tracking is off, so
     * screens are reported only through sendScreenNameToAnalytics.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(SharedPreferencesHelper.getInstance(this).getString("id_google_analytics", ""));
            mTracker.enableExceptionReporting(true);
            mTracker.enableAutoActivityTracking(false);

        }
        return mTracker;
    }

    /**
     * Sends a screen view in which custom dimension 1 is the saved resort name, or - when none is
     * saved, and dimension 2 is the app language from Utils.getLang.
     */
    public void sendScreenNameToAnalytics(String screenName) {
        Tracker t = getTracker();
        t.setScreenName(screenName);
        String dimensionValue1 = SharedPreferencesHelper.getInstance(this).getString("nameResort","-");
        String dimensionValue2 = Utils.getLang(getApplicationContext());

        t.send(new HitBuilders.ScreenViewBuilder()
                        .setCustomDimension(1, dimensionValue1)
                        .setCustomDimension(2, dimensionValue2)
                        .build()
        );

    }

    /**
     * Sends the same hit as the one-argument overload, with custom dimension 3 set to the given
     * value.
     */
    public void sendScreenNameToAnalytics(String screenName, String thirdDimension) {
        Tracker t = getTracker();
        t.setScreenName(screenName);
        String dimensionValue1 = SharedPreferencesHelper.getInstance(this).getString("nameResort","-");
        String dimensionValue2 = Utils.getLang(getApplicationContext());

        t.send(new HitBuilders.ScreenViewBuilder()
                        .setCustomDimension(1, dimensionValue1)
                        .setCustomDimension(2, dimensionValue2)
                        .setCustomDimension(3, thirdDimension)
                        .build()
        );

    }



    ////////
    /// ANALYTICS:NEW APP SESSION
    ///////

    public void setNewAppSession() {
        // The result is discarded; the worker thread below fetches the helper again each time it
        // needs it.
        SharedPreferencesHelper.getInstance(getApplicationContext());

        // Builds and posts the session record on a new thread, so the request does not run on the
        // caller's thread; a failure is only printed.
        Thread thr = new Thread(new Runnable() {

            public void run() {

                ContentValues params = new ContentValues();


                params.put("app_id", getPackageName());

                // versionName falls back to - if the package cannot be found.
                try {
                    params.put("app_version", getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    params.put("app_version", "-");
                }
                // Optional fields are added only when they are not empty, so they are left out of
                // the request rather than sent blank.
                if (!SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username","").isEmpty()){
                    params.put("username", SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", ""));
                }

                if (!SharedPreferencesHelper.getInstance(getApplicationContext()).getString("usageConditionsAppId","").isEmpty()){
                    params.put("usage_conditions_app_id", SharedPreferencesHelper.getInstance(getApplicationContext()).getString("usageConditionsAppId",""));
                }
                if (!SharedPreferencesHelper.getInstance(getApplicationContext()).getString("usageConditionsSkitudeId","").isEmpty()){
                    params.put("usage_conditions_skitude_id", SharedPreferencesHelper.getInstance(getApplicationContext()).getString("usageConditionsSkitudeId","" ));
                }

                params.put("device_platform", "Android");

                params.put("device_model", Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.PRODUCT);

                params.put("os_version", "Android " + Build.VERSION.RELEASE);

                // device_token is the GCM registration id, sent only once storeRegistrationId has
                // saved one.
                if (!SharedPreferencesHelper.getInstance(getApplicationContext()).getString(PROPERTY_REG_ID, "").isEmpty()){
                    params.put("device_token", SharedPreferencesHelper.getInstance(getApplicationContext()).getString(PROPERTY_REG_ID,""));
                }

                // lang is the app language from Utils.getLang, while user_lang is the language
                // code of the device locale.
                params.put("lang", Utils.getLang(getApplicationContext()));

                params.put("user_lang", Locale.getDefault().getLanguage());

                Location mLastLocation = Globalvariables.getmLastLocation();
                if(mLastLocation != null) {
                    params.put("lat", String.valueOf(mLastLocation.getLatitude()));
                    params.put("lon", String.valueOf(mLastLocation.getLongitude()));
                }
                // id_resort is left out while the resort id is still 0.
                if (Globalvariables.getIdResort() != 0) {
                    params.put("id_resort", Globalvariables.getIdResort());
                }


                try
                {
                    // Any exception from the request is caught and printed, so a failed post
                    // changes no state.
                    HTTPFunctions.makePostUrlRequestJsonObject("https://data.snowservice.example/setNewAppSession.php?",params,getApplicationContext());

                } catch(Exception e) {
                    e.printStackTrace();

                }

            }
        });

        // start the thread
        thr.start();

    }



    /**
     * With Play Services available, reuses a stored id that is still valid for the current
     * versionCode and otherwise requests a new one in the background; without Play Services
     * nothing is registered.
     */
    public void registerIdPush() {
        Log.i("PushAndroid", "registerIdPush() ");
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            Log.i("PushAndroid", "checkPlayServices() = true");
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(getApplicationContext());
            Log.i("PushAndroid", "regId = " + regid);

            // getRegistrationId returns an empty string both when no id is stored and when the app
            // version has changed, so both cases lead to a new registration.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i("PushAndroid", "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS, including ones the user could resolve, counts as
        // unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the current registration ID for application on GCM service. If
     * result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId(Context context) {
        // The id is read through the application context, while the version check uses the context
        // that was passed in.
        SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(getApplicationContext());
        String registrationId = sp.getString(PROPERTY_REG_ID, "");
        Log.i("PushAndroid", "registrationId: " + registrationId);
        if (registrationId.isEmpty()) {
            Log.i("PushAndroid", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = SharedPreferencesHelper.getInstance(getApplicationContext()).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // For example, an id stored under versionCode 12 is reported as empty once the app runs as
        // 13.
        if (registeredVersion != currentVersion) {
            Log.i("PushAndroid", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // Runs on an AsyncTask worker thread; the returned message is not passed on, because
        // onPostExecute is not overridden.
        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                String msg = "";
                Context context = getApplicationContext();

                if (context != null) {
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        String id_push_android = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("id_push_android", "");
                        // The sender id comes from the id_push_android preference and is passed to
                        // register as stored.
                        regid = gcm.register(id_push_android);
                        msg = "Device registered, registration ID=" + regid;
                        Log.i("PushAndroid", "RegisterInBackground regId: " + regid);

                        // The id is sent to the backend before it is stored; an IOException from
                        // register skips both steps.
                        sendRegistrationIdToBackend(regid);

                        storeRegistrationId(context, regid);

                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                    }
                }
                return msg;
            }
        }.execute(new Integer[0]);
    }

    /**
     * Sends the registration ID to the backend over HTTPS together with the app and device information.
     */
    public void sendRegistrationIdToBackend(String regId) {

        String packagename = getPackageName();
        String username = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username","");

        ContentValues params = new ContentValues();
        params.put("device_token", regId);
        params.put("device_platform", "Android");
        // resort_id is sent even when it is 0, unlike setNewAppSession, which leaves it out.
        params.put("resort_id", String.valueOf(Globalvariables.getIdResort()));
        params.put("username", username);
        params.put("app_id", packagename);
        try {
            params.put("app_version", getPackageManager().getPackageInfo(getPackageName(),0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            params.put("app_version", "-");
        }

        params.put("device_model", android.os.Build.MANUFACTURER + ", " + android.os.Build.MODEL + ", " + android.os.Build.PRODUCT);

        params.put("os_version", "Android " + android.os.Build.VERSION.RELEASE);

        params.put("user_lang", Locale.getDefault().getLanguage());

        Location mLastLocation = Globalvariables.getmLastLocation();
        if(mLastLocation != null) {
            params.put("lat", String.valueOf(mLastLocation.getLatitude()));
            params.put("lon", String.valueOf(mLastLocation.getLongitude()));
        }
        params.put("lang", Utils.getLang(getApplicationContext()));

        String versionName = "unknown";
        try {
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The key of this entry is the value of the http.agent system property, and its value is a
        // text describing the app, the Android version and the phone model.
        params.put(System.getProperty("http.agent"), "Name App: " + getResources().getString(R.string.legal_name) + ". Android Version: " + Build.VERSION.SDK_INT + ", " + Build.VERSION.CODENAME + ", " + versionName + ". Phone Model: " + Build.MANUFACTURER + ", " + Build.PRODUCT);

        try
        {
            // Runs on the caller's thread, which from registerInBackground is the AsyncTask
            // worker; exceptions are logged and not passed on.
            HTTPFunctions.makePostUrlRequest("https://data.snowservice.example/users/setDeviceToken.php?",params,getApplicationContext());

        } catch(Exception e) {
            e.printStackTrace();
            Log.i("PushAndroid", "Exception setDeviceToken: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // getRegistrationId compares against the versionCode saved here to drop the id after an
        // update.
        int appVersion = getAppVersion(context);
        Log.i("PushAndroid", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(getApplicationContext()).getSP().edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes both values synchronously before the worker thread returns.
        editor.commit();
    }


    /**
     * Returns versionCode, not versionName; if the app's own package cannot be found, this becomes
     * a RuntimeException.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
