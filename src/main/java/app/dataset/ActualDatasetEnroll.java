package app.dataset;

/**
 * A dataset enrolled for a patient, as the server lists the active ones; flags and numbers come as text.
 */
public final class ActualDatasetEnroll {
    public String id;
    public String name;
    public String description;
    public String patientId;
    public String bedId;
    public String title;
    public String enabled;
    public String notificationsEnabled;
    public String startTime;
    public String endTime;
    public String lastTime;
    public String count;
    public String interval;
    public String note;
}
