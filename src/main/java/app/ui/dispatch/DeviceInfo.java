/*
 * Device record that derives display keys, ids and an icon resource from its name, serial, suffix,
 * source id and input text. Text getters turn a null name or serial into an empty string, and the
 * has-methods test whether optional text is present. Current readings sit in a nested map that is
 * read through getValue.
 */
package app.ui.dispatch;

import app.dataset.Tools;
import app.version3.DeviceType;

import java.util.HashMap;

public class DeviceInfo {

    public String extraId;
    public String extra;
    public int flag;
    public String sourceId;
    public String name;
    public String serial;

    public boolean dirty;
    public String code;
    public String notes;

    public String patientId;
    public String inputText;
    public boolean active;

    public String suffix;
    /** The device group, whose label formats show this device's values. */
    public String groupId = "";
    /** The label of an infusion pump; without one the pump is shown by pumpIndex. */
    public String pumpLabel;
    public int pumpIndex;
    /** The current values, by source and then by value type. */
    public final HashMap<String, HashMap<String, String>> values = new HashMap<>();

    /**
     * suffix starts empty, so getDvcId never prints "null" for it.
     */
    public DeviceInfo() {
        this.dirty = false;
        this.suffix = "";
    }

    /**
     * Returns an icon resource id from Tools, not a length. The type comes from sourceId, and a
     * null or blank inputText always yields that type's default icon.
     */
    public final int computeLength() {
        DeviceType id = Tools.parseType(this.sourceId);

        if (this.inputText != null) {
            int i = 0;
            int length = this.inputText.length();

            // Scans code points up to the first non-whitespace one, so text made only of spaces or
            // tabs counts as blank.
            while (i < length) {
                int cp = Character.codePointAt((CharSequence) this.inputText, i);
                if (!Character.isWhitespace(cp)) {
                    // For non-blank text, a subtype other than 1 picks the subtype icon, while
                    // subtype 1 breaks out to the default icon.
                    if (Tools.parseSubType(this.inputText) != 1) {
                        return Tools.getSubtypeIconRes(id, Tools.parseSubType(this.inputText));
                    }

                    break;
                } else {
                    i += Character.charCount(cp);
                }
            }


        }

        return Tools.getDefaultIconRes(id);
    }

    public final String getName() {
        String name = this.name;
        return name != null ? name : "";
    }

    public final String getSerial() {
        String name = this.serial;
        return name != null ? name : "";
    }

    /**
     * Null parts become empty: name "Pump" with a null serial gives "Pump@".
     */
    public final String getDeviceKey() {
        return this.getName() + "@" + this.getSerial();
    }

    /**
     * Name "Pump", serial "42" and the default empty suffix give "DVC_Pump_42_".
     */
    public final String getDvcId() {
        return "DVC_" + this.getName() + "_" + this.getSerial() + '_' + this.suffix;
    }

    /**
     * True only when notes holds at least one non-whitespace code point, so "  " gives false.
     */
    public final boolean hasNotes() {
        String notes = this.notes;
        if (notes != null) {
            int i = 0;
            int cp;
            for (int l = notes.length(); i < l; i += Character.charCount(cp)) {
                cp = Character.codePointAt((CharSequence) notes, i);
                if (!Character.isWhitespace(cp)) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Unlike hasNotes, whitespace counts here: " " gives true.
     */
    public final boolean hasCode() {
        String code = this.code;
        return code != null && !code.isEmpty();
    }

    // @return true if has a non-null, non empty patientId.
    public final boolean hasPatientId() {
        String patientId = this.patientId;
        return patientId != null && !patientId.isEmpty();
    }

    @Override
    public String toString() {
        String nameValue = getName();
        String serialValue = getSerial();
        // code and patientId are printed raw, so unset ones show as null, while name and serial
        // show as empty.
        String codeValue = this.code;
        String patientIdValue = this.patientId;

        return "device: {name: " + nameValue +
                ", serial: " + serialValue +
                ", code: " + codeValue +
                ", patientId: " + patientIdValue + "}";
    }

    /**
     * The current value of source for the value type, "" when there is none.
     */
    public final String getValue(String source, String type) {
        HashMap<String, String> byType = this.values.get(source);
        String value = byType == null ? null : byType.get(type);
        return value == null ? "" : value;
    }
}
