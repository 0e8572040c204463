/*
 * Titled group of FileEntry items; title starts empty and entries starts as an empty list.
 */
package app.data.state;

import storage.FileEntry;

import java.util.ArrayList;

public final class NamedList {
    public final ArrayList<FileEntry> entries = new ArrayList<>();
    public String title = "";
}
