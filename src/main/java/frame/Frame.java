/*
 * Holds a byte buffer, its valid length and a timestamp. equals compares the buffer by reference,
 * while hashCode and toString use its contents.
 */
package frame;

import java.util.Arrays;

public final class Frame {

    public final byte[] data;
    public final int length;
    public final long timestamp;

    /**
     * The array is stored without copying, so later writes to it change this frame. length is not
     * checked against data.length.
     */
    public Frame(byte[] data, int length, long timestamp) {
        this.data = data;
        this.length = length;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Frame) {
                Frame other = (Frame) o;
                // the data array is compared by reference
                if (this.data.equals(other.data) && this.length == other.length && this.timestamp == other.timestamp) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // 961 = 31 * 31: the offset is always 0 and only adds a factor of 31
        final int result = Arrays.hashCode(this.data) * 961 + this.length;
        long time = this.timestamp;
        // Folds the 64-bit timestamp into 32 bits by XORing its two halves, as Long.hashCode does.
        return result * 31 + (int) (time ^ time >>> 32);
    }

    @Override
    public final String toString() {
        // Prints every element of data, including any past length.
        return "Frame(data=" + Arrays.toString(this.data) + ", offset=0, length=" + this.length + ", timestamp=" + this.timestamp + ")";
    }
}
