package i0;

/**
 * One row of a barcode matrix: a byte per module, 1 for a bar and 0 for a space.
 */
public final class BarcodeRow {
    public final byte[] row;

    public BarcodeRow(int width) {
        this.row = new byte[width];
    }
}
