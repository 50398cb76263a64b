/*
 * Shows a paged, pull-to-refresh feed of photo and track entries in a RecyclerView, either as a
 * general timeline or as a user profile topped by a statistics header. onCreate turns the fragment
 * arguments into the filter, type, username and ownership flags. onCreateView builds the list once
 * and calls configureRemoteTimeline, which resets paging and starts the first request.
 * makeMediaRequestWithUrl fetches one page on a background task and turns each JSON entry into a
 * TimelineItem, while scroll listeners move offset forward by limit to load later pages. The
 * shared offset, timestamp, loading flag and requestGeneration counter keep these requests in
 * step, so that replies made stale by a refresh do not change the list.
 */
package com.syrivan.skitudelibrary.Timeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Images.FullScreenFragment;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Maps.MapDetail;
import com.syrivan.skitudelibrary.Profile.ProfileSettingsFilter;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.TrackingActivities.OnlineTrackDetail;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.syrivan.skitudelibrary.WebviewGeneral;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.target.SquaringDrawable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its view across re-creations. onCreateView inflates only while view is null, so returning
 * from the back stack reuses the same list, adapter, loaded items and scroll listeners instead of
 * fetching again.
 */
public class Timeline extends SkitudeFragment {

    /**
     * Backing list for the RecyclerView. In profile view position 0 holds the statistics header,
     * and a null entry at the end serves as the loading footer while a next page is fetched.
     */
    private TimelineAdapter adapter;
    private View view;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView timelineRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Page size sent as the limit parameter. Each load-more step adds it to offset, so successive
     * pages ask for offsets 0, 15, 30 and so on.
     */
    private int limit = 15;
    /**
     * Start index of the next page request. It is reset to 0 by configureRemoteTimeline and by
     * pull-to-refresh.
     */
    int offset;
    /**
     * Incremented by each pull-to-refresh. Every request captures the value when it starts and
     * applies its items only if the value still matches, so a page reply that lands after a newer
     * refresh is ignored.
     */
    int requestGeneration;
    /**
     * Request code passed with setTargetFragment to the detail fragments. onActivityResult reacts
     * only to results that carry it.
     */
    private final int ONBACKSTACKRETURNCODE = 17;


    /**
     * Highest item count seen while a load was in progress. goToFirstPosition also reads it to
     * choose between jumping and smooth-scrolling to the top.
     */
    private int previousTotal = 0;
    /**
     * True from the moment a load-more request adds its footer until its reply removes it. While
     * it is set, the scroll listeners do not start another page.
     */
    private boolean loading = false;
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * How close, in items, the visible window may get to the end of the list before the next page
     * is requested.
     */
    private final int VISIBLE_THRESHOLD = 5;
    private Bundle bundle;
    /**
     * Optional content filter taken from the arguments. The code checks for the values tracks and
     * media, and a non-null filter forces type to own.
     */
    String filter;
    private boolean specificResort;
    /**
     * Feed kind sent to the server. The code tells own, friends and others apart; for others no
     * username is sent, and the timestamp is taken from the newest item.
     */
    String type;
    private String username;
    private boolean isProfileView = false;
    private boolean isOwnProfile = true;
    private boolean shouldRemoveAddContactButton = false;
    /**
     * Adapter position of the last opened item. It is removed from the list when a detail screen
     * reports a deletion.
     */
    int selectedPosition = 0;
    ProfileRequestAsyncTask profileRequestAsyncTask;
    String paramSubbarFilter;
    /**
     * Seconds since the epoch, stamped when the timeline is configured and sent with any request
     * that asks for it. In the others feed it is replaced by the first item's timestamp after each
     * non-empty reply.
     */
    long timestamp;
    public static Timeline newInstance() {
        Timeline fragment = new Timeline();
        return fragment;
    }

    public Timeline() {
        // Timestamps are sent by default. onCreate turns this off for the others feed.
        shouldSendTimestamp = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Username encoded as Base64 with no line breaks. Both parameter builders send this form
     * rather than the raw name.
     */
    String base64Username;

    /**
     * Reads the fragment arguments, so the fragment must be created with a non-null arguments
     * Bundle. The username falls back to the stored login name when the argument is missing or
     * empty, and isOwnProfile compares against that stored name. For example, a profile opened
     * with no username argument counts as the user's own.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("Nav", "Oncreate Timeline");
        this.bundle = getArguments();
        isProfileView = bundle.getBoolean("isProfileView");
        filter     = bundle.getString("filter");
        type       = bundle.getString("type");

        shouldRemoveAddContactButton = bundle.getBoolean("shouldRemoveAddContactButton");
        paramSubbarFilter = bundle.getString("subbar");

        checkConnectionQuality = true;
        specificResort = bundle.getBoolean("specificResort", false);

        super.onCreate(savedInstanceState);
        String bundleUsername     = bundle.getString("username");
        if (bundleUsername != null && !bundleUsername.isEmpty()) {
            username = bundleUsername;
        } else {
            // The stored name defaults to an empty string, so username is never null after this
            // branch.
            username = SharedPreferencesHelper.getInstance(context).getString("username","");
        }

        if (username.equals(SharedPreferencesHelper.getInstance(context).getString("username",""))){
            isOwnProfile = true;
        } else {
            isOwnProfile = false;
        }

        // A filter implies the user's own content and overrides any type argument.
        if (filter != null) {
            type = "own";
        }

        // The others feed sends no timestamp on its initial and refresh requests. Load-more
        // requests still include one.
        if (type != null && type.equals("others"))
            shouldSendTimestamp = false;

        // getBytes uses the platform default charset before encoding.
        base64Username = Base64.encodeToString(username.getBytes(), Base64.NO_WRAP);
    }


    /**
     * Starts from the full profile_settings menu and hides items by context. On another user's
     * profile the settings item is hidden, and either the add-contact item or the contact-map item
     * is shown, depending on shouldRemoveAddContactButton. The timeline options item stays visible
     * only on the user's own profile, add-contact only on another user's profile. The tracks and
     * media filters hide both the options item and the settings item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_settings, menu);

        if (isProfileView && !isOwnProfile){
            if (menu.findItem(R.id.action_profile_config) != null)
                menu.findItem(R.id.action_profile_config).setVisible(false);

            if (shouldRemoveAddContactButton) {
                menu.findItem(R.id.timeline_add_contact).setVisible(false);
                menu.findItem(R.id.timeline_show_contact_map).setVisible(true);
            }
            else {
                menu.findItem(R.id.timeline_add_contact).setVisible(true);
                menu.findItem(R.id.timeline_show_contact_map).setVisible(false);
            }
        }

        if ((!isProfileView || !isOwnProfile) && menu.findItem(R.id.timeline_options)!=null)
            menu.findItem(R.id.timeline_options).setVisible(false);

        if (!isProfileView || isOwnProfile)
            menu.findItem(R.id.timeline_add_contact).setVisible(false);

        if (filter != null){
            if (filter.equals("tracks") || filter.equals("media")) {
                menu.findItem(R.id.timeline_options    ).setVisible(false);
                menu.findItem(R.id.action_profile_config    ).setVisible(false);
            }
        }
    }


    /**
     * Each handled item returns true after pushing a fragment, showing a dialog or showing a
     * toast. Unknown ids fall through to the superclass. The settings, map and legal screens
     * replace main_container and are added to the back stack, so Back returns here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handle item selection

        if (id == R.id.action_profile_config) {
            ProfileSettingsFilter fragmentProfileSettingsFilter = new ProfileSettingsFilter();
            mainFM.beginTransaction()
                    .replace(R.id.main_container, fragmentProfileSettingsFilter, "fragmentProfileSettingsFilter")
                    .addToBackStack(null)
                    .commit();
            return true;

        } else if (id == R.id.action_profile_logout) {
            showLogoutDialog();
            return true;

        } else if (id == R.id.action_profile_change_avatar) {
            showPhotoProfileDialog();
            return true;

        }

        else if (id == R.id.timeline_add_contact) {

            // Adding a contact needs a logged-in user. An empty stored username shows a message
            // instead of the confirmation dialog.
            if (!SharedPreferencesHelper.getInstance(context).getString("username", "").isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(getString(R.string.FFSU_ADDCONTACTMESSAGE) + " " +username+"?")
                        .setTitle(getString(R.string.FFSU_ADDCONTACTTITLE))
                        .setPositiveButton( R.string.FFSU_ALERTBUTSEND, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // username here is the profile being viewed, not the logged-in
                                // user.
                                addContact(username);
                            }
                        })
                        .setNegativeButton(R.string.FFSU_ALERTBUTCANCEL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });

                builder.show();
            } else {
                Toast.makeText(activity,getString(R.string.ALERT_FAV_MSG), Toast.LENGTH_SHORT).show();
            }

            return true;

        }

        else if (id == R.id.timeline_show_contact_map) {

            Bundle bundleMapDetail = new Bundle();
            bundleMapDetail.putBoolean("filterFF", true);
            // The viewed user's coordinates come from this fragment's own arguments.
            // Bundle.getDouble yields 0.0 when a key is absent.
            bundleMapDetail.putDouble("lat",getArguments().getDouble("userLat"));
            bundleMapDetail.putDouble("lon",getArguments().getDouble("userLon"));
            MapDetail fragmentMapDetail = new MapDetail();
            fragmentMapDetail.setArguments(bundleMapDetail);

            FragmentTransaction ft = mainFM.beginTransaction();
            ft.replace(R.id.main_container, fragmentMapDetail,"fragmentMapDetail");
            ft.addToBackStack(null);
            ft.commit();

            return true;
        }

        else if (id == R.id.action_usage_conditions_skitude) {

            Bundle busageconditions = new Bundle();
            // The stored usage-conditions address is a format pattern, and String.format inserts
            // the current language code into it.
            busageconditions.putString("url",String.format(SharedPreferencesHelper.getInstance(context).getString("usageConditionsSkitudeURL",""), Utils.getLang(getActivity())));
            busageconditions.putString("title", getString(R.string.LAB_SETTINGS_ITEM_LEGAL_SKITUDE));

            WebviewGeneral fragmentLegal = new WebviewGeneral();
            fragmentLegal.setArguments(busageconditions);
            // This transaction goes through the activity's FragmentManager rather than mainFM.
            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.main_container, fragmentLegal,"fragmentLegal");
            ft.addToBackStack(null);
            ft.commit();

            return true;
        }

        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Offers two sources for a new avatar and hands the choice to the host activity. The host must
     * be a MainActivity, because both buttons cast activity to that class.
     */
    protected void showPhotoProfileDialog() {
        AlertDialog.Builder mRequestDialog = new AlertDialog.Builder(activity);
        mRequestDialog.setTitle(R.string.LAB_PICTURE_FROM);
        mRequestDialog.setPositiveButton(R.string.LAB_PHOTO_GALLERY, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.obrirGallery();
                dialog.cancel();
            }
        });

        mRequestDialog.setNegativeButton(R.string.LAB_CAMERA, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.changeProfilePicture();

                dialog.cancel();
            }
        });
        mRequestDialog.show();

    }
    /**
     * Builds the list only on the first call. Later calls, such as a return from the back stack,
     * reuse the cached view with its adapter, listeners and loaded items, and only reset the title
     * and the branding bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_timeline, container, false);
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
            timelineRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
            // Item changes do not resize the RecyclerView itself, which lets it skip full
            // relayouts when the adapter changes.
            timelineRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(activity);

            timelineRecyclerView.setLayoutManager(mLayoutManager);

            // Both branches build the same adapter. They differ only in the screen name sent to
            // analytics.
            if (isProfileView) {
                adapter = new TimelineAdapter(activity, mainFM, Globalvariables.getScreenWidth(), username, isProfileView, isOwnProfile, SharedPreferencesHelper.getInstance(context).getSP());
                sendScreenNameToAnalytics("Skitude Profile - User Profile");
            } else {
                adapter = new TimelineAdapter(activity, mainFM, Globalvariables.getScreenWidth(), username, isProfileView, isOwnProfile, SharedPreferencesHelper.getInstance(context).getSP());
                sendScreenNameToAnalytics("Tools - Timeline");
            }


            timelineRecyclerView.setAdapter(adapter);
            // Must run after the adapter is attached, since it adds items to the adapter and sets
            // its click listener.
            configureRemoteTimeline();
        }

        // A non-empty title argument takes precedence. Otherwise the profile title appends the
        // legal_name resource whenever it differs from the default brand name, and the plain
        // timeline uses its fixed title.
        if (!bundle.getString("title","").isEmpty()) {
            activity.setTitle(bundle.getString("title",""));
        } else {
            if (isProfileView) {
                if (!res.getString(R.string.legal_name).equals("Skitude"))
                    activity.setTitle(getString(R.string.LAB_MYSKITUDE) + " " + getString(R.string.LAB_SKITUDE_AT) + " " + res.getString(R.string.legal_name));
                else
                    activity.setTitle(getString(R.string.LAB_MYSKITUDE));
            } else {
                activity.setTitle(getString(R.string.LAB_TITLE_TIMELINE));
            }
        }

        // The branding bar is hidden when legal_name is the default brand name.
        if (res.getString(R.string.legal_name).equals("Skitude")) {
            LinearLayout barSkitude = (LinearLayout) view.findViewById(R.id.bar_skitude);
            barSkitude.setVisibility(View.GONE);

        }

        return view;
    }

    /**
     * Redraws the item at position 0, the profile header in profile view, after a one-second
     * delay. The Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the main thread.
     */
    public void actualitzarAvatar() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.notifyItemChanged(0);
            }
        }, 1000);
    }



    /**
     * The dialog cannot be dismissed by Back or by tapping outside it, so the user must choose
     * Yes, which runs logoutUser, or No.
     */
    protected void showLogoutDialog() {
        AlertDialog.Builder mRequestDialog = new AlertDialog.Builder(activity);
        mRequestDialog.setTitle(R.string.Q_logout);
        mRequestDialog.setCancelable(false);
        mRequestDialog.setPositiveButton(R.string.LAB_YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                logoutUser();
            }
        });

        mRequestDialog.setNegativeButton(R.string.LAB_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });
        mRequestDialog.show();
    }


    /**
     * When online, sends the logout request in the background. The stored credentials are cleared
     * at once whatever the request's outcome. The user is then routed to a welcome screen chosen
     * by the legal_name resource: two brand names start a welcome activity looked up by class name
     * and finish this activity, and any other value replaces main_container with WelcomeSkitude.
     */
    public void logoutUser() {

        if (Utils.isInternetActive(activity)) {
            new AsyncTask<Integer, Integer, String>() {
                String sessionId;
                String mUsername;
                String packageName;
                // execute runs onPreExecute synchronously on the calling thread. The session id
                // and username are therefore captured before the preferences are cleared below,
                // and the request still carries them.
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    sessionId = SharedPreferencesHelper.getInstance(context).getString("sessionid", "");
                    mUsername = username;
                    packageName = activity.getPackageName();
                }

                @Override
                protected String doInBackground(Integer... ints) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    ContentValues params = new ContentValues();
                    params.put("username", mUsername);
                    params.put("sessionid", sessionId);
                    params.put("AppId", packageName);
                    String url = "https://data.timeline-service.example/users/logoutUser.php";
                    String result = HTTPFunctions.makePostUrlRequest(url, params, activity);


                    return result;
                }

                // The server's reply is not examined.
                @Override
                protected void onPostExecute(String result) {

                }
            }.execute();
        }

        // Putting null for a key removes it from SharedPreferences, so later reads fall back to
        // their defaults, such as the empty username checked elsewhere.
        SharedPreferences.Editor e = SharedPreferencesHelper.getInstance(context).getEditor();
        e.putString("username",null);
        e.putString("sessionid", null);
        e.putString("pass", null);
        e.putString("fullname", null);
        // commit writes synchronously, so the cleared values are stored before the next screen
        // starts.
        e.commit();
        if (res.getString(R.string.legal_name).equals("Skitude")) {

            Class<?> c = null;
            try {
                c = Class.forName("com.syrivan.Skitude.Welcome.WelcomeActivitySkitude");
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
            Intent intent = new Intent(activity, c);
            startActivity(intent);
            activity.finish();
        }


        else if (res.getString(R.string.legal_name).equals("Grandvalira")) {

            Class<?> c = null;
            try {
                c = Class.forName("com.grandvalira.Grandvalira.Welcome.GVWelcomeActivity");
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
            Intent intent = new Intent(activity, c);
            startActivity(intent);
            activity.finish();
        }

        else {
            // Here the activity is not finished, and this transaction is not added to the back
            // stack, so Back cannot return to the timeline.
            WelcomeSkitude fragmentWelcomeSkitude = new WelcomeSkitude();
            FragmentTransaction ft = mainFM.beginTransaction();
            ft.replace(R.id.main_container, fragmentWelcomeSkitude);
            ft.commit();
        }
    }
    /**
     * Decides whether the initial and refresh requests include the timestamp. The constructor sets
     * it and onCreate clears it for the others feed.
     */
    private boolean shouldSendTimestamp;
    private static final String profileUrl = "https://data.timeline-service.example/timeline/profile_statistics.php";
    private static final String mediaUrl   = "https://data.timeline-service.example/timeline/timelineActivity.php";

    /**
     * Builds the query for one page from the current fields, so offset must already hold that
     * page's value. type is put even when null. The Base64 username goes in only for a non-null
     * type other than others, the season mode only for the default brand, and resorts only when
     * specificResort is set. Example: the second page of the own feed carries limit=15 and
     * offset=15.
     */
    public HashMap<String, String> getMediaParams(boolean shouldShowTimestamp) {

        HashMap<String, String> params = new HashMap<>();
        if (filter != null)
            params.put("filter", filter);

        params.put("type"  , type);
        if (type != null && !type.equals("others"))
            params.put("username", base64Username);

        params.put("lang" , Utils.getLang(activity));

        if (res.getString(R.string.legal_name).equals("Skitude")) {
            params.put("timeofyear", SharedPreferencesHelper.getInstance(context).getString("seasonMode","winter"));
        }
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        if (specificResort)
            params.put("resorts", String.valueOf(Globalvariables.getIdResort()));

        if (shouldShowTimestamp) {
            params.put("timestamp", String.valueOf(timestamp));
        }

        params.put("app_id", String.valueOf(Base64.encodeToString(activity.getPackageName().getBytes(), Base64.NO_WRAP)));
        params.put("v", "3");

        return params;
    }


    /**
     * The profile statistics request sends only the Base64 username and the Base64 package name.
     */
    public ContentValues getProfileParams() {

        String base64packageName = Base64.encodeToString(activity.getPackageName().getBytes(), Base64.NO_WRAP);

        ContentValues params = new ContentValues();

        params.put("username", base64Username);

        params.put("app_id", String.valueOf(base64packageName));

        return params;
    }




    /**
     * Resets paging to the first page and stamps the current time in whole seconds, for example
     * 12,345 ms gives 12. Profile view loads the header first, and that task starts the first
     * media page; pull-to-refresh is disabled there. The plain timeline loads its first page
     * directly and enables refresh. Both attach a scroll listener for later pages, and the item
     * click listener is set last.
     */
    public void configureRemoteTimeline() {

        offset = 0;
        timestamp = System.currentTimeMillis() / 1000L;

        if (isProfileView) {
            // Profile view always requests the user's own feed, whatever type the arguments
            // carried.
            type = "own";

           // With isPullToRefresh false and showMedia true, the header is placed without clearing
           // the list, and its reply starts the first media page.
           profileRequestAsyncTask = new ProfileRequestAsyncTask(profileUrl, false, true);
            profileRequestAsyncTask.execute(getProfileParams());
            mSwipeRefreshLayout.setEnabled(false);

            timelineRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {


                    // With 40 items loaded, 8 rows attached and the first visible at position 28,
                    // 40 - 8 = 32 is not above 28 + 5 = 33, so the next page is requested.
                    totalItemCount      = mLayoutManager.getItemCount();
                    visibleItemCount    = mLayoutManager.getChildCount();
                    firstVisibleItem    = mLayoutManager.findFirstVisibleItemPosition();

                    // previousTotal only tracks growth during a load. It does not gate the next
                    // request.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            previousTotal = totalItemCount;
                        }
                    }
                    // The count check keeps an empty list, or one holding only the profile header,
                    // from triggering paging. Because execute runs onPreExecute synchronously,
                    // loading is already true when the request call returns, so further scroll
                    // events do not request the same page again.
                    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD) && adapter.getItemCount() > 1) {
                        // End has been reached
                        offset+=limit;
                        // Load-more requests always send the timestamp and show a footer row
                        // instead of the central progress bar.
                        makeMediaRequestWithUrl(mediaUrl, getMediaParams(true), false, false, true);
                    }

                }
            });

        } else {
            // The first load shows the central progress bar and passes isPullToRefresh true, so
            // the list is cleared when its reply arrives.
            makeMediaRequestWithUrl(mediaUrl, getMediaParams(shouldSendTimestamp), true, true, false);

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (Utils.isInternetActive(activity)) {
                        offset = 0;
                        // Bumping the generation makes any page reply still in flight discard its
                        // items when it returns, and offset restarts at the first page.
                        requestGeneration++;
                        makeMediaRequestWithUrl(mediaUrl, getMediaParams(shouldSendTimestamp), true, false, false);
                    } else {
                        Toast.makeText(activity, R.string.GUA_INTERNET_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Same paging rule as the profile listener, applied to the plain timeline.
            timelineRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    totalItemCount = mLayoutManager.getItemCount();
                    visibleItemCount = mLayoutManager.getChildCount();
                    firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            previousTotal = totalItemCount;
                        }
                    }
                    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD) && adapter.getItemCount() > 1) {
                        // End has been reached
                        offset += limit;
                        makeMediaRequestWithUrl(mediaUrl, getMediaParams(true), false, false, true);
                    }

                }
            });
        }


        // Remembers the tapped position so onActivityResult can remove that item if the detail
        // screen reports a deletion.
        TimelineAdapter.OnItemClickListener onItemClickListener = new TimelineAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                TimelineItem currentItem = adapter.getItemAtPosition(position);
                selectedPosition = position;
                openDetail(currentItem, view, position);

            }
        };
        adapter.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Runs one page request on an AsyncTask. isPullToRefresh clears the list when the reply
     * arrives, showProfressIndicator toggles the central progress bar, and loadMoreProgress
     * appends a null footer and holds the loading flag until the reply. The generation is captured
     * here, at call time, so the reply can tell whether a refresh has started since.
     */
    public void makeMediaRequestWithUrl(final String url, final HashMap<String, String> params, final boolean isPullToRefresh, final boolean showProfressIndicator, final boolean loadMoreProgress) {
        final int generation = requestGeneration;

        new AsyncTask<Integer, Integer, JSONObject>() {
            @Override
            protected void onPreExecute() {
                // Nothing is shown, and loading stays unset, when the view has not been created.
                if ((adapter != null) && (view != null)) {
                    if (showProfressIndicator)
                        view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                    if (loadMoreProgress) {
                        loading = true;
                        // The null item serves as the loading footer at the end of the list.
                        adapter.addItem(null);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // No request is made when offline. result stays null, and the reply path then adds
            // nothing.
            protected JSONObject doInBackground(Integer... ints) {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                JSONObject result = null;
                if (Utils.isInternetActive(activity))
                    result = HTTPFunctions.makeGetUrlRequestJsonObject(url, params);
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                Log.i("HTTPFunctions", "response: " + result);
                // Replies that arrive when there is no view or adapter change nothing.
                if ((adapter != null) && (view != null)) {


                    // The list is cleared only once the response is back, so the old items stay on
                    // screen while a refresh is in flight. An offline or failed refresh still
                    // empties the list and shows the empty state. A reply to a request made before
                    // the latest refresh leaves the list as it is.
                    if (isPullToRefresh && generation == requestGeneration) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // Drops the null footer placeholder that onPreExecute appended. This must
                    // happen before new entries are added, or the placeholder would end up in the
                    // middle of the list. A stale reply leaves it for the refresh reply to clear.
                    if (loadMoreProgress) {

                        if (generation == requestGeneration)
                            adapter.removeItem(adapter.getItemCount() - 1);
                        // loading is cleared even for a stale reply, so paging can resume.
                        loading = false;
                    }
                    JSONArray timelineArray = null;

                    TimelineItem mTimelineItem;
                    try {
                        // getJSONArray throws, rather than returning null, when content is missing
                        // or is not an array. That jumps to the catch block and adds nothing from
                        // this reply.
                        if (result != null && result.getJSONArray("content") != null)
                            timelineArray = result.getJSONArray("content");

                        // Items from a reply older than the latest refresh are not added.
                        if (timelineArray != null && generation == requestGeneration) {
                            for (int i = 0; i < timelineArray.length(); i++) {

                                JSONObject mJsonObject = timelineArray.getJSONObject(i);
                                mTimelineItem = new TimelineItem();
                                // username, avatar, url_thumbnail and type are required. getString
                                // throws if any is missing, which ends the loop, keeps the entries
                                // already added and drops the rest of the page.
                                mTimelineItem.setUserName(mJsonObject.getString("username"));
                                mTimelineItem.setUserImageUrlOrPath(mJsonObject.getString("avatar"));
                                mTimelineItem.setActivityThumbnail(mJsonObject.getString("url_thumbnail"));
                                mTimelineItem.setType(mJsonObject.getString("type"));
                                // Missing coordinates default to 1.0 and a missing timestamp to 0.
                                mTimelineItem.setLat(mJsonObject.optDouble("lat", 1.0));
                                mTimelineItem.setLon(mJsonObject.optDouble("lon", 1.0));
                                mTimelineItem.setTimestamp(mJsonObject.optInt("timestamp", 0));

                                mTimelineItem.setResort_id(mJsonObject.optInt("id_resort", 0));
                                mTimelineItem.setShareUrl(mJsonObject.optString("share_url", ""));
                                mTimelineItem.setPrivacy(mJsonObject.optInt("privacity"));
                                mTimelineItem.setResortName(mJsonObject.optString("resort_name", ""));
                                mTimelineItem.setCity(mJsonObject.optString("city", ""));
                                mTimelineItem.setCountry(mJsonObject.optString("country", ""));

                                // Tracks take their id from track_id and also carry a KML address.
                                // Every other type uses photo_id.
                                if (mTimelineItem.getType().equals("track")) {
                                    mTimelineItem.setId(mJsonObject.optInt("track_id", 0));
                                    mTimelineItem.setKmlUrl(mJsonObject.optString("kml_track", ""));

                                } else {
                                    mTimelineItem.setId(mJsonObject.optInt("photo_id", 0));
                                }

                                // Text fields start as empty strings. optString returns an empty
                                // string for a missing key, so each field below ends up holding
                                // either the server value or an empty string.
                                mTimelineItem.setClimb("");
                                mTimelineItem.setDistance("");
                                mTimelineItem.setDrop("");
                                mTimelineItem.setTrackType("");
                                mTimelineItem.setActivityName("");
                                mTimelineItem.setLayout("");
                                mTimelineItem.setTime("");
                                mTimelineItem.setResortName("");

                                mTimelineItem.setPhotoUrl("");

                                if (mJsonObject.optString("url_photo") != null)
                                    mTimelineItem.setPhotoUrl(mJsonObject.optString("url_photo"));

                                if (mJsonObject.optString("resort_name") != null)
                                    mTimelineItem.setResortName(mJsonObject.optString("resort_name"));


                                if (mJsonObject.optString("date") != null)
                                    mTimelineItem.setDate(mJsonObject.optString("date"));

                                if (mJsonObject.optString("time") != null)
                                    mTimelineItem.setTime(mJsonObject.optString("time"));

                                if (mJsonObject.optString("layout") != null)
                                    mTimelineItem.setLayout(mJsonObject.optString("layout"));


                                if (mJsonObject.optString("track_type") != null) {
                                    mTimelineItem.setTrackType(mJsonObject.optString("track_type"));
                                    if (mJsonObject.optString("track_name") != null) {
                                        mTimelineItem.setActivityName(mJsonObject.optString("track_name"));
                                    }
                                }

                                // When statistics is an array, the stats row is shown and each
                                // entry's key picks a field: distance is formatted by
                                // UnitConverter, ascent gets an " m" suffix, and descend is copied
                                // as is. Other keys are ignored.
                                if (mJsonObject.optJSONArray("statistics") != null) {
                                    mTimelineItem.setLayoutVisivility(View.VISIBLE);
                                    JSONArray mStadisticsArray = mJsonObject.getJSONArray("statistics");

                                    for (int j = 0; j < mStadisticsArray.length(); j++) {

                                        JSONObject mObject = mStadisticsArray.getJSONObject(j);

                                        if (mObject.getString("key").equals("distance")) {
                                            double distancia = mObject.getDouble("value");
                                            String beautifulDistance = UnitConverter.getMetersAndKilometersFromDistance(distancia);
                                            mTimelineItem.setDistance(beautifulDistance);

                                        }

                                        if (mObject.getString("key").equals("ascent")) {
                                            mTimelineItem.setClimb(mObject.getString("value") + " m");

                                        }
                                        if (mObject.getString("key").equals("descend")) {
                                            mTimelineItem.setDrop(String.valueOf(mObject.getString("value")));
                                        }
                                    }
                                } else {
                                    mTimelineItem.setLayoutVisivility(View.GONE);
                                }

                                adapter.addItem(mTimelineItem);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This cleanup also runs after a JSON error, because the catch block does not
                    // return.
                    if (showProfressIndicator)
                        view.findViewById(R.id.progressBar).setVisibility(View.GONE);

                    adapter.notifyDataSetChanged();

                    // Stops the swipe spinner started by a pull-to-refresh gesture.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }


                    Log.i("HTTPFunctions", "adapter count: " + adapter.getItemCount());

                    // An empty list shows the placeholder. Offline, the subtitle reports no
                    // internet. Online, it depends on filter, ownership and type; for example, the
                    // media filter on another user's profile shows the no-photos-from-others text.
                    if (adapter.getItemCount() < 1) {
                        view.findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
                        TextView subtitle = (TextView) view.findViewById(R.id.empty_subtitle);

                        if (Utils.isInternetActive(activity)) {

                            if (filter != null) {
                                if (filter.equals("media")) {
                                    if (isOwnProfile) {
                                        subtitle.setText(R.string.LAB_PLACEHOLDER_NO_CLOUD_FOTOS);
                                    } else {
                                        subtitle.setText(R.string.LAB_PLACEHOLDER_NO_FOTOS_OTHERS);
                                    }

                                } else if (filter.equals("tracks")) {
                                    if (isOwnProfile) {
                                        subtitle.setText(R.string.LAB_PLACEHOLDER_NO_CLOUD_TRACKS);
                                    } else {
                                        subtitle.setText(R.string.LAB_PLACEHOLDER_NO_TRACKS_OTHERS);
                                    }
                                }
                            } else {
                                if (type.equals("friends")) {
                                    subtitle.setText(R.string.LAB_PLACEHOLDER_NO_CONTACTS_ACTIVITY);
                                } else if (type.equals("own")) {
                                    subtitle.setText(R.string.LAB_PLACEHOLDER_NO_OWN_ACTIVITY);
                                }
                            }


                        } else {
                            subtitle.setText(R.string.GUA_INTERNET_NOT_AVAILABLE);

                        }
                        // The placeholder background is set only in the empty case.
                        view.findViewById(R.id.content_frame).setBackgroundResource(R.drawable.resource_placeholder);
                    } else {
                        // In the others feed, the first item's timestamp becomes the timestamp
                        // parameter that later load-more requests send.
                        if (type != null) {
                            if (type.equals("others")) {
                               timestamp = adapter.getItemAtPosition(0).getTimestamp();
                            }
                        }
                    }
                }
            }
        }.execute();
    }


    /**
     * Photos open FullScreenFragment with the image addresses, coordinates, owner, id, a location,
     * a formatted date and the bitmap shown in the tapped row. Every other type opens
     * OnlineTrackDetail with the id as a string. Both set this fragment as target with
     * ONBACKSTACKRETURNCODE, so deletions come back through onActivityResult.
     */
    public void openDetail(TimelineItem item, View v, int position) {

        if (item.getType().equals("photo")) {
            Bundle bundle = new Bundle();
            bundle.putString("imageUrl", item.getPhotoUrl());
            bundle.putString("shareUrl", item.getShareUrl());

            // Lat and lon
            bundle.putDouble("lat", item.getLat());
            bundle.putDouble("lon", item.getLon());

            bundle.putString("thumb", item.getActivityThumbnail());
            // A local image path is preferred; otherwise the thumbnail address is passed under the
            // same key.
            if (item.getImageUri() != null)
                bundle.putString("imagePath", item.getImageUri().getPath());
            else
                bundle.putString("imagePath", item.getActivityThumbnail());
            bundle.putString("username", item.getUserName());
            bundle.putInt("id", item.getId());
            bundle.putBoolean("isContentLocal", false);
            bundle.putString("context", "timeline");

            String resortName    = item.getResortName();
            String city       = item.getCity();

            // The literal text null counts as missing, as does an empty string. The resort name
            // wins over the city, and with neither, no location is put.
            if (resortName != null && !resortName.equals("null") && !resortName.isEmpty()) {
                bundle.putString("location", resortName);
            } else if (city != null && !city.equals("null") && !city.isEmpty()){
                bundle.putString("location", city);
            }

             String lastDataUpdate = DateAndTimeHelper.getDateTimeline(item.getTimestamp(), activity);
            bundle.putString("date", lastDataUpdate);

            FullScreenFragment fullScreenFragment = new FullScreenFragment();
            fullScreenFragment.setTargetFragment(this,ONBACKSTACKRETURNCODE);

            FragmentTransaction ft = mainFM.beginTransaction();

            // Takes the already decoded bitmap from whatever drawable the image loader left in the
            // thumbnail. For a TransitionDrawable it is the second layer. Any other drawable
            // leaves bitmap null.
            ImageView photoImage = ((ImageView) v.findViewById(R.id.thumbnail));
            Bitmap bitmap = null;

            if (photoImage.getDrawable() instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) photoImage.getDrawable()).getBitmap();
            } else if (photoImage.getDrawable() instanceof TransitionDrawable) {
                Drawable mSquaringDrawable = ((TransitionDrawable) photoImage.getDrawable()).getDrawable(1);
                if (mSquaringDrawable instanceof GlideBitmapDrawable)
                    bitmap = ((GlideBitmapDrawable) mSquaringDrawable).getBitmap();
            } else if (photoImage.getDrawable() instanceof GlideBitmapDrawable) {
                bitmap = ((GlideBitmapDrawable) photoImage.getDrawable()).getBitmap();

            } else if (photoImage.getDrawable() instanceof SquaringDrawable) {
                bitmap = ((GlideBitmapDrawable) ((SquaringDrawable) photoImage.getDrawable()).getCurrent()).getBitmap();
            }
            bundle.putParcelable("IMAGE", bitmap);

            fullScreenFragment.setArguments(bundle);

            ft.replace(R.id.main_container, fullScreenFragment,"fullScreenFragment");
            ft.addToBackStack(null);
            ft.commit();

        } else {

            Bundle bundle = new Bundle();
            // The track id is passed as a string.
            bundle.putString("track_id", String.valueOf(item.getId()));
            OnlineTrackDetail mOnlineTrackDetailFragment = new OnlineTrackDetail();
            mOnlineTrackDetailFragment.setTargetFragment(this,ONBACKSTACKRETURNCODE);
            mOnlineTrackDetailFragment.setArguments(bundle);
            FragmentTransaction mTransaction = mainFM.beginTransaction();
            mTransaction.replace(R.id.main_container, mOnlineTrackDetailFragment, "fragmentTrackDetail");
            mTransaction.addToBackStack(null);
            mTransaction.commit();

        }
    }

    /**
     * Acts only on this fragment's request code with RESULT_OK and a non-null Result extra. It
     * then shows a deletion toast worded by the type extra and removes the item at
     * selectedPosition, the one last opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ONBACKSTACKRETURNCODE) {
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    String value =  data.getStringExtra("Result");


                    if (value != null) {

                        if (data.getStringExtra("type").equals("track")) {
                            Toast.makeText(activity,R.string.LAB_DELETED_TRACK,Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity,R.string.LAB_DELETED_PHOTO,Toast.LENGTH_SHORT).show();
                        }

                        adapter.removeItem(selectedPosition);
                        adapter.notifyDataSetChanged();
                    }
                }


            }
        }
    }

    /**
     * Posts the logged-in user's session with the contact name in the background. The result is
     * success, the server's message for any other result value, or error when the reply is
     * missing, lacks a key or is not valid JSON. onPostExecute shows a dialog chosen by that
     * string, using the string itself as the message in the fallback case, and only while
     * isFragmentActive.
     */
    protected void addContact(final String usernametoadd) {
        new AsyncTask<Integer, Integer, String>() {
            protected String doInBackground(Integer... ints) {
                // This local username is the logged-in user and shadows the field holding the
                // viewed profile. The contact name arrives as usernametoadd.
                String username = SharedPreferencesHelper.getInstance(context).getString("username","");
                String sessionid = SharedPreferencesHelper.getInstance(context).getString("sessionid","");
                String result = "error";

                ContentValues params = new ContentValues();
                params.put("username", username);
                params.put("sessionid", sessionid);
                params.put("unamecontact", usernametoadd);

                JSONObject jsonAC = HTTPFunctions.makePostUrlRequestJsonObject("https://data.timeline-service.example/ff/addContact.php?", params, activity);
                try {
                    if(jsonAC != null){
                        result = jsonAC.getString("result");
                        String message = jsonAC.getString("message");
                        if (!result.equals("success")){
                            result = message;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "error";
                }

                return result;
            }

            protected void onPostExecute(String result) {
                if(isFragmentActive){
                    if ((result != null) && result.equals("success")){

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getString(R.string.FFSU_RESPONSEADDCONTACTMESSAGE_OK))
                                .setTitle(getString(R.string.ALERT_OK))
                                .setPositiveButton( R.string.FFSU_ALERTOKBUTTON, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();
                    } else if ((result != null) && result.equals("alredycontacts")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getString(R.string.FFSU_ALERTRESPONSEALREADYCONTACTS))
                                .setTitle(getString(R.string.ALERT_ERR))
                                .setPositiveButton( R.string.FFSU_ALERTOKBUTTON, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(result)
                                .setTitle(getString(R.string.ALERT_ERR))
                                .setPositiveButton( R.string.FFSU_ALERTOKBUTTON, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();
                    }
                }
            }
        }.execute();

    }



    /**
     * Jumps straight to the top when more than 50 items were counted during loads, and
     * smooth-scrolls otherwise. Does nothing before the list exists.
     */
    public void goToFirstPosition(){
        if (timelineRecyclerView != null) {
            if (previousTotal > 50) {
                timelineRecyclerView.scrollToPosition(0);
            } else {
                timelineRecyclerView.smoothScrollToPosition(0);
            }
        }
    }


    /**
     * Returns the cached view field, the same view that onCreateView reuses, rather than the
     * framework's reference.
     */
    @Override
    @Nullable
    public View getView() {
        return view;
    }

    /**
     * Replacing or clearing this reference makes the next onCreateView inflate and configure a new
     * list.
     */
    public void setView(View view) {
        this.view = view;
    }


    /**
     * Loads the profile statistics header shown at position 0. A placeholder header with no info
     * is inserted before the request. The reply replaces it with a header built from the JSON,
     * which may be null if the request failed. When showMedia is set and the device is online, it
     * then starts the first media page with a load-more footer.
     */
    class ProfileRequestAsyncTask extends AsyncTask<ContentValues, Integer, JSONObject> {

        boolean showMedia;
        boolean isPullToRefresh;
        String url;
        public ProfileRequestAsyncTask(String url, boolean isPullToRefresh, boolean showMedia) {
            this.url = url;
            this.isPullToRefresh = isPullToRefresh;
            this.showMedia = showMedia;
        }

        /**
         * Inserted at index 0, so media items appended later stay below the header.
         */
        @Override
        protected void onPreExecute() {

            TimelineItem item = new TimelineItem();
            item.setProfileInfo(null);
            item.setWithoutInfo(true);
            adapter.addItemAtPosition(item, 0);
            adapter.notifyDataSetChanged();

        }

        protected JSONObject doInBackground(ContentValues... contentValues) {

            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            JSONObject result;
            result = HTTPFunctions.makePostUrlRequestJsonObject(url, contentValues[0], getActivity());

            return result;
        }

        /**
         * Clears the whole list first when built for a refresh.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            if (adapter != null) {
                if(isPullToRefresh){
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }
                TimelineItem item = new TimelineItem();
                item.setProfileInfo(jsonObject);
                // Removes the placeholder inserted by onPreExecute before adding the filled header
                // at the same index.
                adapter.removeItem(0);
                adapter.addItemAtPosition(item, 0);
                adapter.notifyDataSetChanged();

                if (showMedia) {
                    // Offline, the header stays in place and no media page is requested.
                    if(Utils.isInternetActive(activity))
                        makeMediaRequestWithUrl(mediaUrl, getMediaParams(shouldSendTimestamp), false, false, true);
                }

            }
        }
    }
}
