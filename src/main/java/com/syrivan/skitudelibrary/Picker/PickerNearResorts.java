/*
 * Lists a capped number of resorts from the resort data helper and opens the one the user taps.
 * onCreate builds the list once: it sorts the list returned by clone with ResortProperComparator
 * and keeps at most the first NUM_ESTACIONS_PROPERES entries. onCreateView inflates the layout and
 * reports the screen name only the first time, then binds the list. A tap saves the chosen resort
 * to Globalvariables and shared preferences, unzips two resort databases on a background thread,
 * then replaces the screen with MenuEstacio and notifies the host activity.
 */
package com.syrivan.skitudelibrary.Picker;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment pel llistat de resorts mes propers
 *
 */
public class PickerNearResorts extends SkitudeFragment{

	/**
	 * Caps the list length: 25 sorted resorts are cut to the first 10, while 6 are kept as they
	 * are.
	 */
	private static final int NUM_ESTACIONS_PROPERES = 10;
	private List<ResortProper> resortsMesPropers;
	private View view;
	Resources res;

	// Container Activity ha de implementar aquesta interface pero sino donarem un error
	public interface OnNearResortSelectedListener {
		public void onNearResortSelected();
	}

	/**
	 * Set in onAttach and invoked only after the chosen resort's databases are unzipped and
	 * MenuEstacio has been committed.
	 */
	OnNearResortSelectedListener mCallback;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Aixo ens asegura que la nostra activity hostal implementa la interface
		try {
			// The rethrow makes attaching fail for a host that does not implement the listener, so
			// mCallback is non-null afterwards.
			mCallback = (OnNearResortSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();

        // Obtenim una copia del llistat d'estacions
        resortsMesPropers = new ArrayList<>();
        // The list order comes entirely from ResortProperComparator, applied to the list returned
        // by clone.
        resortsMesPropers = (List<ResortProper>) DataBaseHelperSkitudeData.getInstance(activity).getResorts().clone();

        Collections.sort(resortsMesPropers, new ResortProperComparator());

        // subList keeps positions 0 to 9 of the sorted list as a view of it. After this point the
        // list is only read.
        if (resortsMesPropers != null && resortsMesPropers.size() > NUM_ESTACIONS_PROPERES)
            resortsMesPropers = resortsMesPropers.subList(0, NUM_ESTACIONS_PROPERES);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The screen name is sent and the list is bound only when the layout is first inflated; a
		// returning fragment reuses the cached view.
		if (view == null) {
			// Carreguem el layout del fragment
			view = inflater.inflate(R.layout.picker_near_resorts, container, false);

            //Enviem el nom de la pantalla a analytics
            String screenName = "Selector - Resort Explorer Nearest";
            sendScreenNameToAnalytics(screenName);

            setEstacionsProperesInterface();
		}
		
		return view;
	}

    /**
     * view must already be inflated. The adapter and the click handler share resortsMesPropers, so
     * a tapped position indexes the same entry.
     */
    private void setEstacionsProperesInterface() {

        ListView myListViewEstacions = (ListView) view.findViewById(R.id.listViewNearestResorts);
        myListViewEstacions.setAdapter(new ResortAdapter(getActivity(), resortsMesPropers));
        myListViewEstacions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {

                // Without a connection nothing is stored, and only an error toast is shown.
                if (Utils.isInternetActive(getActivity())) {

                    //Obtenim id de resort seleccionat
                    int idresort = resortsMesPropers.get(position).getId();
                    String nameResort = resortsMesPropers.get(position).getName();
                    String avatarPhoto = resortsMesPropers.get(position).getUrlAvatar();

                    Globalvariables.setIdResort(idresort);
                    Globalvariables.setAvatarResort_url(avatarPhoto);

                    SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
                    SharedPreferences.Editor myPrefsResort = sharedPreferencesHelper.getEditor();
                    myPrefsResort.putInt("idLauncher", Globalvariables
                            .getIdResort());
                    myPrefsResort.putString("nameResort",nameResort);
                    myPrefsResort.putString("resortAvatarUrl", Globalvariables.getAvatarResort_url());
                    // commit writes the selection synchronously, before the unzip task starts.
                    myPrefsResort.commit();

                    // Descomprimim les bases de dades del resort seleccionat
                    // en una asynctask
                    new AsyncTask<Integer, Integer, Boolean>() {
                        ProgressDialog dialogCarrega;

                        @Override
                        protected void onPreExecute() {
                            dialogCarrega = new ProgressDialog();
                            dialogCarrega.show(mainFM, "fragment_edit_name");
                        }

                        @Override
                        protected Boolean doInBackground(Integer... params) {

                            // Here Pois_Dynamic is unzipped before RTDATA, and the task returns
                            // true unconditionally.
                            Context context = activity.getApplicationContext();

                            // Obtenim les dades d'interes de la skitude database
                            DataBaseHelperSkitudePois_Dynamic myDbHelperPois = DataBaseHelperSkitudePois_Dynamic.getInstance(context);
                            myDbHelperPois.unzipDB(context);

                            // Obtenim la Skitude DataBase
                            DataBaseHelperSkitudeRTDATA myDbHelper = DataBaseHelperSkitudeRTDATA.getInstance(context);
                            myDbHelper.unzipDB(context);

                            return true;

                        }

                        @Override
                        protected void onPostExecute(Boolean result) {

                            // Dismisses the progress dialog, then skips the remaining UI work if the
                            // fragment is no longer active when unzipping ends.
                            if (dialogCarrega != null && dialogCarrega.isAdded())
                                dialogCarrega.dismissAllowingStateLoss();
                            if (isFragmentActive) {
                                Toast.makeText(getActivity(),
                                        R.string.MSG_DB_UPDATED,
                                        Toast.LENGTH_LONG).show();

                                // Buidem el back stack
                                clearBackStack();

                                // Ens enviem al menu del estacio
                                MenuEstacio fragmentMenuEstacio = new MenuEstacio();
                                // The back stack has just been cleared and this replacement is not
                                // added to it, so no picker entry remains beneath MenuEstacio.
                                FragmentTransaction ft = mainFM
                                        .beginTransaction(); // Creem
                                // la
                                // transaccio

                                ft.replace(R.id.main_container, fragmentMenuEstacio,
                                        "fragmentMenuEstacio");
                                ft.commit();

                                // faig un callback a l'activity
                                mCallback.onNearResortSelected();
                            }


                        }
                    }.execute();
                } else
                    Toast.makeText(getActivity(),
                            R.string.ERR_NO_INTERNET, Toast.LENGTH_SHORT)
                            .show();

            }
        });
    }

}
