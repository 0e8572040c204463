package device;

/**
 * One measure of a device, as the server sends it in a Param element.
 */
public final class DeviceParam {
    public String code = "";
    public String name = "";
    public String value = "";
    public String unit = "";
    public String time = "";

    public final void setCode(String code) { this.code = code; }

    public final void setName(String name) { this.name = name; }

    public final void setValue(String value) { this.value = value; }

    public final void setUnit(String unit) { this.unit = unit; }

    @Override public final String toString() { return String.format("{code: %s, name: %s, value: %s, unit: %s, time: %s}", this.code, this.name, this.value, this.unit, this.time); }
}
