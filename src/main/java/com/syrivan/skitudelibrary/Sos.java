/*
 * Shows the emergency screen: the device's latitude and longitude in degrees, minutes and seconds,
 * and dial buttons for an emergency number and, when configured, an information number, both read
 * from shared preferences. While started it registers on the default EventBus and posts a request
 * for ultra-high-frequency, high-accuracy location updates, and each LocationChanged event is
 * formatted into the two text views. On stop it posts a request for normal balanced-power updates
 * if fine location permission is granted, otherwise hides the host's settings snackbar, then
 * unregisters.
 */
package com.syrivan.skitudelibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.google.android.gms.location.LocationRequest;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The Class Sos.
 */
public class Sos extends SkitudeFragment {

    /**
     * The view.
     */
    protected View view;

    /**
     * The text_long.
     */
    protected TextView text_lat, text_long;

    public void onDetach() {

        super.onDetach();
        // Cleared on detach; onStop has already unregistered this subscriber by then.
        text_lat = text_long = null;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits location events to the started
        // period; ChangedLocation supplies the required @Subscribe method.
        EventBus.getDefault().register(this);
        //Call to the heigh frequency of updates of location...
        EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_SOS, SkitudeConstants.LOCATION_ULTRA_HIGH_INTERVAL, SkitudeConstants.LOCATION_ULTRA_HIGH_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY));

    }


    @Override
    public void onStop() {
        super.onStop();
        // Normal updates are requested again only with fine location permission; otherwise the
        // host, which must be a SkitudeActivity for the cast, hides its settings snackbar.
        if(PermissionsHelper.checkPermission("android.permission.ACCESS_FINE_LOCATION",activity)) {
            //Call to the low frequency of update of location to save battery...
            EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_NORMAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
        }else {
            ((SkitudeActivity) getActivity()).hideSettingsSnackBar();
        }

        EventBus.getDefault().unregister(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sos,
                container, false);

        // The view and text fields are set before setSosButtons, which looks its buttons up
        // through view.
        text_lat = (TextView) view.findViewById(R.id.textView_coords_lat);
        text_long = (TextView) view.findViewById(R.id.textView_coords_long);

        getActivity().setTitle(R.string.LAB_EMERGENCY);
        sendScreenNameToAnalytics("Tools - SOS");


        setSosButtons();

        return view;
    }

    /**
     * Sets the sos buttons.
     */
    protected void setSosButtons() {

        Button btnCallSos = (Button) view.findViewById(R.id.button_callSos);
        btnCallSos.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    // The number is read at click time, so a changed preference applies without
                    // rebuilding the view. ACTION_DIAL fills the dialer rather than calling, and
                    // an empty preference gives "tel:" with no number.
                    Intent phoneSos = new Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse("tel:"
                                    + SharedPreferencesHelper.getInstance(context).getString("sosNumber", "")));
                    startActivity(phoneSos);
                } catch (ActivityNotFoundException e) {
                    // When no app handles the dial intent, a short toast is shown in place of a
                    // crash.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.rss_not_available,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The info button keeps its layout visibility unless a resort id other than 0 is set and
        // an info number is stored; only then is it made visible and given a click handler.
        if (Globalvariables.getIdResort() != 0 && !SharedPreferencesHelper.getInstance(context).getString("infoNumber", "").isEmpty()) {
            Button btnCallInfo = (Button) view.findViewById(R.id.button_callAtencioClient);
            btnCallInfo.setVisibility(View.VISIBLE);
            btnCallInfo.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        Intent phoneAtencClient = new Intent(
                                Intent.ACTION_DIAL,
                                Uri.parse("tel:"
                                        + SharedPreferencesHelper.getInstance(context).getString("infoNumber", "")));
                        startActivity(phoneAtencClient);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.rss_not_available,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Muestra la ultima posicion conocida
     *
     * @param loc el objeto con la posicion
     */
    protected void mostraPosicio(Location loc) {
        // A null location shows "-" in both fields.
        if (loc != null) {

            String strLatitudeS = formatLocationDegreesMinSec(loc.getLatitude());
            String strLongitudeS = formatLocationDegreesMinSec(loc.getLongitude());


            text_lat.setText(strLatitudeS);
            text_long.setText(strLongitudeS);


        } else {
            text_lat.setText("-");
            text_long.setText("-");
        }
    }

    private String formatLocationDegreesMinSec(double value) {
        // Degrees keep the sign through truncation, with a leading minus added when truncation
        // gives zero for a negative value. Minutes and seconds use the absolute value.
        // Example: 41.5125 gives 2490.75 min, 2490 % 60 = 30, and 149445 s % 60 = 45, so the
        // result is "41° 30' 45''".
        int degrees = (int) value;
        int minutes = (int) (Math.abs(value) * 60) % 60;
        double seconds = Math.abs(value) * 3600 % 60;
        // "#.##" keeps at most two decimals and drops trailing zeros, so 45.0 gives "45" and
        // 12.3456 gives "12.35"; the decimal separator follows the default locale.
        String secondsString = new DecimalFormat("#.##").format(seconds);
        String result = "" + (value < 0 && degrees == 0 ? "-" : "") + degrees + "° " + minutes + "' " + secondsString + "''";
        return result;
    }

    @Subscribe
    public void ChangedLocation(EventBusEvents.LocationChanged event) {
        // Catches any exception from updating the views so it does not propagate back into
        // EventBus delivery.
        try {
            mostraPosicio(event.getmLastLocation());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
