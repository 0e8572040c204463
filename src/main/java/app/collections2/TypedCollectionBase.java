/*
 * Declares no members of its own and only extends BaseHolder.
 */
package app.collections2;

public interface TypedCollectionBase extends BaseHolder {
}
