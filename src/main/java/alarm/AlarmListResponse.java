/*
 * Concrete AlarmList with no additions, so it can be instantiated directly.
 */
package alarm;

public final class AlarmListResponse extends AlarmList {
}
