package app.collections2;

/**
 * Marker for the keyed collection parts that the record contracts pass around.
 */
public interface ItemKey {
}
