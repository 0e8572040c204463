package app.cdss.driver;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * A monitored device with the parameters it reports.
 */
public final class CdssDevice {

    public final ArrayList<CdssParam> params = new ArrayList<>();
    public String id = "";
    public String title = "";
    public String serial = "";
    public String number = "";
    public String deviceType = "";
    public Boolean expanded;

    @NonNull
    @Override
    public String toString() {
        return String.format("{id=%s, title=%s, type=%s, serial=%s, number=%s, params=%s}",
                this.id, this.title, this.deviceType, this.serial, this.number, this.params);
    }
}
