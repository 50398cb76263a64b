/*
 * Fragment that lists the resort's videos from the local real-time database in a vertical
 * RecyclerView, and opens a tapped video's URL through an ACTION_VIEW intent. onCreateView builds
 * its view once and keeps it in a field, so later calls return the same list or placeholder
 * without querying again. Videos are read only when the videos table exists, filtered by the
 * season stored in preferences and the app language. A missing table or an empty result replaces
 * the list layout with the placeholder layout and its no-videos message.
 */
package com.syrivan.skitudelibrary.Media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.ItemClickSupport;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.util.ArrayList;

public class VideosGalleryList extends SkitudeFragment{

    private static final int VIDEOS_ID = 1;
    /**
     * Replaced wholesale by the database result in onCreateView; the empty list from onCreate only
     * stands until then.
     */
    protected ArrayList<MediaItem> arrayVideos;
    protected RecyclerView llistaVideos;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the superclass's
        // onCreate runs.
        checkConnectionQuality=true;
        super.onCreate(savedInstanceState);
        arrayVideos = new ArrayList<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {

        // The cached view is reused on later calls, so the title, analytics event and query below
        // run only on the first inflation.
        if (view == null) {
            view = inflater.inflate(R.layout.video_gallery, container, false);
            llistaVideos=(RecyclerView)view.findViewById(R.id.recycler_videos);

            sendScreenNameToAnalytics("Content - Videos");

            String title="";
            Bundle bundle = getArguments();
            // Without arguments or an empty title the localized title is used.
            if(bundle==null || bundle.getString("title", "").isEmpty()){
                title=getResources().getString(R.string.SN_VIDEOS);
            }else{
                title=bundle.getString("title");
            }
            getActivity().setTitle(title);

            // Checks for the table first, so a database without videos shows the placeholder
            // instead of querying a missing table.
            if (DataBaseHelperSkitudeRTDATA.getInstance(getActivity().getApplicationContext()).existTableInRTDATA("videos")){
                // The season mode falls back to "winter" when nothing is stored.
                String appSeason = SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter");
                arrayVideos=DataBaseHelperSkitudeRTDATA.getInstance(getActivity().getApplicationContext()).getVideos(appSeason, Utils.getLang(getActivity()));
                if(!arrayVideos.isEmpty()) {
                    configureRecyclerView(arrayVideos);
                }
                else{
                    // Reassigning the field makes the placeholder the cached view, so later calls
                    // return it directly.
                    view = inflater.inflate(R.layout.placeholder, container, false);
                    TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text);
                    placeholderText.setText(getString(R.string.LAB_PLACEHOLDER_NO_VIDEOS));
                }
            }
            else{
                view = inflater.inflate(R.layout.placeholder, container, false);
                TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text);
                placeholderText.setText(getString(R.string.LAB_PLACEHOLDER_NO_VIDEOS));
            }
        }
        return view;
    }

    protected void configureRecyclerView(final ArrayList<MediaItem> arrayVideos) {
        // "video" mode makes the adapter pick the photo or play icon per item and use the default
        // drawable for failed images.
        final MediaAdapter adapter = new MediaAdapter(getActivity(), arrayVideos, "video");

        // Fixed size lets RecyclerView skip a relayout of itself when the adapter's content
        // changes.
        llistaVideos.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);

        llistaVideos.setLayoutManager(mLayoutManager);
        llistaVideos.setAdapter(adapter);

        ItemClickSupport.addTo(llistaVideos).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The clicked position indexes the same list the adapter shows, so the row
                        // and the opened URL match.
                        i.setData(Uri.parse(arrayVideos.get(position).getUrl()));
                        startActivity(i);
                    }
                }
        );
    }
}
