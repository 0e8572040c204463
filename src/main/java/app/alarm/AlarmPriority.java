/*
 * Ranks priorities by level, from DEFAULT at 0 up to HIGH at 3; TAG holds the enum's simple name.
 */
package app.alarm;

public enum AlarmPriority
{
    DEFAULT(0),
    LOW(1),
    NORMAL(2),
    HIGH(3);

    private AlarmPriority(final int level) {
        this.level = level;
    }

    public final int level;

    public static final String TAG = AlarmPriority.class.getSimpleName();
}
