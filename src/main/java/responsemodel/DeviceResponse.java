/*
 * Command response that also carries a device name and an interval value.
 */
package responsemodel;

import xml.CommandResponse;

public final class DeviceResponse extends CommandResponse {

    public String deviceName;
    public long interval;

    public DeviceResponse() {

        super();
    }
}
