/*
 * Mutable status code and recording flag, zero and false by default.
 */
package recordingstatus;

public final class StatusFlags {
    public int statusCode = 0;
    public boolean isRecording = false;
}
