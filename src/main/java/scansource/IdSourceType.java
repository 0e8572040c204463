package scansource;

/**
 * Where a scanned identity code came from: a barcode, an NFC tag, or neither. The code is the
 * capture method number that the server's code requests carry.
 */
public enum IdSourceType {
    Barcode(0),
    NFC(1),
    UNKNOWN(-1);

    public final int code;

    IdSourceType(int code) {
        this.code = code;
    }
}
