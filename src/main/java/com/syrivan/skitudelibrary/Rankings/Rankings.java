/*
 * Shows a leaderboard screen: a ListView with a filter header (stat, season and community spinners
 * plus a track-type selector), an optional header with the viewed user's own position, and one row
 * per ranked user. Each fetch runs rankingsTask, which POSTs the current filter fields on an
 * AsyncTask and then rebuilds the track-type list, fills spinners on the first load, sets the
 * adapter data and fills the own-position header. Spinner listeners and the track-type dialog
 * callback write a filter field and call rankingsTask again. Per-spinner counters make the first
 * selection event of each spinner only record its value, not fetch. Tapping a row or header opens
 * that user's Timeline profile.
 */
package com.syrivan.skitudelibrary.Rankings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.Routes.ItemTypeRoute;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.TrackingActivities.TrackTypesDialog;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the TrackTypesDialog callback so that picking a track type in the dialog comes back
 * through onValuesSet and triggers a new fetch.
 */
public class Rankings extends SkitudeFragment implements TrackTypesDialog.TypeTrackSelectedCallback {

    /**
     * Fragment arguments, read in onCreate and reused on every onCreateView; keys read are
     * username, idResort, filterWithResortId, userImageUrl and title, each with a default.
     */
    Bundle bundle;
    private View view;
    private ListView rankingsList;
    private View spinnersHeader;
    /**
     * Second list header, showing the viewed user's position, value and progress bar; it is added
     * only when a username is stored in preferences, and is hidden when the ranking comes back
     * empty.
     */
    View meHeader;

    private Spinner spinnerStats;
    private Spinner spinnerSeason;
    private Spinner spinnerComunity;
    private ArrayList<ItemTypeRoute> SpinnerArrayList;

    RankingsAdapter rankingsAdpter;
    /**
     * Season sent as "temporades"; starts as "last" and is replaced by the season spinner
     * selection; it is not sent when empty or when it equals the all-seasons label text.
     */
    private String seasonParam = "last";
    /**
     * Stat type sent as "tipus" and passed to the adapter; empty until the stat spinner fires,
     * which maps positions 0 to 3 onto distance, drop, time and days; empty also makes the own
     * value be formatted as a distance.
     */
    private String statsParam = "";
    /**
     * Community spinner position as a string; only "1" (the contacts entry) adds the onlycontacts
     * parameter.
     */
    private String comunityParam = "";
    /**
     * Each counter counts onItemSelected calls for its spinner: at 0 the call only stores the
     * value, above 0 it fetches; while above 0 the matching spinner list is also not rebuilt from
     * later responses.
     */
    int checkStats = 0;
    int checkSeason = 0;
    int checkComunity = 0;
    int checkActivity = 0;
    /**
     * Whose ranking is shown; the argument "me" is swapped for the stored username, and an empty
     * value sends no username parameter.
     */
    String username;
    String idResort;
    /**
     * When true, requests carry resort_id and the titles name the stored resort; otherwise app_id
     * may be sent instead.
     */
    boolean filterWithResortId;

    /**
     * Number of header views added to the list (1 or 2); click positions are shifted down by it to
     * index the adapter.
     */
    int extralistItems = 0;
    String userImageUrl = "";

    ImageView trackTypeImage;
    TextView trackTypeText;
    RelativeLayout trackSelector;
    /**
     * Track type sent as "activity"; empty until the first response supplies activities, after
     * which the first one is chosen, or the dialog choice replaces it.
     */
    String trackTypeSelected = "";
    /**
     * Track types from the latest response's "activities" array; created in onCreate so it
     * survives view recreation, and handed to the dialog on each tap.
     */
    ArrayList<String> trackTypesList;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackTypesList = new ArrayList<>();
        bundle = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Set everything to 0 meaning it is the first time spinner is used
        // Because when we load them for the first time they trigger a listener action
        // so with this checker we are avoiding that listener to do anything, in case it already exists
        // a spinner item selected.
        if (view == null) {
            checkStats = 0;
            checkSeason = 0;
            checkComunity = 0;
            checkActivity = 0;
        }

        // The inflated view is kept between onCreateView calls. Headers, the adapter and the
        // listeners are set up only once so headers are not added twice, and the counters above
        // are reset only when the view is first created.
        if (view == null) {

            // attachToRoot is false because the fragment machinery adds the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.rankings, container, false);
            rankingsList = (ListView) view.findViewById(R.id.listViewRankings);


            // The adapter is created here but only attached to the list when a response carries a
            // ranking array.
            rankingsAdpter = new RankingsAdapter(activity, R.layout.list_item_rankings);

            // Header layouts are inflated without a parent since ListView.addHeaderView takes
            // ownership of them.
            spinnersHeader = inflater.inflate(R.layout.list_item_rankings_spinners, null);
            meHeader = inflater.inflate(R.layout.list_item_rankings_me, null);

            spinnerStats = (Spinner) spinnersHeader.findViewById(R.id.spinnerStats);
            spinnerSeason = (Spinner) spinnersHeader.findViewById(R.id.spinnerSeason);
            spinnerComunity = (Spinner) spinnersHeader.findViewById(R.id.spinnerComunity);

            trackTypeText = (TextView) spinnersHeader.findViewById(R.id.text_track_type);
            trackTypeImage = (ImageView) spinnersHeader.findViewById(R.id.image_track_type);
            trackSelector = (RelativeLayout) spinnersHeader.findViewById(R.id.track_selector);

            username = this.bundle.getString("username", "");
            // Without an idResort argument the resort id falls back to the global current resort
            // id, turned into a string.
            idResort = this.bundle.getString("idResort", String.valueOf(Globalvariables.getIdResort()));
            filterWithResortId = this.bundle.getBoolean("filterWithResortId", false);
            userImageUrl = this.bundle.getString("userImageUrl", "");

            if (username.equals("me"))
                username = SharedPreferencesHelper.getInstance(context).getString("username", "");

            // Header order is fixed: filters first, then the own-position header; extralistItems
            // tracks how many were added for the click offset.
            rankingsList.addHeaderView(spinnersHeader);
            extralistItems++;

            // The own-position header depends on the stored username, not on the viewed username,
            // so viewing another user still shows it only when a username is stored.
            if (!SharedPreferencesHelper.getInstance(context).getString("username", "").isEmpty()){
                rankingsList.addHeaderView(meHeader);
                extralistItems++;
            }



            // Opens the track-type dialog with the types from the latest response and registers
            // this fragment as its callback, which leads to onValuesSet.
            trackSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("trackTypesList", trackTypesList);
                    TrackTypesDialog trackTypesDialogFragment = new TrackTypesDialog();
                    trackTypesDialogFragment.setArguments(bundle);
                    trackTypesDialogFragment.show(getFragmentManager(), "trackTypesDialogFragment");
                    trackTypesDialogFragment.setInterface(Rankings.this);
                }
            });


            // First fetch with an empty filter, so the response fills all three spinners and picks
            // a default track type.
            rankingsTask("");


            rankingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Example: with both headers added (offset 2), tapping list position 3 gives
                    // adapter index 1, while tapping either header gives a negative value and
                    // takes the first branch.
                    position = position - extralistItems;
                    boolean isContenLocal = false;
                    if (position < 0){ // Header rows open the profile being shown
                        // The profile is marked as local content when the viewed username equals
                        // the stored one.
                        if (username.equals(SharedPreferencesHelper.getInstance(context).getString("username", "")))
                            isContenLocal = true;
                        Bundle bundleTimeLineRemoteProfile = new Bundle();
                        bundleTimeLineRemoteProfile.putBoolean("isContentLocal", isContenLocal);
                        bundleTimeLineRemoteProfile.putBoolean("isProfileView", true);
                        bundleTimeLineRemoteProfile.putString("username", username);
                        Timeline fragmentTimeline = new Timeline();
                        fragmentTimeline.setArguments(bundleTimeLineRemoteProfile);
                        // Replacing main_container and adding to the back stack means back
                        // navigation returns here, where onCreateView reuses the kept view.
                        FragmentTransaction ft = mainFM.beginTransaction();
                        ft.replace(R.id.main_container, fragmentTimeline, "fragmentTimelineProfile");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                    else if (position >= 0){
                        // Username of the tapped row from the adapter's JSON; optString yields an
                        // empty string when the key is missing.
                        String username = rankingsAdpter.getObject(position).optString("username");
                        if (username.equals(SharedPreferencesHelper.getInstance(context).getString("username", "")))
                            isContenLocal = true;
                        if (username != null) {
                            Bundle bundleTimeLineRemoteProfile = new Bundle();
                            bundleTimeLineRemoteProfile.putBoolean("isContentLocal", isContenLocal);
                            bundleTimeLineRemoteProfile.putBoolean("isProfileView", true);
                            bundleTimeLineRemoteProfile.putString("username", username);
                            Timeline fragmentTimeline = new Timeline();
                            fragmentTimeline.setArguments(bundleTimeLineRemoteProfile);
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.main_container, fragmentTimeline, "fragmentTimelineProfile");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }
                }
            });

        }
        // A non-empty title argument wins; otherwise the title names the stored resort when
        // filtering by resort, or is the generic leaderboard label.
        if (this.bundle.getString("title", "").isEmpty()) {
            if (filterWithResortId)
                activity.setTitle(res.getString(R.string.LAB_LEADERBOARDS_IN) + " " + SharedPreferencesHelper.getInstance(context).getString("nameResort", "-"));
            else
                activity.setTitle(res.getString(R.string.LAB_LEADERBOARD));
        } else
            activity.setTitle(this.bundle.getString("title", ""));

        // The bar_skitude layout is hidden when the legal_name resource equals the literal
        // compared here, the same check that decides whether app_id is sent.
        if (res.getString(R.string.legal_name).equals("Skitude")){
            LinearLayout barSkitude = (LinearLayout) view.findViewById(R.id.bar_skitude);
            barSkitude.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Fetches rankings for the current filter fields; filtre names which spinner list may be
     * rebuilt from the response: empty rebuilds all, "stats", "season" or "comunity" only that
     * one, and any other value such as "activity" none. Without a connection no request is made
     * and the placeholder shows the offline message.
     */
    public void rankingsTask(final String filtre) {

        if (Utils.isInternetActive(activity)) {

            new AsyncTask<Integer, Integer, JSONObject>() {
                ProgressDialog dialogCarrega;

                @Override
                protected void onPreExecute() {
                    // A blocking progress dialog is shown on the main fragment manager before the
                    // request and dismissed in onPostExecute.
                    dialogCarrega = new ProgressDialog();
                    dialogCarrega.show(mainFM, "fragment_edit_name");
                }

                @Override
                protected JSONObject doInBackground(Integer... params) {
                    // The username is Base64-encoded without line breaks, from its bytes in the
                    // platform default charset, and only sent when non-empty.
                    String base64username = Base64.encodeToString(username.getBytes(), Base64.NO_WRAP);
                    ContentValues params2 = new ContentValues();

                    // Scope of the ranking: resort_id when filtering by resort, otherwise app_id
                    // (the package name) unless legal_name matches the literal; in that last case
                    // neither is sent.
                    if (filterWithResortId)
                        params2.put("resort_id", idResort);
                    else if(!res.getString(R.string.legal_name).equals("Skitude"))
                        params2.put("app_id", activity.getPackageName());

                    if(!statsParam.isEmpty()){
                        params2.put("tipus", statsParam);
                    }
                    // The all-seasons entry is compared by its localized text, so choosing it
                    // leaves temporades out of the request.
                    if(!seasonParam.isEmpty() && !seasonParam.equals(res.getString(R.string.LAB_ALL_SEASONS))){
                        params2.put("temporades", seasonParam);
                    }
                    if (!username.isEmpty())
                        params2.put("username", base64username);
                    if(!comunityParam.isEmpty() && comunityParam.equals("1")){
                        params2.put("onlycontacts", comunityParam);
                    }

                    if(!trackTypeSelected.isEmpty()){
                        params2.put("activity", trackTypeSelected);
                    }

                    // Season mode from preferences, defaulting to "winter", is sent on every
                    // request.
                    params2.put("timeofyear", SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"));


                    // Runs the POST synchronously on the background thread; a null result is
                    // tolerated by onPostExecute, which then leaves an empty list.
                    JSONObject rankingsArray = HTTPFunctions.makePostUrlRequestJsonObject("https://data.skitude.com/getRankings.php", params2, activity);
                    return rankingsArray;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    // All UI work is skipped when the fragment is no longer active, since its
                    // views and resources may be unavailable.
                    if (isFragmentActive) {
                        // The adapter is emptied before parsing, so a null or incomplete response
                        // shows an empty list rather than stale rows.
                        rankingsAdpter.clear();
                        rankingsAdpter.notifyDataSetChanged();
                        dialogCarrega.dismissAllowingStateLoss();

                        JSONArray activitieWithRanking;

                        if(result != null) {

                            // The track-type list is rebuilt from every non-null response; a
                            // missing "activities" array leaves it empty.
                            activitieWithRanking = result.optJSONArray("activities");
                            trackTypesList.clear();
                            for(int i =0; activitieWithRanking != null && i<activitieWithRanking.length(); i++){
                                trackTypesList.add(activitieWithRanking.optString(i));
                            }

                            if (result != null) {
                                // Each "tipus" name maps to a string resource
                                // LAB_LEADERBOARD_<NAME>, e.g. "drop" becomes
                                // LAB_LEADERBOARD_DROP; an unknown name gives id 0, getString then
                                // throws and the broad catch skips the whole stat spinner. The
                                // listener maps by position, so entry order decides which stat
                                // each label selects.
                                if (filtre.equals("stats") || filtre.isEmpty()) {
                                    try {
                                        JSONArray params = result.getJSONArray("tipus");
                                        ArrayList<String> llistaStats = new ArrayList();
                                        for (int i = 0; i < params.length(); i++) {
                                            llistaStats.add(getString(getStringResourceByName("LAB_LEADERBOARD_" + params.getString(i).toUpperCase())));
                                        }

                                        // The stat spinner is only (re)built before its first
                                        // selection event; after that its list and listener stay
                                        // as they are.
                                        if (checkStats <= 0)
                                            setSpinnerStats(llistaStats);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (filtre.equals("season") || filtre.isEmpty()) {
                                    try {
                                        JSONArray season = result.getJSONArray("temporades");
                                        ArrayList<String> llistaSeasons = new ArrayList();
                                        for (int i = 0; i < season.length(); i++) {
                                            llistaSeasons.add(season.getString(i));
                                        }

                                        // The all-seasons label is appended then the list reversed
                                        // so it comes first; e.g. server ["A","B"] becomes [all,
                                        // "B", "A"], and setSpinnerSeason then selects index 1,
                                        // the last server entry.
                                        if (checkSeason <= 0) {
                                            llistaSeasons.add(res.getString(R.string.LAB_ALL_SEASONS));
                                            Collections.reverse(llistaSeasons);
                                            setSpinnerSeason(llistaSeasons);
                                        }
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                if (filtre.equals("comunity") || filtre.isEmpty()) {
                                    // Community options: everyone always, plus contacts only when
                                    // a username is stored, so position 1 (onlycontacts) exists
                                    // only then.
                                    ArrayList<String> llistaComunity = new ArrayList();
                                    llistaComunity.add(getString(R.string.LAB_EVERYONE));
                                    if (!SharedPreferencesHelper.getInstance(context).getString("username", "").isEmpty())
                                        llistaComunity.add(getString(R.string.LAB_MY_SKITUDE_CONTACTS));

                                    if (checkComunity <= 0)
                                        setSpinnerComunity(llistaComunity);
                                }

                                // The first listed track type becomes the default only when none
                                // is chosen yet, so a dialog choice is kept across later fetches.
                                if (trackTypeSelected.isEmpty() && trackTypesList.size() > 0){
                                    trackTypeSelected = trackTypesList.get(0);
                                    trackTypeText.setText(Utils.getTrackTypeTranslated(trackTypeSelected, res, activity.getPackageName()));
                                    trackTypeImage.setImageResource(Utils.getTrackTypeIcon(trackTypeSelected, res, activity.getPackageName()));
                                }





                                // Load rankings
                                JSONArray list = result.optJSONArray("ranking");
                                // A missing "ranking" array is treated as an error (toast and
                                // empty list), while an empty array shows the no-rankings
                                // placeholder.
                                if (list != null) {

                                    // The adapter receives the stat type with the data so rows can
                                    // be formatted for it; it is set on the list on each
                                    // successful response.
                                    rankingsAdpter.setData(list, statsParam);
                                    rankingsList.setAdapter(rankingsAdpter);

                                    TextView placeholder = (TextView) view.findViewById(R.id.placeholder_text);



                                    if(list.length() == 0) {        // No data - no rankings

                                        placeholder.setText(getString(R.string.LAB_PLACEHOLDER_NO_RANKINGS));
                                        placeholder.setVisibility(View.VISIBLE);

                                        // With no rankings there is nothing to compare the own
                                        // value against, so the own-position header is hidden.
                                        meHeader.setVisibility(View.GONE);
                                    }
                                    else {                          //Rankings
                                        placeholder.setVisibility(View.GONE);
                                        meHeader.setVisibility(View.VISIBLE);
                                    }

                                }
                                else{
                                    // getActivity() is used for the toast; the adapter is cleared
                                    // again though it was already emptied above.
                                    Toast.makeText(getActivity(), getString(R.string.MSG_ALERT_UNEXPECTED), Toast.LENGTH_SHORT).show();
                                    rankingsAdpter.clear();
                                    rankingsAdpter.notifyDataSetChanged();
                                }

                                // The own-position header is filled only when a username is stored
                                // and the response has a ranking array.
                                if(!SharedPreferencesHelper.getInstance(context).getString("username", "").isEmpty() && list != null) {
                                    TextView name = (TextView) meHeader.findViewById(R.id.name);
                                    ImageView profileImage = (ImageView) meHeader.findViewById(R.id.profile_image);

                                    TextView position = (TextView) meHeader.findViewById(R.id.position);
                                    TextView dada = (TextView) meHeader.findViewById(R.id.textViewDada);
                                    ProgressBar bar = (ProgressBar) meHeader.findViewById(R.id.progressBar);

                                    TextView tu = (TextView) meHeader.findViewById(R.id.textViewTu);
                                    TextView rankings = (TextView) meHeader.findViewById(R.id.textViewRanking);

                                    TextView outInfo = (TextView) meHeader.findViewById(R.id.textViewOut_info);

                                    if(list.length() > 0){
                                        try {
                                            // The "me" object holds username, position and value;
                                            // if it is missing the JSONException ends this block
                                            // and the header keeps its previous contents.
                                            JSONObject me = result.getJSONObject("me");
                                            Log.i("tram", "me object: "+me.toString());

                                            // Place 'you' or not log, depending who sees it.
                                            if (username.equals(SharedPreferencesHelper.getInstance(context).getString("username", ""))){
                                                // "You" wording applies only when the viewed user is
                                                // the stored user; otherwise a generic user label is
                                                // shown.
                                                tu.setText(res.getString(R.string.LAB_YOU));
                                            }
                                            else{
                                                tu.setText(res.getString(R.string.LAB_LEADERBOARDS_USER));
                                            }

                                            if (filterWithResortId)
                                                rankings.setText(res.getString(R.string.LAB_LEADERBOARDS_IN) + " " + SharedPreferencesHelper.getInstance(context).getString("nameResort", "-"));
                                            else
                                                rankings.setText(res.getString(R.string.LAB_LEADERBOARD));

                                            name.setText(me.optString("username"));
                                            // Positions 1 to 50 are shown as the number; any other
                                            // value (e.g. 0 or 73) shows the out-of-ranking label
                                            // with an asterisk and sets the explanatory note.
                                            int posicio = Integer.valueOf(me.optString("position"));
                                            if (posicio > 0 && posicio < 51)
                                                position.setText(me.optString("position"));
                                            else {
                                                position.setText(res.getString(R.string.LAB_OUT_RANKING) + "*");
                                                outInfo.setText(res.getString(R.string.LAB_LEADERBOARD_OUT_INFO));
                                            }
                                            // The raw value is parsed once here and also reused
                                            // below as the progress bar's current value.
                                            Double currentProgress = Double.valueOf(me.optString("value"));
                                            // Formatting by stat: distance or empty uses
                                            // metres/kilometres, drop uses metres, time is broken
                                            // into units, and any other stat (days) shows the raw
                                            // string.
                                            if(!statsParam.equals("distance") && !statsParam.isEmpty()) {
                                                if (statsParam.equals("drop"))
                                                    dada.setText(UnitConverter.getDistanceInMetres(currentProgress));
                                                else if (statsParam.equals("time")) {
                                                    // The value is treated as milliseconds; e.g.
                                                    // 93784000 gives 93784 s, 1563 min, 26 h, 1 day, and
                                                    // after the modulo steps 1 day, 2 h, 3 min, 4 s.
                                                    long seconds = Long.valueOf(me.optString("value")) / 1000;
                                                    long minutes = seconds / 60;
                                                    long hours = minutes / 60;
                                                    long days = hours / 24;
                                                    seconds = seconds % 60;
                                                    minutes = minutes % 60;
                                                    hours = hours % 24;
                                                    String resultat = "";

                                                    // The day part and its separator are omitted when
                                                    // days is 0; hours, minutes and seconds are always
                                                    // printed.
                                                    if (days != 0)
                                                        resultat = days + res.getString(R.string.LAB_DIES) + ", ";

                                                    resultat += hours + res.getString(R.string.LAB_HOURS_UNIT) + ", " + minutes + res.getString(R.string.LAB_MINUTES_UNIT) + ", " + seconds + res.getString(R.string.LAB_SECONDS_UNIT);
                                                    dada.setText(resultat);
                                                } else
                                                    dada.setText(me.optString("value"));
                                            }
                                            else{ // Distance
                                                dada.setText(UnitConverter.getMetersAndKilometersFromDistance(currentProgress));
                                            }

                                            // The bar's maximum is the first ranking entry's value
                                            // (default "0.0"); both max and progress are truncated
                                            // by intValue, e.g. 1234.9 becomes 1234.
                                            Double maxProgress = Double.valueOf(list.getJSONObject(0).optString("value", "0.0"));
                                            bar.setMax(maxProgress.intValue());
                                            bar.setProgress(currentProgress.intValue());
                                            bar.setVisibility(View.VISIBLE);


                                            // For the stored user's own profile the avatar comes
                                            // from internal storage as avatar_<username>.jpg;
                                            // other users use the image URL argument when given,
                                            // else the default icon.
                                            if (username.equals(SharedPreferencesHelper.getInstance(context).getString("username", ""))){
                                                // Own profile: use the avatar stored on disk if there is one
                                                File myIcon  = new File(StorageHelper.getInternalStorageDirectory(context)+"/avatar_"+SharedPreferencesHelper.getInstance(context).getString("username", "")+".jpg");

                                                if(myIcon.exists()){
                                                    Glide.with(Rankings.this)
                                                            .load(myIcon)
                                                            .asBitmap()
                                                            .centerCrop()
                                                            .into(new BitmapImageViewTarget(profileImage) {
                                                                @Override
                                                                protected void setResource(Bitmap resource) {
                                                                    // The loaded bitmap is turned into a circular
                                                                    // drawable; the target view is looked up again from
                                                                    // meHeader before setting it.
                                                                    RoundedBitmapDrawable circularBitmapDrawable =
                                                                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                                                                    circularBitmapDrawable.setCircular(true);
                                                                    ImageView profileImage = (ImageView) meHeader.findViewById(R.id.profile_image);
                                                                    profileImage.setImageDrawable(circularBitmapDrawable);
                                                                }
                                                            });
                                                }
                                                else{
                                                    // No stored avatar file: the bundled profile icon is
                                                    // loaded and also used as the error image.
                                                    Glide.with(Rankings.this)
                                                            .load(R.drawable.icon_profile)
                                                            .asBitmap()
                                                            .centerCrop()
                                                            .error(R.drawable.icon_profile)
                                                            .into(new BitmapImageViewTarget(profileImage) {
                                                                @Override
                                                                protected void setResource(Bitmap resource) {
                                                                    RoundedBitmapDrawable circularBitmapDrawable =
                                                                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                                                                    circularBitmapDrawable.setCircular(true);
                                                                    ImageView profileImage = (ImageView) meHeader.findViewById(R.id.profile_image);
                                                                    profileImage.setImageDrawable(circularBitmapDrawable);
                                                                }
                                                            });
                                                }

                                            }
                                            else if(userImageUrl != null && !userImageUrl.isEmpty()){

                                                // Another user's avatar is loaded from the
                                                // userImageUrl argument and shown as a circle.
                                                Glide.with(Rankings.this)
                                                        .load(userImageUrl)
                                                        .asBitmap()
                                                        .centerCrop()
                                                        .into(new BitmapImageViewTarget(profileImage) {
                                                            @Override
                                                            protected void setResource(Bitmap resource) {
                                                                RoundedBitmapDrawable circularBitmapDrawable =
                                                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                                                circularBitmapDrawable.setCircular(true);
                                                                ImageView profileImage = (ImageView) meHeader.findViewById(R.id.profile_image);
                                                                profileImage.setImageDrawable(circularBitmapDrawable);
                                                            }
                                                        });
                                            }
                                            else{
                                                // Fallback when no image URL was given: the bundled
                                                // profile icon, shown as a circle.
                                                Glide.with(Rankings.this)
                                                        .load(R.drawable.icon_profile)
                                                        .asBitmap()
                                                        .centerCrop()
                                                        .into(new BitmapImageViewTarget(profileImage) {
                                                            @Override
                                                            protected void setResource(Bitmap resource) {
                                                                RoundedBitmapDrawable circularBitmapDrawable =
                                                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                                                circularBitmapDrawable.setCircular(true);
                                                                ImageView profileImage = (ImageView) meHeader.findViewById(R.id.profile_image);
                                                                profileImage.setImageDrawable(circularBitmapDrawable);
                                                            }
                                                        });
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else
                                        bar.setVisibility(View.GONE);

                                }
                            }
                        }
                    }
                }
            }.execute();

        }
        else{
            // Offline: only the placeholder text changes; spinners, adapter and headers keep
            // whatever state they had.
            TextView placeholder = (TextView) view.findViewById(R.id.placeholder_text);
            placeholder.setText(getString(R.string.GUA_INTERNET_NOT_AVAILABLE));
            placeholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the stat spinner; its first selection event only sets statsParam, and later ones
     * refetch with the "stats" filter, which leaves the already built list in place.
     */
    public void setSpinnerStats(ArrayList<String> llistaStats) {
        spinnerStats.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, llistaStats));
        spinnerStats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position to stat mapping: 0 distance, 1 drop, 2 time, and every other position
                // days.
                if (pos == 0)
                    statsParam = "distance";
                else if (pos == 1)
                    statsParam = "drop";
                else if (pos == 2)
                    statsParam = "time";
                else
                    statsParam = "days";
                Log.i("Rankings", "statsParam: " + statsParam);
                if (checkStats > 0)
                    rankingsTask("stats");
                // The counter rises after the check, so the first event (from attaching the
                // adapter) never fetches.
                checkStats++;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the season spinner from the list prepared in onPostExecute, whose first entry is the
     * all-seasons label.
     */
    public void setSpinnerSeason(final ArrayList<String> llistaSeason) {
        spinnerSeason.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, llistaSeason));
        spinnerSeason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The selected label is stored as is, so the all-seasons text is later recognised
                // and left out of the request.
                seasonParam = llistaSeason.get(pos);
                Log.i("Rankings", "seasonParam: " + seasonParam);
                if (checkSeason > 0)
                    rankingsTask("season");
                checkSeason++;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selecting index 1 picks the entry after the all-seasons label; as the first selection
        // event it only stores seasonParam without fetching.
        spinnerSeason.setSelection(1, true);
    }

    /**
     * Builds the community spinner; its value is the selected position, and only position 1
     * restricts the request to contacts.
     */
    public void setSpinnerComunity(ArrayList<String> llistaComunity) {
        spinnerComunity.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, llistaComunity));
        spinnerComunity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                comunityParam = String.valueOf(pos);
                Log.i("Rankings", "comunityParam: " + comunityParam);
                if (checkComunity > 0)
                    rankingsTask("comunity");
                checkComunity++;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Looks up a string resource id by name in the app package; both branches return the looked-up
     * id, so an unknown name returns 0.
     */
    private int getStringResourceByName(String aString) {
        String packageName = activity.getPackageName();
        int resId = res.getIdentifier(aString, "string", packageName);
        if (resId == 0) {
            return 0;
        } else {
            return resId;
        }
    }

    @Override
    public void onValuesSet(ItemTypeRoute item) {
        trackTypeSelected = item.getType();
        trackTypeText.setText(Utils.getTrackTypeTranslated(trackTypeSelected, res, activity.getPackageName()));
        trackTypeImage.setImageResource(Utils.getTrackTypeIcon(trackTypeSelected, res, activity.getPackageName()));
        rankingsTask("activity");
    }

}
