/*
 * Keeps start, last and end times in epoch seconds for a patient-match period, with enabled and
 * active flags.
 */
package timing;

public final class PatientMatchState {
    public long startTime;
    public long lastTime;
    public boolean active;
    public boolean enabled;
    public long endTime;

    public final void refreshTimes(Long patientDisconnectTime) {
        // With a disconnect time, start and end both take the earlier of it and now; otherwise
        // only the start time resets.
        if (patientDisconnectTime != null) { startTime = endTime = Math.min(patientDisconnectTime, System.currentTimeMillis()/1000); } else { startTime = System.currentTimeMillis()/1000; } lastTime = startTime;
    }
}
