/*
 * Lists the five patient filter choices; UNKNOWN comes first, so its ordinal is zero.
 */
package app.access;

public enum PatientFilter {
    UNKNOWN,
    ONLY_MY_PATIENTS,
    UNASSIGNED,
    DISCONNECTED,
    ALL
}
