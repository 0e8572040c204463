/*
 * Collects Item objects in arrival order in a list created at construction; duplicates and nulls
 * are kept as added.
 */
package app.dataset;

import xml.CommandResponse;
import java.util.ArrayList;

public final class EntryList extends CommandResponse {
    public ArrayList entries = null;

    public EntryList() {
        entries = new ArrayList();
    }

    public final void addEntry(Item item) {
        entries.add(item);
    }
}
