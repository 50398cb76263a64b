/*
 * Shows the current resort's routes in a RecyclerView, filtered by activity type, difficulty and
 * duration flags kept in the default SharedPreferences. onCreate resets every flag to true and,
 * when the arguments carry a type, narrows the type flags to that one; onCreateView then starts or
 * restarts the cursor loader that onCreateLoader builds. onLoadFinished turns each row into an
 * ItemRoute and keeps only rows whose type, difficulty and duration keys read true. While doing so
 * it records which types and difficulties occur in the data, and those flags are handed to
 * RoutesFilter when the filter menu item is chosen.
 */
package com.syrivan.skitudelibrary.Routes;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;

import java.util.ArrayList;
import java.util.List;

public class RoutesList extends SkitudeFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "RecyclerViewFragment";
    /**
     * Loader id used to look up, init and restart the route loader; all three calls must use the
     * same value.
     */
    private static final int ROUTE_ID = 1;
    protected RecyclerView mRecyclerView;
    protected RoutessAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    private View view;
    /**
     * Each flag turns true once a loaded row has the matching type or difficulty. Nothing in this
     * class sets them back to false, so across reloads they only grow. They tell RoutesFilter
     * which options exist in the data.
     */
    boolean walkingEnabled, cyclingEnabled, MtbEnabled, runningEnabled,lowEnabled, MediumEnabled, HardEnabled, VeryHardEnabled,
            undefinedDifficultyEnabled;
    /**
     * Filter keys are the raw type and difficulty strings and the bucket names from
     * getTimeInterval, so they must match the values stored in the Route table exactly, including
     * the space in "very hard".
     */
    SharedPreferences sharedPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Send Screen Name to Analytics
        sendScreenNameToAnalytics("Data - Routes List");

        //set Shared preference to handle the filters
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // set to true all preferences for routes list
        SharedPreferences.Editor editor = sharedPref.edit();
        // Resetting here means each new fragment instance starts with nothing filtered out;
        // onLoadFinished also reads with a default of true, so a missing key passes too.
        editor.putBoolean("walking", true);
        editor.putBoolean("cycling", true);
        editor.putBoolean("btt", true);
        editor.putBoolean("running", true);

        editor.putBoolean("lessThan2",true);
        editor.putBoolean("between2And4",true);
        editor.putBoolean("between4And8",true);
        editor.putBoolean("moreThan8",true);
        editor.putBoolean("undefinedDuration",true);

        editor.putBoolean("low", true);
        editor.putBoolean("medium", true);
        editor.putBoolean("hard", true);
        editor.putBoolean("very hard", true);
        editor.putBoolean("undefinedDifficulty", true);
        editor.commit();

        // If a route type is passed in the arguments, show only routes of that type
        Bundle args = getArguments();
        // Runs after the reset above so that the narrowed type flags are not overwritten by it.
        if (args != null ) {
            if (args.getString("type")!=null && !args.getString("type").isEmpty()) {
                setListFilterWithType(args.getString("type"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.routes_list, container, false);
        view.setTag(TAG);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(mLayoutManager);

        getActivity().setTitle(R.string.LAB_RUTES);

        // The loader is only created when the Route table exists; without it onLoadFinished never
        // runs and the list gets no adapter.
        if (DataBaseHelperSkitudePois_Dynamic.getInstance(getActivity()).existTableInSkitudePoisDynamic("Route")) {
            Loader loader = getLoaderManager().getLoader(ROUTE_ID);
            // When a loader with this id is already started, for example when the view is rebuilt
            // after returning from RoutesFilter, restarting re-runs the query so onLoadFinished
            // reads the changed filter flags; initLoader would just redeliver the old cursor.
            if (loader != null && loader.isStarted()) {
                getLoaderManager().restartLoader(ROUTE_ID, null, this);
            } else {
                getLoaderManager().initLoader(ROUTE_ID, null, this);
            }
        }

        return view;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        DataBaseHelperSkitudePois_Dynamic dbpois = DataBaseHelperSkitudePois_Dynamic.getInstance(getActivity());

        // Keeps rows with a page_id, the current resort id and a timeofyear of "always", null or
        // the stored season mode, which defaults to "summer". The resort id is concatenated into
        // the SQL while the season is bound as a parameter. Sorting by type groups routes of one
        // kind together in the list.
        SQLiteCursorLoader loader = new SQLiteCursorLoader(
                getActivity(), dbpois,
                "SELECT * FROM Route WHERE page_id NOT NULL AND resort_id = " + Globalvariables.getIdResort()
                        + " AND (timeofyear = 'always' OR timeofyear = ?"
                        + " OR timeofyear IS NULL) ORDER BY type",
                new String[]{SharedPreferencesHelper.getInstance(context).getString("seasonMode", "summer")});

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<ItemRoute> routeList = new ArrayList<ItemRoute>();
        // Filtering happens here in memory rather than in SQL, so each reload re-applies the
        // current flags to the full result.
        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            do {
                    String routeId = cursor.getString(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String ref = cursor.getString(cursor.getColumnIndex("page_id"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String difficulty = cursor.getString(cursor.getColumnIndex("difficulty"));
                    String length = cursor.getString(cursor.getColumnIndex("length"));
                    String time, tempsEnHores = null, timeString;
                    // The time column is treated as minutes. Null, "0" or empty count as
                    // undefined: the shown values become "-" and the bucket comes from
                    // getTimeInterval(-1), i.e. "undefinedDuration".
                    if (cursor.getString(cursor.getColumnIndex("time")) != null && !cursor.getString(cursor.getColumnIndex("time")).equals("0") &&
                            !cursor.getString(cursor.getColumnIndex("time")).isEmpty()) {
                        int temps = cursor.getInt(cursor.getColumnIndex("time"));
                        // Example: 150 minutes gives the bucket "between2And4", which is then used
                        // as a preference key below.
                        timeString = getTimeInterval(temps);
                        tempsEnHores = DateAndTimeHelper.getTimeInHoursFromMinutes(temps);
                        time = cursor.getString(cursor.getColumnIndex("time"));
                    } else {
                        time = "-";
                        timeString = getTimeInterval(-1);
                        tempsEnHores = "-";
                    }
                    if (length != null) {
                        // The length text must parse as an integer; it is widened to a double only
                        // for formatting.
                        int distancia = Integer.parseInt(length);
                        length = UnitConverter.getMetersAndKilometersFromDistance
                                (Double.valueOf(distancia));
                    } else {
                        length = getString(R.string.LAB_UNDEFINED);
                    }

                    // Availability flags are updated for every row before the filter test, so
                    // RoutesFilter still offers options whose routes are currently hidden.
                    setTypeFilters(type);
                    if (difficulty!= null){
                        // "low-medium" becomes "low" and "medium-hard" becomes "medium", so such
                        // routes are filtered and shown under the simpler level.
                        difficulty = setDifficultyFilters(difficulty);
                    }

                    // A difficulty that has no stored key falls back to the "undefinedDifficulty"
                    // flag, while an unknown type key simply reads true. Example: a cycling route
                    // of 300 minutes rated "hard" is kept only if "cycling", "hard" and
                    // "between4And8" are all true.
                    if(sharedPref.getBoolean(type, true) && sharedPref.getBoolean(sharedPref.contains(difficulty) ? difficulty : "undefinedDifficulty", true)
                            && sharedPref.getBoolean(timeString, true)){

                    ItemRoute routeItem = new ItemRoute(
                            routeId,
                            ref,
                            name,
                            difficulty, time,
                            type,
                            tempsEnHores,
                            length
                    );
                    routeList.add(routeItem);
                    }
            } while (cursor.moveToNext());

            // A new adapter is built on every load, replacing whatever list was shown before.
            mAdapter = new RoutessAdapter(getActivity(), routeList);
            mRecyclerView.setAdapter(mAdapter);

            // show a text that indicate there are no routes
            TextView placeholder = (TextView) view.findViewById(R.id.placeholder_text);
            // The placeholder appears when rows were loaded but every one was filtered out.
            if (routeList.size()==0) {
                placeholder.setText(getString(R.string.LAB_PLACEHOLDER_NO_ROUTES));
                placeholder.setVisibility(View.VISIBLE);
            } else {
                placeholder.setText("");
                placeholder.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.routes_filter, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // R.id values are not constant in a library module, so no switch here
        if (item.getItemId() == R.id.routes_filter) {

                RoutesFilter fragmentRoutesFilter;
                Bundle bundle = new Bundle();
                // Only the availability flags are passed; duration buckets are not, since no flags
                // track which of them occur.
                bundle.putBoolean("walkingEnabled",walkingEnabled);
                bundle.putBoolean("cyclingEnabled",cyclingEnabled);
                bundle.putBoolean("MtbEnabled",MtbEnabled);
                bundle.putBoolean("runningEnabled",runningEnabled);

                bundle.putBoolean("lowEnabled",lowEnabled);
                bundle.putBoolean("MediumEnabled",MediumEnabled);
                bundle.putBoolean("HardEnabled",HardEnabled);
                bundle.putBoolean("VeryHardEnabled",VeryHardEnabled);
                bundle.putBoolean("undefinedDifficultyEnabled",undefinedDifficultyEnabled);

                fragmentRoutesFilter = new RoutesFilter();
                fragmentRoutesFilter.setArguments(bundle);

                mainFM.beginTransaction().replace(R.id.main_container,
                        fragmentRoutesFilter).addToBackStack(null).commit();
                consumed = true;
        } else {
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * A type other than the four listed leaves every flag unchanged.
     */
    public void setTypeFilters (String type){
        if (type.equals("walking")){
            walkingEnabled = true;
        }else if (type.equals("cycling") ){
            cyclingEnabled = true;
        }else if(type.equals("btt") ){
            MtbEnabled = true;
        }else if(type.equals("running") ){
            runningEnabled = true;
        }
    }

    /**
     * Returns the key used for filtering and display. Any value not matched below, such as an
     * unrecognised label, is returned unchanged but marks undefinedDifficultyEnabled.
     */
    public String setDifficultyFilters (String difficulty){
        if (difficulty.equals("low") ){
            lowEnabled = true;
        }else if(difficulty.equals("low-medium") ){
            lowEnabled = true;
            difficulty = "low";
        }else if(difficulty.equals("medium") ){
            MediumEnabled = true;
        }else if(difficulty.equals("medium-hard") ){
            MediumEnabled = true;
            difficulty = "medium";
        }else if(difficulty.equals("hard") ){
            HardEnabled = true;
        }else if(difficulty.equals("very hard") ){
            VeryHardEnabled = true;
        }else {
            undefinedDifficultyEnabled = true;
        }
        return difficulty;
    }

    /**
     * Buckets minutes into preference keys: -1 gives undefinedDuration, under 120 gives lessThan2,
     * 120–239 gives between2And4, 240–479 gives between4And8, and 480 or more gives moreThan8.
     * Other negative values land in lessThan2.
     */
    String getTimeInterval(int time) {

        if (time == -1) {
            return "undefinedDuration";
        } else if (time < 120) {
            return "lessThan2";
        } else if (time>=120 && time<240) {
            return "between2And4";
        } else if (time >=240 && time<480  ){
            return "between4And8";
        } else {
            return "moreThan8";}
    }

    /**
     * Only the four type flags change; difficulty and duration flags keep the values set in
     * onCreate. Any other type string leaves all four flags as they were.
     */
    public void setListFilterWithType(String type){
        if ( type.equals("btt") ){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("walking", false);
            editor.putBoolean("cycling", false);
            editor.putBoolean("btt", true);
            editor.putBoolean("running", false);
            editor.commit();
        }else if (type.equals("cycling")){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("walking", false);
            editor.putBoolean("cycling",true);
            editor.putBoolean("btt", false);
            editor.putBoolean("running", false);
            editor.commit();
        }else if (type.equals("walking")){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("walking", true);
            editor.putBoolean("cycling", false);
            editor.putBoolean("btt", false);
            editor.putBoolean("running", false);
            editor.commit();
        }else{
            if (type.equals("running")){
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("walking", false);
                editor.putBoolean("cycling", false);
                editor.putBoolean("btt", false);
                editor.putBoolean("running", true);
                editor.commit();
            }
        }
    }

}
