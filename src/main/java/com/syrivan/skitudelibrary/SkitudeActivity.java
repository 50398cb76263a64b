/*
 * Base activity that runs location updates, native geofences, camera, gallery and video capture,
 * the runtime-permission flow in front of them, resort loading and app-version prompts. A
 * GoogleApiClient built in onCreate connects in onStart and disconnects in onStop. onConnected
 * then requests location through askLocationPermission, triggerLocationServices and a settings
 * check, and each fix is stored in Globalvariables and posted on the EventBus. Media actions go
 * through askStoragePermission and askCameraPermission, which record a media type that
 * onRequestPermissionsResult and callCameraActions read later to resume. Capture results return to
 * onActivityResult, which uses the URIs and file names kept in fields and preserved across
 * recreation by onSaveInstanceState.
 */
package com.syrivan.skitudelibrary;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v13.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Geofencing.CircularGeofenceIntentService;
import com.syrivan.skitudelibrary.Geofencing.PoligonGeofenceIntentService;
import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.Helpers.PhotoHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.Picker.MenuEstacio;
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.Utils.UploadQueue;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.vdurmont.semver4j.Semver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The connection callbacks let onConnected start location and pending geofence work.
 * LocationListener receives fused location fixes. ResultCallback<Status> receives the results of
 * both adding and removing geofences in onResult.
 */
public class SkitudeActivity extends AppCompatActivity implements ConnectionCallbacks,
        OnConnectionFailedListener, LocationListener, ResultCallback<Status> {


	/**
	 * Holds the last snackbar shown by showSettingsSnackbar, so that its own action and
	 * hideSettingsSnackBar can dismiss it. Each call to showSettingsSnackbar replaces the
	 * reference.
	 */
	Snackbar settingsSnackbar;

	// IMAGES
	private Uri mImageUri;
	/**
	 * Target of the last video capture. captureVideo sets it and onActivityResult reads its path.
	 * It is saved and restored with the instance state, so a capture survives recreation of the
	 * activity while the camera app is in front.
	 */
	private Uri mVideoUri;
	/**
	 * File names paired with the two URIs. imageFileName is generated in obrirCamara and passed to
	 * PhotoHelper.guardarFoto. videoFileName is "<seconds>.mp4" from captureVideo. Both start
	 * empty and are saved only when their URI is non-null.
	 */
	private String videoFileName = "";
	private String imageFileName = "";

	/**
	 * Null until onCreate runs. captureVideo reads it for the videos directory and for the error
	 * message.
	 */
	public Resources res;

	/**
	 * True only between onStart and onStop. The resort-loading task checks it before it commits a
	 * fragment transaction.
	 */
	protected boolean isActivityAlive = false;

	/**
	 * Built once in onCreate. Settings checks, location update requests and geofence add and
	 * remove calls all go through it and need it connected.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**Localitzacio **/
	private LocationRequest mLocationRequest;

	// Native geofencing
    /**
     * Used to keep track of whether geofences were added.
     */
    private boolean mGeofencesAdded;
    /**
     * Set when the delayed geofence run finds the client disconnected. onConnected clears it and
     * calls addGeofences again, so the fences are registered after the next connection.
     */
    private boolean geofencesPending;

    /**
     * The list of geofences to monitor.
     */
    private ArrayList<Geofence> mGeofenceList;

     /**
      * Checked by getGeofencePendingIntent before it builds a new PendingIntent. addGeofences
      * resets it to null before each registration.
      */
     private PendingIntent mGeofencePendingIntent;


    /**
     * Active location profile. triggerLocationServices reads it to choose the interval and
     * priority, and onRequestPermissionsResult reads it to choose how a denial is shown. Because
     * it starts as LOCATION_NORMAL, onConnected asks for balanced updates until an
     * UpdateLocationUpdates event changes it.
     */
    private int currentLocationRequestType = SkitudeConstants.LOCATION_NORMAL;
    /**
     * Starts at 0, which matches no branch in callCameraActions. The values used are 3 for a
     * photo, 4 for a video, 5 to post CameraPermissionViewed, and 6 for a storage-only request.
     */
    private int currentMediaRequestType;

	/**
	 * Stores the display size in pixels in Globalvariables and builds the location client.
	 * Connecting is left to onStart, which always runs after onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		res = getResources();

		// Get Screen Sizes
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenHeight = displaymetrics.heightPixels;
		int screenWidth = displaymetrics.widthPixels;
		Globalvariables.setScreenHeight(screenHeight);
		Globalvariables.setScreenWidth(screenWidth);

		// Location
        buildGoogleApiClient();
	}
	
	/**
	 * Reverses onStart. isActivityAlive turns false, so a resort load that finishes later skips
	 * its fragment transaction.
	 */
	@Override
    protected void onStop() {
        super.onStop();

		isActivityAlive = false;
        // Registration is paired across onStart and onStop because EventBus rejects a second
        // register of the same subscriber. After this line no @Subscribe method here receives
        // events.
        EventBus.getDefault().unregister(this);
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	/**
	 * Registration makes AskForCamera and UpdateLocationUpdates reachable only while the activity
	 * is started. connect leads asynchronously to onConnected.
	 */
	@Override
    protected void onStart() {
		super.onStart();

        isActivityAlive = true;
        EventBus.getDefault().register(this);
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
    }
	
    /**
     * Adds nothing to the framework behaviour; location and EventBus setup live in onStart.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Shows a dialog that cannot be cancelled, used after a denied permission request.
     * positiveAction picks the retry: 5 and 3 re-ask camera permission with that media type, 6
     * re-asks storage permission, and 2 re-asks location as LOCATION_SOS. Any other code leaves
     * the button only closing the dialog. negativeAction 1 also pops the fragment back stack, and
     * 2 only cancels the dialog.
     */
    public void showDeniedPermissionDialog(int message, int possitiveButtonText, int negativeButtonText, final int positiveAction, final int negativeAction){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(possitiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (positiveAction == 5) {
                    askCameraPermission(5);
                }
                else if (positiveAction == 6){
                    // The storage retry resumes as media type 3. Once both permissions are
                    // granted, that path reaches obrirCamara through askCameraPermission and
                    // callCameraActions.
                    askStoragePermission(3);
                }
                else if (positiveAction == 3){
                    askCameraPermission(3);
                }
                else if (positiveAction == 2){
                    askLocationPermission(SkitudeConstants.LOCATION_SOS);
                }
            }
        });

        dialog.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 // onRequestPermissionsResult uses this branch when camera permission for media
                 // type 5 is denied, so cancelling also leaves the current fragment.
                 if (negativeAction == 1) {
                    dialog.cancel();
                    popBackStack();
                }
                else if (negativeAction == 2){
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * titleString is a string resource id and length a Snackbar duration. An indefinite bar stays
     * until its action or hideSettingsSnackBar dismisses it. The layout must contain
     * main_container, since the snackbar is anchored on that view.
     */
    public void showSettingsSnackbar(int titleString, int length){
        settingsSnackbar = Snackbar.make(findViewById(R.id.main_container), titleString, length);
        settingsSnackbar.setAction(R.string.FFSW_LABSETTINGSTITLE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Build intent that displays the App settings screen.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package:<this app>" URI opens this app's details screen, where the user can
                // grant a permission that was denied.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                settingsSnackbar.dismiss();
            }

        });
        settingsSnackbar.show();
    }

    public void hideSettingsSnackBar(){
        // Safe to call before any snackbar was shown; nothing happens then.
        if (settingsSnackbar != null) {
            settingsSnackbar.dismiss();
        }
    }

    /**
     * Only grantResults[0] is checked because every request in this class asks for a single
     * permission. An empty array, which Android delivers when the request is interrupted, counts
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.i("Location", "onRequestPermissionsResult " );

        switch (requestCode){
            // location
            case SkitudeConstants.ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST:  {
                Log.i("Permissions", "case ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST ");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, yay!
                    Log.i("Permissions", "PERMISSION_GRANTED");
                    triggerLocationServices();
                }
                else
                {
                    // Denials by profile: SOS and TRACKER show an indefinite snackbar, MAPS a long
                    // one, and WELCOME posts LocationPermissionViewed(false). NORMAL and NAVIGATOR
                    // show nothing.
                    if (currentLocationRequestType == SkitudeConstants.LOCATION_SOS){
                        showSettingsSnackbar(R.string.ALERT_ANDROID_PERMISSION_LOCATION_REQUIRED, Snackbar.LENGTH_INDEFINITE);
                    }
                    else if (currentLocationRequestType == SkitudeConstants.LOCATION_MAPS){
                        showSettingsSnackbar(R.string.LAB_CONSEQUENCE_NOT_GEOLOCATE, Snackbar.LENGTH_LONG);
                    }
                    else if (currentLocationRequestType == SkitudeConstants.LOCATION_TRACKER){
                        showSettingsSnackbar(R.string.ALERT_ANDROID_PERMISSION_LOCATION_REQUIRED, Snackbar.LENGTH_INDEFINITE);
                    }
                    else if (currentLocationRequestType == SkitudeConstants.LOCATION_WELCOME){
                        Log.i("Permissions", "PERMISSION_NOT_GRANTED");
                        EventBus.getDefault().post(new EventBusEvents.LocationPermissionViewed(false));
                    }

                }
                return;
            }
            // camera
            case SkitudeConstants.CAMERA_PERMISSIONS_REQUEST:  {
                Log.i("Permissions", "case CAMERA_PERMISSIONS_REQUEST ");

                    // On denial, media type 3 offers a retry or cancel, and type 5 offers a retry
                    // or leaving the section through popBackStack. Type 4 gets no dialog.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        Log.i("Permissions", "PERMISSION_GRANTED. currentMediaRequestType: " + currentMediaRequestType);
                        callCameraActions();

                    }
                    else{
                        Log.i("Permissions", "PERMISSION_NOT_GRANTED");

                        if (currentMediaRequestType == 3){
                            showDeniedPermissionDialog(R.string.LAB_CONSEQUENCE_TAKE_PHOTO, R.string.LAB_ASK_AGAIN, R.string.LAB_CANCEL, 3, 2);
                        }
                        else if (currentMediaRequestType == 5){
                            showDeniedPermissionDialog(R.string.LAB_CONSEQUENCE_READ_QR, R.string.LAB_ASK_AGAIN, R.string.LAB_QUIT_SECTION, 5, 1);
                        }
                    }


                return;
            }

            // external storage
            case SkitudeConstants.EXTERNAL_STORAGE_PERMISSIONS_REQUEST: {
                Log.i("Permissions", "case EXTERNAL_STORAGE_PERMISSIONS_REQUEST ");

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        Log.i("Permissions", "PERMISSION_GRANTED. currentMediaRequestType: " + currentMediaRequestType);

                        // Permission granted, ask camera permission
                        askCameraPermission(currentMediaRequestType);
                    }
                    else{
                        // Retry action 6 calls askStoragePermission(3), so a retried request
                        // continues as a photo.
                        showDeniedPermissionDialog(R.string.LAB_CONSEQUENCE_SAVE_PHOTOS, R.string.LAB_ASK_AGAIN, R.string.LAB_CANCEL, 6, 2);
                    }
                return;
            }
        }
    }


	/**
	 * Dispatches on the request code of each startActivityForResult call in this class. Each case
	 * acts only on its own success code, except video, which also reports cancellation and
	 * failure.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        String filename;
		switch (requestCode) {
		// profile picture
		case SkitudeConstants.REQUEST_PROFILE_PICTURE_CAMERA:
            if (resultCode == Activity.RESULT_OK) {
				// The avatar file name comes from the stored username. For example, "skier1" gives
				// "/avatar_skier1.jpg" under internal storage, and a missing username gives
				// "/avatar_.jpg".
				String nickname = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "");
                filename = "/avatar_"+nickname+".jpg";
                try {
                    Log.i("Foto", "mImageUri: " + mImageUri.toString());
                    PhotoHelper.guardarImatgePerfil(getApplicationContext(), StorageHelper.getInternalStorageDirectory(getApplicationContext()), filename, mImageUri);
                    // Refreshes the profile fragment's avatar right after the file is written,
                    // before the upload is queued.
                    updateProfilePicture();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.MSG_ALERT_UNEXPECTED), Toast.LENGTH_SHORT).show();
                    // This break leaves the switch case, so a failed save is never queued for
                    // upload.
                    break;
                }

				// Queue the avatar to be uploaded to the server
				HashMap<String, String> mapParams = new HashMap<>();
				// The queued operation carries the full file path and a timestamp in whole
				// seconds. For example, 1234567 ms becomes "1234"; the "" prefix turns the long
				// into a string.
				mapParams.put("path", StorageHelper.getInternalStorageDirectory(getApplicationContext()) + filename);

				UploadQueue.getInstance().addOperation(getApplicationContext(), "avatar",
						mapParams, "" + System.currentTimeMillis() / 1000);
            }
		break;
		// take new photo
		case SkitudeConstants.REQUEST_SAVE_PHOTO:
            if (resultCode == Activity.RESULT_OK) {
				Log.i("Photos", "crida guardar foto");
				// Saving is posted one second later on this thread's Handler. mImageUri and
				// imageFileName are read when the runnable runs, not when it is posted.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						PhotoHelper.guardarFoto(mImageUri, imageFileName
								, getApplicationContext());
					}
				}, 1000);
            }
		break;
        // camera - record video
        case SkitudeConstants.REQUEST_VIDEO_CAPTURE:
            if (resultCode == Activity.RESULT_OK) {
                Log.i("Photos", "crida guardar foto");
                // Passes the last fix stored by onLocationChanged together with the file path and
                // name chosen in captureVideo.
                PhotoHelper.guardarVideo(Globalvariables.getmLastLocation(), getApplicationContext(), mVideoUri.getPath(), videoFileName);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, "Video recording cancelled.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Failed to record video", Toast.LENGTH_LONG).show();
            }
	    break;

            // CHOSE PICTURE
            case SkitudeConstants.REQUEST_PROFILE_PICTURE_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    String nickname = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("username", "");
                    filename = "/avatar_"+nickname+".jpg";
                    try {
                        Log.i("Foto", "Data: " + data.toString());
                        // Same avatar path as the camera case, but the image comes from the picked
                        // content in data rather than from mImageUri.
                        PhotoHelper.guardarImatgePerfilGallery(data, getApplicationContext(), StorageHelper.getInternalStorageDirectory(getApplicationContext()), filename);
                        updateProfilePicture();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getString(R.string.MSG_ALERT_UNEXPECTED), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // Queue the avatar to be uploaded to the server

                    HashMap<String, String> mapParams = new HashMap<>();
                    mapParams.put("path", StorageHelper.getInternalStorageDirectory(getApplicationContext()) + filename);

                    UploadQueue.getInstance().addOperation(getApplicationContext(), "avatar",
                            mapParams, "" + System.currentTimeMillis() / 1000);
                }
                break;

            // location settings resolution
            case SkitudeConstants.REQUEST_CHECK_SETTINGS:
                // RESULT_OK from the settings dialog re-enters askLocationPermission with the
                // saved profile, which repeats the settings check and then requests updates.
                // Cancelling leaves location updates off until the next request.
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // All required changes were successfully made
                        Log.i("Location","Location acepted");
                        askLocationPermission(currentLocationRequestType);
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        // The user was asked to change settings, but chose not to
                        Log.i("Location","Location rejected");
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
	}

    // ASK FOR STORAGE PERMISSIONS -----------------------------------------------------------------------------
    public void askStoragePermission(int mediaType){
        // Stored before the check so that onRequestPermissionsResult can resume with the same type
        // after the system dialog. When storage is already granted, type 6 stops here; any other
        // type moves on to the camera permission.
        currentMediaRequestType = mediaType;
        // Check if we have permission
        if (PermissionsHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getApplicationContext())) {
            Log.i("Permissions", "Storage Permision OK");
            if (mediaType != 6) {
                askCameraPermission(mediaType);
            }
        } else {
            Log.i("Permissions", "Storage Permision NO OK");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            }
            // Asynchronous; the user's answer arrives in onRequestPermissionsResult under
            // EXTERNAL_STORAGE_PERMISSIONS_REQUEST.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SkitudeConstants.EXTERNAL_STORAGE_PERMISSIONS_REQUEST);
        }
    }

    // ASK FOR CAMERA PERMISSIONS -----------------------------------------------------------------------------
    public void askCameraPermission(int mediaType){
        // Recorded for callCameraActions and for the denial dialog choice in
        // onRequestPermissionsResult.
        currentMediaRequestType = mediaType;
        // Check if we have permission
        if (PermissionsHelper.checkPermission(Manifest.permission.CAMERA, getApplicationContext())) {
            Log.i("Permissions", "Camera Permision OK");

           // Permission already held: the action for the media type runs at once, with no system
           // dialog.
           callCameraActions();
        } else {
            Log.i("Permissions", "Camera Permision NO OK");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, SkitudeConstants.CAMERA_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Lets other components start the camera flow through EventBus with a media type. Events
     * arrive only while the activity is registered, between onStart and onStop.
     */
    @Subscribe
    public void AskForCamera(EventBusEvents.GetCameraPermission event){
        Log.i("Permissions", "AskFOrCamera");
        askCameraPermission(event.getMediaType());
    }

	// IMAGES
	public void obrirCamara() {
		// Does nothing while the activity is finishing.
		if (!isFinishing()) {
            // Each capture gets a fresh JPEG name. The URI is stored before launch because with
            // EXTRA_OUTPUT the camera app writes the full image to that location instead of
            // returning it.
            imageFileName = "JPEG_" + Utils.generateSecureRandom() + ".jpg";
            mImageUri = PhotoHelper.getPhotoFileUri(getApplicationContext(), imageFileName);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			// When no app can handle the capture intent, nothing launches, but the new name and
			// URI stay stored.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(takePictureIntent, SkitudeConstants.REQUEST_SAVE_PHOTO);
			}
		}
	}

	/*********************
	 * LOCATION FUNCTIONS
	 *********************/
	// Geolocation
	/**
	 * Builds a GoogleApiClient. Uses the addApi() method to request the
	 * LocationServices API.
	 */
	protected synchronized void buildGoogleApiClient() {
        // Only LocationServices.API is added. Both connection callbacks and the failure listener
        // go to this activity, so onConnected drives the first location request and any pending
        // geofences.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
	}

    protected void askLocationPermission(int locationRequestType){
        // Stored first so that onRequestPermissionsResult and triggerLocationServices both see the
        // profile of this request. If permission is granted later, onRequestPermissionsResult
        // calls triggerLocationServices.
        currentLocationRequestType = locationRequestType;
        // Check if we have permission
        if (PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext())) {
            Log.i("Permissions", "Location Permision OK");
            triggerLocationServices();
        } else {
            Log.i("Permissions", "Location Permision NO OK");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, SkitudeConstants.ACCESS_FINE_LOCATION_PERMISSIONS_REQUEST);
        }
    }

    protected void triggerLocationServices(){
        // A new LocationRequest is built on every call. Profiles: SOS and TRACKER use
        // ULTRA_HIGH_INTERVAL, MAPS and NAVIGATOR use HIGH_INTERVAL, and all four use high
        // accuracy. NORMAL uses NORMAL_INTERVAL with balanced power. The interval and fastest
        // interval are equal, so updates never arrive more often than the chosen interval.
        mLocationRequest = new LocationRequest();

        // 1000 per 1 segon
        if(currentLocationRequestType == SkitudeConstants.LOCATION_SOS){
            mLocationRequest.setInterval(SkitudeConstants.LOCATION_ULTRA_HIGH_INTERVAL);
            mLocationRequest.setFastestInterval(SkitudeConstants.LOCATION_ULTRA_HIGH_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        else if (currentLocationRequestType == SkitudeConstants.LOCATION_MAPS){
            mLocationRequest.setInterval(SkitudeConstants.LOCATION_HIGH_INTERVAL);
            mLocationRequest.setFastestInterval(SkitudeConstants.LOCATION_HIGH_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        else if (currentLocationRequestType == SkitudeConstants.LOCATION_NAVIGATOR){
            mLocationRequest.setInterval(SkitudeConstants.LOCATION_HIGH_INTERVAL);
            mLocationRequest.setFastestInterval(SkitudeConstants.LOCATION_HIGH_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        else if (currentLocationRequestType == SkitudeConstants.LOCATION_TRACKER){
            mLocationRequest.setInterval(SkitudeConstants.LOCATION_ULTRA_HIGH_INTERVAL);
            mLocationRequest.setFastestInterval(SkitudeConstants.LOCATION_ULTRA_HIGH_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        else if (currentLocationRequestType == SkitudeConstants.LOCATION_NORMAL){
            mLocationRequest.setInterval(SkitudeConstants.LOCATION_NORMAL_INTERVAL);
            mLocationRequest.setFastestInterval(SkitudeConstants.LOCATION_NORMAL_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        else if (currentLocationRequestType == SkitudeConstants.LOCATION_WELCOME){
            // WELCOME only posts the granted event. The request keeps LocationRequest's default
            // settings and still goes through the settings check and, on success, the update
            // request.
            EventBus.getDefault().post(new EventBusEvents.LocationPermissionViewed(true));
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        // The check runs asynchronously; the callback below decides whether updates start, a
        // system dialog is shown, or nothing happens.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("Location", "LocationSettingsStatusCodes.SUCCESS");
                        // Requesting updates again with this same listener replaces the previous
                        // request, so a profile change takes effect without removing the old one
                        // first. If the client is disconnected, connecting leads to onConnected,
                        // which runs this whole path again.
                        if (mGoogleApiClient.isConnected()){
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, SkitudeActivity.this);
                        }
                        else{
                            mGoogleApiClient.connect();
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        Log.i("Location", "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            if (status != null){
                                status.startResolutionForResult(
                                        SkitudeActivity.this, SkitudeConstants.REQUEST_CHECK_SETTINGS);
                            }
                        } catch (Exception e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Log.i("Location", "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                        break;
                }
            }
        });
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Pending geofences go first, since addGeofences only marks them pending when the client
        // was disconnected.
        if (geofencesPending) {
            geofencesPending = false;
            addGeofences();
        }

        // Check Permissions (Android 6.0+)
        if (PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, this)) {
            // Both branches re-request with the current profile; the else branch only runs when
            // that profile is LOCATION_NORMAL. Without the permission nothing is asked here, so a
            // first request must come through askLocationPermission, for example from
            // UpdateLocationUpdates.
            if (currentLocationRequestType != SkitudeConstants.LOCATION_NORMAL){
                askLocationPermission(currentLocationRequestType);

            }
            else{
                askLocationPermission(SkitudeConstants.LOCATION_NORMAL);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stored globally before it is broadcast, so subscribers and later readers such as the video
     * save see the same fix.
     */
    @Override
	public void onLocationChanged(Location location) {
        Log.i("Location", "Location: " + location);
		Globalvariables.setmLastLocation(location);
        EventBus.getDefault().post(new EventBusEvents.LocationChanged(location));
	}

	/**
	 * Each event rebuilds the request with the event's profile. Because the same listener is
	 * reused, the fused provider replaces the earlier request instead of adding a second one.
	 */
	@Subscribe
	public void UpdateLocationUpdates(EventBusEvents.UpdateLocationUpdates event) {
		// Check Permissions (Android 6.0+)
        currentLocationRequestType = event.getLocationRequestType();
		// The event's request type decides interval, accuracy and denial
		// handling.
		askLocationPermission(event.getLocationRequestType());
	}
    // ---- Geofencing ---------------------------------------
    /**
     * Runs when the result of calling {@link #addGeofences()} and/or {@link #removeGeofences()}
     * is available.
     * @param status The status returned through a PendingIntent when addGeofences() or
     *               removeGeofences() get called.
     */
    @Override
    public void onResult(@NonNull Status status) {
        // On success the flag is flipped and committed synchronously under legal_name +
        // ".GEOFENCES_ADDED_KEY". For example, a stored false followed by a successful add becomes
        // true. A failed status changes neither the field nor the preference. addGeofences reloads
        // the flag before each add.
        if (status.isSuccess()) {
            // Update state and save in shared preferences.
            mGeofencesAdded = !mGeofencesAdded;
            SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(this).getSP().edit();
            editor.putBoolean(getString(R.string.legal_name) + ".GEOFENCES_ADDED_KEY", mGeofencesAdded);
            editor.commit();

        }
    }

	public void callCameraActions() {
        // Media types: 3 opens the photo camera, 4 starts video capture, and 5 posts
        // CameraPermissionViewed(true). Any other value does nothing.
        if (currentMediaRequestType == 3){
            obrirCamara();
        }
        else if (currentMediaRequestType == 4){
            captureVideo();
        }
        else if (currentMediaRequestType == 5){
            EventBus.getDefault().post(new EventBusEvents.CameraPermissionViewed(true));
        }
    }

    public void addGeofences() {

        // The Handler posts to the calling thread's looper after 3000 ms. The flags, the geofence
        // list and the connection state are all read when the runnable runs, not at call time.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Two switches must both be on: the "geofencing" value, which defaults to false,
                // and the user's "pref_geofencing" setting in the default preferences, which
                // defaults to true.
                if(SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("geofencing", false)) {
					Log.i("Geofencing", "Geofencing activated");
                    String key = "pref_geofencing";
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(key, true)) {

                        // CIRCULAR GEOFENCES
                        try {
                            // If the database call throws, mGeofenceList keeps its earlier value,
                            // which is null on the first run.
                            mGeofenceList = DataBaseHelperSkitudePois_Dynamic.getInstance(getApplicationContext()).addResortCircularGeofences();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        // If there is data
                        if (mGeofenceList !=null && !mGeofenceList.isEmpty() && !mGoogleApiClient.isConnected()){
                            // Stopped during the delay: onConnected adds them once onStart reconnects.
                            geofencesPending = true;
                        } else if (mGeofenceList !=null && !mGeofenceList.isEmpty()){
                            // Reset before registering, so getGeofencePendingIntent builds the
                            // PendingIntent for this add.
                            mGeofencePendingIntent = null;
                            mGeofencesAdded = SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean(getString(R.string.legal_name) + ".GEOFENCES_ADDED_KEY", false);
                            Log.i("Geofencing", "Geofencelist count: " + mGeofenceList.size());
                            // Add a list of geofences
                            LocationServices.GeofencingApi.addGeofences(
                                    mGoogleApiClient,
                                    // The GeofenceRequest object.
                                    getGeofencingRequest(),
                                    // A pending intent that that is reused when calling removeGeofences(). This
                                    // pending intent is used to generate an intent when a matched geofence
                                    // transition is observed.
                                    getGeofencePendingIntent()
                            ).setResultCallback(SkitudeActivity.this); // Result processed in onResult().
                        }

                        // Polygon geofences
                        Intent svc = new Intent(getApplicationContext(), PoligonGeofenceIntentService.class);
                        startService(svc);
                    }
                }
            }
        }, 3000);

    }

	public void removeGeofences() {
		// Needs a connected client. Otherwise it shows a toast and returns, and unlike
		// addGeofences it sets no pending flag.
		if (!mGoogleApiClient.isConnected()) {
			Toast.makeText(this, "not_connected", Toast.LENGTH_SHORT).show();
			return;
		}
		// Remove all geofences
		LocationServices.GeofencingApi.removeGeofences(
				mGoogleApiClient,
				// This is the same pending intent that was used in addGeofences().
				getGeofencePendingIntent()
		).setResultCallback(this); // Result processed in onResult().
	}

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        // Called only from addGeofences after mGeofenceList has been checked as non-null and
        // non-empty.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // Circular transitions go to CircularGeofenceIntentService. Polygon fences are handled by
        // PoligonGeofenceIntentService, which addGeofences starts separately.
        Intent intent = new Intent(this, CircularGeofenceIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

	// ---- End Geofencing ---------------------------------------

	/**
	 * Get attribute color by id (it comes from style attribute)
	 */
	protected int getAttributeColor(int attr) {
		// Returns 0 when the attribute is missing or does not resolve to a plain color integer.
		// For example, an attribute that resolves to a dimension gives 0. References are followed
		// because resolveRefs is true.
		int result = 0;
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(attr, typedValue, true);
		if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
			result = typedValue.data;
		return result;
	}

	protected void showLocationDialog() {
		// Differs from showGpsDialog only in title and message. OK opens the system location
		// settings, and nothing reports back when the user returns, so location state has to be
		// checked again afterwards.
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
		dialog.setTitle(R.string.AlertGPS_NETWORKTitle);
		dialog.setMessage(R.string.LAB_LOCATION_REQUEST);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.LAB_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				dialog.cancel();
			}
		});
		dialog.setNegativeButton(R.string.LAB_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Shows a GPS dialog that can open the location source settings
	 */
	protected void showGpsDialog() {
		// Neither dialog can be dismissed by tapping outside it or by Back; only its two buttons
		// close it.
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
		dialog.setTitle(R.string.AlertGPSTitle);
		dialog.setMessage(R.string.LAB_ALERT_GPS_ANDROID);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.LAB_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				dialog.cancel();
			}
		});
		dialog.setNegativeButton(R.string.LAB_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	public void startHowToGet(double lat, double lng) {
		// Java double formatting is used as is. For example, 42.5 and 1.25 give "42.5,1.25", and a
		// very small value such as 0.0001 becomes "1.0E-4".
		String destination = lat + "," + lng;
		Utils.openGoogleNavigator(getApplicationContext(), destination);
	}

	/**
	 * 
	 * Agafem tots els fragments del backstack i els fem pop
	 */
	public void clearBackStack() {
		// Popping the first entry inclusively removes it and every entry above it, so the stack
		// ends empty. An empty stack is left untouched. This uses the framework FragmentManager,
		// the same one the resort menu transaction uses.
		FragmentManager manager = getFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
			manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * 
	 * Hacemos simplemente pop
	 */
	public void popBackStack() {
		// Pops only the top entry, asynchronously. Does nothing when the stack is empty.
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();
	}

	/**
	 * Keeps the first dot and drops the rest. For example, "1.234.5" splits into "1", "234" and
	 * "5" and becomes "1.2345". Input without a dot, such as "12", becomes "12.", and "" becomes
	 * ".".
	 */
	public String tranformNumber(String value) {
		String valorAbansDelPrimerPunt = "";
		String valorDespresDelPrimerPunt = ".";
		String[] separated = value.split("\\.");
		for (int i = 0; i < separated.length; i++) {
			if (i == 0) {
				valorAbansDelPrimerPunt = separated[i];
			} else {
				valorDespresDelPrimerPunt += separated[i];
			}
		}
		String newValue = valorAbansDelPrimerPunt + valorDespresDelPrimerPunt;
		return newValue;
	}

	public void obrirGallery() {
		// The picked image returns to onActivityResult under REQUEST_PROFILE_PICTURE_GALLERY and
		// is saved as the avatar.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		startActivityForResult(i, SkitudeConstants.REQUEST_PROFILE_PICTURE_GALLERY);
	}

	public void changeProfilePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The temporary file is deleted so that only its path remains as the capture target. If
		// PhotoHelper returns null, no camera is launched and mImageUri is left unchanged.
		File photo = PhotoHelper.createTemporaryFile("picture", ".jpg", this);
		if (photo != null) {
			photo.delete();
			mImageUri = Uri.fromFile(photo);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, SkitudeConstants.REQUEST_PROFILE_PICTURE_CAMERA);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only non-null URIs are saved, each with its file name, so a restore keeps the defaults
		// for anything never captured.
		if (mImageUri!=null){
			outState.putString("imageUri", mImageUri.toString());
			outState.putString("imageFileName", imageFileName);
		}
		if (mVideoUri!=null) {
			outState.putString("videoUri", mVideoUri.toString());
			outState.putString("videoFileName", videoFileName);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate. A pending camera or video result then finds its URI and file name
		// again before onActivityResult uses them.
		if(savedInstanceState.containsKey("imageUri")){
			mImageUri = Uri.parse(savedInstanceState.getString("imageUri"));
			imageFileName = savedInstanceState.getString("imageFileName");
		}
		if (savedInstanceState.containsKey("videoUri")) {
			mVideoUri = Uri.parse(savedInstanceState.getString("videoUri"));
			videoFileName = savedInstanceState.getString("videoFileName");
		}
	}

    public void captureVideo() {
        // Needs writable external storage; otherwise the generic error toast is shown and nothing
        // launches.
        if (StorageHelper.isExternalStorageWritable()){
            long timestampActual = System.currentTimeMillis() / 1000;
            Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
            // Names use whole seconds, so two captures within the same second get the same file
            // name.
            videoFileName = timestampActual + ".mp4";
            File f = new File(StorageHelper.getSkitudeVideosDirectory(res), videoFileName);
            mVideoUri = Uri.fromFile(f);
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mVideoUri);
            startActivityForResult(intent, SkitudeConstants.REQUEST_VIDEO_CAPTURE);
        }
        else{
            Toast.makeText(getApplicationContext(), res.getString(R.string.MSG_ALERT_UNEXPECTED), Toast.LENGTH_SHORT).show();
        }

    }

	// forzar actualizar el avatar
	public void updateProfilePicture() {
		try {
			// profile
			Timeline fragmentTimeLine =  (Timeline) getFragmentManager().findFragmentByTag("fragmentTimelineProfile");
			if (fragmentTimeLine!=null){
				fragmentTimeLine.actualitzarAvatar();
			}
		} catch (ClassCastException e) {

		}
	}

    public void loadResort() {
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles itself.
     * The webcams fragment unlocks orientation to the full sensor; any other screen is held in
     * portrait.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (getFragmentManager().findFragmentByTag("fragmentWebcams")!=null){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads the resort with idResort in the background behind a progress dialog, then opens
     * MenuEstacio on the back stack. Cancelling the dialog restores the resort that was active
     * before the load.
     */
    public void loadResortAndOpenMenuResort(final int idResort) {
        new AsyncTask<Integer, Integer, JSONObject>() {

            ProgressDialog progressDialog;
            AsyncTask asyncTask = this;
            // These fields are initialised when the task object is created, before execute. They
            // capture the previously active resort name, id and avatar URL for the cancel path.
            String currentNameResort = SharedPreferencesHelper.getInstance(SkitudeActivity.this.getApplicationContext()).getString("nameResort", "-");
            int currentIdResort = Globalvariables.getIdResort();
            String currentResortAvatarUrl = Globalvariables.getAvatarResort_url();
            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(SkitudeActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.LAB_LOADING_RESORT));
                progressDialog.show();
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(true) may interrupt the background thread. AsyncTask then skips
                        // onPostExecute, so no menu opens. The previous id, avatar URL, name and
                        // "idLauncher" are written back to globals and preferences.
                        asyncTask.cancel(true);

                        // RESORT
                        Globalvariables.setIdResort(currentIdResort);

                        //Avatar
                        Globalvariables.setAvatarResort_url(currentResortAvatarUrl);
                        SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(getApplicationContext()).getEditor();
                        // ID LAUNCHER
                        editor.putInt("idLauncher", Globalvariables.getIdResort());
                        // RESORT NAME
                        editor.putString("nameResort", currentNameResort);
                        // AVATAR RESORT URL
                        editor.putString("resortAvatarUrl", Globalvariables.getAvatarResort_url());
                        editor.commit();

                        progressDialog.dismiss();
                    }
                });
            }

            @Override
            protected JSONObject doInBackground(Integer... params) {
                // The three steps run in order: the resort record by id, the realtime database,
                // then the points-of-interest database. params are not used, and the null result
                // is ignored by onPostExecute.
                Context context = getApplicationContext();
                // RESORT
                // DB
                DataBaseHelperSkitudeData.getInstance(context).getResortwithId(idResort, context);

                // Realtime
                DataBaseHelperSkitudeRTDATA.getInstance(context).unzipDB(context);

                // POIS
				DataBaseHelperSkitudePois_Dynamic.getInstance(context).unzipDB(context);

                return null;
            }

            @Override
            protected void onPostExecute(org.json.JSONObject response) {
                // Skipped once the activity has stopped, because committing a fragment transaction
                // after the state has been saved throws IllegalStateException.
                if (isActivityAlive) {
                    progressDialog.dismiss();
					MenuEstacio fragmentMenuEstacio = new MenuEstacio();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.main_container, fragmentMenuEstacio, "fragmentMenuEstacio");
					ft.addToBackStack(null);
					ft.commit();
                }
            }
        }.execute();
    }

    /**
     * Sends a {@link Tracker#send(Map)} for this new screen view. This {@link Tracker#send(Map)}
     * contains the name of the screen.
     *
     * @param screenName Name of the screen.
     */
    protected void sendScreenNameToAnalytics(String screenName) {
        // Get tracker.
        Tracker t = ((SkitudeApplication) getApplication()).getTracker();
        // Set screen name.
        t.setScreenName(screenName);

        // Add CD Data
        String dimensionValue = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("nameResort", "-"); // Name of Resort

        // Dimension 1 carries the stored resort name ("-" when none is stored) and dimension 2 the
        // language from Utils.getLang. The screen name stays set on the tracker, so later hits
        // from it carry the same name.
        String lang = Utils.getLang(this);



        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, dimensionValue)
                .setCustomDimension(2, lang)
                .build());
    }


    public void checkAppVersion() {
        String versiominima;
        Semver semVerMin;
        String versioactual;
        Semver semVerCurrent;
        PackageInfo pInfo = null;
        // Both thresholds come from preferences and default to "5.0.0" when unset.
        versiominima = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("minVersion_android", "5.0.0");
        semVerMin = new Semver(versiominima);

        versioactual = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("currentVersion_android", "5.0.0");
        semVerCurrent = new Semver(versioactual);

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Semver versioApp = new Semver(pInfo.versionName);
        // The minimum check comes first, so an app below the minimum sees only the dialog that
        // cannot be cancelled. For example, with a minimum of 5.0.0 and a current version of
        // 5.2.0, app 4.9.0 gets the forced dialog, 5.1.0 the optional one, and 5.2.0 no dialog.
        if (versioApp.isLowerThan(semVerMin)){
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.force_update2))
                    .setMessage(getString(R.string.FORCE_UPDATE_ANDROID))
                    .setPositiveButton(R.string.SN_VERSION_OLD_MSG1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { // continue
                            // The store link comes from "linkGooglePlay", falling back to a market
                            // URI built from the package name. Pressing the button also dismisses
                            // the dialog.
                            String appPackageName = Utils.getPackageName(getApplicationContext());
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(SharedPreferencesHelper.getInstance(getApplicationContext()).getString("linkGooglePlay", "market://details?id=" + appPackageName)));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            startActivity(marketIntent);
                        }
                    })
                    .setCancelable(false)
                    .show();

        } else if (versioApp.isLowerThan(semVerCurrent)){
            // The optional prompt can be cancelled and has a Cancel button that only closes it.
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.force_update2))
                    .setMessage(getString(R.string.newversion))
                    .setPositiveButton(R.string.SN_VERSION_OLD_MSG1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { // continue
                            String appPackageName = Utils.getPackageName(getApplicationContext());
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(SharedPreferencesHelper.getInstance(getApplicationContext()).getString("linkGooglePlay", "market://details?id=" + appPackageName)));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            startActivity(marketIntent);
                        }
                    })
                    .setNegativeButton(R.string.LAB_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { // continue
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * Same minimum-version check and store button as checkAppVersion, without the optional
     * newer-version prompt.
     */
    public void checkForceUpdate() {

        String versiominima;
        Semver semVerMin;
        PackageInfo pInfo = null;
        versiominima = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("minVersion_android", "5.0.0");
        semVerMin = new Semver(versiominima);
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Semver versioApp = new Semver(pInfo.versionName);
        if (versioApp.isLowerThan(semVerMin)){
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.force_update2))
                    .setMessage(getString(R.string.FORCE_UPDATE_ANDROID))
                    .setPositiveButton(R.string.SN_VERSION_OLD_MSG1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { // continue
                            String appPackageName = Utils.getPackageName(getApplicationContext());
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(SharedPreferencesHelper.getInstance(getApplicationContext()).getString("linkGooglePlay", "market://details?id=" + appPackageName)));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            startActivity(marketIntent);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
