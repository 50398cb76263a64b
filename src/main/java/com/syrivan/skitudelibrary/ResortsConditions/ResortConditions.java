/*
 * Shows a resort's current conditions, either the winter snow report or the summer report, as a
 * list of rows built at runtime. onCreate reads the title from the arguments and the season mode
 * from shared preferences. It also loads a map of localized strings and fetches the condition
 * items with the query that matches the season. onCreateView inflates the layout once, shows when
 * the data was last updated, and calls setConditionsData. That method turns each item into a row
 * in the container. onCreate must run first, because onCreateView and setConditionsData read the
 * season mode, the strings and the items it stores.
 */
package com.syrivan.skitudelibrary.ResortsConditions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperStrings;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResortConditions extends SkitudeFragment {

    /**
     * Two-column state shared across items: 1 means the next "single" item opens a new row in the
     * first column, 2 means a row is half filled and waiting for its second column.
     */
    public int currentPosition = 1;
    /**
     * Maps string keys to localized text. onCreate fills it, setConditionsData reads it for titles
     * and values, and onDestroy clears it.
     */
    public HashMap<String, String> stringsGdata = new HashMap<String, String>();
    private String title;
    /**
     * Rows fetched in onCreate. setConditionsData removes one entry from this list, so the removal
     * changes the stored list itself.
     */
    ArrayList<ResortConditionsItem> resortConditionsItems;
    public LinearLayout contenidor;
    String seasonMode;
    /**
     * Cached root view. While it is non-null, onCreateView returns it as is and does not rebuild
     * any rows.
     */
    public View view;
    /**
     * Holds the link of the most recently parsed provider item. The field persists from one
     * provider item to the next.
     */
    public String urlproviderclic = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the superclass onCreate runs, so that call already sees the value.
        checkOutdatedData = true;
        super.onCreate(savedInstanceState);
        sendScreenNameToAnalytics("Real Time - Snow Report");
        // Rebem parametres
        Bundle bundle = getArguments();
        // The default station-state label is used when there are no arguments or when "title" is
        // null or empty.
        if (bundle != null) {
            if ((bundle.getString("title") != null) && !(bundle.getString("title").equals(""))) {
                title = bundle.getString("title");
            } else {
                title = getString(R.string.SN_labStationState);
            }
        } else {
            title = getString(R.string.SN_labStationState);
        }


        // Defaults to "winter". Only the exact value "winter" selects the winter query below; any
        // other value selects the summer query.
        seasonMode = SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter");
        // Fill stringsGdata hashmap
        stringsGdata = DataBaseHelperStrings.getInstance(context).getSkitudeStrings(context, stringsGdata);

        String sqlStatement;
        if (seasonMode.equals("winter")) {
            sqlStatement = QueryHelper.getResortConditionsDynamicQuery();
        } else {
            sqlStatement = QueryHelper.getSummerResortConditionsDynamicQuery();
        }

        // Obtenim les dades dinàmiques
        resortConditionsItems = DataBaseHelperSkitudeRTDATA.getInstance(getActivity().getApplicationContext()).
                getResortConditionsItems(sqlStatement);
    }

    /**
     * * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Rows are built only the first time a view is needed, while the activity title is set on
        // every call.
        if (view == null) {
            // inflate Layout
            view = inflater.inflate(R.layout.resort_conditions, container, false);
            TextView updated_data = (TextView) view.findViewById(R.id.updated_data);
            LinearLayout updated_data_layout = (LinearLayout) view.findViewById(R.id.updated_data_layout);
            // The "updated" row is hidden when the stored update time for the current season is an
            // empty string. Any mode other than "summer" uses the snow update time.
            if (seasonMode.equals("summer")) {
                if (!Globalvariables.getSummerConditionsUpdated().isEmpty()) {
                    updated_data_layout.setVisibility(View.VISIBLE);
                    updated_data.setText(getText(R.string.LAB_UPDATED) + " " + Globalvariables.getSummerConditionsUpdated());
                } else {
                    updated_data_layout.setVisibility(View.GONE);
                }
            } else {
                if (!Globalvariables.getSnowConditionsUpdated().isEmpty()) {
                    updated_data_layout.setVisibility(View.VISIBLE);
                    updated_data.setText(getText(R.string.LAB_UPDATED) + " " + Globalvariables.getSnowConditionsUpdated());
                } else {
                    updated_data_layout.setVisibility(View.GONE);
                }
            }
            setConditionsData();
        }
        activity.setTitle(title);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the localized strings when the fragment is destroyed.
        stringsGdata.clear();
    }

    /**
     * String.matches requires the whole string to match the pattern, not just a part of it; a null
     * data string throws NullPointerException.
     */
    public boolean validate(String data, String regularExpression) {
        return data.matches(regularExpression);
    }

    /**
     * Walks the condition items in order and appends one view per item to the container. Items
     * with layout "single" are paired two per row, and every other layout flushes any half-filled
     * row first, so the rows keep the list order.
     */
    public void setConditionsData() {

        // Contenidor pare
        contenidor = (LinearLayout) view.findViewById(R.id.conditions_container);
        View doubleLayout = null;
        // The device density name is inserted between the URL base and the file name to choose
        // scaled icons.
        String deviceDensity = Globalvariables.getDeviceDensity();

        // Eliminem la posicio 3
        if (resortConditionsItems.size() > 3) resortConditionsItems.remove(3);

        // An empty list adds no rows, leaving the container as inflated.
        if (resortConditionsItems.size() > 0) {
            for (int i = 0; i < resortConditionsItems.size(); i++) {

                ResortConditionsItem resortConditionsItem = resortConditionsItems.get(i);

                String iconUrlBase = resortConditionsItem.getIconUrlBase();
                String iconUrlFile = resortConditionsItem.getIconUrlFile();
                String key = resortConditionsItem.getKey();
                String value = resortConditionsItem.getValue();
                String layout = resortConditionsItem.getLayout();
                Log.d("General", "Layout: " + layout);


                // Example: base "icons/", density "hdpi" and file "snow.png" give
                // "icons/hdpi/snow.png".
                String iconUrl = iconUrlBase + deviceDensity + "/" + iconUrlFile; // Composició de la url, en funcio de l'escala de pantalla
                String title = stringsGdata.get(key); // Títol localitzat
                boolean isLastSnowFall = key.equals("last_snowfall");
                boolean isOpeningClosingDate = key.equals("season_closing_date") || key.equals("season_opening_date");
                String contentStr = "";
                if (isLastSnowFall || isOpeningClosingDate) {
                    // The date items use precision 4, and last_snowfall uses 1; the value is
                    // passed to getFormattedDate.
                    int precission = 4;
                    if (isLastSnowFall) {
                        precission = 1;
                    }
                    // Stays 0 when the value matches neither pattern, so the epoch date is
                    // formatted. "30/11/2014 9:00" also matches the first pattern, because the
                    // hour may have one digit.
                    long timestamp = 0;

                    // 30/11/2014 09:00
                    if (validate(value, "\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d \\d?\\d:\\d\\d")) {
                        timestamp = DateAndTimeHelper.getTimestampFromDateWithTime(value);
                    }
                    // 30/11/2014
                    else if (validate(value, "\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d")) {
                        timestamp = DateAndTimeHelper.getTimestampFromDate(value);
                    }

                    Date snowFallDate = new Date(timestamp);
                    contentStr = DateAndTimeHelper.getFormattedDate(snowFallDate, precission, activity);
                } else {
                    // Uses this class's two-argument getString, which returns the raw value when
                    // it has no translation. If an exception is caught, contentStr stays "".
                    try {
                        contentStr = getString(value, stringsGdata); // localitzem les cadenes
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // "single" items fill the half-width columns of double_line_layout, two items per
                // inflated row.
                if (layout.equals("single")) { // Layouts dobles

                    if (currentPosition == 1) { // Contenidor propi per a distribuir les dades en columnes

                        // Inflem el layout
                        doubleLayout = getActivity().getLayoutInflater().inflate(R.layout.double_line_layout, null);
                        // Definim les vistes a usar
                        ImageView icona1 = (ImageView) doubleLayout.findViewById(R.id.icon1);
                        TextView text1_1 = (TextView) doubleLayout.findViewById(R.id.text1_1);
                        TextView text1_2 = (TextView) doubleLayout.findViewById(R.id.text1_2);

                        // Omplim dades de les vistes
                        Glide.with(this).load(iconUrl).into(icona1);
                        text1_1.setText(title);
                        text1_2.setText(contentStr);

                        // Incrementem el comptador per a passar a la segona columna
                        currentPosition = 2;

                        // Si és l'últim de la llista també l'afegim, ja que ho haviem mantingut en memoria
                        if (i == resortConditionsItems.size() - 1) {
                            contenidor.addView(doubleLayout);
                            doubleLayout = null;
                            currentPosition = 1;
                        }
                    } else {

                        // Si en lloc de layout inflat ho tenim a null voldrà dir que no s'ha creat
                        if (doubleLayout != null) {

                            // Definim les vistes a usar
                            ImageView icona2 = (ImageView) doubleLayout.findViewById(R.id.icon2);
                            TextView text2_1 = (TextView) doubleLayout.findViewById(R.id.text2_1);
                            TextView text2_2 = (TextView) doubleLayout.findViewById(R.id.text2_2);

                            // Omplim dades de les vistes
                            Glide.with(this).load(iconUrl).into(icona2);
                            text2_1.setText(title);
                            text2_2.setText(contentStr);

                            // Afegim el layout modificat
                            contenidor.addView(doubleLayout);

                            // Reinicialitzem el contenidor
                            doubleLayout = null;

                            // Reiniciem també el comptador
                            currentPosition = 1;

                        }
                    }
                } else {

                    // A full-width item first adds the row left half filled by a preceding
                    // "single" item, so that row is not lost or shown out of order.
                    if (doubleLayout != null) {
                        // Afegim l'últim que haviem deixat en memoria, si s'escau
                        contenidor.addView(doubleLayout);
                        // Reinicialitzem el contenidor
                        doubleLayout = null;

                        // Reiniciem també el comptador, per si hi havia altres contenidors
                        currentPosition = 1;
                    }

                    // Items keyed "updated" produce no row of their own, though they still flush a
                    // pending half row above.
                    if (!key.equals("updated")) {
                        // Layout segons tipus
                        if (layout.equals("doubleOnlyImage")) {

                            // Inflem el layout
                            View doubleImageLayout = getActivity().getLayoutInflater().inflate(R.layout.double_image_layout, null);
                            // Definim les vistes a usar
                            ImageView icon_prov = (ImageView) doubleImageLayout.findViewById(R.id.icon_provider);

                            // Omplim dades de les vistes
                            String urlprov = "";
                            // The value must be a JSON object with "url", "image_url_base" and
                            // "image_url_file". If parsing or a lookup fails before urlprov is
                            // built, urlprov stays "" for the image load.
                            try {
                                JSONObject objectvalue = new JSONObject(value);
                                urlproviderclic = objectvalue.getString("url");
                                String image_url_base = objectvalue.getString("image_url_base");
                                String image_url_file = objectvalue.getString("image_url_file");
                                urlprov = image_url_base + deviceDensity + "/" + image_url_file;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Glide.with(this).load(urlprov).into(icon_prov);
                            final String urlclic = urlproviderclic;

                            // The listener opens the url captured when it is built, so each
                            // provider icon keeps its own link. A failed parse leaves the
                            // previous value in place.
                            icon_prov.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the link with any app that handles ACTION_VIEW.
                                    // startActivity throws ActivityNotFoundException when no app
                                    // can handle it.
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(urlclic));
                                    startActivity(i);
                                }
                            });



                            // The finally block resets the column state to 1 even if adding the
                            // view throws.
                            try {
                                // Afegim el layout modificat
                                contenidor.addView(doubleImageLayout);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Reiniciem tambe el comptador
                                currentPosition = 1;
                            }



                        } else if (layout.equals("double")) {
                            // Inflem el layout
                            View singleLayout = getActivity().getLayoutInflater().inflate(R.layout.single_line_layout, null);
                            // Definim les vistes a usar
                            ImageView icona1 = (ImageView) singleLayout.findViewById(R.id.icon1);

                            // "double" items use single_line_layout: one full-width row with an
                            // icon, the localized title and the value.
                            TextView text1_1 = (TextView) singleLayout.findViewById(R.id.text1_1);
                            TextView text1_2 = (TextView) singleLayout.findViewById(R.id.text1_2);

                            // Omplim dades de les vistes
                            String path = iconUrlBase + deviceDensity + "/" + iconUrlFile;
                            // The path always contains the density and a "/", so this check passes
                            // whenever the path is built.
                            if (!path.isEmpty()) Glide.with(this).load(path).into(icona1);
                            text1_1.setText(title);
                            text1_2.setText(contentStr);

                            try {
                                // Afegim el layout modificat
                                contenidor.addView(singleLayout);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Reiniciem tambe el comptador
                                currentPosition = 1;
                            }
                        } else if (layout.equals("separator")) {
                            // Layout de títol
                            View titleSection = getActivity().getLayoutInflater().inflate(R.layout.title_section, null);
                            // Separators show the localized value as a section heading; the item's
                            // icon and title are not used.
                            TextView textSection = (TextView) titleSection.findViewById(R.id.title);
                            textSection.setText(contentStr);
                            try {
                                // Afegim el layout modificat
                                contenidor.addView(titleSection);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Reiniciem tambe el comptador
                                currentPosition = 1;
                            }
                        } else {
                            // Layout del estil multiple
                            // Inflem el layout
                            View singleLayout = getActivity().getLayoutInflater().inflate(R.layout.multiple_line_layout, null);
                            // Definim les vistes a usar
                            ImageView icona1 = (ImageView) singleLayout.findViewById(R.id.icon1);
                            // Every other layout value falls through to multiple_line_layout.
                            // There the order is swapped: the value goes in the first text view
                            // and the title in the second.
                            TextView text1_1 = (TextView) singleLayout.findViewById(R.id.text1_1);
                            TextView text1_2 = (TextView) singleLayout.findViewById(R.id.text1_2);

                            // Omplim dades de les vistes
                            Glide.with(this).load(iconUrl).into(icona1);
                            text1_1.setText(contentStr);
                            text1_2.setText(title);

                            try {

                                // Afegim el layout modificat
                                contenidor.addView(singleLayout);

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Reiniciem tambe el comptador
                                currentPosition = 1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the word up in the map and returns the translation only when it is present and
     * non-empty; otherwise it returns the word unchanged. Example: with {"open" → "Obert"}, "open"
     * gives "Obert" and "closed" gives "closed".
     */
    public String getString(String wordToLocalize, HashMap<String, String> stringsGdata) {
        return !(stringsGdata.get(wordToLocalize) == null || stringsGdata.get(wordToLocalize).equals("")) ?
                stringsGdata.get(wordToLocalize) : wordToLocalize;
    }
}
