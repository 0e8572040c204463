/*
 * A polynomial over a `GenericGF`, with coefficients stored from the highest degree down. The
 * constructor strips leading zeros, so the degree is length minus one and zero is always [0].
 * Operations return either new polynomials, the field's shared zero, or an operand itself.
 * Two-operand methods require both operands to hold the very same field object, since `GenericGF`
 * does not override `equals`.
 */
package app.reedsolomon;

public final class GenericGFPoly {
    public final int[] coefficients;
    public final GenericGF field;

    public GenericGFPoly(GenericGF field, int[] coefficients) {
        // An empty array is rejected with an `IllegalArgumentException`.
        if (coefficients.length != 0) {
            this.field = field;
            int coefficientsLength = coefficients.length;
            if (coefficientsLength > 1) {
                // Leading zeros are removed, so [0,0,3,1] becomes [3,1] and all zeros become [0].
                // An array that needs no trimming is stored as passed, without a copy.
                if (coefficients[0] == 0) {
                    int firstNonZero = 1;
                    while (firstNonZero < coefficientsLength) {
                        if (coefficients[firstNonZero] != 0) {
                            break;
                        }
                        firstNonZero++;
                    }
                    if (firstNonZero == coefficientsLength) {
                        this.coefficients = new int[]{0};
                        return;
                    }
                    int[] iArr = new int[(coefficientsLength - firstNonZero)];
                    this.coefficients = iArr;
                    System.arraycopy(coefficients, firstNonZero, iArr, 0, iArr.length);
                    return;
                }
            }
            this.coefficients = coefficients;
            return;
        }
        throw new IllegalArgumentException();
    }

    public final GenericGFPoly addOrSubtract(GenericGFPoly other) {
        GenericGF field = other.field;
        GenericGF genericGF = this.field;
        if (!genericGF.equals(field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (isZero()) {
            // Adding zero returns the other operand itself, not a copy.
            return other;
        } else {
            if (other.isZero()) {
                return this;
            }
            int[] smallerCoefficients = this.coefficients;
            int[] largerCoefficients = other.coefficients;
            // Ensures that `largerCoefficients` is the longer array so that the low-order terms
            // can be lined up at the end.
            if (smallerCoefficients.length > largerCoefficients.length) {
                int[] temp = smallerCoefficients;
                smallerCoefficients = largerCoefficients;
                largerCoefficients = temp;
            }
            int[] sumDiff = new int[largerCoefficients.length];
            int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
            // The high-order terms that only the longer polynomial has are copied unchanged.
            System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
            int length = largerCoefficients.length;
            // addition and subtraction in GF(2^n) are both XOR
            for (int i = lengthDiff; i < length; i++) {
                sumDiff[i] = smallerCoefficients[i - lengthDiff] ^ largerCoefficients[i];
            }
            // Normalization drops any leading terms that cancel, so x^2 + x^2 becomes [0].
            return new GenericGFPoly(genericGF, sumDiff);
        }
    }

    public final int evaluateAt(int a) {
        int i = 0;
        if (a == 0) {
            // At 0, only the constant term survives.
            return getCoefficient(0);
        }
        int[] iArr = this.coefficients;
        // At 1, every power is 1, so the value is the XOR of all coefficients.
        if (a == 1) {
            int length = iArr.length;
            int result = 0;
            while (i < length) {
                result ^= iArr[i];
                i++;
            }
            return result;
        }
        // Horner's method: for [1,2,3] the result is (a·1 ^ 2)·a ^ 3, using field multiplication.
        int result2 = iArr[0];
        int size = iArr.length;
        for (int i2 = 1; i2 < size; i2++) {
            result2 = this.field.multiply(a, result2) ^ iArr[i2];
        }
        return result2;
    }

    public final int getCoefficient(int degree) {
        int[] iArr = this.coefficients;
        // Degree counts from the end of the array, so degree 0 is the last element; a degree above
        // `getDegree` throws `ArrayIndexOutOfBoundsException`.
        return iArr[(iArr.length - 1) - degree];
    }

    public final int getDegree() {
        return this.coefficients.length - 1;
    }

    public final boolean isZero() {
        // Checking only the first element works because normalization leaves a leading 0 solely in
        // the zero polynomial.
        return this.coefficients[0] == 0;
    }

    public final GenericGFPoly scale(int scalar) {
        GenericGF genericGF = this.field;
        if (scalar == 0) {
            return genericGF.zero;
        }
        if (scalar == 1) {
            // Scaling by 1 returns this same instance.
            return this;
        }
        int[] iArr = this.coefficients;
        int size = iArr.length;
        int[] product = new int[size];
        for (int i = 0; i < size; i++) {
            product[i] = genericGF.multiply(iArr[i], scalar);
        }
        return new GenericGFPoly(genericGF, product);
    }

    public final GenericGFPoly multiply(GenericGFPoly other) {
        GenericGF field = other.field;
        GenericGF genericGF = this.field;
        if (!genericGF.equals(field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (isZero() || other.isZero()) {
            return genericGF.zero;
        } else {
            int[] aCoefficients = this.coefficients;
            int aLength = aCoefficients.length;
            int[] bCoefficients = other.coefficients;
            // A product of degrees m and n has m+n+1 terms. Each cross product is XORed into slot
            // i+j, which is addition in this field.
            int[] product = new int[((aLength + bCoefficients.length) - 1)];
            for (int i = 0; i < aLength; i++) {
                int aCoeff = aCoefficients[i];
                for (int j = 0; j < bCoefficients.length; j++) {
                    product[i + j] ^= genericGF.multiply(aCoeff, bCoefficients[j]);
                }
            }
            return new GenericGFPoly(genericGF, product);
        }
    }

    public final GenericGFPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree >= 0) {
            GenericGF genericGF = this.field;
            if (coefficient == 0) {
                return genericGF.zero;
            }
            int[] iArr = this.coefficients;
            int size = iArr.length;
            // Multiplying by x^degree appends `degree` zero slots after the scaled coefficients,
            // so [1,2] times 3x^2 gives [3·1, 3·2, 0, 0].
            int[] product = new int[(degree + size)];
            for (int i = 0; i < size; i++) {
                product[i] = genericGF.multiply(iArr[i], coefficient);
            }
            return new GenericGFPoly(genericGF, product);
        }
        throw new IllegalArgumentException();
    }

    @Override
    public final String toString() {
        // Nonzero coefficients are printed as powers of alpha through the log table; in GF(16),
        // [1,2] prints as "x + a".
        StringBuilder result = new StringBuilder(getDegree() * 8);
        for (int degree = getDegree(); degree >= 0; degree--) {
            int coefficient = getCoefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    result.append(" - ");
                    coefficient = -coefficient;
                } else if (result.length() > 0) {
                    result.append(" + ");
                }
                // A coefficient of 1 on a non-constant term is left out, so only "x" appears.
                if (degree == 0 || coefficient != 1) {
                    GenericGF genericGF = this.field;
                    if (coefficient != 0) {
                        int alphaPower = genericGF.logTable[coefficient];
                        if (alphaPower == 0) {
                            result.append('1');
                        } else if (alphaPower == 1) {
                            result.append('a');
                        } else {
                            result.append("a^");
                            result.append(alphaPower);
                        }
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }
}
