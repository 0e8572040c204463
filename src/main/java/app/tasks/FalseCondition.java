package app.tasks;

import java.util.HashMap;

/**
 * A filter expression that never matches any row.
 */
public final class FalseCondition extends FilterCondition {
    /**
     * Keeps the expression text, but matches ignores it and rejects every row.
     */
    @Override
    public final boolean matches(HashMap dataMap) {
        return false;
    }

    public final String expression;

    public FalseCondition(String expression) {
        this.expression = expression;
    }

}
