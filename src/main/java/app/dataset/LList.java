/*
 * Collects DatasetItem objects in insertion order into a list created at construction.
 */
package app.dataset;

import xml.CommandResponse;
import java.util.ArrayList;

public final class LList extends CommandResponse {
    public ArrayList items = null;

    public LList() {
        items = new ArrayList();
    }

    public final void addItem(DatasetItem item) {
        items.add(item);
    }
}
