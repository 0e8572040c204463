package xml.message;

import xml.CommandResponse;

/**
 * The device event that a snapshot of the bedside monitor belongs to.
 */
public final class DeviceEventByUniteSnapshotResponse extends CommandResponse {
    public String bedId = "";
    public String deviceName = "";
    public String serial = "";
    public String patientId = "";
    public String time = "";
    public String type = "";
    public String description = "";
    public String endEvent = "";
    public String deviceType = "";
    public String waveformId = "";
}
