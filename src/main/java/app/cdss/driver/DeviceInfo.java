/*
 * Mutable record for one device, holding identity strings, an id, an enabled flag, a params list
 * and a comma-separated paramIds string. Setters and public fields fill it in, and getFirstParamId
 * reads the first numeric id back out of paramIds.
 */
package app.cdss.driver;

import androidx.annotation.NonNull;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"ALL","EmptyMethod"})
public final class DeviceInfo {

    // Created empty in the constructor and final, so callers add to this same list instead of
    // replacing it.
    public final ArrayList<CdssParam> params;
    public Boolean enabled;
    public String paramIds;
    public String model;
    public String deviceName;
    public String uuid;
    public int id;

    public DeviceInfo() {
        this.params = new ArrayList<>();
        this.paramIds = "";
        this.model = "";
        this.deviceName = "";
        this.uuid = "";
    }

    public ArrayList<CdssParam> getParams() {
        return this.params;
    }

    public final void setParamIds(String paramIds) {
        this.paramIds = paramIds;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("{id=%d, uuid=%s, name=%s, model=%s, params=%s}",
                this.id, this.uuid, this.deviceName, this.model, this.params);
    }

    // Returns the first comma-separated entry of paramIds as an int, e.g. "12,34" gives 12. An
    // empty paramIds gives -1, and so does an unparsable first entry such as "x,5", after its
    // stack trace is printed.
    public final int getFirstParamId() {
        String ids = this.paramIds;
        if (ids.length() > 0) {
            List list = StringUtils.split(
                    ids, new String[]{","});
            if (!list.isEmpty()) {
                try {
                    return Integer.parseInt((String) list.get(0));
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            return -1;
        }
        return -1;
    }
}
