package app.tasks;

import java.util.HashMap;

/**
 * Base of a parsed filter tree; QueryFilter keeps the root, or null.
 */
public abstract class FilterCondition {
    /**
     * Tests whether this condition holds for the given data row.
     */
    public abstract boolean matches(HashMap dataMap);

}
