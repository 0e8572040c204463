/*
 * Four constants with no fields or methods of their own.
 */
package builtins;

public enum Visibility {
    HIDDEN,
    VISIBLE,
    NOT_CONSIDERED,
    DROP
}
