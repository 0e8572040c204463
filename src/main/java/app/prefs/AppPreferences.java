/*
 * Gives typed access to a `SharedPreferences` object held in the base class's `holder` field,
 * shared through a lazily created singleton. Getters supply a default when a key is absent.
 * Setters write through `putStringPref` or `putBooleanPref`, and some of them trim the value
 * first. `setShowUserLastLogin` turns a numeric string into a stored boolean and writes only when
 * the value changes.
 */
package app.prefs;

import app.dialog.ContextHolderBase;

import app.archive.Logger2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class AppPreferences extends ContextHolderBase {
    public static AppPreferences instance;

    public AppPreferences(Context context, String name) {
        super(context, name);
    }

    /**
     * The first non-null context creates the instance, and later contexts are ignored. With no
     * instance yet and a null context, this returns null.
     */
    public static AppPreferences getInstance(Context ctx) {
        if (instance == null && ctx != null) {
            instance = new AppPreferences(ctx, "DIGISTATMOBILE");
        }
        return instance;
    }

    public String getAutoEnableMyPatients() {
        return ((SharedPreferences) this.holder).getString("AutoEnableMyPatients", "0");
    }

    public ArrayList getDesiredBarcodeFormatList() {
        // Splits on the pipe character and trims each part, so "QR_CODE | EAN_13" gives [QR_CODE,
        // EAN_13]. When nothing is stored, `split` returns one empty element, so the list holds a
        // single empty string.
        String[] barcodeFormatsString = getDesiredBarcodeFormats().split("\\|");
        ArrayList barcodeFormats = new ArrayList<>();
        for (String barcodeFormat : barcodeFormatsString) {
            barcodeFormats.add(barcodeFormat.trim());
        }
        return barcodeFormats;
    }

    public String getDesiredBarcodeFormats() {
        return ((SharedPreferences) this.holder).getString("DesiredBarcodeFormats", "");
    }

    public boolean isAlarmNotificationsDisabled() {
        return ((SharedPreferences) this.holder).getBoolean("DisableAlarmNotifications", false);
    }

    public boolean isTechnicalAlarmNotificationsDisabled() {
        return ((SharedPreferences) this.holder).getBoolean("DisableTechnicalAlarmNotifications", false);
    }

    public String getDeviceLanguage() {
        return ((SharedPreferences) this.holder).getString("DeviceLanguage", "");
    }

    public Boolean isForceSoftwareBarcodeScan() {
        // Defaults to true when the key was never written.
        return Boolean.valueOf(((SharedPreferences) this.holder).getBoolean("ForceSoftwareBarcodeScan", true));
    }

    public boolean hasBarcodeSearchPatientScript() {
        String script = ((SharedPreferences) this.holder).getString("BarcodeSearchPatientScript", "");
        return script != null && !script.isEmpty();
    }

    public boolean isDeviceLanguageChanged() {
        // The comparison ignores case, so "en" against "EN" does not count as a change.
        return !getDeviceLanguage().equalsIgnoreCase(((SharedPreferences) this.holder).getString("oldDeviceLanguage", ""));
    }

    public void setAutoEnableMyPatients(String value) {
        // `trim` means a null value throws a `NullPointerException` here, as it does in the other
        // trimming setters.
        putStringPref("AutoEnableMyPatients", value.trim());
    }

    public void setNavigationBarConfiguration(String value) {
        putStringPref("NavigationBarConfiguration", value);
    }

    public void setPatientCodeSearchType(String value) {
        putStringPref("PatientCodeSearchType", value.trim());
    }

    public void setPatientNameFormatString(String value) {
        putStringPref("PatientNameFormatString", value);
    }

    public void setShowRackDevice(String value) {
        putStringPref("ShowRackDevice", value);
    }

    public void setShareMode(String value) {
        putStringPref("ShareMode", value.trim());
    }

    public void setShowDISLabel(boolean labelVisible) {
        putBooleanPref("ShowDISLabel", labelVisible);
    }

    public void setShowUserLastLogin(String value) {
        if (value != null) {
            int length = value.length();
            int codePointAt;
            // only a value that is not blank is applied
            for (int i = 0; i < length; i += Character.charCount(codePointAt)) {
                codePointAt = value.codePointAt(i);
                if (!Character.isWhitespace(codePointAt)) {
                    int parsedValue = 0;
                    try {
                        // The whole untrimmed string is parsed, so " 1" throws and becomes 0; only
                        // strings such as "1" or "01" map to true.
                        parsedValue = Integer.parseInt(value);
                    } catch (NumberFormatException unused) {
                        // not a number: treated as 0
                    }
                    // Writes only when the stored boolean differs. A stored false with "1" writes
                    // true, and a stored false with "abc" writes nothing.
                    if (((SharedPreferences) this.holder).getBoolean("ShowUserLastLogin", false) != (parsedValue == 1)) {
                        Logger2.info("b", "_handle_quareria_system_options: ShowUserLastLogin is different");
                        Logger2.debug("b", "_handle_quareria_system_options: old ShowUserLastLogin=" + ((SharedPreferences) this.holder).getBoolean("ShowUserLastLogin", false) + ", ShowUserLastLogin=" + value);
                        putBooleanPref("ShowUserLastLogin", parsedValue == 1);
                    }
                    // The first non-whitespace code point ends the loop, so the loop only decides
                    // whether the value is blank.
                    return;
                }
            }
        }
    }

    public void setWaveformsLimits(String value) {
        putStringPref("WaveformsLimits", value);
    }
}
