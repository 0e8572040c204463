/*
 * Contract for producing an Iterable view from an arbitrary source object.
 */
package app.collections3;

public interface IterableProvider {
    Iterable iterate(Object source);
}
