/*
 * Shows a scrolling list of points of interest. onCreate loads them once from the dynamic POI
 * database and wraps them in a POIsAdapter. onCreateView builds the RecyclerView around that
 * adapter only on its first call. The list, the adapter and the inflated view all live as long as
 * the fragment, so later calls to onCreateView reuse all three.
 */
package com.syrivan.skitudelibrary.POIs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.ItemClickSupport;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;

import java.util.ArrayList;

public class POIList extends SkitudeFragment {

    POIsAdapter adapter;
    ArrayList<ItemPOI> POIList;
    /**
     * Inflated once and kept, so showing this fragment again returns the same rows without
     * reloading or re-wiring them.
     */
    View view;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs once per fragment instance, before any view exists, so onCreateView can attach the
        // ready adapter directly.
        POIList = DataBaseHelperSkitudePois_Dynamic.getInstance(activity).getPoisFromDatabase(activity,
                0, 0);

        adapter = new POIsAdapter(activity, POIList);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.poi_list, container, false);
            RecyclerView timelineRecyclerView = (RecyclerView) view.findViewById(R.id.poi_list_recyclerview);
            // A fixed size lets RecyclerView skip re-measuring itself when items change, since the
            // list's bounds don't depend on its content.
            timelineRecyclerView.setHasFixedSize(true);
            timelineRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            timelineRecyclerView.setAdapter(adapter);
            ItemClickSupport.addTo(timelineRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                    adapter.getItemAtPosition(position);

                }
            });
        }
        return view;
    }
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
}
