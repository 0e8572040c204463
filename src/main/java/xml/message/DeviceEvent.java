package xml.message;

/**
 * One device event of a bed as the server sends it; every field is the element's text.
 */
public final class DeviceEvent {
    public String time = "";
    public String type = "";
    public String description = "";
    public String endEvent = "";
    public String deviceType = "";
    public String deviceSubType = "";
    public String waveformId = "";
    public String deviceName = "";
    public String serial = "";
}
