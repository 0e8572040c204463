package app.types;

/**
 * Marker for the type-system values that the record contracts pass around.
 */
public interface TypeValue {
}
