/*
 * Shows the details of one ItemPOI: a header with type icon, name, image and a type line
 * (difficulty label and distance included), then action buttons added in order to a vertical
 * container. setItemPoi and setShowHowToGet must be called before the view is first created,
 * because the header and buttons are built only once and are skipped when the POI is null. The
 * navigator buttons write the POI as route origin or destination into Globalvariables and then
 * call clearBackStackAtPosition(1). The web and map buttons replace the main container with a new
 * fragment and add the change to the back stack.
 */
package com.syrivan.skitudelibrary.POIs;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Maps.MapDetail;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.WebviewGeneral;
import com.bumptech.glide.Glide;

public class POIDetails extends SkitudeFragment {

    /**
     * Buttons are added top to bottom in this order: navigator start and end, phone, web, map,
     * how-to-get.
     */
    protected LinearLayout contenidor;
    /**
     * Built once; returning from the web or map screen on the back stack reuses it as is.
     */
    protected View view;
    private ItemPOI poi;
    protected boolean accessFromNavigatorMap;
    /**
     * Read only while the buttons are built, so changes after the first onCreateView have no
     * effect.
     */
    protected boolean showHowToGet = true;

    /**
     * Defaults to true when arguments exist but lack the key, and stays false when there are no
     * arguments at all.
     */
    protected boolean showOnMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.poidetails, container, false);

            contenidor = (LinearLayout) view.findViewById(R.id.listview_container);

            Bundle extras = getArguments();
            if (extras != null) {
                showOnMap = extras.getBoolean("showOnMap", true);
                accessFromNavigatorMap = extras.getBoolean("accessFromNavigatorMap", false);

            }

            // Called before inflateButtons so the navigator buttons sit above the POI's own
            // actions.
            setNavigationButtons();

            inflateButtons();
            setNameAndType();

        }


        return view;

    }

    private void setNavigationButtons() {
        // Both navigator buttons are built only when the has_navigator resource parses as "true".
        if (Boolean.parseBoolean(context.getResources().getString(R.string.has_navigator))) {
            View    childOrigen = getActivity().getLayoutInflater().inflate(R.layout.button_poi_detail, null);

            TextView comArribarOrigen = (TextView) childOrigen.findViewById(R.id.button_text);
            comArribarOrigen.setText(R.string.BUT_NAVIGATOR_SELECT_START);
            comArribarOrigen.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_list_origin, 0, 0, 0);
            childOrigen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The click reads poi directly, so a POI must have been set by the time the
                    // button is tapped.
                    Globalvariables.setLatorigen(poi.getLat());
                    Globalvariables.setLonorigen(poi.getLon());
                    String name=poi.getName();
                    if (name.isEmpty()){name=poi.getType();}
                    Globalvariables.setNameOrigen(name);
                    clearBackStackAtPosition(1);

                }


            });
            // The start button is left out when the navigation state is 2; any other state shows
            // it.
            if (Globalvariables.getEstatNavegacio() != 2) {
                contenidor.addView(childOrigen);
            }



            View childDesti = getActivity().getLayoutInflater().inflate(R.layout.button_poi_detail, null);
            TextView comArribarDesti = (TextView) childDesti.findViewById(R.id.button_text);
            comArribarDesti.setText(R.string.BUT_NAVIGATOR_SELECT_END);
            comArribarDesti.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_list_destination, 0, 0, 0);
            childDesti.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Globalvariables.setLatdesti(poi.getLat());
                    Globalvariables.setLondesti(poi.getLon());
                    String name=poi.getName();
                    if (name.isEmpty()){name=poi.getType();}
                    Globalvariables.setNameDesti(name);
                    clearBackStackAtPosition(1);
                }
            });


            // The end button is left out when the navigation state is 1, so states other than 1
            // and 2 show both buttons.
            if (Globalvariables.getEstatNavegacio() != 1) {
                contenidor.addView(childDesti);
            }

        }
    }

    protected void inflateButtons() {
        // With no POI set, no action button is added; the navigator buttons above are added
        // anyway.
        if(poi!=null) {
            // Telephone
            if (poi.getTelf() != null) {
                if (!poi.getTelf().isEmpty()) {

                    View call = getActivity().getLayoutInflater().inflate(R.layout.button_poi_detail, null);
                    TextView bCall = (TextView) call.findViewById(R.id.button_text);
                    bCall.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_list_call, 0, 0, 0);
                    // The label shows the trimmed number, while the dial URI below uses the number
                    // as stored.
                    bCall.setText(getString(R.string.LAB_POI_DESC_PHONE) + " (" + poi.getTelf().trim() + ")");
                    call.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // ACTION_DIAL only opens the dialer with the number filled in; if
                                // no app can handle it, the exception is caught and a toast is
                                // shown.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + poi.getTelf()));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), R.string.rss_not_available, Toast.LENGTH_SHORT).show();
                            }
                        }

                    });
                    contenidor.addView(call);
                }
            }
            // Web info
            if (poi.getUrl_info() != null) {
                if (!poi.getUrl_info().isEmpty()) {

                    View webInfo = getActivity().getLayoutInflater().inflate(R.layout.button_poi_detail, null);

                    TextView bMoreInfo = (TextView) webInfo.findViewById(R.id.button_text);
                    bMoreInfo.setText(R.string.LAB_WEB);
                    bMoreInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_list_web, 0, 0, 0);
                    webInfo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // An empty title is passed in the arguments together with the URL.
                            Bundle args = new Bundle();
                            args.putString("url", poi.getUrl_info());
                            args.putString("title", "");

                            WebviewGeneral frag_WebviewGeneral = new WebviewGeneral();
                            frag_WebviewGeneral.setArguments(args);
                            // addToBackStack lets Back return to this detail screen, whose cached
                            // view is shown again unchanged.
                            FragmentTransaction ft = mainFM.beginTransaction();
                            ft.replace(R.id.main_container, frag_WebviewGeneral, "frag_WebviewGeneral");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    });
                    contenidor.addView(webInfo);
                }
            }
            // Show on Map
            if (showOnMap) {
                if (poi.getType() != null) {
                    // The button is added only when getType() is non-null, and lifts and pistes
                    // are recognized by getTypeIcon(), not by getType().
                    if (!"lift".equals(poi.getTypeIcon()) && !"piste".equals(poi.getTypeIcon())) {
                        View es_button = getActivity().getLayoutInflater().inflate(R.layout.button_poi_detail, null);
                        TextView es_button_text = (TextView) es_button.findViewById(R.id.button_text);
                        es_button_text.setText(R.string.LB_VIEW_ON_MAP);
                        es_button_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_list_placetomap, 0, 0, 0);
                        es_button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // If either coordinate is exactly 0, tapping does nothing.
                                if (poi.getLat() != 0 && poi.getLon() != 0) {

                                    MapDetail fragmentMapDetail = new MapDetail();
                                    fragmentMapDetail.setLat(poi.getLat());
                                    fragmentMapDetail.setLon(poi.getLon());
                                    FragmentTransaction ft = mainFM.beginTransaction();
                                    ft.replace(R.id.main_container, fragmentMapDetail, "fragmentMapDetail");
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }

                            }
                        });
                        contenidor.addView(es_button);
                    }
                }
            }
            // How to get

            if (poi.getLat() != 0) {
                // Reached only when latitude is non-zero; longitude is not checked. It also needs
                // a non-null type, an icon other than lift or piste, and showHowToGet set.
                if (poi.getType() != null) {
                    if (!"lift".equals(poi.getTypeIcon()) && !"piste".equals(poi.getTypeIcon())) {
                        if (showHowToGet) {

                            View howToGet = getActivity().getLayoutInflater().inflate(R.layout.button_poi_detail, null);
                            TextView comArribar = (TextView) howToGet.findViewById(R.id.button_text);
                            comArribar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_list_howtoget, 0, 0, 0);
                            comArribar.setText(R.string.LAB_GOTO);
                            howToGet.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    startHowToGet(poi.getLat(), poi.getLon());
                                }

                            });

                            contenidor.addView(howToGet);
                        }
                    }
                }
            }
        }
    }

    public void setNameAndType() {

        if(poi!=null) {
            // Filled only in the slope branch below, and later used to replace the type text.
            String difficultyText="";

            // Set type (and Icon) to TextView Type
            TextView typeView = (TextView) view.findViewById(R.id.type_entry);
            // A null icon key gets the generic icon; "lift", "slope"/"piste" and "activity" have
            // their own branches; any other key is looked up as the drawable "poi_" + key.
            String typeIcon = poi.getTypeIcon();
            if (typeIcon==null){
                int type_small_res_id = R.drawable.poi_generic;
                typeView.setCompoundDrawablesWithIntrinsicBounds(type_small_res_id, 0, 0, 0);
            }
            else if (typeIcon.equals("lift")) {
                int type_small_res_id = R.drawable.poi_chair_lift;
                typeView.setCompoundDrawablesWithIntrinsicBounds(type_small_res_id, 0, 0, 0);
            } else if (typeIcon.equals("slope") || typeIcon.equals("piste")) {
                String difficulty = poi.getDifficulty();
                if (difficulty != null) {
                    String s = "";
                    // Each known difficulty adds a letter suffix to "poi_pista", e.g. "easy" gives
                    // "poi_pistaa"; an unknown value leaves the suffix empty and a null difficulty
                    // sets no icon.
                    if (difficulty.equals("novice")) {
                        difficultyText = getString(R.string.SN_L_easy);
                        s = "v";
                    } else if (difficulty.equals("easy")) {
                        difficultyText = getString(R.string.SN_L_intermediate);
                        s = "a";
                    } else if (difficulty.equals("intermediate")) {
                        difficultyText = getString(R.string.SN_L_hard);
                        s = "r";
                    } else if (difficulty.equals("advanced") || difficulty.equals("expert")) {
                        difficultyText = getString(R.string.SN_L_very_hard);
                        s = "n";
                    } else if (difficulty.equals("freeride")) {
                        difficultyText = getString(R.string.freeride);
                        s = "f";
                    }
                    // getIdentifier returns 0 when no drawable has that name, and then the plain
                    // "poi_piste" drawable is tried.
                    int type_small_res_id = getResources().getIdentifier("poi_pista" + s, "drawable", getActivity().getPackageName());
                    if (type_small_res_id == 0) {
                        type_small_res_id = getResources().getIdentifier("poi_piste", "drawable", getActivity().getPackageName());
                    }
                    typeView.setCompoundDrawablesWithIntrinsicBounds(type_small_res_id, 0, 0, 0);
                }
            } else if (typeIcon.equals("activity")) {
                typeView.setText(getString(R.string.LAB_ACTIVITY));
                int type_small_res_id = R.drawable.poi_generic;
                typeView.setCompoundDrawablesWithIntrinsicBounds(type_small_res_id, 0, 0, 0);
            }else{
                // Icon keys without a matching drawable fall back to poi_generic.
                int type_small_res_id = getResources().getIdentifier("poi_" + typeIcon, "drawable", getActivity().getPackageName());
                if (type_small_res_id != 0) {
                    typeView.setCompoundDrawablesWithIntrinsicBounds(type_small_res_id, 0, 0, 0);
                } else {
                    int type_small_res_id2 = R.drawable.poi_generic;
                    typeView.setCompoundDrawablesWithIntrinsicBounds(type_small_res_id2, 0, 0, 0);
                }
            }

            // Set name to TextView name
            TextView nameView = (TextView) view.findViewById(R.id.name_entry);
            String name = poi.getName();
            // A null or empty name hides the name view instead of showing blank text.
            if (name != null && !name.isEmpty()) {
                nameView.setText(name);
            } else {
                nameView.setVisibility(View.GONE);
            }

            // Get Image
            String path = poi.getUrl_image();
            ImageView image = (ImageView) view.findViewById(R.id.poi_image);

            // A non-empty URL loads with the default image as placeholder and error image; an
            // empty string starts no load, so the image view keeps what the layout gives it.
            if (path != null) {
                if (!path.isEmpty()) {

                    Glide.with(this).load(path).placeholder(R.drawable.resourse_defaultpoiimage).error(R.drawable.resourse_defaultpoiimage).into(image);
                }
            } else {
                // A null path loads the bundled default image through Glide.
                if (path == null) {


                    Glide.with(this).load(R.drawable.resourse_defaultpoiimage).placeholder(R.drawable.resourse_defaultpoiimage).error(R.drawable.resourse_defaultpoiimage).into(image);
                }


            }

            if (typeView != null) {
                String type = poi.getType();

                // The label is lowercased before formatting, and then only the first character of
                // the whole result is capitalized.
                if (!difficultyText.isEmpty()) {
                    difficultyText = difficultyText.toLowerCase();
                    type = String.format(getString(R.string.LAB_SLOPE_DIFFICULTY_ANDROID), difficultyText);
                    type = Character.toUpperCase(type.charAt(0)) + type.substring(1);
                }


                // Appends the AT_DISTANCE text and the trimmed distance, with a space before and
                // after the AT_DISTANCE text.
                if (poi.getDistanceText() != null) {
                    if (!poi.getDistanceText().isEmpty()) {
                        type += " " + getString(R.string.AT_DISTANCE) + " " + poi.getDistanceText().trim() + "";
                    }
                }
                typeView.setText(type);
            }
        }
    }

    public ItemPOI getItemPoi()
    {
        return poi;
    }
    /**
     * Must be called before the fragment's view is first created; a POI set later is not shown,
     * because the view is already built.
     */
    public void setItemPoi(ItemPOI itemPoi)
    {
        this.poi=itemPoi;
    }

    public boolean isShowHowToGet() {
        return showHowToGet;
    }

    /**
     * Takes effect only if set before the view is first created.
     */
    public void setShowHowToGet(boolean showHowToGet) {
        this.showHowToGet = showHowToGet;
    }

}
