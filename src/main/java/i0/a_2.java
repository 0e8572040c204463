package i0;

/**
 * One row of a barcode matrix: a byte per module, 1 for a bar and 0 for a space.
 */
public final class a_2 {
    public final byte[] a;

    public a_2(int width) {
        this.a = new byte[width];
    }
}
