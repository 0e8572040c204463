/*
 * CommandResponse carrying a mutable device id and a raw item list that starts empty.
 */
package app.xml;

import xml.CommandResponse;

import java.util.ArrayList;

public final class DeviceListRequest extends CommandResponse {
    public final void setDeviceId(String value) {
        deviceId = value;
    }

    public final ArrayList items = new ArrayList();
    public String deviceId;
}
