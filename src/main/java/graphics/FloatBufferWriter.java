/*
 * Fixed-size float array filled in sequence from a running position, four values per writeQuad
 * call.
 */
package graphics;

public final class FloatBufferWriter {
    public final float[] buffer;
    public float scale;
    public int position = 0;

    public final boolean flipped;


    public final void writeQuad(float left, float bottom, float right, float top) {
        // Each call advances position by 4; from 0 it fills indices 0 to 3, and writing past the
        // end throws ArrayIndexOutOfBoundsException.
        int idx = position;
        position = idx + 1;
        buffer[idx] = left;
        idx = position;
        position = idx + 1;
        buffer[idx] = bottom;
        idx = position;
        position = idx + 1;
        buffer[idx] = right;
        idx = position;
        position = idx + 1;
        buffer[idx] = top;
    }

    public FloatBufferWriter(int size, boolean flipY) {

        buffer = new float[size];
        scale = 1f;
        flipped = flipY;
    }
}
