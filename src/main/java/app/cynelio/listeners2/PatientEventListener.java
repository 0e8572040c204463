package app.cynelio.listeners2;

/**
 * A medication screen that follows the patient list: told to refresh when the user's patient
 * mode changes and when the domain is reloaded.
 */
public interface PatientEventListener {
    void refresh();

    void onDomainRefresh();
}
