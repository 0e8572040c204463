package app.motion;

/**
 * How a nurse attended to an alarm when pausing it: on the screen by hand, or by an NFC tag at the
 * bed. Its name is what the server receives.
 */
public enum SCMAttendanceMode {
    MANUAL,
    NFC
}
