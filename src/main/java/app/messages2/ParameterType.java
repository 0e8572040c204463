/*
 * CommandResponse subtype that pairs a DeviceInfo with an item list, which addItem() grows by
 * replacing it.
 */
package app.messages2;

import xml.CommandResponse;

import app.ui.dispatch.BedInfo;
import app.ui.dispatch.DeviceInfo;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import java.util.Collection;

public final class ParameterType extends CommandResponse {
    public final DeviceInfo device;
    public Object items;

    public ParameterType() {
        super();
        this.device = new DeviceInfo();
        this.items = EmptyList.INSTANCE;
    }

    /**
     * CollectionsKt.plus returns a new list with the item appended. Each call therefore copies the
     * list and swaps the field, and references taken earlier keep the old contents.
     */
    public final void addItem(BedInfo item) {
        this.items = CollectionsKt.plus((Collection) this.items, item);
    }
}
