/*
 * Switches the active resort in three steps across threads. onPreExecute shows a progress dialog
 * on the UI thread. doInBackground loads the resort and its coordinates and unpacks two databases.
 * onPostExecute dismisses the dialog, posts a ResortChanged event with the stored resort name and
 * calls the listener. The fragment must be attached when the task is built and started, since the
 * constructor and onPreExecute use its activity and fragment manager.
 */
package com.syrivan.skitudelibrary.Helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudePois_Dynamic;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * Makes idResort the active resort (globals, preferences, its real-time and map databases) behind
 * a spinner, then calls the listener if the fragment is still on screen.
 */
public class ChangeResortTask extends AsyncTask<Void, Void, Void> {

    public interface ChangeResortListener {
        void onChangeResort();
    }

    private final SkitudeFragment fragment;
    private final ChangeResortListener listener;
    private final int idResort;
    private final Context context;
    private ProgressDialog progressDialog;

    public ChangeResortTask(SkitudeFragment fragment, ChangeResortListener listener, int idResort) {
        this.fragment = fragment;
        this.listener = listener;
        this.idResort = idResort;
        // The application context is taken now, while the activity exists, so the background work
        // does not need the fragment later.
        this.context = fragment.getActivity().getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog();
        progressDialog.show(fragment.getFragmentManager(), "changeResortProgress");
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DataBaseHelperSkitudeData skitudeData = DataBaseHelperSkitudeData.getInstance(context);
        skitudeData.getResortwithId(idResort, context);
        skitudeData.getResortCoordinates(context);
        DataBaseHelperSkitudeRTDATA.getInstance(context).unzipDB(context);
        DataBaseHelperSkitudePois_Dynamic.getInstance(context).unzipDB(context);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The dialog may no longer be added by now; dismissAllowingStateLoss also avoids an
        // exception after the fragment manager's state was saved.
        if (progressDialog.isAdded()) {
            progressDialog.dismissAllowingStateLoss();
        }
        // The event is posted even when the fragment has left, so other subscribers still learn
        // the new resort; an unset "nameResort" gives an empty name.
        EventBus.getDefault().post(new EventBusEvents.ResortChanged(
                SharedPreferencesHelper.getInstance(context).getString("nameResort", "")));
        if (fragment.isAdded() && fragment.isFragmentActive()) {
            listener.onChangeResort();
        }
    }
}
