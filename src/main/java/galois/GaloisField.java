/*
 * Builds the power and log tables once in the constructor and shares them through the static
 * instance. inverse and multiply work by adding or negating exponents, while add is a plain
 * modular sum.
 */
package galois;

import app.diary.generated.VariantHolder;

// Arithmetic in the prime field GF(929), using power and log tables of the generator 3.
public final class GaloisField {
    public static final GaloisField instance = new GaloisField();
    public final VariantHolder one;
    public final int[] powers;
    public final VariantHolder zero;
    public final int[] logs = new int[929];

    public GaloisField() {
        int[] powerTable = new int[929];
        this.powers = powerTable;
        int value = 1;
        for (int index = 0; index < 929; index++) {
            powerTable[index] = value;
            // The value is reduced after every step, so it stays below 929 and 3 * value cannot
            // overflow.
            value = 3 * value;
            value %= 929;
        }
        // Only exponents 0 to 927 are stored, because powers[928] is again 1 and would overwrite
        // logs[1] with 928. logs[0] stays unset, which is why zero is guarded elsewhere.
        for (int index2 = 0; index2 < 928; index2++) {
            this.logs[powerTable[index2]] = index2;
        }
        this.zero = new VariantHolder(this, new int[]{0});
        this.one = new VariantHolder(this, new int[]{1});
    }

    public final int add(int firstValue, int secondValue) {
        // With inputs in 0 to 928, the sum is below 1858, so one reduction is enough.
        return (firstValue + secondValue) % 929;
    }

    public final int inverse(int value) {
        if (value == 0) {
            throw new ArithmeticException();
        }
        // 928 minus the log negates the exponent. For example, inverse(3): logs[3] = 1 gives
        // powers[927] = 310, and 3 × 310 = 930 ≡ 1.
        return this.powers[928 - this.logs[value]];
    }

    public final int multiply(int firstValue, int secondValue) {
        if (firstValue == 0 || secondValue == 0) {
            return 0;
        }
        int[] logTable = this.logs;
        // Exponents wrap modulo 928. For example, multiply(3, 9) gives logs 1 + 2 = 3, and
        // powers[3] = 27.
        return this.powers[(logTable[firstValue] + logTable[secondValue]) % 928];
    }
}
