/*
 * Static int helpers: a shared empty array, subtraction and decrement that throw on zero operands,
 * and a builder of sequential arrays.
 */
package chart2;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INT_ARRAY = new int[0];

    // Zero is not an accepted value.
    public static int subtractChecked(int x, int y) {
        if (x == 0 || y == 0) {
            // Throwing null raises a NullPointerException, so a zero operand surfaces as an NPE.
            throw null;
        }
        return x - y;
    }

    public static int decrementChecked(int x) {
        if (x == 0) {
            throw null;
        }
        return x - 1;
    }

    /**
     * Returns a new array holding 1 to newLength; for 3 the result is {1, 2, 3}, and a negative
     * length throws NegativeArraySizeException.
     */
    public static int[] copyOf(int newLength) {
        int[] result = new int[newLength];
        for (int i = 0; i < newLength; i++) {
            result[i] = i + 1;
        }
        return result;
    }

}
