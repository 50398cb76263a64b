/*
 * Lets the user name the track just recorded, pick its activity type, and then save or discard it.
 * The track is identified by the "currentTrackId" long in shared preferences. Saving writes the
 * name and type through the tracking database helper, while discarding deletes the track on a
 * background task. Both paths reset that id to 0 and finish the activity. The type and layout
 * start from intent extras, can be changed through TrackTypesDialog via onValuesSet, and survive
 * recreation through the instance state bundle.
 */
package com.syrivan.skitudelibrary.TrackingActivities;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeTracking;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.ItemTypeRoute;
import com.syrivan.skitudelibrary.SkitudeActivity;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

public class SaveTrackActivity extends SkitudeActivity implements TrackTypesDialog.TypeTrackSelectedCallback
{

  /**
   * Type and layout always change together: both come from the intent, both are replaced in
   * onValuesSet, and both are stored as the user's last activity on save.
   */
  String trackTypeSelected, layoutType;
  /**
   * The current date and time as formatted text, used as the hint and as the name when the field
   * is left empty.
   */
  String defaultNametrack;
  TextView trackTypeText;
  ImageView trackTypeImage;
  MyEditText editTextNameTrack;
  RelativeLayout trackSelector;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.track_recollir_dades);

    setTitle(R.string.LAB_TITLE_SAVE_TRACK);

    // ================== Google Analytics ===================
    Tracker mTracker = ((SkitudeApplication) getApplication()).getTracker();
    mTracker.setScreenName("Tools - Tracker Set Track Name");

    //obtenim nom estacio, i idioma
    SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(getApplicationContext());
    String nomEstacio = prefs.getString("nameResort","-");
    String language = Utils.getLang(getApplicationContext());
    // Resort name goes in custom dimension 1 ("-" when no resort is stored) and the app language
    // in dimension 2.
    mTracker.send(new HitBuilders.ScreenViewBuilder()
        .setCustomDimension(1, nomEstacio)
        .setCustomDimension(2,language)
        .build());

    // setStatusBarColor only exists from API 21, so older devices keep the theme's status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      getWindow().setStatusBarColor(getAttributeColor(R.attr.colorPrimaryDark));
    }

    // The launching intent must carry extras, because getExtras() is dereferenced directly here.
    trackTypeSelected = getIntent().getExtras().getString("trackTypeSelected");
    layoutType = getIntent().getExtras().getString("layoutType");

    editTextNameTrack = (MyEditText)findViewById(R.id.editTextNameTrack);

    Date dateTrack = new Date(System.currentTimeMillis());
    // Computed once at creation, so a screen left open shows the time it was opened rather than
    // the time of saving.
    defaultNametrack = DateAndTimeHelper.getFormattedDate(dateTrack, 5, getApplicationContext());
    editTextNameTrack.setHint(defaultNametrack);

    trackTypeText = (TextView) findViewById(R.id.text_track_type);
    trackTypeImage = (ImageView)findViewById(R.id.image_track_type);
    trackSelector = (RelativeLayout) findViewById(R.id.track_selector);
    trackTypeText.setText(Utils.getTrackTypeTranslated(trackTypeSelected, getResources(), getPackageName()));
    trackTypeImage.setImageResource(Utils.getTrackTypeIcon(trackTypeSelected, getResources(), getPackageName()));

    //OnClickListener del selector
    trackSelector.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        TrackTypesDialog trackTypesDialogFragment = new TrackTypesDialog();
        trackTypesDialogFragment.show(getFragmentManager(), "trackTypesDialogFragment2");
        // The dialog reports the chosen item back through onValuesSet on this activity.
        trackTypesDialogFragment.setInterface(SaveTrackActivity.this);

      }
    });


    //OnClickListener del boto desar
    findViewById(R.id.buttonSaveDataTrack).setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        String nameTrackNou = editTextNameTrack.getText().toString();
        // An empty field falls back to the date name, so this path never saves a track with an
        // empty name.
        if (nameTrackNou.isEmpty())
        {
          //posem el nom per defecte del edit text / hint
          nameTrackNou = defaultNametrack;
        }
        // Guardem les dades del recorregut actual
        DataBaseHelperSkitudeTracking dbTracking = DataBaseHelperSkitudeTracking.getInstance(getApplicationContext());
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(getApplicationContext());
        // The id is stored as a long but narrowed to int for saveCurrentTrack, whereas the discard
        // path passes the long as is.
        int idTrack = (int)prefs.getLong("currentTrackId",0);
        dbTracking.saveCurrentTrack(getApplicationContext(), idTrack, nameTrackNou, trackTypeSelected);

        // Escrivim l'ultim tipus de track i el layout que hem utilitzat
        SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(getApplicationContext()).getEditor();
        editor.putString("userLastActivity", trackTypeSelected);
        editor.putString("userLastActivityLayoutType", layoutType);
        // Eliminem la ID del Track actual (al haver-se guardat ja no s'ha d'utilitzar)
        editor.putLong("currentTrackId", 0);
        editor.apply();
        //Tanquem activitat
        finish();
      }
    });

    //OnClickListener del boto descartar
    findViewById(R.id.buttonDiscardTrack).setOnClickListener(new View.OnClickListener()
    {

      @Override public void onClick(View v)
      {

        // The delete runs in doInBackground while a progress dialog is shown. onPostExecute then
        // returns to the UI thread to close the dialog and the screen.
        new AsyncTask<Integer, Integer, Boolean>()
        {

          ProgressDialog dialogCarrega;

          @Override
          protected void onPreExecute()
          {
            FragmentManager fm = getFragmentManager();
            dialogCarrega = new ProgressDialog();
            dialogCarrega.show(fm, "fragment_edit_name");
          }

          @Override
          protected Boolean doInBackground(Integer... integers)
          {
            DataBaseHelperSkitudeTracking dbTracking = DataBaseHelperSkitudeTracking.getInstance(getApplicationContext());
            SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(getApplicationContext());
            dbTracking.deleteCurrentTrack(prefs.getLong("currentTrackId",0));
            return true;
          }

          @Override
          protected void onPostExecute(Boolean aBoolean)
          {
            if(dialogCarrega!=null)
            {
              // dismissAllowingStateLoss avoids an exception if the activity has already saved its
              // state while the delete was running.
              dialogCarrega.dismissAllowingStateLoss();
            }
            //eliminem la ID del track que s'acaba d'esborrar
            SharedPreferences.Editor prefEditor = SharedPreferencesHelper.getInstance(getApplicationContext()).getEditor();
            prefEditor.putLong("currentTrackId", 0);
            prefEditor.apply();
            //Tanquem activitat
            finish();
          }
        }.execute();
      }
    });
  }


  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // These two values can differ from the intent extras after onValuesSet, so they are saved here
    // for onRestoreInstanceState.
    outState.putString("trackTypeSelected",trackTypeSelected);
    outState.putString("layoutType", layoutType);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(getApplicationContext());
    String seasonMode = prefs.getString("seasonMode", "winter");

    // The season defaults only apply when the bundle has no value for a key. For example, with
    // seasonMode "summer" and nothing saved, the result is "walking" with layout "B".
    if (seasonMode.equals("winter"))
    {
      trackTypeSelected = savedInstanceState.getString("trackTypeSelected","ski");
      layoutType =  savedInstanceState.getString("layoutType", "A");
    }
    else
    {
      trackTypeSelected = savedInstanceState.getString("trackTypeSelected","walking");
      layoutType =  savedInstanceState.getString("layoutType", "B");
    }
    // The views were first filled from the intent in onCreate, so they are refreshed here to show
    // the restored type.
    trackTypeText.setText(Utils.getTrackTypeTranslated(trackTypeSelected, getResources(), getPackageName()));
    trackTypeImage.setImageResource(Utils.getTrackTypeIcon(trackTypeSelected, getResources(), getPackageName()));
  }



  @Override
  public void onValuesSet(ItemTypeRoute item)
  {

    // The dialog item supplies both the type and its layout, so the label, icon and layoutType all
    // stay consistent with one selection.
    trackTypeSelected = item.getType();
    trackTypeText.setText(Utils.getTrackTypeTranslated(trackTypeSelected, getResources(), getPackageName()));
    trackTypeImage.setImageResource(Utils.getTrackTypeIcon(trackTypeSelected,getResources(), getPackageName()));
    layoutType = item.getLayout();

  }
}
