package scanresult;

/**
 * What the barcode scanner read: the code's text (null when the scan was cancelled) and its format.
 */
public final class BarcodeScannerResult {

    public final String logTag;

    public final Object primary;

    public BarcodeScannerResult(String contents, String formatName) {
        this.logTag = contents;
        this.primary = formatName;
    }
}
