package app.collections2;

/**
 * Marker interface for list-like collections.
 */
public interface ListMarker {
}
