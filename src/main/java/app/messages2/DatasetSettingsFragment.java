/*
 * CommandResponse subtype holding an untyped list whose last entry is read back as a BedCounter.
 */
package app.messages2;

import xml.CommandResponse;

import app.ui.dispatch.BedCounter;

import java.util.ArrayList;

public final class DatasetSettingsFragment extends CommandResponse {
    public final ArrayList items;

    public DatasetSettingsFragment() {
        super();
        this.items = new ArrayList();
    }

    /**
     * Returns the last element cast to BedCounter, or null when the list is empty. Any other type
     * in the last slot throws ClassCastException.
     */
    public final BedCounter getLast() {
        ArrayList list = this.items;
        int size = list.size();
        return size == 0 ? null : (BedCounter) list.get(size - 1);
    }
}
