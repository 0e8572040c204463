package app.scan2;

/**
 * One packet of a live waveform: the samples of a device parameter, their rate per second, the
 * multiplier that turns them into values and the time they were taken.
 */
public final class WaveformInfo {
    public String name = "";
    public String unit = "";
    public String unitId = "";
    public String deviceId = "";
    public String paramId = "";
    public int frequency = 0;
    public float multiplier = 1f;
    public long acquisitionTime = 0L;
    public float[] data = null;

    /** Returns the key of the view that shows this waveform: one view per device parameter. */
    public final String getViewId() {
        return this.deviceId + "_" + this.paramId;
    }
}
