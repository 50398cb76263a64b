/*
 * Shows the signed-in user's favourite resorts and lets them open one. On first view creation it
 * posts the Base64-encoded username from the fragment arguments to a favourites endpoint. A
 * "success" reply holds a comma-separated id list, which is turned into a quoted SQL list in
 * favouriteIds. onCreateLoader reads that field, so it must be filled before the RESORT_DATA_ID
 * loader starts, and the loader's rows become ResortProper items in a ListView. Tapping an item
 * stores the choice, unzips two resort databases off the main thread, shows MenuEstacio and
 * notifies the host activity; empty results and request errors show a placeholder instead.
 */
package com.syrivan.skitudelibrary.Picker;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperFavResorts;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyRequestHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment que carrega els resorts favorits de l'usuari
 *
 */
public class PickerFavs extends SkitudeFragment implements LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Loader ids: FAVS_ID reads favourite ids from the local favourites database, and
	 * RESORT_DATA_ID reads the resort rows whose _id is in favouriteIds.
	 */
	private static final int FAVS_ID = 1 ;
	private static final int RESORT_DATA_ID = 2;
    private ArrayList<ResortProper> resorts;
	private View view;
	/**
	 * Holds quoted, comma-joined ids such as "'12','7','30'" and is spliced directly into the IN
	 * clause of the resort query. An empty value means no ids have been collected yet, which is
	 * what the code tests before starting the resort loader.
	 */
	private String favouriteIds ="";
	/**
	 * Holds the fragment arguments captured in onCreate. getFavouriteResorts reads "username" from
	 * it, so the fragment must be created with arguments that hold that key.
	 */
	private Bundle bundle;

	// Container Activity ha de implementar aquesta interface pero sino donarem un error
	public interface OnFavResortSelectedListener {
		public void onFavResortSelected();
	}

	/**
	 * Set in onAttach from the host activity and called only after a favourite resort has been
	 * opened and MenuEstacio has been committed.
	 */
	OnFavResortSelectedListener mCallback;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Aixo ens asegura que la nostra activity hostal implementa la interface
		try {
			// The cast fails for a host that does not implement the interface, and the rethrow
			// makes attaching fail. This lets later code call mCallback without a null check.
			mCallback = (OnFavResortSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getArguments();
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search, menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int i = item.getItemId();
		// Detectem clics en el boto de search de l'Action Bar
		if (i == R.id.search_option) {

			// When the legal_name resource is exactly "Skitude", search opens the tabbed picker.
			// Any other value goes straight to the station list for the single country given by
			// the pais_id resource.
			String pais = res.getString(R.string.legal_name);
			if (pais.equals("Skitude")) {
				// Ens enviem al tractament especial de paisos pel cas de que
				// hi hagi mes d'un pais amb estacions
				PickerTabs fragmentPickerTabs = new PickerTabs();
				mainFM.beginTransaction()
						.replace(R.id.main_container, fragmentPickerTabs, "fragmentPickerTabs")
						.addToBackStack(null).commit();
			} else {
			
				// BUNDLE
				Bundle bundle = new Bundle();
				// pais_id must be a plain integer string, because Integer.parseInt throws
				// NumberFormatException otherwise. This local bundle hides the field of the same
				// name.
				int pais_id = Integer.parseInt(getString(R.string.pais_id));
				bundle.putInt("paisId", pais_id);
				
	
				
				// Carreguem la screen per les estacions perque l'usuari trii una
				PickerEstacions fragmentPickerEstacions = new PickerEstacions();
				fragmentPickerEstacions.setArguments(bundle);
				
				// transaccio fragment
				FragmentTransaction ft = mainFM.beginTransaction(); // Creem la
                // transaccio
                ft.replace(R.id.main_container, fragmentPickerEstacions,
                        "fragmentPickerEstacions");
                // Both branches add the replacement to the back stack, so Back returns here and
                // the cached favourites view is shown again.
                ft.addToBackStack(null);
                ft.commit();
			}
			
			// Returning true marks the search click as consumed, while every other item is passed
			// to the superclass.
			handled = true;
		} else
			// Si no han clicat aquest boto ens delegara la resta de botos la
			// activity
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * The inflated view is kept in a field, so a fragment coming back from the back stack reuses
	 * the same list and does not send the favourites request again. Only the action bar title is
	 * set on every call.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Comprovem si ja tenim les variables anteriorment creades pel fragment
        if (view == null) {
            // Carreguem el layout del fragment
            view = inflater.inflate(R.layout.pickerfavs, container, false);
            // Demanem els resorts favorits de l'usuari al servidor
            getFavouriteResorts();
        }

		// Posem el titol a l'action bar
		activity.setTitle(R.string.LAB_FAVOURITE_RESORTS);
		
		return view;
	}

    /**
     * Used whenever there is nothing to list: no ids, an empty resort query, or a failed or
     * non-success request. It swaps the list background for the placeholder drawable and reveals
     * the message text, so view must already be inflated.
     */
    private void carregarPlaceHolderNoFavs(){
        ListView myListViewFavs = (ListView) view.findViewById(R.id.listViewFavs);
        myListViewFavs.setBackgroundResource(R.drawable.resource_placeholder);
        TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text_pickerfavs);
        placeholderText.setVisibility(View.VISIBLE);
        placeholderText.setText(getString(R.string.LAB_PLACEHOLDER_NO_FAVOURITE_RESORTS));
    }

    /**
     * Builds a SQLiteCursorLoader for either id. It returns null when the stored username is empty
     * or the needed table does not exist.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch(id){
            case FAVS_ID:
                DataBaseHelperFavResorts myDbHelperFavResorts = DataBaseHelperFavResorts.getInstance(getActivity().getApplicationContext());
                SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(context);
                String username = sharedPreferencesHelper.getString("username", "");
                // The favourites query runs only for a non-empty "username" preference and only
                // when the favorites table exists.
                if (username != null && !username.isEmpty() && myDbHelperFavResorts.existTableInFavResortsDB("favorites")){
                    String sqlStatement = QueryHelper.getFavouritesIdQuery(username);
                    loader = new SQLiteCursorLoader(getActivity(), myDbHelperFavResorts,sqlStatement, null);
                }
                break;
            case RESORT_DATA_ID:
                DataBaseHelperSkitudeData myDbHelperSkitudeData = DataBaseHelperSkitudeData.getInstance(getActivity()
                        .getApplicationContext());
                if (myDbHelperSkitudeData.existTableInSkitudeData("Resorts_data")) {
                    String sqlStatement;
                    // favouriteIds must already hold a quoted list; for example "'12','7'"
                    // produces "_id in ('12','7')". For any legal_name other than "Skitude", rows
                    // are also limited to the country in pais_id.
                    if(res.getString(R.string.legal_name).equals("Skitude")) {
                        sqlStatement = "SELECT * FROM Resorts_data WHERE _id in (" + favouriteIds + ")";
                    }else {
                        sqlStatement = "SELECT * FROM Resorts_data WHERE _id in (" + favouriteIds + ") AND country_id = '" + getString(R.string.pais_id) + "'";
                    }
                    loader = new SQLiteCursorLoader(getActivity(), myDbHelperSkitudeData, sqlStatement, null);
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()){
            case FAVS_ID:
                // Each _id is appended with "','" between values. The outer quotes added below
                // then turn ids 4 and 9 into "'4','9'".
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        if (favouriteIds.isEmpty()) {
                            favouriteIds = id;
                        } else {
                            favouriteIds = favouriteIds + "','" + id;
                        }
                    } while (cursor.moveToNext());

                    if(!favouriteIds.isEmpty()) {
                        //IDs dels resorts
                        favouriteIds = "'".concat(favouriteIds).concat("'");
                        // initLoader starts the resort query, and its onCreateLoader reads the
                        // favouriteIds just built.
                        getLoaderManager().initLoader(RESORT_DATA_ID, null, this);
                    }
                } else {
                    carregarPlaceHolderNoFavs();
                }
                break;
            case RESORT_DATA_ID:
                // The list is rebuilt on every load, and the click listener below reads this same
                // field. Adapter positions therefore index the same entries in resorts.
                resorts = new ArrayList<>();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String nom_estacio, url_thumbnail;
                    int id;
                    do {
                        //Seleccionem les columnes
                        id = cursor.getInt(cursor.getColumnIndex("_id"));
                        nom_estacio = cursor.getString(cursor.getColumnIndex("name"));
                        url_thumbnail=null;
                        // getColumnIndex returns -1 when there is no avatar column, and in that
                        // case the avatar URL stays null.
                        int colNumPhotoResort = cursor.getColumnIndex("avatar");
                        if (colNumPhotoResort != -1) {
                            // Nomes si existeix la columna avatar
                            url_thumbnail = cursor.getString(colNumPhotoResort);
                        }
                        String country = cursor.getString(cursor.getColumnIndex("country"));

                        //Creem objecte resortProper sense galleryUrl
                        ResortProper r = new ResortProper(getActivity(), id, nom_estacio, 0);
                        r.setCountry(country);
                        r.setUrlAvatar(url_thumbnail);
                        resorts.add(r);

                    } while (cursor.moveToNext());

                    ListView myListViewFavs = (ListView) view.findViewById(R.id.listViewFavs);
                    myListViewFavs.setFastScrollEnabled(true);
                    myListViewFavs.setAdapter(new ResortFavsAdapter(getActivity(), resorts));
                    myListViewFavs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parentAdapter,
                                                View view, int position, long id) {
                            // Without a connection nothing is stored, and only an error toast is
                            // shown.
                            if (Utils.isInternetActive(getActivity())) {

                                //Obtenim id de resort seleccionat
                                int idresort = resorts.get(position).getId();
                                Globalvariables.setIdResort(idresort);
                                Globalvariables.setAvatarResort_url(resorts.get(position).getUrlAvatar());

                                // The selection is saved with commit, which writes synchronously,
                                // before the unzip task is started.
                                SharedPreferences.Editor myPrefsResort = SharedPreferencesHelper.getInstance(context).getEditor();
                                myPrefsResort.putInt("idLauncher", Globalvariables.getIdResort());
                                myPrefsResort.putString("nameResort",resorts.get(position).getName());
                                myPrefsResort.putString("resortAvatarUrl", Globalvariables.getAvatarResort_url());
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

                                        Context context = activity.getApplicationContext();

                                        // Obtenim la Skitude DataBase
                                        DataBaseHelperSkitudeRTDATA myDbHelper = DataBaseHelperSkitudeRTDATA.getInstance(context);
                                        // The RTDATA database is unzipped before the Pois_Dynamic
                                        // one. The task returns true unconditionally, so its
                                        // result carries no outcome.
                                        myDbHelper.unzipDB(context);

                                        // Obtenim les dades d'interes de la skitude database
                                        DataBaseHelperSkitudePois_Dynamic myDbHelper2 = DataBaseHelperSkitudePois_Dynamic.getInstance(context);
                                        myDbHelper2.unzipDB(context);



                                        return true;

                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {

                                        // All UI work after unzipping, including dismissing the
                                        // dialog, runs only while isFragmentActive is set.
                                        if (isFragmentActive) {
                                            if (dialogCarrega != null)
                                                dialogCarrega.dismissAllowingStateLoss();
                                            Toast.makeText(getActivity(),
                                                    R.string.MSG_DB_UPDATED,
                                                    Toast.LENGTH_LONG).show();

                                            // Buidem el back stack
                                            clearBackStack();

                                            // Ens enviem al menu del estacio
                                            MenuEstacio fragmentMenuEstacio = new MenuEstacio();
                                            // The back stack has just been cleared and this
                                            // replacement is not added to it. MenuEstacio
                                            // therefore sits with no picker entry beneath it.
                                            FragmentTransaction ft = mainFM
                                                    .beginTransaction(); // Creem
                                            // la
                                            // transaccio

                                            ft.replace(R.id.main_container, fragmentMenuEstacio,
                                                    "fragmentMenuEstacio");
                                            // The activity callback is made only after the
                                            // MenuEstacio transaction has been committed.
                                            ft.commit();

                                            // faig un callback a l'activity
                                            mCallback.onFavResortSelected();
                                        }


                                    }
                                }.execute();
                            } else
                                Toast.makeText(getActivity(),
                                        R.string.ERR_NO_INTERNET, Toast.LENGTH_SHORT)
                                        .show();

                        }
                    });
                } else {
                    carregarPlaceHolderNoFavs();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Posts the username and fills favouriteIds from the reply. On success the reply starts the
     * resort loader; otherwise it shows the placeholder.
     */
    public void getFavouriteResorts() {
        //Instantiate the RequestQueue.
        RequestQueue queue = VolleyHelper.getInstance().getRequestQueue();

        //Encrypt String to Base64
        String username = bundle.getString("username");
        // A missing "username" argument makes getBytes throw NullPointerException. The DEFAULT
        // flag ends the encoded text with a newline, and that newline is part of the posted value.
        String usernameB64 = Base64.encodeToString(username.getBytes(), Base64.DEFAULT);

        //Construct Params
        Map<String,String> params = new HashMap<>();
        params.put("usernameb64", usernameB64);

        String url = "https://data.api-host.example/users/getFavorites.php";

        //Request a JSON response from the provided URL.
        VolleyRequestHelper volleyRequestHelper = new VolleyRequestHelper(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                    // Replies that arrive once the fragment is no longer active are ignored
                    // completely.
                    if (isFragmentActive) {
                        // Only a "success" result with a non-empty message starts the resort
                        // query. Other responses and errors show the placeholder.
                        if (response.optString("result").equals("success")) {
                            // optString returns "" for a missing key, so a missing message behaves
                            // like an empty one and ends with the placeholder.
                            String message = response.optString("message");
                            if (message != null && !message.isEmpty()) {
                                // Pieces are trimmed and empty ones skipped. Every other piece
                                // must be a plain integer, because Long.parseLong throws
                                // NumberFormatException on any other text.
                                String[] splitMessage = message.split(",", -1);
                                // For example, the message "12, 7,,30" splits with limit -1 into
                                // "12", " 7", "" and "30". Trimming and skipping the empty piece
                                // gives "12','7','30", which the wrap below turns into
                                // "'12','7','30'".
                                for (int i = 0; i < splitMessage.length; i++) {
                                    String piece = splitMessage[i].trim();
                                    if (piece.isEmpty()) continue;
                                    // Parsing also normalises text such as "007" to 7, and it
                                    // throws for values beyond the long range.
                                    long id = Long.parseLong(piece);
                                    if (favouriteIds.isEmpty()) {
                                        favouriteIds = String.valueOf(id);
                                    } else {
                                        favouriteIds = favouriteIds + "','" + id;
                                    }
                                }
                                if (!favouriteIds.isEmpty()) {
                                    //IDs dels resorts
                                    favouriteIds = "'".concat(favouriteIds).concat("'");
                                    // PickerFavs.this is needed because, inside the listener,
                                    // "this" is the anonymous Response.Listener rather than the
                                    // loader callbacks.
                                    getLoaderManager().initLoader(RESORT_DATA_ID, null, PickerFavs.this);
                                }
                            }
                        }
                        // This is checked after the success branch, so a non-success result, an
                        // empty message or a message of only commas all end with the placeholder.
                        if (favouriteIds.isEmpty()) carregarPlaceHolderNoFavs();
                    }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Network errors and timeouts also show the placeholder, but only while the
                // fragment is active.
                if (isFragmentActive) carregarPlaceHolderNoFavs();
            }
        });

        //Add timeout to request
        volleyRequestHelper.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000; //5 seconds timeout
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        //Add the request to the RequestQueue.
        queue.add(volleyRequestHelper);
    }
}
