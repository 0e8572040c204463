package app.version3;

import app.archive.Logger2;

import java.util.Locale;

/**
 * An enumeration of the respective device types.
 */
public enum DeviceType {

    /**
     * Unknown device type.
     */
    UNKNOWN(-1),

    /**
     * Codes do not follow declaration order, so ordinal() is not the code; use code and fromCode.
     */
    ANESTHESIA(4),

    BLOOD_FILTER(5),

    BLOOD_GAS(7),

    HEART_LUNG(6),

    INCUBATOR(9),

    LAB(8),

    MONITOR(2),

    INFUSION(1),

    VENTILATOR(3),
    BED(10),
    SCALE(11),
    BALLOON(12),
    THERMO(13),
    CDSS(14),
    USER_EVENT(98),

    OTHER(99);

    /*
     * ########################################################################
     * Static members.
     * ########################################################################
     */

    /**
     * Maps a type code onto its enum constant; unrecognized codes are logged as a warning.
     *
     * @param code the code to 'parse' as an {@code enum constant}.
     * @return either a parsed {@code code} to an {@code enum constant}, or {@code unknown} by default.
     */
    public static DeviceType fromCode(int code) {
        // Every constant's code needs a case here; a constant added without one maps back to
        // UNKNOWN.
        switch (code) {
            case 1:
                return INFUSION;
            case 2:
                return MONITOR;
            case 3:
                return VENTILATOR;
            case 4:
                return ANESTHESIA;
            case 5:
                return BLOOD_FILTER;
            case 6:
                return HEART_LUNG;
            case 7:
                return BLOOD_GAS;
            case 8:
                return LAB;
            case 9:
                return INCUBATOR;
            case 10:
                return BED;
            case 11:
                return SCALE;
            case 12:
                return BALLOON;
            case 13:
                return THERMO;
            case 14:
                return CDSS;

            case 98:
                return USER_EVENT;
            case 99:
                return OTHER;
            default:
                // Codes 0, 15 to 97 and above 99 land here, as does UNKNOWN's own -1, so
                // fromCode(UNKNOWN.code) also logs this warning. The default locale may format the
                // digits in a non-Latin script.
                Logger2.warn("q", String.format(Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", code));
                return UNKNOWN;
        }
    }

    /*
     * ########################################################################
     * Members.
     * ########################################################################
     */

    /**
     * The device type's code.
     */
    public final int code;

    /*
     * ########################################################################
     * Constructors.
     * ########################################################################
     */

    /**
     * Constructor which initializes the type code of the device type.
     *
     * @param code the device type's code value.
     */
    DeviceType(int code) {
        // Codes must stay unique for fromCode to map each one back to its constant.
        this.code = code;
    }
}
