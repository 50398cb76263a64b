/*
 * Shows one resort map image in a zoomable view, or a placeholder when there is no map. onCreate
 * reads the title from the arguments. onCreateView builds the view once, looks up the map's URL
 * and filename in the real-time data database by the "key" argument, and starts DownloadMap.
 * DownloadMap reuses a copy already stored under the app's files directory in a folder named after
 * the resort id, or downloads a new one. Its onPostExecute then loads that file or falls back to
 * the placeholder.
 */
package com.syrivan.skitudelibrary.Images;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.ArrayList;

public class StaticMapOnline extends SkitudeFragment{

    private SubsamplingScaleImageView mapImageview;
    private ProgressBar progressBar;
    private TextView placeholder;
    /**
     * Kept across onCreateView calls so the layout is inflated, and the download started, only the
     * first time.
     */
    View view;
    Bundle bundle;
    String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = this.getArguments();

        if(bundle != null) {
            // The default applies only when the key is absent; with no arguments at all the title
            // stays null.
            this.title = bundle.getString("title", getString(R.string.SN_labPaperMap));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate and set up the view only once
        if(view == null) {

            view = inflater.inflate(R.layout.staticmaponline, container, false);

            sendScreenNameToAnalytics("Content - Resort Plan");

            mapImageview = (SubsamplingScaleImageView)view.findViewById(R.id.paper_map_image);
            progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
            placeholder = (TextView)view.findViewById(R.id.placeholder_no_papermap);

            // Get database instance
            DataBaseHelperSkitudeRTDATA dbRTData = DataBaseHelperSkitudeRTDATA.getInstance(context);
            // With no arguments the lookup runs with an empty key.
            ArrayList<String> paperMapData = dbRTData.getPaperMapDataWithKey(bundle != null ? bundle.getString("key", "") : "");

            if(paperMapData.size() > 0) {

                // Entry 0 is used as the download URL and entry 1 as the stored file name.
                String url = paperMapData.get(0);
                String filename = paperMapData.get(1);

                // Both values must be non-null and non-empty, otherwise the placeholder is shown
                // and nothing is downloaded.
                if(url != null && !url.isEmpty() && filename != null && !filename.isEmpty()) {
                    DownloadMap downloadMap = new DownloadMap();
                    downloadMap.url = url;
                    downloadMap.filename = filename;
                    downloadMap.execute();
                }
                else
                    showPlaceholder();
            }
            else
                showPlaceholder();
        }

        // Runs on every onCreateView, including when the cached view is returned, so the title is
        // restored when the fragment comes back.
        activity.setTitle(this.title);

        return view;
    }

    private void showPlaceholder() {
        placeholder.setVisibility(View.VISIBLE);
        view.findViewById(R.id.content_frame).setBackgroundResource(R.drawable.resource_placeholder);
    }

    /**
     * The caller must set url and filename before execute(). mapPath is written in doInBackground
     * and read in onPostExecute, which runs after it.
     */
    private class DownloadMap extends AsyncTask<Void, Void, Boolean>{

        public String url;
        public String filename;
        private String mapPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Build the download directory path
            String downloadPath = "" + activity.getFilesDir();

            // Check if exist directory /project/idResort
            downloadPath += "/" + Globalvariables.getIdResort();
            // For example, resort id 42 gives <filesDir>/42, and the map is stored as
            // <filesDir>/42/<filename>.
            File dirRoot =  new File(downloadPath);

            if(!dirRoot.exists())
                dirRoot.mkdir();

            downloadPath += "/";

            mapPath = downloadPath + filename;

            File file = new File(mapPath);

            // if image exists, return existing image
            if(file.exists()) {
                return true;
            }
            else{ // Image Not exists

                // Emptying downloads directory
                if (dirRoot.isDirectory())
                {
                    // Every file in the resort folder is deleted before the download, so a map
                    // whose filename has changed does not leave its old file behind.
                    String[] children = dirRoot.list();
                    for (int i = 0; i < children.length; i++)
                    {
                        new File(dirRoot, children[i]).delete();
                    }
                }

                // downloadPath already ends in "/" here, and the helper's boolean decides between
                // image and placeholder in onPostExecute.
                return HTTPFunctions.makeGetUrlRequestWriteFile(url, filename, downloadPath);
            }
        }

        @Override
        protected void onPostExecute(Boolean isMapDownloaded) {
            super.onPostExecute(isMapDownloaded);

            // The spinner is hidden for both success and failure.
            progressBar.setVisibility(View.INVISIBLE);

            if(isMapDownloaded) {
                mapImageview.setImage(ImageSource.uri("file:///" + mapPath));
                mapImageview.setMinimumScaleType(2);
            }
            else
                showPlaceholder();
        }
    }
}
