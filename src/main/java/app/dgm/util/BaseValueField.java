package app.dgm.util;

/**
 * Base of the one-value fields: ValueField starts empty, NullableValueField starts null.
 */
public abstract class BaseValueField {
}
