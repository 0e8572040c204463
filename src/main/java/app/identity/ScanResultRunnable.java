/*
 * Main-thread delivery of one scan outcome from BarcodeScannerManager to its listener fragment. A
 * cancel calls onScanCanceled; otherwise onScanResult gets the request code, content and format.
 */
package app.identity;

import app.scanner.ScanCallback;

public final class ScanResultRunnable implements Runnable {
    public final boolean cancelled;

    public final String content;
    public final String format;
    public final BarcodeScannerManager owner;

    public final int requestCode;

    public ScanResultRunnable(BarcodeScannerManager barcodeScannerManager, boolean z, int i, String str, String str2) {
        this.owner = barcodeScannerManager;
        this.cancelled = z;
        this.requestCode = i;
        this.content = str;
        this.format = str2;
    }

    @Override
    public final void run() {
        boolean z = this.cancelled;
        BarcodeScannerManager barcodeScannerManager = this.owner;
        if (z) {
            // The listener is read when the runnable runs, not when it was posted. A listener
            // replaced or cleared in between therefore gets or misses the outcome.
            ScanCallback scanCallback = barcodeScannerManager.listener;
            if (scanCallback != null) {
                scanCallback.onScanCanceled();
                return;
            }
            return;
        }
        ScanCallback scanCallback2 = barcodeScannerManager.listener;
        if (scanCallback2 != null) {
            scanCallback2.onScanResult(this.requestCode, this.content, this.format);
        }
    }
}
