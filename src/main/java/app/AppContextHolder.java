package app;

/**
 * Holds the id of the patient that the app's items are currently tagged for.
 */
public final class AppContextHolder {
    public static String patientId = "";

    private AppContextHolder() {
    }
}
