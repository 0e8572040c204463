/*
 * Holds a preferences-backed version tracker and, when released, stores the current app version as
 * the previous version.
 */
package app.version;

import app.dialog.ContextHolderBase;
import app.ui.util2.SettingsStore;

import android.content.SharedPreferences;

public final class VersionTrackingModule extends ContextHolderBase {
   public SettingsStore versionTracker;

   // Persists the first-start flag and the last seen version before releasing the tracker
   @Override
   public final void release() {
      SettingsStore versionTracker = this.versionTracker;
      if (versionTracker != null) {
         // First start: the previous version takes the current one and the flag is cleared, and
         // each value is saved with its own asynchronous apply.
         if (versionTracker.firstStart) {
            versionTracker.previousVersion = versionTracker.currentVersion;
            versionTracker.firstStart = false;
            SharedPreferences.Editor editor = versionTracker.prefs.edit();
            editor.putBoolean("firstStart", versionTracker.firstStart);
            editor.apply();
            SharedPreferences.Editor versionEditor = versionTracker.prefs.edit();
            versionEditor.putInt("prevVersion", versionTracker.previousVersion);
            versionEditor.apply();
         } else {
            // Later starts write prevVersion only when it differs from the current version; for
            // example, previous 41 and current 42 stores 42.
            int previousVersion = versionTracker.previousVersion;
            int currentVersion = versionTracker.currentVersion;
            if (previousVersion != currentVersion) {
               versionTracker.previousVersion = currentVersion;
               SharedPreferences.Editor editor = versionTracker.prefs.edit();
               editor.putInt("prevVersion", versionTracker.previousVersion);
               editor.apply();
            }
         }

         // Clearing the field makes a second release skip the saving and go straight to the base
         // release.
         this.versionTracker = null;
      }

      super.release();
   }

   public VersionTrackingModule(Object owner) {
      super(owner);
   }
}
