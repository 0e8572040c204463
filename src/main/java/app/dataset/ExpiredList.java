/*
 * Gathers ActualDatasetEnroll objects in insertion order into a list created with the response.
 */
package app.dataset;

import xml.CommandResponse;
import java.util.ArrayList;

public final class ExpiredList extends CommandResponse {
    public ArrayList items = null;

    public ExpiredList() {
        items = new ArrayList();
    }

    public final void addItem(ActualDatasetEnroll item) {
        items.add(item);
    }
}
