/*
 * Holds a set of string fields and a fixed kind, and maps device type and subtype codes to
 * DeviceType values and icon resource IDs. parseType and parseSubType upper-case a short text code
 * and turn it into an enum value or an int. getDefaultIconRes, getIconRes and getSubtypeIconRes
 * then turn those results into drawable resource IDs. isValidType links the instance's type string
 * to parseSubType, and kind only changes toString.
 */
package app.dataset;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import app.archive.Logger2;
import chart2.ArrayUtils;
import app.version3.DeviceType;

public final class Tools {
    public static final int NONE = 0;
    public String name;
    public String serial;
    public String extra;
    public String type;
    public String subtype;
    public String patientId;
    public String datasetId;
    public String reminderId;
    public String enabledText;
    public String activeText;
    /**
     * Only kind 1 gets a custom toString; every other kind falls back to Object's.
     */
    public final int kind;

    public Tools(int kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                // In kind 1 (device event details) name holds the device type and subtype the
                // device name (SCMModule fills them so).
                return "q {type: " + name + ", name: " + subtype + ", serial: " + serial + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Returns true only when type has a non-whitespace character and parseSubType gives something
     * other than 1, that is SYR, VOL or FEED in any case. Leading spaces stay in the matched text,
     * so "vol" passes but " vol" fails, as do null and all-whitespace strings.
     */
    public boolean isValidType() {
        if (type != null) {
            // Character.charCount advances past a surrogate pair, so a supplementary character is
            // tested once as one code point.
            for (int i = 0, l = type.length(); i < l; ) {
                int code = type.codePointAt(i);
                if (!Character.isWhitespace(code)) {
                    return parseSubType(type) != 1;
                }
                i += Character.charCount(code);
            }
        }
        return false;
    }

    /**
     * Subtype 0 logs a warning and returns a fixed icon. ArrayUtils.decrementChecked values 1 to 3 pick
     * their own icons, and anything else falls back to the device-type icon.
     */
    public static int getSubtypeIconRes(DeviceType type, int subtype) {
        if (subtype == 0) {
            Logger2.warn("q", "getDrawable: WARN: subtype is null");
            return 2131231245;
        }
        switch (ArrayUtils.decrementChecked(subtype)) {
            case 1:
                return 2131231129;
            case 2:
                return 2131231125;
            case 3:
                return 2131231124;
            default:
                return getDefaultIconRes(type);
        }
    }

    // Icon resource picked by the DeviceType ordinal.
    public static int getDefaultIconRes(DeviceType type) {
        // Results depend on DeviceType's declaration order, so reordering or inserting enum
        // constants changes which icon each type gets. Ordinal 0 and any ordinal above 16 take the
        // default, and a null type throws NullPointerException.
        switch (type.ordinal()) {
            case 1:
                return 2131231098;
            case 2:
                return 2131231101;
            case 3:
                return 2131231102;
            case 4:
                return 2131231154;
            case 5:
                return 2131231116;
            case 6:
                return 2131231117;
            case 7:
                return 2131231120;
            case 8:
                // Ordinal 8 shares its resource ID with the icon that getSubtypeIconRes picks for
                // its case 1.
                return 2131231129;
            case 9:
                return 2131231136;
            case 10:
                return 2131231100;
            case 11:
                return 2131231127;
            case 12:
                return 2131231115;
            case 13:
                return 2131231133;
            case 14:
                return 2131231108;
            case 15:
                return 2131231183;
            case 16:
                return 2131231119;
            default:
                return 2131231114;
        }
    }

    // Icon resource picked by the DeviceType ordinal, in filled or outlined form.
    public static int getIconRes(DeviceType d, boolean filled) {
        // As in getDefaultIconRes, the mapping follows enum order. Ordinals 0 and 10 to 14 have no
        // entry in either branch and take that branch's default, and ordinal 15 returns the same
        // ID whether filled or not.
        if (filled) {
            switch (d.ordinal()) {
                case 1:
                    return 2131231194;
                case 2:
                    return 2131231229;
                case 3:
                    return 2131231198;
                case 4:
                    return 2131231236;
                case 5:
                    return 2131231239;
                case 6:
                    return 2131231249;
                case 7:
                    return 2131231253;
                case 8:
                    return 2131231242;
                case 9:
                    return 2131231265;
                case 15:
                    return 2131231183;
                case 16:
                    return 2131231257;
                default: return 2131231234;
            }
        } else {
            switch (d.ordinal()) {
                case 1:
                    return 2131231195;
                case 2:
                    return 2131231230;
                case 3:
                    return 2131231199;
                case 4:
                    return 2131231237;
                case 5:
                    return 2131231240;
                case 6:
                    return 2131231250;
                case 7:
                    return 2131231254;
                case 8:
                    return 2131231243;
                case 9:
                    return 2131231266;
                case 15:
                    return 2131231183;
                case 16:
                    return 2131231258;
                default: return 2131231235;
            }
        }
    }

    /**
     * Matching ignores case, so "mon" and "MON" both give MONITOR; a null code logs a warning,
     * while an unrecognised code returns UNKNOWN without logging.
     */
    public static DeviceType parseType(String type) {
        if (type == null) {
            Logger2.warn("q", "getType: WARN: type is null!");
            return DeviceType.UNKNOWN;
        }
        switch (type.toUpperCase()) {
            case "ADU":
                return DeviceType.ANESTHESIA;
            case "BGA":
                return DeviceType.BLOOD_GAS;
            case "MON":
                return DeviceType.MONITOR;
            case "INF":
                return DeviceType.INFUSION;
            case "BALL":
                return DeviceType.BALLOON;
            case "INC":
                return DeviceType.INCUBATOR;
            case "BED":
                return DeviceType.BED;
            case "VEN":
                return DeviceType.VENTILATOR;
            case "OTC":
                return DeviceType.OTHER;
            case "DIA":
                return DeviceType.BLOOD_FILTER;
            case "LIS":
                return DeviceType.LAB;
            case "SCL":
                return DeviceType.SCALE;
            case "HLM":
                return DeviceType.HEART_LUNG;
            case "THR":
                return DeviceType.THERMO;
            case "USR":
                return DeviceType.USER_EVENT;
            case "CDSS":
                return DeviceType.CDSS;
            default: return DeviceType.UNKNOWN;
        }
    }

    /**
     * 1 is both the null result and the fallback for any unrecognised code, which is why
     * isValidType treats 1 as invalid.
     */
    public static int parseSubType(String subType) {
        if (subType == null) {
            Logger2.warn("q", "getSubType: WARN: type is null!");
            return 1;
        }
        switch (subType.toUpperCase()) {
            case "SYR":
                return 2;
            case "VOL":
                return 3;
            case "FEED":
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Applies the fixed colour #333333 as the drawable's tint; a null drawable throws
     * NullPointerException.
     */
    public static void tint(Drawable d) {
        d.setTint(Color.parseColor("#333333"));
    }
}
