/*
 * Runs a one-off contacts refresh in a fragment that survives configuration changes and reports to
 * whichever activity is attached at the time. onAttach casts the activity to the callbacks
 * interface and onDetach clears it, so each AsyncTask callback checks for null and is dropped
 * while no activity is attached. onCreate starts the task only when a username is stored and the
 * device is online; otherwise no callback fires at all. The background step calls
 * UtilsFandF.updateContactsDB and hands its list, or null after a JSONException, to
 * onPostExecuteUpdateContacts.
 */
package com.syrivan.skitudelibrary.BackgroundTasks;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.syrivan.skitudelibrary.FamilyAndFriends.UtilsFandF;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Utils.Connections;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Headless retained fragment: for a logged-in user online, refreshes the contacts database from
 * the server and hands the activity the usernames waiting for this user's confirmation.
 */
public class UpdateContactsTask extends Fragment {

    public interface UpdateContactsTaskCallbacks {
        void onPreExecuteUpdateContacts();

        void onCancelledUpdateContacts();

        void onPostExecuteUpdateContacts(ArrayList<String> contactsWaitingList);
    }

    private UpdateContactsTaskCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement UpdateContactsTaskCallbacks, or this cast throws
        // ClassCastException on attach.
        mCallbacks = (UpdateContactsTaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance gets onCreate only once, so a rotation neither restarts nor loses
        // the running task; only mCallbacks is swapped on re-attach.
        setRetainInstance(true);
        // The task keeps the application context rather than the activity, so a running task does
        // not keep the activity alive.
        Context context = getActivity().getApplicationContext();
        String username = SharedPreferencesHelper.getInstance(context).getString("username", "");
        String sessionid = SharedPreferencesHelper.getInstance(context).getString("sessionid", "");
        if (!username.isEmpty() && Connections.isOnline(context)) {
            new UpdateTask(context, username, sessionid).execute();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    private class UpdateTask extends AsyncTask<Void, Void, ArrayList<String>> {

        private final Context context;
        private final String username;
        private final String sessionid;

        UpdateTask(Context context, String username, String sessionid) {
            this.context = context;
            this.username = username;
            this.sessionid = sessionid;
        }

        @Override
        protected void onPreExecute() {
            if (mCallbacks != null) {
                mCallbacks.onPreExecuteUpdateContacts();
            }
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            try {
                return UtilsFandF.updateContactsDB(username, sessionid, context);
            } catch (JSONException e) {
                e.printStackTrace();
                // Null stands for a failed parse and passes straight to onPostExecute, so the
                // callbacks must accept a null list.
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            if (mCallbacks != null) {
                mCallbacks.onCancelledUpdateContacts();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> contactsWaitingList) {
            if (mCallbacks != null) {
                mCallbacks.onPostExecuteUpdateContacts(contactsWaitingList);
            }
        }
    }
}
