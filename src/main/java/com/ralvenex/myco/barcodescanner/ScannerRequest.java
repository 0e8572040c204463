package com.ralvenex.myco.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * One scan asked of the device's barcode scanner; the result comes back to a delegate.
 */
public final class ScannerRequest {

    /** Key of the ScanResult in the result bundle. */
    public static final String RESULT_SCAN_RESULT = "com.ralvenex.myco.barcodescanner.extra.SCAN_RESULT";

    /**
     * Receives the outcome of a scan request.
     */
    public interface Delegate {
        void onScannerResult(ScanResult scanResult);

        void onScannerCanceled(int status);
    }

    /**
     * Sends the scan request. The delegate hears the scan, or the status when no scan came back.
     */
    public final void start(Activity activity, final Delegate delegate) {
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                ScanResult scanResult = resultData == null ? null
                        : (ScanResult) resultData.getParcelable(RESULT_SCAN_RESULT);
                if (resultCode == Activity.RESULT_OK && scanResult != null) {
                    delegate.onScannerResult(scanResult);
                } else {
                    delegate.onScannerCanceled(resultCode);
                }
            }
        };
        Intent intent = new Intent(BarcodeScanner.ACTION_START_SCAN);
        intent.setPackage(BarcodeScanner.PACKAGE_NAME);
        intent.putExtra("com.ralvenex.myco.barcodescanner.extra.SCAN_RESULT_RECEIVER", receiver);
        intent.putExtra("com.ralvenex.myco.barcodescanner.extra.PACKAGE_NAME", activity.getPackageName());
        activity.sendBroadcast(intent);
    }
}
