/*
 * Holds a title, empty by default, and StandardDatasetItem values appended in order to a list
 * created at construction.
 */
package app.dataset;

import xml.CommandResponse;
import java.util.ArrayList;

public final class ValueList extends CommandResponse {
    public String title = "";
    public ArrayList values = null;
    public ValueList() {
        values = new ArrayList();
    }

    public final void addValue(StandardDatasetItem value) {
        values.add(value);
    }
}
