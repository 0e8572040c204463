/*
 * A DomainItemContainer that also keeps devices in an insertion-ordered map and a list, both empty
 * after either constructor.
 */
package app.cdss.model;

import app.archive.Logger2;
import core.DomainItem;
import core.DomainItemContainer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class DeviceListState extends DomainItemContainer {

    public final String tag = DeviceListState.class.getSimpleName();
    public LinkedHashMap devicesMap = new LinkedHashMap<>();
    public ArrayList devicesList = new ArrayList<>();

    public DeviceListState() {
        super();

        devicesMap = new LinkedHashMap<>();
        devicesList = new ArrayList<>();
    }

    /**
     * The item goes to the container, but the device map and list still start empty.
     */
    public DeviceListState(DomainItem item) {
        super(item);
        devicesMap = new LinkedHashMap<>();
        devicesList = new ArrayList<>();
    }


    public String toString() {
        String result = super.toString();

        // devicesMap is public and can be set to null; that only logs a warning, and the printed
        // count comes from devicesList.
        if (this.devicesMap == null) {
            Logger2.warn(tag, "getDevicesList: WARN: mapDevices is null!");
        }

        var info = String.format("%s, devices: %d", result, this.devicesList.size());

        return info;
    }
}
