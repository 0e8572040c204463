/*
 * Enum with exactly one constant, CRASH.
 */
package app.faults;

public enum ErrorMode {
    CRASH
}
