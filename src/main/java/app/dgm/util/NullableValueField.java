package app.dgm.util;

/**
 * A field whose value stays {@literal null} until it is assigned.
 */
public final class NullableValueField extends BaseValueField {
    /**
     * Readers must handle null here until something assigns a value.
     */
    public String value;

}
