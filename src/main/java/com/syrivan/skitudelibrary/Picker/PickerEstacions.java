/*
 * Lists the resorts of one country, passed in as "paisId", that match the current season mode. A
 * cursor loader over the Resorts_data table runs the query. Each row becomes a ResortProper
 * carrying its distance from the last known location. Tapping a resort while online stores it in
 * Globalvariables and shared preferences and unpacks two local databases in the background behind
 * a dialog fragment. It then clears the back stack, shows MenuEstacio and notifies the host
 * through OnResortSelectedListener. The loader starts only when the Resorts_data table exists, and
 * the view is built once and reused.
 */
package com.syrivan.skitudelibrary.Picker;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;

import java.util.ArrayList;

public class PickerEstacions extends SkitudeFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * The only loader id this fragment creates and handles.
	 */
	private static final int ESTACIO_PROPERA_ID = 1;
	
	private View view;
	
	/**
	 * Rebuilt on every load; click positions index into it because the adapter is built from the
	 * same list.
	 */
	private ArrayList<ResortProper> resorts;
	
	/**
	 * Captured once when the view is first built; null makes every resort's distance
	 * Integer.MAX_VALUE.
	 */
	Location loc;
	
	ListView myListViewestacions;

	// Container Activity must implement this interface
    public interface OnResortSelectedListener
    {
        public void onResortSelected();
    }
    
    OnResortSelectedListener mCallback;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        try {
            mCallback = (OnResortSelectedListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(view == null) {
			view = inflater.inflate(R.layout.listview_estacions, container, false);
			myListViewestacions = (ListView) view.findViewById(R.id.myListViewEstacions);
			// Without the Resorts_data table no loader starts, so the list never gets an adapter
			// or click listener.
			if(DataBaseHelperSkitudeData.getInstance(getActivity().getApplicationContext()).existTableInSkitudeData("Resorts_data")) {
				getLoaderManager().initLoader(ESTACIO_PROPERA_ID, null, this);
			}
			
			loc = Globalvariables.getmLastLocation();
			
			// The title depends on season mode, which defaults to "winter" here when unset.
			if(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter").equals("winter")) {
				activity.setTitle(R.string.LAB_RESORTS);
			} else {
				activity.setTitle(R.string.LAB_DESTINATIONS);
			}
		}

		return view;
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Only ESTACIO_PROPERA_ID fills in a query; any other id leaves this empty.
		String sqlStatement = "";

		DataBaseHelperSkitudeData myDbHelper = DataBaseHelperSkitudeData.getInstance(getActivity().getApplicationContext());

		switch (id) {
		case ESTACIO_PROPERA_ID:
			// For paisId 5 and season "summer" this builds SELECT * FROM Resorts_data WHERE
			// country_id=5 AND (timeofyear = 'always' OR timeofyear = 'summer' OR timeofyear IS
			// NULL) ORDER BY name ASC. With no saved season the default is "" here, so only
			// 'always' and NULL rows match.
			sqlStatement = "SELECT * FROM Resorts_data WHERE country_id=" + String.valueOf(getArguments().getInt("paisId") 
					+ " AND (timeofyear = 'always'" +
					" OR timeofyear = '" + SharedPreferencesHelper.getInstance(context).getString("seasonMode", "") + "'" +
					" OR timeofyear IS NULL)" +
					" ORDER BY name ASC");
			break;
		}

		// The loader runs the query off the main thread and hands the cursor to onLoadFinished.
		return new SQLiteCursorLoader(getActivity(), myDbHelper, sqlStatement ,null);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {

		int idResort, rainProb;
		double latResort, lonResort;
		String nomEstacio, state;
		// Declared outside the row loop, but column presence is the same for every row, so either
		// each resort gets its own avatar or all get null.
		String avatarResort = null;

		switch (loader.getId()) {

		case ESTACIO_PROPERA_ID:

			resorts = new ArrayList<ResortProper>();

			state = "";

			// An empty cursor leaves an empty list, and the adapter and listener are still set.
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				do {

					idResort= cursor.getInt(cursor.getColumnIndex("_id"));

					nomEstacio		= cursor.getString(cursor.getColumnIndex("name"));
					latResort 		= cursor.getDouble(cursor.getColumnIndex("lat"));
					lonResort 		= cursor.getDouble(cursor.getColumnIndex("lng"));

					int iAvatar 		= cursor.getColumnIndex("avatar"); // getColumnIndex return -1 if the specified column name does not exist
					if (iAvatar != -1){
						avatarResort = cursor.getString(iAvatar);
					}
					//Obtenim la distancia si existeix localització
					rainProb = (loc != null) ? (int) Utils.distanceBetween(latResort, lonResort, loc.getLatitude(), loc.getLongitude()) : Integer.MAX_VALUE;
					// State is always the empty string here.
					ResortProper resort = new ResortProper(getActivity(), idResort, nomEstacio, rainProb, state, latResort, lonResort);
					resort.setUrlAvatar(avatarResort);
					resorts.add(resort);

				} while(cursor.moveToNext());
			}

			//Creem i seteguem l'adapter
			ResortAdapter adapter = new ResortAdapter(getActivity(), resorts);    
			myListViewestacions.setAdapter(adapter);	

			//Listener de la ListView
			myListViewestacions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

					if (Utils.isInternetActive(getActivity()) ){

						ResortProper resortActual = resorts.get(position);
						final int idResort = resortActual.getId();
						Globalvariables.setIdResort(idResort);

						String nameResort = resortActual.getName();
						String avatarPhoto = resortActual.getUrlAvatar();
						Globalvariables.setAvatarResort_url(avatarPhoto);

						//Guardem els valors a les preferències
						SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(context).getEditor();
						editor.putInt("idLauncher", Globalvariables.getIdResort());
						editor.putString("resortLat", String.valueOf(resortActual.getLat()));
						editor.putString("resortLng", String.valueOf(resortActual.getLon()));
						editor.putString("nameResort", nameResort);
						editor.putString("resortAvatarUrl", Globalvariables.getAvatarResort_url());
						// Commit writes synchronously, so the values are on disk before the
						// databases are unpacked.
						editor.commit();

						new AsyncTask<Integer, Integer, Boolean>(){
							ProgressDialog dialogCarrega;
							
							@Override
							protected void onPreExecute() {
								// The library's own ProgressDialog, shown as a fragment through
								// mainFM under a tag.
								dialogCarrega = new ProgressDialog();
								dialogCarrega.show(mainFM,"fragment_edit_name");
							}

							@Override
							protected Boolean doInBackground(Integer... params) {
								//Creem les bases de dades locals
								Activity localActivity = getActivity();
								// If the fragment has detached during the work, unpacking is
								// skipped, yet true is still returned.
								if(localActivity != null) {
									Context c = localActivity.getApplicationContext();

									DataBaseHelperSkitudeRTDATA dbHelper = DataBaseHelperSkitudeRTDATA.getInstance(c);
									dbHelper.unzipDB(c);
									
									DataBaseHelperSkitudePois_Dynamic dbHelperPoiDynamic = DataBaseHelperSkitudePois_Dynamic.getInstance(c);
									dbHelperPoiDynamic.unzipDB(c);
								}
								
								return true;
							}

							@Override
							protected void onPostExecute(Boolean result){
								// Dismissing the dialog and navigating both happen only while the
								// fragment is active.
								if(isFragmentActive) {
									if(dialogCarrega!=null) {
										// State-loss-tolerant dismiss and commit let this run even
										// after the activity has saved its state.
										dialogCarrega.dismissAllowingStateLoss();
									}
									
									Toast toast = Toast.makeText(activity, R.string.MSG_DB_UPDATED, Toast.LENGTH_LONG);
									toast.show();
		
									//Go to the Menu Estacio
									clearBackStack();
									// The back stack was cleared first and MenuEstacio is not
									// added to it, so Back does not lead back to the pickers.
									MenuEstacio fragmentMenuEstacio = new MenuEstacio();
									FragmentTransaction ft = mainFM.beginTransaction();
									ft.replace(R.id.main_container, fragmentMenuEstacio, "fragmentMenuEstacio");
									ft.commitAllowingStateLoss();
		
									//Notify the container activity
									mCallback.onResortSelected();
								}
							}

						}.execute();

					} else {
						// Without a connection nothing is stored or unpacked.
						Toast.makeText(getActivity(), R.string.ERR_NO_INTERNET, Toast.LENGTH_SHORT).show();
					}

				}
			});

			break;

		}

	}

	/**
	 * No cursor reference is kept, because rows are copied into ResortProper objects in
	 * onLoadFinished, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

}
