/*
 * Shows one track in a fragment: values in TextViews, the route as a polyline on a MapView, and
 * menu actions to share or delete. With isTrackLocal it reads the tracks table and the stored
 * coordinates by IDTRACK; otherwise it queries the timeline service by track_id and takes the
 * route from the downloaded KML. LoadTrackTask loads in the background, collecting values keyed by
 * view id and points in its own list. On the main thread it then fills the views, refreshes the
 * menu and hands the points to drawTrack. The map and the data can arrive in either order, so both
 * onMapReady and onPostExecute call drawTrack, and whichever comes last draws.
 */
package com.syrivan.skitudelibrary.TrackingActivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTracking;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Images.FullScreenFragment;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detail of a track: the uploaded one whose server id is the "track_id" argument (data from the
 * timeline service, route from its KML), or the one just recorded ("IDTRACK" with
 * "isTrackLocal") from the tracking database. Values, route on the map, share and delete; a
 * deletion is reported to the target fragment as "Result"/"type".
 */
public class OnlineTrackDetail extends SkitudeFragment implements OnMapReadyCallback {

    /**
     * Endpoint of the server lookup, called by GET with the filter, track_id, lang, app_id and v
     * parameters built in loadFromServer.
     */
    private static final String TRACK_URL = "https://data.timeline-service.example/timeline/timelineActivity.php";

    /**
     * Kept across onCreateView calls, so coming back from the back stack reuses the filled view
     * and does not load the track again.
     */
    private View view;
    private MapView mapView;
    private GoogleMap googleMap;
    private String trackId;
    private long localTrackId;
    private boolean isTrackLocal;
    private boolean satellite;
    private boolean isOwn;
    private String shareUrl = "";
    /**
     * The points drawn on the map, read and written only on the main thread (drawTrack and
     * onPostExecute).
     */
    private final ArrayList<LatLng> points = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Both ids are read and isTrackLocal picks which one is used; a missing IDTRACK reads as 0
        // and a missing track_id as "".
        trackId = args.getString("track_id", "");
        localTrackId = args.getLong("IDTRACK");
        isTrackLocal = args.getBoolean("isTrackLocal", false);
        // vistaGMsat true selects the satellite map type instead of terrain.
        satellite = args.getBoolean("vistaGMsat", false);
        sendScreenNameToAnalytics("Skitude Profile - Track Detail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates, starts the map and starts loading; later calls return the
        // same view with its data.
        if (view == null) {
            view = inflater.inflate(R.layout.track_detail_online, container, false);
            mapView = (MapView) view.findViewById(R.id.mapview);
            // A MapView needs its lifecycle forwarded by hand; null means no saved map state is
            // restored. onResume, onPause and onDestroy forward the rest.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
            // The "name" argument is a provisional title until onPostExecute replaces it with the
            // loaded track name.
            activity.setTitle(getArguments().getString("name", ""));
            new LoadTrackTask().execute();
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setMapType(satellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_TERRAIN);
        drawTrack();
    }

    private void drawTrack() {
        // A polyline needs at least two points; with 0 or 1 points, or before the map is ready,
        // nothing is drawn and the camera does not move.
        if (googleMap != null && points.size() > 1) {
            googleMap.addPolyline(new PolylineOptions().addAll(points).width(8).color(res.getColor(R.color.skitude_blau)));
            // Centres the camera on the first point at zoom 14.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 14));
        }
    }

    /** Values to show, keyed by the id of their TextView. */
    private class LoadTrackTask extends AsyncTask<Void, Void, HashMap<Integer, String>> {

        /**
         * Set in the background and read in onPostExecute; it stays "" when nothing was loaded,
         * and that empty key then goes to the type label and icon helpers.
         */
        private String trackType = "";
        /**
         * Filled off the main thread and copied into points only in onPostExecute, so the map list
         * is never written from the background.
         */
        private final ArrayList<LatLng> loadedPoints = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        @Override
        protected HashMap<Integer, String> doInBackground(Void... voids) {
            HashMap<Integer, String> values = new HashMap<>();
            // Any failure in the database, network or parsing is caught here, and the values
            // gathered so far are still returned and shown.
            try {
                if (isTrackLocal) {
                    loadLocal(values);
                } else {
                    loadFromServer(values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return values;
        }

        /**
         * Reads the single tracks row whose _id matches. isOwn is always true here, so delete is
         * offered for every local track.
         */
        private void loadLocal(HashMap<Integer, String> values) {
            DataBaseHelperSkitudeTracking tracking = DataBaseHelperSkitudeTracking.getInstance(context);
            Cursor cursor = tracking.getMyDataBase().rawQuery("SELECT * FROM tracks WHERE _id = ?",
                    new String[]{String.valueOf(localTrackId)});
            if (cursor.moveToFirst()) {
                values.put(R.id.TextView_titleTrack, cursor.getString(cursor.getColumnIndex("name")));
                values.put(R.id.TextView_date, cursor.getString(cursor.getColumnIndex("date")));
                values.put(R.id.TextView_hour, cursor.getString(cursor.getColumnIndex("time")));
                values.put(R.id.TextView_duration, DateAndTimeHelper.getMediumTime(cursor.getLong(cursor.getColumnIndex("duration"))));
                values.put(R.id.TextView_distance, UnitConverter.getMetersAndKilometersFromDistance(cursor.getDouble(cursor.getColumnIndex("distance"))));
                // Math.round turns an ascent of 123.6 into 124, shown as "124 m".
                values.put(R.id.ascent_value, Math.round(cursor.getDouble(cursor.getColumnIndex("height_diff_pos"))) + " m");
                values.put(R.id.descent_value, Math.round(cursor.getDouble(cursor.getColumnIndex("height_diff_neg"))) + " m");
                trackType = cursor.getString(cursor.getColumnIndex("type"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                // A null url column becomes "", which keeps the share item hidden.
                shareUrl = url != null ? url : "";
            }
            cursor.close();
            isOwn = true;
            // The route string is the first element of what the database helper returns for this
            // id; addPoints parses it.
            addPoints(tracking.getCoordinatesAndPlacemarkFromDb(String.valueOf(localTrackId)).get(0));
        }

        private void loadFromServer(HashMap<Integer, String> values) throws Exception {
            HashMap<String, String> params = new HashMap<>();
            params.put("filter", "tracks");
            params.put("track_id", trackId);
            params.put("lang", Utils.getLang(activity));
            // app_id is the package name, Base64-encoded with NO_WRAP so no line break ends up in
            // the query.
            params.put("app_id", Base64.encodeToString(activity.getPackageName().getBytes(), Base64.NO_WRAP));
            params.put("v", "3");
            JSONObject response = HTTPFunctions.makeGetUrlRequestJsonObject(TRACK_URL, params);
            // No response, no content array or an empty one leaves values empty; onPostExecute
            // then only hides the progress bar and sets the type from "".
            if (response == null || response.optJSONArray("content") == null || response.getJSONArray("content").length() == 0) {
                return;
            }
            // Only the first element of content is used.
            JSONObject track = response.getJSONArray("content").getJSONObject(0);
            values.put(R.id.TextView_titleTrack, track.optString("track_name"));
            values.put(R.id.TextView_date, track.optString("date"));
            values.put(R.id.TextView_duration, track.optString("time"));
            trackType = track.optString("track_type");
            shareUrl = track.optString("share_url", "");
            // Ownership is an exact match between the track's username and the stored one;
            // optString gives "" when the key is missing, and "" matches a missing stored
            // username.
            isOwn = track.optString("username").equals(SharedPreferencesHelper.getInstance(context).getString("username", ""));
            JSONArray statistics = track.optJSONArray("statistics");
            // The loop condition also guards against a missing statistics array. Only the keys
            // distance, ascent and descend are shown and any other key is ignored; for example an
            // ascent value "350" becomes "350 m".
            for (int i = 0; statistics != null && i < statistics.length(); i++) {
                JSONObject stat = statistics.getJSONObject(i);
                String key = stat.optString("key");
                if (key.equals("distance")) {
                    values.put(R.id.TextView_distance, UnitConverter.getMetersAndKilometersFromDistance(stat.optDouble("value", 0)));
                } else if (key.equals("ascent")) {
                    values.put(R.id.ascent_value, stat.optString("value") + " m");
                } else if (key.equals("descend")) {
                    values.put(R.id.descent_value, stat.optString("value") + " m");
                }
            }
            String kmlUrl = track.optString("kml_track", "");
            String dir = context.getCacheDir().getPath();
            // For track id 42 the KML goes to the cache dir as track_42.kml.
            String fileName = "/track_" + trackId + ".kml";
            // An empty kml_track or a failed download leaves the route empty, so no line is drawn.
            if (!kmlUrl.isEmpty() && HTTPFunctions.makeGetUrlRequestWriteFile(kmlUrl, fileName, dir)) {
                File kml = new File(dir + fileName);
                // The \A delimiter makes the Scanner return the whole file as one token; an empty
                // file gives "".
                Scanner scanner = new Scanner(new FileInputStream(kml), "UTF-8").useDelimiter("\\A");
                String text = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
                // The cached KML is deleted once its text has been read.
                kml.delete();
                // The whole route is the longest coordinates list; the others are single points.
                String longest = "";
                // Captures the body of each coordinates element; [^<]* stops at the closing tag.
                Matcher matcher = Pattern.compile("<coordinates>([^<]*)</coordinates>").matcher(text);
                while (matcher.find()) {
                    if (matcher.group(1).length() > longest.length()) {
                        longest = matcher.group(1);
                    }
                }
                addPoints(longest);
            }
        }

        /** KML coordinates: "lon,lat,alt" tuples separated by blanks. */
        private void addPoints(String coordinates) {
            // Tuples are split on runs of whitespace, and "2.5,42.1,1500" becomes LatLng(42.1,
            // 2.5) because KML puts longitude first. A tuple with fewer than two parts is skipped,
            // for example the single "" left by an empty string. A non-numeric part throws
            // NumberFormatException, which doInBackground catches.
            for (String tuple : coordinates.trim().split("\\s+")) {
                String[] parts = tuple.split(",");
                if (parts.length >= 2) {
                    loadedPoints.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
                }
            }
        }

        @Override
        protected void onPostExecute(HashMap<Integer, String> values) {
            // If the fragment was detached while loading, nothing is touched.
            if (!isAdded()) {
                return;
            }
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            // Each key is the id of a TextView in track_detail_online, and only the values
            // actually loaded are written.
            for (Integer id : values.keySet()) {
                ((TextView) view.findViewById(id)).setText(values.get(id));
            }
            if (values.get(R.id.TextView_titleTrack) != null) {
                activity.setTitle(values.get(R.id.TextView_titleTrack));
            }
            ((TextView) view.findViewById(R.id.text_type)).setText(Utils.getTrackTypeTranslated(trackType, res, activity.getPackageName()));
            ((ImageView) view.findViewById(R.id.image_type)).setImageResource(Utils.getTrackTypeIcon(trackType, res, activity.getPackageName()));
            // Runs onCreateOptionsMenu again, so share and delete follow the loaded shareUrl and
            // isOwn.
            activity.invalidateOptionsMenu();
            // Appends the points and draws now if the map is already ready; otherwise onMapReady
            // will draw them.
            points.addAll(loadedPoints);
            drawTrack();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.track_options, menu);
        // Only share and delete can show: share needs a non-empty shareUrl and delete needs isOwn.
        // Before loading ends, shareUrl is "" and isOwn is false, so both are hidden.
        menu.findItem(R.id.menuPrivacy).setVisible(false);
        menu.findItem(R.id.menuEdit).setVisible(false);
        menu.findItem(R.id.menuFacebook).setVisible(false);
        menu.findItem(R.id.menuTwitter).setVisible(false);
        menu.findItem(R.id.menuMail).setVisible(false);
        menu.findItem(R.id.menuExport).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(!shareUrl.isEmpty());
        menu.findItem(R.id.menuDelete).setVisible(isOwn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Sends shareUrl as plain text through a chooser titled with the menu item's title.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareUrl);
            startActivity(Intent.createChooser(share, item.getTitle()));
            return true;
        } else if (item.getItemId() == R.id.menuDelete) {
            // Deletion waits for confirmation, and the cancel button only closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.LAB_DELETE_TRACK)
                    .setPositiveButton(R.string.LAB_YES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new DeleteTrackTask().execute();
                        }
                    })
                    .setNegativeButton(R.string.FFSU_ALERTBUTCANCEL, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class DeleteTrackTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // A local track is removed from the tracking database and always counts as deleted; an
            // uploaded track is deleted on the server, and that call's Boolean is passed on.
            if (isTrackLocal) {
                DataBaseHelperSkitudeTracking.getInstance(context).deleteOfflineTrack(localTrackId);
                return true;
            }
            return FullScreenFragment.deleteOnServer(context, trackId, "track");
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            // Success and failure are both forwarded to returnDeleted with the type "track".
            FullScreenFragment.returnDeleted(OnlineTrackDetail.this, deleted, "track");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is created in onCreateView, which runs before onResume, so it is set here.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView created the map.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
