/*
 * Lets a signed-in user search other users by name and send a contact request to one of them.
 * Typing or submitting in the search box starts a background search task. That task posts the
 * stored username, session id and query to the server, copies the returned names into the shared
 * list and rebinds the list view. Tapping a listed name opens a confirmation dialog, and
 * confirming runs addContact, which posts the request and reports the server's answer in a dialog.
 * Both tasks read credentials from shared preferences and drop their UI work when the fragment or
 * its activity is gone.
 */
package com.syrivan.skitudelibrary.FamilyAndFriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAndFriends_Search extends SkitudeFragment {
    private ListView searchListView;
    private ArrayList<String> searchContactsList = new ArrayList<>();
    /**
     * Inflated once and kept, so coming back to this fragment reuses the same view with its list
     * and listeners instead of building them again.
     */
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below runs only on the first call; later calls return the cached view
        // unchanged.
        if (view == null) {
            view = inflater.inflate(R.layout.familyandfriends_search, container, false);
            sendScreenNameToAnalytics("Skitude Profile - Contacts Search");

            // Only when the app_type resource is "Skitude" is the subbar hidden and the activity
            // title set to the contacts label.
            if (getString(R.string.app_type).equals("Skitude")) {
                RelativeLayout subbarskitude = (RelativeLayout) view.findViewById(R.id.subbar_skitude);
                subbarskitude.setVisibility(View.GONE);
                getActivity().setTitle(R.string.LAB_MY_SKITUDE_CONTACTS);
            }

            searchListView = (ListView) view.findViewById(R.id.searchListView);

            searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's text is the username shown in the list, so it is exactly
                    // what addContact sends as the contact to add.
                    final String contactToAdd = parent.getItemAtPosition(position).toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.FFSU_ADDCONTACTMESSAGE) + " " + contactToAdd + "?")
                            .setTitle(getString(R.string.FFSU_ADDCONTACTTITLE))
                            .setPositiveButton(R.string.FFSU_ALERTBUTSEND, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    addContact(contactToAdd);
                                }
                            })
                            .setNegativeButton(R.string.FFSU_ALERTBUTCANCEL, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder.show();
                }
            });

            final SearchView searchView = (SearchView) view.findViewById(R.id.ff_search_view);
            searchView.setQueryHint(getString(R.string.ff_SearchAddContact));
            searchView.setIconifiedByDefault(false);
            searchView.setIconified(false);
            // The magnifier icon is a platform-internal view, so its id is looked up by name at
            // runtime and the icon is hidden; both listeners below repeat the same lookup.
            int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView magIcon = (ImageView) searchView.findViewById(searchImgId);
            magIcon.setVisibility(View.GONE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("SEARCHFF", "query:" + query);
                    // Each submit starts a new task with its own result list; returning false
                    // leaves SearchView's default submit handling in place.
                    new searchContactTask().execute(query);
                    int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
                    ImageView magIcon = (ImageView) searchView.findViewById(searchImgId);
                    magIcon.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.i("SEARCHFF", "newText:" + newText);
                    int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
                    ImageView magIcon = (ImageView) searchView.findViewById(searchImgId);
                    magIcon.setVisibility(View.GONE);
                    // Every text change, including clearing the box, also fires a search, so the
                    // list follows the query as it is typed.
                    new searchContactTask().execute(newText);
                    return false;
                }
            });
        }
        return view;
    }

    /**
     * Posts the stored username and session id with the target name to the add-contact endpoint.
     * It then shows one of three dialogs: a confirmation for "success", a specific error for
     * "alredycontacts", or the raw result text for anything else.
     */
    protected void addContact(final String usernametoadd) {
        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... arg0) {
                String username = SharedPreferencesHelper.getInstance(context).getString("username", "");
                String sessionid = SharedPreferencesHelper.getInstance(context).getString("sessionid", "");

                ContentValues params = new ContentValues();
                params.put("username", username);
                params.put("sessionid", sessionid);
                params.put("unamecontact", usernametoadd);

                JSONObject jsonAC = HTTPFunctions.makePostUrlRequestJsonObject("https://data.backend.example/ff/addContact.php?", params, getActivity());
                // Stays "error" when the request gives no JSON, so a failed call shows that word
                // in the error dialog.
                String resultText = "error";
                if (jsonAC != null) {
                    try {
                        resultText = jsonAC.getString("result");
                        // Both keys must be present, because a reply lacking either throws and
                        // yields "error". For any result other than "success" the message replaces
                        // it, so a message of "alredycontacts" leads to the already-contacts
                        // dialog.
                        String message = jsonAC.getString("message");
                        if (!resultText.equals("success"))
                            resultText = message;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultText = "error";
                    }
                }
                return resultText;
            }

            @Override
            protected void onPostExecute(String result) {
                // The task can finish after the fragment is detached; with no activity there is
                // nothing to build a dialog on, so the answer is dropped.
                if (getActivity() == null) {
                    return;
                }
                if (result != null && result.equals("success")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.FFSU_RESPONSEADDCONTACTMESSAGE_OK))
                            .setTitle(getString(R.string.ALERT_OK))
                            .setPositiveButton(R.string.FFSU_ALERTOKBUTTON, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                } else {
                    if (result != null && result.equals("alredycontacts")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.FFSU_ALERTRESPONSEALREADYCONTACTS))
                                .setTitle(getString(R.string.ALERT_ERR))
                                .setPositiveButton(R.string.FFSU_ALERTOKBUTTON, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(result)
                                .setTitle(getString(R.string.ALERT_ERR))
                                .setPositiveButton(R.string.FFSU_ALERTOKBUTTON, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Runs one search request off the UI thread. The results list is filled in the background and
     * copied into the shared list only in onPostExecute, so the list view's backing data is never
     * changed from the worker thread.
     */
    private class searchContactTask extends AsyncTask<String, Boolean, Boolean> {
        private final ArrayList<String> results = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... paramsUsername) {
            // With no activity, no request is made and the task reports failure.
            Activity activity = getActivity();
            if (activity != null) {
                final String usernametosearch = paramsUsername[0];
                String username = SharedPreferencesHelper.getInstance(context).getString("username", "");
                String sessionid = SharedPreferencesHelper.getInstance(context).getString("sessionid", "");

                ContentValues params = new ContentValues();
                params.put("username", username);
                params.put("sessionid", sessionid);
                params.put("usernamesearch", usernametosearch);

                JSONObject jsonSC = HTTPFunctions.makePostUrlRequestJsonObject("https://data.backend.example/ff/searchUsersbyGroups.php?", params, activity);
                if (jsonSC != null) {
                    try {
                        String result = jsonSC.getString("result");
                        if (result.equals("success")) {
                            JSONArray searchJsonArray = jsonSC.getJSONArray("users");
                            for (int i = 0; i < searchJsonArray.length(); i++) {
                                final String name = searchJsonArray.getString(i);
                                // Empty entries in the users array are skipped, e.g. ["a","","b"]
                                // yields two names.
                                if (!name.isEmpty()) {
                                    results.add(name);
                                }
                            }
                            return true;
                        } else {
                            // Known server error codes are only logged; every non-success reply, a
                            // missing response and malformed JSON all end as false.
                            String message = jsonSC.getString("message");
                            if (message.equals("nousername")) {
                                Log.i("FF", "ERROR: nousername");
                            } else if (message.equals("nosessionid")) {
                                Log.i("FF", "ERROR: nosessionid");
                            } else if (message.equals("nousernamesearch")) {
                                Log.i("FF", "ERROR: nousernamesearch");
                            } else if (message.equals("usernamenoexists")) {
                                Log.i("FF", "ERROR: usernamenoexists");
                            }
                            return false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Nothing is updated unless isFragmentActive is set.
            if (isFragmentActive) {
                if (success) {
                    // Only a successful search replaces the list contents; after a failure the old
                    // names stay in the list, but the adapter is cleared below, so nothing is
                    // shown.
                    searchContactsList.clear();
                    searchContactsList.addAll(results);
                }
                // Traced: success with two names binds a new adapter, while success with zero
                // names or any failure sets the adapter to null and empties the view.
                if (searchContactsList != null && !searchContactsList.isEmpty()) {
                    if (success) {
                        if (getActivity() != null) {
                            // The adapter wraps searchContactsList itself, filling
                            // R.id.name_contact in each list_item_addcontact_ff row.
                            final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(
                                    getActivity(), R.layout.list_item_addcontact_ff, R.id.name_contact, searchContactsList);
                            searchListView.setAdapter(listAdapter);
                        }
                    } else {
                        searchListView.setAdapter(null);
                    }
                } else {
                    searchListView.setAdapter(null);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard that the always-expanded search view may have opened, using its
        // window token before the view is dropped.
        SearchView searchView = (SearchView) view.findViewById(R.id.ff_search_view);
        closeKeyboard(getActivity(), searchView.getWindowToken());
    }

    /**
     * Static so any caller with a context and a window token can hide the keyboard; a flags value
     * of 0 sets no special hide conditions.
     */
    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }
}
