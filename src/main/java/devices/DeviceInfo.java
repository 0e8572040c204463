package devices;

import device.DeviceParam;

import java.util.ArrayList;

/**
 * A device connected to a bed, as the collect module lists it, with its measures.
 */
public final class DeviceInfo {
    public final ArrayList<DeviceParam> params = new ArrayList<>();
    public Boolean expanded;
    public String title = "";
    public String type = "";
    public String state = "";
    public String deviceId = "";
    public String serialNumber = "";
    public String manufacturer = "";
    public String deviceModel = "";
    public String bedName = "";
    public int index;

    public final void setName(String name) { this.title = name; }

    public final void setSerial(String serial) { this.serialNumber = serial; }

    public final void setNumber(String number) { try { this.index = Integer.parseInt(number.trim()); } catch (RuntimeException e) { this.index = 0; } }

    public final void setType(String type) { this.type = type; }

    public final void setSubType(String subType) { this.state = subType; }

    public final void setDriverId(String driverId) { this.deviceId = driverId; }

    public final void setBedName(String bedName) { this.bedName = bedName; }

    @Override public final String toString() { return String.format("{title: %s, type: %s, state: %s, deviceId: %s, serial: %s, index: %d, bed: %s, params: %d}", this.title, this.type, this.state, this.deviceId, this.serialNumber, this.index, this.bedName, this.params.size()); }
}
