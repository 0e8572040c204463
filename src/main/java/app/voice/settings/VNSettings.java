package app.voice.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The voice notes options that the server sets, kept in the module's preferences, and when the
 * cache of recordings was last cleared (in seconds).
 */
public final class VNSettings {
   public final SharedPreferences prefs;
   public boolean skipEnabled;
   public boolean physicalDeletion;
   public boolean enableForceListened;
   public int listeningPercent;
   public int maxDuration;
   public int defaultValidity;
   public long lastCacheClear;
   public long cacheClearTime;
   public long cacheClearPeriod;

   public VNSettings(Context context) {
      this.listeningPercent = 100;
      this.maxDuration = -1;
      this.lastCacheClear = -1L;
      this.cacheClearTime = 172800L;
      this.cacheClearPeriod = 86400L;
      this.prefs = context.getSharedPreferences("VOICE_PREFS", 0);
   }

   /**
    * Missing keys fall back to the constructor defaults.
    */
   public final void load() {
      SharedPreferences preferences = this.prefs;
      this.skipEnabled = preferences.getBoolean("SkipEnabled", this.skipEnabled);
      this.physicalDeletion = preferences.getBoolean("PhysicalDeletion", this.physicalDeletion);
      this.enableForceListened = preferences.getBoolean("EnableForceListened", this.enableForceListened);
      this.listeningPercent = preferences.getInt("ListeningPercent", this.listeningPercent);
      this.maxDuration = preferences.getInt("MaxDuration", this.maxDuration);
      this.defaultValidity = preferences.getInt("DefaultValidity", this.defaultValidity);
      this.lastCacheClear = preferences.getLong("last_cache_clear", this.lastCacheClear);
   }
}
