/*
 * Serves as a base fragment that the app's screens extend, holding the host activity, application
 * context, support action bar, resources and activity fragment manager, all captured in onCreate.
 * onCreate may reset the action bar from a string resource flag and, when checkOutdatedData is
 * true, warn about missing or stale real-time data. Alerts are throttled through a global map from
 * message text to the last time it was shown, so the same text reappears only after 40 seconds.
 * Further helpers handle back-stack navigation, the double-press exit toast, location settings
 * dialogs, analytics hits and Custom Tabs.
 */
package com.syrivan.skitudelibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeRTDATA;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The Class SkitudeFragment.
 */
public class SkitudeFragment extends Fragment {

    /** The activity. */
    protected Activity activity;

    /** The context. */
    protected Context context;

    /** The action bar. */
    ActionBar actionBar;

    /** The res. */
    protected Resources res;
    /**
     * Minimum gap in milliseconds before the same alert text may be shown again, compared with
     * System.currentTimeMillis differences in both throttled alert methods; 40000 ms is 40
     * seconds.
     */
    protected static final int LIMIT_NETWORK_SPEED = 40000;
    /**
     * Age in seconds, 86400 being 24 hours, at or beyond which real-time data counts as outdated
     * in onCreate.
     */
    protected static final int LIMIT_OUTDATED_DATA=86400;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means none yet, so
     * the first press always passes the 4-second check.
     */
    private long lastBackPressTime = 0;
    /**
     * Subclasses set these to true to have onCreate run the data-age and connection checks; both
     * default to false.
     */
    protected boolean checkOutdatedData = false;
    protected boolean checkConnectionQuality = false;
    protected FragmentManager mainFM;

    /**
     * True between onStart and onStop, and read through isFragmentActive().
     */
    protected boolean isFragmentActive =false;

    /**
     * The host must be an AppCompatActivity, since the cast used to get the support action bar
     * throws ClassCastException otherwise.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
        context = activity.getApplicationContext();

        //set default options to the action bar
        actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        res = this.getResources();
        mainFM = activity.getFragmentManager();

        //reset action bar to default settings only when not retaining instance...
        if (savedInstanceState==null){
            // Runs only on a fresh creation, not when restoring saved state. Boolean.parseBoolean
            // is true only for "true" in any letter case, so any other resource value leaves the
            // action bar untouched.
            if(Boolean.parseBoolean(res.getString(R.string.should_resest_actionbar_icon))){
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }


        }
        if(checkOutdatedData){
            // With no Metadata table the missing-data warning is shown in place of the age check.
            boolean hasMetadata = DataBaseHelperSkitudeRTDATA.getInstance(activity).existTableInRTDATA("Metadata");
            if(!hasMetadata){
                showAlertDialog(this.getString(R.string.LAB_ATTENTION),  this.getString(R.string.LAB_DATA_MISSING));
            }else{
                // Divided by 1000 to get epoch seconds, the unit of LIMIT_OUTDATED_DATA; a
                // difference of 90000 passes the 86400 check and shows the outdated warning.
                long timestampActual = System.currentTimeMillis()/1000;
                long lastUpdate =  Globalvariables.getLastRtdataUpdate();
                if(timestampActual-lastUpdate>=LIMIT_OUTDATED_DATA){
                    showAlertDialog(this.getString(R.string.LAB_ATTENTION),  this.getString(R.string.LAB_DATA_OUTDATED));
                }
            }
        }

        if(checkConnectionQuality){
            if(Globalvariables.getConnectionQuality()== Globalvariables.ConnectionQuality.BAD){
            }
        }

    }

    /**
     * Shows message as a long toast unless the same text was shown less than LIMIT_NETWORK_SPEED
     * ms ago, then records the current time. The map is keyed by text only, so different messages
     * throttle independently. Example: shown at t=0, a call at t=30000 is dropped, a call at
     * t=45000 shows and stores 45000.
     */
    protected void showBadConnectionAlertToast(String message){
        //Get the queue and check the currentTime-previousMessageTime...
        final HashMap<String, Long> alertMessageQueue = Globalvariables.getAlertMessageQueue();
        final long currentTimestamp = System.currentTimeMillis();
        if(alertMessageQueue.containsKey(message)) {
            long messageTimestamp = alertMessageQueue.get(message);
            // Strictly greater, so a repeat exactly 40000 ms later is still discarded.
            if (currentTimestamp - messageTimestamp > LIMIT_NETWORK_SPEED) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                //addElement and UpdateTimestamp
                alertMessageQueue.put(message, currentTimestamp);
            } else {
                ////Discard, message still active
            }
        }else{
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            //addElement and UpdateTimestamp
            alertMessageQueue.put(message,currentTimestamp);
        }

    }

    /**
     * Same throttling as the toast method but shows a dialog. The title is not part of the key,
     * and the map is shared with toasts, so the same text throttles across titles and across both
     * methods.
     */
    protected void showAlertDialog(String title, String message){
        //Get the queue and check the currentTime-previousMessageTime...
        final HashMap<String, Long> alertMessageQueue = Globalvariables.getAlertMessageQueue();
        final long currentTimestamp = System.currentTimeMillis();

        if(alertMessageQueue.containsKey(message)) {
            long messageTimestamp = alertMessageQueue.get(message);
            if (currentTimestamp - messageTimestamp > LIMIT_NETWORK_SPEED) {
                showDialog(title,message);
                //addElement and UpdateTimestamp
                alertMessageQueue.put(message, currentTimestamp);
            } else {
                ////Discard, message still active
            }
        }else{
            showDialog(title,message);
            //addElement and UpdateTimestamp
            alertMessageQueue.put(message,currentTimestamp);
        }
    }

    public void startHowToGet(double lat, double lon) {
        // Uses Java's default double-to-string, so 42.5 and 1.6 give "42.5,1.6".
        String location = lat + "," + lon;
        Utils.openGoogleNavigator(activity, location);
    }


    /**
     * Unthrottled, non-cancelable dialog whose only button, labelled with a literal rather than a
     * resource, closes it.
     */
    public void showDialog(String title, String message){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        isFragmentActive=true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentActive=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check skips orientation changes when the fragment is not attached to an
        // activity.
        Activity parentActivity=getActivity();
        if (parentActivity!=null) {
                FragmentManager fm=getFragmentManager();
                //If we are on the staticMap allow rotation, otherwise force portrait...
                if (fm.findFragmentByTag("fragmentBikeParkPaperMap")!=null||fm.findFragmentByTag("fragmentStaticMapOnline")!=null||fm.findFragmentByTag("fullScreenFragment")!=null) {
                    parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }else {
                    parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Looks up the action bar again only if it is still null after onCreate.
        if(actionBar==null && activity!=null) {
            actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        }

    }


    /**
     * Clear back stack.
     */
    public void clearBackStack(){
        // Popping inclusively from the first entry's id removes every back-stack entry; an empty
        // stack is left as is.
        FragmentManager fm = activity.getFragmentManager();
        if(fm.getBackStackEntryCount()>0){
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
            fm.popBackStack(entry.getId(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Clear the back stack limiting it to position.
     *
     * @param position the position
     */
    public void clearBackStackAtPosition(int position){
        FragmentManager fm = activity.getFragmentManager();
        if(fm.getBackStackEntryCount()>0){
            // Removes this entry and all above it, so position 0 behaves like clearBackStack;
            // position must be below getBackStackEntryCount().
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(position);
            fm.popBackStack(entry.getId(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void popBackStack(){
        FragmentManager fm = activity.getFragmentManager();
        // Pops only the top entry, asynchronously.
        fm.popBackStack();
    }

    /**
     * Custom on back pressed.
     *
     * @return true, if custom behavior
     */
    public boolean customOnBackPressed() {
        // True means the press was handled here; false tells the caller to let the exit proceed.
        // With an empty stack the first press shows the exit toast and records the time, and a
        // press within 4000 ms returns false; with entries, a press pops one. Example: toast at
        // t=10000, a press at t=12000 returns false, one at t=15000 shows the toast again.
        boolean result =  true;
        Toast toast = Toast.makeText(activity,R.string.toastExit, Toast.LENGTH_SHORT);
        // The 4-second window is checked before the stack, so any press inside it returns false
        // even if entries were added since.
        if (lastBackPressTime < System.currentTimeMillis() - 4000) {
            FragmentManager fm = activity.getFragmentManager();
            if(fm.getBackStackEntryCount()==0){
                toast.show();
                lastBackPressTime = System.currentTimeMillis();
            }else{
                if(toast!=null)
                    toast.cancel();
                fm.popBackStack();
            }
        } else {
            if(toast!=null)
                toast.cancel();
           result=false;
        }
        return result;
    }


    /**
     * Override this.
     */
    public void onBackPressed() {
    }

    public boolean blockedBackButtonBehavior(){
        return true;
    }




    /**
     * Non-cancelable dialog whose OK button opens the system location source settings through the
     * activity; Cancel only closes it.
     */
    protected void showLocationDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setTitle(R.string.AlertGPS_NETWORKTitle);
        dialog.setMessage(R.string.LAB_LOCATION_REQUEST);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.LAB_OK,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(gpsOptionsIntent);
                dialog.cancel();
            }
        });
        dialog.setNegativeButton(R.string.LAB_CANCEL,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    protected void showGpsDialog(){
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            dialog.setTitle(R.string.AlertGPSTitle);
            dialog.setMessage(R.string.LAB_ALERT_GPS_ANDROID);
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.LAB_OK,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    Intent gpsOptionsIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Started through the fragment rather than the activity as in
                    // showLocationDialog, so the fragment must still be attached when OK is
                    // tapped.
                    startActivity(gpsOptionsIntent);
                    dialog.cancel();
                }
            });
            dialog.setNegativeButton(R.string.LAB_CANCEL,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });
            dialog.show();

    }

    public void reloadData(int idZone){

    }


    /**
     * Sends a screen view with custom dimension 1 set to the stored resort name, "-" when none,
     * and dimension 2 to the app language. The application object must be a SkitudeApplication,
     * since the tracker comes from it.
     */
    protected void sendScreenNameToAnalytics(String analyticsScreenName) {
        // Get tracker.
        Tracker t = ((SkitudeApplication) activity.getApplication()).getTracker();

        t.setScreenName(analyticsScreenName);
        String dimensionResort = SharedPreferencesHelper.getInstance(context).getString("nameResort", "-");
        String dimensionLanguage = Utils.getLang(activity);
        t.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, dimensionResort).setCustomDimension(2,dimensionLanguage).build());
    }


    /**
     * Sending custom views to analytics
     * @param analyticsScreenName is the screen name of the view
     * @param thirdDimension is the value of the third custom dimension
     */
    protected void sendScreenNameToAnalytics(String analyticsScreenName, String thirdDimension){
        Tracker t = ((SkitudeApplication) activity.getApplication()).getTracker();

        t.setScreenName(analyticsScreenName);
        String dimensionResort = SharedPreferencesHelper.getInstance(context).getString("nameResort", "-");
        String dimensionLanguage = Utils.getLang(activity);
        t.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, dimensionResort).setCustomDimension(2,dimensionLanguage).setCustomDimension(3,thirdDimension).build());
    }

    /**
     * Sending all follow up events calls from here.
     *
     * @param category is the category of the event
     * @param action is the action that the event represents.
     * @param label is the label for the event
     */
    protected void sendEventToAnalytics(String category, String action, String label){
        Tracker t = ((SkitudeApplication) activity.getApplication()).getTracker();

        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());

    }

    /**
     * Resource ids of 0 mean that part is omitted: no title, no message or no button. Both buttons
     * only close the dialog. Example: (titleId, 0, okId, 0, true) shows a titled dialog with one
     * OK button that the back key can also dismiss.
     */
    public void showAlertDialog(int title, int message, int buttonOk, int buttonCancel, boolean cancelable){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        if(title!=0) {
            dialog.setTitle(title);
        }
        if(message!=0) {
            dialog.setMessage(message);
        }
        dialog.setCancelable(cancelable);
        if(buttonOk!=0) {
            dialog.setPositiveButton(buttonOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        if(buttonCancel!=0) {
            dialog.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        dialog.show();
    }


    /**
     * forcedColor is a color int, not a resource id. Uses getActivity(), so it must be called
     * while attached.
     */
    public void startChromeTabWebView(String url, int forcedColor)
    {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        builder.setToolbarColor(forcedColor);
        builder.setShowTitle(true);

        CustomTabsIntent customTabsIntent = builder.build();

        customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
    }


    public boolean isFragmentActive() {
        return isFragmentActive;
    }
}
