package app.data2;

/**
 * A simple holder for a string value.
 *
 */
public final class ValueHolder {
    /**
     * Public and mutable. It is null until a caller assigns it.
     */
    public String value;
}
