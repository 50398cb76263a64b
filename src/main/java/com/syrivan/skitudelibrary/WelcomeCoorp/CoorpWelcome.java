/*
 * Runs the welcome screen: a slide pager whose last slide reveals the start, register, login and
 * Facebook controls, and whose slide at index 3 can hold paging until location handling is done.
 * Facebook login runs in order. The LoginButton result returns through onActivityResult to
 * callbackManager, and the Graph profile is saved to default preferences. Then checkEmailInServer
 * asks the server whether the email has an account, and either a reduced registration screen opens
 * or checkLoginFB logs in and opens MainActivity. The loginType and password fields set by the
 * email check are read by checkLoginFB, and both calls share the progress dialog field.
 */
package com.syrivan.skitudelibrary.WelcomeCoorp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.Helpers.PhotoHelper;
import com.syrivan.skitudelibrary.Helpers.ProfileHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyRequestHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Profile.LoginUser;
import com.syrivan.skitudelibrary.Profile.RegisterUser;
import com.syrivan.skitudelibrary.Profile.RegisterUserReduced;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.SkitudeConstants;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.UploadQueue;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.location.LocationRequest;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be an AppCompatActivity with an action bar, because onCreateView hides that bar.
 * It must also hold a main_container view, which every account screen opened here replaces.
 */
public class CoorpWelcome extends SkitudeFragment {

    LinearLayout contenidorBotons;
    TextView textTitle;
    TextView textSubtitle;
    private View view;
    CoorpWelcomeViewPager viewPager;

    private Button botoLogin;
    private Button botoRegister;
    private Button botoStart;
    private Button buttonMoreInfo;
    private static String TAG = LoginUser.class.getSimpleName();

    private RequestQueue requestQueue;
    private VolleyHelper volleyHelper;
    /**
     * Shared by both server calls: each call creates a new dialog here, and its listeners dismiss
     * it only when it is visible.
     */
    private ProgressDialog dialog;

    /**
     * loginType and password are set by checkEmailInServer and read by checkLoginFB, so
     * checkLoginFB depends on that call running first.
     */
    protected String loginType = "";
    protected String email = "";
    protected String username = "";
    protected String password = "";
    SharedPreferences defaultSharedPrefs;
    /**
     * Becomes true once the location event is posted from slide 3. After that the event is not
     * posted again, and slide 3 no longer locks the pager.
     */
    private boolean locationPermissionAsked;
    public Resources resources;
    private ImageView skitudeLogo;
    /**
     * Index of the last selected slide, updated by onPageSelected.
     */
    int currentPage = 0;

    // Reference to the Views in the layout
    private LoginButton authButton;

    // Dispatches the Facebook login results
    private CallbackManager callbackManager;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These helpers are fetched here, before any view exists. Both server calls add to
        // requestQueue, and the Facebook callback and checkLoginFB read and write
        // defaultSharedPrefs.
        volleyHelper = VolleyHelper.getInstance();
        requestQueue = volleyHelper.getRequestQueue();
        defaultSharedPrefs =  PreferenceManager.getDefaultSharedPreferences( getActivity() );
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        view = inflater.inflate( R.layout.welcome_fragment_coorp, container, false );

        botoLogin = (Button) view.findViewById( R.id.button_login_skitude );
        botoRegister = (Button) view.findViewById( R.id.button_register_skitude );
        botoStart = (Button) view.findViewById( R.id.button_start );
        buttonMoreInfo = (Button) view.findViewById( R.id.button_more_info );
        authButton = (LoginButton) view.findViewById(R.id.authButton);
        contenidorBotons = (LinearLayout) view.findViewById( R.id.contenidor_botons );
        textTitle = (TextView) view.findViewById(R.id.slide_title1);
        textSubtitle = (TextView) view.findViewById( R.id.slide_subtitle1 );

        skitudeLogo = (ImageView) view.findViewById( R.id.imageView5 );

        resources = getResources();
        // Must run after authButton is looked up above, since it configures that button and
        // creates callbackManager, which onActivityResult later uses.
        initFacebookAuthButton();

        botoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithSkitude();
            }
        });

        botoRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerWithSkitude();
            }
        });

        botoStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen without logging in.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                activity.finishAffinity();
            }
        });

        buttonMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                WelcomeSkitude fragmentWelcomeSkitude = new WelcomeSkitude();
                FragmentManager fm = getActivity().getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Replacing the container and adding to the back stack lets Back return to these
                // slides. The more-info fragment is tagged fragmentWelcomeSkitude.
                ft.replace( R.id.main_container, fragmentWelcomeSkitude, "fragmentWelcomeSkitude" );
                ft.addToBackStack( null );
                ft.commit();
            }
        });

        // The layout must declare a CoorpWelcomeViewPager with this id, because the slide 3 lock
        // is applied through its setPagingEnabled.
        viewPager = (CoorpWelcomeViewPager) view.findViewById( R.id.viewpager );
        // The listener below treats Globalvariables.getWelcomeSlides().size() - 1 as the last
        // page, so the adapter's slides must match that list in number.
        viewPager.setAdapter( new CoorpPagerAdapter( getActivity() ) );

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged( int state ) {
            }

            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
                Log.i( "Location", "onPageScrolled: " + position );
                // The buttons and texts are only shown on the last slide
                if ( position == Globalvariables.getWelcomeSlides().size() - 1 ){
                    botoStart.setVisibility( View.VISIBLE );
                    contenidorBotons.setVisibility( View.VISIBLE );
                    textSubtitle.setVisibility( View.VISIBLE );
                    textTitle.setVisibility( View.VISIBLE );
                    skitudeLogo.setVisibility( View.VISIBLE );

                }
                else
                {
                    botoStart.setVisibility( View.GONE );
                    contenidorBotons.setVisibility( View.GONE );
                    textSubtitle.setVisibility( View.GONE );
                    textTitle.setVisibility( View.GONE );
                    skitudeLogo.setVisibility( View.GONE );
                }

                // Fires only when fine location is not yet granted and the event has not been
                // posted. Setting the flag and re-enabling paging here undoes the lock that
                // onPageSelected may have applied on this slide.
                if ( position == 3 && !PermissionsHelper.checkPermission( Manifest.permission.ACCESS_FINE_LOCATION, activity ) && !locationPermissionAsked )
                {
                    // Requests updates tagged for the welcome screen, passing
                    // LOCATION_NORMAL_INTERVAL for both interval arguments and balanced power
                    // accuracy.
                    EventBus.getDefault().post( new EventBusEvents.UpdateLocationUpdates( SkitudeConstants.LOCATION_WELCOME,
                            SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY ));
                    locationPermissionAsked = true;
                    viewPager.setPagingEnabled( true );
                }
            }

            @Override
            public void onPageSelected(int position) {
                Log.i("Location", "onPageSelected: " + position);
                currentPage = position;
                // Locks swiping on slide 3 while permission is missing and the event has not been
                // posted. Once locationPermissionAsked is true, this branch never locks again.
                if ( position == 3 && !PermissionsHelper.checkPermission( Manifest.permission.ACCESS_FINE_LOCATION, activity )  && !locationPermissionAsked )
                {
                    viewPager.setPagingEnabled( false );
                }
            }

        };
        viewPager.addOnPageChangeListener( pageChangeListener );

        //Bind the title indicator to the adapter
        CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

        // The indicator dots follow the pager's current page.
        titleIndicator.setViewPager( viewPager );
        ( (AppCompatActivity) getActivity() ).getSupportActionBar().hide();

        return view;
    }
    /**
     * Re-enables swiping when a LocationPermissionViewed event is delivered, releasing any lock
     * set on slide 3. viewPager must already be set by onCreateView.
     */
    @Subscribe
    public void onPermisionViewed( EventBusEvents.LocationPermissionViewed event )
    {
        viewPager.setPagingEnabled( true );
    }



    /**
     * Swaps the main container to the registration screen and keeps this fragment on the back
     * stack, so Back returns here.
     */
    public void registerWithSkitude()
    {
        RegisterUser fragmentRegisterUser = new RegisterUser();
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace( R.id.main_container, fragmentRegisterUser );
        ft.addToBackStack( null );
        ft.commit();
    }

    /**
     * Same pattern as registerWithSkitude, opening the LoginUser screen instead.
     */
    public void loginWithSkitude()
    {
        LoginUser fragmentLogin = new LoginUser();
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace( R.id.main_container, fragmentLogin );
        ft.addToBackStack( null );
        ft.commit();
    }

    /**
     * The wrapper routes the button's login launch through this fragment. The registered callback
     * starts the Graph profile request once login succeeds.
     */
    private void initFacebookAuthButton() {

        // Set up the fb login button with the needed permissions
        authButton.setFragment(new NativeFragmentWrapper(this));
        // Asks for profile, email and birthday read access. The callback reads those fields with
        // optString, which yields an empty string for any that are absent.
        authButton.setReadPermissions(Arrays.asList("public_profile", "email","user_birthday" ));

        //Callback registration
        callbackManager = CallbackManager.Factory.create();
        // callbackManager only receives results forwarded from onActivityResult, so that override
        // is needed for this callback to fire.
        authButton.registerCallback( callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess( LoginResult loginResult )
            {

                Log.i( "Facebook", "LoginResult" + loginResult.toString() );
                // Fetches the logged-in user's own profile with the fields set in parameters
                // below. onCompleted runs when the response arrives.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback()
                        {

                            public void onCompleted(JSONObject me, GraphResponse response)
                            {
                                Log.i("Facebook", response.toString());
                                // A Graph error shows a toast and ends here, so nothing is stored
                                // and no server check runs.
                                if (response.getError() != null) {
                                    // handle error
                                    Toast.makeText( getActivity(), response.getError().toString(), Toast.LENGTH_SHORT).show();
                                } else {
                                    String email = me.optString("email");
                                    String id = me.optString("id");
                                    String birthdayOrig = me.optString("birthday", "");
                                    // After slashes become dashes, the first two parts are
                                    // swapped, so 08/15/1990 becomes 15-08-1990. A value with
                                    // fewer than three parts, such as a lone year or an empty
                                    // string, leaves birthday empty.
                                    String[] birthdayArray = birthdayOrig.replaceAll("/", "-").split("-");
                                    String birthday = "";
                                    if ( birthdayArray.length >= 3 )
                                    {
                                        birthday = birthdayArray[1]+"-"+birthdayArray[0]+"-"+birthdayArray[2];
                                    }
                                    if ( me.has( "picture" ) )
                                    {
                                        // is_silhouette is true for a default placeholder picture.
                                        // The URL is kept only for a real photo, and only when no
                                        // avatar file exists yet; checkLoginFB downloads it later.
                                        boolean isPicture = Boolean.parseBoolean( me.optJSONObject("picture").optJSONObject("data").optString("is_silhouette") );
                                        if ( !isPicture )
                                        {
                                            String fileName = "/avatar_"+username+".jpg";
                                            File f = new File(StorageHelper.getInternalStorageDirectory( context ) + fileName);
                                            if (!f.exists())
                                                Globalvariables.setFacebookAvatarUrl( me.optJSONObject("picture").optJSONObject("data").optString("url") );
                                        }
                                    }
                                    // The profile is written before any server call because
                                    // checkLoginFB reads these keys back as POST parameters. The
                                    // modified time is in seconds since the epoch.
                                    SharedPreferences.Editor editor = defaultSharedPrefs.edit();
                                    editor.putString( "profile_settings_name", me.optString( "first_name", "" ) );
                                    editor.putString( "profile_settings_surname", me.optString( "last_name", "" ) );
                                    editor.putString( "profile_settings_gender", me.optString( "gender", "" ) );
                                    editor.putString( "profile_settings_birthday", birthday );
                                    editor.putBoolean( "profile_settings_sent", true);
                                    editor.putLong( "profile_settings_modified", System.currentTimeMillis() / 1000L);
                                    // commit writes synchronously, so the values are stored before
                                    // checkEmailInServer runs.
                                    editor.commit();

                                    // Without an email no account check happens, and the flow ends
                                    // at the logout below.
                                    if( !email.isEmpty() ){
                                        try
                                        {
                                            checkEmailInServer( email, id );
                                        }
                                        catch ( Exception e )
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Clears the Facebook SDK login after its data has been
                                    // copied, on both the email and no-email paths.
                                    LoginManager.getInstance().logOut();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                     // picture.type(large) returns the picture object whose data.url and
                     // data.is_silhouette the callback reads.
                     parameters.putString("fields", "name,email,first_name,last_name,gender,timezone,birthday,picture.type(large)");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                // Errors are only logged; the user sees no message.
                Log.i("Facebook", "FacebookException" + exception);
            }
        });

    }

    /**
     * Runs after onCreateView, once authButton exists, to restyle it. The stock icon is scaled by
     * 1.45, so a 40 by 40 pixel icon gets 58 by 58 bounds. Padding comes from dimension resources,
     * with zero on the right.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);

        float zoomLevelOfStockFacebookIcon = 1.45f;
        Drawable facebookIcon = getResources().getDrawable(R.drawable.com_facebook_button_icon);

        facebookIcon.setBounds(0, 0, (int)(facebookIcon.getIntrinsicWidth() * zoomLevelOfStockFacebookIcon), (int)(facebookIcon.getIntrinsicHeight() * zoomLevelOfStockFacebookIcon));
        authButton.setCompoundDrawables(facebookIcon, null, null, null);
        authButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        authButton.setPadding(
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                0,
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the Facebook login result to callbackManager, which calls the callback registered
        // in initFacebookAuthButton.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the server whether email already belongs to an account, with a progress dialog shown
     * until the reply or an error. id is the Facebook user id, which becomes the login password.
     */
    protected void checkEmailInServer(final String email, final String id )
    {
        FragmentManager fm = getActivity().getFragmentManager();
        dialog = new ProgressDialog();
        dialog.show( fm, "loginDialog" );

        // Only the email is sent; the Facebook id stays on the device.
        Map<String,String>postparams = new HashMap<String, String>();
        postparams.put("email", email);

        VolleyRequestHelper request = new VolleyRequestHelper(Request.Method.POST,
                "https://data.winterapp.example/users/checkUser.php",
                postparams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse( JSONObject response_json )
                    {
                        // The dialog closes before parsing, so it goes away even when the reply is
                        // malformed.
                        if ( dialog != null && dialog.isVisible() ) dialog.dismiss();
                        String result = "";
                        String message = "";
                        String userName = "";
                        try
                        {
                            result = response_json.getString( "result" );
                            message = response_json.getString( "message" );

                            // success with notexists means there is no account, and error with
                            // alreadyexistsemail returns the existing username. Any other pair, or
                            // a missing key that throws, also leaves userName empty and so leads
                            // to registration.
                            if ( result.equals( "success" ) && message.equals( "notexists" ) )
                            {
                                userName = "";
                            }
                            else if ( result.equals( "error" ) && message.equals( "alreadyexistsemail" ) )
                            {
                                userName = response_json.getString( "username" );
                            }
                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }
                        // Both fields are set before branching: the registration arguments use
                        // password, and checkLoginFB posts both.
                        loginType = "facebook";
                        // The password is Base64 of the id's bytes in the default charset, so a
                        // given id yields the same password on each login.
                        password = Base64.encodeToString(id.getBytes(), Base64.DEFAULT);
                        if ( userName.isEmpty() )
                        {
                            // No known account: the reduced registration screen opens with the
                            // email and the derived password as pass, on the back stack.
                            RegisterUserReduced fragmentRegisterFacebook = new RegisterUserReduced();

                            Bundle bundle = new Bundle();
                            bundle.putString( "email", email );
                            bundle.putString( "pass", password );
                            fragmentRegisterFacebook.setArguments(bundle);

                            FragmentTransaction ft = getFragmentManager().beginTransaction();

                            ft.replace( R.id.main_container, fragmentRegisterFacebook, "fragmentRegisterFacebook" );
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                        else
                        {
                            // Extra profile info is sent only if the SENT_PREF flag is not already
                            // set in the default preferences.
                            if (!defaultSharedPrefs.getBoolean(ProfileHelper.SENT_PREF, false)) {
                                ProfileHelper.updateExtraInfo(username, defaultSharedPrefs, getActivity());
                            }
                            checkLoginFB( userName );
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError error )
                    {
                        // Shows the Volley error and closes the dialog; neither registration nor
                        // login follows.
                        Toast.makeText( getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                        Log.i("Facebook", "error: " + error.toString());
                        if ( dialog != null && dialog.isVisible() ) dialog.dismiss();
                    }
                }
        );

        // The timeout is 7500 ms, and retry rethrows the error. The first timeout or failure
        // therefore goes straight to the error listener, with no second attempt.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 7500;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        requestQueue.add(request);
    }

    /**
     * Logs in with the Facebook-derived credentials, relying on password and loginType set by
     * checkEmailInServer. It also sends the profile saved by the Graph callback.
     */
    public void checkLoginFB( final String userName )
    {
        Map<String,String>postparams = new HashMap<String, String>();
        postparams.put( "userid", userName);
        postparams.put( "password", password );
        postparams.put( "lang", Utils.getLang( getActivity() ) );
        postparams.put( "loginType", loginType );
        // AppId is the host app's package name.
        postparams.put( "AppId", getActivity().getPackageName() );

        //POST Params from profile
        postparams.put( "name", defaultSharedPrefs.getString( "profile_settings_name", "" ) );
        postparams.put( "surname", defaultSharedPrefs.getString( "profile_settings_surname", "" ) );
        postparams.put( "gender", defaultSharedPrefs.getString( "profile_settings_gender", "" ) );
        postparams.put( "birthday", defaultSharedPrefs.getString( "profile_settings_birthday", "" ) );

        FragmentManager fm = getActivity().getFragmentManager();
        dialog = new ProgressDialog();
        dialog.show( fm, "loginDialog" );

        VolleyRequestHelper request = new VolleyRequestHelper(Request.Method.POST,
                "https://data.winterapp.example/users/loginUserFB.php",
                postparams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse( JSONObject response_json )
                    {
                        if ( dialog != null && dialog.isVisible() ) dialog.dismiss();
                        String result = "";
                        try
                        {
                            result = response_json.getString("result");
                            // Only success and error are handled; any other result value does
                            // nothing after the dialog closes.
                            if ( result.equals("success") )
                            {
                                // The username field is set before the threads below, because they
                                // build the avatar file name from it.
                                username = response_json.getString("username");
                                //Guardem els preferences del user
                                SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance( context ).getEditor();
                                editor.putString( "username", username);
                                editor.putString( "sessionid", response_json.getString("sessionid") );
                                editor.putString( "fullname", response_json.getString("fullname") );
                                // The session id and full name are stored, and any stored password
                                // is removed.
                                editor.remove( "pass" );
                                editor.commit();

                                // Downloads the Facebook photo only when onCompleted kept a URL
                                // and no avatar file exists for this username. The download runs
                                // on a separate thread because it fetches over the network.
                                if ( !Globalvariables.getFacebookAvatarUrl().isEmpty() && !new File( StorageHelper.getInternalStorageDirectory( context ) + "/avatar_" + username + ".jpg" ).exists() )
                                {
                                    Thread thread = new Thread(new Runnable() {
                                        public void run() {
                                            Bitmap photoperfil = PhotoHelper.getBitmapFromUrlImage(Globalvariables.getFacebookAvatarUrl() );
                                            PhotoHelper.guardarImatgePerfil( photoperfil, StorageHelper.getInternalStorageDirectory(context), "/avatar_" + username + ".jpg" );
                                            HashMap<String, String> path = new HashMap<String, String>();
                                            long timestamp = System.currentTimeMillis() / 1000L;
                                            path.put("path", StorageHelper.getInternalStorageDirectory(context) + "/avatar_" + username + ".jpg");
                                            // Queues the saved file as an avatar upload, stamped
                                            // with the current time in seconds as a string.
                                            UploadQueue.getInstance().addOperation( activity, "avatar", path, timestamp+"" );
                                        }
                                    });
                                    thread.start();
                                }

                                // Fetches the registration id and sends it to the backend on a
                                // background thread.
                                Thread thread = new Thread(new Runnable() {
                                    public void run() {
                                        SkitudeApplication cloudThread = SkitudeApplication.getInstance();
                                        String regID = cloudThread.getRegistrationId( activity );
                                        SkitudeApplication.getInstance().sendRegistrationIdToBackend( regID );
                                    }
                                });
                                thread.start();

                                try
                                {
                                    if ( username.equals( response_json.getString("username") ) )
                                    {
                                        // After clearBackStack, MainActivity opens. finishAffinity
                                        // then closes this task's activities that share the
                                        // affinity, so Back cannot reach the welcome flow.
                                        Toast.makeText( getActivity(), getString( R.string.l_success ) + ", " + username, Toast.LENGTH_LONG).show();
                                        clearBackStack();
                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        startActivity(intent);
                                        getActivity().finishAffinity();
                                    }
                                }
                                catch ( JSONException e )
                                {
                                    e.printStackTrace();
                                }
                            }
                            else if ( result.equals( "error" ) )
                            {
                                // An error result shows an alert whose OK button only closes it.
                                AlertDialog.Builder adb=new AlertDialog.Builder( getActivity() );
                                adb.setTitle( R.string.lru_alerttitle );
                                adb.setMessage( getString( R.string.LERR_LOGINERROR ) );
                                adb.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }});
                                adb.show();
                            }

                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError error )
                    {
                        Toast.makeText( getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                        Log.i("Facebook", "error: " + error.toString());
                        if ( dialog != null && dialog.isVisible() ) dialog.dismiss();
                    }
                }
        );

        // Same 7500 ms timeout and no-retry policy as in checkEmailInServer.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 7500;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        requestQueue.add(request);
    }

    /**
     * Presents this framework fragment to the LoginButton as a support Fragment. Launches and
     * results are forwarded to nativeFragment, so the login result reaches
     * CoorpWelcome.onActivityResult.
     */
    @SuppressLint("ValidFragment")
    public class NativeFragmentWrapper extends Fragment {

        private final android.app.Fragment nativeFragment;

        public NativeFragmentWrapper(android.app.Fragment fragment) {
            nativeFragment = fragment;
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            nativeFragment.startActivityForResult(intent, requestCode);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            nativeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
