/*
 * Shows the user's own recorded tracks in a scrolling list that merges tracks still held only in
 * the local database with pages fetched from a remote timeline endpoint. getNewTracksList resets
 * paging, puts local unsynchronized tracks first and starts an AsyncTask through
 * makeMediaRequestWithUrl; the endless scroll listener asks for further pages by raising offset by
 * limit. Each reply is turned into TimelineItem rows appended to the shared adapter, and a
 * generation counter drops replies to superseded requests. Tapping a row opens an online or
 * offline detail fragment, and notifications from the upload and local-save paths patch or rebuild
 * the list.
 */
package com.syrivan.skitudelibrary.TrackingActivities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Challenges.ChallengeIntro;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTracking;
import com.syrivan.skitudelibrary.EndlessRecyclerViewScrollListener;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Timeline.TimelineItem;
import com.syrivan.skitudelibrary.Tracking.TrackingService;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.NotificationCenter;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkitudeTracksList extends SkitudeFragment {

    /**
     * Sent as the filter and type request parameters; onCreate sets them to "tracks" and "own"
     * before any request is built.
     */
    String filter;
    String type;
    long timestamp;
    String mediaUrl;
    /**
     * Page size for remote requests; offset grows by this amount for each extra page, so with 15
     * the pages start at offsets 0, 15, 30 and so on.
     */
    private int limit;
    int offset;
    /**
     * Adapter position of the last tapped row, used by onActivityResult to remove that row after a
     * detail screen reports a deletion.
     */
    int selectedPosition;
    /**
     * Incremented on each full reload; every request captures its value and applies its items only
     * if it still matches, so replies to older requests do not mix into a fresh list.
     */
    int requestGeneration;
    /**
     * Inflated root kept across onCreateView calls so that returning from the back stack reuses
     * the built list instead of reloading it.
     */
    private View view;
    /**
     * Base64 form of the stored username, sent as the username request parameter.
     */
    String base64Username;

    /**
     * Request code handed to detail fragments through setTargetFragment and checked again in
     * onActivityResult.
     */
    private final int ONBACKSTACKRETURNCODE = 17;
    TracksListAdapter adapter;
    EndlessRecyclerViewScrollListener scrollListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Serves both as the preferences key that decides whether the challenge intro is shown and as
     * the article id given to that intro.
     */
    protected static final String CHALLENGE_INTRO_ARTICLE = "challenge_recomendation_tracks";

    /**
     * Only defaults are set here; the filter, type and encoded username are filled in onCreate.
     */
    public SkitudeTracksList() {
        mediaUrl = "http://data.slopeline.example/timeline/timelineActivity.php";
        limit=15;
        selectedPosition=0;
    }

    /**
     * Unregisters both observers added in onCreate; onTrackSavedToBDD may already have removed
     * itself after handling its first notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Photos", "onDestroy()");
        NotificationCenter.defaultCenter().removeObserver(NotificationCenter.NOTIFICATION_TRACK_UPLOAD, onTrackUploaded);
        NotificationCenter.defaultCenter().removeObserver(NotificationCenter.NOTIFICATION_TRACK_SAVED_LOCAL, onTrackSavedToBDD);

    }

    /**
     * Runs before the view exists, so it only prepares request state, registers observers, queues
     * pending uploads and may push the challenge intro on top.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Photos", "onCreate()");
        sendScreenNameToAnalytics("Slopeline Profile - Track History");

        filter = "tracks";
        checkConnectionQuality = true;
        type = "own";

        //encode username in base64
        String username = SharedPreferencesHelper.getInstance(context).getString("username", "");
        // NO_WRAP leaves out line breaks, so the encoded name stays a single-line request value.
        base64Username = Base64.encodeToString(username.getBytes(), Base64.NO_WRAP);
        timestamp = System.currentTimeMillis() / 1000L;

        // Registered for the whole life of the fragment, including while it sits on the back
        // stack; both handlers post their work to the UI thread.
        NotificationCenter.defaultCenter().addObserver(NotificationCenter.NOTIFICATION_TRACK_UPLOAD, onTrackUploaded);
        NotificationCenter.defaultCenter().addObserver(NotificationCenter.NOTIFICATION_TRACK_SAVED_LOCAL, onTrackSavedToBDD);

        //Upload saved tracks that have no url yet
        if(!Utils.isMyServiceRunning(TrackingService.class,activity)){
            // Saved tracks whose url is null or blank are handed to the database helper for
            // upload, but only while the tracking service is not running.
            DataBaseHelperSkitudeTracking.getInstance(activity).uploadTracks(activity,
                    "WHERE status = 'saved' AND (url is NULL or trim(url) = '')");
        }


        // The intro is shown only when the device is online and the preference flag is still
        // false; it goes on the back stack, so pressing back returns to this list.
        if (Utils.isInternetActive(activity)) {
            if (!SharedPreferencesHelper.getInstance(context).getBoolean(CHALLENGE_INTRO_ARTICLE, false)) {
                ChallengeIntro fragmentChallengeIntro = new ChallengeIntro();
                fragmentChallengeIntro.setArticleId(CHALLENGE_INTRO_ARTICLE);
                FragmentTransaction transaction = mainFM.beginTransaction();
                transaction.replace(R.id.main_container, fragmentChallengeIntro, "fragmentChallengeIntro");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built and loaded only on the first call; later calls reuse the cached view
        // and adapter, so rows survive a trip to a detail screen.
        if (view == null) {
            view = inflater.inflate(R.layout.skitude_track_list, container, false);

            //declaration of swipeRefresh View
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

            RecyclerView timelineRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
            // Declares that adapter content changes do not resize the RecyclerView itself, letting
            // it skip a full relayout on item updates.
            timelineRecyclerView.setHasFixedSize(true);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);

            timelineRecyclerView.setLayoutManager(mLayoutManager);

            ArrayList<TimelineItem> timelineItemList = new ArrayList<TimelineItem>();

            // The adapter starts empty; rows arrive from getLocalTracks and from the server
            // replies.
            adapter = new TracksListAdapter(activity, mainFM, timelineItemList, Globalvariables.getScreenWidth(), SharedPreferencesHelper.getInstance(context).getString("username", ""), SharedPreferencesHelper.getInstance(context).getSP());
            timelineRecyclerView.setAdapter(adapter);
            FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker fragmentTracker = new Tracker();
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    ft.replace(R.id.main_container, fragmentTracker, "fragmentTracker");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
            // Pull-to-refresh runs a full reload; the spinner is stopped by the offline branch of
            // getNewTracksList or when the reply is handled.
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            getNewTracksList();
                        }
                    }
            );

            scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Triggered only when new data needs to be appended to the list
                    if (Utils.isInternetActive(activity) && adapter.getItemCount() > 1) {
                        // Paging runs only online and when the list holds more than one row.
                        // Example: after the first page offset is 0, so the first load-more asks
                        // with offset 15 and limit 15; it passes loadMoreProgress true, so no
                        // progress bar is shown and the listener is not reset.
                        offset = offset + limit;
                        makeMediaRequestWithUrl(mediaUrl, getMediaParams(), false, true);
                    }
                }
            };
            // Adds the scroll listener to RecyclerView
            timelineRecyclerView.addOnScrollListener(scrollListener);
            TracksListAdapter.OnItemClickListener onItemClickListener = new TracksListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // Ignores taps that arrive while the list is empty, for example right after
                    // clear during a reload.
                    if (adapter != null && adapter.getItemCount() > 0) {
                        selectedPosition = position;
                        TimelineItem currentItem = adapter.getItemAtPosition(position);
                        openDetail(currentItem);
                    }
                }

            };

            adapter.setOnItemClickListener(onItemClickListener);

            //Get track list
            getNewTracksList();
        }
        // When the legal_name string resource equals the value tested here, the bar_skitude layout
        // is hidden; this check runs on every onCreateView, not only the first.
        if(res.getString(R.string.legal_name).equals("Slopeline")){
            LinearLayout action_bar = (LinearLayout) view.findViewById(R.id.bar_skitude);

            action_bar.setVisibility(View.GONE);
        }
        // The title is set on every call because the host activity is shared with other fragments
        // that set their own.
        activity.setTitle(getString(R.string.LAB_PROFILE_ICON_TRACKS));
        return view;
    }

    /**
     * Inserts the user's local unsynchronized tracks at the top in database order, the first at
     * position 0, ahead of the rows the adapter already holds, then redraws the whole list.
     */
    public void addSavedTrack() {
        if (adapter != null) {
            ArrayList<TimelineItem> localTracks =
                    DataBaseHelperSkitudeTracking.
                            getInstance(activity).
                            getNotSynchroTracks(SharedPreferencesHelper.
                                    getInstance(context)
                                    .getString("username", ""));
            if (localTracks.size() >= 1) {
                for (int i = 0; i < localTracks.size(); i++) {
                    adapter.addItemAtPosition(localTracks.get(i), i);
                    Log.i("Photos", "adapter add item");
                }
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Appends the user's local unsynchronized tracks to the end of the adapter without notifying
     * it; getNewTracksList calls this right after clear, so these rows come before any server page
     * and the later notify draws them.
     */
    public void getLocalTracks() {
        ArrayList<TimelineItem> localTracks =
                DataBaseHelperSkitudeTracking.
                        getInstance(activity).
                        getNotSynchroTracks(SharedPreferencesHelper.
                                getInstance(context)
                                .getString("username", ""));
        if (localTracks.size() >= 1) {
            for (int i = 0; i < localTracks.size(); i++) {
                adapter.addItem(localTracks.get(i));
            }
        }
    }

    /**
     * Full reload: empties the list, puts local tracks back, resets paging to offset 0 and either
     * requests the first page or shows the offline alert.
     */
    public void getNewTracksList() {
        LinearLayout noInternetAlert = (LinearLayout) view.findViewById(R.id.no_internet_alert);
        offset = 0;
        // Example: a load-more started under generation 2 is still running when pull-to-refresh
        // raises the counter to 3; when the old reply arrives, 2 differs from 3 and its items are
        // dropped.
        requestGeneration++;
        timestamp = System.currentTimeMillis() / 1000L;
        adapter.clear();
        getLocalTracks();
        if (Utils.isInternetActive(activity)) {

            noInternetAlert.setVisibility(View.GONE);
            // showProgressIndicator true marks a full reload: the progress bar shows now, and on
            // return the scroll listener is reset.
            makeMediaRequestWithUrl(mediaUrl, getMediaParams(), true, false);
        } else {
            noInternetAlert.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // Resets the endless listener's page count so scrolling can trigger load-more again on
            // the rebuilt list.
            scrollListener.resetState();
        }
    }

    /**
     * Builds the query for one page from the current fields; offset is read at call time, so
     * onLoadMore raises it before calling this. v is fixed to 3 and app_id is the Base64 of the
     * package name.
     */
    public HashMap<String, String> getMediaParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("filter", filter);
        params.put("username", base64Username);
        params.put("lang", Utils.getLang(activity));
        // Falls back to winter when no season mode preference is stored.
        params.put("timeofyear", SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        params.put("type", type);
        params.put("v", "3");
        params.put("app_id",String.valueOf(Base64.encodeToString(activity.getPackageName().getBytes(), Base64.NO_WRAP)));
        return params;
    }

    /**
     * Fetches one page on a background thread and turns the JSON content array into TimelineItem
     * rows on the UI thread. A JSONException partway through keeps the rows added before it and
     * still runs the progress, spinner and placeholder steps.
     */
    public void makeMediaRequestWithUrl(final String url, final HashMap<String, String> params, final boolean showProgressIndicator, final boolean loadMoreProgress) {
        // Captured now so onPostExecute can compare it with the field, which a later reload may
        // have raised.
        final int generation = requestGeneration;
        new AsyncTask<Integer, Integer, JSONObject>() {

            @Override
            protected void onPreExecute() {
                if (showProgressIndicator) {
                    view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected JSONObject doInBackground(Integer... taskParams) {
                // Raises the priority of the pool thread that performs this request.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                return HTTPFunctions.makeGetUrlRequestJsonObject(url, params);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // adapter is null only if the view was never built; the reply is then discarded
                // entirely.
                if (adapter != null) {
                    try {
                        JSONArray responseArray = null;
                        // A missing or non-array content field makes getJSONArray throw, which
                        // jumps to the catch and so straight to the progress and placeholder
                        // handling below.
                        if (response != null && response.getJSONArray("content") != null) {
                            responseArray = response.getJSONArray("content");
                        }
                        // Replies from an older generation are not parsed, but the notify, spinner
                        // and placeholder steps below still run for them.
                        if (responseArray != null && generation == requestGeneration) {
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject object = responseArray.getJSONObject(i);

                                TimelineItem item = new TimelineItem();

                                // username, avatar, url_thumbnail, type and timestamp are
                                // required: getString or getInt throws if one is missing, ending
                                // the loop for the rest of the page.
                                item.setUserName(object.getString("username"));
                                item.setUserImageUrlOrPath(object.getString("avatar"));
                                item.setActivityThumbnail(object.getString("url_thumbnail"));

                                item.setType(object.getString("type"));


                                // Coordinates default to 1 when absent or not numeric.
                                item.setLat(object.optDouble("lat", 1));
                                item.setLon(object.optDouble("lon", 1));

                                item.setTimestamp(object.getInt("timestamp"));
                                item.setResort_id(object.optInt("id_resort", 0));
                                item.setShareUrl(object.optString("share_url", ""));
                                item.setPrivacy(object.optInt("privacity"));
                                item.setResortName(object.optString("resort_name", ""));
                                item.setCity(object.optString("city", ""));
                                item.setCountry(object.optString("country", ""));
                                item.setId(object.optInt("track_id", 0));
                                item.setKmlUrl(object.optString("kml_track", ""));

                                // Text fields start empty and are then filled from whichever keys
                                // the reply provides below.
                                item.setClimb("");
                                item.setDistance("");
                                item.setDrop("");
                                item.setTrackType("");
                                item.setActivityName("");
                                item.setLayout("");
                                item.setTime("");
                                item.setResortName("");

                                if (object.optString("url_photo") != null) {
                                    item.setPhotoUrl(object.optString("url_photo"));
                                }
                                if (object.optString("resort_name") != null) {
                                    item.setResortName(object.optString("resort_name"));
                                }
                                if (object.optString("date") != null) {
                                    item.setDate(object.optString("date"));
                                }
                                if (object.optString("time") != null) {
                                    item.setTime(object.optString("time"));
                                }
                                if (object.optString("layout") != null) {
                                    item.setLayout(object.optString("layout"));
                                }
                                if (object.optString("track_type") != null) {
                                    item.setTrackType(object.optString("track_type"));
                                    if (object.optString("track_name") != null) {
                                        item.setActivityName(object.optString("track_name"));
                                    }
                                }
                                // The presence of statistics decides whether the stats layout is
                                // shown; only the distance, ascent and descend keys are read.
                                // Example: key ascent with value 350 gives the climb text "350 m",
                                // distance is formatted through UnitConverter, and descend is
                                // stored as the raw string.
                                if (object.optJSONArray("statistics") != null) {
                                    item.setLayoutVisivility(View.VISIBLE);
                                    JSONArray stats = object.getJSONArray("statistics");
                                    for (int j = 0; j < stats.length(); j++) {
                                        JSONObject statsObject = stats.getJSONObject(j);
                                        if (statsObject.getString("key").equals("distance")) {
                                            double distancia = statsObject.getDouble("value");
                                            String beautifulDistance = UnitConverter.getMetersAndKilometersFromDistance(distancia);
                                            item.setDistance(beautifulDistance);
                                        }
                                        if (statsObject.getString("key").equals("ascent")) {
                                            item.setClimb(statsObject.getString("value") + " m");
                                        }
                                        if (statsObject.getString("key").equals("descend")) {
                                            item.setDrop(String.valueOf(statsObject.getString("value")));
                                        }
                                    }
                                } else {
                                    item.setLayoutVisivility(View.GONE);
                                }
                                adapter.addItem(item);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Full reloads hide the progress bar and reset the endless listener; both
                    // other cases only redraw the list.
                    if (showProgressIndicator) {
                        if (view != null) {
                            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        }

                        adapter.notifyDataSetChanged();
                        scrollListener.resetState();
                    } else if (loadMoreProgress){
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Stops the pull-to-refresh spinner whichever way the request ended.
                    if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    // With no rows at all, the placeholder background is shown with a
                    // no-cloud-tracks message when online, or the no-internet alert when offline.
                    if (adapter.getItemCount() < 1 && view != null) {
                        if (Utils.isInternetActive(activity)) {
                            RelativeLayout backgroundImage = (RelativeLayout) view.findViewById(R.id.backgroundTrackList);
                            backgroundImage.setBackgroundResource(R.drawable.resource_placeholder);
                            view.findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
                            TextView subtitle = (TextView) view.findViewById(R.id.empty_subtitle);
                            subtitle.setText(R.string.LAB_PLACEHOLDER_NO_CLOUD_TRACKS);
                            subtitle.setTextColor(Color.WHITE);
                        } else {
                            RelativeLayout backgroundImage = (RelativeLayout) view.findViewById(R.id.backgroundTrackList);
                            backgroundImage.setBackgroundResource(R.drawable.resource_placeholder);
                            view.findViewById(R.id.no_internet_alert).setVisibility(View.VISIBLE);
                            TextView noInternet = (TextView) view.findViewById(R.id.no_internet_title);
                            noInternet.setText(R.string.GUA_INTERNET_NOT_AVAILABLE);
                            noInternet.setTextColor(Color.WHITE);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Acts only on an empty list: online it hides the empty message, offline it shows the same
     * no-internet placeholder as the reply handler; a list with rows is left untouched.
     */
    public void manageNoEmptyPlaceholer() {
        if (adapter.getItemCount() < 1 && view != null) {
            if (Utils.isInternetActive(activity)) {
                view.findViewById(R.id.empty_message).setVisibility(View.GONE);
            } else {
                RelativeLayout backgroundImage = (RelativeLayout) view.findViewById(R.id.backgroundTrackList);
                backgroundImage.setBackgroundResource(R.drawable.resource_placeholder);
                view.findViewById(R.id.no_internet_alert).setVisibility(View.VISIBLE);
                TextView noInternet = (TextView) view.findViewById(R.id.no_internet_title);
                noInternet.setText(R.string.GUA_INTERNET_NOT_AVAILABLE);
                noInternet.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * A non-empty share url means the track is on the server, so the online detail gets its id as
     * a string; otherwise the local id goes as a long to the offline detail, along with fixed
     * display flags and position 2.
     */
    public void openDetail(TimelineItem item) {

        if (item.getShareUrl() != null && !item.getShareUrl().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("track_id", String.valueOf(item.getId()));
            OnlineTrackDetail fragmentOnlineTrackDetail = new OnlineTrackDetail();
            // The target fragment and request code let the detail screen send its result back to
            // onActivityResult here.
            fragmentOnlineTrackDetail.setTargetFragment(this, ONBACKSTACKRETURNCODE);
            fragmentOnlineTrackDetail.setArguments(bundle);
            FragmentTransaction transaction = mainFM.beginTransaction();
            transaction.replace(R.id.main_container, fragmentOnlineTrackDetail, "fragmentTrackDetail");
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Bundle bundle = new Bundle();
            bundle.putLong("IDTRACK", item.getId());
            bundle.putString("name", item.getActivityName());
            bundle.putBoolean("layoutTrack", true);
            bundle.putBoolean("vistaTrack", true);
            bundle.putBoolean("vistaGMsat", true);
            bundle.putInt("position", 2);
            bundle.putString("username",SharedPreferencesHelper.getInstance(context).getString("username", ""));
            OfflineTrackDetail fragmentOfflineTrackDetail = new OfflineTrackDetail();
            fragmentOfflineTrackDetail.setTargetFragment(this, ONBACKSTACKRETURNCODE);
            fragmentOfflineTrackDetail.setArguments(bundle);
            FragmentTransaction transaction = mainFM.beginTransaction();
            transaction.replace(R.id.main_container, fragmentOfflineTrackDetail, "fragmentOfflineTrackDetail");
            transaction.addToBackStack(null);
            transaction.commit();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result carrying a Result extra counts as a deletion; the type extra picks the
        // track or photo message, and the row at selectedPosition, the last one tapped, is
        // removed.
        if (requestCode == ONBACKSTACKRETURNCODE && resultCode == Activity.RESULT_OK && data != null) {
            String value = data.getStringExtra("Result");
            if (value != null) {
                if (data.getStringExtra("type").equals("track")) {
                    Toast.makeText(activity, R.string.LAB_DELETED_TRACK, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.LAB_DELETED_PHOTO, Toast.LENGTH_SHORT).show();
                }
                adapter.removeItem(selectedPosition);
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * On an upload notification, finds the row whose id equals the local id in idObject, swaps in
     * the server id and share url and redraws only that row, so a later tap opens the online
     * detail. When no row matches, only the placeholder check runs.
     */
    NotificationCenter.NotificationRunnable onTrackUploaded = new NotificationCenter.NotificationRunnable() {
        @Override
        public void run(JSONObject notification) {
            if (notification != null) {
                // The notification may arrive on another thread, so the adapter is read and
                // changed only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final int idLocalTrack = Integer.parseInt(notification.optString("idObject"));
                        final int idRemotTrack = Integer.parseInt(notification.optString("id"));
                        final String shareUrl = notification.optString("url");
                        // Only the first row whose id matches the local id is updated.
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (adapter.getItemAtPosition(i).getId() != idLocalTrack) {
                                continue;
                            } else {
                                TimelineItem item = adapter.getItemAtPosition(i);
                                item.setId(idRemotTrack);
                                item.setShareUrl(shareUrl);
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                        manageNoEmptyPlaceholer();
                    }
                });
            }
            // The observer stays registered until onDestroy, so every upload reaches it.
        }
    };

    /**
     * After a track is saved locally, rebuilds the whole list so the new unsynchronized track
     * shows at the top, above the server rows.
     */
    NotificationCenter.NotificationRunnable onTrackSavedToBDD = new NotificationCenter.NotificationRunnable() {
        @Override
        public void run(JSONObject notification) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getNewTracksList();
                    manageNoEmptyPlaceholer();
                }
            });
            // This observer handles a single notification and then unregisters.
            NotificationCenter.defaultCenter().removeObserver(NotificationCenter.NOTIFICATION_TRACK_SAVED_LOCAL, this);
        }
    };
}
