/*
 * Lists challenges from the local app database in a RecyclerView, filtered by language, scope,
 * type, resort and season through a built SQL query. Once the list is attached, a background task
 * asks a remote service which challenges the user has joined and marks them in the adapter. When
 * requested it keeps only those, passes the open, not-started and closed states to the adapter in
 * that order, and refreshes the list on the UI thread. Tapping an item opens a detail fragment
 * with this fragment as its target. When the detail reports "OK", the list is redrawn. The view is
 * built once and reused when the fragment returns from the back stack.
 */
package com.syrivan.skitudelibrary.Challenges;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Challenges extends SkitudeFragment {

    RecyclerView rv;
    ChallengesAdapter challengesAdapter;

    /**
     * Request code that marks results coming back from ChallengeDetail.
     */
    private final int ONBACKSTACKRETURNCODE = 18;
    /**
     * Position of the last tapped item, redrawn when the detail reports back.
     */
    int selectedPosition = 0;
    private boolean barSkitude=true;

    private String idResort;
    private String title;
    private String scope;
    /**
     * A parenthesised SQL list such as "(3,5)", or "" when no resort array was passed.
     */
    private String idResortsArrayString;
    protected ArrayList<ChallengeItem> challengesList;

    /**
     * Quoted, comma-separated types for an SQL IN clause; empty means every type except skimo.
     * buildQuery overwrites it when scope is skimo.
     */
    private String types;

    protected View view;
    /**
     * When true, only challenges the user has joined are kept.
     */
    private boolean showOnlyUser;

    private String username;

    final static private String STATE_CLOSED = "closed";
    final static private String STATE_OPEN = "open";
    final static private String STATE_NOT_STARTED = "notstarted";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        checkConnectionQuality=true;
        super.onCreate(savedInstanceState);

        // Arguments are required; a missing bundle fails here, while each key inside is optional.
        Bundle bundle = getArguments();
        scope = bundle.getString("scope");
        idResort = bundle.getString("idResort");
        idResortsArrayString = formatResortIdArray(bundle.getStringArray("idResortsArray"));
        showOnlyUser = bundle.getBoolean("showOnlyUser", false);
        barSkitude= bundle.getBoolean("barSkitude");
        title = bundle.getString("title");
        types = bundle.getString("types");
        // An explicit username argument wins; otherwise the stored logged-in username is used.
        username = bundle.getString("username", SharedPreferencesHelper.getInstance(context).getString("username", ""));

        if (types == null) {
            types = "";
        }

        sendScreenNameToAnalytics(bundle.getString("screenName"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is kept across back-stack returns, so the list is neither requeried nor
        // refetched.
        if (view == null) {
            // Without the challenges table, the placeholder layout is shown and no adapter or
            // background task is created.
            if (DataBaseHelperAppData.getInstance(activity).existTableInAppData("skitude_challenges")) {
                view = inflater.inflate(R.layout.challenges, container, false);
                // Hides the bar when the app's legal_name resource equals this fixed name.
                if(res.getString(R.string.legal_name).equals("Skitude")){
                    LinearLayout bar = (LinearLayout) view.findViewById(R.id.bar_skitude);
                    bar.setVisibility(View.GONE);
                }
                // Reads synchronously on the UI thread, using the device language.
                challengesList = DataBaseHelperAppData.getInstance(activity).getChallengesFromDB(buildQuery(Utils.getLang(activity)));

                rv = (RecyclerView) view.findViewById(R.id.my_recyclerview);
                rv.setHasFixedSize(true);
                LinearLayoutManager llm = new LinearLayoutManager(activity);
                rv.setLayoutManager(llm);

                // Crea un nou adaptador with the new content for the RecyclerView
                challengesAdapter = new ChallengesAdapter(activity, challengesList, mainFM);

                ChallengesAdapter.OnItemClickListener listener = new ChallengesAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {

                        Bundle b = new Bundle();
                        b.putString("username", username);

                        selectedPosition = position;

                        ChallengeDetail challengeDetailFragment = new ChallengeDetail();
                        // The target fragment and request code let the detail report back through
                        // onActivityResult.
                        challengeDetailFragment.setTargetFragment(Challenges.this, ONBACKSTACKRETURNCODE);
                        challengeDetailFragment.setChallenge(challengesAdapter.getItemAtPosition(position));
                        challengeDetailFragment.setArguments(b);

                        FragmentTransaction ft = mainFM.beginTransaction();
                        ft.replace(R.id.main_container, challengeDetailFragment);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                };

                // Asigna el listener als items del challengesAdapter
                challengesAdapter.setOnItemClickListener(listener);

                // Asigna el challengesAdapter al RecyclerView
                rv.setAdapter(challengesAdapter);

                // Started after the adapter is attached, so database results show before the
                // network reply.
                configureAndShowChallenges();

            } else {
                view = inflater.inflate(R.layout.placeholder, container, false);

                TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text);
                placeholderText.setText(getString(R.string.LAB_PLACEHOLDER_NO_CHALLENGES));
            }
        }
        if (title != null && !title.isEmpty()) {
            activity.setTitle(title);
        } else {
            activity.setTitle(R.string.LAB_CHALLENGES);
        }

        return view;
    }

    private void configureAndShowChallenges() {
        AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>() {

            @Override
            protected void onPreExecute (){
                view.findViewById(R.id.progressBarChallenges).setVisibility(View.VISIBLE);
                super.onPreExecute();
            }
            @Override
            protected Void doInBackground(Integer... args) {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // Skips the fetch when the fragment is detached.
                if (activity != null) {
                    getChallengesFromWS(username);
                    // Join statuses are set just before this filter, so it sees the freshly
                    // fetched data. The adapter is changed on this worker thread and redrawn in
                    // onPostExecute.
                    if (showOnlyUser) {
                        challengesAdapter.filterByMyUserJoinStatus();
                    }

                    challengesAdapter.getChallengesByStatus(STATE_OPEN);
                    challengesAdapter.getChallengesByStatus(STATE_NOT_STARTED);
                    challengesAdapter.getChallengesByStatus(STATE_CLOSED);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The view can be gone if the fragment was torn down while the task ran.
                if (view != null) {
                    view.findViewById(R.id.progressBarChallenges).setVisibility(View.GONE);

                    challengesAdapter.refreshChallengeData();
                    challengesAdapter.notifyDataSetChanged();

                    // An empty list after the refresh swaps to the placeholder.
                    if (challengesAdapter.getItemCount() == 0) {
                        setPlaceholderUI();
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * When only joined challenges are shown, the text tells apart the logged-in user's own empty
     * list from another user's.
     */
    public void setPlaceholderUI() {
        view.findViewById(R.id.content_frame).setBackgroundResource(R.drawable.resource_placeholder);
        view.findViewById(R.id.my_recyclerview).setVisibility(View.GONE);
        TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text);
        if (showOnlyUser) {
            if (username.equals(SharedPreferencesHelper.getInstance(activity).getString("username", ""))) {
                placeholderText.setText(R.string.LAB_PLACEHOLDER_NO_OWN_CHALLENGES);
            } else {
                placeholderText.setText(R.string.LAB_PLACEHOLDER_NO_OTHER_CHALLENGES);
            }

        }else {
            placeholderText.setText(R.string.LAB_PLACEHOLDER_NO_CHALLENGES);

        }
        view.findViewById(R.id.placeholder_text).setVisibility(View.VISIBLE);
    }

    /**
     * POSTs the username and marks each id in the reply's "challenge" array as joined. A null
     * reply changes nothing. A JSONException stops the loop, keeping the ids already marked.
     */
    private void getChallengesFromWS(String username) {
        // Crea els valors d'entrada de l'usuari
        ContentValues params = new ContentValues();
        params.put("username", username);

        // Consulta els reptes de l'usuari a través de HTTP POST.
        JSONObject jsonUserChallenges = HTTPFunctions
                .makePostUrlRequestJsonObject(
                        "https://data.challenges.example/challenges/listChallenges.php?",
                        params, activity);

        if (jsonUserChallenges != null) {
            try {
                JSONArray userChallenges = jsonUserChallenges
                        .getJSONArray("challenge");

                if (userChallenges.length() > 0) {
                    for (int i = 0; i < userChallenges.length(); i++) {
                        JSONObject jsonUserChallenge = userChallenges
                                .getJSONObject(i);

                        String id = jsonUserChallenge
                                .getString("id");
                        challengesAdapter.setUserJoinedStatus(Integer.parseInt(id));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: lang "en", scope "resort", no types, idResort "7", season check off gives "...
     * WHERE language = 'en' AND scope = 'resort' AND type != 'skimo' AND (id_resort = '7') GROUP
     * BY id ORDER BY internal_order ASC ".
     */
    private String buildQuery(String lang) {

        String query = "SELECT * FROM skitude_challenges WHERE language = '"
                + lang + "'";

        String where = "";
        if (scope != null && !scope.isEmpty()) {

            // A skimo scope becomes a type filter and the scope is cleared. These field changes
            // persist into later calls, and the cleared scope also lets challenges with no resort
            // in.
            if(scope.equals("skimo") || scope.equals("'skimo'")){
                types = "'skimo'";
                scope = "";

            } else {
                where += " AND scope = '" + scope + "'";
            }
        }

        if(types!=null && !types.isEmpty()){
            where += " AND type IN ("+ types +")";
        } else {
            where += " AND type != 'skimo'";
        }

        String globals = "";
        // Challenges with no resort are added only when no scope is set.
        if ( scope==null || scope.isEmpty()) {
            globals = " OR id_resort = '' OR id_resort IS NULL ";
        }
        // A resort array takes priority over a single idResort. With neither, no resort condition
        // is added.
        if (idResortsArrayString != null && !idResortsArrayString.isEmpty()) {
            where += " AND (id_resort in " + idResortsArrayString + globals +")";
        } else if (idResort != null && !idResort.isEmpty()) {
            where += " AND (id_resort = '" + idResort + "'" + globals +")";
        }

        // Summer mode drops winter-only challenges; any other mode (default "winter") drops
        // summer-only ones.
        if (SharedPreferencesHelper.getInstance(context).getBoolean("check_season", false)) {
            String seasonMode = SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter");
            if (seasonMode.equals("summer")){
                where += " AND timeofyear != 'winter'";
            } else {
                where += " AND timeofyear != 'summer'";
            }
        }

        query += where;
        // GROUP BY id leaves one row per challenge id.
        query +=   " GROUP BY id ORDER BY internal_order ASC ";

        return query;

    }

    /**
     * Example: if the joined string is "3,5,", one trailing comma is dropped and it is wrapped as
     * "(3,5)". A null or empty array gives "".
     */
    private String formatResortIdArray(String[] idResortArray) {
        String resIdResort = "";

        if (idResortArray != null && idResortArray.length != 0 ) {
            resIdResort = Utils.stringArrayToString(idResortArray);

            if (resIdResort != null && !resIdResort.isEmpty()) {
                if(resIdResort.endsWith(",")){
                    resIdResort = resIdResort.substring(0, resIdResort.length()-1);
                }
                resIdResort = "("+ resIdResort + ")";
            }
        }
        return resIdResort;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on results from the detail that carry RESULT_OK and Result "OK".
        if (requestCode == ONBACKSTACKRETURNCODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String value = data.getStringExtra("Result");
                if (value != null && value.equals("OK")) {
                    Log.i("tram", "message received");

                    if (challengesAdapter != null) {
                        // notifyDataSetChanged rebinds every row, including the one just marked
                        // changed.
                        challengesAdapter.notifyItemChanged(selectedPosition);
                        challengesAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
