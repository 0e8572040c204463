/*
 * Immutable value that pairs an error type with an integer index, with equality and hashing over
 * both fields so that equal errors match as set members or map keys.
 */
package app.alarm.rule;

/**
 * A simple data class containing the information about a data error
 * inside a formula in a rule.
 *
 */
public final class FormulaError {
    public final ErrorType errorType;

    public final int index;

    public FormulaError(ErrorType errorType, int index) {
        this.errorType = errorType;
        this.index = index;
    }

    @Override
    public final boolean equals(Object obj) {
        if(this == obj) return true;
        if(!(obj instanceof FormulaError)) return false;
        FormulaError that = (FormulaError)obj;
        // Types are compared by reference, then the indexes are compared; both must match for
        // equality.
        if(this.errorType == that.errorType) {
            return this.index == that.index;
        } else return false;
    }

    @Override
    public final int hashCode() {
        // Combines the two fields with the usual 31 multiplier, consistent with equals.
        int result = errorType.hashCode();
        result = 31 * result + index;
        return result;
    }

    @Override
    public final String toString() {
        return "CC_FormulaError(" +
                "errorType=" + errorType +
                ", indexError=" + index +
                ')';
    }
}
