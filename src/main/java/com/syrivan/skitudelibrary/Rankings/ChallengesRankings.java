/*
 * Shows the standings of one challenge in a list, optionally split by category through a spinner.
 * onCreate reads the username, challenge id and screen name from the arguments. The first
 * onCreateView inflates and caches the layout and fetches standings in the background. A later
 * view creation rebuilds the list from the stored response if the list was never built. The
 * response holds either one "rankings" object or an array of per-category entries keyed by
 * "categories". getRankingsListWithCategory picks the ranking and sets the shared "me" field
 * before the adapter is built or refilled. Tapping a row opens that user's timeline profile.
 */
package com.syrivan.skitudelibrary.Rankings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperStrings;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengesRankings extends SkitudeFragment {

    String username;

    /**
     * Replaced in setSpinnerCategories by the database's key-to-label map.
     */
    public HashMap<String, String> strings = new HashMap<String, String>();
    String challengeId;

    /**
     * Filled in server order so that spinner position i maps to categoryKeys.get(i) in
     * getRankingsListWithCategory.
     */
    ArrayList<String> categoryKeys;

    /**
     * Kept across onCreateView calls, so inflation and the fetch happen once per fragment
     * instance.
     */
    private View view; //View to inflate

    NewRankingsAdapter rankingsAdapter;
    RecyclerView rankingsRecyclerView;

    /**
     * Holds the last non-null server response so the list can be built later when the fragment was
     * inactive on arrival.
     */
    JSONObject standingsResult = null;
    public static final String urlStandings = "https://data.snowapp.example/getStandings.php";
    /**
     * The "me" entry of the currently selected ranking, passed to the adapter.
     */
    JSONObject me = null;

    public ChallengesRankings(){

        username = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Requires an arguments bundle; the default empty username is replaced here.
        username = bundle.getString("username");
        challengeId = bundle.getString("challengeId");
        categoryKeys = new ArrayList<>();

        String screenName =  bundle.getString("screenName");
        // Reports the screen name together with the challenge id.
        sendScreenNameToAnalytics(screenName, challengeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.challenges_rankings, container, false);

            rankingsRecyclerView = (RecyclerView) view.findViewById(R.id.my_recyclerview);
            rankingsRecyclerView.setHasFixedSize(true);
            rankingsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            getChallengeranking();
        }
        else if (standingsResult != null && rankingsAdapter == null) {
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            setRankingsList(standingsResult);
        }
        // Hides the bar only when the app's legal_name resource equals this fixed value.
        if (res.getString(R.string.legal_name).equals("SnowApp")){
            LinearLayout skitudeBar = (LinearLayout)view.findViewById(R.id.bar_skitude);
            skitudeBar.setVisibility(View.GONE);

        }
        activity.setTitle(getString(R.string.LAB_CHALLENGES_STANDINGS));
        return view;
    }


    public void getChallengeranking() {
        if (Utils.isInternetActive(activity)) {
            new AsyncTask<Integer, Integer, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }
                @Override
                protected JSONObject doInBackground(Integer... arg0) {
                    JSONObject rankingsArray = null;
                    // If either value is null, no request is made and null is returned, so the
                    // progress bar stays visible.
                    if (username != null && challengeId != null) {
                        byte[] userBytes =  username.getBytes();
                        // Sends the username Base64-encoded; NO_WRAP keeps line breaks out of the
                        // parameter.
                        String base64username =  Base64.encodeToString(userBytes, Base64.NO_WRAP);

                        ContentValues params = new ContentValues();
                        params.put("challenge_id", challengeId);
                        params.put("username", base64username);
                        rankingsArray = HTTPFunctions.makePostUrlRequestJsonObject(urlStandings, params, ChallengesRankings.this.activity);
                    }
                    return rankingsArray;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    if (result!= null) {
                        // Stored even when the fragment is inactive so onCreateView can use it
                        // later.
                        standingsResult = result;
                        //If Fragment is active, generate GUI
                        if (isFragmentActive) {
                            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                            setRankingsList( standingsResult);

                        }
                    }
                }
            }.execute();
        }
        else{
            // Offline, a placeholder message is shown and nothing is fetched.
            TextView placeholderText= (TextView)view.findViewById(R.id.placeholder_text);
            placeholderText.setVisibility(View.VISIBLE);
            placeholderText.setText(R.string.LAB_PLACEHOLDER_NO_INTERNET);
        }

    }

    public void setRankingsList(JSONObject response){
        ArrayList<JSONObject> filteredRankingList = new ArrayList<>();
        if (response != null ){
            String type = response.optString("type");
            // Only one of these two reads is non-null, depending on whether "rankings" is an
            // object or an array.
            JSONObject list = response.optJSONObject("rankings");
            JSONArray listArray =  response.optJSONArray("rankings");
            JSONArray categories = response.optJSONArray("categories");
            String valueType1 = response.optString("value1_type", "");
            String valueType2 = response.optString("value2_type", "");
            // Both value types default to empty strings, and the show order defaults to 1.
            int showOrder   = response.optInt("showorder", 1);

            Log.i("Rankings", "list not null: ");

            // I have categories
            if (categories != null){
                // Runs before the first lookup so categoryKeys is filled when position 0 is
                // resolved.
                setSpinnerCategories(categories, list, listArray);
            }
            //Activate rankings
            JSONArray rankingsList = getRankingsListWithCategory(list, listArray, categories, 0);

            if (rankingsList != null) {
               for (int j=0; j <rankingsList.length(); j++ ){
                    filteredRankingList.add(rankingsList.optJSONObject(j));
                }
                // Built after the lookup so "me" matches the category shown.
                rankingsAdapter = new NewRankingsAdapter(activity, filteredRankingList, username,  valueType1, valueType2, showOrder, me);
                rankingsRecyclerView.setAdapter(rankingsAdapter);

                //Adapter click listener

                NewRankingsAdapter.OnItemClickListener onItemClickListener = new NewRankingsAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        String username = rankingsAdapter.getRankingsObject(position).optString("username");
                        if (username != null){
                            Bundle bundleTimeLineRemoteProfile = new Bundle();
                            bundleTimeLineRemoteProfile.putBoolean("isProfileView", true);
                            bundleTimeLineRemoteProfile.putString("username", username);
                            Timeline fragmentTimeline = new Timeline();
                            fragmentTimeline.setArguments(bundleTimeLineRemoteProfile);
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            // Opens the tapped user's profile timeline in the main container, with
                            // Back returning here.
                            ft.replace(R.id.main_container, fragmentTimeline, "fragmentTimelineProfile");
                            ft.addToBackStack(null);
                            ft.commit();

                        }
                    }
                };
                rankingsAdapter.setOnItemClickListener(onItemClickListener);
            }
        }
    }



    /**
     * Builds the category spinner from the keys, and each selection reloads the adapter from the
     * already-downloaded data without a new request.
     */
    public void setSpinnerCategories(final JSONArray categories, final JSONObject list, final JSONArray listArray){
        // Maps category keys to display labels; a key with no label is shown as the key itself.
        strings = DataBaseHelperStrings.getInstance(context).getSkitudeStrings(context, strings);
        ArrayList<String> llistaCategory=  new ArrayList<>();
        try {
            for (int i=0; i < categories.length(); i++){
                // Keys and labels are added in the same order, so spinner and key positions line
                // up.
                categoryKeys.add(categories.getString(i));
                String label = strings.get(categories.getString(i));
                llistaCategory.add(label != null ? label : categories.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.spinner_container).setVisibility(View.VISIBLE);
        TextView textCategory = (TextView) view.findViewById(R.id.text_category);
        String text = "Category: ";
        textCategory.setText(text);

        Spinner spinnerCategories = (Spinner)view.findViewById(R.id.spinner_category);

        ArrayAdapter<String> arrayAdapterACtivityType = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, llistaCategory);

        spinnerCategories.setAdapter(arrayAdapterACtivityType);
        spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selection can fire before setRankingsList has created the adapter, so it
                // does nothing until then.
                if (rankingsAdapter == null) {
                    return;
                }
                // Clears and refills in place; a category with no matching entry leaves the list
                // empty.
                rankingsAdapter.clear();
                JSONArray array = getRankingsListWithCategory(list, listArray, categories, i);
                //activate adapter
                if (array != null) {
                    for (int j=0; j < array.length(); j++){
                        rankingsAdapter.addItem(array.optJSONObject(j));
                    }
                }
                rankingsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * With no categories, reads "ranking" and "me" straight from the rankings object. Otherwise it
     * scans the array for the entry whose "category" equals the key at the spinner position.
     * Example: keys "a" and "b", position 1, gives the entry whose category is "b". The last match
     * wins, and with no match the result is null and "me" is left unchanged.
     */
    public JSONArray getRankingsListWithCategory(JSONObject list, JSONArray listArray, JSONArray categories, int spinnerCategoryPos){
        JSONArray rankingsList = null;
        // I have no categories
        if (categories == null) {
            rankingsList =  list.optJSONArray("ranking");
            me = list.optJSONObject("me");
        }
        else {
            if (listArray != null && listArray.length() > 0) {
                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject currentCategory = listArray.optJSONObject(i);
                    if (currentCategory.optString("category").equals(categoryKeys.get(spinnerCategoryPos))) {
                        rankingsList = currentCategory.optJSONArray("ranking");
                        me = currentCategory.optJSONObject("me");

                    }
                }
            }
        }

        return rankingsList;
    }

}
