/*
 * Runs a ZBar camera scanner inside a fragment and compares each decoded code with the route's
 * start and end codes taken from the arguments. The EventBus subscription lasts from onStart to
 * onStop. The camera starts in onResume and again when the camera permission answer arrives, and
 * it stops in onPause. A match sets a flag in RouteMapGlobalvariables and pops the back stack; any
 * other code shows an alert and re-arms the scanner.
 */
package com.syrivan.skitudelibrary.QrRoutes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrivan.skitudelibrary.EventBusEvents;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Routes.RouteMapGlobalvariables;
import com.syrivan.skitudelibrary.Routes.RouteTrackingService;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.Utils;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Scanner of a timed route's QR codes ("startQrCode" and "endQrCode" arguments). The start code,
 * with no race running, asks RouteMap for the countdown; the end code, during a race, marks the
 * route finished. Either way it goes back to RouteMap, which acts on the flag when it resumes.
 */
public class QrScan extends SkitudeFragment implements ZBarScannerView.ResultHandler {

    private ZBarScannerView mScannerView;
    private String startQrCode;
    private String endQrCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments become empty strings, and the checks in handleResult reject an empty
        // code, so a route without a start or end code cannot be triggered from this screen.
        startQrCode = getArguments().getString("startQrCode", "");
        endQrCode = getArguments().getString("endQrCode", "");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before posting the request means a reply posted straight back still reaches
        // CameraPermissionResponse.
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
        // When permission is refused, nothing starts here and the view shows no preview.
        if (event.isCameraPermisionGranted()) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(me.dm7.barcodescanner.zbar.Result rawResult) {
        String code = rawResult.getContents();
        // Whether a race is under way is read from whether RouteTrackingService is running, so one
        // scan can match at most one of the two codes.
        boolean raceRunning = Utils.isMyServiceRunning(RouteTrackingService.class, activity);
        // With no race running, only the start code counts; during a race, only the end code
        // counts. Scanning the end code before a race has started therefore falls through to the
        // invalid-code alert.
        if (!raceRunning && !startQrCode.isEmpty() && startQrCode.equals(code)) {
            RouteMapGlobalvariables.setCountdownEnabled(true);
            popBackStack();
        } else if (raceRunning && !endQrCode.isEmpty() && endQrCode.equals(code)) {
            RouteMapGlobalvariables.setRouteFinished(true);
            popBackStack();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getText(R.string.LAB_INVALID_QR))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // The listener is empty, so OK only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            // The scanner delivers no further results until resumeCameraPreview is called. The
            // preview is re-armed 2000 ms later on a Handler of the calling thread, and no code is
            // read in between.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mScannerView.resumeCameraPreview(QrScan.this);
                }
            }, 2000);
        }
    }
}
