/*
 * Home screen of the navigator, where the user sets origin, destination, route priority and
 * whether opening state counts, then starts a route or a demo. These choices live in
 * Globalvariables, which Destination fills in and this screen reads back on each onCreateView. The
 * view and its listeners are built only once per fragment instance and kept in the view field,
 * while the button labels and the default origin are refreshed every time. The origin and
 * destination buttons open Destination with flags naming the endpoint it fills; the calculate and
 * example buttons open Navigator.
 */
package com.syrivan.skitudelibrary.Navigator;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.Connections;

public class PreNavigator extends SkitudeFragment {

    private View view;
    private Button button_origen;
    private Button button_desti;
    private Button button_type_route;

    private Context context;

    /**
     * Class name of a replacement points-of-interest fragment, taken from the arguments and passed
     * on to Destination.
     */
    String fragmentCustom;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        // Opened from a notification on a fresh start, so it jumps straight to Navigator; the
        // savedInstanceState check keeps a recreated fragment from pushing a second Navigator.
        if (savedInstanceState == null && getArguments() != null && getArguments().getBoolean("notification")==true) {
            //The Fragment was initialized from a notification
            Navigator fragmentNavigator = new Navigator();

            //Switch to the new Navigator
            FragmentTransaction ft = mainFM.beginTransaction();
            ft.replace(R.id.main_container, fragmentNavigator, "fragmentNavigator");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reusing the view keeps the listeners and the checkbox state when the user comes back
        // from Destination or Navigator through the back stack.
        if(view == null) {
            view = inflater.inflate(R.layout.prenavigator, container, false);

            //Analytics
            sendScreenNameToAnalytics("Tools - Navigator Home");
            getActivity().setTitle(R.string.LAB_NAVIGATOR);

            //Retrieve arguments
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                // A title argument replaces the default title set just above.
                getActivity().setTitle(bundle.getString("title"));

                //Name of a custom POIs fragment, if any
                fragmentCustom = bundle.getString("customPoisFragment");
            }

            // Shown each time the view is first built, until the user taps OK in the disclaimer.
            if (!Globalvariables.isNavigatorDisclamerSeen()){
                //First time: shows disclaimer popup
                showDisclaimer();
            }

            button_origen = (Button)view.findViewById(R.id.button_origen);
            button_desti = (Button)view.findViewById(R.id.button_desti);
            button_type_route = (Button)view.findViewById(R.id.button_tipus_ruta);

            CheckBox considerOpeningState_checkbox = (CheckBox) view.findViewById(R.id.considerOpeningStateCheckbox);

            //OnClickListener for the origen button
            button_origen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    Destination fragmentDestination = new Destination();
                    Bundle bundle = new Bundle();
                    bundle.putInt("fromorigen", 1);
                    bundle.putInt("fromdesti", 0);

                    if(fragmentCustom!= null && !fragmentCustom.isEmpty()) {
                        //If there is a custom POIs fragment, pass its name to the
                        //Destination fragment
                        bundle.putString("customPoisFragment", fragmentCustom);
                    }
                    fragmentDestination.setArguments(bundle);

                    //Switch to the Destination fragment
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentDestination, "fragmentDestination");
                    ft.addToBackStack(null);
                    ft.commit();

                    // Records which endpoint is being chosen: 1 for origin here, 2 for destination
                    // below.
                    Globalvariables.setEstatNavegacio(1);
                }
            });

            //OnClickListener for the desti button
            button_desti.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Destination fragmentDestination = new Destination();
                    Bundle bundle = new Bundle();
                    bundle.putInt("fromorigen", 0);
                    bundle.putInt("fromdesti", 1);

                    // Same test as the origin button, written with equals on the empty string.
                    if (fragmentCustom != null && !fragmentCustom.equals("")){
                        //If there is a custom POIs fragment, pass its name to the Destination fragment
                        bundle.putString("customPoisFragment", fragmentCustom);
                    }
                    fragmentDestination.setArguments(bundle);

                    //Switch to the Destination fragment
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentDestination, "fragmentDestination");
                    ft.addToBackStack(null);
                    ft.commit();

                    Globalvariables.setEstatNavegacio(2);
                }
            });

            //Initially show the route priority in use, shortest distance by default
            String routePriority = Globalvariables.getRoutepriority();
            // Maps the stored priority to a label: "time" and "difficulty" have their own labels,
            // and any other value, such as "distance", shows the shortest-distance label.
            button_type_route.setText(getString(routePriority.equals("time") ? R.string.PICKER_NAVIGATION_MIN_TIME
                    : routePriority.equals("difficulty") ? R.string.PICKER_NAVIGATION_MIN_DIFFICULTY : R.string.PICKER_NAVIGATION_MIN_DISTANCE));

            //OnClickListener for the route type button
            button_type_route.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final CharSequence[] items = {getString(R.string.PICKER_NAVIGATION_MIN_DISTANCE), getString(R.string.PICKER_NAVIGATION_MIN_TIME), getString(R.string.PICKER_NAVIGATION_MIN_DIFFICULTY)};
                    //AlertDialog for choose the route sorting type
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Item indices follow the order of the items array: 0 distance, 1
                            // time, 2 difficulty. The stored strings are the ones read back when
                            // the button label is first set.
                            if (item == 0){
                                //Shortest distance option
                                button_type_route.setText(getString(R.string.PICKER_NAVIGATION_MIN_DISTANCE));
                                Globalvariables.setRoutepriority("distance");
                            } else if (item == 1){
                                //Shortest time option
                                button_type_route.setText(getString(R.string.PICKER_NAVIGATION_MIN_TIME));
                                Globalvariables.setRoutepriority("time");
                            } else if (item == 2){
                                //Easiest option
                                button_type_route.setText(getString(R.string.PICKER_NAVIGATION_MIN_DIFFICULTY));
                                Globalvariables.setRoutepriority("difficulty");
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            //Initially set whether the checkbox is checked or not
            considerOpeningState_checkbox.setChecked(Globalvariables.isConsiderOpeningState());
            // Each toggle is written to Globalvariables at once, with no confirm step.
            considerOpeningState_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Globalvariables.setConsiderOpeningState(isChecked);
                }
            });


            Button button_calcular_ruta = (Button)view.findViewById(R.id.button_calcular_ruta);


            //OnClickListener for button calcular ruta
            button_calcular_ruta.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // A destination counts as unset only when both coordinates are exactly 0, so a
                    // destination at 0,0 is rejected with a toast.
                    if (Globalvariables.getLatdesti() == 0 && Globalvariables.getLondesti() == 0) {
                        // If desti is void
                        Toast.makeText(context, R.string.NAVIGATOR_ALERT_DESTINATION, Toast.LENGTH_SHORT).show();
                    } else {
                        //If origen is void, default is current location
                        if (Globalvariables.getNameorigen().isEmpty()) {
                            // An empty origin name means the current location; only the name is
                            // set here, while the coordinates come from the default further down
                            // or from Destination.
                            Globalvariables.setNameOrigen(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION));
                        }
                        // Real navigation needs location services turned on; otherwise
                        // showLocationDialog runs and Navigator is not opened.
                        if (Connections.isLocationEnabled(getActivity())) {
                            // Clears demo mode, which the example button may have set earlier.
                            Globalvariables.setIsNavigatorDemo(false);

                            Navigator fragmentNavigator = new Navigator();
                            //Switch to the Navigator fragment
                            FragmentTransaction ft = mainFM.beginTransaction();
                            ft.replace(R.id.main_container, fragmentNavigator, "fragmentNavigator");
                            ft.addToBackStack(null);
                            ft.commit();

                        } else{
                            showLocationDialog();
                        }
                    }
                }
            });

            Button button_example = (Button)view.findViewById(R.id.button_example);

            SpannableString content = new SpannableString(getString(R.string.BUT_NAVIGATOR_EXAMPLE));
            // The underline span covers the whole label, from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

            button_example.setText(content);
            button_example.setTypeface(null, Typeface.ITALIC);

            //OnClickListener for the example button
            button_example.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Demo mode skips the destination and location-services checks that the
                    // calculate button applies.
                    Globalvariables.setIsNavigatorDemo(true);

                    Navigator fragmentNavigator = new Navigator();
                    //Switch to the Navigator fragment
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentNavigator, "fragmentNavigator");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

        }

        //Default the origin to the last known location
        if (Globalvariables.getLatorigen() == 0) {
            // Runs on every onCreateView. The last known location is copied in only while the
            // origin latitude is 0, so an origin chosen in Destination is kept; with no last
            // location the origin stays 0.
            Location myLocation = Globalvariables.getmLastLocation();
            if (myLocation != null){
                Globalvariables.setLatorigen(myLocation.getLatitude());
                Globalvariables.setLonorigen(myLocation.getLongitude());
            }
        }

        //Show "Choose a destination" in desti
        if (Globalvariables.getNamedesti().isEmpty()) {
            // Labels are refreshed outside the one-time setup, so a name chosen in Destination
            // shows when the user returns through the back stack.
            button_desti.setText(getResources().getString(R.string.BUT_NAVIGATOR_CHOOSE_END));
        } else {
            //Show the name of the chosen desti
            button_desti.setText(Globalvariables.getNamedesti());
        }

        //In case there is no origin selected, set the default (current location)
        if (Globalvariables.getNameorigen().isEmpty()) {
            // An empty origin name shows the current-location label, the same default the
            // calculate button stores.
            button_origen.setText(getResources().getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION));
        } else {
            //if origin is selected, show it to the user
            button_origen.setText(Globalvariables.getNameorigen());
        }

        return view;
    }

    // The disclaimer MUST be shown the first time the user tries to go to navigator
    private void showDisclaimer(){

        // The message template is filled with the legal_name resource.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Add the message and button
        String disclaimerText = String.format(getString(R.string.LAB_DISCLAIMER_NAVIGATOR_ANDROID), res.getString(R.string.legal_name)) ;
        builder.setMessage(disclaimerText)
                .setPositiveButton(R.string.LAB_OK, new DialogInterface.OnClickListener() {
                    // The seen flag is set only from this OK button, so if the dialog is closed
                    // another way the disclaimer appears again the next time this view is built.
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        Globalvariables.setNavigatorDisclamerSeen(true);
                    }
                });

        // Show the alert dialog
        builder.show();
    }
}
