/*
 * Shows an introduction page for challenges. A loader chain first reads which languages the pages
 * table offers and picks the device language or else the first one listed. It then loads the page
 * row for articleId in that language and shows its title and HTML body in a WebView. Both buttons
 * pop this fragment, and one of them also pushes a challenge list whose fragment type and
 * arguments depend on the app's package name. On view creation it stores in shared preferences
 * that this article was seen, keyed by articleId, so setArticleId must be called before the view
 * is created. A further loader id and background task join the user to every listed challenge with
 * a single HTTP request.
 */
package com.syrivan.skitudelibrary.Challenges;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeIntro extends SkitudeFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = "CHALLENGE_INTRO";

    /**
     * Loader ids. LANG_ID must deliver before PAGES_ID is started, because the pages query depends
     * on the chosen language.
     */
    private final static int LANG_ID = 1;
    private final static int PAGES_ID = 2;
    private final static int ALL_CHALLENGES_ID = 3;

    /**
     * Holds the latest loader; it is overwritten both when a loader is created and when one
     * delivers.
     */
    private SQLiteCursorLoader loader = null;
    private DataBaseHelperAppData skitudeAppData;
    /**
     * Stays null until the LANG_ID load delivers. It becomes "" when the pages table lists no
     * languages, and PAGES_ID then uses the language-less query.
     */
    private String lang = null;

    private String articleId;

    private String description;
    private String title;

    private View view;

    /**
     * Filled only by the ALL_CHALLENGES_ID result and read by JoinChallengeTask on a background
     * thread.
     */
    List<Integer> challengesIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.challenge_intro,container,false);

        getActivity().setTitle(R.string.LAB_CHALLENGES);
        skitudeAppData = DataBaseHelperAppData.getInstance(getActivity().getApplicationContext());
        // Loaders start only if the pages table exists; otherwise the WebView stays empty and the
        // title stays the generic challenges label.
        if (skitudeAppData.existTableInAppData("pages")) {
            getLoaderManager().initLoader(LANG_ID, null, this);
        }

        // Button to leave Intro and go to challenge list
        TextView closeButton = (TextView) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        // Button to leave Intro and go to challenge list
        TextView gotoChallengesButton = (TextView) view.findViewById(R.id.goto_challenges_button);
        gotoChallengesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the intro first, so going back from the list skips the intro and returns to
                // what was under it.
                popBackStack();
                FragmentTransaction ft = mainFM.beginTransaction();

                String packageName = ChallengeIntro.this.getActivity().getPackageName();
                // For these two package names, the tabbed list opens with idResort "0". Every
                // other package gets the plain list for the current global resort, titled with the
                // resort name stored in preferences.
                if (packageName.equals("com.syrivan.Skitude") || packageName.equals("com.syrivan.ChileEsqui")) {
                    Bundle challengeBundle = new Bundle();

                    Integer idResort = 0;
                    challengeBundle.putString("idResort",String.valueOf(idResort));
                    challengeBundle.putString("title", getString(R.string.LAB_CHALLENGES));
                    TabsChallenges fragmentChallenges = new TabsChallenges();
                    fragmentChallenges.setArguments(challengeBundle);
                    ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Bundle challengeBundle = new Bundle();
                    challengeBundle.putString("title", getString(R.string.LAB_CHALLENGES_TITLE)  + " "+ SharedPreferencesHelper.getInstance(context).getString("nameResort", ""));
                    challengeBundle.putString("userName", "");
                    challengeBundle.putString("idResort", String.valueOf(Globalvariables.getIdResort()));
                    challengeBundle.putString("screenName", "Gamification - Challenge List");
                    Challenges fragmentChallenges = new Challenges();
                    fragmentChallenges.setArguments(challengeBundle);
                    ft.replace(R.id.main_container, fragmentChallenges, "fragmentChallenges");
                    ft.addToBackStack(null);
                    ft.commit();
                }
             }
        });

        // Runs every time the view is created. commit() writes synchronously on the UI thread.
        updateSharePreferences();

        return view;
    }

    private void updateSharePreferences() {
        SharedPreferences.Editor prefEditor = SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getEditor();
        prefEditor.putBoolean(articleId, true);
        prefEditor.commit();
    }

    /**
     * Collects id_challenge from each row in cursor order; an empty cursor gives an empty list.
     * The count check is needed because the do-while reads a row before moveToNext is tested.
     */
    private List<Integer> consultarChallenges(Cursor cursor){
        List<Integer> allChallengesIds = new ArrayList<Integer>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                int id = cursor.getInt(cursor.getColumnIndex("id_challenge"));
                allChallengesIds.add(id);
            }while (cursor.moveToNext());
        }

        return allChallengesIds;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String query;
        switch (id){
            case LANG_ID:
                query = QueryHelper.getSkitudePagesLangQuery();
                loader = new SQLiteCursorLoader(getActivity(),
                        this.skitudeAppData, query, null);
                break;
            case PAGES_ID:
                // An empty language from getLang falls back to the query without a language
                // filter.
                if(lang != null && !lang.isEmpty()){
                    query = QueryHelper.getSkitudePagesDataWithLangQuery(articleId, lang);
                }else{
                    query = QueryHelper.getSkitudePagesDataQuery(articleId);
                }
                loader = new SQLiteCursorLoader(getActivity(),
                        this.skitudeAppData, query, null);
                break;
            case ALL_CHALLENGES_ID:
                query = QueryHelper.getChallengesNotClosedQuery();
                loader = new SQLiteCursorLoader(getActivity(),
                        this.skitudeAppData, query, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.loader = (SQLiteCursorLoader) loader;

        switch (loader.getId()) {
            case LANG_ID:
                lang = getLang(cursor);
                // PAGES_ID is started only here, once lang is known. initLoader reuses an existing
                // loader with the same id instead of rebuilding its query.
                getLoaderManager().initLoader(PAGES_ID, null, this);
                break;
            case PAGES_ID:
                // Only the first row is used. With no rows, title and description keep their
                // earlier values, so on a first load nothing changes.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    title = cursor.getString(cursor.getColumnIndex("titol"));
                    description = cursor.getString(cursor.getColumnIndex("descripcio"));
                }

                if (title != null && !title.isEmpty()) {
                    getActivity().setTitle(title);
                }
                if(description != null && !description.isEmpty()){
                    setWebView();
                }
                break;
            case ALL_CHALLENGES_ID:
                // Falls into the default case after starting the task, which just breaks.
                challengesIds = consultarChallenges(cursor);
                new JoinChallengeTask().execute();
            default:
                break;
        }

    }

    /**
     * Wide viewport plus overview mode fit a wide page to the screen width; pinch zoom is on while
     * the on-screen zoom buttons stay hidden.
     */
    private void setWebView() {
        //Search for the WebView by Id.
        WebView webview = (WebView) view.findViewById(R.id.webView);

        //WebSettings, a class contains methods to manage WebView state.
        WebSettings webSettings = webview.getSettings();

        //Enable JavaScript, overview mode and zoom
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Any link tapped inside the page is handed to an ACTION_VIEW intent; returning true keeps
        // the WebView from navigating itself.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        });
        //Show the page content in the WebView.
        webview.loadData(description, "text/html; charset=UTF-8", null);
    }

    /**
     * Must be called before the view is created, since the seen-flag and the pages query both read
     * articleId.
     */
    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Prefers the device language when the pages offer it, else the first language listed, else
     * "". Example: rows ca, es, en with device "en" give "en"; with device "fr" they give "ca"; no
     * rows give "".
     */
    private String getLang(Cursor cursor){
        List<String> langArray = new ArrayList<String>();
        String language;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                String idioma = cursor.getString(cursor.getColumnIndex("idioma"));
                langArray.add(idioma);
            }while (cursor.moveToNext());
        }

        if (langArray.contains(Utils.getLang(getActivity()))) {
            language = Utils.getLang(getActivity());
        } else {
            if(langArray.size() > 0){
                language = (langArray.get(0));
            }else{
                language = "";
            }
        }

        return language;
    }

    /**
     * Sends one POST with the username, a comma-separated list of challenge ids and the join
     * action. It returns true only when the reply's "result" is "success"; a null reply, a missing
     * key or "fail" all give false.
     */
    protected boolean joinChallenge(String userName, final String challengeID, String actionString, Context context)
            throws JSONException {

        boolean result = false;

        // Crea els valors entrants de l'usuari
        ContentValues params = new ContentValues();
        params.put("username", userName);
        params.put("challenge_id", challengeID);
        params.put("action", "join");

        // Fa la petició d'unir-se als reptes a través de HTTP POST.
        JSONObject jsonJoinChallenge = HTTPFunctions.makePostUrlRequestJsonObject("https://data.challenges.example/challenges/inputChallenges.php?", params, context);

        if (jsonJoinChallenge != null) {
            String response = "";

            try {
                // A missing "result" key is caught here, leaving "" so neither branch below
                // matches.
                response = jsonJoinChallenge.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (response.equals("success")) {
                result = true;
                Log.i(TAG, "JSON response is SUCCESS");
            } else if (response.equals("fail")) {
                Log.i(TAG, "JSON response is FAIL");
            }

        }

        return result;
    }

    /**
     * Runs the network call off the UI thread and shows the toast back on it.
     */
    class JoinChallengeTask extends AsyncTask<Void, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Activity a = getActivity();
            boolean result = false;
            // Returns false with no request when the fragment is detached or there is nothing to
            // join.
            if (a != null && challengesIds != null && !challengesIds.isEmpty()) {
                SharedPreferencesHelper prefs = SharedPreferencesHelper
                        .getInstance(context);
                String username = prefs.getString("username", "");

                try {
                    // List.toString gives "[12, 15, 20]", and stripping brackets and spaces leaves
                    // "12,15,20" for one request.
                    String challengesList = challengesIds.toString().replace("[", "").replace("]","").replace(" ", "");
                    result = joinChallenge(username, challengesList, "join", a.getApplicationContext());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // Failure is silent; only a success shows the toast.
            if (success) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.LAB_CHALLENGE_ALL_JOINED_ALERT, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
