/*
 * Shows one promotion: its title, photo and description, a coupon button, and a button that opens
 * the promotion's shop. The coupon button checks for a logged-in username and then for a profile
 * name and surname. Only when all are present does it go through openPromo to downloadPromo, which
 * opens a pass-download page in the browser. The shop is read from the "shops" table by a cursor
 * loader, and onLoadFinished turns the row into itemPoi for the shop button. setPromosItem must be
 * called before the fragment is shown, or the screen pops itself off the back stack.
 */
package com.syrivan.skitudelibrary.Promos;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.POIs.ItemPOI;
import com.syrivan.skitudelibrary.POIs.POIDetails;
import com.syrivan.skitudelibrary.Profile.ProfileSettingsFilter;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.bumptech.glide.Glide;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;

import java.util.List;
import java.util.Locale;

public class PromoDetail extends SkitudeFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Root view, built once and reused when the fragment's view is recreated, so the loader and
     * listeners are set up only the first time.
     */
    View view;
    /**
     * MIME type used to ask the package manager whether any installed activity can view a pass
     * file.
     */
    public static final String MIME_TYPE_PKPASS = "application/vnd.apple.pkpass";
    /**
     * Promotion to display; set by the caller through setPromosItem before the fragment is
     * committed.
     */
    public PromosItem promosItem;

    /**
     * Shop button, inflated without a parent and added to the button container; hidden when the
     * shop query returns no rows.
     */
    View webButtonView;
    /**
     * Shop built by onLoadFinished from the last row read; stays null until the loader delivers a
     * cursor.
     */
    private ItemPOI itemPoi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics is only sent when the item was set before onCreate, which is the order
        // PromosList uses.
        if (promosItem != null)
            sendScreenNameToAnalytics("Stores - Shop Promo Detail", promosItem.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.promocio_detail,
                    container, false);
            ImageView imagePromo = (ImageView) view
                    .findViewById(R.id.imageView1);
            TextView titolPromo = (TextView) view
                    .findViewById(R.id.textViewNomPromo);
            TextView textDescripcio = (TextView) view
                    .findViewById(R.id.textViewDescripcio);
            RelativeLayout contenidorTitol = (RelativeLayout) view
                    .findViewById(R.id.layoutContenidorNomPromo);
            Button buttonCoupon = (Button) view.findViewById(R.id.button_coupon);
            // The title bar starts hidden and is shown only when the promotion has a non-empty
            // title.
            contenidorTitol.setVisibility(View.INVISIBLE);
            if (promosItem == null) {
                // Without a promotion nothing can be shown, so the screen removes itself; the
                // half-built view is still returned because onCreateView must return a view.
                popBackStack();
                return view;
            }
            webButtonView = getActivity().getLayoutInflater().inflate(R.layout.button_web_establiments, null);
            TextView textEstabliment = (TextView) webButtonView.findViewById(R.id.web);
            textEstabliment.setText(R.string.LAB_VIEW_PLACE);

            if (promosItem.getTitulo() != null
                    && !promosItem.getTitulo().isEmpty()) {
                contenidorTitol.setVisibility(View.VISIBLE);
                titolPromo.setText(promosItem.getTitulo());
            }
            String photoPath = promosItem.getFoto();
            if (photoPath != null && !photoPath.isEmpty()) {
                Glide.with(this).load(photoPath).into(imagePromo);
            }
            if (promosItem.getUrl_coupon() != null
                    && !promosItem.getUrl_coupon().isEmpty()) {
                buttonCoupon.setText(R.string.LAB_DOWNLOAD_COUPON);
                buttonCoupon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEventToAnalytics("Promotions", "Download coupon", promosItem.getTitulo() + " | " +promosItem.getSlogan());
                        // An empty username means no one is logged in, which sends the user to the
                        // login dialog instead.
                        String username = SharedPreferencesHelper.getInstance(context).getString("username", "");
                        if (!username.isEmpty()) {
                            final SharedPreferences sharedPref = PreferenceManager
                                    .getDefaultSharedPreferences(getActivity());
                            final String namePref = "profile_settings_name";
                            final String surnamePref = "profile_settings_surname";
                            final String sName = sharedPref.getString(
                                    namePref, "");
                            final String sSurname = sharedPref.getString(
                                    surnamePref, "");
                            // A coupon is only issued with both a name and a surname, so either
                            // being empty leads to the profile settings screen.
                            if (sName.isEmpty() || sSurname.isEmpty()) {
                                // Start AlertD
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setMessage(R.string.ALERT_MSG_NAME_SURNAME_REQUIRED);
                                dialog.setPositiveButton(R.string.ALERT_BUTTON_GO_TO_CONFIG, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                        ProfileSettingsFilter fragmentProfileSettingsFilter = new ProfileSettingsFilter();

                                        FragmentTransaction ft = mainFM.beginTransaction();
                                        ft.replace(R.id.main_container, fragmentProfileSettingsFilter, "fragmentProfileSettingsFilter");
                                        ft.addToBackStack(null);
                                        ft.commit();
                                    }
                                });
                                dialog.setNegativeButton(R.string.LAB_CANCEL, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                                // End AlertD
                            } else {
                                openPromo(sName, sSurname);
                            }

                        } else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setMessage(R.string.SN_alrt_loginReqMessage);
                            dialog.setPositiveButton(R.string.SN_alrt_loginReqGoLogin, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                    // Records that promotions should open after login, before the
                                    // welcome screen replaces this one.
                                    Globalvariables.setOpenPromosOnLogin(true);
                                    WelcomeSkitude fragmentWelcomeSkitude = new WelcomeSkitude();

                                    FragmentTransaction ft = mainFM.beginTransaction();
                                    ft.replace(R.id.main_container, fragmentWelcomeSkitude, "fragmentWelcomeSkitude");
                                    ft.addToBackStack(null);
                                    ft.commit();

                                }
                            });
                            dialog.setNegativeButton(R.string.LAB_CANCEL, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();

                        }

                    }
                });
            } else {
                buttonCoupon.setVisibility(View.GONE);
            }

            textDescripcio.setText(promosItem.getDescripcion());

            // Obtenim el web de l'establiment
            LinearLayout contenidor = (LinearLayout) view.findViewById(R.id.layoutContenidorBoto);

            webButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    POIDetails fragmentPOIDetails = new POIDetails();
                    fragmentPOIDetails.setItemPoi(itemPoi);

                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPOIDetails, "fragmentPOIDetails");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            contenidor.addView(webButtonView);

            DataBaseHelperSkitudeRTDATA db = DataBaseHelperSkitudeRTDATA.getInstance(getActivity());

            if (db.existTableInRTDATA("shops")) {

                // If loader 1 is already running, restartLoader runs the query again through this
                // fragment's callbacks; otherwise initLoader creates it. Without the "shops"
                // table, no loader starts and itemPoi stays null.
                Loader<Object> l = getLoaderManager().getLoader(1);
                if (l != null && l.isStarted()) {
                    getLoaderManager().restartLoader(1, null, this);
                } else {
                    getLoaderManager().initLoader(1, null, this);
                }

            }


        }

        return view;
    }

    /**
     * Downloads the pkpass coupon if some app can open it, otherwise offers
     * to search the market for one
     *
     * @param namePref
     * @param surnamePref
     */
    public void openPromo(String namePref,
                          String surnamePref) {
        // START
        if (canOpenPkpass(getActivity())) {
            // A pass viewer is installed, so the coupon can be fetched straight away.
            downloadPromo(namePref, surnamePref);
        } else {
            // Create and open alertDialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.LAB_ALERT_PKPASS);
            dialog.setPositiveButton(R.string.FFSU_LABTITLE, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=coupon%20passbook%20pkpass%20wallet&c=apps"));

                    // NO_HISTORY keeps the store search out of the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(intent);
                }
            });

            dialog.setNegativeButton(R.string.LAB_CANCEL, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });
            dialog.show();
        }
        // END
    }

    /**
     * This method determines if exists some application in the device for
     * opening the pkpass
     *
     * @param context
     * @return boolean
     */
    public static boolean canOpenPkpass(Context context) {
        // Builds a view intent typed only by the pass MIME type and counts the activities that
        // accept it under MATCH_DEFAULT_ONLY; one or more gives true.
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(MIME_TYPE_PKPASS);
        List<?> list = packageManager.queryIntentActivities(testIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public void downloadPromo(String namePref,
                              String surnamePref) {
        // With no connection, a toast is shown instead and no page is opened.
        if (Utils.isInternetActive(getActivity())) {
            byte[] data;
            String username = SharedPreferencesHelper.getInstance(context)
                    .getString("username", "");
            data = username.getBytes();
            // Base64 output can contain '+', '/' and '=', so the value is URI-encoded to survive
            // the query string; for example the bytes of "ab" become "YWI=", which is sent as
            // "YWI%3D".
            String base64username = Uri.encode(Base64.encodeToString(data, Base64.NO_WRAP));

            byte[] dataName = namePref.getBytes();
            String base64name = Uri.encode(Base64.encodeToString(dataName, Base64.NO_WRAP));
            byte[] dataSurName = surnamePref.getBytes();
            String base64surname = Uri.encode(Base64.encodeToString(dataSurName,
                    Base64.NO_WRAP));
            byte[] appIdBytes = getActivity().getPackageName().getBytes();
            // The package name is Base64-encoded but not URI-encoded, unlike the other three
            // values.
            String base64appid = Base64.encodeToString(appIdBytes,
                    Base64.NO_WRAP);

            String promo_id = promosItem.getId();
            String lang = Utils.getLang(getActivity());

            // Open the passbook download page in the browser
            Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.promo-service.example/es/default/passbook/index?username="
                            + base64username
                            + "&name="
                            + base64name
                            + "&surname="
                            + base64surname
                            + "&promo_id="
                            + promo_id
                            + "&app_id="
                            + base64appid
                            + "&language=" + lang));
            startActivity(browserIntent);
        } else {
            Toast.makeText(getActivity(), R.string.GUA_INTERNET_REQUIRED, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Method getPromosItem
     *
     * @return PromosItem
     */
    public PromosItem getPromosItem() {
        return promosItem;
    }

    /**
     * Method setPromosItem
     *
     * @param promosItem -
     *                   PromosItem
     */
    public void setPromosItem(PromosItem promosItem) {
        this.promosItem = promosItem;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String SQL_STATEMENT = "select * from shops where _id = ?";
        // The shop is looked up by the promotion's shop id, bound as a parameter, so one row is
        // expected.
        String[] selectionArgs = new String[]{String.valueOf(promosItem.getId_shop())};

        DataBaseHelperSkitudeRTDATA skitudeRTDATA = DataBaseHelperSkitudeRTDATA.getInstance(
                getActivity().getApplicationContext());
        SQLiteCursorLoader loader = new SQLiteCursorLoader(getActivity(), skitudeRTDATA, SQL_STATEMENT, selectionArgs);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // No matching shop means the shop button has nothing to open, so it is hidden.
        if (cursor.getCount() > 0) {

            Resources res = getResources();

            while (cursor.moveToNext()) {
                // A new item is created for every row, so with several rows only the last one is
                // kept.
                itemPoi = new ItemPOI();
                String name = cursor.getString(cursor.getColumnIndex("nombre"));
                String type = cursor.getString(cursor.getColumnIndex("tipo"));
                double pLat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double pLon = cursor.getDouble(cursor.getColumnIndex("lon"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String url_image = cursor.getString(cursor.getColumnIndex("avatar"));
                String url_info = cursor.getString(cursor.getColumnIndex("web"));

                // A row with neither type nor name carries nothing to label it, so it is skipped.
                if (type == null && name == null) continue;

                int typeResource;
                String icon;
                int trad;

                name = setPoiName(name);

                // If type exists
                if (type != null) {
                    type = type.trim();
                    itemPoi.setTypeIcon(type);
                    // "piste" and "lift" have fixed icons. Any other type uses a drawable named
                    // "poi_" plus the type, such as "poi_bar" for "bar", if that resource exists,
                    // and "poi_generic" otherwise.
                    if (type.equals("piste")) {
                        icon = "poi_piste";
                    } else if (type.equals("lift")) {
                        icon = "poi_chair_lift";
                    } else {
                        String aux = "poi_" + type;
                        trad = res.getIdentifier(aux, "drawable", getActivity().getPackageName());
                        if (trad == 0) icon = "poi_generic";
                        else icon = aux;
                    }
                    // The type label is replaced by the string resource of the same name when one
                    // exists, then its first letter is upper-cased. Labels shorter than two
                    // characters are left as they are.
                    trad = res.getIdentifier(type, "string", getActivity().getPackageName());
                    if (trad != 0) type = res.getString(trad);
                    if (type.length() >= 2) {
                        type = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
                    }
                    // A shop with no name falls back to showing its type label.
                    if (name.isEmpty()) name = type;
                } else {
                    icon = "poi_generic";
                    // Without a type, the name serves as the type label and the generic icon is
                    // used.
                    type = name;
                }
                // Turns the chosen icon name into a drawable id. The lookup gives 0 when no
                // drawable has that name.
                typeResource = res.getIdentifier(icon, "drawable", getActivity().getPackageName());

                if (url_image != null) itemPoi.setUrl_image(url_image);

                if (url_info != null) itemPoi.setUrl_info(url_info);

                itemPoi.setName(name);
                itemPoi.setTypeResource(typeResource);
                itemPoi.setType(type);
                itemPoi.setIcon(icon);

                itemPoi.setLat(pLat);
                itemPoi.setLon(pLon);

                itemPoi.setId(id);

            }

        } else {
            webButtonView.setVisibility(View.GONE);
        }
    }

    /**
     * The cursor's values are copied into itemPoi as they are read, so there is nothing to release
     * here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Method to put first capital letter to a String
     *
     * @param name - String: POI Name(&Type)
     * @return String with first capital letter
     */
    public String setPoiName(String name) {
        // Null becomes an empty string. Otherwise the text is trimmed and its first letter
        // upper-cased, so "  cafe " becomes "Cafe".
        if (name == null) name = "";
        else {
            name = name.trim();
            try {
                // A name that is empty after trimming makes substring throw; the exception is
                // caught and the empty string is returned.
                name = name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return name;
    }
}
