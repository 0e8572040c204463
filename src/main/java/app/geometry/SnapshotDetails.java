package app.geometry;

/**
 * The description of one recorded waveform of a snapshot; every field is the element's text.
 */
public class SnapshotDetails {
    public String waveformId = "";
    public String param = "";
    public String eventTime = "";
    public String startTime = "";
    public String endTime = "";
    public String description = "";
    public String samplesPerSec = "";
    public String scale = "";
    public String paramUoM = "";
    public String uomId = "";
}
