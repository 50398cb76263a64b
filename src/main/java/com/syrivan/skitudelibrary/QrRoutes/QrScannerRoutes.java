/*
 * Shows a camera barcode scanner, looks up each scanned code in the local app database as a
 * challenge, and opens that challenge's detail screen. The camera starts on every resume and again
 * when the permission reply event reports the permission granted. handleResult stores the matched
 * challenge in a field that qrWork then reads. When online, qrWork first downloads the user's
 * challenge list in the background and marks the challenge as joined if its id appears there.
 * After each scan, scanning resumes two seconds later.
 */
package com.syrivan.skitudelibrary.QrRoutes;

import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrivan.skitudelibrary.Challenges.ChallengeDetail;
import com.syrivan.skitudelibrary.Challenges.ChallengeItem;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.Utils;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrScannerRoutes extends SkitudeFragment implements ZBarScannerView.ResultHandler {

    /**
     * Created in onCreateView; onResume, onPause and the permission reply all use it, so it must
     * exist before any of them runs.
     */
    private ZBarScannerView mScannerView;
    private String startQrCode = "";
    private String endQrCode = "";
    /**
     * Set on every scan from the database lookup and read by qrWork and its background task; a
     * null value is treated as an unknown code.
     */
    ChallengeItem challengeItem;

    @Override
    public void onStart() {
        super.onStart();
        // Registering before posting lets the permission reply reach CameraPermissionResponse; it
        // is unregistered in onStop.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new EventBusEvents.GetCameraPermission(5));
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScannerView = new ZBarScannerView(getActivity());
        return mScannerView;
    }

    @Subscribe
    public void CameraPermissionResponse(EventBusEvents.CameraPermissionViewed event) {
        // A denied permission leaves the camera stopped until the next onResume.
        if (event.isCameraPermisionGranted()) {
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mScannerView.startCamera(); // Start camera once permission is granted
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with stopCamera in onPause so the camera runs only while the fragment is in the
        // foreground.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera(); // Start camera on resume
    }

    @Override
    public void handleResult(me.dm7.barcodescanner.zbar.Result rawResult) {
        String code = rawResult.getContents();
        // The decoded text is the database key; qrWork decides what to show from whether a
        // challenge came back.
        challengeItem = DataBaseHelperAppData.getInstance(context).getQrChallengeItemFromDB(code, context);
        qrWork();
        // Resume scanning after a short delay
        Handler handler = new Handler();

        // The scanner delivers one result and then waits for resumeCameraPreview; the 2000 ms
        // delay keeps the same code from being handled again straight away.
        handler.postDelayed(new Runnable() {
            public void run() {
                mScannerView.resumeCameraPreview(QrScannerRoutes.this);
            }
        }, 2000);

    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    /**
     * Takes one of three paths: online with a join check, offline straight to the detail screen,
     * or an invalid-code alert when nothing matched.
     */
    public void qrWork(){
        if (challengeItem != null){
            if (Utils.isInternetActive(activity)){
                new AsyncTask<Integer, Integer, JSONObject>(){
                    ProgressDialog dialogCarrega;
                    @Override
                    protected void onPreExecute() {
                        dialogCarrega = new ProgressDialog();
                        dialogCarrega.show(mainFM, "fragment_edit_name");
                    }

                    @Override
                    protected JSONObject doInBackground(Integer... integers) {
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        ContentValues params = new ContentValues();
                        // Posts the stored username, or an empty string if none is saved.
                        params.put("username", SharedPreferencesHelper.getInstance(context).getString("username",""));
                        JSONObject jsonUserChallenges = HTTPFunctions.makePostUrlRequestJsonObject("https://data.snowapp.example/challenges/listChallenges.php?", params, getActivity());
                        return jsonUserChallenges;
                    }

                    @Override
                    protected void onPostExecute(JSONObject jsonUserChallenges) {
                        //Ha terminado el AsyncTask
                        if (isFragmentActive && dialogCarrega != null && dialogCarrega.isAdded()) {
                            dialogCarrega.dismissAllowingStateLoss();

                            // A null response also opens nothing.
                            if (jsonUserChallenges != null){
                                try {
                                    // getJSONArray throws when "challenge" is missing, which lands
                                    // in the catch block and skips opening the screen.
                                    final JSONArray userChallenges = jsonUserChallenges.getJSONArray("challenge");
                                    if (userChallenges.length() > 0) {
                                        for (int i = 0; i < userChallenges.length(); i++) {
                                            JSONObject challengeObject = userChallenges.getJSONObject(i);
                                            int id = challengeObject.getInt("id");
                                            // Example: the scanned challenge has id 12 and the
                                            // list holds ids 3 and 12, so the second entry sets
                                            // the joined flag.
                                            if (id == challengeItem.getId()){
                                                challengeItem.setUserJoined(true);
                                            }
                                        }
                                    }
                                    // Also reached when the list is empty, in which case the
                                    // joined flag is left unchanged.
                                    loadQrChallenge(challengeItem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }.execute();
            }
            else {
                // Offline, the detail opens without checking whether the user has joined.
                loadQrChallenge(challengeItem);
            }
        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getText(R.string.LAB_INVALID_QR))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // The OK button only closes the dialog, and scanning resumes after the
                        // delay.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }


    /**
     * The parameter shadows the field. The new screen goes on the back stack, so Back returns to
     * the scanner.
     */
    public void loadQrChallenge( ChallengeItem challengeItem){
        ChallengeDetail challengeDetailFragment = new ChallengeDetail();
        challengeDetailFragment.setChallenge(challengeItem);
        FragmentTransaction ft = mainFM.beginTransaction();
        ft.replace(R.id.main_container, challengeDetailFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

}
