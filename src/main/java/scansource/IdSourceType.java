package scansource;

/**
 * Where a scanned identity code came from: a barcode, an NFC tag, or neither.
 */
public enum IdSourceType {
    Barcode,
    NFC,
    UNKNOWN
}
