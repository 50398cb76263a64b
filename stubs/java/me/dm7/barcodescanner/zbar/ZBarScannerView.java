// Stands in for barcodescanner-zbar's me.dm7.barcodescanner.zbar.ZBarScannerView (its camera and native decoder need a
// device): a plain view; a code handed to onScan while the camera runs goes to the result handler, as a decoded
// frame does, and scanning pauses until resumeCameraPreview.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean previewing;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(0xff000000);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        previewing = true;
    }

    public void stopCamera() {
        previewing = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        previewing = true;
    }

    public void onScan(Result result) {
        if (!previewing || resultHandler == null) return;
        ResultHandler handler = resultHandler;
        resultHandler = null;
        previewing = false;
        handler.handleResult(result);
    }
}
