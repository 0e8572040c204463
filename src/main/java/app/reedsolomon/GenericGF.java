/*
 * Arithmetic in a binary extension field of `size` elements, built from a primitive polynomial for
 * Reed-Solomon coding. The constructor fills exp and log tables so that `multiply` and `inverse`
 * become table lookups. The static instances are shared, and every `GenericGFPoly` refers to one
 * of them.
 */
package app.reedsolomon;

public final class GenericGF {
    public static final GenericGF AZTEC_PARAM_6;
    public static final GenericGF FIELD_256;
    public static final GenericGF FIELD_256_ALIAS;
    public static final GenericGF FIELD_16;
    public static final GenericGF FIELD_1024;
    public static final GenericGF FIELD_64;
    public static final GenericGF FIELD_256_B0;
    public static final GenericGF FIELD_4096;
    public final int generatorBase;
    public final int[] expTable;
    public final int[] logTable;
    public final int primitive;
    public final GenericGFPoly one;
    public final int size;
    public final GenericGFPoly zero;

    static {
        // Arguments are the primitive polynomial, the field size and the generator base. The alias
        // fields point at the same objects, which matters because polynomial operations compare
        // fields by identity.
        FIELD_4096 = new GenericGF(4201, 4096, 1);
        FIELD_1024 = new GenericGF(1033, 1024, 1);
        FIELD_64 = new GenericGF(67, 64, 1);
        FIELD_16 = new GenericGF(19, 16, 1);
        FIELD_256_B0 = new GenericGF(285, 256, 0);
        FIELD_256 = new GenericGF(301, 256, 1);
        FIELD_256_ALIAS = FIELD_256;
        AZTEC_PARAM_6 = FIELD_64;
    }

    public GenericGF(int p, int i, int j) {
        this.primitive = p;
        this.size = i;
        this.generatorBase = j;
        this.expTable = new int[i];
        this.logTable = new int[i];
        int x = 1;
        // Builds successive powers of 2 and reduces them by XOR with the primitive whenever they
        // reach `size`. In GF(16) with 19, 8 doubles to 16, and (16 ^ 19) & 15 = 3.
        for (int i2 = 0; i2 < i; i2++) {
            this.expTable[i2] = x;
            x <<= 1;
            if (x >= i) {
                x = (x ^ p) & (i - 1);
            }
        }
        // The last power is skipped because it wraps to 1. `logTable[0]` stays 0 and has no
        // meaning, which is why `multiply` and `inverse` test for zero first.
        for (int i3 = 0; i3 < i - 1; i3++) {
            this.logTable[this.expTable[i3]] = i3;
        }
        this.zero = new GenericGFPoly(this, new int[]{0});
        this.one = new GenericGFPoly(this, new int[]{1});
    }

    /**
     * Coefficients run from the highest degree down, so `coefficient` goes first followed by
     * zeros; degree 2 with coefficient 5 gives [5,0,0]. A zero coefficient returns the shared zero
     * polynomial.
     */
    public final GenericGFPoly buildMonomial(int degree, int coefficient) {
        if (degree >= 0) {
            if (coefficient == 0) {
                return this.zero;
            }
            int[] coefficients = new int[(degree + 1)];
            coefficients[0] = coefficient;
            return new GenericGFPoly(this, coefficients);
        }
        throw new IllegalArgumentException();
    }

    public final int inverse(int a) {
        if (a != 0) {
            // Because alpha^(size-1) is 1, the inverse of alpha^k is alpha^(size-1-k); in GF(16),
            // 2 is alpha^1 and its inverse is `expTable[14]`.
            return this.expTable[(this.size - this.logTable[a]) - 1];
        }
        throw new ArithmeticException();
    }

    public final int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // Exponents are added modulo size minus one, the multiplicative order of alpha.
        return this.expTable[(this.logTable[a] + this.logTable[b]) % (this.size - 1)];
    }

    @Override
    public final String toString() {
        return "GF(0x" + Integer.toHexString(this.primitive) + "," + this.size + ")";
    }
}
