/*
 * Fragment that runs two loaders in sequence against the app database: the first lists the page
 * languages and picks one, the second fetches the page for the reference argument in that language
 * and renders its HTML in a WebView. The view and the loader chain are created once; the title
 * comes from the arguments or, when that is empty, from the page row.
 */
package com.syrivan.skitudelibrary.Page;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.Utils;

/**
 * Offline article: the "pages" row of the app database whose referencia is the "reference"
 * argument, in the app language when the table has it, otherwise in the first language found.
 */
public class Page extends SkitudeFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LANG_ID = 0;
    private static final int PAGE_ID = 1;

    private View view;
    private String title;
    private String reference;
    /**
     * Empty until the language loader picks one; while empty, the page query omits the language.
     */
    private String lang = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // bundle.
        title = args.getString("title", "");
        reference = args.getString("reference", "");
        String screenName = args.getString("screenName");
        if (screenName != null && !screenName.isEmpty()) {
            sendScreenNameToAnalytics(screenName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.webview_general, container, false);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            // Without a pages table no loader starts and the WebView stays blank.
            if (DataBaseHelperAppData.getInstance(activity).existTableInAppData("pages")) {
                getLoaderManager().initLoader(LANG_ID, null, this);
            }
        }
        activity.setTitle(title);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String query;
        if (id == LANG_ID) {
            query = QueryHelper.getPagesLangQuery();
        } else if (lang.isEmpty()) {
            query = QueryHelper.getPagesDataQuery(reference);
        } else {
            query = QueryHelper.getPagesDataWithLangQuery(reference, lang);
        }
        return new SQLiteCursorLoader(activity, DataBaseHelperAppData.getInstance(activity), query, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LANG_ID) {
            String appLang = Utils.getLang(activity);
            // The first non-null language is taken, then replaced only by one equal to the app
            // language; e.g. rows es, en, ca with app language en end at en, and with app language
            // de stay at es.
            while (cursor.moveToNext()) {
                String idioma = cursor.getString(cursor.getColumnIndex("idioma"));
                if (idioma != null && (lang.isEmpty() || appLang.equals(idioma))) {
                    lang = idioma;
                }
            }
            // Started only after the language is known, because onCreateLoader builds the page
            // query from lang.
            getLoaderManager().initLoader(PAGE_ID, null, this);
        } else if (cursor.moveToFirst()) {
            String titol = cursor.getString(cursor.getColumnIndex("titol"));
            // isAdded skips the title when the fragment is no longer attached to its activity.
            if (title.isEmpty() && titol != null && isAdded()) {
                activity.setTitle(titol);
            }
            String descripcio = cursor.getString(cursor.getColumnIndex("descripcio"));
            ((WebView) view.findViewById(R.id.webView)).loadDataWithBaseURL(null, descripcio, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
