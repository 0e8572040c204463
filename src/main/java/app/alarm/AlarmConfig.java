/*
 * Plain mutable holder for one alarm setting: label, name, value, enabled flag and type.
 */
package app.alarm;

public final class AlarmConfig {
    public String label, name, value;
    public boolean enabled;
    public int type;
}
