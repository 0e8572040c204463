package scan;

/**
 * How the identity screens work: FULL shows every device, DOMAIN the patients of the domain and
 * SINGLE one patient. The server and the preferences give it by its code.
 */
public enum ScanMode {
    FULL("0"),
    DOMAIN("1"),
    SINGLE("2");

    public static ScanMode current = FULL;

    public final String code;

    ScanMode(String code) {
        this.code = code;
    }

    /**
     * @return the mode with this code or name; FULL for any other text.
     */
    public static ScanMode fromString(String value) {
        for (ScanMode mode : values()) {
            if (mode.code.equals(value) || mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return FULL;
    }

    public static void set(String value) {
        current = fromString(value);
    }

    @Override
    public String toString() {
        return this.code;
    }
}
