/*
 * Holds identity and cache-timing settings. The constructor sets defaults, and stored values from
 * the private "IDENTITY_PREFS" preferences replace them only once loadSettings is called.
 * loadSettings leaves identity untouched.
 */
package identity;

import scan.ScanMode;

import android.content.Context;
import android.content.SharedPreferences;

public final class CacheSettings {
   public String identity;
   public ScanMode identityMode;
   public long lastCacheClear;
   public final SharedPreferences prefs;
   public long cacheReferenceSeconds;
   public long cacheCleanCheckSeconds;

   public CacheSettings(Context context) {
      this.identity = "";
      this.identityMode = ScanMode.FULL;
      // -1 is kept when no clear time is stored. The defaults of 172800 and 86400 seconds, two
      // days and one day, match the fallbacks in loadSettings.
      this.lastCacheClear = -1L;
      this.cacheReferenceSeconds = 172800L;
      this.cacheCleanCheckSeconds = 86400L;
      this.prefs = context.getSharedPreferences("IDENTITY_PREFS", 0);
   }

   public final void loadSettings() {
      SharedPreferences preferences = this.prefs;
      this.lastCacheClear = preferences.getLong("last_cache_clear", -1L);
      this.cacheReferenceSeconds = preferences.getLong("cache_reference_seconds", 172800L);
      this.cacheCleanCheckSeconds = preferences.getLong("cache_clean_check_seconds", 86400L);
      this.identityMode = ScanMode.fromString(preferences.getString("IdentityMode", "0"));
   }
}
