/*
 * Links a bed and a pattern to a CdssDevice, with setters and a toString that blanks missing text.
 */
package app.cdss.model;

import app.cdss.driver.CdssDevice;

import java.util.Arrays;

public final class DeviceAssignment {
    public String bed;
    public String pattern;
    public CdssDevice device;
    public final CdssDevice getDevice() {
        return this.device;
    }

    public final void setBed(String bed) {
        this.bed = bed;
    }

    public final void setDevice(CdssDevice device) {
        this.device = device;
    }

    public final void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Null and empty bed or pattern both print as empty text, while device prints through its own
     * toString or as null; e.g. bed null, pattern "P1" and no device give "{bed=, pat=P1,
     * device=null}".
     */
    public String toString() {
        String format = "{bed=%s, pat=%s, device=%s}";
        // flag is true while the field under test is null or empty.
        boolean flag = true;
        Object[] args = new Object[3];
        String value = this.bed;
        if (value != null && value.length() != 0) {
            flag = false;
        }

        String text;
        if (!flag) {
            text = this.bed;
        } else {
            text = "";
        }

        args[0] = text;
        flag = true;
        value = this.pattern;
        if (value != null && value.length() != 0) {
            flag = false;
        }

        if (!flag) {
            text = this.pattern;
        } else {
            text = "";
        }

        args[1] = text;
        args[2] = this.device;
        return String.format(format, Arrays.copyOf(args, args.length));
    }
}
