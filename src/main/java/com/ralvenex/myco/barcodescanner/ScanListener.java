package com.ralvenex.myco.barcodescanner;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

/**
 * Response to barcode scan events, comprises all possible end results.
 */
public interface ScanListener {
    /**
     * Called when a barcode scan failed.
     *
     * @param reason why the scan failed.
     */
    void onScanFail(@FailReason final int reason);

    /**
     * Called when the barcode scan is started.
     *
     * @param scanID scan ID, used to identify the scan, so it can be canceled
     * @see BarcodeScanner#cancelScan(UUID)
     */
    void onScanStart(@NonNull UUID scanID);

    /**
     * Called when the barcode scan is stopped.
     *
     * @param scanID scan ID, used to identify the scan, so it can be canceled
     * @see BarcodeScanner#cancelScan(UUID)
     */
    void onScanStop(@NonNull UUID scanID);

    /**
     * Called when the barcode scan is a success.
     *
     * @param result scan result with symbology and raw data
     */
    void onScanSuccess(@NonNull ScanResult result);

    /**
     * Can be used with {@link #onScanFail(int)} to receive further information on scan failures.
     */
    @IntDef({FailReason.ERROR, FailReason.TIMEOUT, FailReason.BUSY, FailReason.CANCEL})
    @Retention(RetentionPolicy.SOURCE)
    @interface FailReason {
        /**
         * Scan failed because of an error.
         */
        int ERROR = 0;

        /**
         * Scan failed because of a timeout.
         */
        int TIMEOUT = 1;

        /**
         * The scanning service is busy.
         */
        int BUSY = 2;

        /**
         * Scan was canceled.
         */
        int CANCEL = 3;
    }
}
