/*
 * Joins challenges on the challenge server and shows the dialogs that follow a join.
 * getUserJoinedChallenge posts the username and searches the returned "challenge" array for a
 * matching id. joinChallenge posts a join or other action and ignores the reply. The two dialog
 * methods build a message and a button whose listener replaces R.id.main_container through the
 * given FragmentManager and pushes the change on the back stack. Every method is static and no
 * state is shared between calls, so the callers must supply a Context that can show an
 * AlertDialog.
 */
package com.syrivan.skitudelibrary.Helpers;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syrivan.skitudelibrary.Challenges.ChallengeDetail;
import com.syrivan.skitudelibrary.Challenges.ChallengeItem;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Images.SkitudeGallery;
import com.syrivan.skitudelibrary.Profile.ProfileSettingsFilter;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Rankings.ChallengesRankings;
import com.syrivan.skitudelibrary.Routes.RouteMap;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Tracking.TrackingService;
import com.syrivan.skitudelibrary.TrackingActivities.Tracker;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengesHelper {
    /**
     * Returns false when the request yields null, the reply has no usable "challenge" array, the
     * array is empty, or no entry's "id" equals ChallengeId.
     */
    public static boolean getUserJoinedChallenge(String username, String ChallengeId, Context context){
        boolean challengeJoined = false;
        ContentValues params = new ContentValues();
        params.put("username", username);
        JSONObject jsonUserJoinedChallenges = HTTPFunctions.makePostUrlRequestJsonObject("https://data.app-vendor.example/challenges/listChallenges.php?", params, context);
        if(jsonUserJoinedChallenges != null) {
            JSONArray userChallenges = null;
            try {
                // A missing or non-array "challenge" key is caught here, leaving userChallenges
                // null, so the method returns false instead of throwing.
                userChallenges = jsonUserJoinedChallenges.getJSONArray("challenge");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (userChallenges != null && userChallenges.length() != 0) {
                Log.i("PushAndroid", "userChallenges: " + userChallenges);
                // The !challengeJoined test ends the loop at the first match. The ids are compared
                // as strings, so "7" matches ChallengeId "7" but not "07". An entry that throws
                // JSONException is logged and skipped.
                for (int i = 0; !challengeJoined && i < userChallenges.length(); i++) {
                    try {
                        userChallenges.getJSONObject(i).getString("id");
                        if (userChallenges.getJSONObject(i).getString("id").equals(ChallengeId)) {
                            challengeJoined = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return challengeJoined;
    }
    /**
     * Sends username, challenge_id and action as form parameters. The JSON reply is not read, so
     * the caller learns nothing about whether the action took effect.
     */
    public static void joinChallenge(String username, String challenge_id, String action, Context context) throws JSONException {
        ContentValues params = new ContentValues();
        params.put("username", username);
        params.put("challenge_id", challenge_id);
        params.put("action", action);
        HTTPFunctions.makePostUrlRequestJsonObject("https://data.app-vendor.example/challenges/inputChallenges.php?", params, context);
    }

    /**
     * The message always begins with the joined alert and the quoted title. skimo, tracking and
     * geophotos each append their own text and set a button with an action. mixed appends text
     * only, and any other type adds nothing. A null type throws at the first equals.
     */
    public static void showJoinMessage (final SkitudeFragment fragment, final FragmentManager fragmentManager, final Context context, final ChallengeItem challenge, boolean callToAction){
        String positiveButtonText = null;
        DialogInterface.OnClickListener positiveButtonListener = null;
        String message = context.getString(R.string.LAB_CHALLENGE_JOINED_ALERT) + " \""+challenge.getTitle()+"\". ";

        String type = challenge.getType();
        // For skimo, the button leads to the route map centred on the challenge, but only after
        // any running tracking is stopped and a gender has been set.
        if(type.equals("skimo")) {
            message += context.getString(R.string.LAB_CHALLENGE_JOINED_ALERT_TRACKER);
            positiveButtonText = context.getString(R.string.LAB_CHALLENGE_JOINED_ALERT_BUTTON_TRACKER);
            positiveButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //stops the tracking if running
                    if (Utils.isMyServiceRunning(TrackingService.class, context)) {
                        // A running TrackingService is not stopped directly: it is started again
                        // with the extra order=stop, and the service itself acts on that extra.
                        Intent svc = new Intent(context, TrackingService.class);
                        svc.putExtra("order", "stop");
                        context.startService(svc);
                    }
                    //check if has configured the Gender if not ask to configure it
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String userGender = preferences.getString(ProfileHelper.GENDER_PREF, "");
                    // The default "" and the undefined-gender label both count as no gender, so
                    // the user is sent to profile settings instead of the map.
                    if (!userGender.isEmpty() && !userGender.equals(context.getString(R.string.LAB_GENDER_UNDEFINED))) {

                        // Stores the challenge id, title and rankings URL with commit, so they are
                        // written before the RouteMap is created. The bundle then tells the map to
                        // centre on this challenge with layout B and the challenge's activity as
                        // route type.
                        ChangeResortTask.ChangeResortListener postExecuteActions = new ChangeResortTask.ChangeResortListener() {
                            @Override
                            public void onChangeResort() {
                                //opens the route map centered on the challenge
                                SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(context).getEditor();
                                editor.putString("challengeId", String.valueOf(challenge.getId()));
                                editor.putString("challengeTitle", challenge.getTitle());
                                // A challenge without rankings stores an empty string, never a
                                // stale URL from an earlier challenge.
                                editor.putString("challengeUrl", challenge.isHaveRankings() ? ChallengesRankings.urlStandings : "");
                                editor.commit();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("mustCenterMap", true);
                                bundle.putString("layout_type", "B");
                                bundle.putString("challengeId", String.valueOf(challenge.getId()));
                                bundle.putString("routeType", challenge.getActivity());
                                bundle.putString("title", String.valueOf(challenge.getTitle()));
                                RouteMap fragmentRutes = new RouteMap();
                                fragmentRutes.setArguments(bundle);
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                ft.replace(R.id.main_container, fragmentRutes, "fragmentRutes");
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        };
                        // When the challenge's resort is already the current one, the listener
                        // runs at once on this thread. Otherwise a ChangeResortTask is given the
                        // listener and the challenge's resort id.
                        if (challenge.getIdResort() == Globalvariables.getIdResort()) {
                            // if the resort is the same as actual resort does not need to change it
                            postExecuteActions.onChangeResort();
                        } else {
                            ChangeResortTask task = new ChangeResortTask(fragment, postExecuteActions, challenge.getIdResort());
                            task.execute();
                        }
                    } else {

                        // Shown instead of the map. Its only button opens ProfileSettingsFilter,
                        // and nothing here reopens the challenge afterwards, so the user has to
                        // tap the join action again.
                        AlertDialog.Builder dialogGender = new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.LAB_ATTENTION))
                            .setMessage(context.getString(R.string.ALERT_NO_GENDER))
                            .setCancelable(true)
                            .setPositiveButton(context.getString(R.string.LAB_ALERT_CONFIGURE), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ProfileSettingsFilter fragmentProfileSettingsFilter = new ProfileSettingsFilter();
                                    //opens the profile options tab
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.main_container, fragmentProfileSettingsFilter, "fragmentProfileSettingsFilter");
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }
                            });
                        dialogGender.show();
                    }
                }
            };
        } else if(type.equals("tracking")) {
            message += context.getString(R.string.LAB_CHALLENGE_JOINED_ALERT_TRACKER);
            positiveButtonText = context.getString(R.string.LAB_CHALLENGE_JOINED_ALERT_BUTTON_TRACKER);
            positiveButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // For tracking, the action opens the Tracker fragment without touching
                    // TrackingService or checking the gender preference.
                    Tracker fragmentTracker = new Tracker();
                    //opens the tracker
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentTracker, "fragmentTracker");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            };
        } else if(type.equals("geophotos")) {
            message+= context.getString(R.string.LAB_CHALLENGE_JOINED_ALERT_GEOPHOTO);
            positiveButtonText = context.getString(R.string.LAB_CHALLENGE_JOINED_ALERT_BUTTON_GEOPHOTO);
            positiveButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // For geophotos, the action opens the gallery fragment.
                    SkitudeGallery fragmentSkitudeGallery = new SkitudeGallery();
                    //opens the gallery
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.main_container, fragmentSkitudeGallery, "fragmentSkitudeGallery");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            };
        } else  if(type.equals("mixed")) {
            // mixed has no single destination, so no listener is set and the dialog falls through
            // to a plain OK button.
            message+= context.getString(R.string.LAB_CHALLENGE_JOINED_ALERT_MIXED);
        }
        // Two buttons (the type's action and "maybe later", which only dismisses) appear only when
        // a listener was set and callToAction is true. Otherwise there is a single OK button that
        // just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        if(positiveButtonListener != null && callToAction) {
            builder.setPositiveButton(positiveButtonText, positiveButtonListener);
            builder.setNegativeButton(R.string.LAB_MAYBE_LATER, null);
        } else {
            builder.setPositiveButton(R.string.LAB_OK, null);
        }
        builder.show();
    }

    /**
     * Unlike showJoinMessage, this ignores the challenge type and offers only the challenge detail
     * screen. No fragment is passed, because no resort change is ever needed.
     */
    public static void showSimpleJoinMessage (final FragmentManager fragmentManager, final Context context, final ChallengeItem challenge, boolean callToAction){
        String positiveButtonText = context.getString(R.string.LAB_OK);
        String message = context.getString(R.string.LAB_CHALLENGE_JOINED_ALERT) + " \""+challenge.getTitle()+"\". ";
        // Built before the callToAction check, so the listener is never null below and
        // callToAction alone picks the branch.
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //opens the challenge details for detailing the challenge
                ChallengeDetail challengeDetailFragment = new ChallengeDetail();
                challengeDetailFragment.setChallenge(challenge);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Replaced without a tag, unlike the other screens opened from this class, so a
                // findFragmentByTag lookup cannot find this detail fragment.
                ft.replace(R.id.main_container, challengeDetailFragment);
                ft.addToBackStack(null);
                ft.commit();

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Both branches show an OK label; the only difference is that with callToAction false the
        // button has no listener and the detail screen never opens.
        if(positiveButtonListener != null && callToAction) {
            builder.setPositiveButton(positiveButtonText, positiveButtonListener);

        } else {
            builder.setPositiveButton(R.string.LAB_OK, null);
        }
        builder.show();
    }
}
