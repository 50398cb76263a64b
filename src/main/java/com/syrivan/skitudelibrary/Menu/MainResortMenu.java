/*
 * Builds and drives a resort's home screen: a grid of tiles, with an optional banner header, where
 * each tile opens one section of the resort. onCreate loads resort data from the local databases,
 * reads the season from shared preferences, loads the banners and measures the screen.
 * onCreateView then builds the grid once, using the adapter from creteSeasonMenu, and routes each
 * tap either to a submenu dialog or to openSection. openSection maps every tile id to one open*
 * method, which replaces main_container on the back stack, opens a web page or custom tab, or
 * shows a dialog. Fields set in onCreate feed onCreateView, so the two must run in that order.
 */
package com.syrivan.skitudelibrary.Menu;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syrivan.skitudelibrary.BannerWidget.BannerItem;
import com.syrivan.skitudelibrary.Challenges.Challenges;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Images.StaticMapOnline;
import com.syrivan.skitudelibrary.ItemClickSupport;
import com.syrivan.skitudelibrary.Media.VideosGalleryList;
import com.syrivan.skitudelibrary.Media.WebcamsList;
import com.syrivan.skitudelibrary.Meteo.Meteo;
import com.syrivan.skitudelibrary.Navigator.PreNavigator;
import com.syrivan.skitudelibrary.POIs.Instalations;
import com.syrivan.skitudelibrary.POIs.PoisFragment;
import com.syrivan.skitudelibrary.Page.Page;
import com.syrivan.skitudelibrary.Promos.PromosList;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Rankings.Rankings;
import com.syrivan.skitudelibrary.ResortsConditions.ResortConditions;
import com.syrivan.skitudelibrary.Routes.RoutesList;
import com.syrivan.skitudelibrary.Settings;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.syrivan.skitudelibrary.WebviewGeneral;

import java.util.ArrayList;

/**
 * The numeric ids below link three things: the resort's enabled-items list read from the database,
 * the list builders, and the cases in openSection. Fields such as mainFM, activity, context and
 * res are not declared here and come from SkitudeFragment.
 */
public class MainResortMenu extends SkitudeFragment {

    // WINTER
    public static final int BANNER_ID = 0;
    /**
     * Winter tile ids. The builders test each one against the resort's enabled list, and
     * openSection switches on it, so values must stay distinct. The compiler rejects duplicate
     * case labels. BANNER_ID has no case in openSection, so a banner item that reaches it falls
     * into default and does nothing.
     */
    public static final int FORFAITS_ID = 1;
    public static final int RESORT_CONDITIONS_ID =2;
    public static final int INSTALATIONS_ID = 3;
    public static final int METEO_ID = 4;
    public static final int WEBCAMS_ID = 5;
    public static final int SOCIAL_NETWORKS_ID = 6;
    public static final int EVENTS_ID = 7;
    public static final int SLOPES_PAPER_MAP_ID = 8;
    public static final int POIS_ID = 9;
    public static final int PROMOS_ID = 10;
    public static final int SHOP_ID  = 11;
    public static final int SERVICES_ID = 12;
    public static final int ROUTES_ID = 13;
    public static final int VIRTUAL_RACES_ID = 14;
    public static final int TIMELINE_ID = 15;
    public static final int LEADERBOARDS_ID = 16;
    public static final int MAP_3D_ID = 17;
    public static final int HOW_TO_GET_ID = 18;
    public static final int VIDEOS_ID = 19;
    public static final int ACTIVITIES_ID = 20;
    public static final int MAPRESORT_ID = 21;
    public static final int BOOKING_ID = 22;
    public static final int SPOTIFY_ID = 23;
    public static final int NAVIGATOR_ID = 24;
    public static final int ALPIFY_ID = 25;
    public static final int RESERVES_ID = 26;
    public static final int TICKETS_ID = 27;
    public static final int SNOW_PARK_ID = 28;
    public static final int BIKE_PARK_ID = 29;
    public static final int INTERACTUA_ID = 30;
    public static final int SLALOM_ID = 31;
    public static final int CREMALLERA_ID = 32;
    public static final int EXTERNAL_EVENTS_ID = 33;
    public static final int WEB_ID = 34;
    public static final int DESCRIPTION_ID = 35;
    public static final int CARRETERAS_ID = 36;
    public static final int CANTUR_ID = 37;
    public static final int MUNDIAL_ID = 38;
    public static final int GENERALI_ID = 39;

    /**
     * Paper-map ids 40 to 43 are not added by either builder in this class. They are only routed
     * by openSection, to StaticMapOnline with different "key" extras.
     */
    public static final int BIKEPARK_PAPER_MAP_ID = 40;
    public static final int MOUNTAIN_PAPER_MAP_ID = 41;
    public static final int TRAIL_PAPER_MAP_ID = 42;
    public static final int RUNNING_PAPER_MAP_ID = 43;

    // SUMMER
    public static final int FORFAITS_SUMMER_ID = 44;
    /**
     * Summer ids begin at 44. The summer branches also reuse some winter ids: METEO_ID,
     * SOCIAL_NETWORKS_ID, HOW_TO_GET_ID and BIKE_PARK_ID.
     */
    public static final int RESERVES_SUMMER_ID = 45;
    public static final int LIFTS_ID = 46;
    public static final int ACTIVITIES_SUMMER_ID = 47;
    public static final int EVENTS_SUMMER_ID = 48;
    public static final int EXTERNAL_EVENTS_SUMMER_ID = 49;
    public static final int MULTIMEDIA_ID = 50;
    public static final int POIS_SUMMER_ID = 51;
    public static final int PROMOS_SUMMER_ID = 52;
    public static final int SHOP_SUMMER_ID = 53;
    public static final int SERVICES_SUMMER_ID = 54;
    public static final int ROUTES_SUMMER_ID = 55;
    public static final int VIRTUAL_RACES_SUMMER_ID = 56;
    public static final int TIMELINE_SUMMER_ID = 57;
    public static final int RANKINGS_SUMMER_ID = 58;
    public static final int MAP_3D_SUMMER_ID = 59;
    public static final int VIDEOS_SUMMER_ID = 60;
    public static final int MULTIMEDIA_SUMMER_ID = 61;
    public static final int WEB_SUMMER_ID = 62;
    public static final int DESCRIPTION_SUMMER_ID = 63;
    public static final int SUMMER_PAPER_MAP_ID = 64;
    public static final int BIKE_PARK_INFO_SUMMER_ID = 65;
    public static final int BIKE_PARK_MAP_SUMMER_ID = 66;
    public static final int BIKE_PARK_ROUTES_SUMMER_ID = 67;
    public static final int BIKE_PARK_FACILITIES_SUMMER_ID = 68;
    public static final int TOURISTIC_CIRCUIT_ID = 69;
    public static final int TOUR_DE_FRANCE_ID = 70;
    public static final int TRAIL_ID = 71;

    /**
     * Ids 72 to 86 appear in no builder here. They only matter to openSection, where several of
     * them open offline Page articles whose reference includes the resort id.
     */
    public static final int INFO_PRACTIQUES = 72;
    public static final int PASS_MULTISITES = 73;
    public static final int ACTIVITIES_NPY_ID = 74;
    public static final int BIKE_PARK_ROUTES_SUMMER_NPY_ID = 75;
    public static final int WEBCAMS_SUMMER_ID = 76;
    public static final int INFOS_PRACTIQUES_HORAIRES_ID = 77;
    public static final int INFOS_PRACTIQUES_INFO_ID = 78;
    public static final int SENDERISME_FAMILIAR_ID = 79;
    public static final int MAPRESORT_ID_SUMMER = 80;
    public static final int BILLETS_CREMALLERA_ID = 81;
    public static final int BATEIG_SENDERISME_ID = 82;
    public static final int BOOKING_LINK_OTHERS_SUMMER_ID = 83;
    public static final int PACK_NON_STOP_ID = 84;
    public static final int BIKE_PARK_ROUTES_WALKING_ID = 85;
    public static final int BIKE_PARK_ROUTES_RUNNING_ID = 86;

    // VALLENEVADO
    public static final int VALLENEVADO_INFO_ID = 100;
    /**
     * Resort-specific ids start at 100, leaving a gap after 86. Both cases build fixed titles or
     * look up a URL from Globalvariables.
     */
    public static final int VALLENEVADO_PIONEROS_ID = 101;

    // CERROCASTOR
    public static final int CERROCASTOR_INFO_ID = 110;
    /**
     * Ids 110 to 112, which openSection sends to offline articles or to an external page.
     */
    public static final int CERROCASTOR_NORMAS_FIS = 111;
    public static final int CERROCASTOR_KIA_ID = 112;

    /**
     * The inflated root is cached. onCreateView inflates and wires everything only while this is
     * null, so a return from the back stack reuses the same hierarchy and adapter.
     */
    protected View view;
    /**
     * Starts as "winter" and becomes "summer" in onCreate only when the stored preference is
     * exactly "summer". Most methods below read the preference again rather than this field.
     */
    protected String seasonMode = "winter";
    /**
     * Display width in pixels, taken in onCreate. It scales the grid padding and is passed to the
     * adapter and to ResortMenuMargins.
     */
    protected int screenWidth;
    /**
     * True only when at least one banner loaded. It makes position 0 span the whole row, and it
     * matches the banner item the builders put first under the same size check.
     */
    protected boolean hasHeader;
    /**
     * Parsed from the string resource homeColumnsNumber. Integer.valueOf throws
     * NumberFormatException if that resource is not a plain integer.
     */
    protected int columnsNumber;
    /**
     * Bound in onCreateView. The refresh task stops its spinner in onPostExecute.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created by setResortMenuAdapter. onDestroy reaches into it to remove the banner auto-scroll
     * callback.
     */
    protected ResortMenuAdapter adapter;
    /**
     * Set to an empty list before the database lookup, so size() can be called even when the
     * banners table does not exist.
     */
    protected ArrayList<BannerItem> bannerArray;
    protected int ResortMenuNumItems=0;

    /**
     * Runs before onCreateView and fills bannerArray, hasHeader, columnsNumber and screenWidth,
     * which the grid setup there depends on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendScreenNameToAnalytics("Menu - Home");

        // These three database loads run synchronously when the fragment is created, before any
        // tile can be tapped.
        DataBaseHelperSkitudeRTDATA.getInstance(context).getResortMetadata();
        DataBaseHelperSkitudeRTDATA.getInstance(context).getResortUrls(activity);
        DataBaseHelperSkitudeData.getInstance(activity).getResortCoordinates(activity);

        // The banner key joins the resort id to "profile_", plus "_summer" in summer. For example,
        // resort 12 gives "profile_12", or "profile_12_summer" in summer.
        String bannersReference = "profile_" + Globalvariables.getIdResort();
        // A missing preference defaults to "winter". Any stored value other than exactly "summer"
        // keeps winter mode.
        if (SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter").equals("summer")) {
            seasonMode = "summer";
            bannersReference += "_summer";
        }

        // The banners table is checked before it is queried. The query is filtered by the app
        // language and by the key built above.
        bannerArray = new ArrayList<>();
        if (DataBaseHelperAppData.getInstance(activity).existTableInAppData("banners")) {
            bannerArray = DataBaseHelperAppData.getInstance(activity).getBanners(Utils.getLang(context), bannersReference);
        }
        // hasHeader is derived from the same size test the builders use to add the BANNER_ID item,
        // so the full-width span and the banner tile line up at position 0.
        hasHeader = bannerArray.size() > 0;
        // Parsed once here and reused for the grid span count, the span lookup and the margins
        // decoration.
        columnsNumber = Integer.valueOf(res.getString(R.string.homeColumnsNumber));
        // widthPixels reflects the current orientation when onCreate runs. It is not measured
        // again on rotation while the cached view is kept.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
    }

    /**
     * Only the settings action is handled here: Settings replaces main_container and is added to
     * the back stack, using getFragmentManager rather than mainFM. Any other item goes to super,
     * and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_app_settings) {
            Settings fragmentSettings = new Settings();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.main_container, fragmentSettings, "fragmentSettings");
            ft.addToBackStack(null);
            ft.commit();
        } else
            handled = super.onOptionsItemSelected(item);
        return  handled;
    }

    /**
     * Inflates coorp_app_menu into the options menu. Its action_app_settings item is handled in
     * onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.coorp_app_menu, menu);
    }

    /**
     * This needs the view to be inflated already, which is why onCreateView calls it right after
     * inflating. Both flags are string resources, so any value other than "true"
     * (case-insensitive) turns the feature off.
     */
    public void setBackgroundMenu() {
        if (Boolean.parseBoolean(getString(R.string.hasBackgroundMenuAsImage))) {
            String backgroundResourceName = "background_home";
            // The summer image is used only when seasonal images are enabled and the stored season
            // is "summer". Otherwise the name stays "background_home".
            if (Boolean.parseBoolean(getString(R.string.hasSeasonBackgroundMenuImage)) && SharedPreferencesHelper.getInstance(activity).getString("seasonMode", "winter").equals("summer"))
                backgroundResourceName += "_summer";

            RelativeLayout backgroundLayout = (RelativeLayout)view.findViewById(R.id.resort_menu_background);
            // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
            // then clears the background instead of failing.
            backgroundLayout.setBackgroundResource(res.getIdentifier(backgroundResourceName, "drawable", context.getPackageName()));
        }
    }

    /**
     * The stored season (default "winter") picks the list through creteSeasonMenu. The banners,
     * width and mainFM go to the adapter with it. This must run before the margins decoration asks
     * the adapter for its item count.
     */
    public void setResortMenuAdapter() {
        adapter = new ResortMenuAdapter(activity, creteSeasonMenu(SharedPreferencesHelper.getInstance(activity).getString("seasonMode", "winter")), bannerArray, screenWidth, mainFM);
    }

    /**
     * Builds the screen only on the first call. Later calls return the cached view, so listeners
     * and the adapter are not attached twice.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A fresh fragment instance always takes this branch, because view starts as null.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.resort_menu, container, false);
            // Background and adapter come first. The grid's padding, span lookup and decoration
            // below all rely on the adapter and the fields from onCreate.
            setBackgroundMenu();
            setResortMenuAdapter();

            // Padding is the screen width times a ratio from resources, truncated to int and
            // applied to all four sides. For example, 1080 px with ratio 0.02 gives 21.6, which
            // becomes 21 px.
            int generalPaddingInPixels = (int)(screenWidth * Float.valueOf(res.getString(R.string.homeGeneralPaddingAspectRatio)));
            RecyclerView timelineRecyclerView = (RecyclerView)view.findViewById(R.id.my_recycler_view);
            timelineRecyclerView.setPadding(generalPaddingInPixels, generalPaddingInPixels, generalPaddingInPixels, generalPaddingInPixels);
            // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size,
            // so it can skip some layout passes.
            timelineRecyclerView.setHasFixedSize(true);
            GridLayoutManager mLayoutManager = new GridLayoutManager(activity, columnsNumber);
            // With 3 columns and a header, position 0 takes all 3 spans and every other tile takes
            // 1. Without a header, every tile, including position 0, takes 1.
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The header banner spans the whole row
                    return ((position == 0 && hasHeader) ? columnsNumber : 1);
                }
            });
            timelineRecyclerView.setLayoutManager(mLayoutManager);
            // The decoration receives the column count, the item count as it stands now, the width
            // and the header flag, so tile margins depend on the grid shape at creation.
            timelineRecyclerView.addItemDecoration(new ResortMenuMargins(columnsNumber, adapter.getItemCount(), screenWidth, hasHeader, res));
            timelineRecyclerView.setAdapter(adapter);

            // ItemClickSupport attaches a tap listener to the RecyclerView and passes the adapter
            // position of the tapped tile.
            ItemClickSupport.addTo(timelineRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                    ResortMenuItem currentItem = adapter.getItemAtPosition(position);
                    // Parent tiles with a submenu open a chooser dialog. All others go straight to
                    // the openSection dispatcher.
                    if (currentItem.HasSubmenu())
                        openSubmenu(currentItem);
                    else
                        openSection(currentItem);
                }
            });


            // Pull-to-refresh has two paths: online it runs a background task that unzips both
            // databases; offline it stops at once.
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                // Connectivity is checked when the gesture starts; a connection lost during the
                // background work is not checked again.
                final boolean isInternetActive = Utils.isInternetActive(getActivity());
                    if (isInternetActive){
                        // Unzipping runs in doInBackground, off the main thread. Completion is
                        // handled in onPostExecute, back on the main thread.
                        new AsyncTask<Integer, Integer, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Integer... arg0) {
                                // The application context is used here, so the background work
                                // does not hold onto the activity itself.
                                Context context = activity.getApplicationContext();
                                DataBaseHelperAppData.getInstance(context).unzipDB(context);
                                DataBaseHelperSkitudeRTDATA.getInstance(context).unzipDB(context);
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // The fragment's view may be gone by the time the task ends, so
                                // the spinner is stopped only when view is still set and a refresh
                                // is still shown. Only the spinner changes here; the tile list is
                                // not rebuilt.
                                if (view != null && mSwipeRefreshLayout.isRefreshing())
                                    mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }.execute();
                    }else{
                        // When offline, nothing is reloaded: the spinner stops and a long toast is shown.
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), R.string.ERR_NO_INTERNET, Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
        return view;
    }

    /**
     * adapter is null if onCreateView never ran, which the null check covers. Otherwise the
     * handler's pending runnable is removed so the auto-scroll does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner's auto-scroll reposts itself; it ends with the screen.
        if (adapter != null) adapter.bannerScrollHandler.removeCallbacks(adapter.runnableCode);
    }

    /**
     * Hook that returns the season's tile list. It returns null in this class, and
     * setResortMenuAdapter passes its result straight to the adapter, so a subclass supplies real
     * tiles by overriding it, for example with one of the two builders below.
     */
    protected ArrayList<ResortMenuItem> creteSeasonMenu(final String seasonMode) {

        return null;
    }

    /**
     * Builds the tiles for a season, keeping only ids present in the resort's enabled list. Tiles
     * appear in the order of the checks below, not in the list's order, and each carries a
     * drawable id found by name and a localized title.
     */
    public ArrayList<ResortMenuItem> getMainResortMenuList(String seasonMode) {
        ArrayList<ResortMenuItem> resortMenuList = new ArrayList<ResortMenuItem>();
        // The banner item is added first under the same condition that sets hasHeader, so it
        // always sits at position 0 where the span lookup makes it full-width.
        if (bannerArray.size() > 0) { //Afegim el banner de SNOW Newsletter
            resortMenuList.add(new ResortMenuItem(BANNER_ID, res.getIdentifier("icon_home_snow_forecast", "drawable", context.getPackageName()), getString(R.string.LAB_SNOW_NEWSLETTER)));
        }

        // This is a list of Integer. contains(FORFAITS_ID) boxes the int and compares by value, so
        // it tests membership, not an index.
        ArrayList<Integer> listItemsIDs = DataBaseHelperSkitudeRTDATA.getInstance(context).getResortItemsArray();

        // Only the exact string "winter" takes this branch; any other value, including "", builds
        // the summer tiles. onCreate works the other way, treating anything but "summer" as
        // winter.
        if (seasonMode.equals("winter")) {
            // Winter Items
            if (listItemsIDs.contains(FORFAITS_ID)) {
                resortMenuList.add(new ResortMenuItem(FORFAITS_ID, res.getIdentifier("icon_home_forfets", "drawable", context.getPackageName()), getString(R.string.LAB_FORFAITS)));
            }
            if (listItemsIDs.contains(RESERVES_ID)) {
                resortMenuList.add(new ResortMenuItem(RESERVES_ID, res.getIdentifier("icon_home_reserves", "drawable", context.getPackageName()), getString(R.string.LAB_BOOKINGS)));
            }
            if (listItemsIDs.contains(SHOP_ID)) {
                resortMenuList.add(new ResortMenuItem(SHOP_ID, res.getIdentifier("icon_home_shop", "drawable", context.getPackageName()), getString(R.string.LAB_SHOP)));
            }
            if (listItemsIDs.contains(PROMOS_ID)) {
                resortMenuList.add(new ResortMenuItem(PROMOS_ID, res.getIdentifier("icon_home_promos", "drawable", context.getPackageName()), getString(R.string.LAB_PROMOTIONS)));
            }
            if (listItemsIDs.contains(RESORT_CONDITIONS_ID)) {
                // The resort-conditions tile uses the same icon and label as the banner item, but
                // a different id, so openSection routes it to ResortConditions.
                resortMenuList.add(new ResortMenuItem(RESORT_CONDITIONS_ID, res.getIdentifier("icon_home_snow_forecast", "drawable", context.getPackageName()), getString(R.string.LAB_SNOW_NEWSLETTER)));
            }
            if (listItemsIDs.contains(INSTALATIONS_ID)) {
                resortMenuList.add(new ResortMenuItem(INSTALATIONS_ID, res.getIdentifier("icon_home_slopes_state", "drawable", context.getPackageName()), getString(R.string.LAB_SLOPES)));
            }

            if (listItemsIDs.contains(METEO_ID)) {
                resortMenuList.add(new ResortMenuItem(METEO_ID, res.getIdentifier("icon_home_meteo", "drawable", context.getPackageName()), getString(R.string.LAB_WEATHER)));
            }
            if (listItemsIDs.contains(WEBCAMS_ID)) {
                resortMenuList.add(new ResortMenuItem(WEBCAMS_ID, res.getIdentifier("icon_home_webcams", "drawable", context.getPackageName()), getString(R.string.LAB_WEBCAMS)));
            }
            if (listItemsIDs.contains(SOCIAL_NETWORKS_ID)) {
                resortMenuList.add(new ResortMenuItem(SOCIAL_NETWORKS_ID, res.getIdentifier("icon_home_social_media", "drawable", context.getPackageName()), getString(R.string.LAB_SOCIALNETWORKS)));
            }
            if (listItemsIDs.contains(EVENTS_ID)) {
                resortMenuList.add(new ResortMenuItem(EVENTS_ID, res.getIdentifier("icon_home_agenda", "drawable", context.getPackageName()), getString(R.string.LAB_EVENTOS)));
            }
            // Events and external events share the agenda icon and label. Only their ids differ:
            // one opens an in-app web view, the other a custom tab.
            if (listItemsIDs.contains(EXTERNAL_EVENTS_ID)) {
                resortMenuList.add(new ResortMenuItem(EXTERNAL_EVENTS_ID, res.getIdentifier("icon_home_agenda", "drawable", context.getPackageName()), getString(R.string.LAB_EVENTOS)));
            }
            if (listItemsIDs.contains(SLOPES_PAPER_MAP_ID)) {
                resortMenuList.add(new ResortMenuItem(SLOPES_PAPER_MAP_ID, res.getIdentifier("icon_home_map", "drawable", context.getPackageName()), getString(R.string.LAB_PAPERMAP)));
            }

            if (listItemsIDs.contains(MAP_3D_ID)) {
                resortMenuList.add(new ResortMenuItem(MAP_3D_ID, res.getIdentifier("icon_home_3_d", "drawable", context.getPackageName()), getString(R.string.LAB_3DMAP)));
            }
            if (listItemsIDs.contains(ROUTES_ID)) {
                resortMenuList.add(new ResortMenuItem(ROUTES_ID, res.getIdentifier("icon_home_routes", "drawable", context.getPackageName()), getString(R.string.LAB_RUTES)));
            }
            if (listItemsIDs.contains(VIRTUAL_RACES_ID)) {
                resortMenuList.add(new ResortMenuItem(VIRTUAL_RACES_ID, res.getIdentifier("icon_home_timedroute", "drawable", context.getPackageName()), getString(R.string.LAB_RUTES_CRONOMETRADES_SHORT)));
            }
            if (listItemsIDs.contains(ACTIVITIES_ID)) {
                resortMenuList.add(new ResortMenuItem(ACTIVITIES_ID, res.getIdentifier("icon_home_activities", "drawable", context.getPackageName()), getString(R.string.LAB_ACTIVITIES)));
            }
            if (listItemsIDs.contains(POIS_ID)) {
                resortMenuList.add(new ResortMenuItem(POIS_ID, res.getIdentifier("icon_home_pois", "drawable", context.getPackageName()), getString(R.string.LAB_INTERACTIVE_MAP)));
            }
            if (listItemsIDs.contains(SERVICES_ID)) {
                resortMenuList.add(new ResortMenuItem(SERVICES_ID, res.getIdentifier("icon_home_establiments", "drawable", context.getPackageName()), getString(R.string.LAB_SERVICES)));
            }
            if (listItemsIDs.contains(TIMELINE_ID)) {
                resortMenuList.add(new ResortMenuItem(TIMELINE_ID, res.getIdentifier("icon_home_timeline", "drawable", context.getPackageName()), getString(R.string.LAB_TITLE_TIMELINE)));
            }
            if (listItemsIDs.contains(LEADERBOARDS_ID)) {
                resortMenuList.add(new ResortMenuItem(LEADERBOARDS_ID, res.getIdentifier("icon_home_rankings", "drawable", context.getPackageName()), getString(R.string.LAB_LEADERBOARDS)));
            }
            if (listItemsIDs.contains(HOW_TO_GET_ID)) {
                resortMenuList.add(new ResortMenuItem(HOW_TO_GET_ID, res.getIdentifier("icon_home_how_to_get", "drawable", context.getPackageName()), getString(R.string.LAB_GET_DIRECTIONS)));
            }
            if (listItemsIDs.contains(VIDEOS_ID)) {
                resortMenuList.add(new ResortMenuItem(VIDEOS_ID, res.getIdentifier("icon_home_videos", "drawable", context.getPackageName()), getString(R.string.LAB_VIDEOS)));
            }
            // MULTIMEDIA_ID (50) sits in the summer range of ids but is checked in the winter
            // branch too. openSection sends it to the video gallery with an empty title.
            if (listItemsIDs.contains(MULTIMEDIA_ID)) {
                resortMenuList.add(new ResortMenuItem(MULTIMEDIA_ID, res.getIdentifier("icon_home_multimedia", "drawable", context.getPackageName()), getString(R.string.LAB_MEDIA)));
            }
            if (listItemsIDs.contains(WEB_ID)) {
                resortMenuList.add(new ResortMenuItem(WEB_ID, res.getIdentifier("icon_home_web", "drawable", context.getPackageName()), getString(R.string.LAB_RESORT_WEB)));
            }
            // This label is the resort name from shared preferences, and it is "" when the name
            // was never stored.
            if (listItemsIDs.contains(DESCRIPTION_ID)) {
                resortMenuList.add(new ResortMenuItem(DESCRIPTION_ID, res.getIdentifier("icon_home_info", "drawable", context.getPackageName()), SharedPreferencesHelper.getInstance(context).getString("nameResort", "")));
            }
        } else {

            // SUMMER
            if (listItemsIDs.contains(FORFAITS_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(FORFAITS_SUMMER_ID, res.getIdentifier("icon_home_snow_forfets_summer", "drawable", context.getPackageName()), getString(R.string.LAB_FORFAITS)));
            }
            if (listItemsIDs.contains(RESERVES_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(RESERVES_SUMMER_ID, res.getIdentifier("icon_home_reserves_summer", "drawable", context.getPackageName()), getString(R.string.LAB_BOOKINGS)));
            }
            if (listItemsIDs.contains(SHOP_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(SHOP_SUMMER_ID, res.getIdentifier("icon_home_shop_summer", "drawable", context.getPackageName()), getString(R.string.LAB_SHOP)));
            }
            if (listItemsIDs.contains(PROMOS_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(PROMOS_SUMMER_ID, res.getIdentifier("icon_home_promos_summer", "drawable", context.getPackageName()), getString(R.string.LAB_PROMOTIONS)));
            }
            if (listItemsIDs.contains(LIFTS_ID)) {
                resortMenuList.add(new ResortMenuItem(LIFTS_ID, res.getIdentifier("icon_home_lifts_summer", "drawable", context.getPackageName()), getString(R.string.LAB_LIFTS)));
            }


            // Bike park becomes a parent tile with a submenu. Each child is added only if its own
            // id is enabled, and children use icon 0 since they appear as dialog rows. If none of
            // the four is enabled, the parent is still added with an empty submenu.
            if (listItemsIDs.contains(BIKE_PARK_ID)) {
                ArrayList<ResortMenuItem> submenuList = new ArrayList<ResortMenuItem>();
                // Children keep this order (info, map, routes, facilities), and openSubmenu relies
                // on it by mapping dialog row indexes back into this list.
                if (listItemsIDs.contains(BIKE_PARK_INFO_SUMMER_ID))
                    submenuList.add(new ResortMenuItem(BIKE_PARK_INFO_SUMMER_ID, 0, getString(R.string.LAB_INFORMATION)));
                if (listItemsIDs.contains(BIKE_PARK_MAP_SUMMER_ID))
                    submenuList.add(new ResortMenuItem(BIKE_PARK_MAP_SUMMER_ID, 0, getString(R.string.LAB_BIKEPARK_MAP)));
                if (listItemsIDs.contains(BIKE_PARK_ROUTES_SUMMER_ID))
                    submenuList.add(new ResortMenuItem(BIKE_PARK_ROUTES_SUMMER_ID, 0, getString(R.string.LAB_RUTES)));
                if (listItemsIDs.contains(BIKE_PARK_FACILITIES_SUMMER_ID))
                    submenuList.add(new ResortMenuItem(BIKE_PARK_FACILITIES_SUMMER_ID, 0, getString(R.string.LAB_OPENING_STATE)));
                // The extra true argument and submenuList make this a parent item, so a tap goes
                // to openSubmenu instead of openSection.
                resortMenuList.add(new ResortMenuItem(BIKE_PARK_ID, res.getIdentifier("icon_home_bikepark_summer", "drawable", context.getPackageName()), getString(R.string.LAB_BIKEPARK), true, submenuList));
            }

            // Weather uses the winter METEO_ID and winter icon in summer too, so the same
            // openSection case serves both seasons.
            if (listItemsIDs.contains(METEO_ID)) {
                resortMenuList.add(new ResortMenuItem(METEO_ID, res.getIdentifier("icon_home_meteo", "drawable", context.getPackageName()), getString(R.string.LAB_WEATHER)));
            }
            if (listItemsIDs.contains(WEBCAMS_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(WEBCAMS_SUMMER_ID, res.getIdentifier("icon_home_webcams_summer", "drawable", context.getPackageName()), getString(R.string.LAB_WEBCAMS)));
            }
            if (listItemsIDs.contains(SOCIAL_NETWORKS_ID)) {
                resortMenuList.add(new ResortMenuItem(SOCIAL_NETWORKS_ID, res.getIdentifier("icon_home_social_media", "drawable", context.getPackageName()), getString(R.string.LAB_SOCIALNETWORKS)));
            }
            if (listItemsIDs.contains(EVENTS_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(EVENTS_SUMMER_ID, res.getIdentifier("icon_home_agenda_summer", "drawable", context.getPackageName()), getString(R.string.LAB_EVENTOS)));
            }
            if (listItemsIDs.contains(EXTERNAL_EVENTS_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(EXTERNAL_EVENTS_SUMMER_ID, res.getIdentifier("icon_home_agenda_summer", "drawable", context.getPackageName()), getString(R.string.LAB_EVENTOS)));
            }
            if (listItemsIDs.contains(SUMMER_PAPER_MAP_ID)) {
                resortMenuList.add(new ResortMenuItem(SUMMER_PAPER_MAP_ID, res.getIdentifier("icon_home_map_summer", "drawable", context.getPackageName()), getString(R.string.LAB_RESORT_PLAN)));
            }
            if (listItemsIDs.contains(MAP_3D_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(MAP_3D_SUMMER_ID, res.getIdentifier("icon_home_3_d_summer", "drawable", context.getPackageName()), getString(R.string.LAB_3DMAP)));
            }
            if (listItemsIDs.contains(ROUTES_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(ROUTES_SUMMER_ID, res.getIdentifier("icon_home_routes_summer", "drawable", context.getPackageName()), getString(R.string.LAB_RUTES)));
            }
            if (listItemsIDs.contains(VIRTUAL_RACES_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(VIRTUAL_RACES_SUMMER_ID, res.getIdentifier("icon_home_timedroute_summer", "drawable", context.getPackageName()), getString(R.string.LAB_RUTES_CRONOMETRADES_SHORT)));
            }
            if (listItemsIDs.contains(ACTIVITIES_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(ACTIVITIES_SUMMER_ID, res.getIdentifier("icon_home_activities_summer", "drawable", context.getPackageName()), getString(R.string.LAB_ACTIVITIES)));
            }
            if (listItemsIDs.contains(POIS_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(POIS_SUMMER_ID, res.getIdentifier("icon_home_pois_summer", "drawable", context.getPackageName()), getString(R.string.LAB_INTERACTIVE_MAP)));
            }
            if (listItemsIDs.contains(SERVICES_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(SERVICES_SUMMER_ID, res.getIdentifier("icon_home_establiments_summer", "drawable", context.getPackageName()), getString(R.string.LAB_SERVICES)));
            }
            if (listItemsIDs.contains(TIMELINE_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(TIMELINE_SUMMER_ID, res.getIdentifier("icon_home_timeline_summer", "drawable", context.getPackageName()), getString(R.string.LAB_TITLE_TIMELINE)));
            }
            if (listItemsIDs.contains(RANKINGS_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(RANKINGS_SUMMER_ID, res.getIdentifier("icon_home_rankings_summer", "drawable", context.getPackageName()), getString(R.string.LAB_LEADERBOARDS)));
            }
            if (listItemsIDs.contains(HOW_TO_GET_ID)) {
                resortMenuList.add(new ResortMenuItem(HOW_TO_GET_ID, res.getIdentifier("icon_home_how_to_get", "drawable", context.getPackageName()), getString(R.string.LAB_GET_DIRECTIONS)));
            }
            if (listItemsIDs.contains(VIDEOS_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(VIDEOS_SUMMER_ID, res.getIdentifier("icon_home_videos_summer", "drawable", context.getPackageName()), getString(R.string.LAB_VIDEOS)));
            }
            if (listItemsIDs.contains(MULTIMEDIA_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(MULTIMEDIA_SUMMER_ID, res.getIdentifier("icon_home_multimedia_summer", "drawable", context.getPackageName()), getString(R.string.LAB_MEDIA)));
            }
            if (listItemsIDs.contains(WEB_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(WEB_SUMMER_ID, res.getIdentifier("icon_home_web_summer", "drawable", context.getPackageName()), getString(R.string.LAB_RESORT_WEB)));
            }
            if (listItemsIDs.contains(DESCRIPTION_SUMMER_ID)) {
                resortMenuList.add(new ResortMenuItem(DESCRIPTION_SUMMER_ID, res.getIdentifier("icon_home_info_summer", "drawable", context.getPackageName()), SharedPreferencesHelper.getInstance(context).getString("nameResort", "")));
            }
        }
        return resortMenuList;
    }

    /**
     * Same tiles, icons, order and bike-park submenu as getMainResortMenuList, but every tile is
     * added without testing the resort's enabled ids. The banner item is still added first only
     * when banners exist.
     */
    public ArrayList<ResortMenuItem> getMainResortMenuListSenseFlags(String seasonMode) {
        ArrayList<ResortMenuItem> resortMenuList = new ArrayList<ResortMenuItem>();
        if (bannerArray.size() > 0) { //Afegim el banner de SNOW Newsletter
            resortMenuList.add(new ResortMenuItem(BANNER_ID, res.getIdentifier("icon_home_snow_forecast", "drawable", context.getPackageName()), getString(R.string.LAB_SNOW_NEWSLETTER)));
        }

        DataBaseHelperSkitudeRTDATA.getInstance(context).getResortItemsArray();

        // As in the filtered builder, only the exact value "winter" selects winter; everything
        // else produces the summer list.
        if (seasonMode.equals("winter")) {

            resortMenuList.add(new ResortMenuItem(FORFAITS_ID, res.getIdentifier("icon_home_forfets", "drawable", context.getPackageName()), getString(R.string.LAB_FORFAITS)));
            resortMenuList.add(new ResortMenuItem(RESERVES_ID, res.getIdentifier("icon_home_reserves", "drawable", context.getPackageName()), getString(R.string.LAB_BOOKINGS)));
            resortMenuList.add(new ResortMenuItem(SHOP_ID, res.getIdentifier("icon_home_shop", "drawable", context.getPackageName()), getString(R.string.LAB_SHOP)));
            resortMenuList.add(new ResortMenuItem(PROMOS_ID, res.getIdentifier("icon_home_promos", "drawable", context.getPackageName()), getString(R.string.LAB_PROMOTIONS)));
            resortMenuList.add(new ResortMenuItem(RESORT_CONDITIONS_ID, res.getIdentifier("icon_home_snow_forecast", "drawable", context.getPackageName()), getString(R.string.LAB_SNOW_NEWSLETTER)));
            resortMenuList.add(new ResortMenuItem(INSTALATIONS_ID, res.getIdentifier("icon_home_slopes_state", "drawable", context.getPackageName()), getString(R.string.LAB_SLOPES)));
            resortMenuList.add(new ResortMenuItem(METEO_ID, res.getIdentifier("icon_home_meteo", "drawable", context.getPackageName()), getString(R.string.LAB_WEATHER)));
            resortMenuList.add(new ResortMenuItem(WEBCAMS_ID, res.getIdentifier("icon_home_webcams", "drawable", context.getPackageName()), getString(R.string.LAB_WEBCAMS)));
            resortMenuList.add(new ResortMenuItem(SOCIAL_NETWORKS_ID, res.getIdentifier("icon_home_social_media", "drawable", context.getPackageName()), getString(R.string.LAB_SOCIALNETWORKS)));
            resortMenuList.add(new ResortMenuItem(EVENTS_ID, res.getIdentifier("icon_home_agenda", "drawable", context.getPackageName()), getString(R.string.LAB_EVENTOS)));
            resortMenuList.add(new ResortMenuItem(EXTERNAL_EVENTS_ID, res.getIdentifier("icon_home_agenda", "drawable", context.getPackageName()), getString(R.string.LAB_EVENTOS)));
            resortMenuList.add(new ResortMenuItem(SLOPES_PAPER_MAP_ID, res.getIdentifier("icon_home_map", "drawable", context.getPackageName()), getString(R.string.LAB_PAPERMAP)));
            resortMenuList.add(new ResortMenuItem(MAP_3D_ID, res.getIdentifier("icon_home_3_d", "drawable", context.getPackageName()), getString(R.string.LAB_3DMAP)));
            resortMenuList.add(new ResortMenuItem(ROUTES_ID, res.getIdentifier("icon_home_routes", "drawable", context.getPackageName()), getString(R.string.LAB_RUTES)));
            resortMenuList.add(new ResortMenuItem(VIRTUAL_RACES_ID, res.getIdentifier("icon_home_timedroute", "drawable", context.getPackageName()), getString(R.string.LAB_RUTES_CRONOMETRADES_SHORT)));
            resortMenuList.add(new ResortMenuItem(ACTIVITIES_ID, res.getIdentifier("icon_home_activities", "drawable", context.getPackageName()), getString(R.string.LAB_ACTIVITIES)));
            resortMenuList.add(new ResortMenuItem(POIS_ID, res.getIdentifier("icon_home_pois", "drawable", context.getPackageName()), getString(R.string.LAB_INTERACTIVE_MAP)));
            resortMenuList.add(new ResortMenuItem(SERVICES_ID, res.getIdentifier("icon_home_establiments", "drawable", context.getPackageName()), getString(R.string.LAB_SERVICES)));
            resortMenuList.add(new ResortMenuItem(TIMELINE_ID, res.getIdentifier("icon_home_timeline", "drawable", context.getPackageName()), getString(R.string.LAB_TITLE_TIMELINE)));
            resortMenuList.add(new ResortMenuItem(LEADERBOARDS_ID, res.getIdentifier("icon_home_rankings", "drawable", context.getPackageName()), getString(R.string.LAB_LEADERBOARDS)));
            resortMenuList.add(new ResortMenuItem(HOW_TO_GET_ID, res.getIdentifier("icon_home_how_to_get", "drawable", context.getPackageName()), getString(R.string.LAB_GET_DIRECTIONS)));
            resortMenuList.add(new ResortMenuItem(VIDEOS_ID, res.getIdentifier("icon_home_videos", "drawable", context.getPackageName()), getString(R.string.LAB_VIDEOS)));
            resortMenuList.add(new ResortMenuItem(MULTIMEDIA_ID, res.getIdentifier("icon_home_multimedia", "drawable", context.getPackageName()), getString(R.string.LAB_MEDIA)));
            resortMenuList.add(new ResortMenuItem(WEB_ID, res.getIdentifier("icon_home_web", "drawable", context.getPackageName()), getString(R.string.LAB_RESORT_WEB)));
            resortMenuList.add(new ResortMenuItem(DESCRIPTION_ID, res.getIdentifier("icon_home_info", "drawable", context.getPackageName()), SharedPreferencesHelper.getInstance(context).getString("nameResort", "")));
        } else {
            // SUMMER
            resortMenuList.add(new ResortMenuItem(FORFAITS_SUMMER_ID, res.getIdentifier("icon_home_forfets_summer", "drawable", context.getPackageName()), getString(R.string.LAB_FORFAITS)));
            resortMenuList.add(new ResortMenuItem(RESERVES_SUMMER_ID, res.getIdentifier("icon_home_reserves_summer", "drawable", context.getPackageName()), getString(R.string.LAB_BOOKINGS)));
            resortMenuList.add(new ResortMenuItem(SHOP_SUMMER_ID, res.getIdentifier("icon_home_shop_summer", "drawable", context.getPackageName()), getString(R.string.LAB_SHOP)));
            resortMenuList.add(new ResortMenuItem(PROMOS_SUMMER_ID, res.getIdentifier("icon_home_promos_summer", "drawable", context.getPackageName()), getString(R.string.LAB_PROMOTIONS)));
            resortMenuList.add(new ResortMenuItem(LIFTS_ID, res.getIdentifier("icon_home_lifts_summer", "drawable", context.getPackageName()), getString(R.string.LAB_LIFTS)));

            // All four bike-park children are always added here, so the submenu dialog always
            // shows four rows in this variant.
            ArrayList<ResortMenuItem> submenuList = new ArrayList<ResortMenuItem>();
            submenuList.add(new ResortMenuItem(BIKE_PARK_INFO_SUMMER_ID, 0, getString(R.string.LAB_INFORMATION)));
            submenuList.add(new ResortMenuItem(BIKE_PARK_MAP_SUMMER_ID, 0, getString(R.string.LAB_BIKEPARK_MAP)));
            submenuList.add(new ResortMenuItem(BIKE_PARK_ROUTES_SUMMER_ID, 0, getString(R.string.LAB_RUTES)));
            submenuList.add(new ResortMenuItem(BIKE_PARK_FACILITIES_SUMMER_ID, 0, getString(R.string.LAB_OPENING_STATE)));
            resortMenuList.add(new ResortMenuItem(BIKE_PARK_ID, res.getIdentifier("icon_home_bikepark_summer", "drawable", context.getPackageName()), getString(R.string.LAB_BIKEPARK), true, submenuList));

            resortMenuList.add(new ResortMenuItem(METEO_ID, res.getIdentifier("icon_home_meteo", "drawable", context.getPackageName()), getString(R.string.LAB_WEATHER)));
            resortMenuList.add(new ResortMenuItem(WEBCAMS_SUMMER_ID, res.getIdentifier("icon_home_webcams_summer", "drawable", context.getPackageName()), getString(R.string.LAB_WEBCAMS)));
            resortMenuList.add(new ResortMenuItem(SOCIAL_NETWORKS_ID, res.getIdentifier("icon_home_social_media", "drawable", context.getPackageName()), getString(R.string.LAB_SOCIALNETWORKS)));
            resortMenuList.add(new ResortMenuItem(EVENTS_SUMMER_ID, res.getIdentifier("icon_home_agenda_summer", "drawable", context.getPackageName()), getString(R.string.LAB_EVENTOS)));
            resortMenuList.add(new ResortMenuItem(EXTERNAL_EVENTS_SUMMER_ID, res.getIdentifier("icon_home_agenda_summer", "drawable", context.getPackageName()), getString(R.string.LAB_EVENTOS)));
            resortMenuList.add(new ResortMenuItem(SUMMER_PAPER_MAP_ID, res.getIdentifier("icon_home_map_summer", "drawable", context.getPackageName()), getString(R.string.LAB_RESORT_PLAN)));
            resortMenuList.add(new ResortMenuItem(MAP_3D_SUMMER_ID, res.getIdentifier("icon_home_3_d_summer", "drawable", context.getPackageName()), getString(R.string.LAB_3DMAP)));
            resortMenuList.add(new ResortMenuItem(ROUTES_SUMMER_ID, res.getIdentifier("icon_home_routes_summer", "drawable", context.getPackageName()), getString(R.string.LAB_RUTES)));
            resortMenuList.add(new ResortMenuItem(VIRTUAL_RACES_SUMMER_ID, res.getIdentifier("icon_home_timedroute_summer", "drawable", context.getPackageName()), getString(R.string.LAB_RUTES_CRONOMETRADES_SHORT)));
            resortMenuList.add(new ResortMenuItem(ACTIVITIES_SUMMER_ID, res.getIdentifier("icon_home_activities_summer", "drawable", context.getPackageName()), getString(R.string.LAB_ACTIVITIES)));
            resortMenuList.add(new ResortMenuItem(POIS_SUMMER_ID, res.getIdentifier("icon_home_pois_summer", "drawable", context.getPackageName()), getString(R.string.LAB_INTERACTIVE_MAP)));
            resortMenuList.add(new ResortMenuItem(SERVICES_SUMMER_ID, res.getIdentifier("icon_home_establiments_summer", "drawable", context.getPackageName()), getString(R.string.LAB_SERVICES)));
            resortMenuList.add(new ResortMenuItem(TIMELINE_SUMMER_ID, res.getIdentifier("icon_home_timeline_summer", "drawable", context.getPackageName()), getString(R.string.LAB_TITLE_TIMELINE)));
            resortMenuList.add(new ResortMenuItem(RANKINGS_SUMMER_ID, res.getIdentifier("icon_home_rankings_summer", "drawable", context.getPackageName()), getString(R.string.LAB_LEADERBOARDS)));
            resortMenuList.add(new ResortMenuItem(HOW_TO_GET_ID, res.getIdentifier("icon_home_how_to_get", "drawable", context.getPackageName()), getString(R.string.LAB_GET_DIRECTIONS)));
            resortMenuList.add(new ResortMenuItem(VIDEOS_SUMMER_ID, res.getIdentifier("icon_home_videos_summer", "drawable", context.getPackageName()), getString(R.string.LAB_VIDEOS)));
            resortMenuList.add(new ResortMenuItem(MULTIMEDIA_SUMMER_ID, res.getIdentifier("icon_home_multimedia_summer", "drawable", context.getPackageName()), getString(R.string.LAB_MEDIA)));
            resortMenuList.add(new ResortMenuItem(WEB_SUMMER_ID, res.getIdentifier("icon_home_web_summer", "drawable", context.getPackageName()), getString(R.string.LAB_RESORT_WEB)));
            resortMenuList.add(new ResortMenuItem(DESCRIPTION_SUMMER_ID, res.getIdentifier("icon_home_info_summer", "drawable", context.getPackageName()), SharedPreferencesHelper.getInstance(context).getString("nameResort", "")));
        }
        return resortMenuList;
    }

    /**
     * Central dispatcher from tile id to action. Many ids share a method, such as
     * EVENTS_SUMMER_ID, POIS_SUMMER_ID and the routes ids. Ids with no case, such as BANNER_ID,
     * reach default and do nothing. Submenu children come back through here too, so every child id
     * needs a case.
     */
    public void openSection(ResortMenuItem item) {
        switch (item.getId()) {
            case FORFAITS_ID:
                openForfaitsSection();
                break;
            case RESORT_CONDITIONS_ID:
                openResortConditionsSection(item);
                break;
            case INSTALATIONS_ID:
                openInstalationsSection(item);
                break;
            case METEO_ID:
                openMeteoSection(item);
                break;
            // WEBCAMS_ID and WEBCAMS_SUMMER_ID both end up in openWebcamsSection, which checks
            // connectivity first.
            case WEBCAMS_ID:
                openWebcamsSection(item);
                break;
            case SOCIAL_NETWORKS_ID:
                openSocialNetworksSection(item);
                break;
            case EVENTS_ID:
                openEventsSection(item);
                break;
            case SLOPES_PAPER_MAP_ID:
                openSlopesPaperMapSection(item);
                break;
            case POIS_ID:
                openPoisSection(item);
                break;
            case PROMOS_ID:
                openPromosSection();
                break;
            case SHOP_ID:
                openShopSection();
                break;
            case SERVICES_ID:
                openServicesSection(item);
                break;
            case ROUTES_ID:
                openRoutesSection();
                break;
            case VIRTUAL_RACES_ID:
                openVirtualRacesSection();
                break;
            case TIMELINE_ID:
                openTimelineSection();
                break;
            case LEADERBOARDS_ID:
                openLeaderBoardsSection();
                break;
            case MAP_3D_ID:
                open3DMapSection();
                break;
            case HOW_TO_GET_ID:
                openHowToGetSection();
                break;
            // Winter videos pass an empty title, while VIDEOS_SUMMER_ID passes the tile's title,
            // so the gallery's header text depends on which id was tapped.
            case VIDEOS_ID:
                openVideosSection("");
                break;
            case ACTIVITIES_ID:
                openActivitiesSection();
                break;
            case MAPRESORT_ID:
                openMapResortSection();
                break;
            case BOOKING_ID:
                openBookingSection();
                break;
            case SPOTIFY_ID:
                openSpotifySection();
                break;
            case NAVIGATOR_ID:
                openNavigatorSection();
                break;
            case ALPIFY_ID:
                openAlpifySection();
                break;
            case RESERVES_ID:
                openReservesSection();
                break;
            case RESERVES_SUMMER_ID:
                openReservesSummerSection();
                break;
            case TICKETS_ID:
                openTicketsSection();
                break;
            case SNOW_PARK_ID:
                openSnowParkSection();
                break;
            // BIKE_PARK_ID comes here only when the item is not treated as a submenu parent. It
            // then opens the facilities list directly, the same as BIKE_PARK_FACILITIES_SUMMER_ID.
            case BIKE_PARK_ID:
                openBikeParkSection(item);
                break;
            case INTERACTUA_ID:
                openInteractuaSection();
                break;
            case SLALOM_ID:
                openSlalomForMotionSection();
                break;
            case CREMALLERA_ID:
                openCremalleraSection();
                break;
            case EXTERNAL_EVENTS_ID:
                openExternalEventsSection();
                break;
            case WEB_ID:
                openWebSection();
                break;
            case DESCRIPTION_ID:
                openDescriptionSection();
                break;
            case CARRETERAS_ID:
                openCarreterasSection();
                break;
            case CANTUR_ID:
                openCanturSection();
                break;
            case MUNDIAL_ID:
                openMundialSection();
                break;
            case GENERALI_ID:
                openGeneraliSection();
                break;
            case BIKEPARK_PAPER_MAP_ID:
                openBikeParkPaperMapSection(item);
                break;
            case MOUNTAIN_PAPER_MAP_ID:
                openMountainPaperMapSection(item);
                break;
            case TRAIL_PAPER_MAP_ID:
                openTrailPaperMapSection(item);
                break;
            case RUNNING_PAPER_MAP_ID:
                openRunningPaperMapSection(item);
                break;



            // SUMMER SECTIONS
            case FORFAITS_SUMMER_ID:
                // Summer ids that share a screen with winter reuse the winter open* methods. Only
                // forfaits, shop, external events, 3D map, description and paper map have separate
                // summer methods.
                openForfaitsSummerSection();
                break;
            case LIFTS_ID:
                openLiftsSection(item);
                break;
            case ACTIVITIES_SUMMER_ID:
                openActivitiesSection();
                break;
            // Summer events use the same in-app web view as winter events, and its address is
            // built from the language and resort id, not from the season.
            case EVENTS_SUMMER_ID:
                openEventsSection(item);
                break;
            case EXTERNAL_EVENTS_SUMMER_ID:
                openExternalEventsSummerSection();
                break;
            case MULTIMEDIA_ID:
                openVideosSection("");
                break;
            case POIS_SUMMER_ID:
                openPoisSection(item);
                break;
            case PROMOS_SUMMER_ID:
                openPromosSection();
                break;
            case SHOP_SUMMER_ID:
                openShopSummerSection();
                break;
            case SERVICES_SUMMER_ID:
                openServicesSection(item);
                break;
            case ROUTES_SUMMER_ID:
                openRoutesSection();
                break;
            case VIRTUAL_RACES_SUMMER_ID:
                openVirtualRacesSection();
                break;
            case TIMELINE_SUMMER_ID:
                openTimelineSection();
                break;
            case RANKINGS_SUMMER_ID:
                openLeaderBoardsSection();
                break;
            case MAP_3D_SUMMER_ID:
                open3DMapSectionSummer();
                break;
            // The summer title goes through unchanged here; other sections run their titles
            // through capitalizeString.
            case VIDEOS_SUMMER_ID:
                openVideosSection(item.getTitle());
                break;
            case MULTIMEDIA_SUMMER_ID:
                openVideosSection("");
                break;
            case WEB_SUMMER_ID:
                openWebSection();
                break;
            case DESCRIPTION_SUMMER_ID:
                openDescriptionSummerSection();
                break;
            case SUMMER_PAPER_MAP_ID:
                openSummerPaperMapSection(item);
                break;
            case BIKE_PARK_INFO_SUMMER_ID:
                openBikeParkInfoSection(item);
                break;
            // The summer bike-park map child and BIKEPARK_PAPER_MAP_ID both open StaticMapOnline
            // with key "bikepark".
            case BIKE_PARK_MAP_SUMMER_ID:
                openBikeParkPaperMapSection(item);
                break;
            case BIKE_PARK_ROUTES_SUMMER_ID:
                openRoutesBTTSection();
                break;
            // The facilities child opens the same Instalations screen as BIKE_PARK_ID, with the
            // bike-park and lifts queries for the stored season.
            case BIKE_PARK_FACILITIES_SUMMER_ID:
                openBikeParkSection(item);
                break;
            // These offline articles take their Page reference from a fixed prefix, some followed
            // by the resort id. With resort 7, the trail entry below asks for "npy-espace-trail-7"
            // and gets the fragment tag "EspaceTrail".
            case TOUR_DE_FRANCE_ID:
                openArticleOffline(item.getTitle(), "npy-tour-France-2017-703", "TourDeFrance", "");
                break;
            case TRAIL_ID:
                openArticleOffline(item.getTitle(), "npy-espace-trail-" + Globalvariables.getIdResort(), "EspaceTrail", "");
                break;
            case INFO_PRACTIQUES:
                openArticleOffline(item.getTitle(), "npy-infos-pratiques-" + Globalvariables.getIdResort(), "InfoPractiques", "");
                break;
            case PASS_MULTISITES:
                openMultisitesPass();
                break;
            case ACTIVITIES_NPY_ID:
                openArticleOffline(item.getTitle(), "npy-activites-" + Globalvariables.getIdResort(), "ActivitiesSummer", "");
                break;
            case BIKE_PARK_ROUTES_SUMMER_NPY_ID:
                openRoutesSummerNPY(item.getTitle());
                break;
            case WEBCAMS_SUMMER_ID:
                openWebcamsSection(item);
                break;
            case INFOS_PRACTIQUES_HORAIRES_ID:
                openArticleOffline(item.getTitle(), "npy-horaires-tarifs-remontes-" + Globalvariables.getIdResort(), "HorairesInfoPractiques", "");
                break;
            case INFOS_PRACTIQUES_INFO_ID:
                openArticleOffline(item.getTitle(), "npy-infos-pratiques-" + Globalvariables.getIdResort(), "InfoInfosPractiques", "");
                break;
            case SENDERISME_FAMILIAR_ID:
                openSenderismeFamiliar();
                break;
            case MAPRESORT_ID_SUMMER:
                openMapResortSectionSummer();
                break;
            case BILLETS_CREMALLERA_ID:
                openBitlletsCremallera();
                break;
            case BATEIG_SENDERISME_ID:
                openBateigSenderisme();
                break;
            case BOOKING_LINK_OTHERS_SUMMER_ID:
                openBookingOthersSection();
                break;
            case PACK_NON_STOP_ID:
                openPackNonStop();
                break;
            case BIKE_PARK_ROUTES_WALKING_ID:
                openRoutesWalkingSection();
                break;
            case BIKE_PARK_ROUTES_RUNNING_ID:
                openRoutesRunningSection();
                break;

            // VALLENEVADO
            case VALLENEVADO_INFO_ID:
                // These two resort entries use fixed English titles instead of the item title, and
                // they pass an analytics screen name, unlike the articles above, which pass "".
                openArticleOffline("Valle Nevado", "vallenevado-info", "ValleNevadoInfo", "Content - Resort Description");
                break;
            case VALLENEVADO_PIONEROS_ID:
                openPioneros(item.getTitle());
                break;

            // CERROCASTOR
            case CERROCASTOR_INFO_ID:
                openArticleOffline("Cerro Castor", "cerrocastor-info", "CerroCastorInfo", "Content - Resort Description");
                break;
            case CERROCASTOR_NORMAS_FIS:
                openArticleOffline(item.getTitle(), "cerrocastor-normasconducta", "CerroCastorNormasFIS", "Content - Normas de Conducta FIS");
                break;
            case CERROCASTOR_KIA_ID:
                openCerrocastorKIA();
                break;
            // Unmatched ids do nothing, so a tile with an id that has no case responds to taps
            // without any effect.
            default:
                break;
        }
    }

    /**
     * The result gets a trailing space. For example, "SNOW REPORT" becomes "snow report", then
     * "Snow Report ". The input must not be empty or contain empty words, such as double spaces,
     * because substring(0, 1) needs at least one character per word.
     */
    public String capitalizeString(String str) {
        String stringtoreturn = "";
        // Lower-casing first means only each word's first letter ends up capitalized. Splitting is
        // on a single space only, so tabs or newlines stay inside a word.
        String[] arraystring = str.toLowerCase().split(" ");
        for (String s : arraystring) {
            // substring(1) on a one-letter word returns "", so "A" becomes "A".
            String Cap = s.substring(0, 1).toUpperCase() + s.substring(1);
            stringtoreturn += Cap + " ";
        }
        // Each word is appended with a space, including the last one, so callers get a title that
        // ends in a space.
        return stringtoreturn;
    }

    /**
     * Shows a simple list dialog of the parent's children. The chosen child is sent back into
     * openSection, so the dialog itself knows nothing about what each child opens.
     */
    public void openSubmenu(ResortMenuItem item) {
        final ArrayList<ResortMenuItem> submenuList = item.subMenu;

        // Titles are added in the same order as submenuList, which is what makes the dialog index
        // usable as a list index in onClick.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        for (ResortMenuItem resortMenuItem : submenuList) {
            arrayAdapter.add(resortMenuItem.getTitle());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // which is the tapped row's index. It maps straight to submenuList.get(which), because the
        // adapter was filled from the same list in the same order.
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openSection(submenuList.get(which));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // WINTER
    public void openGeneraliSection() {
        // Opens a Page article with a fixed title and a fixed reference string, replacing
        // main_container and adding it to the back stack so Back returns to the menu.
        FragmentTransaction ft = mainFM.beginTransaction();

        Page fragGenerali;
        Bundle bundle = new Bundle();
        sendScreenNameToAnalytics("Generali");

        bundle.putString("title", "Generali");
        bundle.putString("reference", "sierranevada-generali");
        fragGenerali = new Page();
        fragGenerali.setArguments(bundle);
        ft.replace(R.id.main_container, fragGenerali, "fragGenerali");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The URL comes from Globalvariables and goes to Utils.startChromeActivity, so nothing is
     * pushed onto the fragment back stack.
     */
    public void openPackNonStop() {
        sendScreenNameToAnalytics("External - Non Stop");
        Utils.startChromeActivity(Globalvariables.getPackNonStop(), activity);
    }

    /**
     * Opens the Globalvariables URL inside WebviewGeneral, with a capitalized tile title and a
     * fixed screen name passed as arguments.
     */
    public void openPioneros(String title) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();

        String url = Globalvariables.getVallenevadoPioneros();
        // capitalizeString requires a non-empty title made of single-spaced words.
        bundle.putString("title", capitalizeString(title));
        bundle.putString("screenName", "Content - Pioneros");
        bundle.putString("url", url);

        WebviewGeneral fragmentPioneros = new WebviewGeneral();
        fragmentPioneros.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentPioneros, "fragmentPioneros");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the URL in a Custom Tab without a connectivity check, unlike openCremalleraSection,
     * which shows a toast when offline.
     */
    public void openMundialSection() {
        sendScreenNameToAnalytics("Content - Campeonato FIS");
        // The tab takes the app's primary colour as its toolbar colour and gets a default share
        // entry. Its slide animations are set for both opening and closing.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(activity, R.color.primary_color));
        builder.addDefaultShareMenuItem();
        builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right);
        final CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(activity, Uri.parse(Globalvariables.getWorldCupUrl()));
    }

    /**
     * Opens the schedule page in a styled Custom Tab when online. Offline, it shows a long toast
     * and opens nothing.
     */
    public void openCremalleraSection() {
        // Connectivity is checked once before launching. Offline, no analytics call is made
        // either.
        if (Utils.isInternetActive(getActivity())) {
            sendScreenNameToAnalytics("External - Horaris cremallera");
            CustomTabsIntent.Builder builderTabs = new CustomTabsIntent.Builder();
            builderTabs.setToolbarColor(ContextCompat.getColor(activity, R.color.primary_color));
            builderTabs.addDefaultShareMenuItem();
            builderTabs.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
            builderTabs.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right);
            CustomTabsIntent customTabsIntent = builderTabs.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse(Globalvariables.getHorarisCremalleraUrl()));
        } else
            Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
    }

    /**
     * Winter forfaits page; the summer variant below differs only in the Globalvariables URL it
     * reads. Both pass the same screen name.
     */
    public void openForfaitsSection() {
        sendScreenNameToAnalytics("External - Forfets");
        Utils.startChromeActivity(Globalvariables.getForfaitsUrl(), activity);
    }

    /**
     * Same screen name as the winter forfaits page, so the two seasons are not told apart in that
     * report.
     */
    public void openForfaitsSummerSection() {
        sendScreenNameToAnalytics("External - Forfets");
        Utils.startChromeActivity(Globalvariables.getForfaitsUrlSummer(), activity);
    }

    /**
     * Opens the multi-site forfaits URL from Globalvariables through Utils.startChromeActivity.
     */
    public void openMultisitesPass() {
        sendScreenNameToAnalytics("External - Forfets Multiple");
        Utils.startChromeActivity(Globalvariables.getForfaitsMultipleSummer(), activity);
    }

    /**
     * Opens Instalations with only a "bikepark" query, with no slopes or lifts, and the given
     * title left uncapitalized.
     */
    public void openRoutesSummerNPY(String title) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();

        // The season preference is read with default "" here, not "winter", so QueryHelper gets an
        // empty string if the preference was never saved.
        bundle.putString("bikepark", QueryHelper.getBikeParkTrailQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "")));
        bundle.putString("title", title);
        Instalations fragmentResortInstalations = new Instalations();
        fragmentResortInstalations.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentResortInstalations, "fragmentResortInstalations");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Passes only a capitalized title; ResortConditions gets no other arguments from this screen.
     */
    public void openResortConditionsSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", capitalizeString(item.getTitle()));
        ResortConditions fragmentResortConditions = new ResortConditions();
        fragmentResortConditions.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentResortConditions, "fragmentResortConditions");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Instalations receives both slopes and lifts queries, built for the stored season.
     * openLiftsSection sends only lifts.
     */
    public void openInstalationsSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", capitalizeString(item.getTitle()));
        // Each query reads the season preference again, with default "", rather than using the
        // seasonMode field.
        bundle.putString("slopes", QueryHelper.getSlopesQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "")));
        bundle.putString("lifts", QueryHelper.getLiftsQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "")));
        Instalations fragmentResortInstalations = new Instalations();
        fragmentResortInstalations.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentResortInstalations, "fragmentResortInstalations");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Like the installations screen but lifts only. The title is passed as is, not through
     * capitalizeString.
     */
    public void openLiftsSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", item.getTitle());
        bundle.putString("lifts",QueryHelper.getLiftsQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode","")));
        Instalations fragmentResortInstalations = new Instalations();
        fragmentResortInstalations.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentResortInstalations, "fragmentResortInstalations");
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * Meteo builds its own arguments through newInstance. No tag is given to replace, unlike the
     * other sections.
     */
    public void openMeteoSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Meteo fragmentMeteo = Meteo.newInstance(capitalizeString(item.getTitle()));
        ft.replace(R.id.main_container, fragmentMeteo);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Webcams need a connection. Offline, a short toast is shown, while most other offline checks
     * in this class use a long one.
     */
    public void openWebcamsSection(ResortMenuItem item) {
        if (Utils.isInternetActive(getActivity())) {
            FragmentTransaction ft = mainFM.beginTransaction();
            WebcamsList fragmentWebcamsList = WebcamsList.newInstance(capitalizeString(item.getTitle()));
            ft.replace(R.id.main_container, fragmentWebcamsList, "fragmentWebcamsList");
            ft.addToBackStack(null);
            ft.commit();
        } else
            Toast.makeText(getActivity(), R.string.ERR_NO_INTERNET, Toast.LENGTH_SHORT).show();
    }

    /**
     * The web view's address is built from the app language and the resort id, so it changes with
     * both.
     */
    public void openSocialNetworksSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();

        // Utils.getLang supplies the path's language segment, and the resort id comes last.
        String url = "https://www.skiresort.example/" + Utils.getLang(activity) + "/default/webview/social/id_resort/" + Globalvariables.getIdResort();

        bundle.putString("title", capitalizeString(item.getTitle()));
        bundle.putString("screenName", "Real Time - Social Media List");
        bundle.putString("url", url);

        WebviewGeneral fragmentSocialNetworks = new WebviewGeneral();
        fragmentSocialNetworks.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentSocialNetworks, "fragmentSocialNetworks");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same address pattern as social networks but with an events path. A separate screen name is
     * passed for the detail page.
     */
    public void openEventsSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();

        String urlagenda = "https://www.skiresort.example/" + Utils.getLang(activity) + "/default/webview/events/id_resort/" + Globalvariables.getIdResort();

        bundle.putString("title", item.getTitle());
        bundle.putString("screenName", "Real Time - Event List");
        bundle.putString("url", urlagenda);
        // screenNameDetail is the one extra not passed by the other WebviewGeneral sections in
        // this class.
        bundle.putString("screenNameDetail", "Real Time - Event Detail");

        WebviewGeneral fragmentAgenda = new WebviewGeneral();
        fragmentAgenda.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentAgenda, "fragmentAgenda");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Winter external events open in a Custom Tab styled like the other tabs, and only when a
     * connection is available.
     */
    public void openExternalEventsSection() {
        if (Utils.isInternetActive(getActivity())) {
            CustomTabsIntent.Builder builderTabs = new CustomTabsIntent.Builder();
            builderTabs.setToolbarColor(ContextCompat.getColor(activity, R.color.primary_color));
            builderTabs.addDefaultShareMenuItem();
            builderTabs.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
            builderTabs.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right);
            CustomTabsIntent customTabsIntent = builderTabs.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse(Globalvariables.getEventsUrl()));
        } else
            Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
    }

    /**
     * Same as the winter version except for the Globalvariables summer events URL.
     */
    public void openExternalEventsSummerSection() {
        if (Utils.isInternetActive(getActivity())) {
            CustomTabsIntent.Builder builderTabs = new CustomTabsIntent.Builder();
            builderTabs.setToolbarColor(ContextCompat.getColor(activity, R.color.primary_color));
            builderTabs.addDefaultShareMenuItem();
            builderTabs.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
            builderTabs.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right);
            CustomTabsIntent customTabsIntent = builderTabs.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse(Globalvariables.getEventsUrlSummer()));
        } else
            Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
    }

    /**
     * The "key" extra selects which static map StaticMapOnline shows. Here it is "wintermap", and
     * the title is capitalized, unlike the other map methods.
     */
    public void openSlopesPaperMapSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("key", "wintermap");
        bundle.putString("title", capitalizeString(item.getTitle()));
        StaticMapOnline fragmentSlopesPaperMap = new StaticMapOnline();
        fragmentSlopesPaperMap.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentSlopesPaperMap, "fragmentSlopesPaperMap");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Summer plan: same fragment type with key "summermap" and the raw tile title.
     */
    public void openSummerPaperMapSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", item.getTitle());
        bundle.putString("key", "summermap");
        StaticMapOnline fragmentSummerPaperMap = new StaticMapOnline();
        fragmentSummerPaperMap.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentSummerPaperMap, "fragmentSummerPaperMap");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Reached by both BIKEPARK_PAPER_MAP_ID and BIKE_PARK_MAP_SUMMER_ID; key "bikepark".
     */
    public void openBikeParkPaperMapSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", item.getTitle());
        bundle.putString("key", "bikepark");
        StaticMapOnline fragmentBikeParkPaperMap = new StaticMapOnline();
        fragmentBikeParkPaperMap.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentBikeParkPaperMap, "fragmentBikeParkPaperMap");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Key "mountainpark", with the tile title unchanged.
     */
    public void openMountainPaperMapSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", item.getTitle());
        bundle.putString("key", "mountainpark");
        StaticMapOnline fragmentMountainParkPaperMap = new StaticMapOnline();
        fragmentMountainParkPaperMap.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentMountainParkPaperMap, "fragmentMountainParkPaperMap");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Key "trailmap", with the tile title unchanged.
     */
    public void openTrailPaperMapSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", item.getTitle());
        bundle.putString("key", "trailmap");
        StaticMapOnline fragmentTrailPaperMap = new StaticMapOnline();
        fragmentTrailPaperMap.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentTrailPaperMap, "fragmentTrailPaperMap");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Key "runningmap", with the tile title unchanged.
     */
    public void openRunningPaperMapSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", item.getTitle());
        bundle.putString("key", "runningmap");
        StaticMapOnline fragmentRunningPaperMap = new StaticMapOnline();
        fragmentRunningPaperMap.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentRunningPaperMap, "fragmentRunningPaperMap");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * PoisFragment opens with POI filtering on, zoom 14 and position 1. POIS_ID and POIS_SUMMER_ID
     * both arrive here.
     */
    public void openPoisSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putBoolean("filterPois", true);
        bundle.putInt("zoom", 14);
        bundle.putInt("position", 1);
        bundle.putString("title", capitalizeString(item.getTitle()));
        PoisFragment fragmentPois = new PoisFragment();
        fragmentPois.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentPois, "fragmentPois");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * PromosList gets no arguments; winter and summer promo tiles both open this.
     */
    public void openPromosSection() {
        PromosList fragmentPromos = new PromosList();
        FragmentTransaction ft = mainFM.beginTransaction();
        ft.replace(R.id.main_container, fragmentPromos, "fragmentPromos");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Winter shop URL from Globalvariables, opened through Utils.startChromeActivity.
     */
    public void openShopSection() {
        sendScreenNameToAnalytics("External - Resort Shop");
        Utils.startChromeActivity(Globalvariables.getShopUrl(), activity);
    }

    /**
     * Opens the Globalvariables URL through Utils.startChromeActivity after passing a fixed screen
     * name.
     */
    public void openCerrocastorKIA() {
        sendScreenNameToAnalytics("Content - Kia");
        Utils.startChromeActivity(Globalvariables.getCerrocastor_kia(), activity);
    }

    /**
     * Same screen name as the winter shop, so the report does not show the season.
     */
    public void openShopSummerSection() {
        sendScreenNameToAnalytics("External - Resort Shop");
        Utils.startChromeActivity(Globalvariables.getShopUrlSummer(), activity);
    }

    /**
     * Opens its Globalvariables URL through Utils.startChromeActivity.
     */
    public void openSenderismeFamiliar() {
        sendScreenNameToAnalytics("External - Senderisme familiar");
        Utils.startChromeActivity(Globalvariables.getSenderismeFamiliar(), activity);
    }

    /**
     * The same PoisFragment as the POI map, but with the shop filter, selectedTab 1 and position
     * 1, and the raw tile title.
     */
    public void openServicesSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundleShops = new Bundle();
        bundleShops.putBoolean("filterShops", true);
        bundleShops.putInt("selectedTab", 1);
        bundleShops.putInt("position", 1);
        bundleShops.putString("title", item.getTitle());
        PoisFragment fragmentShops = new PoisFragment();
        fragmentShops.setArguments(bundleShops);
        ft.replace(R.id.main_container, fragmentShops, "fragmentShops");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * RoutesList without arguments. The typed variants below add a "type" extra and reuse the same
     * tag.
     */
    public void openRoutesSection() {
        FragmentTransaction ft = mainFM.beginTransaction();
        RoutesList fragmentRoutesList = new RoutesList();
        ft.replace(R.id.main_container, fragmentRoutesList, "fragmentRoutesList");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The type extra "btt" narrows the list. It is reached from the bike-park routes child.
     */
    public void openRoutesBTTSection() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "btt");

        FragmentTransaction ft = mainFM.beginTransaction();
        RoutesList fragmentRoutesList = new RoutesList();
        fragmentRoutesList.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentRoutesList, "fragmentRoutesList");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same as the btt variant with type "walking".
     */
    public void openRoutesWalkingSection() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "walking");

        FragmentTransaction ft = mainFM.beginTransaction();
        RoutesList fragmentRoutesList = new RoutesList();
        fragmentRoutesList.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentRoutesList, "fragmentRoutesList");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same as the btt variant with type "running".
     */
    public void openRoutesRunningSection() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "running");

        FragmentTransaction ft = mainFM.beginTransaction();
        RoutesList fragmentRoutesList = new RoutesList();
        fragmentRoutesList.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentRoutesList, "fragmentRoutesList");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Challenges opens with a title made of the short label, a space and the resort name, plus an
     * empty user name and this resort's id.
     */
    public void openVirtualRacesSection() {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle challengeBundle = new Bundle();
        challengeBundle.putString("title", getString(R.string.LAB_RUTES_CRONOMETRADES_SHORT_TITLE) + " " + SharedPreferencesHelper.getInstance(context).getString("nameResort",""));
        challengeBundle.putString("userName", "");
        // The types value carries its own single quotes around skimo, and showInteractuaDialog
        // passes the identical string.
        challengeBundle.putString("types", "'skimo'");
        challengeBundle.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
        challengeBundle.putString("screenName", "Gamification - Timed routes List");

        Challenges fragmentChallenges = new Challenges();
        fragmentChallenges.setArguments(challengeBundle);
        ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the resort-filtered timeline only when online; offline, a long toast is shown. The
     * same bundle is built inside showInteractuaDialog.
     */
    public void openTimelineSection() {
        if (Utils.isInternetActive(getActivity())) {
            FragmentTransaction ft = mainFM.beginTransaction();
            Bundle bundleTimeLineLocalProfile = new Bundle();
            bundleTimeLineLocalProfile.putBoolean("isProfileView", false);
            bundleTimeLineLocalProfile.putString("type", "others");
            bundleTimeLineLocalProfile.putString("title", getString(R.string.LAB_TITLE_TIMELINE));
            bundleTimeLineLocalProfile.putBoolean("specificResort", true);

            Timeline fragmentTimelineProfile = new Timeline();
            fragmentTimelineProfile.setArguments(bundleTimeLineLocalProfile);
            ft.replace(R.id.main_container, fragmentTimelineProfile, "fragmentTimelineProfile");
            ft.addToBackStack(null);
            ft.commit();
        } else
            Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
    }

    /**
     * Rankings opens filtered to this resort, with the stored username ("" if absent), only when
     * online.
     */
    public void openLeaderBoardsSection() {
        if (Utils.isInternetActive(getActivity())) {
            FragmentTransaction ft = mainFM.beginTransaction();
            Bundle bundleRankings = new Bundle();
            bundleRankings.putBoolean("filterWithResortId", true);
            bundleRankings.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
            // username defaults to "" when no user is stored.
            bundleRankings.putString("username", SharedPreferencesHelper.getInstance(context).getString("username",""));

            Rankings fragmentRankings = new Rankings();
            fragmentRankings.setArguments(bundleRankings);
            ft.replace(R.id.main_container, fragmentRankings, "fragmentRankings");
            ft.addToBackStack(null);
            ft.commit();
        } else
            Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
    }

    /**
     * No-argument overload with an empty body. openSection always calls the overload that takes a
     * ResortMenuItem.
     */
    public void openPoisSection() {
    }

    /**
     * Fires a plain ACTION_VIEW intent for the 3D map URL from Globalvariables, leaving the choice
     * of app to the system.
     */
    public void open3DMapSection() {
        sendScreenNameToAnalytics("Content - Mapa 3D");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Globalvariables.getMapa3DUrl()));
        startActivity(browserIntent);
    }

    /**
     * Summer counterpart, reading the summer 3D URL and passing its own screen name.
     */
    public void open3DMapSectionSummer() {
        sendScreenNameToAnalytics("Content - Mapa 3D Summer");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Globalvariables.getMapa3DUrlSummer()));
        startActivity(browserIntent);
    }

    /**
     * Starts turn-by-turn navigation to the resort when both stored coordinates are non-zero. If
     * the Maps app is missing, the store page opens instead; with no coordinates, a toast is
     * shown.
     */
    public void openHowToGetSection() {
        // Coordinates are stored as strings and parsed with Double.valueOf. A missing value
        // becomes 0.0, and text that is not a number throws NumberFormatException.
        double lat = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLat","0.0"));
        double lon = Double.valueOf(SharedPreferencesHelper.getInstance(context).getString("resortLng","0.0"));
        // Either coordinate being exactly 0.0 counts as unavailable. For example, "42.5" and "1.6"
        // pass and produce the query "42.5,1.6".
        if (lat != 0.0 && lon != 0.0) {
            String location = lat + "," + lon;
            // FLAG_ACTIVITY_NEW_TASK starts navigation as its own task, separate from this app's
            // stack.
            if (Utils.isGoogleMapsInstalled(getActivity())) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + location));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
            } else {
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.maps"));
                // FLAG_ACTIVITY_NO_HISTORY keeps the store page out of the activity stack once the
                // user leaves it.
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(marketIntent);
            }
        } else
            Toast.makeText(getActivity(), R.string.SN_UNVAILABLE, Toast.LENGTH_LONG).show();
    }

    /**
     * The title argument may be "", which several openSection cases pass. It is stored unchanged
     * in the bundle.
     */
    public void openVideosSection(String title) {
        FragmentTransaction ft = mainFM.beginTransaction();
        VideosGalleryList fragmentVideos = new VideosGalleryList();
        Bundle bundleActivities = new Bundle();
        bundleActivities.putString("title", title);
        fragmentVideos.setArguments(bundleActivities);
        ft.replace(R.id.main_container, fragmentVideos, "fragmentVideos");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * PoisFragment in activities mode: POI and slopes filters off, activities on, selectedTab 1,
     * position 1, and a "consulta" value of 5 passed as is. The title always comes from resources,
     * not the tile.
     */
    public void openActivitiesSection() {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundleActivities = new Bundle();
        bundleActivities.putBoolean("filterPois", false);
        bundleActivities.putString("title", res.getString(R.string.LAB_ACTIVITIES));
        bundleActivities.putBoolean("filterActivities", true);
        bundleActivities.putInt("selectedTab", 1);
        bundleActivities.putBoolean("filterSlopes", false);
        bundleActivities.putInt("position", 1);
        bundleActivities.putInt("consulta", 5);

        PoisFragment fragmentActivities = new PoisFragment();
        fragmentActivities.setArguments(bundleActivities);
        ft.replace(R.id.main_container, fragmentActivities, "fragmentActivities");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Empty in this class; MAPRESORT_ID taps do nothing unless a subclass overrides it.
     */
    public void openMapResortSection() {
    }

    public void openMapResortSectionSummer() {
    }

    public void openBookingSection() {
    }

    /**
     * Opens the Globalvariables summer link for other bookings through Utils.startChromeActivity.
     */
    public void openBookingOthersSection() {
        sendScreenNameToAnalytics("External - Other Bookings");
        Utils.startChromeActivity(Globalvariables.getBookingLinkOthersSummer(), activity);
    }

    /**
     * Opens the Globalvariables playlist URI with ACTION_VIEW. An empty screen name is passed to
     * sendScreenNameToAnalytics.
     */
    public void openSpotifySection() {
        sendScreenNameToAnalytics("");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(Globalvariables.getSpotifyPlaylist()));
        startActivity(i);
    }

    /**
     * PreNavigator opens with no arguments, on the back stack so Back returns to the menu.
     */
    public void openNavigatorSection() {
        FragmentTransaction ft = mainFM.beginTransaction();
        PreNavigator fragmentPreNavigator = new PreNavigator();
        ft.replace(R.id.main_container, fragmentPreNavigator, "fragmentPreNavigator");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Empty in this class; ALPIFY_ID taps do nothing here.
     */
    public void openAlpifySection() {
    }

    /**
     * Opens the Globalvariables URL through Utils.startChromeActivity.
     */
    public void openBitlletsCremallera() {
        sendScreenNameToAnalytics("External - Cremallera combinats");
        Utils.startChromeActivity(Globalvariables.getBilletsCremallera(), activity);
    }

    /**
     * Opens the Globalvariables URL through Utils.startChromeActivity.
     */
    public void openBateigSenderisme() {
        sendScreenNameToAnalytics("External - Bateig senderisme");
        Utils.startChromeActivity(Globalvariables.getBateigSenderisme(), activity);
    }


    /**
     * Winter reservations URL; the summer method below uses its own URL under the same screen
     * name.
     */
    public void openReservesSection() {
        sendScreenNameToAnalytics("External - Reservations");
        Utils.startChromeActivity(Globalvariables.getReservationsUrl(), activity);
    }

    /**
     * Reached only by RESERVES_SUMMER_ID; this screen name is the same as the winter one.
     */
    public void openReservesSummerSection() {
        sendScreenNameToAnalytics("External - Reservations");
        Utils.startChromeActivity(Globalvariables.getReservationsUrlSummer(), activity);
    }

    /**
     * Empty here, as is openSnowParkSection, so those ids do nothing on tap.
     */
    public void openTicketsSection() {
    }

    public void openSnowParkSection() {
    }

    /**
     * Shared opener for offline Page articles. fragmentName becomes the transaction tag, and
     * screenNameAnalytics goes into the bundle as "screenName", which may be "".
     */
    public void openArticleOffline(String title, String reference, String fragmentName, String screenNameAnalytics) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundlePresentacio = new Bundle();
        bundlePresentacio.putString("reference", reference);
        bundlePresentacio.putString("title", title);
        bundlePresentacio.putString("screenName", screenNameAnalytics);
        Page article = new Page();
        article.setArguments(bundlePresentacio);
        // Each article call passes its own tag, so fragments can be told apart in mainFM even
        // though they are all Page instances.
        ft.replace(R.id.main_container, article, fragmentName);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The title is always LAB_FACILITIES, whichever item was tapped. Instalations gets bike-park
     * and lifts queries for the stored season, default "".
     */
    public void openBikeParkSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.LAB_FACILITIES));
        bundle.putString("bikepark",QueryHelper.getBikeParkTrailQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode","")));
        bundle.putString("lifts",QueryHelper.getLiftsQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode","")));
        Instalations fragmentResortInstalations = new Instalations();
        fragmentResortInstalations.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentResortInstalations, "fragmentResortInstalations");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens a Page whose reference is "info_bikerpark_" plus the resort id, so resort 7 reads
     * "info_bikerpark_7".
     */
    public void openBikeParkInfoSection(ResortMenuItem item) {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        sendScreenNameToAnalytics("Bike Park Info/Conditions");
        bundle.putString("title",item.getTitle());
        // The reference is built from the resort id alone, so every season reads the same article.
        bundle.putString("reference","info_bikerpark_" + Globalvariables.getIdResort());
        Page  fraginfoBikepark = new Page();
        fraginfoBikepark.setArguments(bundle);
        ft.replace(R.id.main_container,fraginfoBikepark, "fraginfoBikepark");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The dialog options depend on Globalvariables.isHasVirtualRaces. The timed-routes entry is
     * added third only when it is true.
     */
    public void openInteractuaSection() {
        // Order matters: showInteractuaDialog treats index 0 as timeline, 1 as rankings and 2 as
        // timed routes. Without races, index 2 never occurs.
        CharSequence[] sectionsWithRaces = new CharSequence[] {getString(R.string.LAB_TITLE_TIMELINE), getString(R.string.LAB_PROFILE_ICON_LEADERBOARDS), getString(R.string.LAB_RUTES_CRONOMETRADES_SHORT)};
        CharSequence[] sectionsWithoutRaces = new CharSequence[] {getString(R.string.LAB_TITLE_TIMELINE), getString(R.string.LAB_PROFILE_ICON_LEADERBOARDS)};
        if (Globalvariables.isHasVirtualRaces())
            showInteractuaDialog(sectionsWithRaces);
        else
            showInteractuaDialog(sectionsWithoutRaces);
    }

    /**
     * Empty in this class; SLALOM_ID taps have no effect.
     */
    public void openSlalomForMotionSection() {
    }

    /**
     * Shows the resort website from Globalvariables in WebviewGeneral, with a title taken from
     * resources rather than the tile.
     */
    public void openWebSection() {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.LAB_RESORT_WEB));
        bundle.putString("screenName", "Content - Resort Web");
        bundle.putString("url", Globalvariables.getWebUrl());
        WebviewGeneral fragmentResortWeb = new WebviewGeneral();
        fragmentResortWeb.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentResortWeb, "fragmentResortWeb");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The title is the stored resort name ("" if absent), and the page is the winter description
     * URL.
     */
    public void openDescriptionSection() {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", SharedPreferencesHelper.getInstance(context).getString("nameResort",""));
        bundle.putString("screenName", "Content - Resort Description");
        bundle.putString("url", Globalvariables.getDescriptionUrl());
        WebviewGeneral fragmentResortDescription = new WebviewGeneral();
        fragmentResortDescription.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentResortDescription, "fragmentResortDescription");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Identical to the winter description except for the summer URL; the tag and screen name are
     * the same.
     */
    public void openDescriptionSummerSection() {
        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("title", SharedPreferencesHelper.getInstance(context).getString("nameResort",""));
        bundle.putString("screenName", "Content - Resort Description");
        bundle.putString("url", Globalvariables.getDescriptionUrlSummer());
        WebviewGeneral fragmentResortDescription = new WebviewGeneral();
        fragmentResortDescription.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentResortDescription, "fragmentResortDescription");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the roads-state URL from Globalvariables with ACTION_VIEW after passing a screen name.
     */
    public void openCarreterasSection() {
        sendScreenNameToAnalytics("Content - Estado de las carreteras");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Globalvariables.getRoadsStateUrl()));
        startActivity(browserIntent);
    }

    /**
     * A Page with fixed reference and a "database" extra of "appData"; it is the only Page opened
     * here that names a database.
     */
    public void openCanturSection() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.ALTO_CAMPOO_LAB_CANTUR));
        bundle.putString("reference", "altocampoo-cantur");
        // Only this call passes "database", so every other Page is left to its own default.
        bundle.putString("database", "appData");

        Page fragmentMoreInfo = new Page();
        fragmentMoreInfo.setArguments(bundle);
        FragmentTransaction ft = mainFM.beginTransaction();
        ft.replace(R.id.main_container, fragmentMoreInfo, "fragmentMoreInfo");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The dialog rows map by index to the screens of openTimelineSection, openLeaderBoardsSection
     * and openVirtualRacesSection, whose bundles are repeated here. Changes to one copy must be
     * made in both.
     */
    public void showInteractuaDialog(CharSequence[] sections) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(sections, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The transaction is begun before the index test but committed only in a branch
                // that opens a screen. Offline rows 0 and 1 end with a toast and no commit.
                FragmentTransaction ft = mainFM.beginTransaction();
                // Rows 0 and 1 check connectivity; row 2, timed routes, opens without a check, as
                // openVirtualRacesSection does.
                if (item == 0) {
                    if (Utils.isInternetActive(getActivity())) {
                        Bundle bundleTimeLineLocalProfile = new Bundle();
                        bundleTimeLineLocalProfile.putBoolean("isProfileView", false);
                        bundleTimeLineLocalProfile.putString("type", "others");
                        bundleTimeLineLocalProfile.putString("title", getString(R.string.LAB_TITLE_TIMELINE));
                        bundleTimeLineLocalProfile.putBoolean("specificResort",true);

                        Timeline fragmentTimelineProfile = new Timeline();
                        fragmentTimelineProfile.setArguments(bundleTimeLineLocalProfile);
                        ft.replace(R.id.main_container, fragmentTimelineProfile,"fragmentTimelineProfile");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else
                        Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
                } else if (item == 1) {
                    if (Utils.isInternetActive(getActivity())) {
                        Bundle bundleRankings = new Bundle();
                        bundleRankings.putBoolean("filterWithResortId", true);
                        bundleRankings.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
                        bundleRankings.putString("username", SharedPreferencesHelper.getInstance(context).getString("username",""));
                        Rankings fragmentRankings = new Rankings();
                        fragmentRankings.setArguments(bundleRankings);
                        ft.replace(R.id.main_container,fragmentRankings,"fragmentRankings");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else
                        Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
                } else if (item == 2) {
                    // This bundle matches openVirtualRacesSection, including the quoted skimo
                    // value and the empty user name.
                    Bundle challengeBundle = new Bundle();
                    challengeBundle.putString("title", getString(R.string.LAB_RUTES_CRONOMETRADES_SHORT_TITLE) + " " + SharedPreferencesHelper.getInstance(context).getString("nameResort",""));
                    challengeBundle.putString("userName", "");
                    challengeBundle.putString("types", "'skimo'");
                    challengeBundle.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
                    challengeBundle.putString("screenName", "Gamification - Timed routes List");

                    Challenges fragmentChallenges = new Challenges();
                    fragmentChallenges.setArguments(challengeBundle);
                    ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        // The dialog closes after a row is picked, and the chosen branch has already run inside
        // onClick.
        AlertDialog alert = builder.create();
        alert.show();
    }
}
