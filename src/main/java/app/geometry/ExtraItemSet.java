/*
 * Extends SnapshotDetails with a label string that starts out empty.
 */
package app.geometry;

public final class ExtraItemSet extends SnapshotDetails {
    public String label = "";
}
