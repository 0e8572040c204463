package app.scan;

/**
 * Scan result callback interface.
 *
 * Receives barcode/QR scan results with optional format string.
 */
public interface ScanResultListener {

    /** Called when a scan result is received (format unknown). */
    void onScanResult(String result);

    /** Called when a scan result is received with format string. */
    void onScanResultWithFormat(String result, String format);
}
