package app.cynelio.session;

/**
 * The checks of one medication round: whether the bed and the patient were confirmed by a scan,
 * and when the bed, patient and order checks were last done (-1 for never).
 */
public final class PatientMatchState {
    public boolean bedCheckDone;
    public boolean patientCheckDone;
    public long bedCheckTime = -1L;
    public long patientCheckTime = -1L;
    public long orderCheckTime = -1L;
    /** When the action started, was scheduled, was executed (-1 for not yet) and the picked time, in seconds. */
    public long startTime;
    public long scheduledTime;
    public long executedTime = -1L;
    public long selectedTime;
    /** Whether the round executes orders rather than only checking them. */
    public boolean isEsegui;
    /** Set while an order is being executed. */
    public boolean executing;

    /**
     * Starts the times of a new action at the order's start, in seconds, or at none (-1) for a
     * null start; the action is not executed yet.
     */
    public final void update(Long start) {
        this.startTime = start != null ? start : -1L;
        this.scheduledTime = this.startTime;
        this.selectedTime = this.startTime;
        this.executedTime = -1L;
    }
}
