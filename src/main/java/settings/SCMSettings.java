package settings;

import android.content.SharedPreferences;

/**
 * The settings of the alarms screens, as the SCM module reads them from its preferences.
 */
public final class SCMSettings {
    public SharedPreferences preferences;
    public int gridColumnCount = 3;
    public boolean showLocationName = false;
    public int soundRepetition = 1;
    public String deviceFormatString = "";
    public boolean wakeScreen = false;
    public String deviceNameString = "";
    public boolean lowPrioritySound = false;
    public boolean showBedCards = false;
    public int uniteAssignFilterAvailability = 1;
}
