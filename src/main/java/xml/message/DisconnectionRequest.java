/*
 * Carries a bed name, one Device record and a bed list as a command response.
 */
package xml.message;

import xml.CommandResponse;
import device.Device;

import java.util.ArrayList;

public final class DisconnectionRequest extends CommandResponse {
    public String bedName = "";
    public final Device bedRecord = new Device();
    public final ArrayList bedList = new ArrayList<>();
}
