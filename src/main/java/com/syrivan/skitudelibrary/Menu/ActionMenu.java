/*
 * Shows a bottom-sheet menu in which each row swaps a screen into the host activity's
 * main_container and adds that swap to the back stack, so Back returns to the previous screen.
 * setupDialog inflates the layout and hooks the sheet's behavior so that swiping the sheet hidden
 * dismisses the fragment. It then attaches one click listener per row. Several rows first check
 * stored preferences or device state: a non-empty username gates photos and contacts, a selected
 * resort gates the navigator, location must be on for SOS, and a stored certificate id picks which
 * SOS screen loads. The photo row casts the host to MainActivity, so the menu must be shown from
 * that activity.
 */
package com.syrivan.skitudelibrary.Menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrivan.skitudelibrary.FamilyAndFriends.FFTabs;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Navigator.PreNavigator;
import com.syrivan.skitudelibrary.QrRoutes.QrScannerRoutes;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Sos;
import com.syrivan.skitudelibrary.TrackingActivities.Tracker;
import com.syrivan.skitudelibrary.Utils.Connections;

/**
 * Custom menu for showing tracker , photos, navigator, etc
 */
public class ActionMenu extends BottomSheetDialogFragment {


    /**
     * Dismissing on STATE_HIDDEN keeps the fragment in step with the sheet. A sheet dragged fully
     * down is hidden, and this callback also removes the dialog fragment. Slide progress is
     * ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * The whole menu is built here when the dialog is set up. Every listener below calls
     * getActivity() at click time, so a row only works while the fragment is still attached to its
     * activity.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.action_menu, null);
        dialog.setContentView(contentView);
        // The content view's parent is the sheet container that the bottom-sheet dialog creates,
        // and its CoordinatorLayout params carry the BottomSheetBehavior. This lookup only works
        // after setContentView has placed contentView in that container.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        // The instanceof test already rejects null, so without a bottom-sheet behavior the
        // callback and the peek height are both skipped. The peek height is in pixels, so 1200
        // covers a different share of the screen on each display density.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(1200);
        }

        LinearLayout buttonTracker = contentView.findViewById(R.id.layout_tracker);
        buttonTracker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the transaction closes the sheet over the new screen. The tag
                // lets other code find this Tracker through findFragmentByTag.
                dismiss();
                Tracker fragmentTracker = new Tracker();
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.replace(R.id.main_container, fragmentTracker, "fragmentTracker");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        LinearLayout buttonTakePic = contentView.findViewById(R.id.layout_photos);
        buttonTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // An empty stored username, including one that was never saved, only shows a
                // login-required toast. Otherwise the host is asked for storage permission with
                // request code 3, and MainActivity's handling of that code decides what follows.
                if (!SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getString("username", "").isEmpty()) {
                    ((MainActivity) getActivity()).askStoragePermission(3);
                } else
                    Toast.makeText(getActivity(), R.string.SN_alrt_loginReqMessage, Toast.LENGTH_SHORT).show();
            }
        });

        // The row is shown only when the has_navigator resource parses to true and the stored
        // season mode is winter, and a missing seasonMode counts as winter. Boolean.parseBoolean
        // gives false for any text other than a case-insensitive "true".
        LinearLayout buttonNavigator = contentView.findViewById(R.id.layout_navigator);
        //only if has navigator is true
        if (Boolean.parseBoolean(getResources().getString(R.string.has_navigator))&&
                SharedPreferencesHelper.getInstance(getActivity()).getString("seasonMode", "winter").equals("winter"))
            buttonNavigator.setVisibility(View.VISIBLE);
        else
            buttonNavigator.setVisibility(View.GONE);
        buttonNavigator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A resort id of 0 keeps the sheet open and shows a toast instead of opening the
                // navigator.
                if (Globalvariables.getIdResort() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.ALERT_RESORT_SELECT), Toast.LENGTH_SHORT).show();
                } else {
                    dismiss();
                    PreNavigator fragmentPreNavigator = new PreNavigator();
                    FragmentTransaction ft2 = getActivity().getFragmentManager().beginTransaction();
                    ft2.replace(R.id.main_container, fragmentPreNavigator, "fragmentPreNavigator");
                    ft2.addToBackStack(null);
                    ft2.commit();
                }
            }
        });

        LinearLayout buttonContacts = contentView.findViewById(R.id.layout_contacts);
        buttonContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the navigator row, this row dismisses the sheet before its check, so a
                // logged-out user sees the toast with the menu already closed.
                dismiss();
                if (!SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getString("username", "").isEmpty()) {
                    FFTabs fFTabs = new FFTabs();
                    FragmentTransaction ft4 = getActivity().getFragmentManager().beginTransaction();
                    ft4.replace(R.id.main_container, fFTabs, "fragmentFFTabs");
                    ft4.addToBackStack(null);
                    ft4.commit();
                } else
                    Toast.makeText(getActivity(), R.string.SN_alrt_loginReqMessage, Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout buttonSos = contentView.findViewById(R.id.layout_sos);
        buttonSos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When location is off, the sheet stays open and showLocationDialog offers the
                // system location settings. No SOS screen opens in that case.
                if (Connections.isLocationEnabled(getActivity())) {
                    dismiss();
                    // The stored certificate id chooses the SOS screen. Three specific ids each
                    // load a fragment class by its fully qualified name through
                    // Fragment.instantiate, which throws at runtime if that class cannot be
                    // loaded. Any other value, including a missing id read as empty, uses the
                    // built-in Sos fragment. All four branches share the tag fragmentSos.
                    if (SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getString("id_certificados", "").equals("17")) {
                        Fragment fragment = Fragment.instantiate(getActivity(), "com.syrivan.NPY.SosCustom");
                        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                        ft.replace(R.id.main_container, fragment, "fragmentSos");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else if (SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getString("id_certificados", "").equals("16")) {
                        Fragment fragment = Fragment.instantiate(getActivity(), "com.grandvalira.Grandvalira.SosCustom");
                        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                        ft.replace(R.id.main_container, fragment, "fragmentSos");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else if (SharedPreferencesHelper.getInstance(getActivity().getApplicationContext()).getString("id_certificados", "").equals("14")) {
                        Fragment fragment = Fragment.instantiate(getActivity(), "com.vallnord.Vallnord.Alpify.AlpifyIntro");
                        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                        ft.replace(R.id.main_container, fragment, "fragmentSos");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        Sos fragment = new Sos();
                        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                        ft.replace(R.id.main_container, fragment, "fragmentSos");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                } else {
                    showLocationDialog();
                }


            }
        });

        LinearLayout buttonTimedRoutes=contentView.findViewById(R.id.layout_timed_routes);
        buttonTimedRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row makes no login, resort or location check, unlike the photo, contacts,
                // navigator and SOS rows.
                dismiss();
                QrScannerRoutes fragmentQrScanRoutes= new QrScannerRoutes();
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.replace(R.id.main_container, fragmentQrScanRoutes, "fragmentQrScanRoutes");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        // Visibility is only ever set to VISIBLE here. The row is shown when legal_name equals one
        // fixed string, or otherwise when the global virtual-races flag is set. In every other
        // case it keeps the visibility given by the layout.
        if (getResources().getString(R.string.legal_name).equals("Skitude")) {
            buttonTimedRoutes.setVisibility(View.VISIBLE);
        } else {
            if (Globalvariables.isHasVirtualRaces()) {
                buttonTimedRoutes.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * if gps is not enable show dialog
     */
    protected void showLocationDialog() {
        // The dialog is not cancelable, so Back or a tap outside cannot close it and the user must
        // pick OK or Cancel. OK opens the system location settings screen. Neither button retries
        // SOS, so the user must tap the SOS row again after turning location on.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.AlertGPS_NETWORKTitle);
        dialog.setMessage(R.string.LAB_LOCATION_REQUEST);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.LAB_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(intent);
                dialog.cancel();
            }
        });
        dialog.setNegativeButton(R.string.LAB_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
