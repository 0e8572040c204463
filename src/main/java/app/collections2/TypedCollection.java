/*
 * Interface that adds no members to TypedCollectionBase and only narrows the type.
 */
package app.collections2;

public interface TypedCollection extends TypedCollectionBase {
}
