/*
 * Pairs a position, -1 until set, with a freshly created FileEntry selection.
 */
package app.data.state;

import storage.FileEntry;

public final class SelectionState {
    public int position = -1;
    public FileEntry selection = new FileEntry();
}
