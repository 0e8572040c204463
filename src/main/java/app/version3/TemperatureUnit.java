package app.version3;

/*
 * ############################################################################
 * Enumerations.
 * ############################################################################
 */

/**
 * Enum which specifies the temperature display mode to use in the app.
 */
public enum TemperatureUnit {

    /**
     * Values are set explicitly, 0 to 2, so a stored value stays valid even if the constants are
     * reordered.
     */
    CELSIUS(0),

    FAHRENHEIT(1),

    /**
     * Means that we don't use any temperature mode.
     */
    DISABLED(2);

    /*
     * ############################################################################
     * Members.
     * ############################################################################
     */

    public static final String TAG = TemperatureUnit.class.getSimpleName();


    /**
     * The field, which hold the related value of the enum constant.
     */
    public final int value;

    /*
     * ############################################################################
     * Constructors.
     * ############################################################################
     */

    /**
     * Constructor which initializes the temperature mode's value.
     *
     * @param value the related value.
     */
    TemperatureUnit(int value) {
        // Equals the ordinal only while the declaration order stays as it is.
        this.value = value;
    }
}
