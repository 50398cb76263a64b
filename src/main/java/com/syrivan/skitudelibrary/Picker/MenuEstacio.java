/*
 * Builds a resort profile screen as a fragment. It inflates one cached view, checks which tables
 * exist in the RTDATA and app-data databases, and shows or hides a grid of buttons. Each button
 * opens another fragment in R.id.main_container and adds a back-stack entry. updateData sets the
 * exist flags, starts one cursor loader for each available source and then calls
 * carregarInterficie, which wires the buttons from those flags. The loaders later deliver rows to
 * onLoadFinished, whose handlers overwrite visibility, labels, images and listeners with what the
 * queries return. Fields such as the flags, URLs, coordinates and app-link strings are shared
 * between these handlers and the click listeners, which read them at click time.
 */
package com.syrivan.skitudelibrary.Picker;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.AppInfo;
import com.syrivan.skitudelibrary.Challenges.Challenges;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperFavResorts;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Images.StaticMapOnline;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Media.WebcamsList;
import com.syrivan.skitudelibrary.Meteo.Meteo;
import com.syrivan.skitudelibrary.POIs.Instalations;
import com.syrivan.skitudelibrary.POIs.PoisFragment;
import com.syrivan.skitudelibrary.Promos.PromosList;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Rankings.Rankings;
import com.syrivan.skitudelibrary.ResortsConditions.ResortConditions;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.syrivan.skitudelibrary.WebviewGeneral;
import com.bumptech.glide.Glide;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.wooplr.spotlight.SpotlightView;

import java.util.Date;

public class MenuEstacio extends SkitudeFragment implements LoaderManager.LoaderCallbacks<Cursor>{
  
    // Loader IDs
    private static final  int RESORT_CONDITIONS_ID = 1;
    /**
     * Each ID picks both the query in onCreateLoader and the handler in onLoadFinished, so every
     * value must stay distinct. WEBCAMS_TYPE_ID has a case in both switches, but neither case
     * builds a query nor reads rows.
     */
    private static final int METEO_ID = 2;
    private static final  int METADATA_ID = 4;
    private static final  int RESORT_COORDINATES_ID = 6;
    private static final  int URLS_ID = 7;
    private static final int CHRONO_ROUTES_ID = 9;
    private static final int PAPERMAP_TYPE_ID = 10;
    private static final int WEBCAMS_TYPE_ID = 5;

    // Booleans Button Show/Hide
    private boolean existResortSlopes=false;
    /**
     * updateData fills these flags from table existence, and carregarInterficie reads them to
     * choose button visibility. existResortConditions and existResortSlopes are read again when
     * the Metadata rows arrive.
     */
    private boolean existWeather = false;
    private boolean existShops = false;
    private boolean existPromos = false;
    private boolean existWebcams = false;
    private boolean existPaperMap = false;
    /**
     * Only getChronoRoutes sets this flag. On the first build it is still false, so the chrono
     * routes button starts hidden and appears only once the skitude_challenges query returns a
     * row.
     */
    private boolean existChronoRoutes=false;
    private boolean existResortConditions = false;
    /**
     * Set only while handling the snow_conditions_updated Metadata row. It is true when that
     * timestamp is non-empty, non-zero and less than 14 days old.
     */
    private boolean haveRecentConditions = false;
    /**
     * Set to true when getUrlsInfo meets the matching url key. Nothing in this class sets them
     * back to false.
     */
    private boolean showShop= false;
    private boolean showForfaits= false;

    // Urls
    private String shopUrl="";
    /**
     * The click listeners read both URLs when the button is pressed, so they open the last value
     * the urls query stored.
     */
    private String forfaitsUrl="";

    // Variables Resort info's
    private double resortLat = 0;
    /**
     * Filled from the Resorts_data row. A latitude of 0 is taken as "no location" and hides the
     * directions button.
     */
    private double resortLon = 0;
    /**
     * Drawable resource id found by getIdentifier. A value of 0 means no drawable matched, and
     * setMeteoInterface then leaves the weather image unchanged.
     */
    private int weatherSymbolRes;
    /**
     * Stays empty until a resort_opening_status row is read. "open" and "closed" each get a label
     * and a colour, null hides the label, and any other value leaves the label as the layout has
     * it.
     */
    private String openingStatus = "";

    // Vars app download link
    private String appLinkName="";
    /**
     * These three fields come from separate Metadata rows that are read in table order. The
     * download title uses appLinkName as it stands when the app_link_id_certificados row is
     * handled, so a name row that comes later does not reach the title. The click listener reads
     * appLinkAndroid at click time, so the position of that row does not matter.
     */
    private String appLinkAndroid="";
    private String appLinkIdCertificados="";

    // Generic vars
    private View vista;
    /**
     * Mirrors the stored favourite state for the current resort. setFavButton reloads it from the
     * favourites database, and the favourite click flips it before writing.
     */
    private boolean favButtonOn;

    /**
     * Logs the screen name to analytics once per fragment instance. It then calls
     * getResortMetadata on the shared RTDATA helper before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScreenNameToAnalytics("Menu - Resort Profile");
        DataBaseHelperSkitudeRTDATA skitudeAppData = DataBaseHelperSkitudeRTDATA.getInstance(activity);
        skitudeAppData.getResortMetadata();
    }
    /**
     * Inflates the layout and runs updateData only while vista is null. Later calls, such as
     * returning from the back stack, reuse the same view and start no loader. The title is reset
     * on every call from the nameResort preference, which falls back to "-".
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(vista == null) {
            vista = inflater.inflate(R.layout.menu_estacio, container, false);
            updateData();
        }
        String resortName= SharedPreferencesHelper.getInstance(context).getString("nameResort","-");
        activity.setTitle(resortName);
        return vista;
    }
    /**
     * The resort-search action is added only when the app_type string resource matches the checked
     * value; otherwise this method adds no items. The action is a plain ImageView with 50, 100, 50
     * and 0 pixel margins, used as the custom action view of a new menu item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,final MenuInflater inflater) {
        if(getString(R.string.app_type).equals("Skitude")) {
            inflater.inflate(R.menu.picker_search, menu);
            ImageView searchImage = new ImageView(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(50, 100, 50, 0);
            searchImage.setLayoutParams(lp);
            searchImage.setImageResource(R.drawable.ic_resort_selector);
            searchImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The legal_name resource chooses between the tabbed picker and a station
                    // picker limited to the country id in the pais_id resource. That resource must
                    // hold an integer, or parseInt throws NumberFormatException. Both fragments
                    // are added under the tag fragmentPickerTabs.
                    if (getString(R.string.legal_name).equals("Skitude")) {
                        PickerTabs fragmentPickerTabs = new PickerTabs();
                        mainFM.beginTransaction().replace(R.id.main_container, fragmentPickerTabs, "fragmentPickerTabs").addToBackStack(null).commit();

                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("paisId", Integer.parseInt(getString(R.string.pais_id)));
                        PickerEstacions fragmentPickerEstacions = new PickerEstacions();
                        fragmentPickerEstacions.setArguments(bundle);
                        mainFM.beginTransaction().replace(R.id.main_container, fragmentPickerEstacions, "fragmentPickerTabs").addToBackStack(null).commit();
                    }
                }
            });
            // Item id 5 gets showAsAction 2, which is the value of MenuItem.SHOW_AS_ACTION_ALWAYS.
            // This keeps the search icon in the action bar instead of the overflow menu.
            MenuItem searchResortItem = menu.add(0, 5, 0, R.string.LAB_TITLE_SEARCH);
            searchResortItem.setActionView(searchImage);
            MenuItemCompat.setShowAsAction(searchResortItem, 2);
            final View searchView = searchResortItem.getActionView();

            // The tutorial is posted to the main thread 500 ms later. The getActivity check skips
            // it if the fragment was detached during that delay.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        showIntro(searchView, "pickerTutorial", getString(R.string.LAB_SEARCH_RESORTS), getString(R.string.LAB_TUTORIAL_CHANGE_RESORT));
                    }
                }
            }, 500);
        }
    }
    /**
     * Checks which data tables exist, starts the matching loaders and builds the interface.
     */
    private void updateData(){
        // Every flag is read from the current database contents. A second call after a refresh
        // therefore picks up tables that appeared or disappeared.
        final DataBaseHelperSkitudeRTDATA skitudeRTDATA = DataBaseHelperSkitudeRTDATA.getInstance(activity);
        final DataBaseHelperAppData skitudeAppData = DataBaseHelperAppData.getInstance(activity);
        existResortConditions= skitudeRTDATA.existTableInRTDATA("SnowReportDyn");
        existResortSlopes= skitudeRTDATA.existTableInRTDATA("ResortSlopes");
        existWeather= skitudeRTDATA.existTableInRTDATA("Weather");
        existWebcams= skitudeRTDATA.existTableInRTDATA("webcams");
        existShops= skitudeRTDATA.existTableInRTDATA("shops");
        existPromos= skitudeRTDATA.existTableInRTDATA("promos");
        existPaperMap= skitudeRTDATA.existTableInRTDATA("slope_plans");

        // initLoader runs each query in the background, so results reach onLoadFinished only after
        // carregarInterficie has drawn the buttons from the flags. Metadata, urls and
        // skitude_challenges have no flag here, so their buttons change only when those rows
        // arrive.
        if(skitudeRTDATA.existTableInRTDATA("Metadata")){
            getLoaderManager().initLoader(METADATA_ID,null,this);
        }
        // The coordinates query always runs, whatever tables exist. Its table is in the separate
        // skitude data database, and it supplies the name, location, avatar and cover.
        getLoaderManager().initLoader(RESORT_COORDINATES_ID,null,this);
        if(existResortConditions){
            getLoaderManager().initLoader(RESORT_CONDITIONS_ID,null,this);
        }
        if(existWeather){
            getLoaderManager().initLoader(METEO_ID,null,this);
        }
        if(existWebcams){
            getLoaderManager().initLoader(WEBCAMS_TYPE_ID,null,this);
        }
        if(existPaperMap){
            getLoaderManager().initLoader(PAPERMAP_TYPE_ID,null,this);
        }
        if(skitudeRTDATA.existTableInRTDATA("urls")){
            getLoaderManager().initLoader(URLS_ID,null,this);
        }
        if(skitudeAppData.existTableInAppData("skitude_challenges")){
            getLoaderManager().initLoader(CHRONO_ROUTES_ID,null,this);
        }
        // carregarInterficie reads the flags set above, so it must run after them. The cast
        // requires the host activity to be a MainActivity, or it throws ClassCastException.
        carregarInterficie();
        MainActivity mainActivity_skitude = (MainActivity)getActivity();
        mainActivity_skitude.loadResort();


    }
    /**
     * Glide loads the avatar URL. When the value is null or empty, as it is when the avatar column
     * is missing, the bundled image_resort drawable is used instead.
     */
    private void setResortAvatar(String resortAvatar){
        ImageView icon1 = (ImageView) vista.findViewById(R.id.avatar_image);
        if(resortAvatar != null && !resortAvatar.isEmpty()){
            Glide.with(this).load(resortAvatar).into(icon1);
        }else{
            Glide.with(this).load(R.drawable.image_resort).into(icon1);
        }
    }
    /**
     * Uses the same fallback rule as the avatar. Only a remote cover switches the view to FIT_XY,
     * which stretches it to the view bounds. The bundled cover_std keeps the scale type set in the
     * layout.
     */
    private void setResortCover(String resortCover){
        ImageView icon1 =(ImageView) vista.findViewById(R.id.cover_image);
        if(resortCover != null && !resortCover.isEmpty()){
            Glide.with(this).load(resortCover).into(icon1);
            icon1.setScaleType(ImageView.ScaleType.FIT_XY);
        }else {
            Glide.with(this).load(R.drawable.cover_std).into(icon1);
        }
    }
    /**
     * Draws the part of the screen that depends only on the exist flags and preferences, and
     * attaches every click listener that does not wait for loader results. It runs again after
     * each refresh, which sets every listener anew on the same views. Buttons hidden here can
     * still be shown later by the loader handlers, and shown ones can be hidden by them.
     */
    public void carregarInterficie() {
        setFavButton();
        TextView resortname = (TextView) vista.findViewById(R.id.name_resort);
        String resortName= SharedPreferencesHelper.getInstance(context).getString("nameResort","-");
        resortname.setText(resortName);
        activity.setTitle(resortName);
        // The refresh needs a network check at click time. Without a connection only a toast
        // appears, and the databases and the screen stay as they are.
        LinearLayout buttonRefreshBBDD = (LinearLayout) vista.findViewById(R.id.layout_refresh);
        buttonRefreshBBDD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (Utils.isInternetActive(getActivity())) {
                    // Reloads the RTDATA and dynamic POI databases off the main thread, then
                    // rebuilds the screen through updateData. The rebuild is skipped if the screen
                    // has left its activity by the time the task ends.
                    new AsyncTask<Integer, Integer, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            // The spinner takes the place of the refresh icon until onPostExecute
                            // swaps them back.
                            vista.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                            vista.findViewById(R.id.imageView_refresh).setVisibility(View.INVISIBLE);
                        }

                        @Override
                        protected Boolean doInBackground(Integer... string) {

                            //Carreguem les db's
                            DataBaseHelperSkitudeRTDATA.getInstance(activity).unzipDB(activity);
                            // Both databases are reloaded one after the other on the worker
                            // thread. doInBackground always returns true, so onPostExecute does
                            // not branch on the result.
                            DataBaseHelperSkitudePois_Dynamic.getInstance(activity).unzipDB(activity);
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // Checking vista and isAdded prevents touching views or starting
                            // loaders from a fragment that is no longer attached. updateData then
                            // reruns every table check and loader against the reloaded data.
                            if (vista != null && isAdded()) {
                                vista.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                vista.findViewById(R.id.imageView_refresh).setVisibility(View.VISIBLE);
                                updateData();
                            }
                        }
                    }.execute();
                } else {
                    Toast.makeText(getActivity(), R.string.ERR_NO_INTERNET, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Visibility comes from existChronoRoutes, which holds the last skitude_challenges result.
        // getChronoRoutes also sets this button directly when its query returns.
        LinearLayout btnChronoRoutes = (LinearLayout) vista.findViewById(R.id.button_chrono_routes);
        btnChronoRoutes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Bundle challengeBundle = new Bundle();
                // The title joins the localised label and the resort name with one space. The
                // types value keeps its single quotes as part of the string handed to Challenges;
                // the challenges button below passes no types entry at all.
                challengeBundle.putString("title", getString(R.string.LAB_RUTES_CRONOMETRADES_SHORT_TITLE) + " " + SharedPreferencesHelper.getInstance(context).getString("nameResort",""));
                challengeBundle.putString("userName","");
                challengeBundle.putString("types","'skimo'");
                challengeBundle.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
                challengeBundle.putString("screenName", "Gamification - Timed routes List");

                Challenges fragmentChallenges = new Challenges();
                fragmentChallenges.setArguments(challengeBundle);
                FragmentTransaction ft = mainFM.beginTransaction();
                ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        if(existChronoRoutes){
            btnChronoRoutes.setVisibility(View.VISIBLE);
        }else {
            btnChronoRoutes.setVisibility(View.GONE);
        }
        // Always visible. It opens the same Challenges fragment as the chrono routes button, but
        // without a types entry and under a different screen name.
        LinearLayout btnChallenges = (LinearLayout) vista.findViewById(R.id.button_challenges);
        btnChallenges.setVisibility(View.VISIBLE);
        btnChallenges.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Bundle challengeBundle = new Bundle();
                challengeBundle.putString("title", getString(R.string.LAB_CHALLENGES_TITLE) + " " + SharedPreferencesHelper.getInstance(context).getString("nameResort",""));
                challengeBundle.putString("userName","");
                challengeBundle.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
                challengeBundle.putString("screenName", "Gamification - Challenge List");

                Challenges fragmentChallenges = new Challenges();
                fragmentChallenges.setArguments(challengeBundle);
                FragmentTransaction ft = mainFM.beginTransaction();
                ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Without a Weather table the button is hidden and gets no listener.
        LinearLayout btnMeteo = (LinearLayout) vista.findViewById(R.id.button_meteo);
        if (existWeather) {
            btnMeteo.setVisibility(View.VISIBLE);
            btnMeteo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Meteo fragmentMeteo = new Meteo();
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentMeteo);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        } else {
            btnMeteo.setVisibility(View.GONE);
        }

        // Webcams have no loader work. The button depends only on the webcams table existing, and
        // setWebcamsInterface attaches its listener.
        if (existWebcams) {
            vista.findViewById(R.id.button_webcams).setVisibility(View.VISIBLE);
            setWebcamsInterface();
        } else {
            vista.findViewById(R.id.button_webcams).setVisibility(View.GONE);
        }

        // The button is shown early from the table flag. getPaperMap can hide it again once the
        // query shows no usable map url.
        if (existPaperMap) {
            vista.findViewById(R.id.button_papermap).setVisibility(View.VISIBLE);
            setPaperMapInterface();
        } else {
            vista.findViewById(R.id.button_papermap).setVisibility(View.GONE);
        }

        // The points-of-interest map is always offered. It opens filtered, at zoom 14 and position
        // 1, with the map view label as its title.
        LinearLayout buttonPois = (LinearLayout) vista.findViewById(R.id.button_pois);
        buttonPois.setVisibility(View.VISIBLE);
        buttonPois.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("filterPois", true);
                bundle.putInt("zoom", 14);
                bundle.putInt("position", 1);
                bundle.putString("title", getActivity().getString(R.string.SN_labMapView));
                PoisFragment fragmentPois = new PoisFragment();
                fragmentPois.setArguments(bundle);
                FragmentTransaction ft = mainFM.beginTransaction();
                ft.replace(R.id.main_container, fragmentPois, "fragmentPois");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Opens the same PoisFragment, this time filtered to shops and starting on tab 1. Without
        // a shops table the button is hidden and gets no listener.
        LinearLayout btnServices = (LinearLayout) vista.findViewById(R.id.button_establiments);
        if (existShops) {
            btnServices.setVisibility(View.VISIBLE);
            vista.findViewById(R.id.button_establiments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("filterShops", true);
                    bundle.putInt("selectedTab", 1);
                    bundle.putInt("position", 1);
                    PoisFragment fragmentPoisFragment = new PoisFragment();
                    fragmentPoisFragment.setArguments(bundle);
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPoisFragment, "fragmentPoisFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }else{
            btnServices.setVisibility(View.GONE);
        }

        // Promotions follow the same pattern: the button is shown and gets a listener only when
        // the promos table exists.
        LinearLayout btnPromos = (LinearLayout) vista.findViewById(R.id.button_promos);
        if(existPromos){
            btnPromos.setVisibility(View.VISIBLE);
            btnPromos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    PromosList fragmentPromocions_list = new PromosList();
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPromocions_list, "fragmentPromocions_list");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }else{
            btnPromos.setVisibility(View.GONE);
        }

        // Toggling a favourite needs a network connection and a stored username. Without a
        // username the login-required toast is shown instead, and nothing is written.
        vista.findViewById(R.id.ImageView_favourite).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if(Utils.isInternetActive(getActivity())) {
                    String username = SharedPreferencesHelper.getInstance(context).getString("username","");
                    if (!username.isEmpty()) {
                        // Reads the same preference key again, which yields the same value already
                        // held in username.
                        username = SharedPreferencesHelper.getInstance(context).getString("username","");
                        // Flips the local state and writes it to the favourites database.
                        // setFavButton then reloads the state from that database, so the icon
                        // shows what was stored rather than just the flipped flag.
                        favButtonOn = favButtonOn ? false : true;
                        DataBaseHelperFavResorts.getInstance(context).setFavorite(favButtonOn,Globalvariables.getIdResort(), username, getActivity());
                        setFavButton();
                        // Synchronisation runs on a plain background thread whose result is not
                        // handled. The icon has already been updated from the local database
                        // before the thread starts.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                // Sync favourites
                                DataBaseHelperFavResorts.getInstance(context).favoritesSync(context);
                            }
                        };
                        thread.start();
                    } else {
                        Toast.makeText(getActivity(), R.string.SN_alrt_loginReqTitle, Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(getActivity(), R.string.ERR_NO_INTERNET, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Always visible. It opens the app information screen without any arguments.
        LinearLayout btnDatos = (LinearLayout) vista.findViewById(R.id.button_appinfo);
        btnDatos.setVisibility(View.VISIBLE);
        btnDatos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AppInfo fragmentAppInfo = new AppInfo();
                FragmentTransaction ft = mainFM.beginTransaction();
                ft.replace(R.id.main_container, fragmentAppInfo);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        // This listener lasts only until getResortCoordinatesInfo runs. That method replaces it
        // with startHowToGet when a latitude is present, or hides the button when the latitude is
        // 0.
        LinearLayout buttonHowToGet = (LinearLayout) vista.findViewById(R.id.button_goto);
        buttonHowToGet.setVisibility(View.VISIBLE);
        buttonHowToGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The coordinates come from the preferences written by getResortCoordinatesInfo,
                // and default to "0.0", which fails the check below. A non-numeric stored value
                // makes Double.valueOf throw NumberFormatException.
                double lat = Double.valueOf( SharedPreferencesHelper.getInstance(context).getString("resortLat", "0.0"));
                double lon = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLng", "0.0"));

                // Both values must be non-zero. For example, lat 42.5 and lon 1.5 build the query
                // 42.5,1.5 for Google Maps navigation.
                if (lat != 0 && lon != 0) {
                    String location = lat + "," + lon;
                    // Navigation uses Google Maps when it is installed. Otherwise the Play Store
                    // page for it opens, and NO_HISTORY stops that screen from staying in the
                    // activity stack after the user leaves it.
                    if (Utils.isGoogleMapsInstalled(getActivity())) {
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("google.navigation:q=" + location));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(i);
                    } else {
                        // Launch market.
                        Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.android.apps.maps"));
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(marketIntent);
                    }
                }else{
                    Toast.makeText(getActivity(), R.string.SN_UNVAILABLE, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Looks up the favourite state for the global resort id and the stored username, which may be
     * empty, and sets the matching icon. getActivity must be non-null when this runs, because its
     * application context is passed to the lookup.
     */
    private void setFavButton() {
        ImageView btn_fav = (ImageView) vista.findViewById(R.id.ImageView_favourite);
        String username = SharedPreferencesHelper.getInstance(context).getString("username","");
        favButtonOn = DataBaseHelperFavResorts.getInstance(context).isfavorite(Globalvariables.getIdResort(), username, getActivity().getApplicationContext());
        if (favButtonOn) {
            btn_fav.setImageDrawable(getResources().getDrawable(R.drawable.icon_list_favourite_yes));
        } else {
            btn_fav.setImageDrawable(getResources().getDrawable(R.drawable.icon_list_favourite_no));
        }
    }

    // Loader callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns a cwac SQLiteCursorLoader that runs the chosen SQL in the background on the
        // matching database helper. Resorts_data is read from the skitude data database,
        // skitude_challenges from app data, and every other table from RTDATA. For
        // WEBCAMS_TYPE_ID, or any id not listed, loader stays null and null is returned.
        String sqlStatement;
        SQLiteCursorLoader loader = null;
        final DataBaseHelperSkitudeData skitudeDataDB=DataBaseHelperSkitudeData.getInstance(getActivity().getApplicationContext());
        final DataBaseHelperSkitudeRTDATA skitudeRTDATA=DataBaseHelperSkitudeRTDATA.getInstance(getActivity());
        final DataBaseHelperAppData skitudeAppData=DataBaseHelperAppData.getInstance(getActivity());
        switch (id){
            case RESORT_CONDITIONS_ID:
                // Fetches only six snow report keys, ordered by layout_order.
                // getResortConditionsInfo uses only resort_opening_status among them.
                sqlStatement="select key, value from SnowReportDyn where key = 'min_snow' OR  key = 'max_snow' OR key = 'snow_type' OR key = 'percent_skiable' OR key = 'snow_depth' OR key = 'resort_opening_status' ORDER BY layout_order ASC";
                loader=new SQLiteCursorLoader(getActivity(),skitudeRTDATA,sqlStatement,null);
                break;
            case METEO_ID:
                // Rows come in ascending date order, and getMeteoInfo then picks the one whose
                // date is closest to now.
                sqlStatement="SELECT * FROM Weather WHERE Resort_idResort = "+Globalvariables.getIdResort()+" order by date asc ";
                loader=new SQLiteCursorLoader(getActivity(),skitudeRTDATA,sqlStatement,null);
                break;
            case METADATA_ID:
                sqlStatement="SELECT * FROM Metadata";
                loader=new SQLiteCursorLoader(getActivity(),skitudeRTDATA,sqlStatement,null);
                break;
            case RESORT_COORDINATES_ID:
                // Selects this resort's row by _id, using the resort id held in Globalvariables.
                sqlStatement="SELECT * from Resorts_data where _id = "+Globalvariables.getIdResort();
                loader=new SQLiteCursorLoader(getActivity(),skitudeDataDB,sqlStatement,null);
                break;
            case URLS_ID:
                // Reads only the rows for the language code that Utils.getLang returns.
                sqlStatement="SELECT * FROM urls WHERE language = '" +Utils.getLang(activity) + "'";
                loader=new SQLiteCursorLoader(getActivity(),skitudeRTDATA,sqlStatement,null);
                break;
            case CHRONO_ROUTES_ID:
                // Only the number of rows matters: any skimo challenge for this resort makes the
                // chrono routes button visible.
                sqlStatement="select id FROM skitude_challenges WHERE type = 'skimo' AND id_resort = "+Globalvariables.getIdResort();
                loader=new SQLiteCursorLoader(getActivity(),skitudeAppData,sqlStatement,null);
                break;
            case PAPERMAP_TYPE_ID:
                // Uses the wintermap key, the same key the paper map click passes to
                // StaticMapOnline.
                sqlStatement=QueryHelper.getMapFromSlopePlansWithKey("wintermap");
                loader=new SQLiteCursorLoader(getActivity(),skitudeRTDATA, sqlStatement,null);
                break;
            case WEBCAMS_TYPE_ID:
                break;
        }
        return loader;
    }

    /**
     * Dispatches on the loader id. A reader copies cursor values into fields, and for some ids a
     * setter then updates the views. Each loader is destroyed after its single delivery, so the
     * next initLoader with that id, after a refresh, builds a new loader and queries again instead
     * of returning the old cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()){
            case RESORT_CONDITIONS_ID:
                getResortConditionsInfo(data);
                setResortConditionsInterface();
                getLoaderManager().destroyLoader(RESORT_CONDITIONS_ID);
                break;
            case METEO_ID:
                getMeteoInfo(data);
                setMeteoInterface();
                getLoaderManager().destroyLoader(METEO_ID);
                break;
            case METADATA_ID:
                getDbUpdateInfo(data);
                getLoaderManager().destroyLoader(METADATA_ID);
                break;
            case RESORT_COORDINATES_ID:
                getResortCoordinatesInfo(data);
                getLoaderManager().destroyLoader(RESORT_COORDINATES_ID);
                break;
            case URLS_ID:
                getUrlsInfo(data);
                setUrlsInterface();
                getLoaderManager().destroyLoader(URLS_ID);
                break;
            case CHRONO_ROUTES_ID:
                getChronoRoutes(data);
                getLoaderManager().destroyLoader(CHRONO_ROUTES_ID);
                break;
            case PAPERMAP_TYPE_ID:
                getPaperMap(data);
                getLoaderManager().destroyLoader(PAPERMAP_TYPE_ID);
                break;
            case WEBCAMS_TYPE_ID:
                break;
        }
    }

    /**
     * Nothing to release here. None of the handlers keeps a reference to the cursor after
     * onLoadFinished returns.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * A count above zero shows the button, and zero hides it. The flag is stored so that a later
     * carregarInterficie pass keeps the same visibility.
     */
    private void getChronoRoutes(final Cursor data){
        if (data.getCount()>0){
            existChronoRoutes = true;
            vista.findViewById(R.id.button_chrono_routes).setVisibility(View.VISIBLE);

        }else{
            existChronoRoutes = false;
            vista.findViewById(R.id.button_chrono_routes).setVisibility(View.GONE);
        }
    }
    /**
     * Starts from hidden and shows the button only when the first row has a non-empty url. If the
     * url column is missing, getColumnIndex returns -1 and reading it throws
     * IllegalStateException; the catch swallows it, so the button stays hidden.
     */
    private void getPaperMap(final Cursor data) {
        existPaperMap = false;
        vista.findViewById(R.id.button_papermap).setVisibility(View.GONE);
        if (data.getCount() > 0) {
            data.moveToFirst();
            String url;
            try {
                url = data.getString(data.getColumnIndex("url"));
                if (url != null && !url.isEmpty()) {
                    existPaperMap = true;
                    vista.findViewById(R.id.button_papermap).setVisibility(View.VISIBLE);
                    setPaperMapInterface();
                }
            }catch(IllegalStateException e){

            }
        }
    }
    /**
     * Scans from the first row for resort_opening_status and copies its value. The counter starts
     * at 6 and drops only on a matching row, so the scan ends at the last row or after the sixth
     * match. When several rows match, the last one read wins. An empty cursor leaves openingStatus
     * as it was.
     */
    private void getResortConditionsInfo(final Cursor data) {
        if (data.getCount() > 0) {
            data.moveToFirst();
            int item = 6;
            do {

                if (data.getString(0).equalsIgnoreCase("resort_opening_status")) {
                    openingStatus = data.getString(1);
                    item--;
                }
            } while (data.moveToNext() && item > 0);
        }
    }
    /**
     * A NULL in the value column makes openingStatus null, and that hides the label. "open" and
     * "closed" each set localised text and a fixed background colour.
     */
    private void setResortConditionsInterface(){
        TextView obertura = (TextView) vista.findViewById(R.id.textViewObertura);

        if(openingStatus != null) {
            if (openingStatus.equals("open")) {
                obertura.setText(getResources().getString(R.string.SN_L_open));
                obertura.setBackgroundColor(Color.parseColor("#39b54a"));
            } else if (openingStatus.equals("closed")) {
                obertura.setText(getResources().getString(R.string.SN_L_closed));
                obertura.setBackgroundColor(Color.parseColor("#ed1c24"));
            }
        }else{
            obertura.setVisibility(View.GONE);
        }
    }
    /**
     * Walks the rows with moveToNext, which reaches the first row only while the cursor still sits
     * before it. It keeps the index of the smallest absolute gap between a row's date and the
     * current Unix time in seconds. For example, with now at 1000 and dates 900, 1100 and 1500,
     * the gaps are 100, 100 and 500; the strict less-than keeps index 0, so a tie goes to the
     * earlier row.
     */
    private int getMeteoInfo(Cursor data){
        long timestampActual = System.currentTimeMillis() / 1000;
        long distanciaMesProper = Long.MAX_VALUE;
        long distancia = Long.MAX_VALUE;
        int indexMesProper = -1;
        int i = 0;
        while(data.moveToNext()) {
            int date = data.getInt(data.getColumnIndex("date"));
            distancia = Math.abs(date - timestampActual);
            if(distancia < distanciaMesProper){
                indexMesProper = i;
                distanciaMesProper = distancia;
            }
            i++;
        }
        // distancia holds the gap of the last row read, so it stays Long.MAX_VALUE only when no
        // row was read. In that case weatherSymbolRes keeps its earlier value and is returned
        // unchanged.
        if(distancia <  Long.MAX_VALUE) {
            data.moveToPosition(indexMesProper);
            if (!data.isAfterLast()) {
                // Strips the .png suffix and looks the name up as a drawable in this package. For
                // example, a value of cloudy.png looks for a drawable named cloudy. getIdentifier
                // returns 0 when no such drawable exists.
                String weatherSymbol = data.getString(data.getColumnIndex("weatherSymbol")).replace(".png", "");
                weatherSymbolRes = getResources().getIdentifier(weatherSymbol, "drawable", getActivity().getPackageName());
            }
        }
        return weatherSymbolRes;
    }
    /**
     * Leaves the layout's image in place when no drawable id was found.
     */
    private void setMeteoInterface(){
        ImageView meteo = (ImageView) vista.findViewById(R.id.imatgetemps);
        if (weatherSymbolRes != 0) {
            Drawable meteoimg = getResources().getDrawable(weatherSymbolRes);
            meteo.setImageDrawable(meteoimg);
        }
    }
    /**
     * Reads key/value rows and uses only the shop and forfaits keys; other keys are skipped. When
     * a key appears more than once, the last row wins. An empty cursor sets nothing.
     */
    private void getUrlsInfo(Cursor data){
        if(data.getCount()>0) {
            data.moveToFirst();
            do {
                String urlKey = data.getString(data.getColumnIndex("key"));
                switch (urlKey) {
                    case "skitude_app_shop":
                        shopUrl = data.getString(data.getColumnIndex("value"));
                        showShop = true;
                        break;
                    case "skitude_apps_forfaits":
                        forfaitsUrl = data.getString(data.getColumnIndex("value"));
                        showForfaits = true;
                        break;
                }
            }while(data.moveToNext());
        }
    }
    /**
     * Both buttons check for a network connection at click time. They pass the URL held in the
     * field at that moment to a WebviewGeneral fragment.
     */
    private void setUrlsInterface(){
        LinearLayout btnShop = (LinearLayout) vista.findViewById(R.id.button_shop);
        if(showShop) {
            btnShop.setVisibility(View.VISIBLE);
            btnShop.setOnClickListener(new View.OnClickListener(){
                public void onClick(View arg0) {
                    if (Utils.isInternetActive(getActivity())) {
                        Bundle bundleShop = new Bundle();
                        bundleShop.putString("title",getString(R.string.LAB_SHOP));
                        bundleShop.putString("url",shopUrl);
                        bundleShop.putString("screenName", "External - Resort Shop");
                        WebviewGeneral fragmentStore = new WebviewGeneral();
                        fragmentStore.setArguments(bundleShop);
                        FragmentTransaction ft = mainFM.beginTransaction();
                        ft.replace(R.id.main_container, fragmentStore,"fragmentStore");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{
            btnShop.setVisibility(View.GONE);
        }
        LinearLayout btnForfaits = (LinearLayout) vista.findViewById(R.id.button_forfaits);
        if(showForfaits) {
            btnForfaits.setVisibility(View.VISIBLE);
            btnForfaits.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if (Utils.isInternetActive(getActivity())) {
                        Bundle bundleShop = new Bundle();
                        bundleShop.putString("title",getString(R.string.NPY_LAB_FORFAITS));
                        bundleShop.putString("url",forfaitsUrl);
                        bundleShop.putString("screenName", "External - Forfets");
                        WebviewGeneral fragmentForfaits = new WebviewGeneral();
                        fragmentForfaits.setArguments(bundleShop);
                        FragmentTransaction ft = mainFM.beginTransaction();
                        ft.replace(R.id.main_container, fragmentForfaits,"fragmentForfaits");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{
            btnForfaits.setVisibility(View.GONE);
        }
    }
    /**
     * Requires a network connection at click time. WebcamsList is created through its newInstance
     * factory with the localised webcams title.
     */
    private void setWebcamsInterface(){
        vista.findViewById(R.id.button_webcams).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (Utils.isInternetActive(getActivity())) {
                    WebcamsList fragmentWebcamsList = WebcamsList.newInstance(getString(R.string.LAB_WEBCAMS));
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentWebcamsList,"fragmentWebcamsList");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Toast.makeText(getActivity(), R.string.ERR_NO_INTERNET, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Attaches the paper map click, which opens StaticMapOnline with the wintermap key. It is
     * called from both carregarInterficie and getPaperMap, and each call replaces the previous
     * listener.
     */
    private void setPaperMapInterface() {

        LinearLayout layout = (LinearLayout) vista.findViewById(R.id.button_papermap);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentTransaction ft = mainFM.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("key", "wintermap");
                bundle.putString("title", getString(R.string.LAB_PAPERMAP));
                StaticMapOnline fragmentSlopesPaperMap = new StaticMapOnline();

                fragmentSlopesPaperMap.setArguments(bundle);
                ft.replace(R.id.main_container, fragmentSlopesPaperMap, "fragmentSlopesPaperMap");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * Walks every Metadata key/value row and acts on each known key; other keys fall to the
     * default case and are ignored. Several keys set visibility and attach listeners, so those
     * buttons change only when the Metadata table exists and its loader runs.
     */
    private void getDbUpdateInfo(final Cursor data) {
        if (data.getCount() > 0) {
            data.moveToFirst();
            do {
                String key = data.getString(data.getColumnIndex("key"));
                switch (key) {
                    case "timestamp":
                        // The value is in Unix seconds and is multiplied by 1000L into the
                        // milliseconds Date expects; a value of 1000 gives a Date at 1,000,000 ms.
                        // Globalvariables stores the raw seconds without conversion.
                        Date date = new Date(data.getLong(data.getColumnIndex("value")) * 1000L);
                        Globalvariables.setLastRtdataUpdate(data.getLong(data.getColumnIndex("value")));
                        String updateData = DateAndTimeHelper.getFormattedDate(date, 0, activity);
                        updateData = getString(R.string.LAB_INFO_APP_DB_UPDATE).concat(": ").concat(updateData);
                        try{
                            ((TextView) vista.findViewById(R.id.date_update)).setText(updateData);
                            String currentValue = (String) ((TextView) vista.findViewById(R.id.date_update)).getText();
                            // Shows the update toast only when the text read back from the label
                            // differs from the string just set.
                            if(!currentValue.equals(updateData)){
                                Toast.makeText(getActivity(), R.string.MSG_DB_UPDATED, Toast.LENGTH_SHORT).show();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case "snow_conditions_updated":
                        // The row counts as recent when its value is non-empty, non-zero and less
                        // than 14 days before now. For example, an update 3 days old sets
                        // haveRecentConditions to true, and one 20 days old sets it to false.
                        long snowConditionsUpdate = data.getLong(data.getColumnIndex("value"));
                        String snowReport = data.getString(data.getColumnIndex("value"));
                        if (snowReport != null && !snowReport.isEmpty()) {
                            if (snowConditionsUpdate == 0) {
                                haveRecentConditions = false;
                            } else if (DateAndTimeHelper.getDaysBetween(snowConditionsUpdate, System.currentTimeMillis() / 1000) >= 14) {
                                haveRecentConditions = false;
                            } else {
                                haveRecentConditions = true;
                            }
                        } else {
                            haveRecentConditions = false;
                        }
                        LinearLayout btnSnowForecast = (LinearLayout) vista.findViewById(R.id.button_state);
                        // Each of these two buttons needs both its table flag from updateData and
                        // recent conditions. Old snow data therefore hides both the snow report
                        // button and the slopes and lifts button.
                        if (existResortConditions && haveRecentConditions) {
                            btnSnowForecast.setVisibility(View.VISIBLE);
                            btnSnowForecast.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", getString(R.string.LAB_SNOW_NEWSLETTER));
                                    ResortConditions fragmentResortConditions = new ResortConditions();
                                    fragmentResortConditions.setArguments(bundle);
                                    FragmentTransaction ft = mainFM.beginTransaction();
                                    ft.replace(R.id.main_container, fragmentResortConditions, "fragmentResortConditions");
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }
                            });
                        } else {
                            btnSnowForecast.setVisibility(View.GONE);
                        }
                        LinearLayout btnSlopesLifts = (LinearLayout) vista.findViewById(R.id.button_instalacions);
                        if (existResortSlopes && haveRecentConditions) {
                            btnSlopesLifts.setVisibility(View.VISIBLE);
                            btnSlopesLifts.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", getString(R.string.LAB_SLOPES));
                                    // The slope and lift queries are built at click time for the
                                    // seasonMode preference, which defaults to winter.
                                    bundle.putString("slopes",QueryHelper.getSlopesQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter")));
                                    bundle.putString("lifts", QueryHelper.getLiftsQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter")));
                                    Instalations fragmentResortInstalations = new Instalations();
                                    fragmentResortInstalations.setArguments(bundle);
                                    FragmentTransaction ft = mainFM.beginTransaction();
                                    ft.replace(R.id.main_container, fragmentResortInstalations, "fragmentResortInstalations");
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }
                            });
                        } else {
                            btnSlopesLifts.setVisibility(View.GONE);
                        }
                        break;
                    case "show_social_feeds":
                        LinearLayout btnSocialNets = (LinearLayout) vista.findViewById(R.id.button_socialnets);
                        String showSocialFeeds = data.getString(data.getColumnIndex("value"));
                        // parseBoolean returns true only for the text true, in any letter case.
                        // Null or any other value hides the button.
                        if (Boolean.parseBoolean(showSocialFeeds)) {
                            btnSocialNets.setVisibility(View.VISIBLE);
                            btnSocialNets.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    // The webview address is built at click time from the language
                                    // code and the resort id. This transaction is committed on
                                    // getFragmentManager instead of mainFM.
                                    String url = "https://www.skitude.com/" + Utils.getLang(activity) + "/default/webview/social/id_resort/" + Globalvariables.getIdResort();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", getString(R.string.SN_labSocialNetworksTitle));
                                    bundle.putString("screenName", "Real Time - Social Media List");
                                    bundle.putString("url", url);
                                    WebviewGeneral fragmentSocialNetworks = new WebviewGeneral();
                                    fragmentSocialNetworks.setArguments(bundle);
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.replace(R.id.main_container, fragmentSocialNetworks, "fragmentSocialNetworks");
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }
                            });
                        } else {
                            btnSocialNets.setVisibility(View.GONE);
                        }
                        break;
                    case "show_rankings":
                        LinearLayout btnRankings = (LinearLayout) vista.findViewById(R.id.button_rankings);
                        String showRankings = data.getString(data.getColumnIndex("value"));
                        // Rankings follow the same true-only rule. The click checks for a network
                        // connection and passes the resort id and the stored username, filtering
                        // the list to this resort.
                        if (Boolean.parseBoolean(showRankings)) {
                            btnRankings.setVisibility(View.VISIBLE);
                            btnRankings.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    if (Utils.isInternetActive(getActivity())) {
                                        Bundle bundleRankings = new Bundle();
                                        bundleRankings.putBoolean("filterWithResortId", true);
                                        bundleRankings.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
                                        bundleRankings.putString("username",SharedPreferencesHelper.getInstance(context).getString("username", ""));
                                        Rankings fragmentRankings = new Rankings();
                                        fragmentRankings.setArguments(bundleRankings);
                                        FragmentTransaction ft = mainFM.beginTransaction();
                                        ft.replace(R.id.main_container, fragmentRankings, "fragmentRankings");
                                        ft.addToBackStack(null);
                                        ft.commit();
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            btnRankings.setVisibility(View.GONE);
                        }
                        break;
                    case "show_timeline":
                        LinearLayout btnTimeline = (LinearLayout) vista.findViewById(R.id.button_timeline);
                        // The timeline button can appear only when the app_type resource matches
                        // the checked value; otherwise it is hidden whatever the row says.
                        if (getString(R.string.app_type).equals("Skitude")) {
                            String shownTimeline = data.getString(data.getColumnIndex("value"));
                            if (Boolean.parseBoolean(shownTimeline)) {
                                btnTimeline.setVisibility(View.VISIBLE);
                                btnTimeline.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        if (Utils.isInternetActive(getActivity())) {
                                            Bundle bundleTimeLineLocalProfile = new Bundle();
                                            bundleTimeLineLocalProfile.putBoolean("isProfileView", false);
                                            bundleTimeLineLocalProfile.putString("type", "others");
                                            bundleTimeLineLocalProfile.putBoolean("specificResort", true);
                                            Timeline fragmentTimelineProfile = new Timeline();
                                            fragmentTimelineProfile.setArguments(bundleTimeLineLocalProfile);
                                            FragmentManager fm = getFragmentManager();
                                            FragmentTransaction ft = fm.beginTransaction();
                                            ft.replace(R.id.main_container, fragmentTimelineProfile, "fragmentTimelineProfile");
                                            ft.addToBackStack(null);
                                            ft.commit();
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else {
                                btnTimeline.setVisibility(View.GONE);
                            }
                        }else{
                            btnTimeline.setVisibility(View.GONE);
                        }
                        break;
                    case "app_link_android":
                        appLinkAndroid = data.getString(data.getColumnIndex("value"));
                        break;
                    case "app_link_name":
                        appLinkName = data.getString(data.getColumnIndex("value"));
                        break;
                    case "app_link_id_certificados":
                        LinearLayout btnAppDownload = (LinearLayout) vista.findViewById(R.id.button_app_download);
                        appLinkIdCertificados = data.getString(data.getColumnIndex("value"));
                        // Shown only when the value is non-empty and differs from the stored
                        // id_certificados preference, so a matching stored id hides the offer. The
                        // click logs analytics with that id and opens appLinkAndroid, and does
                        // nothing if that value is empty.
                        if (!appLinkIdCertificados.equals(SharedPreferencesHelper.getInstance(context).getString("id_certificados", "")) && !appLinkIdCertificados.isEmpty()) {
                            btnAppDownload.setVisibility(View.VISIBLE);
                            final TextView downloadAppTitle = (TextView) vista.findViewById(R.id.download_app_title);
                            downloadAppTitle.setText(String.format(getString(R.string.LAB_DOWNLOAD_APP_ANDROID), appLinkName));
                            btnAppDownload.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    if (Utils.isInternetActive(getActivity())) {
                                        if (appLinkAndroid != null && !appLinkAndroid.isEmpty()) {
                                            sendScreenNameToAnalytics("External - Download Corporate App", appLinkIdCertificados);
                                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLinkAndroid));
                                            // The link opens with NO_HISTORY and NEW_DOCUMENT, so
                                            // it becomes a separate document task that does not
                                            // stay in the history.
                                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                            startActivity(marketIntent);
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            btnAppDownload.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            } while (data.moveToNext());
        }
    }
    /**
     * Reads the first Resorts_data row. The coordinates go into fields, the avatar and cover are
     * read when their columns exist, and lat, lng and name are saved as strings in preferences
     * with apply, which writes in the background. An empty cursor changes nothing.
     */
    private void getResortCoordinatesInfo(final Cursor data){
        if(data.getCount()>0) {
            data.moveToFirst();
            resortLat = data.getDouble(data.getColumnIndex("lat"));
            resortLon = data.getDouble(data.getColumnIndex("lng"));
            String iconResort = "";
            // A missing avatar or coverImage column throws IllegalStateException when read at
            // index -1. The catch keeps the empty string, so the bundled image is shown instead.
            try{
                iconResort = data.getString(data.getColumnIndex("avatar"));
            }catch (IllegalStateException e){

            }
            String coverResort = "";
            try{
                coverResort = data.getString(data.getColumnIndex("coverImage"));
            }catch (IllegalStateException e){
            }

            // These preferences feed the title in onCreateView and carregarInterficie, and the
            // fallback directions listener. They stay after this screen closes.
            SharedPreferences.Editor editor=SharedPreferencesHelper.getInstance(context).getEditor();
            editor.putString("resortLat",data.getString(data.getColumnIndex("lat")));
            editor.putString("resortLng",data.getString(data.getColumnIndex("lng")));
            editor.putString("nameResort",data.getString(data.getColumnIndex("name")));
            editor.apply();

            LinearLayout gotoButton = (LinearLayout) vista.findViewById(R.id.button_goto);
            // Only the latitude is tested. For example, lat 0 with lng 1.5 still hides the button,
            // while a non-zero lat with lng 0 keeps it and attaches startHowToGet.
            if (resortLat == 0){
                gotoButton.setVisibility(View.GONE);
            }else {
                gotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        startHowToGet(resortLat, resortLon);
                    }
                });
            }
            setResortAvatar(iconResort);
            setResortCover(coverResort);
        }
    }

    /**
     * Shows the spotlight only when isFragmentActive is set and the target view exists. The
     * library records usageId, so a tutorial with the same id, here pickerTutorial, is shown only
     * once.
     */
    private void showIntro(View view, String usageId, String title, String subTitle) {
        if (isFragmentActive && view!=null) {
            new SpotlightView.Builder(getActivity())
                    .introAnimationDuration(400)
                    .enableRevalAnimation(true)
                    .performClick(true)
                    .fadeinTextDuration(400)
                    .headingTvColor(ContextCompat.getColor(getActivity(), R.color.skitude_blau))
                    .headingTvSize(32)
                    .headingTvText(title)
                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(16)
                    .subHeadingTvText(subTitle)
                    .maskColor(Color.parseColor("#dc000000"))
                    .target(view)
                    .lineAnimDuration(400)
                    .lineAndArcColor(ContextCompat.getColor(getActivity(), R.color.skitude_blau))
                    .dismissOnTouch(true)
                    .enableDismissAfterShown(true)
                    .usageId(usageId) //UNIQUE ID
                    .show();
        }

    }



}
