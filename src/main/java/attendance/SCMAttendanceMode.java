package attendance;

/**
 * How the staff member reached the bed whose alarms are silenced: chosen by hand or confirmed by
 * reading the bed's NFC tag.
 */
public enum SCMAttendanceMode {
    MANUAL,
    NFC
}
