/*
 * Lists a resort's lifts, slopes, links, activities or bike park items with their live status,
 * chosen by the query, type and title passed as fragment arguments. onCreateView builds the screen
 * once and then does the following: logs an analytics screen name and shows when conditions were
 * last updated for the current season. It then toggles the difficulty legend and the partial and
 * prevision notices. Finally it loads items from the real-time database into either a zone-grouped
 * sticky list or a plain list. Tapping a slope or lift row calls openMapSection, which opens the
 * interactive map on that item when the map holds it.
 */
package com.syrivan.skitudelibrary.POIs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ResortInstalations extends SkitudeFragment {
    /**
     * Kept after the first inflation, so the queries, adapters and listeners are set up once per
     * fragment instance.
     */
    private View view;
    String title;
    String query;
    String type;
    Bundle bundle;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created. Only missing keys fall back to
        // empty strings, and an empty type matches none of the branches below.
        bundle = getArguments();
        query = bundle.getString("query", "");
        type = bundle.getString("type", "");
        title = bundle.getString("title", "");
    }

    @SuppressWarnings("PointlessBooleanExpression")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.instalations_list, container, false);


            // Types other than the five listed send no screen name.
            if (type.equals("slopes")) {
                sendScreenNameToAnalytics("Real Time - Slope Status");
            } else if (type.equals("lifts")) {
                sendScreenNameToAnalytics("Real Time Lift/Slope/Activities Status");
            } else if (type.equals("links")) {
                sendScreenNameToAnalytics("Real Time - Link Status");
            } else if (type.equals("activities")) {
                sendScreenNameToAnalytics("Real Time - Activities Status");
            } else if (type.equals("bikepark")) {
                sendScreenNameToAnalytics("Content - Bike Park Conditions");
            }
            final TextView updated_data = (TextView) view.findViewById(R.id.updated_data);
            final LinearLayout updated_data_layout = (LinearLayout) view.findViewById(R.id.updated_data_layout);
            // Any season mode other than "summer", including an unset one, is treated as winter.
            // Each season has its own last-updated text, and an empty text hides the whole row.
            if (SharedPreferencesHelper.getInstance(activity).getString("seasonMode", "winter")
                    .equals("summer")) {
                if (!Globalvariables.getSummerConditionsUpdated().isEmpty()) {
                    updated_data_layout.setVisibility(View.VISIBLE);
                    updated_data.setText(getText(R.string.LAB_UPDATED) + " " + Globalvariables.getSummerConditionsUpdated()
                    );
                } else {
                    updated_data_layout.setVisibility(View.GONE);
                }
            } else { //winter
                if (!Globalvariables.getSnowConditionsUpdated().isEmpty()) {
                    updated_data_layout.setVisibility(View.VISIBLE);
                    updated_data.setText(getText(R.string.LAB_UPDATED) + " " + Globalvariables.getSnowConditionsUpdated()
                    );
                } else {
                    updated_data_layout.setVisibility(View.GONE);
                }
            }

            LinearLayout barLegendDificulty = (LinearLayout) view.findViewById(R.id.barLegendDificulty);
            // The difficulty legend is shown only for slopes and bike park items.
            if (!(type.equals("slopes") || type.equals("bikepark"))) {
                barLegendDificulty.setVisibility(View.GONE);
            }
            int specialStatus = DataBaseHelperSkitudeRTDATA.getInstance(context).getResortInstalationsMetadata(); //0 normal, 1 partial, 2 prevision , 3 prevision and partial

            // Codes outside 0 to 3 hide both notices, the same as code 0.
            switch (specialStatus) {
                case 0:
                    view.findViewById(R.id.text_view_prevision).setVisibility(View.GONE);
                    view.findViewById(R.id.text_view_partial).setVisibility(View.GONE);
                    break;
                case 1:
                    view.findViewById(R.id.text_view_prevision).setVisibility(View.GONE);
                    view.findViewById(R.id.text_view_partial).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    view.findViewById(R.id.text_view_prevision).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.text_view_partial).setVisibility(View.GONE);
                    break;
                case 3:
                    view.findViewById(R.id.text_view_prevision).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.text_view_partial).setVisibility(View.VISIBLE);
                    break;
                default:
                    view.findViewById(R.id.text_view_prevision).setVisibility(View.GONE);
                    view.findViewById(R.id.text_view_partial).setVisibility(View.GONE);
                    break;
            }
            // Items come from the real-time database, filtered by the query and type arguments.
            // This one list backs both the adapter and the click handlers.
            final ArrayList<ItemPOI> instalationsArrayList = DataBaseHelperSkitudeRTDATA.getInstance(context).getResortInstalations(query, type);
            // Sticky zone headers are used only when the type isn't links, the real-time data has
            // zones for this resort's legal name, and that name is not Vallnord. Otherwise a plain
            // list is shown.
            if (!type.equals("links") && DataBaseHelperSkitudeRTDATA.getInstance(context).existInstalationsZones(res.getString(R.string.legal_name)) && !res.getString(R.string.legal_name).equals("Vallnord")) {
                // Sorts in place by zone so rows of one zone sit next to each other. For
                // Grandvalira the order from the database is kept as is.
                if (!res.getString(R.string.legal_name).equals("Grandvalira")) {
                    Collections.sort(instalationsArrayList, new Comparator<ItemPOI>() {
                        public int compare(final ItemPOI object1, final ItemPOI object2) {
                            return object1.getZone().compareTo(object2.getZone());
                        }
                    });
                }
                // The array is taken after sorting, so the adapter rows and instalationsArrayList
                // share one order and a click position picks the matching item.
                StickyListHeadersAdapter listAdapter = new InstalationsAdapterSticky(getActivity(), R.layout.list_item_poi_piste_lift, instalationsArrayList.toArray(new ItemPOI[instalationsArrayList.size()]));
                StickyListHeadersListView listslopes = (StickyListHeadersListView) view.findViewById(R.id.listViewInstalationsSticky);
                listslopes.setAdapter(listAdapter);
                listslopes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        openMapSection(instalationsArrayList.get(position));
                    }

                });
            } else {

                // Same row layout and click handling as the sticky branch, without zone headers.
                InstalationsAdapter listAdapter = new InstalationsAdapter(getActivity(), R.layout.list_item_poi_piste_lift, instalationsArrayList.toArray(new ItemPOI[instalationsArrayList.size()]));
                ListView listslopes = (ListView) view.findViewById(R.id.listViewInstalations);
                listslopes.setAdapter(listAdapter);
                listslopes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        openMapSection(instalationsArrayList.get(position));
                    }

                });
            }
        }

        // Runs on every onCreateView, outside the cached-view block, so the title is applied again
        // whenever the cached view is returned.
        if (!title.isEmpty()) {
            activity.setTitle(title);
        }
        return view;
    }

    /**
     * Only slopes and lifts open the map. They are looked up in the Piste or AerialWay table by
     * the item's reference, and an item the map lacks leaves the tap without effect.
     */
    public void openMapSection(ItemPOI instalation) {
        if (type.equals("slopes") || type.equals("lifts")) {
            String tableName = "Piste";
            if (type.equals("lifts")) {
                tableName = "AerialWay";
            }

            if (DataBaseHelperSkitudePois_Dynamic.getInstance(activity).isInstalationAvailableInMap(tableName, instalation.getReference())) {
                FragmentTransaction ft = mainFM.beginTransaction();

                // Set arguments
                Bundle bundle = new Bundle();
                bundle.putBoolean("filterPois", true);
                // The map fragment gets the item's reference and coordinates, a fixed zoom of 14,
                // and the filterPois and position flags.
                bundle.putInt("zoom", 14);
                bundle.putInt("position", 1);
                bundle.putInt("reference", instalation.getReference());
                bundle.putDouble("lat", instalation.getLat());
                bundle.putDouble("lon", instalation.getLon());
                bundle.putString("title", getString(R.string.LAB_INTERACTIVE_MAP));
                // Create the map fragment with these arguments
                PoisFragment fragmentPois = new PoisFragment();
                fragmentPois.setArguments(bundle);
                // Replaces the current screen in main_container and records the change on the back
                // stack, so going back returns to this list and its cached view.
                ft.replace(R.id.main_container, fragmentPois, "fragmentPois");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }
}
