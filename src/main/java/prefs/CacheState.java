package prefs;

import android.content.SharedPreferences;

/**
 * When the vitals cache was last cleared and how often it is checked, in seconds, with the
 * preferences that keep these values.
 */
public final class CacheState {
    public long lastCacheClear;
    public long cacheReferenceSeconds;
    public long cacheCleanCheckSeconds;
    public SharedPreferences preferences;
}
