/*
 * Plain holder for an alarm's title, message, icon, sound and priority, with no logic.
 */
package app.alarm;

public final class AlarmDetails {
    public String title, message, icon, sound;
    public AlarmPriority priority;
}
