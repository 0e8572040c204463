/*
 * Collects StandardDataset objects in insertion order into a list created at construction.
 */
package app.dataset;

import xml.CommandResponse;
import java.util.ArrayList;

public final class NList extends CommandResponse {
    public ArrayList items = null;

    public NList() {
        items = new ArrayList();
    }

    public final void addItem(StandardDataset item) {
        items.add(item);
    }
}
