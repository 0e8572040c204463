package app.scanner;

/**
 * Receives the outcome of a barcode or NFC scan.
 */
public interface ScanCallback {
    void onScanResult(int type, String content, String format);

    void onScanCanceled();
}
