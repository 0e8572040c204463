/*
 * Plain mutable holder of a SharedPreferences handle with a count and three long timing values.
 */
package app.prefs2;

import android.content.SharedPreferences;

public final class PrefsState {

    public int count;
    public SharedPreferences prefs;
    public long lastUpdate;
    public long interval;
    public long lastCheck;
}
