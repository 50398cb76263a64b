/*
 * Shows a list of countries for the current season mode plus a search box over all resorts, and
 * leads the user either to a country's resort list or straight to a chosen resort. Tapping a
 * country pushes a PickerEstacions fragment onto the back stack, passing the country id under
 * "paisId". Picking a searched resort while online stores it in Globalvariables and shared
 * preferences, unpacks two local databases on a background thread behind a progress dialog, then
 * clears the back stack, shows MenuEstacio and notifies the host activity. The view and its data
 * are built once and reused on later onCreateView calls.
 */
package com.syrivan.skitudelibrary.Picker;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.Utils;

import java.util.ArrayList;

public class PickerCountries extends SkitudeFragment {
	
	/**
	 * Kept across onCreateView calls, so returning from the back stack reuses the same list and
	 * search box instead of querying the database again.
	 */
	private View view;
	
	/**
	 * Same order as the list adapter's array, so a clicked position indexes straight into this
	 * list.
	 */
	private ArrayList<ItemPicker> pickerArrayList;
	
	AutoCompleteTextView autoCompleteSearchView;
	
	// Container Activity must implement this interface
    public interface OnResortSearchedListener
    {
        /**
         * Fired only after the searched resort's databases are unpacked and MenuEstacio has
         * replaced this fragment.
         */
        public void onResortSearched();
    }
    
    OnResortSearchedListener mCallback;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        try {
            // Casting at attach time makes a host without the interface fail immediately rather
            // than when the callback is first needed.
            mCallback = (OnResortSearchedListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendScreenNameToAnalytics("Selector - Resort Explorer Country");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.picker_countries, container, false);
			// Season mode falls back to "winter" when the preference has never been written.
			pickerArrayList = DataBaseHelperSkitudeData.getInstance(activity).getCountries(SharedPreferencesHelper.getInstance(context).getString("seasonMode", "winter"), activity);
			setEstacionsPaisosInterface();
			configureAutoCompleteSearch();
		}
		return view;
	}
	
	private void setEstacionsPaisosInterface() {
		ListView myListViewCountries =  (ListView) view.findViewById(R.id.listViewCountries);
		// When the query returns null no adapter is set and the list stays empty, but the click
		// listener below is still attached.
		if (pickerArrayList != null) {
			//Create and set the adapter
			myListViewCountries.setAdapter(new ItemPickerAdapter(getActivity(), R.layout.list_item_mycountry, pickerArrayList.toArray(new ItemPicker[0])));
		}
		//Listener
		myListViewCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		       	 ItemPicker pickerActual = pickerArrayList.get(position);
		       	 int idPais = pickerActual.getId();
		       	 Bundle bun = new Bundle();
		       	 // PickerEstacions reads this "paisId" key in onCreateLoader to filter its resorts
		       	 // by country.
		       	 bun.putInt("paisId", idPais);
		         PickerEstacions fragmentPickerEstacions = new PickerEstacions();
		         fragmentPickerEstacions.setArguments(bun);
		         FragmentTransaction ft = mainFM.beginTransaction();
		         ft.replace(R.id.main_container, fragmentPickerEstacions, "fragmentPickerEstacions");
		         // Added to the back stack so Back returns to this country list.
		         ft.addToBackStack(null);
			     ft.commit();
		        }
		    });
	}
	
	private void configureAutoCompleteSearch() {
		autoCompleteSearchView = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteResort);
		
		// Suggestions come from every resort, not only those of one country or season.
		AutoCompleteAdapter adapter = new AutoCompleteAdapter(getActivity(), R.layout.list_item_autocomplete_picker, DataBaseHelperSkitudeData.getInstance(activity).getResorts());
		autoCompleteSearchView.setAdapter(adapter);
		
		autoCompleteSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				
				// Offline, only a short toast is shown and nothing is stored or switched.
				if(Utils.isInternetActive(getActivity())){
					
					ResortProper resortProper = (ResortProper) adapterView.getItemAtPosition(pos);
					
					Globalvariables.setIdResort(resortProper.getId());
					Globalvariables.setAvatarResort_url(resortProper.getUrlAvatar());

					// These keys hold the chosen resort for later runs; latitude and longitude are
					// saved as strings.
					SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(context).getEditor();
					editor.putInt("idLauncher", Globalvariables.getIdResort());
					editor.putString("resortLat", String.valueOf(resortProper.getLat()));
					editor.putString("resortLng", String.valueOf(resortProper.getLon()));
					editor.putString("nameResort", resortProper.getName());
					editor.putString("resortAvatarUrl", Globalvariables.getAvatarResort_url());
					editor.apply();

					new AsyncTask<Integer, Integer, Boolean>(){
						
						ProgressDialog dialogCarrega;
						
						@Override
						protected void onPreExecute() {
							dialogCarrega = new ProgressDialog(activity);
							dialogCarrega.setIndeterminate(true);
							dialogCarrega.show();
						}
						
						@Override
						protected Boolean doInBackground(Integer... params) {
							//Creem les bases de dades locals
							DataBaseHelperSkitudeRTDATA dbHelper = DataBaseHelperSkitudeRTDATA.getInstance(activity);
							// Both databases are unpacked before the menu is shown, off the main
							// thread, while the dialog blocks the screen.
							dbHelper.unzipDB(activity);
							
							DataBaseHelperSkitudePois_Dynamic dbHelperPoiDynamic = DataBaseHelperSkitudePois_Dynamic.getInstance(activity);
							dbHelperPoiDynamic.unzipDB(activity);
							
							return true;
						}
						
						@Override
						protected void onPostExecute(Boolean result){
							if(dialogCarrega!=null && dialogCarrega.isShowing()) {
								// Dismissing can throw IllegalArgumentException when the dialog's
								// window has already gone with the activity.
								try {
									dialogCarrega.dismiss();
								} catch (IllegalArgumentException e) {
									// The dialog window already went away with its activity.
								}
							}
							// The dialog is dismissed in every case, but the navigation below runs
							// only while the fragment is still active.
							if(isFragmentActive) {
								if(autoCompleteSearchView!=null) {
									// Hide keyboard
									InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(autoCompleteSearchView.getWindowToken(), 0);
								}
								Toast.makeText(getActivity(), R.string.MSG_DB_UPDATED, Toast.LENGTH_LONG).show();

								//Go to the Menu Estacio
								clearBackStack();
								// The back stack was cleared first and MenuEstacio is not added to
								// it, so Back does not return to the picker screens.
								MenuEstacio fragmentMenuEstacio = new MenuEstacio();
								FragmentTransaction ft = mainFM.beginTransaction();
								ft.replace(R.id.main_container, fragmentMenuEstacio, "fragmentMenuEstacio");
								ft.commit();

								//Notify the container activity
								mCallback.onResortSearched();
							}
						}
					}.execute();

				} else {
					// Nothing is selected without a connection.
					Toast.makeText(getActivity(), R.string.ERR_NO_INTERNET, Toast.LENGTH_SHORT).show();
				}
			}

		});
	}
	
}
