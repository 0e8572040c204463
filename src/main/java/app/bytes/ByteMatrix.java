/*
 * Holds a grid of bytes indexed by row y and then column x, with a text dump that draws each cell
 * as 0, 1 or blank. The int mode, fixed at construction, decides the shape of data. Mode 1 keeps
 * no byte grid. Any other mode allocates one, but only mode 0 is printed cell by cell, and other
 * modes fall back to Object's toString.
 */
package app.bytes;

import java.lang.reflect.Array;

public final class ByteMatrix {
    public final Object[] data;
    public final int mode;
    public final int width;
    public final int height;

    // Mode 1 keeps no data and stores the height modulo 8 (8 when divisible);
    // any other mode allocates a height x width byte matrix.
    public ByteMatrix(int width, int height, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                data = null;
                this.width = width;
                // For height 13, 13 & 7 is 5; for height 16 it is 0, which the next line turns
                // into 8.
                int rem = height & 7;
                this.height = rem == 0 ? 8 : rem;
                break;
            default:
                // Creates byte[height][width] with rows first, which is why get and set index
                // [y][x]; a negative dimension throws NegativeArraySizeException.
                data = (byte[][]) Array.newInstance(byte.class, height, width);
                this.width = width;
                this.height = height;
        }
    }

    public ByteMatrix() {
        mode = 1;
        data = new ByteMatrix[256];
        width = 0;
        height = 0;
    }

    /**
     * Needs data to be a byte[][]; an x outside 0..width-1 or a y outside 0..height-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte get(int x, int y) {
        return ((byte[][]) data)[y][x];
    }

    public void set(int x, int y, int value) {
        ((byte[][]) data)[y][x] = (byte) value;
    }

    /**
     * Stores exactly 1 or 0, the two values toString prints as digits.
     */
    public void setBit(int x, int y, boolean bit) {
        ((byte[][]) data)[y][x] = bit ? (byte) 1 : (byte) 0;
    }

    @Override
    public String toString() {
        switch (mode) {
            case 0:
                int w = width;
                int h = height;
                StringBuilder r = new StringBuilder(2 * w * h + 2);
                for (int y = 0; y < h; y++) {
                    byte[] bytes = ((byte[][]) data)[y];
                    for (int x = 0; x < w; x++) {
                        // Each cell takes two characters, so the row {0, 1, 5} prints as " 0 1  "
                        // followed by a newline.
                        switch (bytes[x]) {
                            case 0:
                                r.append(" 0");
                                break;
                            case 1:
                                r.append(" 1");
                                break;
                            default:
                                r.append("  ");
                                break;
                        }
                    }
                    r.append('\n');
                }
                return r.toString();
            default:
                return super.toString();
        }
    }
}
