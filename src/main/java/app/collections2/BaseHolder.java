package app.collections2;

/**
 * A marker that the typed collections of the type model share.
 */
public interface BaseHolder {
}
