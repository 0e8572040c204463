package app.dgm.util;

/**
 * A field whose value starts as an empty string.
 */
public final class ValueField extends BaseValueField {

    /**
     * Starts empty rather than null, unlike NullableValueField, so a fresh instance has a readable
     * value.
     */
    public String value = "";

}
