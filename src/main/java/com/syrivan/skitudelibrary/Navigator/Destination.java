/*
 * Lets the user pick a route endpoint for the navigator: either their own current position or a
 * place chosen from a points-of-interest list. While started, it subscribes to the default
 * EventBus, asks for frequent high-accuracy location updates and keeps the latest coordinates from
 * LocationChanged events. The arguments fromorigen and fromdesti decide whether the
 * current-position button writes the origin or the destination into Globalvariables before popping
 * the back stack. The two list buttons open either the fragment class named by customPoisFragment
 * or the built-in PoisFragment, with filter flags in its arguments.
 */
package com.syrivan.skitudelibrary.Navigator;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PermissionsHelper;
import com.syrivan.skitudelibrary.POIs.PoisFragment;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeConstants;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.google.android.gms.location.LocationRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Destination extends SkitudeFragment {
    private View view;
    /**
     * These stay 0.0 until the first LocationChanged event, so choosing the current position
     * before then stores 0,0, which PreNavigator treats as no destination.
     */
    private double lat = 0.0;
    private double lon = 0.0;
    /**
     * The caller sets one of these to 1 to mark which endpoint this screen fills; fromorigen is
     * checked first if both are 1.
     */
    private int fromorigen=0;
    private int fromdesti=0;

    private String fragmentCustom;


    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Switches to the maps location profile, with the high interval for both interval values,
        // while this screen is visible.
        EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_MAPS, SkitudeConstants.LOCATION_HIGH_INTERVAL, SkitudeConstants.LOCATION_HIGH_INTERVAL, LocationRequest.PRIORITY_HIGH_ACCURACY));
    }

    @Override
    public void onStop(){
        super.onStop();
        // Actualiza la mLastLocation del main
        if (PermissionsHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity)) {
            EventBus.getDefault().post(new EventBusEvents.UpdateLocationUpdates(SkitudeConstants.LOCATION_NORMAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, SkitudeConstants.LOCATION_NORMAL_INTERVAL, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));
        }

        // Pairs with the register call in onStart, so each start registers this fragment once.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.destination, container , false);

        Bundle bundle = this.getArguments();
        // Without arguments both flags stay 0, and the current-position button then only pops the
        // back stack.
        if (bundle!=null){

            fromorigen = bundle.getInt("fromorigen");
            fromdesti = bundle.getInt("fromdesti");
            try {
                fragmentCustom = bundle.getString("customPoisFragment");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Button button_slopeslifts = (Button)view.findViewById(R.id.button_slopeslifts);
        button_slopeslifts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                // Slopes and lifts filter only, opening with position and selectedTab both set to
                // 1.
                bundle.putBoolean("filterPois",false);
                bundle.putBoolean("filterShops",false);
                bundle.putBoolean("filterSlopesLifts",true);

                bundle.putInt("position",1);
                bundle.putInt("selectedTab",1);
                if (fragmentCustom!=null && !fragmentCustom.isEmpty()){
                    // The name must be a Fragment subclass the framework can build by class name.
                    // It gets the same arguments, but setAccessingFromNavigator is called only on
                    // the built-in PoisFragment.
                    Fragment fragmentPoisFragment = Fragment.instantiate(getActivity().getApplicationContext(), fragmentCustom);
                    fragmentPoisFragment.setArguments(bundle);

                    //Switch to the new PoisFragment
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPoisFragment, "fragmentPoisFragment");
                    // Added to the back stack so that pressing back returns to this screen.
                    ft.addToBackStack(null);
                    ft.commit();
                }else {
                    PoisFragment fragmentPoisFragment = new PoisFragment();
                    fragmentPoisFragment.setArguments(bundle);
                    fragmentPoisFragment.setAccessingFromNavigator(true);


                    //Switch to the new PoisFragment
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPoisFragment, "fragmentPoisFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });

        Button button_services = (Button)view.findViewById(R.id.button_services);
        button_services.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                // Services view: points of interest on, slopes and lifts off; filterShops is not
                // put in this bundle.
                bundle.putBoolean("filterPois",true);
                bundle.putBoolean("filterSlopesLifts",false);
                bundle.putInt("position",1);
                bundle.putInt("selectedTab",1);


                if (fragmentCustom!=null && !fragmentCustom.isEmpty()){
                    Fragment fragmentPoisFragment = Fragment.instantiate(getActivity().getApplicationContext(), fragmentCustom);
                    fragmentPoisFragment.setArguments(bundle);

                    //Switch to the new PoisFragment
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPoisFragment, "fragmentPOIList");
                    ft.addToBackStack(null);
                    ft.commit();
                }else {
                    PoisFragment fragmentPoisFragment = new PoisFragment();
                    fragmentPoisFragment.setArguments(bundle);
                    fragmentPoisFragment.setAccessingFromNavigator(true);

                    //Switch to the new PoisFragment
                    FragmentTransaction ft = mainFM.beginTransaction();
                    ft.replace(R.id.main_container, fragmentPoisFragment, "fragmentPOIList");
                    ft.addToBackStack(null);
                    ft.commit();
                }

            }
        });

        Button button_myposition = (Button)view.findViewById(R.id.button_actualposition);
        button_myposition.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (fromorigen==1) {
                    Globalvariables.setNameOrigen(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION));
                    Globalvariables.setLatorigen(lat);
                    Globalvariables.setLonorigen(lon);
                } else if (fromdesti==1) {
                    Globalvariables.setNameDesti(getString(R.string.BUT_NAVIGATOR_CURRENT_LOCATION));
                    Globalvariables.setLatdesti(lat);
                    Globalvariables.setLondesti(lon);
                }

                // Returns to the previous screen, which reads the updated Globalvariables when it
                // builds its view again.
                mainFM.popBackStack();


            }
        });

        return view;
    }

    @Subscribe
    public void onLocationChanged(EventBusEvents.LocationChanged event) {

        lat = event.getmLastLocation().getLatitude();
        lon = event.getmLastLocation().getLongitude();


    }
}
