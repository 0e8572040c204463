/*
 * Compares two operand lists with a ComparisonOperator and matches when any pair of values
 * satisfies it. matches() collects both lists from the same row, then tries each left value
 * against each right value and returns on the first hit. Equality tests ignore case. Ordering
 * tests parse both sides as doubles, and a pair fails when either side does not parse.
 */
package app.tasks;

import app.common.UnexpectedCaseException;
import app.motion.MotionUtils;
import expression.ComparisonOperator;
import kotlin.text.StringsKt;

import java.util.HashMap;
import java.util.List;

public final class ValueComparison extends FilterCondition {
    @Override
    public final boolean matches(HashMap context) {
        // If either list is empty, no pair is tried and the result is false.
        List leftVals = this.leftOperand.collectEntries(context);
        List rightVals = this.rightOperand.collectEntries(context);
        for (String lVal : (List<String>) leftVals) {
            for (String rVal : (List<String>) rightVals) {
                boolean result;
                // A null on either side fails that pair instead of throwing, and the loop moves
                // on.
                if (lVal != null && rVal != null) {
                    switch (this.operator) {
                        case EQUALS:
                            result = lVal.equalsIgnoreCase(rVal);
                            break;
                        case NOT_EQUALS:
                            // NOT_EQUALS is also tested per pair, so lists [a, b] and [a] match
                            // because b differs from a.
                            result = !lVal.equalsIgnoreCase(rVal);
                            break;
                        case GREATER:
                        case LESS:
                        case GREATER_OR_EQUALS:
                        case LESS_OR_EQUALS:
                            // Example: "10" GREATER "9" parses to 10.0 and 9.0 and holds, whereas
                            // comparing the strings would order "10" before "9"; "abc" fails every
                            // ordering test.
                            Double num1 = StringsKt.toDoubleOrNull(lVal);
                            if (num1 == null) { result = false; } else {
                                Double num2 = StringsKt.toDoubleOrNull(rVal);
                                if (num2 == null) { result = false; } else {
                                    switch (this.operator) {
                                        case GREATER:
                                            result = (num1 > num2);
                                            break;
                                        case LESS:
                                            result = (num1 < num2);
                                            break;
                                        case GREATER_OR_EQUALS:
                                            result = (num1 >= num2);
                                            break;
                                        case LESS_OR_EQUALS:
                                            result = (num1 <= num2);
                                            break;
                                        default:
                                            result = false;
                                    }
                                }
                            }
                            break;
                        default:
                            // An operator not handled above stops matching with
                            // UnexpectedCaseException instead of returning false.
                            throw new UnexpectedCaseException(0);
                    }
                } else {
                    result = false;
                }
                if (result) { return true;
                }
            }
        }
        return false;
    }

    public final MotionUtils leftOperand;
    public final ComparisonOperator operator;
    public final MotionUtils rightOperand;

    public ValueComparison(MotionUtils operand1, ComparisonOperator operator, MotionUtils operand2) {
        this.leftOperand = operand1;
        this.operator = operator;
        this.rightOperand = operand2;
    }

}
