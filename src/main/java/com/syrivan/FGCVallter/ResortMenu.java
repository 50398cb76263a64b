/*
 * Builds and drives the resort home menu for this app on top of MainResortMenu, using fields this
 * class does not declare (activity, context, res, mainFM, adapter, bannerArray, screenWidth),
 * which it must inherit from there. setResortMenuAdapter passes the item list from creteSeasonMenu
 * into a CircleResortMenuAdapter, and that list depends on the stored seasonMode preference. The
 * open...Section overrides and the options-menu handler each answer a user choice in one of three
 * ways: they replace the content of R.id.main_container with a new fragment, open an external
 * page, or show a picker dialog. Every fragment swap is added to the back stack, so back returns
 * to the previous screen.
 */
package com.syrivan.FGCVallter;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Images.StaticMapOnline;
import com.syrivan.skitudelibrary.Menu.MainResortMenu;
import com.syrivan.skitudelibrary.Menu.ResortMenuItem;
import com.syrivan.skitudelibrary.POIs.Instalations;
import com.syrivan.skitudelibrary.POIs.PoisFragment;
import com.syrivan.skitudelibrary.ResortsConditions.ResortConditions;
import com.syrivan.skitudelibrary.Settings;
import com.syrivan.skitudelibrary.Sos;
import com.syrivan.skitudelibrary.Utils.Connections;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.syrivan.skitudelibrary.WebviewGeneral;
import com.facebook.FacebookSdk;

import java.util.ArrayList;

/**
 * ResortMenu.java
 * Main Application Resort Menu.
 */
public class ResortMenu extends MainResortMenu{

    /**
     * Handles the settings and SOS items and reports them as consumed by returning true. Any other
     * item goes to the parent's handler, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.action_app_settings){
            Settings fragmentSettings = new Settings();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.main_container, fragmentSettings, "fragmentSettings");
            ft.addToBackStack(null);
            ft.commit();

        } else if (item.getItemId() == R.id.menu_sos_app){
            // SOS opens only when location services are on. Otherwise showLocationDialog is called
            // and no fragment is shown, but the item still counts as handled.
            if (Connections.isLocationEnabled(getActivity())) {
                Sos fragmentSos = new Sos();
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.replace(R.id.main_container, fragmentSos, "fragmentSos");
                ft.addToBackStack(null);
                ft.commit();

            } else {
                showLocationDialog();
            }
        } else {

            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    /**
     * Inflates coorp_app_menu_sos into the options menu. super is not called here, so this
     * resource alone supplies the items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.coorp_app_menu_sos, menu);
    }

    @Override
    public void setResortMenuAdapter() {


        // creteSeasonMenu decides the menu content from the stored seasonMode, defaulting to
        // winter when nothing is stored. The other adapter inputs are passed through as they
        // stand.
        adapter = new CircleResortMenuAdapter(
                activity,
                creteSeasonMenu(SharedPreferencesHelper.getInstance(activity).getString("seasonMode", "winter")),
                bannerArray,
                screenWidth,
                mainFM);

    }

    /**
     * Method to create the menu of icons
     *
     * @param seasonMode to display diferent icons depending on the mode of the resort
     * @return the array of menu items (id, icon, title) for the menu
     */
    @Override
    protected ArrayList<ResortMenuItem> creteSeasonMenu(String seasonMode){

        // Items appear in the order in which they are added to this list.
        ArrayList<ResortMenuItem> timelineItemList = new ArrayList<>();

        // The branch comes from the stored seasonMode preference, read through the FacebookSdk
        // application context. Only the exact value winter, or no stored value, takes the first
        // branch; summer and any other value take the second.
        if (SharedPreferencesHelper.getInstance(FacebookSdk.getApplicationContext()).getString("seasonMode", "winter").equals("winter")){

            // Winter is a fixed list of eight items with no database checks.
            timelineItemList.add(new ResortMenuItem(1, R.drawable.icon_home_forfets, getString(R.string.FGC_LAB_COMPRA_FORFET)));
            timelineItemList.add(new ResortMenuItem(2, R.drawable.icon_home_snow_forecast, getString(R.string.FGC_LAB_INFONEU)));
            timelineItemList.add(new ResortMenuItem(4, R.drawable.icon_home_meteo, getString(R.string.SN_labMeteo)));
            timelineItemList.add(new ResortMenuItem(5, R.drawable.icon_home_webcams, getString(R.string.SN_labWebcams)));
            timelineItemList.add(new ResortMenuItem(33, R.drawable.icon_home_agenda, getString(R.string.LAB_AGENDA)));
            timelineItemList.add(new ResortMenuItem(21, R.drawable.icon_home_map, getString(R.string.FGC_LAB_UBICAT)));
            timelineItemList.add(new ResortMenuItem(6, R.drawable.icon_home_social_media, getString(R.string.FGC_LAB_SOCIAL)));
            timelineItemList.add(new ResortMenuItem(30, R.drawable.icon_home_interactua, getString(R.string.FGC_LAB_INTERACTUA)));

        } else {

            // Summer is partly driven by the resort's database list. Ids 53 and 55 are added only
            // when the list contains them. For example, a list of [53, 64] with an empty
            // family-hiking global gives top-level ids 53, 4, 5, 80 and 6, with submenu ids 64, 9
            // and 18.
            ArrayList<Integer> lisitemsIDs = DataBaseHelperSkitudeRTDATA.getInstance(context).getResortItemsArray();

            if (lisitemsIDs.contains(53)){
                timelineItemList.add(new ResortMenuItem(53, R.drawable.icon_home_reservations_summer_2, getString(R.string.FGC_LAB_ALLOTJAT_CAMPRODON)));
            }

            // Item 79 depends on a global string rather than on the database list. It is added
            // only when that string is non-empty.
            if(!Globalvariables.getSenderismeFamiliar().equals("")){
                timelineItemList.add(new ResortMenuItem(79, R.drawable.icon_home_senderisme_familiar, getString(R.string.FGC_LAB_SENDERISME_FAMILIAR_SETCASES)));
            }

            timelineItemList.add(new ResortMenuItem(4, R.drawable.icon_home_meteo, getString(R.string.SN_labMeteo)));

            if (lisitemsIDs.contains(55)){
                timelineItemList.add(new ResortMenuItem(55, R.drawable.icon_home_routes_summer, getString(R.string.LAB_RUTES)));
            }

            timelineItemList.add(new ResortMenuItem(5, R.drawable.icon_home_webcams, getString(R.string.SN_labWebcams)));

            // Entries 64 and 59 depend on the database list. Entries 9 and 18 are always present,
            // so the submenu is never empty.
            ArrayList<ResortMenuItem> submenuList = new ArrayList<>();

            if (lisitemsIDs.contains(64)) {
                submenuList.add(new ResortMenuItem(64, 0, getString(R.string.SN_labPaperMap))); //NO ITEM IMAGE FOR SUBMENU
            }

            if (lisitemsIDs.contains(59)) {
                submenuList.add(new ResortMenuItem(59, 0, getString(R.string.LAB_MENU_3DMAP))); //NO ITEM IMAGE FOR SUBMENU
            }

            submenuList.add(new ResortMenuItem(9, 0, getString(R.string.FGC_LAB_POIS))); //NO ITEM IMAGE FOR SUBMENU
            submenuList.add(new ResortMenuItem(18, 0, getString(R.string.LAB_GET_DIRECTIONS))); //NO ITEM IMAGE FOR SUBMENU

            // Item 80 is built with the true flag and submenuList, unlike the plain items. Its
            // icon is looked up by name at run time through res instead of through R.drawable.
            timelineItemList.add(
                    new ResortMenuItem(80, res.getIdentifier("icon_home_map", "drawable", context.getPackageName()),
                            getString(R.string.FGC_LAB_UBICAT),
                            true,
                            submenuList)
            );

            timelineItemList.add(new ResortMenuItem(6, R.drawable.icon_home_social_media, getString(R.string.FGC_LAB_SOCIAL)));


        }

        return timelineItemList;

    }

    /**
     * Logs the External - Bookings screen name, then opens the summer shop address from
     * Globalvariables through Utils.startChromeActivity. No fragment or back-stack entry is
     * involved.
     */
    @Override
    public void openShopSummerSection() {
        sendScreenNameToAnalytics("External - Bookings");
        Utils.startChromeActivity(Globalvariables.getShopUrlSummer(), activity);
    }

    @Override
    public void openMeteoSection(ResortMenuItem item) {

        FragmentTransaction ft = mainFM.beginTransaction();
        Bundle bundle = new Bundle();
        // The address is built from the current language and the resort id, and the language
        // appears twice. For example, language en and resort 12 put en in the path and
        // resort=12&lang=en in the query.
        String url = "http://www.skitude.com/" + Utils.getLang(activity) + "/webview/fgc/meteo?resort=" + Globalvariables.getIdResort() + "&lang=" + Utils.getLang(activity);
        // WebviewGeneral receives three arguments: the tapped item's title, a fixed analytics
        // screen name and the built url.
        bundle.putString("title", item.getTitle());
        bundle.putString("screenName", "Real Time - Weather");
        bundle.putString("url", url);
        WebviewGeneral fragmentSocialNetworks = new WebviewGeneral();
        fragmentSocialNetworks.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentSocialNetworks, "fragmentSocialNetworks");
        ft.addToBackStack(null);
        ft.commit();

    }

    @Override
    public void openResortConditionsSection(ResortMenuItem item) {

        // The array order defines the indices that onClick receives: 0 opens ResortConditions and
        // 1 opens Instalations. Reordering the array means changing those checks too.
        CharSequence[] sections = {
                getString(R.string.LAB_SNOW_NEWSLETTER),
                getString(R.string.LAB_SLOPES_LIFTS)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(sections, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemClicked) {

                // The 'itemClicked' argument contains the index position of the selected item

                if (itemClicked == 0) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.LAB_SNOW_NEWSLETTER));
                    ResortConditions fragmentResortConditions = new ResortConditions();
                    fragmentResortConditions.setArguments(bundle);
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentResortConditions, "fragmentResortConditions");
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (itemClicked == 1) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.LAB_SLOPES_LIFTS));
                    // The slope and lift queries are built for the stored seasonMode, which here
                    // defaults to an empty string when nothing is stored.
                    bundle.putString("slopes", QueryHelper.getSlopesQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "")));
                    bundle.putString("lifts", QueryHelper.getLiftsQuery(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "")));
                    Instalations fragmentResortInstalations = new Instalations();
                    fragmentResortInstalations.setArguments(bundle);
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentResortInstalations, "fragmentResortInstalations");
                    ft.addToBackStack(null);
                    ft.commit();

                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void openMapResortSection() {

        // This picker always lists all four options, unlike the summer submenu in creteSeasonMenu,
        // which filters ids 64 and 59. The onClick indices 0 to 3 follow this array order.
        CharSequence[] sectionsUbicat = {
                getString(R.string.SN_labPaperMap),
                getString(R.string.LAB_MENU_3DMAP),
                getString(R.string.FGC_LAB_POIS),
                getString(R.string.LAB_GET_DIRECTIONS)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(sectionsUbicat, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemClicked) {

                // The 'itemClicked' argument contains the index position of the selected item

                Bundle bundle = new Bundle();
                FragmentTransaction ft = mainFM.beginTransaction();

                if (itemClicked == 0) { //online static Maps

                    StaticMapOnline fragmentStaticMapOnline = new StaticMapOnline();
                    // StaticMapOnline always receives the fixed key wintermap, whatever the
                    // current season.
                    bundle.putString("key", "wintermap");
                    bundle.putString("title", getString(R.string.SN_labPaperMap));
                    fragmentStaticMapOnline.setArguments(bundle);
                    ft.replace(R.id.main_container, fragmentStaticMapOnline, "fragmentStaticMapOnline");
                    ft.addToBackStack(null);
                    ft.commit();

                } else if (itemClicked == 1) { //3D MAP

                    sendScreenNameToAnalytics("Content - Mapa 3D");

                    // The 3D map opens outside the app through an ACTION_VIEW intent on the
                    // address from Globalvariables, after the screen name is logged.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Globalvariables.getMapa3DUrl()));
                    startActivity(browserIntent);

                } else if (itemClicked == 2) { //POIS

                    // Indices 2 and 3 delegate to openPoisSection and openHowToGetSection, which
                    // run their own transactions.
                    openPoisSection();

                } else if (itemClicked == 3) { //Get Directions

                    openHowToGetSection();

                }

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    @Override
    public void openPoisSection() {

        final Bundle bundle = new Bundle();
        FragmentTransaction ft = mainFM.beginTransaction();
        // PoisFragment gets fixed arguments: filterPois true, zoom 14, position 1 and the POIs
        // title. This method runs both from the map picker and when called directly as an
        // override.
        bundle.putBoolean("filterPois", true);
        bundle.putInt("zoom", 14);
        bundle.putInt("position", 1);
        bundle.putString("title", getActivity().getString(R.string.FGC_LAB_POIS));

        PoisFragment fragmentPois = new PoisFragment();
        fragmentPois.setArguments(bundle);
        ft.replace(R.id.main_container, fragmentPois, "fragmentPois");
        ft.addToBackStack(null);
        ft.commit();

    }

}
