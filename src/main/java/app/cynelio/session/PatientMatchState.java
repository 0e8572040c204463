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
}
