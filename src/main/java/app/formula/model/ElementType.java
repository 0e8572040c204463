package app.formula.model;

/**
 * Kind of an element in a formula.
 */
public enum ElementType {
    UNKNOWN,
    OPERATOR,
    PARAMETER
}
