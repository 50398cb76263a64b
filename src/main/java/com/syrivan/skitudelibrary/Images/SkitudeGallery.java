/*
 * Shows the user's own geophotos as a scrolling list or grid: photos not yet synchronized are read
 * from a local database helper and placed first, followed by pages of server items fetched in an
 * AsyncTask. getNewPhotoList rebuilds the whole list from offset 0, while the endless scroll
 * listener requests later pages by moving offset forward by limit. Each fresh rebuild increments
 * requestGeneration, and any response that was requested under an older generation is dropped.
 * Notification observers, registered in onStart and removed in onStop, insert newly saved photos
 * at the top and give uploaded ones their server id. Tapping an item opens a full-screen detail
 * fragment whose result can remove that item from the list.
 */
package com.syrivan.skitudelibrary.Images;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Challenges.ChallengeIntro;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeGeophotos;
import com.syrivan.skitudelibrary.EndlessRecyclerViewScrollListener;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Timeline.TimelineItem;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.NotificationCenter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.target.SquaringDrawable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 This class shows the "Geophotos" gallery of the user: local photos not yet synchronized plus the ones from the server.
 */
public class SkitudeGallery extends SkitudeFragment {

    /**
     * Index of the first server item to request; getNewPhotoList sets it to 0 and onLoadMore adds
     * limit to it, so list mode asks for 0, 15, 30 and so on.
     */
    int offset;
    /**
     * Seconds since the epoch, set in onCreate and again on every fresh list rebuild.
     */
    long timestamp;
    /**
     * Read from preferences with an empty-string default, so with no stored user both it and
     * base64Username are empty.
     */
    private String username;
    /**
     * Sent unchanged as the "filter" request parameter.
     */
    String filter;
    /**
     * Sent unchanged as the "type" request parameter.
     */
    String type;
    /**
     * Used both as the preference flag and as the article id; once that flag is true, the intro is
     * no longer shown.
     */
    private static final String CHALLENGE_INTRO_ARTICLE = "challenge_recomendation_geophotos";
    protected static final String TYPE_FOTO = "foto";
    protected static final String TYPE_VIDEO = "video";

    /**
     * NO_WRAP encoding keeps newlines out of the query parameter; the bytes come from
     * String.getBytes with the platform default charset.
     */
    String base64Username;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView timelineRecyclerView;
    GalleryAdapter adapter;
    private View view;
    FloatingActionButton fab;
    private boolean isFABOpen = false;
    LinearLayoutManager mLayoutManager;

    /**
     * Request code given to the detail fragment through setTargetFragment, so its result is
     * delivered to onActivityResult here.
     */
    private final int ONBACKSTACKRETURNCODE = 17;


    String mediaUrl = "https://data.timeline-service.example/timeline/timelineActivity.php";
    /**
     * Page size for the server: 15 in list mode and 24 in grid mode, as set by toggle.
     */
    private int limit = 15;


    /**
     * Adapter position of the last tapped item; onActivityResult removes the item at this position
     * when the detail screen reports a deletion.
     */
    int selectedPosition = 0;

    /**
     * Each fresh rebuild increments this, and every request captures the value it had when it
     * started. For example, two quick refreshes capture 1 and then 2, so when the first response
     * comes back requestGeneration is already 2 and that response is ignored.
     */
    private int requestGeneration = 0;

    EndlessRecyclerViewScrollListener scrollListener; // scrollListener to check when getting to the end so it can load the next items-


    public SkitudeGallery() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        sendScreenNameToAnalytics("Skitude Profile - Geophoto Gallery");
        filter = "media";
        checkConnectionQuality = true;
        // Must run before base64Username is computed below, since that line encodes this value.
        username = SharedPreferencesHelper.getInstance(context).getString("username", "");
        type = "own";
        base64Username = Base64.encodeToString(username.getBytes(), Base64.NO_WRAP);
        timestamp = System.currentTimeMillis() / 1000;

        // Starts uploading the geophotos queued in the database; finished uploads can arrive later
        // through the NOTIFICATION_IMAGE_UPLOAD observer.
        DataBaseHelperSkitudeGeophotos.getInstance(activity).uploadGeophotosInCue(activity);

        //Show the CHALLENGE INTRO
        if(Utils.isInternetActive(getActivity().getApplicationContext()) && !SharedPreferencesHelper.getInstance(context).getBoolean(CHALLENGE_INTRO_ARTICLE, false))
        {
            // The intro is shown only when internet is active and its preference flag is unset; it
            // replaces the main container and goes on the back stack, so pressing back returns to
            // this gallery.
            ChallengeIntro fragmentChallengeIntro = new ChallengeIntro();
            fragmentChallengeIntro.setArticleId(CHALLENGE_INTRO_ARTICLE);
            FragmentTransaction transaction = mainFM.beginTransaction();
            transaction.replace(R.id.main_container, fragmentChallengeIntro, "fragmentChallengeIntro");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The video item is dereferenced without a null check, so the inflated menu resource must
        // contain it; the grid item is hidden only if present.
        inflater.inflate(R.menu.cloud_geophotos_options, menu);
        menu.findItem(R.id.video_option).setVisible(false);
        MenuItem gridItem = menu.findItem(R.id.grid_option);
        if(gridItem != null)
            gridItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Grid clicks are consumed with no action, video clicks start capture through the host
        // activity (which must be a MainActivity for the cast), and every other item falls through
        // to the superclass.
        boolean result = true;

        if (item.getItemId() == R.id.grid_option) {
            // The grid option is handled here without any action
        }
        else if (item.getItemId() == R.id.video_option) {
            MainActivity main = (MainActivity) getActivity();
            main.captureVideo();
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in a field, so returning from the back stack reuses the same
        // adapter, items and listeners without fetching again; only the header text and title
        // below are refreshed on each call.
        if (view == null) {
            view = inflater.inflate(R.layout.gallery, container, false);

            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
            timelineRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

            mLayoutManager = new LinearLayoutManager(activity);
            timelineRecyclerView.setLayoutManager(mLayoutManager);

            ArrayList<TimelineItem> timelineItemList = new ArrayList<>();

            // The adapter starts with an empty list that getNewPhotoList fills once the listeners
            // are attached.
            adapter = new GalleryAdapter(activity, mainFM, timelineItemList, Globalvariables.getScreenWidth(), username, SharedPreferencesHelper.getInstance(context).getSP(), false);
            timelineRecyclerView.setAdapter(adapter);


            fab = (FloatingActionButton) view.findViewById(R.id.fab);
            // The button asks the host activity for storage permission with request code 3, so the
            // host must be a MainActivity.
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                    ((MainActivity)getActivity()).askStoragePermission(3);
                }
            });


            // Pull-to-refresh rebuilds the list from offset 0; the spinner is stopped either in
            // onPostExecute or in the offline branch of getNewPhotoList.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getNewPhotoList();
                }
            });


            // Retain an instance, so that we can call resetState() for fresh searches
            scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // When offline, nothing happens and offset is not advanced, so the same page
                    // is requested on a later scroll.
                    if (Utils.isInternetActive(activity)) {
                        if (adapter.getItemCount() > 1) { // Only load more if there is more than the first placeholder
                            offset = offset + limit; //Only modify the offset when scrolling to the bottom. Not when refreshing or changing from list to grid and the other way around
                            // Load-more passes showProgressIndicator false, so the full-screen
                            // progress bar stays hidden and the scroll listener is not reset when
                            // the page arrives.
                            makeMediaRequestWithUrl(mediaUrl, getMediaParams(), false, true);
                        }
                    }

                }
            };
            // We need to add the scroll listener to the RecyclerView
            timelineRecyclerView.addOnScrollListener(scrollListener);


            // Here we define the function we want to run when we tap on an items - in this case to view the photo.
            GalleryAdapter.TimelineOnItemClickListener onTimelineItemClickListener = new GalleryAdapter.TimelineOnItemClickListener() {
                // Remembers the tapped position before opening the detail screen, so that a later
                // deletion result can remove this item; v must contain an R.id.thumbnail view for
                // openDetail.
                @Override
                public void onItemClick(View v, int position) {
                    if (adapter != null && adapter.getItemCount() > 0) {
                        TimelineItem currentItem = adapter.getItemAtPosition(position);
                        selectedPosition = position;
                        openDetail(currentItem, v);
                    }
                }
            };

            // Here we define the function we want to run when we tap on an items - in this case to view the photo.
            GalleryAdapter.GridOnItemClickListener onGridItemClickListener = new GalleryAdapter.GridOnItemClickListener() {
                // Same handling as the timeline listener; the adapter calls this one for taps
                // while it is in grid mode.
                @Override
                public void onItemClick(View v, int position) {
                    if (adapter != null && adapter.getItemCount() > 0) {
                        TimelineItem currentItem = adapter.getItemAtPosition(position);
                        selectedPosition = position;
                        openDetail(currentItem, v);
                    }
                }
            };


            adapter.setTimelineOnItemClickListener(onTimelineItemClickListener);
            adapter.setGridOnItemClickListener(onGridItemClickListener);

            // First load, run only when the view is inflated, after the scroll listener exists,
            // since the offline branch resets it.
            getNewPhotoList();
        }

        // The resort name view is optional in the layout; when present it shows the stored resort
        // name, or "-" if none is stored.
        TextView name_resort = (TextView) view.findViewById(R.id.name_resort);
        if(name_resort != null)
            name_resort.setText(SharedPreferencesHelper.getInstance(context).getString("nameResort", "-"));

        // The branding bar is hidden when the legal_name string resource equals the literal
        // compared here; in that case bar_skitude must exist in the layout, because it is used
        // without a null check.
        if (res.getString(R.string.legal_name).equals("Skitude"))
        {
            LinearLayout bar_skitude = (LinearLayout) view.findViewById(R.id.bar_skitude);
            bar_skitude.setVisibility(View.GONE);
        }

        activity.setTitle(getString(R.string.SN_GALLERY_IMAGE));

        return view;
    }

    // Observer for Uploading local Photo to Server and replace the local item on the list
    NotificationCenter.NotificationRunnable onPhotoUploaded = new NotificationCenter.NotificationRunnable() {
        @Override
        public void run(JSONObject notification) {
            if (notification != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int idLocalPhoto = Integer.parseInt(notification.optString("idObject"));
                        int idRemotPhoto = Integer.parseInt(notification.optString("id"));
                        String shareUrl = notification.optString("url");

                        //Look for the local image and update its id and share url
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (adapter.getItemAtPosition(i).getId() == idLocalPhoto) {
                                TimelineItem item = adapter.getItemAtPosition(i);
                                item.setId(idRemotPhoto);
                                item.setShareUrl(shareUrl);
                                adapter.notifyItemChanged(i);
                            }
                        }
                        manageNoEmptyPlaceholer();
                    }
                });
            }

            // This observer stays registered until onStop, so it handles every upload while the
            // fragment is started.
        }
    };


    // Observer for adding a new photo to the timeline
    NotificationCenter.NotificationRunnable onPhotoSavedToBDD = new NotificationCenter.NotificationRunnable() {
        @Override
        public void run(JSONObject notification) {
            if (notification != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TimelineItem localPhoto = new TimelineItem();
                        try {
                            localPhoto.setId(Integer.parseInt(notification.getString("app_timestamp")));
                            localPhoto.setImageUri(Uri.parse(notification.getString("path")));
                            localPhoto.setLayout("vertical");
                            localPhoto.setLat(Double.parseDouble(notification.getString("lat")));
                            localPhoto.setLon(Double.parseDouble(notification.getString("long")));
                            localPhoto.setTimestamp(Integer.parseInt(notification.getString("app_timestamp")));
                            localPhoto.setActivityName(notification.getString("name"));
                            localPhoto.setIsLocal(true);
                            localPhoto.setUserName(SharedPreferencesHelper.getInstance(context).getString("username", ""));
                            localPhoto.setType(TYPE_FOTO);
                            localPhoto.setResort_id(notification.optInt("id_resort", 0));

                            // Add the Saved Photo to the timeline
                            adapter.addItemAtPosition(localPhoto, 0);
                            adapter.notifyItemInserted(0);
                            timelineRecyclerView.scrollToPosition(0);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("Gallery", "Exception: " + e);
                        }
                        manageNoEmptyPlaceholer();
                    }
                });
            }

            //Remove this observer
            NotificationCenter.defaultCenter().removeObserver(NotificationCenter.NOTIFICATION_IMAGE_SAVED_LOCAL, this);

        }
    };

    @Override
    public void onStart() {
        // Observers are added here and removed in onStop, so notifications only change the list
        // while the fragment is started.
        super.onStart();
        NotificationCenter.defaultCenter().addObserver(NotificationCenter.NOTIFICATION_IMAGE_UPLOAD,
                onPhotoUploaded);
        NotificationCenter.defaultCenter().addObserver(NotificationCenter.NOTIFICATION_IMAGE_SAVED_LOCAL,
                onPhotoSavedToBDD);
    }

    @Override
    public void onStop() {
        super.onStop();
        NotificationCenter.defaultCenter().removeObserver(NotificationCenter.NOTIFICATION_IMAGE_UPLOAD,
                onPhotoUploaded);

        NotificationCenter.defaultCenter().removeObserver(NotificationCenter.NOTIFICATION_IMAGE_SAVED_LOCAL,
                onPhotoSavedToBDD);
    }

    /**
     * Switches between layouts and reloads from the first page. List mode uses a
     * LinearLayoutManager with 15 items per page, and grid mode uses 4 columns with 24. setGrid
     * runs before the reload so that new items bind in the new mode, and the icon then shows the
     * mode a further tap would switch to.
     */
    public void toggle(MenuItem item) {
        if (adapter.isGrid()) {
            mLayoutManager = new LinearLayoutManager(activity);
            timelineRecyclerView.setLayoutManager(mLayoutManager);
            offset = 0;
            limit = 15;
            adapter.setGrid(false);
            getNewPhotoList(); // Reload the list
            item.setIcon(R.drawable.ic_grid);
        } else {
            mLayoutManager = new GridLayoutManager(activity, 4);
            timelineRecyclerView.setLayoutManager(mLayoutManager);
            limit = 24;
            adapter.setGrid(true);
            getNewPhotoList(); // Reload the list
            item.setIcon(R.drawable.ic_list);

        }
    }

    /**
     * Appends every unsynchronized photo stored for the current username in the order the helper
     * returns them; because getNewPhotoList calls this right after clearing, these always come
     * before server items.
     */
    public void getLocalPhotos()
    {
        ArrayList<TimelineItem> localPhotos = DataBaseHelperSkitudeGeophotos.getInstance(activity).getNotSynchroGeophotos(username);

        if(localPhotos.size() >= 1) {
            for (int i = 0; i < localPhotos.size(); i++) {
                adapter.addItem(localPhotos.get(i));
            }
        }
    }

    /**
     * The order matters: requestGeneration is bumped before the new request so that any response
     * still in flight is discarded, and the adapter is cleared before local photos are added.
     * Offline, only the local photos are shown, the refresh spinner is stopped and the scroll
     * listener is reset here, because no onPostExecute will run. Online, that reset happens when
     * the first page arrives.
     */
    public void getNewPhotoList() {

        LinearLayout noInternetAlert = (LinearLayout)view.findViewById(R.id.no_internet_alert);
        offset = 0;
        requestGeneration++;
        timestamp = System.currentTimeMillis() / 1000;
        adapter.clear();
        getLocalPhotos();


        if (Utils.isInternetActive(activity)){
            noInternetAlert.setVisibility(View.GONE);
            makeMediaRequestWithUrl(mediaUrl, getMediaParams(), true, false);
        }
        else {
            noInternetAlert.setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            if(mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            scrollListener.resetState();
        }
    }

    public void manageNoEmptyPlaceholer()
    {
        // This acts only when the list has photos. Online it hides the empty message, and offline it
        // shows the no-internet alert.
        if(adapter.getItemCount() > 0 && view != null) {
            if (Utils.isInternetActive(activity)) {
                view.findViewById(R.id.empty_message).setVisibility(View.GONE);
            }
            else {
                view.findViewById(R.id.no_internet_alert).setVisibility(View.VISIBLE);
                TextView noInternet = (TextView) view.findViewById(R.id.no_internet_title);
                noInternet.setText(R.string.GUA_INTERNET_NOT_AVAILABLE);
            }
        }
    }


    /**
     * Offset and limit are read when this is called, so onLoadMore advances offset before calling
     * it. For example, the second grid page sends limit 24 and offset 24. The app_id parameter is
     * the package name in Base64.
     */
    public HashMap<String, String> getMediaParams() {

        HashMap<String, String> params = new HashMap<>();
        params.put("filter", filter);
        params.put("username", base64Username);
        params.put("lang", Utils.getLang(activity));
        params.put("timeofyear", SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        params.put("type", type);
        params.put("v", "3");
        params.put("app_id", String.valueOf(Base64.encodeToString(activity.getPackageName().getBytes(), Base64.NO_WRAP)));


        return params;
    }

    /**
     * Fetches one page on a background thread and appends its items on the UI thread.
     * showProgressIndicator marks a first-page load, which shows the progress bar and resets the
     * scroll listener when it finishes; loadMoreProgress is not read in this method.
     */
    public void makeMediaRequestWithUrl(String url, HashMap<String, String> params, boolean showProgressIndicator, boolean loadMoreProgress) {
        Log.i("Photos", "make media request");
        // Captures the generation at call time, so a load-more that started before a refresh is
        // dropped as well.
        final int generation = requestGeneration;

        AsyncTask<Integer, Integer, JSONObject> request = new AsyncTask<Integer, Integer, JSONObject>() {

            @Override
            protected void onPreExecute() {
                if (showProgressIndicator) {
                    view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected JSONObject doInBackground(final Integer... params1) {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                return HTTPFunctions.makeGetUrlRequestJsonObject(url, params);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // Stale responses are ignored entirely: no items are added and no spinner or
                // placeholder changes are made.
                if (generation != requestGeneration) {
                    return;
                }
                if (adapter != null) {

                    try {

                        JSONArray responseArray = null;
                        // A response without a "content" array adds nothing, but the code after
                        // the try still stops the spinners and shows the empty placeholder if the
                        // list is empty.
                        if (response != null && response.getJSONArray("content") != null) {
                            responseArray = response.getJSONArray("content");
                        }

                        //We get data back from the server so let's parse it
                        if (responseArray != null) {
                            // Items are added one by one, so if a required field (username,
                            // avatar, url_thumbnail, type or timestamp) is missing or invalid,
                            // parsing stops at that item and earlier items stay in the list.
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject object = responseArray.getJSONObject(i);
                                TimelineItem item = new TimelineItem();
                                item.setUserName(object.getString("username"));
                                item.setUserImageUrlOrPath(object.getString("avatar"));
                                item.setActivityThumbnail(object.getString("url_thumbnail"));
                                item.setType(object.getString("type"));
                                // Missing coordinates default to 1.0, and a missing resort id or
                                // photo id defaults to 0.
                                item.setLat(object.optDouble("lat", 1.0));
                                item.setLon(object.optDouble("lon", 1.0));
                                item.setTimestamp(object.getInt("timestamp"));
                                item.setResort_id(object.optInt("id_resort", 0));
                                item.setShareUrl(object.optString("share_url", ""));
                                item.setPrivacy(object.optInt("privacity"));
                                item.setResortName(object.optString("resort_name" , ""));
                                item.setCity(object.optString("city", ""));
                                item.setCountry(object.optString("country", ""));
                                item.setId(object.optInt("photo_id", 0));



                                // Start these values empty before filling them in
                                item.setActivityName("");
                                item.setLayout("");
                                item.setTime("");
                                item.setPhotoUrl("");

                                // We set values only if they are different from null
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

                                // Server items always have their layout section hidden here.
                                item.setLayoutVisivility(View.GONE);

                                // Server items go after any local photos and after earlier pages,
                                // preserving the paging order.
                                adapter.addItem(item);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A first-page load hides the progress bar and resets the scroll listener so
                    // that paging restarts against the new list; load-more only redraws.
                    if (showProgressIndicator && view != null) { //check if the view exist, otherwise "findViewById" is going to Crash
                        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        scrollListener.resetState();
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {  // This is for swipe to refresh
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    // When nothing at all is shown, online users see the no-photos placeholder
                    // with white subtitle text and a background image, and offline users see the
                    // no-internet alert.
                    if(adapter.getItemCount() < 1 && view != null) { //check if the view exist, otherwise "findViewById" is going to Crash
                        if (Utils.isInternetActive(activity)) {
                            view.findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
                            TextView subtitle = (TextView) view.findViewById(R.id.empty_subtitle);
                            subtitle.setText(R.string.LAB_PLACEHOLDER_NO_FOTOS);
                            subtitle.setTextColor(Color.WHITE);
                            view.findViewById(R.id.content_frame).setBackgroundResource(R.drawable.resource_placeholder);
                        }
                        else {
                            view.findViewById(R.id.no_internet_alert).setVisibility(View.VISIBLE);
                            TextView noInternet = (TextView) view.findViewById(R.id.no_internet_title);
                            noInternet.setText(R.string.GUA_INTERNET_NOT_AVAILABLE);
                        }
                    }
                }
            }
        };

        request.execute();
    }



    /**
     * Packs the item's URLs, coordinates, resort id, owner, id, location and formatted date into a
     * bundle, together with a bitmap taken from the thumbnail already on screen when its drawable
     * type allows it. The bundle then opens a FullScreenFragment in the main container on the back
     * stack.
     */
    public void openDetail(TimelineItem item, View v) {
        ImageView photoImage = (ImageView) v.findViewById(R.id.thumbnail);


        Bundle bundle = new Bundle();
        bundle.putString("imageUrl", item.getPhotoUrl());
        bundle.putString("shareUrl", item.getShareUrl());

        bundle.putDouble("lat", item.getLat());
        bundle.putDouble("lon", item.getLon());


        bundle.putString("thumb", item.getActivityThumbnail());
        bundle.putInt("idResort", item.getResort_id());
        Bitmap bitmap = null;

        // The drawable checks run in order: a plain BitmapDrawable, layer 1 of a
        // TransitionDrawable, a GlideBitmapDrawable, and the current drawable of a
        // SquaringDrawable. Any other type leaves the bitmap null, and null is what is passed
        // under "IMAGE".
        if (photoImage.getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) photoImage.getDrawable()).getBitmap();
        }
        else if (photoImage.getDrawable() instanceof TransitionDrawable) {
            // Layer 1 of a TransitionDrawable is the image being faded in. Only a
            // GlideBitmapDrawable there gives a bitmap; any other layer leaves it null.
            Drawable fadedInDrawable = ((TransitionDrawable)photoImage.getDrawable()).getDrawable(1);
            if (fadedInDrawable instanceof GlideBitmapDrawable)
                bitmap = ((GlideBitmapDrawable) fadedInDrawable).getBitmap();
        }
        else if (photoImage.getDrawable() instanceof GlideBitmapDrawable) {
            bitmap = ((GlideBitmapDrawable) photoImage.getDrawable()).getBitmap();
        }
        else if (photoImage.getDrawable() instanceof SquaringDrawable) {
            bitmap = ((GlideBitmapDrawable) photoImage.getDrawable().getCurrent()).getBitmap();
        }
        bundle.putParcelable("IMAGE", bitmap);


        bundle.putString("username", item.getUserName());

        bundle.putInt("id", item.getId());

        String resortName = item.getResortName();
        String city = item.getCity();

        // The resort name is preferred over the city; a null value, an empty string or the text
        // "null" counts as absent, and if both are absent no "location" key is added.
        if(resortName != null && !resortName.equals("null") && !resortName.isEmpty()) {
            bundle.putString("location", resortName);
        } else if (city != null && !city.equals("null") && !city.isEmpty()) {
            bundle.putString("location", city);
        }

        String lastDataUpdate = DateAndTimeHelper.getDateTimeline(item.getTimestamp(), activity);
        bundle.putString("date", lastDataUpdate);

        FullScreenFragment fullScreenFragment = new FullScreenFragment();
        // Registering this fragment as the target with ONBACKSTACKRETURNCODE routes the detail
        // screen's result to onActivityResult.
        fullScreenFragment.setTargetFragment(this, ONBACKSTACKRETURNCODE);
        FragmentTransaction ft = mainFM.beginTransaction();

        // In grid mode the detail screen is also told to load the image from the URL; in list mode
        // the key is absent.
        if (adapter.isGrid()) {
            bundle.putBoolean("shouldLoadImageFromUrl", true);
        }

        fullScreenFragment.setArguments(bundle);

        ft.replace(R.id.main_container, fullScreenFragment, "fullScreenFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Any non-null "Result" extra in an OK result is treated as a deletion. The item at
     * selectedPosition is then removed, so that position must still point to the tapped item,
     * which holds if the list was not rebuilt while the detail screen was open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ONBACKSTACKRETURNCODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A "Result" extra means the photo was deleted in the detail screen
                if (data != null) {
                    String value = data.getStringExtra("Result");
                    if(value != null) {
                        Toast.makeText(activity, R.string.LAB_DELETED_PHOTO, Toast.LENGTH_SHORT).show();
                        adapter.removeItem(selectedPosition);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
