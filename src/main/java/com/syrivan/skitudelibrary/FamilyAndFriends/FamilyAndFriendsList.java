/*
 * Shows the signed-in user's contacts from the local friends database. A SQLiteCursorLoader with
 * id 1 runs the contacts query, and onLoadFinished rebuilds contactArrayList and hands it to the
 * adapter. On the first load, when online, it refreshes contacts from the server in the background
 * and then restarts the loader so the list reflects the updated database. When offline with no
 * rows it shows a placeholder. A tap opens a Timeline profile for the contact, and a long press
 * asks before deleting the contact and reloading.
 */
package com.syrivan.skitudelibrary.FamilyAndFriends;

import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeFF;
import com.syrivan.skitudelibrary.Helpers.QueryHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.ItemClickSupport;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Timeline.Timeline;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;

import java.util.ArrayList;

import org.json.JSONException;

public class FamilyAndFriendsList extends SkitudeFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read from shared preferences in onCreate, and "" when absent. The sessionid field below is
     * read the same way.
     */
    private String username;
    private String sessionid;
    /**
     * The same list object the adapter holds; each load clears and refills it.
     */
    private ArrayList<ContactFF> contactArrayList = new ArrayList<>();
    private RecyclerView contactsListview;
    private ContactFF_Adapter adapter;
    /**
     * Kept across onCreateView calls, so returning from the back stack reuses the inflated view,
     * and the loader and listeners are set up only once.
     */
    private View view;
    /**
     * Set on the first load finish. It stops further server refreshes and lets an empty result
     * show the placeholder.
     */
    private boolean cloudContactsChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        username = SharedPreferencesHelper.getInstance(context).getString("username", "");
        sessionid = SharedPreferencesHelper.getInstance(context).getString("sessionid", "");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.family_and_friends_list, container, false);

            // initLoader reconnects to an existing loader with id 1 if there is one, otherwise it
            // creates one through onCreateLoader.
            getLoaderManager().initLoader(1, null, this);

            contactsListview = (RecyclerView) view.findViewById(R.id.my_recycler_view);
            adapter = new ContactFF_Adapter(getActivity(), contactArrayList);

            ItemClickSupport.addTo(contactsListview).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    // A profile opens only when Utils.isInternetActive reports a connection;
                    // otherwise a toast is shown.
                    if (Utils.isInternetActive(getActivity())) {
                        ContactFF selectedContact = adapter.getItemAtPosition(position);
                        Bundle bundleTimeLineRemoteProfile = new Bundle();
                        bundleTimeLineRemoteProfile.putBoolean("shouldRemoveAddContactButton", true);
                        bundleTimeLineRemoteProfile.putBoolean("isProfileView", true);
                        bundleTimeLineRemoteProfile.putString("username", selectedContact.getContactUsername());
                        bundleTimeLineRemoteProfile.putDouble("userLat", selectedContact.getLat());
                        bundleTimeLineRemoteProfile.putDouble("userLon", selectedContact.getLon());

                        Timeline fragmentTimeline = new Timeline();
                        fragmentTimeline.setArguments(bundleTimeLineRemoteProfile);
                        // Replaces the main container and adds the transaction to the back stack,
                        // so Back returns to this list.
                        FragmentTransaction ft = mainFM.beginTransaction();
                        ft.replace(R.id.main_container, fragmentTimeline, "fragmentTimeline");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        Toast.makeText(getActivity(), R.string.SN_UNVAILABLE, Toast.LENGTH_LONG).show();
                    }
                }
            });

            ItemClickSupport.addTo(contactsListview).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                    final ContactFF contact = adapter.getItemAtPosition(position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.ff_SearchDeleteContact_Question))
                            .setTitle(getString(R.string.FFLV_DELETECONTACT))
                            .setPositiveButton(getString(R.string.FFSU_ALERTOKBUTTON), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    UtilsFandF.deleteContact(username, sessionid, contact.getContactUsername(), getActivity());

                                    // The list is reloaded from the local database only while the
                                    // fragment is visible.
                                    if (isVisible()) {
                                        getLoaderManager().restartLoader(1, null, FamilyAndFriendsList.this);
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.FFSU_ALERTBUTCANCEL), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });
                    // Create the AlertDialog object and show it
                    builder.show();
                    // Reports the long click as handled.
                    return true;
                }
            });


            // Hides the bar_skitude strip when the legal_name string resource equals "Skitude".
            if (res.getString(R.string.legal_name).equals("Skitude")) {
                ((LinearLayout) view.findViewById(R.id.bar_skitude)).setVisibility(View.GONE);
            }

            contactsListview.setAdapter(adapter);

            contactsListview.setLayoutManager(new LinearLayoutManager(activity));

            // Tells the RecyclerView that item changes do not alter its own size.
            contactsListview.setHasFixedSize(true);

            sendScreenNameToAnalytics("Skitude Profile - Contacts List");
        }
        return view;
    }

    /**
     * Swaps the background for the placeholder image and shows the no-contacts text.
     */
    private void carregarPlaceHolderNoContacts() {
        RelativeLayout backgroundFF = (RelativeLayout) view.findViewById(R.id.backgroundFF);

        backgroundFF.setBackgroundResource(R.drawable.resource_placeholder);

        TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text_FF);
        placeholderText.setVisibility(View.VISIBLE);
        placeholderText.setText(getString(R.string.LAB_PLACEHOLDER_NO_CONTACTS));
    }

    /**
     * Appends to contactArrayList without clearing it, so the caller clears first. A row-less
     * cursor shows the placeholder only after the server refresh has started, so a first empty
     * local load does not show it yet.
     */
    public void getMyContacts(Cursor cursorContacts) {

        if (cursorContacts.getCount() > 0) {
            cursorContacts.moveToFirst();

            do {
                ContactFF contact = new ContactFF();
                contact.setUsername(
                        cursorContacts.getString(cursorContacts.getColumnIndex("username")));
                contact.setStatus(
                        cursorContacts.getInt(cursorContacts.getColumnIndex("status")));
                contact.setCurrentImage(
                        cursorContacts.getString(cursorContacts.getColumnIndex("currentimage")));
                contact.setContactUsername(
                        cursorContacts.getString(cursorContacts.getColumnIndex("contactusername")));
                contact.setLat(
                        cursorContacts.getDouble(cursorContacts.getColumnIndex("lat")));
                contact.setLon(
                        cursorContacts.getDouble(cursorContacts.getColumnIndex("lon")));
                contact.setTimestamp(
                        cursorContacts.getLong(cursorContacts.getColumnIndex("location_timestamp")));

                contactArrayList.add(contact);
            } while (cursorContacts.moveToNext());

        } else if (cloudContactsChecked) {
            carregarPlaceHolderNoContacts();
        }
    }

    /**
     * Hands the refilled list to the adapter and redraws it.
     */
    public void setList() {
        adapter.changeData(contactArrayList);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Takes the shared helper through the application context.
        DataBaseHelperSkitudeFF SkitudeFF =
                DataBaseHelperSkitudeFF.getInstance(getActivity().getApplicationContext());
        String sqlStatement = QueryHelper.getUserContactsQuery(username);

        // The loader runs the query off the main thread and delivers the cursor to onLoadFinished.
        SQLiteCursorLoader loader = new SQLiteCursorLoader(getActivity(), SkitudeFF, sqlStatement, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Empties the shared list and notifies the adapter before refilling it, so the adapter
        // never shows rows from the previous cursor.
        contactArrayList.clear();
        adapter.notifyDataSetChanged();
        getMyContacts(data);

        // Set the new list of contacts into the listview
        if (contactArrayList != null) {
            setList();
        }
        // Check update from cloud DB if necessary
        if (!cloudContactsChecked) {
            // Set before the task starts, so later loads, including the one this task restarts, do
            // not start another refresh.
            cloudContactsChecked = true;
            if (Utils.isInternetActive(getActivity())) {
                AsyncTask<Integer, Integer, Boolean> refreshFeedTask = new AsyncTask<Integer, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Integer... params) {
                        try {
                            // A JSONException is printed and the task still returns true; the
                            // result is not used.
                            UtilsFandF.updateContactsDB(username, sessionid, getActivity());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;

                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // isFragmentActive comes from SkitudeFragment; the restart is skipped when
                        // it is false.
                        if (isFragmentActive) {
                            getLoaderManager().restartLoader(1, null, FamilyAndFriendsList.this);
                        }
                    }
                };
                refreshFeedTask.execute();
            } else if (contactArrayList.isEmpty()) {
                carregarPlaceHolderNoContacts();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
