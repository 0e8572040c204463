/*
 * Context holder that carries a SharedPreferences field and start-up version fields. The
 * constructor only passes the context to ContextHolderBase and leaves the other fields at their
 * defaults.
 */
package app.ui.util2;

import android.content.Context;
import android.content.SharedPreferences;

import app.dialog.ContextHolderBase;

public final class SettingsStore extends ContextHolderBase
{
  public SharedPreferences prefs;
  public boolean firstStart;
  public int currentVersion;
  public int previousVersion;

  public SettingsStore(Context context)
  {
    super(context);
  }

}
