// Stand-in for the dm7 ZBar scanner's ZBarScannerView (me.dm7.barcodescanner.zbar), which this build
// does not ship: an empty FrameLayout with no camera. Tests play the camera with scan(String), which
// hands the text, as a QR code, to the result handler while the camera is started.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** The camera reads a QR code holding this text; ignored while the camera is stopped. */
    public void scan(String contents) {
        // Every scan is delivered; the dm7 view pauses after each result.
        if (cameraStarted && resultHandler != null) {
            Result result = new Result();
            result.setContents(contents);
            result.setBarcodeFormat(BarcodeFormat.QRCODE);
            resultHandler.handleResult(result);
        }
    }
}
