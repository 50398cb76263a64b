/*
 * Fragment that lists webcams from the local real-time database and opens a tapped webcam's URL in
 * a Custom Tab, or shows a toast when the item has no URL. Its arguments carry a title and
 * optionally an array of webcam types. With no types it uses the season's plain webcam query, and
 * otherwise it builds a parenthesized, comma-separated list of quoted types for the type-filtered
 * query. The inflated view is cached in a field, so the query runs only on the first onCreateView,
 * while the activity title is applied again on every call.
 */
package com.syrivan.skitudelibrary.Media;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.ItemClickSupport;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;

import java.util.ArrayList;

public class WebcamsList extends SkitudeFragment {

    // the fragment initialization parameters
    private static final String ARG_TITLE = "title";
    /**
     * Read in onCreate, but newInstance writes only the title, so a type filter needs arguments
     * built by the caller.
     */
    private static final String ARG_TYPES = "types";
    private String title = "";
    /**
     * Null or empty means no type filter.
     */
    private String[] types = null;
    private View view;
    private ArrayList<MediaItem> webcamArray;

    public static WebcamsList newInstance(String title) {
        WebcamsList fragment = new WebcamsList();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is in place while the superclass's onCreate runs.
        checkConnectionQuality=true;
        super.onCreate(savedInstanceState);
        sendScreenNameToAnalytics("Real Time - Webcams");

        if (getArguments() != null) {
            // Missing arguments leave the title at its empty default.
            title = getArguments().getString(ARG_TITLE);
            types = getArguments().getStringArray(ARG_TYPES);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.webcams_recycler, container, false);
            // The cast requires the host activity to be an AppCompatActivity; any other host
            // throws ClassCastException here.
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if(actionBar!=null) {
                // The action bar is hidden in landscape and shown in portrait, but only checked on
                // first inflation, since the cached view skips this block.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    actionBar.hide();
                }else {
                    actionBar.show();
                }
            }

            /** WEBCAMS ADAPTER */
            String query;

            if (types == null || types.length == 0) {
                query = QueryHelper.getListWebcams(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
            } else {

                // Convert array of strings into one string separated by comma which we can insert in the query
                StringBuilder buff = new StringBuilder();
                // Each type is quoted and followed by a comma; for types {"a","b"} this gives
                // 'a','b', before the trailing comma is removed.
                for (int i = 0; i < types.length; i++) {
                    // Escape single quotes so a type cannot break out of the SQL literal
                    buff.append("'").append(types[i] == null ? null : types[i].replace("'", "''")).append("'");
                    buff.append(",");
                }
                String typesString = buff.toString();
                // Drops the single trailing comma, turning 'a','b', into 'a','b'.
                if (typesString.endsWith(",")) {
                    typesString = typesString.substring(0, typesString.length() - 1);
                }

                // Wraps the list as ('a','b') for the type query.
                typesString = "(" + typesString + ")";

                // Both queries use the stored season mode, defaulting to "winter".
                query = QueryHelper.getWebcamsWithTypeQuery(typesString, SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
            }


            // The query text built above decides which rows come back; an empty result leads to
            // the placeholder below.
            webcamArray = DataBaseHelperSkitudeRTDATA.getInstance(context).getResortWebcams(query, context);

            RecyclerView RecyclerViewWebcams = (RecyclerView) view.findViewById(R.id.recyclerWebcams);

            if (!webcamArray.isEmpty()) {

                // "webcam" mode makes the adapter show the play icon only for streaming items.
                final MediaAdapter adapter = new MediaAdapter(getActivity(), webcamArray, "webcam");

                RecyclerViewWebcams.setHasFixedSize(true);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
                RecyclerViewWebcams.setLayoutManager(mLayoutManager);
                RecyclerViewWebcams.setAdapter(adapter);

                ItemClickSupport.addTo(RecyclerViewWebcams).setOnItemClickListener(
                        new ItemClickSupport.OnItemClickListener() {
                            @Override
                            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                                // An item with a null or empty URL gets an unavailable toast
                                // instead of a tab.
                                if (webcamArray.get(position).getUrl() !=null && !webcamArray.get(position).getUrl().isEmpty()) {
                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                            /* Toolbar Colour */
                                    builder.setToolbarColor(ContextCompat.getColor(activity, R.color.primary_color));
                                    builder.addDefaultShareMenuItem();
                                    // The entry animations slide the tab in from the right, and
                                    // the exit animations reverse this when it closes.
                                    builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left);
                                    builder.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right);

                                    CustomTabsIntent customTabsIntent = builder.build();
                                    customTabsIntent.launchUrl(activity, Uri.parse(webcamArray.get(position).getUrl()));
                                } else{
                                    Toast.makeText(getActivity(), getString(R.string.SN_UNVAILABLE), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );
            } else {
                // The placeholder replaces the cached view, so later calls return it without
                // querying again.
                view = inflater.inflate(R.layout.placeholder, container, false);
                TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text);
                placeholderText.setText(getString(R.string.LAB_PLACEHOLDER_NO_WEBCAMS));
            }
        }

        // Outside the cached block, so the title is restored every time the view is shown again.
        activity.setTitle(title);

        return view;
    }
}
